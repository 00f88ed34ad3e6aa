/*
 * Drives the module management window through its JavaFX nodes in the framework HostTestSupport
 * starts, and checks what reaches the bundles folder and the framework. Each test opens the window
 * through the service and works the table rows on the FX thread through FxTestSupport.onFx. It
 * then finds the dialog that follows by the text it shows and presses one of its buttons. Windows
 * are found by their localised title and buttons by their localised text, so a change to either
 * label breaks these lookups.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import static kz.gov.quaberex.osgi.layer.core.HostTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.gov.quaberex.api.layer.fx.FxTestSupport;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Tray → Module management and install on request, in the framework the launcher starts. */
class BundleListDialogIT {

    @Test
    void installsTickedModulesAndReportsFailedDownload() throws Exception {
        TableView<?> table = openManager();
        // Column 1 holds the module names in the order the table lists them; tickAndInstall reads
        // the same column to find the rows to tick.
        assertEquals(List.of("NCALayer Services", "Module A", "Module O", "Module B", "Module D", "Module E"), column(table, 1));
        // Ticking Module D alone ends in a dialog whose text names it, dismissed with OK; the test
        // name calls this the failed download.
        tickAndInstall(table, "Module D");
        press(dialog("Module D"), ButtonData.OK_DONE);
        // Second round with D and B: only B's jar lands, at 2.0.0 read from manifest index 1,
        // while mod.d.jar still does not exist; the restart prompt is then cancelled, not
        // accepted.
        tickAndInstall(openManager(), "Module D", "Module B");
        DialogPane restart = dialog(localise("ui.messages.text.restart_required"));
        assertEquals("2.0.0", manifest(bundlesDir(home).resolve("mod.b.jar"))[1]);
        assertFalse(Files.exists(bundlesDir(home).resolve("mod.d.jar")));
        press(restart, ButtonData.CANCEL_CLOSE);
    }

    @Test
    void deletesInstalledModuleAndItsJar() throws Exception {
        TableView<?> table = openManager();
        FxTestSupport.onFx(() -> {
            // Row 1 is Module A in the listing above; deleting it must uninstall bundle mod.a and
            // remove a.jar while o.jar stays.
            table.getSelectionModel().select(1);
            button("ui.management.button.delete_module").fire();
            return null;
        });
        press(dialog(localise("ui.messages.text.module_deleted")), ButtonData.OK_DONE);
        for (Bundle b : framework().getBundles())
            assertNotEquals("mod.a", b.getSymbolicName());
        assertFalse(Files.exists(bundlesDir(home).resolve("a.jar")));
        assertTrue(Files.exists(bundlesDir(home).resolve("o.jar")));
    }

    @Test
    void installsOnRequestAfterConfirmation() throws Exception {
        // Manifest index 0 is the symbolic name of the host's own jar; a request for it, for
        // mod.zz or for mod.c returns result false, each named in its assertion message.
        String main = manifest(bundleJar())[0];
        for (String taken : List.of("mod.zz", "mod.c", main))
            assertFalse(call("installBundle", taken, "https://shop.kz").getBoolean("result"), taken);
        assertTrue(call("installBundle", "mod.e", "https://shop.kz").getBoolean("result"));
        // The confirmation is found by the requesting address in its text and must name Module E;
        // after OK the jar appears at version 3.0.0.
        DialogPane confirm = dialog("https://shop.kz");
        assertTrue(confirm.getContentText().contains("Module E"));
        press(confirm, ButtonData.OK_DONE);
        DialogPane restart = dialog(localise("ui.messages.text.restart_required"));
        assertEquals("3.0.0", manifest(bundlesDir(home).resolve("mod.e.jar"))[1]);
        press(restart, ButtonData.CANCEL_CLOSE);
    }

    /**
     * Waits until no manager window with this title is showing, so a stale one cannot be taken for
     * the new one, then asks the service to show it and polls until its table exists.
     */
    private static TableView<?> openManager() throws Exception {
        String title = localise("ui.management.window.title");
        waitFx(() -> manager(title) == null ? true : null);
        service().showBundleManager();
        return waitFx(() -> {
            Stage s = manager(title);
            // Returns null until the stage appears, which keeps waitFx polling; the table is the
            // first node under the root with the table-view style class.
            return s == null ? null : (TableView<?>) s.getScene().getRoot().lookup(".table-view");
        });
    }

    /**
     * Scans all windows for a showing Stage with exactly this title; null when there is none.
     */
    private static Stage manager(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                return (Stage) w;
        return null;
    }

    /**
     * Reads the column's cell data for every item by index on the FX thread, so it sees the whole
     * items list, not only the rows on screen.
     */
    private static List<Object> column(TableView<?> table, int index) throws Exception {
        return FxTestSupport.onFx(() -> {
            List<Object> values = new ArrayList<>();
            TableColumn<?, ?> c = table.getColumns().get(index);
            for (int i = 0; i < table.getItems().size(); i++)
                values.add(c.getCellData(i));
            return values;
        });
    }

    /** Toggles the named rows' boxes, as a user ticks them, then Install. */
    private static void tickAndInstall(TableView<?> table, String... names) throws Exception {
        // Only rendered row cells are visited, and rows without an item are skipped; a row is
        // ticked when its name in column 1 is one of the given names.
        FxTestSupport.onFx(() -> {
            for (Node n : table.lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) n;
                if (row.getItem() != null && List.of(names).contains(table.getColumns().get(1).getCellData(row.getIndex())))
                    ((CheckBox) row.lookup(".check-box")).fire();
            }
            // Install is pressed in the same FX task, right after the boxes change.
            button("ui.management.button.install_module").fire();
            return null;
        });
    }

    /**
     * Searches every showing window with a scene for a button whose text equals the localised key,
     * returning the first; the AssertionError carries the key when none matches.
     */
    private static Button button(String key) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null)
                for (Node n : w.getScene().getRoot().lookupAll(".button"))
                    if (n instanceof Button && localise(key).equals(((Button) n).getText()))
                        return (Button) n;
        throw new AssertionError(key);
    }
}
