/*
 * Builds and shows a JavaFX window that edits the UI language and the proxy settings held in a
 * shared Settings model, then saves them and offers an application restart. showSettings queues
 * showSettingsStage on the FX thread, which creates the stage only when none is already showing
 * and fills the controls from settings.getProxy(). Listeners on the language box, the
 * authentication check box and the proxy-type radio group write some choices into the model at
 * once and enable or disable dependent fields. The Save handler copies the proxy fields into the
 * model, calls settings.save(), shows the restart dialog and closes the window.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.fx.ades.A11y;
import kz.gov.quaberex.api.layer.model.ProxyServer;
import kz.gov.quaberex.api.layer.model.Settings;

/**
 * Proxy settings dialog
 */
public class ProxySettingsDialog {
    /**
     * User-data tags of the three radio buttons, read back in the listeners and in the Save
     * handler; the http value is the type stored on save whenever the system option is not chosen,
     * including the no-proxy option.
     */
    private static final String TYPE_PROXY_NONE   = "none";
    private static final String TYPE_PROXY_SYSTEM = "system";
    private static final String TYPE_PROXY_MANUAL = "manual";
    private static final String TYPE_PROXY_MANUAL_HTTP = "http";

    // display names of the selectable UI languages
    private static final String KZ_LOCALE = "\u049a\u0430\u0437\u0430\u049b\u0448\u0430";
    private static final String RU_LOCALE = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";

    /**
     * Kept between calls so a second request while the window is open is ignored, and used as the
     * owner of the restart dialog.
     */
    private Stage proxyStngStage;

    /**
     * Only used after a successful save, when the user confirms the restart dialog.
     */
    private RestartUtil restartUtil;

    // settings model
    private Settings settings;

    public ProxySettingsDialog(RestartUtil restartUtil, Settings settings) {
        this.restartUtil = restartUtil;
        this.settings = settings;
    }

    /**
     * Show proxy settings window.
     */
    public void showSettings() {
        // Stage creation has to run on the JavaFX application thread, so the work is queued there
        // and this method can be called from any thread.
        Platform.runLater(() -> showSettingsStage());
    }

