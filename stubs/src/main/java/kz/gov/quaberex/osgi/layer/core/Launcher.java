/* Stand-in for the NCALayer core's launcher: starts Apache Felix with the NCALayer framework properties,
 * Felix Log, the bundle jar and the modules of the bundles folder, hands the update file to the
 * NCALayerService and passes module calls read from standard input to the ModuleService services. */
package kz.gov.quaberex.osgi.layer.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;

public class Launcher {
    static final String MODULE_CORE = "FXService";

    /* Packages the bundles load from the class path: JDK, JavaFX, the stand-ins and the libraries they serve. */
    static final String BOOT_DELEGATION = String.join(",",
            "javafx.*", "javax.*", "com.sun.*", "sun.*", "jdk.*", "org.w3c.*", "org.xml.*",
            "kz.gov.quaberex.kalkan", "kz.gov.quaberex.kalkan.*", "kz.gov.quaberex.provider.*",
            "kz.gov.quaberex.reference", "kz.gov.quaberex.reference.*", "kz.gov.quaberex.ades", "kz.gov.quaberex.ades.*",
            "kz.gov.quaberex.osgi.layer.api", "kz.gov.quaberex.nca.*",
            "org.apache.pdfbox", "org.apache.pdfbox.*", "org.apache.fontbox.*", "org.apache.xml.security.*", "org.json", "org.json.*",
            "org.bouncycastle.*", "eu.europa.esig.*", "org.apache.hc.*", "org.slf4j.*");

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Launcher <bundle jar> [update file]");
            System.exit(2);
        }
        Felix felix = start(Paths.get(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        Thread calls = new Thread(() -> readModuleCalls(felix.getBundleContext()), "module-calls");
        calls.setDaemon(true);
        calls.start();
        felix.waitForStop(0);
        System.exit(0);
    }

    public static Path home() {
        return Paths.get(System.getProperty("user.home"), ".config", "NCALayer");
    }

    /* Starts the framework, Felix Log, the bundles folder's modules and the bundle jar; gives the running framework. */
    public static Felix start(Path bundleJar, Path updatePath) throws Exception {
        Path bundlesDir = home().resolve("bundles");
        Files.createDirectories(bundlesDir);
        NCALayerJSON updateFile = null;
        String sigtime = "";
        if (updatePath != null) {
            updateFile = new NCALayerJSON(Files.readString(updatePath, StandardCharsets.UTF_8));
            sigtime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                    .format(new Date(Files.getLastModifiedTime(updatePath).toMillis()));
        }
        Map<String, Object> props = new HashMap<>();
        props.put(Constants.FRAMEWORK_STORAGE, home().resolve("felix-cache").toString());
        props.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        props.put(Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION);
        props.put("org.osgi.service.log.admin.loglevel", "INFO");
        props.put("ncalayer.osname", osName());
        props.put("ncalayer.version", System.getProperty("ncalayer.version", "1.4.0"));
        props.put("ncalayer.bundlesdir", bundlesDir.toString());
        props.put("ncalayer.sigtime", sigtime);
        Felix felix = new Felix(props);
        initFramework(felix);
        BundleContext context = felix.getBundleContext();
        context.addBundleListener((SynchronousBundleListener) e -> {
            if (e.getType() == BundleEvent.UNINSTALLED)
                deleteJars(bundlesDir, e.getBundle().getSymbolicName());
        });
        Bundle log = installOrUpdate(context, felixLogJar());
        Bundle main = installOrUpdate(context, bundleJar);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(bundlesDir, "*.jar")) {
            for (Path jar : jars) {
                try {
                    installOrUpdate(context, jar);
                } catch (Exception e) {
                    System.err.println("Could not install " + jar + ": " + e);
                }
            }
        }
        felix.start();
        log.start();
        for (Bundle b : context.getBundles())
            if (b != main && b.getBundleId() != 0 && b.getHeaders().get(Constants.FRAGMENT_HOST) == null)
                startQuietly(b);
        main.start();
        if (updateFile != null) {
            ServiceReference<?>[] refs = context.getServiceReferences(NCALayerService.class.getName(),
                    "(module=" + MODULE_CORE + ")");
            if (refs != null)
                ((NCALayerService) context.getService(refs[0])).setUpdateFile(updateFile);
        }
        return felix;
    }

    /* Felix locks its cache; a restarted program waits while the previous one is still stopping. */
    private static void initFramework(Felix felix) throws Exception {
        for (int i = 0; ; i++) {
            try {
                felix.init();
                return;
            } catch (BundleException e) {
                if (i >= 60)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    private static void startQuietly(Bundle bundle) {
        try {
            bundle.start();
        } catch (BundleException e) {
            System.err.println("Could not start " + bundle.getSymbolicName() + ": " + e.getMessage());
        }
    }

    /* Installs the jar, or updates the installed bundle of the same symbolic name when the jar is newer. */
    static Bundle installOrUpdate(BundleContext context, Path jar) throws Exception {
        String[] id = manifestId(jar);
        Version version = Version.parseVersion(id[1]);
        for (Bundle b : context.getBundles()) {
            if (id[0].equals(b.getSymbolicName())) {
                int cmp = version.compareTo(b.getVersion());
                if (cmp > 0 || cmp == 0 && Files.getLastModifiedTime(jar).toMillis() > b.getLastModified()) {
                    try (InputStream in = Files.newInputStream(jar)) {
                        b.update(in);
                    }
                }
                return b;
            }
        }
        return context.installBundle(jar.toUri().toString());
    }

    /* Bundle-SymbolicName (without its attributes) and Bundle-Version of a jar. */
    static String[] manifestId(Path jar) throws Exception {
        try (JarFile jf = new JarFile(jar.toFile())) {
            Attributes a = jf.getManifest().getMainAttributes();
            String symname = a.getValue(Constants.BUNDLE_SYMBOLICNAME);
            String version = a.getValue(Constants.BUNDLE_VERSION);
            return new String[] {symname == null ? "" : symname.split(";")[0].trim(), version == null ? "0" : version};
        }
    }

    private static void deleteJars(Path bundlesDir, String symname) {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(bundlesDir, "*.jar")) {
            for (Path jar : jars)
                if (manifestId(jar)[0].equals(symname))
                    Files.delete(jar);
        } catch (Exception e) {
            System.err.println("Could not delete the jar of " + symname + ": " + e);
        }
    }

    private static Path felixLogJar() throws Exception {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (Paths.get(entry).getFileName().toString().startsWith("org.apache.felix.log"))
                return Paths.get(entry);
        }
        Path lib = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("lib");
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(lib, "org.apache.felix.log-*.jar")) {
            for (Path jar : jars)
                return jar;
        }
        throw new IllegalStateException("Felix Log jar not found on the class path or in " + lib);
    }

    static String osName() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return os.startsWith("mac") ? "mac" : os.startsWith("windows") ? "windows" : "linux";
    }

    /* One JSON request a line, as a web page's call through the NCALayer front; one answer a line. */
    static void readModuleCalls(BundleContext context) {
        String addInfo = new JSONObject().put("origin", System.getProperty("ncalayer.origin", "stdin")).toString();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    System.out.println(call(context, line, addInfo));
                    System.out.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("Module calls stopped: " + e);
        }
    }

    static String call(BundleContext context, String request, String addInfo) {
        try {
            String module = new JSONObject(request).getString("module");
            ServiceReference<?>[] refs = context.getServiceReferences(ModuleService.class.getName(),
                    "(module=" + module + ")");
            if (refs == null)
                return error("MODULE_NOT_FOUND");
            ModuleService service = (ModuleService) context.getService(refs[0]);
            try {
                return service.process(request, addInfo);
            } finally {
                context.ungetService(refs[0]);
            }
        } catch (Exception e) {
            return error("WRONG_REQUEST");
        }
    }

    private static String error(String code) {
        return new JSONObject().put("success", false).put("errorCode", code).toString();
    }
}
