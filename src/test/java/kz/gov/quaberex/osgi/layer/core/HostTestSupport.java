/*
 * Builds one shared test host per JVM. framework() makes a temporary home and sets it as
 * user.home. It puts two manifest-only jars into the bundles folder and writes an update.json
 * listing the built services bundle and several modules. It then starts the Launcher's Felix
 * framework and keeps it in a static field that every later call reuses. The other helpers build
 * on that framework: service finds the FX NCALayerService, and call sends a module request as a
 * page from a given origin. dialog and press find and click JavaFX dialogs by polling the FX
 * thread.
 */
package kz.gov.quaberex.osgi.layer.core;

import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import kz.gov.quaberex.api.layer.fx.FxTestSupport;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/** One framework per test JVM started by the launcher from the built jars, with test modules and an update file. */
public final class HostTestSupport {
    /**
     * This is the module name used in accessory requests and in the service filter the tests
     * check.
     */
    public static final String ACCESSORY = "kz.gov.quaberex.ncalayerservices.accessory";
    /**
     * Set by the first framework() call and null before it; tests read it to find the shared home.
     */
    public static Path home;
    private static Felix felix;

    private HostTestSupport() {
    }

    public static Path buildDir() throws Exception {
        // This is the parent of the location the test classes load from; the bundle jar, its stubs
        // jar and the lib folder are looked for there.
        return Paths.get(HostTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    }

    public static Path bundleJar() throws Exception {
        // The glob needs a digit right before .jar, so ncalayer-services-1.0.jar matches and
        // ncalayer-services-1.0-stubs.jar does not. The first match is returned, and an empty
        // folder throws.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(buildDir(), "ncalayer-services-*[0-9].jar")) {
            return jars.iterator().next();
        }
    }

    /** Bundle-SymbolicName and Bundle-Version of a jar. */
    public static String[] manifest(Path jar) throws Exception {
        // Index 0 is the symbolic name and index 1 is the version, as framework() uses them.
        return Launcher.manifestId(jar);
    }

    public static Path bundlesDir(Path home) throws Exception {
        // Creating the folder also works when it already exists, and the path is returned either
        // way.
        return Files.createDirectories(home.resolve(".config/NCALayer/bundles"));
    }

    /** Starts the launcher's framework once: modules A (1.0.0) and O (2.0.0) installed, the update file lists more. */
    public static synchronized BundleContext framework() throws Exception {
        // Only the first call builds anything; later calls get the same framework even if
        // user.home has changed since.
        if (felix == null) {
            home = Files.createTempDirectory("ncalayer-host");
            // user.home is set before the launcher starts, so the framework uses this home's
            // bundles folder.
            System.setProperty("user.home", home.toString());
            Path bundles = bundlesDir(home);
            // The installed modules are A 1.0.0 and O 2.0.0.
            jar(bundles.resolve("a.jar"), "mod.a", "1.0.0");
            jar(bundles.resolve("o.jar"), "mod.o", "2.0.0");
            String main = Launcher.manifestId(bundleJar())[0];
            // Against what is installed, the list has A at the same version and O older (1.5.0
            // against 2.0.0). B and E are new, C is hidden, and D's url names a file that is never
            // written.
            Path update = update(home,
                    entry("NCALayer Services", main, Launcher.manifestId(bundleJar())[1], true, false, bundleJar().toUri().toString()),
                    entry("Module A", "mod.a", "1.0.0", false, false, jar(home.resolve("a-1.0.0.jar"), "mod.a", "1.0.0")),
                    entry("Module O", "mod.o", "1.5.0", false, false, jar(home.resolve("o-1.5.0.jar"), "mod.o", "1.5.0")),
                    entry("Module B", "mod.b", "2.0.0", false, false, jar(home.resolve("b-2.0.0.jar"), "mod.b", "2.0.0")),
                    entry("Module C", "mod.c", "1.0.0", false, true, jar(home.resolve("c-1.0.0.jar"), "mod.c", "1.0.0")),
                    entry("Module D", "mod.d", "1.0.0", false, false, home.resolve("missing.jar").toUri().toString()),
                    entry("Module E", "mod.e", "3.0.0", false, false, jar(home.resolve("e-3.0.0.jar"), "mod.e", "3.0.0")));
            felix = Launcher.start(bundleJar(), update);
        }
        return felix.getBundleContext();
    }

    public static NCALayerService service() throws Exception {
        BundleContext ctx = framework();
        // This takes the first FXService reference; with none, OSGi gives null and indexing it
        // throws NullPointerException.
        return (NCALayerService) ctx.getService(ctx.getServiceReferences(NCALayerService.class.getName(), "(module=FXService)")[0]);
    }

    /** A module call as a web page from origin makes it. */
    public static JSONObject call(String method, String symname, String origin) throws Exception {
        // putOpt leaves symname out when it is null, as in getBundles calls.
        JSONObject request = new JSONObject().put("module", ACCESSORY).put("method", method).putOpt("symname", symname);
        // The second JSON argument carries only the origin; the launcher's string answer is parsed
        // as JSON.
        return new JSONObject(Launcher.call(framework(), request.toString(), new JSONObject().put("origin", origin).toString()));
    }

    /** A tiny bundle jar: only a manifest. */
    public static String jar(Path file, String symname, String version) throws Exception {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", symname);
        a.putValue("Bundle-Version", version);
        // The return value is taken first, but the stream closes before the method returns, so the
        // jar is complete when the caller uses the URI.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(file), mf)) {
            return file.toUri().toString();
        }
    }

    public static String entry(String name, String symname, String version, boolean required, boolean hidden, String url) {
        return new JSONObject().put("name", name).put("symname", symname).put("version", version)
                .put("required", required).put("hidden", hidden).put("url", url).toString();
    }

    public static Path update(Path dir, String... entries) throws Exception {
        Path file = dir.resolve("update.json");
        // The file has the shape {"ncalayer":{"bundles":[...]}} with the entries joined by commas.
        Files.writeString(file, "{\"ncalayer\": {\"bundles\": [" + String.join(",", entries) + "]}}");
        return file;
    }

    public static String localise(String key) {
        // A fresh Settings is used each time, so the text follows the saved or default locale at
        // the moment of the call.
        return new Settings().localise(key);
    }

    /** Polls the FX thread until lookup gives something (10 s). */
    public static <T> T waitFx(Callable<T> lookup) throws Exception {
        // Each try runs lookup on the FX thread, then sleeps on the calling thread so the FX
        // thread can show the window meanwhile.
        for (int i = 0; i < 100; i++) {
            T found = FxTestSupport.onFx(lookup);
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("not shown in time");
    }

    /** The showing dialog whose header or content holds text. */
    public static DialogPane dialog(String text) throws Exception {
        return waitFx(() -> {
            for (Window w : Window.getWindows())
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane p = (DialogPane) w.getScene().getRoot();
                    // String.valueOf turns a null header or content into "null", so contains never
                    // meets null.
                    if (String.valueOf(p.getHeaderText()).contains(text) || String.valueOf(p.getContentText()).contains(text))
                        return p;
                }
            return null;
        });
    }

    public static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        FxTestSupport.onFx(() -> {
            // Every button with matching data is fired; if none matches, nothing happens.
            for (ButtonType t : pane.getButtonTypes())
                if (t.getButtonData() == data)
                    ((Button) pane.lookupButton(t)).fire();
            return null;
        });
    }
}
