/*
 * Builds JavaFX windows that list OSGi modules and let the user install, update or remove them.
 * showFXBundleManager fills a table from ModuleInfo rows via getTable. It then adds either one
 * update button or install and delete buttons, and wraps everything in a stage via
 * getModuleListStage. Downloads run on a single-use background executor, then return to the FX
 * thread through Platform.runLater to show an error or a restart prompt and close the window. The
 * shared moduleInfos list, set through setModuleInfos, must be set before installs, deletes or
 * installBundleRequest run, because they search it and flip flags on its entries.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.fx.ades.A11y;
import kz.gov.quaberex.api.layer.model.ModuleInfo;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.service.BundleLog;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class BundleListDialog {

    /**
     * Framework property key whose value is formatted into the "updated at" label of the
     * install/delete view.
     */
    private static final String CORE_SIGTIME_PROP = "ncalayer.sigtime";

    /**
     * Kept so that a second call while this window is still showing returns early instead of
     * opening another one.
     */
    private Stage bundleManagerStage;
    /**
     * Same role as bundleManagerStage, but for the confirmation window opened by
     * installBundleRequest.
     */
    private Stage installRequestStage;
    /**
     * Read once from a framework property in the constructor and passed to every downloadJar call
     * as the target directory.
     */
    private String updateDir;

    //Common list of modules
    private List<ModuleInfo> moduleInfos;
    private BundleContext context;
    private RestartUtil restartUtil;
    private Settings settings;

    public BundleListDialog(BundleContext context, RestartUtil restartUtil, Settings settings) {
        this.context = context;
        this.settings = settings;
        this.restartUtil = restartUtil;
        updateDir = context.getProperty("ncalayer.bundlesdir");
    }


    /**
     * Keeps the caller's list itself, so the installed, selected and local-version changes made
     * here are visible to whoever passed it in.
     */
    public void setModuleInfos(List<ModuleInfo> moduleInfos) {
        this.moduleInfos = moduleInfos;

    }


    /**
     * Opens the manager window over the given modules; forUpdate chooses the update-all layout,
     * otherwise the install/delete layout with required rows greyed.
     */
    public void showFXBundleManager(List<ModuleInfo> modules, boolean forUpdate) {
        if (bundleManagerStage != null && bundleManagerStage.isShowing()) {
            return;
        }
        ObservableList<ModuleInfo> allData = FXCollections.observableArrayList();
        // The observable list holds the same ModuleInfo objects, so checkbox ticks land on the
        // caller's entries.
        allData.addAll(modules.toArray(new ModuleInfo[0]));
        final TableView<ModuleInfo> table = getTable(allData);
        bundleManagerStage = new Stage();
        bundleManagerStage.setAlwaysOnTop(true);
        HBox hb = new HBox();
        hb.setSpacing(10);
        hb.setAlignment(Pos.CENTER_LEFT);
        if (forUpdate) {
            Button updateButton = getUpdateButton(bundleManagerStage, hb, allData);
            hb.getChildren().addAll(updateButton);
        } else {
            Button addButton = getAddButton(bundleManagerStage, table, hb);
            Button delButton = getDelButton(bundleManagerStage, table, hb);
            Label updateDate = new Label(MessageFormat.format(
                              settings.localise("ui.management.label.updated_at"),
                context.getProperty(CORE_SIGTIME_PROP)));
            hb.getChildren().addAll(addButton, delButton, updateDate);
            // Keeps the delete button disabled for required or not-installed rows; a null
            // selection leaves its state unchanged.
            table.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
                if (newSelection != null) {
                    delButton.setDisable(newSelection.isRequired() || !newSelection.isInstalled());
                }
            });
            // Replaces the row factory set in getTable, so it must set the accessible text again
            // as well as adding the dark-grey style for required rows.
            table.setRowFactory(tv -> new TableRow<ModuleInfo>() {
                @Override
                public void updateItem(ModuleInfo item, boolean empty) {
                    super.updateItem(item, empty);
                    setAccessibleText(item == null || empty ? null : describeModuleRow(item));
                    // Rows are reused for different items, so the style is reset for empty and
                    // non-required rows rather than left from a previous item.
                    if (item == null) {
                        setStyle("");
                    } else if (item.isRequired()) {
                        setStyle("-fx-background-color: darkgray;");
                    } else {
                        setStyle("");
                    }
                }
            });
        }


        // Preselecting the first row fires the selection listener, so the delete button starts in
        // the state that matches that row.
        table.getSelectionModel().select(0);
        getModuleListStage(bundleManagerStage, table, hb, forUpdate).show();
    }

    /**
     * Builds a five-column table: a selection checkbox, name, installed yes/no, available version
     * and installed version.
     */
    private TableView<ModuleInfo> getTable(ObservableList<ModuleInfo> allData) {
        final TableView<ModuleInfo> table = new TableView<>();
        table.setEditable(true);
        final TableColumn<ModuleInfo, CheckBox> checkBoxColumn = new TableColumn<>("");
        checkBoxColumn.setEditable(true);
        checkBoxColumn.setMaxWidth(30);
        checkBoxColumn.setResizable(false);
        // A new CheckBox is made each time the cell value is requested. It is disabled for
        // required or already installed modules, so only optional, missing modules can be ticked.
        // Its listener writes the tick back to ModuleInfo.selected, which the install button
        // filters on.
        checkBoxColumn.setCellValueFactory(param -> {
            CheckBox checkBox = new CheckBox();
            ModuleInfo moduleInfo = param.getValue();
            if (moduleInfo.isRequired() || moduleInfo.isInstalled()) {
                checkBox.setDisable(true);
            }
            checkBox.selectedProperty().setValue(moduleInfo.isSelected());
            checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> moduleInfo.setSelected(newValue));
            return new SimpleObjectProperty(checkBox);
        });
        final TableColumn<ModuleInfo, String> moduleName = new TableColumn(settings.localise("ui.management.table.header.name"));
        moduleName.setCellValueFactory(new PropertyValueFactory("name"));
        final TableColumn<ModuleInfo, String> moduleAvailability = new TableColumn(settings.localise("ui.management.table.header.installed"));
        // The "installed" property value is compared through toString: a value of true shows the
        // localised yes text, and anything else, including false, shows the no text.
        moduleAvailability.setCellValueFactory(new PropertyValueFactory<ModuleInfo, String>("installed") {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ModuleInfo, String> param) {
                Object res = super.call(param).getValue();
                if (res.toString().equals("true")) {
                    res = settings.localise("ui.management.table.text.yes");
                } else {
                    res = settings.localise("ui.management.table.text.no");
                }

                return new ReadOnlyObjectWrapper<>(res.toString());
            }
        });

        final TableColumn<ModuleInfo, String> moduleActualVersion = new TableColumn(settings.localise("ui.management.table.header.available_version"));
        moduleActualVersion.setCellValueFactory(new PropertyValueFactory("actualVersion"));
        final TableColumn<ModuleInfo, String> moduleLocalVersion = new TableColumn(settings.localise("ui.management.table.header.installed_version"));
        moduleLocalVersion.setCellValueFactory(new PropertyValueFactory("localVersion"));
        table.getColumns().addAll(checkBoxColumn, moduleName, moduleAvailability, moduleActualVersion, moduleLocalVersion);
        table.setItems(allData);
        table.setAccessibleText(settings.localise("ui.management.label.modules_list"));
        // Gives screen readers a full spoken description of each row instead of separate cell
        // values.
        table.setRowFactory(tv -> new TableRow<ModuleInfo>() {
            @Override
            protected void updateItem(ModuleInfo item, boolean empty) {
                super.updateItem(item, empty);
                setAccessibleText(item == null || empty ? null : describeModuleRow(item));
            }
        });
        return table;
    }

    /**
     * Joins the localised column headers with the row values, e.g. "Name: A. Installed: yes.
     * Available version: 2. Installed version: 1" when those are the localised header texts and
     * values.
     */
    private String describeModuleRow(ModuleInfo item) {
        String installed = item.isInstalled()
                ? settings.localise("ui.management.table.text.yes")
                : settings.localise("ui.management.table.text.no");
        return settings.localise("ui.management.table.header.name") + ": " + item.getName() + ". "
            + settings.localise("ui.management.table.header.installed") + ": " + installed + ". "
            + settings.localise("ui.management.table.header.available_version") + ": " + item.getActualVersion() + ". "
            + settings.localise("ui.management.table.header.installed_version") + ": " + item.getLocalVersion();
    }

    /**
     * Installs every ticked row; the work runs off the FX thread and the result is reported by
     * installBundleButtonSubmit.
     */
    private Button getAddButton(final Stage stage, final TableView<ModuleInfo> table, final HBox hb) {
        final Button addButton = new Button(settings.localise("ui.management.button.install_module"));
        addButton.setOnAction((event) -> {
            List<ModuleInfo> modules = table.getItems().stream()
                    .filter(m -> m.isSelected())
                    .collect(Collectors.toList());
            // With nothing ticked the click does nothing and the controls stay enabled.
            if (modules.isEmpty()) {
                return;
            }

            // Table and button are disabled so ticks cannot change while the download runs. The
            // indicator is set to indeterminate (-1) because no progress is reported.
            table.setDisable(true);
            addButton.setDisable(true);
            ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(-1.0f);
            hb.getChildren().add(pb);
            // A fresh single-thread executor per click; shutdown right after submit lets the task
            // finish and then releases the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(installBundleButtonSubmit(stage, modules));
            executor.shutdown();
        });


        return addButton;
    }

    /**
     * Returns the download task used by both the install button and installBundleRequest; it runs
     * on a background thread.
     */
    private Runnable installBundleButtonSubmit(final Stage stage, List<ModuleInfo> modules) {
        return () -> {
            boolean isSucess = true;
            String downloadingModuleName = "";
            try {
                // The loop stops at the first exception, so modules before it stay downloaded and
                // marked. downloadingModuleName then holds the name of the module that failed.
                for (ModuleInfo module : modules) {
                    downloadingModuleName = module.getName();
                    module.downloadJar(updateDir);
                    // Marks the matching entry of the shared list as installed and unticked; break
                    // stops at the first entry with that symbolic name.
                    for (ModuleInfo moduleInfo : moduleInfos) {
                        if (moduleInfo.getSymbolicName().equals(module.getSymbolicName())) {
                            moduleInfo.setInstalled(true);
                            moduleInfo.setSelected(false);
                            break;
                        }
                    }
                }
            } catch (Exception e1) {
                BundleLog.LOG.error(e1.getMessage(), e1);
                isSucess = false;
            }

            // Copied into effectively final locals so the FX-thread lambda can capture them.
            final boolean is_error = !isSucess;
            final String failedModuleName = downloadingModuleName;
            // Dialogs and stage changes must happen on the FX thread, so the outcome is handed
            // over with runLater.
            Platform.runLater(() -> {
                if (is_error) {

                    FXApp.showError(stage, MessageFormat.format(
                            settings.localise("ui.messages.text.module_not_downloaded"),
                            failedModuleName));
                } else {
                    Alert dialog = FXApp.restartDialog(stage, settings.getLocale());
                    dialog.showAndWait().ifPresent(res -> {
                        // Only the OK_DONE button restarts; closing the dialog or choosing another
                        // button just closes the window below.
                        if (res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                            restartUtil.restartApplication(null);
                        }
                    });
                }

                // On success the stage closes only after the restart dialog is dismissed, because
                // showAndWait blocks until then.
                stage.close();
            });
        };
    }

    /**
     * Downloads every row in the table, ignoring checkboxes, and then offers a restart.
     */
    private Button getUpdateButton(final Stage stage, final HBox hb, final ObservableList<ModuleInfo> allData) {
        final Button updButton = new Button(settings.localise("ui.management.button.download_update"));
        updButton.setOnAction((event) -> {
            ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(-1.0f);
            hb.getChildren().add(pb);
            updButton.setDisable(true);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                boolean isSucess = true;
                try {
                    for (ModuleInfo module : allData) {
                        module.downloadJar(updateDir);
                    }

                    // Reached only if all downloads succeeded. Each table row whose symbolic name
                    // matches a shared entry gets that entry's available version as its local
                    // version.
                    moduleInfos.stream().forEach(b -> {
                        for (ModuleInfo moduleInfo : allData) {
                            if (moduleInfo.getSymbolicName().equals(b.getSymbolicName())) {
                                moduleInfo.setLocalVersion(b.getActualVersion());
                            }
                        }
                    });
                } catch (Exception e1) {
                    BundleLog.LOG.error(e1.getMessage(), e1);
                    isSucess = false;
                }

                final boolean is_error = !isSucess;

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (is_error) {
                            FXApp.showError(stage,
                                    settings.localise("ui.messages.text.updates_not_downloaded"));
                        } else {
                            Alert dialog = FXApp.restartDialog(stage, settings.getLocale());
                            dialog.showAndWait().ifPresent(res -> {
                                if (res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                                    restartUtil.restartApplication(null);
                                }
                            });
                        }
                        // The window closes after either outcome, so a retry needs a new call to
                        // showFXBundleManager.
                        stage.close();
                    }
                });

            });
            executor.shutdown();
        });
        return updButton;
    }

    /**
     * Uninstalls the selected module's bundle. Unlike install and update, this runs directly in
     * the button's FX-thread handler.
     */
    private Button getDelButton(final Stage stage, final TableView<ModuleInfo> table, final HBox hb) {
        final Button delButton = new Button(settings.localise("ui.management.button.delete_module"));

        delButton.setOnAction(e -> {
            ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(-1.0f);
            hb.getChildren().add(pb);
            delButton.setDisable(true);
            // The selection listener keeps this button disabled for required or not-installed
            // rows, so the item here is normally an installed optional module.
            ModuleInfo module = table.getSelectionModel().getSelectedItem();
            boolean is_success = false;
            // Only the first bundle with a matching symbolic name is uninstalled. If uninstall
            // throws, or no bundle matches, is_success stays false.
            for (Bundle bundle : context.getBundles()) {
                if (bundle.getSymbolicName().equals(module.getSymbolicName())) {
                    try {
                        bundle.uninstall();
                        is_success = true;
                    } catch (BundleException e1) {
                        BundleLog.LOG.error(e1.getMessage(), e1);
                    }
                    break;
                }
            }

            if (is_success) {
                //mark module as not installed in common list
                for (ModuleInfo moduleInfo : moduleInfos) {
                    if (moduleInfo.getSymbolicName().equals(module.getSymbolicName())) {
                        moduleInfo.setInstalled(false);
                        moduleInfo.setLocalVersion("");
                    }

                }
            }
            final boolean success = is_success;
            // The message is queued to run after the current event handler returns, then the
            // window closes.
            Platform.runLater(() -> {
                if (success) {
                    FXApp.showAlert(stage, settings.localise("ui.messages.text.module_deleted"));
                } else {
                    FXApp.showError(stage, settings.localise("ui.messages.text.module_not_deleted"));
                }
                stage.close();
            });
        });
        return delButton;
    }


    /**
     * Stacks the header, table and button row in a VBox centred in a BorderPane and sets the
     * stage's icon, title and scene; the caller shows the stage.
     */
    private Stage getModuleListStage(Stage stage, TableView<ModuleInfo> table, HBox hb, boolean update) {
        Label label = A11y.headerLabel(settings.localise("ui.management.label.modules_list"));
        if (update) {
            // In update mode the localised header is replaced by a fixed literal that does not go
            // through settings.localise.
            label.setText("Список модулей, требующих обновления");
        }
        label.setFont(new Font("Arial", 20));
        final VBox vbox = new VBox();

        vbox.setSpacing(5);
        vbox.setPadding(new Insets(0, 0, 0, 0));

        vbox.getChildren().addAll(label, table, hb);


        FXApp.setIcon(stage);
        stage.setTitle(settings.localise("ui.management.window.title"));

        final Group root = new Group();


        BorderPane borderPane = new BorderPane();

        BorderPane.setMargin(vbox, new Insets(20, 5, 15, 5));
        borderPane.setCenter(vbox);

        // The scene is sized 500 by 350 with a placeholder Group root, then its root is swapped
        // for the BorderPane.
        final Scene scene = new Scene(root, 500, 350);
        scene.setRoot(borderPane);
        stage.setScene(scene);
        stage.setResizable(true);
        // Moves keyboard focus to the table once the stage appears.
        A11y.focusOnShow(stage, table);
        return stage;
    }


    /**
     * Returns true once a confirmation is scheduled for a known module that is not yet installed.
     * It returns false for an unknown name or one already installed. The return comes before the
     * user answers, so it does not report whether the install happened.
     */
    public boolean installBundleRequest(String symname, final String source) {
        for (ModuleInfo moduleInfo : moduleInfos) {
            if (moduleInfo.getSymbolicName().equals(symname) && !moduleInfo.isInstalled()) {

                Platform.runLater(() -> {
                    // Only one request window is shown at a time. A request arriving while one is
                    // open is dropped, though the method has already returned true.
                    if (installRequestStage != null && installRequestStage.isShowing()) {
                        return;
                    }

                    // A 10x10 transparent, always-on-top stage with the app icon is shown only to
                    // own the alert.
                    Scene scene = new Scene(new Group(), 10, 10);
                    scene.setFill(Color.TRANSPARENT);
                    installRequestStage = new Stage();
                    installRequestStage.setAlwaysOnTop(true);
                    installRequestStage.setScene(scene);

                    FXApp.setIcon(installRequestStage);
                    installRequestStage.initStyle(StageStyle.TRANSPARENT);
                    installRequestStage.show();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(settings.localise("ui.management.window.title"));
                    alert.setHeaderText(MessageFormat.format(
                         settings.localise("ui.messages.text.module_required"),
                         source));
                    alert.setContentText(MessageFormat.format(settings.localise("ui.messages.text.install_module_request"), moduleInfo.getName()));
                    alert.initOwner(installRequestStage);
                    // The default alert buttons are replaced by localised install and cancel
                    // buttons with OK_DONE and CANCEL_CLOSE data.
                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().add(new ButtonType(settings.localise("ui.management.button.install_module"), ButtonBar.ButtonData.OK_DONE));
                    alert.getButtonTypes().add(new ButtonType(settings.localise("ui.management.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                        // This local list shadows the field. The task still updates the shared
                        // field moduleInfos, since installBundleButtonSubmit reads the field and
                        // not this list.
                        List<ModuleInfo> moduleInfos = new ArrayList<>();
                        moduleInfos.add(moduleInfo);
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(installBundleButtonSubmit(installRequestStage, moduleInfos));
                        executor.shutdown();

                    } else {
                        // On cancel the helper stage is closed. On install,
                        // installBundleButtonSubmit closes it after its result dialog.
                        installRequestStage.close();
                    }
                });
                return true;
            }
        }
        return false;
    }
}
