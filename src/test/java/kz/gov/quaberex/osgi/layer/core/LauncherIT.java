/*
 * Integration tests of the launcher. Most run against the shared framework from HostTestSupport.
 * They check that the main bundle is active with its services, that the KALKAN provider is
 * registered, and the framework properties and log. They check that each imported class outside
 * kz.gov.quaberex.api.layer loads through the bundle, how the accessory module answers, and that
 * only newer listed versions are downloaded. One test instead starts the Launcher as separate java
 * processes in its own home, and sends JSON lines on stdin to see an update take effect after a
 * restart.
 */
package kz.gov.quaberex.osgi.layer.core;

import static kz.gov.quaberex.osgi.layer.core.HostTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class LauncherIT {

    @Test
    void startsBundleWithItsServicesAndTheProvider() throws Exception {
        BundleContext ctx = framework();
        // The bundle is looked up by its location, the jar's file URI.
        Bundle main = ctx.getBundle(bundleJar().toUri().toString());
        assertEquals(Bundle.ACTIVE, main.getState());
        assertNotNull(ctx.getServiceReferences(NCALayerService.class.getName(), "(module=FXService)"));
        assertNotNull(ctx.getServiceReferences(ModuleService.class.getName(), "(module=" + ACCESSORY + ")"));
        for (String m : List.of("getKeyInfo", "setKeyInfo"))
            assertNotNull(ctx.getServiceReferences(Function.class.getName(), "(module=kz.gov.quaberex.ncalayerservices." + m + ")"));
        assertNotNull(Security.getProvider("KALKAN"));
        assertEquals("KALKAN", service().getProvider().getName());
        // The expected value is linux, so this check passes only on Linux.
        assertEquals("linux", ctx.getProperty("ncalayer.osname"));
        assertEquals(bundlesDir(home).toString(), ctx.getProperty("ncalayer.bundlesdir"));
        assertFalse(ctx.getProperty("ncalayer.sigtime").isEmpty());
        assertTrue(Files.readString(home.resolve(".config/NCALayer/ncalayer.log")).contains(main.getSymbolicName()));
        // every class src/main/java imports from outside the bundle loads through it: the host's list has its package
        List<Path> sources;
        // The relative path needs the project root as the working directory.
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            // Only single-type imports at the start of a line match; a static import (space after
            // import static) and a wildcard import (the asterisk) do not.
            Matcher m = Pattern.compile("(?m)^import ([\\w.]+);").matcher(Files.readString(source));
            while (m.find())
                if (!m.group(1).startsWith("kz.gov.quaberex.api.layer."))
                    assertNotNull(main.loadClass(m.group(1)), m.group(1));
        }
    }

    @Test
    void accessoryAnswersWithInstalledBundlesAndRegisteredModules() throws Exception {
        JSONObject bundles = call("getBundles", null, "https://a.kz");
        Bundle main = framework().getBundle(bundleJar().toUri().toString());
        // The getBundles answer maps each symbolic name to its version.
        assertEquals(main.getVersion().toString(), bundles.getString(main.getSymbolicName()));
        assertEquals("1.3.0", bundles.getString("org.apache.felix.log"));
        // mod.o stays at its installed 2.0.0, though the update file lists 1.5.0.
        assertEquals("2.0.0", bundles.getString("mod.o"));
        // Only the accessory module is registered as a service.
        assertEquals(List.of(ACCESSORY), call("getServices", null, "https://a.kz").getJSONArray("services").toList());
    }

    /** The update file lists a newer mod.u: the jar lands in the bundles folder, and the next start runs it. */
    @Test
    void updatesToNewerVersionRunningAfterRestart(@TempDir Path home) throws Exception {
        // This test uses its own temporary home, apart from the shared framework.
        Path jar = bundlesDir(home).resolve("mod.u.jar");
        jar(jar, "mod.u", "1.0.0");
        Path update = update(home, entry("Module U", "mod.u", "1.1.0", false, false,
                jar(home.resolve("u-1.1.0.jar"), "mod.u", "1.1.0")));
        // The first run starts with 1.0.0 installed, while 1.1.0 is listed.
        Process first = launch(home, update);
        assertEquals("1.0.0", runningVersion(first));
        // Polls up to 100 times 100 ms for the launcher to replace the jar with the 1.1.0 one.
        for (int i = 0; i < 100 && !Launcher.manifestId(jar)[1].equals("1.1.0"); i++)
            Thread.sleep(100);
        assertEquals("1.1.0", Launcher.manifestId(jar)[1]);
        // The first process must end before the second starts on the same home.
        first.destroy();
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        Process second = launch(home, update);
        assertEquals("1.1.0", runningVersion(second));
        second.destroy();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
    }

    /** Only a newer listed version is downloaded; an unknown method or module gets an error answer. */
    @Test
    void onlyNewerVersionDownloadedAndUnknownCallsAnswerErrors() throws Exception {
        framework();
        // The pause gives any download time to happen, so the checks below are meaningful.
        Thread.sleep(500);
        // A downloaded module would land as symname.jar, as mod.u.jar does above.
        assertFalse(Files.exists(bundlesDir(home).resolve("mod.o.jar")));
        assertFalse(Files.exists(bundlesDir(home).resolve("mod.a.jar")));
        JSONObject unknown = call("nope", null, "https://a.kz");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("UNKNOWN_METHOD", unknown.getString("errorCode"));
        // An unknown module gives MODULE_NOT_FOUND even with an empty second argument.
        assertEquals("MODULE_NOT_FOUND", new JSONObject(Launcher.call(framework(), "{\"module\":\"x\"}", "{}")).getString("errorCode"));
    }

    private static Process launch(Path home, Path update) throws Exception {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        // The class path is the stubs jar beside the bundle jar (ncalayer-services-1.0.jar gives
        // ncalayer-services-1.0-stubs.jar) plus every jar in lib. The colon separator suits Unix
        // only.
        String cp = buildDir().resolve(bundleJar().getFileName().toString().replace(".jar", "-stubs.jar")) + ":" + buildDir().resolve("lib") + "/*";
        // stderr goes to err.txt in the test home, so an unread error pipe cannot block the child.
        return new ProcessBuilder(java.toString(), "-Duser.home=" + home, "-cp", cp, Launcher.class.getName(),
                bundleJar().toString(), update.toString()).redirectError(home.resolve("err.txt").toFile()).start();
    }

    private static String runningVersion(Process p) throws Exception {
        // Autoflush sends each request line to the child at once.
        PrintStream in = new PrintStream(p.getOutputStream(), true);
        in.println(new JSONObject().put("module", ACCESSORY).put("method", "getBundles"));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // optString gives an empty string when mod.u is absent from the answer.
        return new JSONObject(line).optString("mod.u");
    }
}