    private void showSettingsStage() {
        // Prevents a second settings window; a closed stage is replaced by a fresh one below.
        if (proxyStngStage != null && proxyStngStage.isShowing())
            return;

        // With no stored proxy, the model is seeded with a system-type entry and useProxy true, so
        // the system option is preselected and later getProxy() calls in this method work on that
        // entry.
        if (settings.getProxy() == null) {
            settings.setUseProxy(true);
            settings.setProxy(new ProxyServer("{\"type\":\"system\"}"));
        }

        proxyStngStage = new Stage();
        proxyStngStage.setAlwaysOnTop(true);

        GridPane grid_settings = getGridPane();
        ComboBox<String> localeCombo = new ComboBox<>();
        Label localeLbl = A11y.formLabel(settings.localise("ui.settings.label.locale"), localeCombo);
        localeCombo.getItems().addAll(KZ_LOCALE, RU_LOCALE);
        // A locale whose language is "kk" selects the first entry; every other language, not just
        // Russian, shows the second.
        localeCombo.setValue(settings.getLocale().getLanguage().equals("kk") ? KZ_LOCALE : RU_LOCALE);

        localeCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The model locale changes as soon as the user picks a value, before Save; it is
            // persisted only when settings.save() runs.
            final Locale newLocale = newValue.equals(KZ_LOCALE) ? new Locale("kk") : new Locale("ru");
            settings.setLocale(newLocale);
        });
        grid_settings.add(localeLbl, 0, 0);
        grid_settings.add(localeCombo, 1, 0);
        grid_settings.setPadding(new Insets(5, 25, 5, 25));
        grid_settings.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1))));

        GridPane grid_proxy = getGridPane();

        // type of proxy
        ToggleGroup proxyGroup = new ToggleGroup();

        RadioButton rbNoProxy = new RadioButton(settings.localise("ui.settings.proxy.label.dont_use"));
        rbNoProxy.setToggleGroup(proxyGroup);
        rbNoProxy.setUserData(TYPE_PROXY_NONE);

        RadioButton rbSystemProxy = new RadioButton(settings.localise("ui.settings.proxy.label.use_system_proxy"));
        rbSystemProxy.setToggleGroup(proxyGroup);
        rbSystemProxy.setUserData(TYPE_PROXY_SYSTEM);

        RadioButton rbManualProxy = new RadioButton(settings.localise("ui.settings.proxy.label.manual_settings"));
        rbManualProxy.setToggleGroup(proxyGroup);
        rbManualProxy.setUserData(TYPE_PROXY_MANUAL);

        VBox proxyTypesBox = new VBox(10, rbNoProxy, rbSystemProxy, rbManualProxy);
        grid_proxy.add(proxyTypesBox, 0, 0, 2, 1);

        TextField hostTxt = new TextField();
        hostTxt.setText(settings.getProxy().getHost());
        Label hostLbl = A11y.formLabel(settings.localise("ui.settings.proxy.label.host"), hostTxt);
        grid_proxy.add(hostLbl, 0, 1);
        grid_proxy.add(hostTxt, 1, 1);

        TextField portTxt = new TextField();
        String p = String.valueOf(settings.getProxy().getPort());
        // A stored port of 0 is shown as an empty field rather than "0".
        portTxt.setText(p.equals("0") ? "" : p);
        Label portLbl = A11y.formLabel(settings.localise("ui.settings.proxy.label.port"), portTxt);
        grid_proxy.add(portLbl, 0, 2);
        grid_proxy.add(portTxt, 1, 2);

        TextArea nonProxyTxt = new TextArea();
        nonProxyTxt.setPrefRowCount(2);
        nonProxyTxt.setText(settings.getProxy().getNonproxy());
        Label nonProxyLbl = A11y.formLabel(settings.localise("ui.settings.proxy.label.dont_use_proxy_for"), nonProxyTxt);
        grid_proxy.add(nonProxyLbl, 0, 3, 2, 1);
        grid_proxy.add(nonProxyTxt, 0, 4, 2, 1);

        CheckBox authChb = new CheckBox(settings.localise("ui.settings.proxy.label.use_authentication"));
        // Starts selected so that the setSelected call after the listener is registered fires it
        // whenever the stored value is false, disabling the credential fields; with a stored true
        // nothing changes and they stay enabled.
        authChb.setSelected(true);
        grid_proxy.add(authChb, 0, 5, 2, 1);

        TextField usernameTxt = new TextField(settings.getProxy().getUsername());
        Label usernameLbl = A11y.formLabel(settings.localise("ui.settings.proxy.label.username"), usernameTxt);
        grid_proxy.add(usernameLbl, 0, 6);
        grid_proxy.add(usernameTxt, 1, 6);
        PasswordField passwordTxt = new PasswordField();
        passwordTxt.setText(settings.getProxy().getPassword());
        Label passwordLbl = A11y.formLabel(settings.localise("ui.settings.proxy.label.password"), passwordTxt);
        HBox passwordBox = new HBox(5, passwordTxt);
        passwordBox.setAlignment(Pos.CENTER_LEFT);
        passwordBox.getChildren().add(A11y.passwordToggle(passwordTxt, passwordBox, passwordLbl,
                settings.localise("ui.a11y.show_password"),
                settings.localise("ui.a11y.hide_password"),
                settings.localise("ui.a11y.visible_password")));

        grid_proxy.add(passwordLbl, 0, 7);
        grid_proxy.add(passwordBox, 1, 7);

        authChb.selectedProperty().addListener((observable, oldValue, newValue) -> {
            boolean useAuth = authChb.isSelected();
            settings.getProxy().setUseAuth(useAuth);
            usernameTxt.setDisable(!useAuth);
            passwordTxt.setDisable(!useAuth);
        });
        authChb.setSelected(settings.getProxy().isUseAuth());

        // useProxy is true only for the manual option, so picking the system option also writes
        // false into the model until Save recomputes it; host, port, exclusions and authentication
        // stay editable only for manual.
        proxyGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            Toggle selectedType = proxyGroup.getSelectedToggle();
            if(selectedType != null) {
                // Credentials are enabled only when both manual is chosen and authentication is
                // checked.
                boolean useProxy = selectedType.getUserData().equals(TYPE_PROXY_MANUAL);
                settings.setUseProxy(useProxy);

                hostTxt.setDisable(!useProxy);
                portTxt.setDisable(!useProxy);
                nonProxyTxt.setDisable(!useProxy);
                authChb.setDisable(!useProxy);
                usernameTxt.setDisable(!useProxy || !authChb.isSelected());
                passwordTxt.setDisable(!useProxy || !authChb.isSelected());
            }
        });

        String proxyType = settings.getProxy().getType();
        // The listener is already registered, so this initial selection also sets the enabled
        // state of the fields; exactly one toggle is always selected here, which the Save handler
        // relies on.
        if(settings.isUseProxy()) {
            if(proxyType.equals(TYPE_PROXY_SYSTEM)) {
                proxyGroup.selectToggle(rbSystemProxy);
            } else {
                proxyGroup.selectToggle(rbManualProxy);
            }
        } else {
            proxyGroup.selectToggle(rbNoProxy);
        }

        Button saveBtn = new Button(settings.localise("ui.settings.button.save"));
        saveBtn.setDefaultButton(true);
        HBox hbBtn = new HBox(10);
        hbBtn.setPadding(new Insets(0, 0, 0, 25));
        hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
        hbBtn.getChildren().add(saveBtn);

        saveBtn.setOnAction(event -> {
            // The selected toggle is the one set above or by the user, so its user data is one of
            // the three type tags.
            String selectedTypeData = (String)proxyGroup.getSelectedToggle().getUserData();
            boolean isSystemProxy = selectedTypeData.equals(TYPE_PROXY_SYSTEM);
            boolean isManualProxy = selectedTypeData.equals(TYPE_PROXY_MANUAL);
            boolean useProxy      = isSystemProxy || isManualProxy;
            settings.setUseProxy(useProxy);
            // Example: choosing the no-proxy option stores useProxy false with type http, while
            // the system option stores useProxy true with type system.
            settings.getProxy().setType(isSystemProxy ? TYPE_PROXY_SYSTEM : TYPE_PROXY_MANUAL_HTTP);
            settings.getProxy().setHost(hostTxt.getText());
            try {
                // Integer.valueOf throws on empty or non-numeric text; for manual settings the
                // port field gets focus and nothing is saved, while for the other options the
                // previous port is kept and saving continues.
                settings.getProxy().setPort(Integer.valueOf(portTxt.getText()));
            } catch (Exception e){
                if (isManualProxy) { portTxt.requestFocus(); return; }
            }
            settings.getProxy().setNonproxy(nonProxyTxt.getText());
            settings.getProxy().setUseAuth(authChb.isSelected());
            settings.getProxy().setUsername(usernameTxt.getText());
            settings.getProxy().setPassword(passwordTxt.getText());

            // The model is persisted before the restart prompt, so declining the restart still
            // keeps the new values.
            settings.save();

            Alert dialog = FXApp.restartDialog(proxyStngStage, settings.getLocale());
            dialog.showAndWait().ifPresent(res -> {
                if(res.getButtonData() == ButtonBar.ButtonData.OK_DONE){
                    // The restart happens only when the user confirms with the OK button; any
                    // other answer just closes the window.
                    restartUtil.restartApplication(null);
                }
            });
            proxyStngStage.close();
        });
        FXApp.setIcon(proxyStngStage);
        proxyStngStage.setTitle(settings.localise("ui.settings.window.title"));
        TitledPane proxySettingsPane = getTitledPane(grid_proxy, settings.localise("ui.settings.label.proxy_server"));

        VBox vb = new VBox(5, grid_settings, proxySettingsPane, hbBtn);
        // Lets the proxy pane take any extra height when the window is enlarged, keeping the
        // language row and button row at their natural size.
        VBox.setVgrow(proxySettingsPane, Priority.ALWAYS);
        vb.setPrefWidth(500);
        vb.setPadding(new Insets(5, 10, 5, 10));
        proxyStngStage.setMinWidth(460);
        proxyStngStage.setMinHeight(460);
        Scene scene = new Scene(vb);
        proxyStngStage.setScene(scene);
        proxyStngStage.sizeToScene();
        proxyStngStage.show();
        // Moves keyboard focus to the language box once the window is shown.
        A11y.focusOnShow(proxyStngStage, localeCombo);
    }

    /**
     * Wraps a grid in a non-collapsible titled pane; a null title leaves the header text unset.
     */
    private TitledPane getTitledPane(GridPane grid, String title) {
        TitledPane pane = new TitledPane();
        pane.setCollapsible(false);
        if (title != null)
            pane.setText(title);
        pane.setContent(grid);
        return pane;
    }

    /**
     * Common grid layout for both sections; the language grid overrides this padding and adds a
     * border after creation.
     */
    private GridPane getGridPane() {
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 25, 10, 25));
        return grid;
    }
}
