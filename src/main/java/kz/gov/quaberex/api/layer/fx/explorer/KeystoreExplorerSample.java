/*
 * Starts a JavaFX sample that opens a KeystoreExplorerStage built from default Settings and shuts
 * the JavaFX runtime down when that window is closed.
 */
package kz.gov.quaberex.api.layer.fx.explorer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import kz.gov.quaberex.api.layer.model.Settings;

public class KeystoreExplorerSample extends Application
{

    @Override
    public void start(Stage primaryStage)
    {
        KeystoreExplorerStage explorer = new KeystoreExplorerStage(new Settings());
        explorer.getStage().setOnCloseRequest(e -> Platform.exit());
        explorer.show();
    }

    public static void main(String[] args)
    {
        // Configure the PC/SC library location used by smartcardio
        System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        // The smartcardio library property is set before launch, so it is already in place when
        // any smartcard code runs.
        launch(args);
    }
}
