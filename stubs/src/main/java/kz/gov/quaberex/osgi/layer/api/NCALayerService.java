/* Stand-in for the NCALayer core's NCALayerService: the service the bundle registers under module "FXService". */
package kz.gov.quaberex.osgi.layer.api;

import java.security.Provider;

public interface NCALayerService {
    Provider getProvider();

    void showBundleManager();

    void setUpdateFile(NCALayerJSON updateFile);

    void showProxySettings();

    boolean installBundleRequest(String symname, String source);

    void showAboutStage();

    void showKeystoreExplorer();

    void showAdesSigning();

    void showAdesValidation();
}
