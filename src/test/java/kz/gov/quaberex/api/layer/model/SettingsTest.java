/*
 * Checks that Settings saves the locale, recent path and proxy choice under the user's home, and
 * that the activator's private loadSettings reads them back. When a proxy is in use, loading also
 * sets the JVM proxy properties and a default Authenticator. It also checks how the locale is
 * chosen and how text is localised. Each test points user.home at its own temporary folder and
 * forces English as the default locale. Teardown restores both and clears the JVM-wide proxy
 * state, so it cannot leak into later tests.
 */
package kz.gov.quaberex.api.layer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import kz.gov.quaberex.api.layer.fx.NCALayerServicesActivator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    /**
     * These are the proxy properties the tests check. tearDown clears each of them after every
     * test.
     */
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "http.nonProxyHosts", "java.net.useSystemProxies"};

    @TempDir
    Path home;
    private String oldHome;
    private Locale oldLocale;

    @BeforeEach
    void setUp() {
        oldHome = System.getProperty("user.home");
        oldLocale = Locale.getDefault();
        // This must run before any Settings is saved, so that save writes into the temporary
        // folder, as the check on settings.json shows.
        System.setProperty("user.home", home.toString());
        // English is neither kk nor ru, so a new Settings must choose its own default; the first
        // test expects ru.
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", oldHome);
        Locale.setDefault(oldLocale);
        for (String p : PROPS)
            System.clearProperty(p);
        // Removes the Authenticator that loading a manual proxy with authentication installs.
        Authenticator.setDefault(null);
    }

    /** Runs the activator's own loadSettings() and gives the Settings it loaded. */
    private static Settings activatorLoad() throws Exception {
        NCALayerServicesActivator activator = new NCALayerServicesActivator();
        // loadSettings and the settings field are private, so they are reached by reflection;
        // renaming either breaks every test here.
        Method load = NCALayerServicesActivator.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(activator);
        Field f = NCALayerServicesActivator.class.getDeclaredField("settings");
        f.setAccessible(true);
        return (Settings) f.get(activator);
    }

    @Test
    void savedSettingsAndManualProxyAreAppliedOnNextStart() throws Exception {
        Settings first = new Settings();
        // These are the defaults with no saved file: Russian, no proxy, proxy off, recent path
        // saved.
        assertEquals("ru", first.getLocale().getLanguage());
        assertNull(first.getProxy());
        assertFalse(first.isUseProxy());
        assertTrue(first.isSaveRecent());

        first.setLocale(new Locale("kk"));
        first.setRecentPath("/keys/a.p12");
        first.setUseProxy(true);
        // The proxy is described as JSON with type, host, port, non-proxy pattern and credentials.
        first.setProxy(new ProxyServer("{\"type\":\"http\",\"host\":\"127.0.0.1\",\"port\":3128,"
                + "\"nonproxy\":\"localhost|*.kz\",\"useAuth\":true,\"username\":\"u\",\"password\":\"p\"}"));
        first.save();
        assertTrue(Files.isRegularFile(home.resolve(".config/NCALayer/settings.json")));

        Settings s = activatorLoad();
        assertEquals("kk", s.getLocale().getLanguage());
        assertEquals("/keys/a.p12", s.getRecentPath());
        assertTrue(s.isUseProxy());
        assertEquals("u", s.getProxy().getUsername());
        // A single manual http proxy fills both the http and the https host and port.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals("localhost|*.kz", System.getProperty("http.nonProxyHosts"));
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(
                "127.0.0.1", null, 3128, "http", "", "basic");
        assertEquals("u", auth.getUserName());
        assertEquals("p", new String(auth.getPassword()));
    }

    @Test
    void systemProxyAndNoProxy() throws Exception {
        Settings s = new Settings();
        s.setProxy(new ProxyServer("{\"type\":\"system\"}"));
        s.save();
        activatorLoad();
        // A saved proxy is kept, but with useProxy false nothing is applied to the JVM.
        assertNull(System.getProperty("java.net.useSystemProxies"), "proxy kept but not in use");

        // The same Settings is changed and saved again, so the second save overwrites the file.
        s.setUseProxy(true);
        s.save();
        ProxyServer p = activatorLoad().getProxy();
        // A system proxy only sets useSystemProxies and sets no manual host.
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        assertNull(System.getProperty("http.proxyHost"));
        // Fields missing from the JSON read as empty strings, port 0 and useAuth false.
        assertEquals("", p.getHost());
        assertEquals("", p.getNonproxy());
        assertEquals("", p.getUsername());
        assertEquals("", p.getPassword());
        assertEquals(0, p.getPort());
        assertFalse(p.isUseAuth());
    }

    @Test
    void localeRules() {
        // A Kazakh system locale makes a new Settings pick kk.
        Locale.setDefault(new Locale("kk", "KZ"));
        Settings s = new Settings();
        assertEquals("kk", s.getLocale().getLanguage(), "Kazakh system gives kk");
        String kk = s.localise("ui.menu.exit");
        s.setLocale(new Locale("ru"));
        String ru = s.localise("ui.menu.exit");
        assertNotEquals("ui.menu.exit", kk);
        assertNotEquals("ui.menu.exit", ru);
        // Each language has its own text, and a key with no entry comes back unchanged.
        assertNotEquals(kk, ru, "Russian must not fall back to Kazakh");
        assertEquals("no.such.key", s.localise("no.such.key"));
    }
}
