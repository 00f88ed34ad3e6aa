/*
 * Holds one module entry taken from an NCALayerJSON.Bundle, together with its state in the module
 * manager table. The name, symbolic name, latest version, url and required flag are fixed at
 * construction. Installed, local version and selected start as false, "" and false and change only
 * through setters. downloadJar fetches the jar from url into a given directory, naming it after
 * the symbolic name.
 */
package kz.gov.quaberex.api.layer.model;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;

/**
 * Модуль из файла обновлений и его состояние в NCALayer (колонки таблицы менеджера модулей).
 */
public class ModuleInfo {

    private final String name;
    private final String symbolicName;
    private final String actualVersion;
    private final String url;
    private final boolean required;
    private boolean installed;
    /**
     * Stays an empty string, not null, until setLocalVersion is called.
     */
    private String localVersion = "";
    private boolean selected;

    public ModuleInfo(NCALayerJSON.Bundle bundleJson) {
        name = bundleJson.getName();
        symbolicName = bundleJson.getSymname();
        actualVersion = bundleJson.getVersion();
        url = bundleJson.getUrl();
        required = bundleJson.getRequired();
    }

    /** Скачивает jar модуля (http, https, file; через прокси из настроек) в dir как <symbolicName>.jar. */
    public void downloadJar(String dir) throws Exception {
        Path target = Paths.get(dir, symbolicName + ".jar");
        Files.createDirectories(target.getParent());
        // The temp file sits in the target's own directory, so the final move does not cross
        // directories and a partial download never replaces an existing jar.
        Path tmp = Files.createTempFile(target.getParent(), symbolicName, ".part");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone, so this only removes what a failed
            // download or move left behind.
            Files.deleteIfExists(tmp);
        }
    }

    public String getName() { return name; }

    public String getSymbolicName() { return symbolicName; }

    public String getActualVersion() { return actualVersion; }

    public String getUrl() { return url; }

    public boolean isRequired() { return required; }

    public boolean isInstalled() { return installed; }

    public void setInstalled(boolean installed) { this.installed = installed; }

    public String getLocalVersion() { return localVersion; }

    public void setLocalVersion(String localVersion) { this.localVersion = localVersion; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
