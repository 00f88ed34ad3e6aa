/*
 * The constructor starts the JavaFX runtime on its own daemon thread, registers a fresh security
 * provider and builds the dialogs that the show methods later open. An update descriptor passed to
 * setUpdateFile becomes the module list that the bundle manager reuses. Modules newer than the
 * installed bundles are downloaded on a background thread, after which the user is offered a
 * restart. UI work goes to the FX thread through Platform.runLater, where the keystore explorer
 * stage is created lazily and shared by three show methods.
 */
package kz.gov.quaberex.api.layer.fx;

import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.stage.Stage;

import kz.gov.quaberex.api.layer.fx.dialog.AboutStage;
import kz.gov.quaberex.api.layer.fx.dialog.BundleListDialog;
import kz.gov.quaberex.api.layer.fx.dialog.ProxySettingsDialog;
import kz.gov.quaberex.api.layer.fx.dialog.RestartUtil;
import kz.gov.quaberex.api.layer.fx.explorer.KeystoreExplorerStage;
import kz.gov.quaberex.api.layer.model.ModuleInfo;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class NCALayerServiceImpl implements NCALayerService {
    private Provider provider;
    /**
     * This stays null until setUpdateFile receives a descriptor; until then the manager and update
     * paths only show a not-ready message.
     */
    private List<ModuleInfo> moduleInfos;
    private BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
    private ProxySettingsDialog proxySettingsDialog;
    private BundleListDialog bundleListDialog;
    private AboutStage aboutStage;
    private KeystoreExplorerStage keystoreExplorerStage;
    private RestartUtil restartUtil;
    private Settings settings;

    public NCALayerServiceImpl(Settings settings) throws Exception {
        this.settings = settings;

        // This keeps the FX runtime alive when its last window closes, since every dialog here
        // opens and closes its own windows.
        Platform.setImplicitExit(false);

        FXApp.readyLatch = new CountDownLatch(1);
        // Application.launch blocks until the FX application exits, so it runs on a separate
        // daemon thread that does not hold the JVM open.
        Thread fx = new Thread(() -> {
            try {
                Application.launch(FXApp.class);
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
            }
        });
        fx.setDaemon(true);
        fx.start();
        // The constructor waits up to ten seconds for FXApp.start() to count down the latch, then
        // goes on either way.
        FXApp.readyLatch.await(10, TimeUnit.SECONDS);

        provider = new KalkanProvider();
        // Any provider already registered under the same name is removed first so that this
        // instance is the one added. addProvider returns -1 only when the name is still present,
        // and XML signature support is loaded only after a successful add.
        Security.removeProvider(provider.getName());
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        if (Security.addProvider(provider) > -1) {
            KncaXS.loadXMLSecurity();
        }

        restartUtil = new RestartUtil(context);
        bundleListDialog = new BundleListDialog(context, restartUtil, settings);
        proxySettingsDialog = new ProxySettingsDialog(restartUtil, settings);
        aboutStage = new AboutStage();
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public void showBundleManager() {
        if (!checkModuleInfos()) return;
        openBundleList(moduleInfos, false);
    }

    @Override
    public void setUpdateFile(NCALayerJSON updateFile) {
        if (updateFile != null) {
            actualizeModuleInfos(updateFile);
        }
        if (!checkModuleInfos()) {
            return;
        }
        bundleListDialog.setModuleInfos(moduleInfos);
        // A module is selected only when an installed bundle has the same symbolic name and the
        // module's actual version is strictly higher. For example, 1.2.0 against an installed
        // 1.1.5 is selected, while an equal version or a module that is not installed is not.
        List<ModuleInfo> updBundles = moduleInfos.stream().filter(b -> {
            for (Bundle cachedBundle : getBundles()) {
                if (b.getSymbolicName().equals(cachedBundle.getSymbolicName())) {
                    Version b_version = Version.parseVersion(b.getActualVersion());
                    if (b_version.compareTo(cachedBundle.getVersion()) > 0) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }).collect(Collectors.toList());

        if (!updBundles.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                // The one-element array gives the lambda a mutable flag. It turns true when at
                // least one download succeeds; a failed download is logged and skipped.
                boolean[] isRestartRequired = {false};
                for (ModuleInfo moduleInfo : updBundles) {
                    try {
                        moduleInfo.downloadJar(context.getProperty("ncalayer.bundlesdir"));
                        isRestartRequired[0] = true;
                    } catch (Exception e) {
                        BundleLog.LOG.error("Downloading " + moduleInfo.getUrl() + " failed.", e);
                    }
                }
                // The prompt is built on the FX thread. Choosing OK restarts through restartUtil,
                // and any other choice just closes the owner stage.
                Platform.runLater(() -> {
                    if (isRestartRequired[0]) {
                        Stage stage = FXApp.createTransparentStage();
                        stage.show();
                        Alert dialog = FXApp.restartDialog(stage, settings.getLocale());
                        dialog.showAndWait().ifPresent(res -> {
                            if (res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                                restartUtil.restartApplication(null);
                            }
                        });
                        stage.close();
                    }
                });
            });
            // The already submitted download task is allowed to finish, after which the executor's
            // thread ends.
            executor.shutdown();
        }
    }

    @Override
    public void showProxySettings() {
        proxySettingsDialog.showSettings();
    }

    @Override
    public boolean installBundleRequest(String symname, String source) {
        return bundleListDialog.installBundleRequest(symname, source);
    }

    private boolean checkModuleInfos() {
        // An empty or missing list posts an ownerless information alert to the FX thread, and the
        // caller returns without acting.
        if (moduleInfos == null || moduleInfos.size() == 0) {
            Platform.runLater(() -> {
                FXApp.showAlert(null, settings.localise("ui.messages.modules_not_ready"));
            });
            return false;
        }
        return true;
    }

    private void actualizeModuleInfos(NCALayerJSON updateFile) {
        // Hidden entries are dropped. Each remaining entry is marked installed, with its local
        // version taken from the first framework bundle that has the same symbolic name.
        moduleInfos = updateFile.getBundles().stream().filter(
                bJson -> !bJson.getHidden()
        ).map(bJson -> {
            ModuleInfo moduleInfo = new ModuleInfo(bJson);
            for (Bundle bundle : getBundles()) {
                if (bundle.getSymbolicName().equals(bJson.getSymname())) {
                    moduleInfo.setInstalled(true);
                    moduleInfo.setLocalVersion(bundle.getVersion().toString());
                    break;
                }
            }
            return moduleInfo;
        }).collect(Collectors.toList());
    }

    private Bundle[] getBundles() {
        return context.getBundles();
    }

    private void openBundleList(List<ModuleInfo> modules, boolean forUpdate) {
        Platform.runLater(() -> {
            bundleListDialog.showFXBundleManager(modules, forUpdate);
        });
    }

    @Override
    public void showAboutStage() {
        aboutStage.show();
    }

    @Override
    public void showKeystoreExplorer() {
        Platform.runLater(() -> {
            if (keystoreExplorerStage == null) {
                keystoreExplorerStage = new KeystoreExplorerStage(settings);
            }
            Stage s = keystoreExplorerStage.getStage();
            // An explorer that is already visible is brought to the front instead of being shown
            // again.
            if (s.isShowing()) {
                s.toFront();
            } else {
                keystoreExplorerStage.show();
            }
        });
    }

    @Override
    public void showAdesSigning() {
        Platform.runLater(() -> {
            keystoreExplorer().showAdesSignStage();
        });
    }

    @Override
    public void showAdesValidation() {
        Platform.runLater(() -> {
            keystoreExplorer().showAdesValidateStage(null);
        });
    }

    /**
     * The explorer is created on first use. Callers reach it only inside runLater, so the field is
     * read and written on the FX thread.
     */
    private KeystoreExplorerStage keystoreExplorer() {
        if (keystoreExplorerStage == null) {
            keystoreExplorerStage = new KeystoreExplorerStage(settings);
        }
        return keystoreExplorerStage;
    }
}
