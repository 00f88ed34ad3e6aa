/*
 * Loads and saves user settings in a JSON file under the user's home directory: locale, proxy use,
 * proxy details, the recent path and whether to keep it. The constructor reads the file once, and
 * save rewrites the whole file with the current values. Both methods log failures instead of
 * throwing. If reading fails partway, the fields assigned before the error keep the values read,
 * and the rest keep their defaults. localise looks up keys through FXApp for the current locale.
 */
package kz.gov.quaberex.api.layer.model;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.service.BundleLog;

import org.json.JSONObject;

/**
 * Настройки NCALayer: ${user.home}/.config/NCALayer/settings.json.
 */
public class Settings {

    private final Path file = Paths.get(System.getProperty("user.home"), ".config", "NCALayer", "settings.json");

    /**
     * Kazakh when the system language is "kk", Russian for every other system language.
     */
    private Locale locale = new Locale("kk".equals(Locale.getDefault().getLanguage()) ? "kk" : "ru");
    private boolean useProxy;
    private ProxyServer proxy;
    private String recentPath = "";
    private boolean saveRecent = true;

    /** Загружает сохранённые настройки; без файла остаются значения по умолчанию. */
    public Settings() {
        if (!Files.isRegularFile(file))
            return;
        try {
            JSONObject o = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
            // An absent or empty "locale" keeps the default. save writes toLanguageTag, so a
            // stored "kk" reads back as the same locale.
            if (!o.optString("locale").isEmpty())
                locale = Locale.forLanguageTag(o.getString("locale"));
            useProxy = o.optBoolean("useProxy");
            JSONObject p = o.optJSONObject("proxy");
            // Without a "proxy" object the proxy is null, and save then leaves the key out.
            proxy = p == null ? null : new ProxyServer(p.toString());
            recentPath = o.optString("recentPath");
            // Defaults to true when the key is missing, whereas useProxy defaults to false.
            saveRecent = o.optBoolean("saveRecent", true);
        } catch (Exception e) {
            BundleLog.LOG.error("Could not read " + file, e);
        }
    }

    public void save() {
        JSONObject o = new JSONObject().put("locale", locale.toLanguageTag()).put("useProxy", useProxy)
                .put("recentPath", recentPath).put("saveRecent", saveRecent);
        if (proxy != null)
            o.put("proxy", proxy.toJson());
        try {
            Files.createDirectories(file.getParent());
            // Writes with two-space indentation and replaces any earlier content of the file.
            Files.writeString(file, o.toString(2), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BundleLog.LOG.error("Could not save " + file, e);
        }
    }

    /** Строка из i18n/messages для текущей локали; сам ключ, если строки нет. */
    public String localise(String key) {
        return FXApp.localise(key, locale);
    }

    public Locale getLocale() { return locale; }

    public void setLocale(Locale locale) { this.locale = locale; }

    public boolean isUseProxy() { return useProxy; }

    public void setUseProxy(boolean useProxy) { this.useProxy = useProxy; }

    public ProxyServer getProxy() { return proxy; }

    public void setProxy(ProxyServer proxy) { this.proxy = proxy; }

    public String getRecentPath() { return recentPath; }

    public void setRecentPath(String recentPath) { this.recentPath = recentPath; }

    public boolean isSaveRecent() { return saveRecent; }
}
