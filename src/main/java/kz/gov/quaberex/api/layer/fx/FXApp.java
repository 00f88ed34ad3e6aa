/*
 * Static JavaFX helpers sit beside a minimal Application whose start() only sets the window icon
 * and signals readiness through a shared latch. The helpers build message dialogs, a restart
 * confirmation and a small transparent owner stage. Their texts come from the i18n/messages bundle
 * and fall back to the key itself. The latch must be assigned before the application is launched,
 * because start() counts it down.
 */
package kz.gov.quaberex.api.layer.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FXApp extends Application {
    /**
     * The launching code assigns this before Application.launch, and start() counts it down once
     * so the launcher can wait for the FX toolkit. Left null, start() would throw.
     */
    public static CountDownLatch readyLatch;

    @Override
    public void start(Stage primaryStage) {
        setIcon(primaryStage);
        readyLatch.countDown();
    }

    public static void showError(Stage stage, String text) {
        showMsg(Alert.AlertType.ERROR, stage, text);
    }

    public static void showAlert(Stage stage, String text) {
        showMsg(Alert.AlertType.INFORMATION, stage, text);
    }

    private static void showMsg(Alert.AlertType alertType, Stage stage, String text) {
        // Without an owner, a tiny transparent always-on-top stage is created and shown as the
        // alert's parent, then closed once the alert is dismissed.
        boolean newStage = false;
        if (stage == null) {
            newStage = true;
            Scene scene = new Scene(new Group(), 10, 10);
            scene.setFill(Color.TRANSPARENT);
            stage = new Stage();
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            setIcon(stage);
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.show();
        }

        Alert alert = new Alert(alertType);
        alert.setTitle("NCALayer");
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.initOwner(stage);
        // This blocks until the user closes the alert, so the method has to run on the JavaFX
        // application thread.
        alert.showAndWait();

        if (newStage) {
            stage.close();
        }
    }

    public static Alert restartDialog(Stage stage, Locale locale) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("NCALayer");
        alert.setHeaderText(localise("ui.messages.text.restart_required", locale));
        alert.setContentText(localise("ui.messages.text.restart_request", locale));
        alert.initOwner(stage);
        // The default buttons are replaced so callers can tell the choice by ButtonData: OK_DONE
        // for the OK label, CANCEL_CLOSE for the localised cancel label.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().add(new ButtonType("OK", ButtonBar.ButtonData.OK_DONE));
        alert.getButtonTypes().add(new ButtonType(localise("ui.management.button.cancel", locale), ButtonBar.ButtonData.CANCEL_CLOSE));
        return alert;
    }

    public static void setIcon(Stage stage) {
        try {
            URL url = FXApp.class.getResource("/icon.png");
            if (url != null) {
                // If the icon resource is missing, the stage simply has no icon; a read failure is
                // printed and not thrown.
                try (InputStream is = url.openStream()) {
                    stage.getIcons().add(new Image(is));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Small transparent stage to be used as an owner for dialogs
     *
     * @return Stage
     */
    public static Stage createTransparentStage() {
        Scene scene = new Scene(new Group(), 10, 10);
        scene.setFill(Color.TRANSPARENT);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        setIcon(stage);
        stage.initStyle(StageStyle.TRANSPARENT);
        // Unlike the temporary owner in showMsg, this stage is neither shown nor closed here; the
        // caller does both.
        stage.centerOnScreen();
        return stage;
    }


    public static String localise(String key, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages", locale);
        // A key that is absent comes back unchanged, so a missing
        // "ui.messages.text.restart_required" is displayed as that literal text.
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        } else {
            return key;
        }
    }

}
