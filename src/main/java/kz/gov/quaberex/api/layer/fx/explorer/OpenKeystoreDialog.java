/*
 * Shows a small form for choosing a keystore type, then a file path or a smart-card reader, and a
 * password. It loads the keystore off the JavaFX thread and hands it back through showAndWait().
 * The constructor builds the stage and calls buildUI(), which wires the controls and ends with
 * refreshStorages(). That call selects a storage, and the selection listener switches the location
 * row and calls refreshTerminals(). Load runs doLoad(), which checks the input, disables the
 * buttons and starts a daemon thread; success stores the Result field and closes the stage, while
 * failure re-enables the buttons and shows a message. showAndWait() blocks until the stage closes
 * and returns that field, which stays null if no load succeeded.
 */
package kz.gov.quaberex.api.layer.fx.explorer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import kz.gov.quaberex.api.layer.fx.ades.A11y;
import kz.gov.quaberex.api.layer.model.AllowedStorage;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.model.SmartcardStorage;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.PCSCUtils;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

/**
 * Dialog for opening a keystore for {@link KeystoreExplorerStage}. It asks only for the keystore
 * location and password. On success {@link #showAndWait()} returns the loaded
 * {@link KeyStore} together with its storage type, container and password.
 */
public class OpenKeystoreDialog
{
    /** The loaded keystore plus its location and password, returned to the caller. */
    public static final class Result
    {
        public final KeyStore keyStore;
        public final Storage storage;
        /**
         * Terminal name for token storages, absolute file path for file storages.
         */
        public final String container;
        /**
         * Refers to the same array doLoad passed to the keystore loader; the constructor does not
         * copy it.
         */
        public final char[] password;

        Result(KeyStore keyStore, Storage storage, String container, char[] password)
        {
            this.keyStore = keyStore;
            this.storage = storage;
            this.container = container;
            this.password = password;
        }
    }

    private final Stage dialogStage;
    /**
     * Candidate storages in display order; refreshStorages filters them on every refresh and
     * updates smart-card entries in place.
     */
    private final List<AllowedStorage> allowedStorages;
    private final Provider provider;
    private final Settings settings;
    private final Locale locale;

    /**
     * Backing list of storageCombo; refreshStorages replaces its contents with the storages usable
     * at that moment.
     */
    private final ObservableList<AllowedStorage> availableStorages = FXCollections.observableArrayList();
    private ComboBox<AllowedStorage> storageCombo;
    private TextField pathField;
    private Button browseButton;
    private ComboBox<Smartcard> terminalCombo;
    private PasswordField passwordField;
    private Label errorLabel;
    private ProgressIndicator busy;

    /**
     * Set by the loader thread only after a keystore loads; stays null when the dialog is
     * cancelled or every attempt fails.
     */
    private Result result;

    public OpenKeystoreDialog(Stage owner, List<AllowedStorage> allowedStorages, Provider provider, Settings settings)
    {
        this.allowedStorages = allowedStorages;
        this.provider = provider;
        this.settings = settings;
        // The locale is read once here, so every loc() lookup in this dialog uses it even if the
        // settings change later.
        this.locale = settings.getLocale();

        dialogStage = new Stage();
        // Without an owner no modality is set, so other windows stay usable, though showAndWait()
        // still blocks its caller.
        if (owner != null)
        {
            dialogStage.initOwner(owner);
            dialogStage.initModality(Modality.WINDOW_MODAL);
        }
        dialogStage.setResizable(false);
        dialogStage.setTitle(loc("ks.explorer.open_ks_title"));
        // try-with-resources closes the icon stream; a missing resource yields null and the stage
        // simply has no icon.
        try (InputStream iconStream = getClass().getResourceAsStream("/icon.png"))
        {
            if (iconStream != null) dialogStage.getIcons().add(new Image(iconStream));
        }
        catch (IOException ignored) { /* icon is optional */ }

        buildUI();
    }

    private void buildUI()
    {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));

        // A width-only ColumnConstraints fixes the label column at 150 pixels, so long labels wrap
        // instead of widening it; the value column takes the rest and never drops below 280.
        ColumnConstraints labelCol = new ColumnConstraints(150);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        valueCol.setMinWidth(280);
        grid.getColumnConstraints().addAll(labelCol, valueCol);

        // Header
        Label header = A11y.headerLabel(loc("ks.explorer.open_ks_header"));
        header.setStyle("-fx-font-size: 14px;");
        grid.add(header, 0, 0, 2, 1);
        GridPane.setHalignment(header, HPos.CENTER);

        // Keystore type + refresh
        storageCombo = new ComboBox<>(availableStorages);
        storageCombo.setMaxWidth(Double.MAX_VALUE);
        // The combo is not editable, so fromString is never needed and returns null.
        storageCombo.setConverter(new StringConverter<AllowedStorage>()
        {
            @Override
            public String toString(AllowedStorage storage)
            {
                return storageName(storage);
            }

            @Override
            public AllowedStorage fromString(String string)
            {
                return null;
            }
        });
        storageCombo.setCellFactory(lv -> new ListCell<AllowedStorage>()
        {
            @Override
            protected void updateItem(AllowedStorage item, boolean empty)
            {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear its text or it would keep showing
                // a stale storage name.
                setText(!empty && item != null ? storageName(item) : "");
            }
        });
        Button refreshButton = A11y.iconButton("/imgs/refresh.png",
                loc("ui.a11y.refresh_storages"), loc("ui.button.refresh"));
        refreshButton.setOnAction(e -> refreshStorages());
        HBox storageBox = new HBox(5, storageCombo, refreshButton);
        HBox.setHgrow(storageCombo, Priority.ALWAYS);
        storageBox.setAlignment(Pos.CENTER_LEFT);
        Label storageLabel = A11y.formLabel(loc("ui.label.keystore_type"), storageCombo);
        grid.add(storageLabel, 0, 1);
        grid.add(storageBox, 1, 1);

        // File path + browse (file-based storages)
        pathField = new TextField();
        // The path can come only from the file chooser or the restored recent path, never from
        // typing, so doLoad sees either an empty string or a chosen path.
        pathField.setEditable(false);
        pathField.setPromptText(loc("ks.explorer.path_hint"));
        HBox.setHgrow(pathField, Priority.ALWAYS);
        browseButton = A11y.iconButton("/imgs/open.png",
                loc("ks.a11y.choose_keystore_file"), loc("ui.button.open"));
        browseButton.setOnAction(e -> browseFile());
        HBox pathBox = new HBox(5, pathField, browseButton);
        pathBox.setAlignment(Pos.CENTER_LEFT);
        pathField.textProperty().addListener((o, ov, v) -> updatePathAccessibility());
        String recent = settings.getRecentPath();
        // The recent path is restored only if it still names an existing regular file.
        if (recent != null && new File(recent).isFile())
        {
            pathField.setText(recent);
        }
        // Called directly because the listener fires only on a change; with no recent path, the
        // accessible texts would otherwise never be set.
        updatePathAccessibility();

        // Terminal picker (smart-card storages)
        terminalCombo = new ComboBox<>();
        terminalCombo.setMaxWidth(Double.MAX_VALUE);
        terminalCombo.setConverter(new StringConverter<Smartcard>()
        {
            @Override
            public String toString(Smartcard sc)
            {
                return sc == null ? "" : sc.getTerminalName();
            }

            @Override
            public Smartcard fromString(String string)
            {
                return null;
            }
        });
        // Keeps the screen-reader description in step with the chosen terminal, passing null when
        // nothing is selected.
        terminalCombo.valueProperty().addListener((o, ov, v) -> terminalCombo.setAccessibleText(
                A11y.describe(loc("ui.label.keystore_location"), v == null ? null : v.getTerminalName())));
        HBox terminalBox = new HBox(5, terminalCombo);
        HBox.setHgrow(terminalCombo, Priority.ALWAYS);
        terminalBox.setAlignment(Pos.CENTER_LEFT);

        // Stack path / terminal pickers in the same row; exactly one is visible at a time.
        StackPane locationPane = new StackPane(pathBox, terminalBox);

        // Location row: the file path for file-based storages, the terminal for smart-card storages.
        Label locationLabel = A11y.formLabel(loc("ui.label.keystore_location"), pathField);
        locationLabel.setWrapText(true);
        // The label starts bound to pathField; the storage listener later points it at
        // terminalCombo for token storages.
        grid.add(locationLabel, 0, 2);
        grid.add(locationPane, 1, 2);

        // Password (with show/hide toggle)
        passwordField = new PasswordField();
        passwordField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        Label passwordLabel = A11y.formLabel(loc("ui.label.password"), passwordField);
        HBox passwordBox = new HBox(5, passwordField);
        passwordBox.setAlignment(Pos.CENTER_LEFT);
        ToggleButton showPassword = A11y.passwordToggle(passwordField, passwordBox, passwordLabel,
                loc("ui.a11y.show_password"), loc("ui.a11y.hide_password"), loc("ui.a11y.visible_password"));
        passwordBox.getChildren().add(showPassword);
        passwordField.setAccessibleText(loc("ui.label.password"));
        grid.add(passwordLabel, 0, 3);
        grid.add(passwordBox, 1, 3);

        // Error area (spans both columns)
        errorLabel = new Label();
        errorLabel.setStyle("-fx-text-fill: #cc0000;");
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(400);
        errorLabel.setFocusTraversable(false);
        grid.add(errorLabel, 0, 4, 2, 1);

        // Buttons: Load / Cancel (Cancel bound to Escape)
        busy = new ProgressIndicator();
        busy.setMaxSize(22, 22);
        busy.setVisible(false);
        Button loadButton = new Button(loc("ks.explorer.load"));
        loadButton.setDefaultButton(true); // Enter
        loadButton.setPrefWidth(100);
        Button cancelButton = new Button(loc("ui.button.cancel"));
        cancelButton.setPrefWidth(100);
        cancelButton.setCancelButton(true); // Escape
        cancelButton.getStyleClass().add("custom-cancel-button");
        cancelButton.setOnAction(e -> dialogStage.close());

        // The buttons are passed in so doLoad can disable them during the load and re-enable them
        // on failure.
        loadButton.setOnAction(e -> doLoad(loadButton, cancelButton));

        HBox buttons = new HBox(20, busy, loadButton, cancelButton);
        buttons.setAlignment(Pos.CENTER);
        grid.add(buttons, 0, 5, 2, 1);
        GridPane.setMargin(buttons, new Insets(6, 0, 0, 0));

        // Show the location row appropriate for the selected storage type.
        storageCombo.valueProperty().addListener((o, ov, v) ->
        {
            // Fires on every selection change, including the first selection made by
            // refreshStorages; a null value leaves the current layout untouched.
            if (v == null) return;
            boolean smartcard = v.getStorage().isToken();
            storageCombo.setAccessibleText(A11y.describe(loc("ui.label.keystore_type"), storageName(v)));
            // setManaged(false) takes the hidden box out of layout, so the StackPane sizes itself
            // to the visible box only.
            pathBox.setVisible(!smartcard);
            pathBox.setManaged(!smartcard);
            terminalBox.setVisible(smartcard);
            terminalBox.setManaged(smartcard);
            locationLabel.setLabelFor(smartcard ? terminalCombo : pathField);
            // Reloads the reader list so a switch to a token storage offers its current terminals,
            // or clears them otherwise.
            refreshTerminals();
        });

        Scene scene = new Scene(grid);
        try
        {
            // getResource returns null when the stylesheet is absent; the resulting exception is
            // swallowed so the dialog still opens unstyled.
            scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        }
        catch (Exception ignored)
        {
            // stylesheet is optional
        }
        dialogStage.setScene(scene);
        // Runs after the selection listener is registered, so the initial selection already shows
        // the right location row; focus then goes to the storage picker when the stage shows.
        refreshStorages();
        A11y.focusOnShow(dialogStage, storageCombo);
    }

    private void refreshStorages()
    {
        // The readers are scanned once per refresh, and that one list serves every smart-card
        // entry.
        List<Smartcard> smartcards = PCSCUtils.loadSlotList();
        AllowedStorage previous = storageCombo.getValue();
        List<AllowedStorage> available = new ArrayList<>();
        // File storages are always offered, but a smart-card storage is offered only when a
        // connected reader reports a type equal to its storage name. For example, with PKCS12 and
        // one card storage allowed but no matching reader present, the list holds only PKCS12.
        for (AllowedStorage storage : allowedStorages)
        {
            if (!(storage instanceof SmartcardStorage))
            {
                available.add(storage);
                continue;
            }

            SmartcardStorage smartcardStorage = (SmartcardStorage) storage;
            List<Smartcard> matching = smartcards.stream()
                    .filter(s -> s.getType().equals(smartcardStorage.getStorage().getName()))
                    .collect(Collectors.toList());
            if (!matching.isEmpty())
            {
                // Mutates the shared AllowedStorage instance from allowedStorages, so its stored
                // readers reflect the latest scan.
                smartcardStorage.setSmartcards(matching);
                available.add(smartcardStorage);
            }
        }
        availableStorages.setAll(available);
        // Keeps the earlier choice across a refresh when it is still present (compared with
        // equals). Otherwise it falls back to the first entry, or to no selection when the list is
        // empty.
        if (previous != null && available.contains(previous))
        {
            storageCombo.setValue(previous);
        }
        else if (!available.isEmpty())
        {
            storageCombo.getSelectionModel().selectFirst();
        }
        // An empty list disables the picker, and doLoad then reports that no storage is selected.
        storageCombo.setDisable(available.isEmpty());
        // Called even when the selection did not change, because the listener then does not fire
        // but the connected readers may have changed.
        refreshTerminals();
    }

    private void refreshTerminals()
    {
        AllowedStorage selected = storageCombo.getValue();
        // No selection, or a file storage, leaves no terminals to pick.
        if (!(selected instanceof SmartcardStorage))
        {
            terminalCombo.getItems().clear();
            return;
        }
        SmartcardStorage smartcardStorage = (SmartcardStorage) selected;
        // Scans the readers again instead of using the list stored by refreshStorages, so the
        // choices match the readers present right now.
        List<Smartcard> matching = PCSCUtils.loadSlotList().stream()
                .filter(s -> s.getType().equals(smartcardStorage.getStorage().getName()))
                .collect(Collectors.toList());
        terminalCombo.getItems().setAll(matching);
        // Preselects the first matching reader; with none, the combo stays empty and doLoad
        // reports the missing terminal.
        if (!matching.isEmpty())
        {
            terminalCombo.setValue(matching.get(0));
        }
    }

    private void updatePathAccessibility()
    {
        String path = pathField.getText();
        // A null or empty path counts as nothing chosen.
        boolean chosen = path != null && !path.isEmpty();
        pathField.setAccessibleText(
                A11y.describe(loc("ks.a11y.selected_keystore_file"), path));
        browseButton.setAccessibleText(chosen
                ? A11y.describe(loc("ks.a11y.selected_keystore_file"), path)
                : loc("ks.a11y.choose_keystore_file"));
        // The tooltip shows the full path, which the field may be too narrow to display.
        if (chosen) pathField.setTooltip(new Tooltip(path));
    }

    private void browseFile()
    {
        FileChooser fc = new FileChooser();
        fc.setTitle(loc("ui.window.title.choose_file"));

        AllowedStorage selected = storageCombo.getValue();
        Storage storage = selected != null ? selected.getStorage() : null;
        // A filter for the selected file type is listed before the all-files filter, which is
        // always appended last.
        if (storage == Storage.PKCS12)
        {
            fc.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("PKCS12 (*.p12, *.pfx)", "*.p12", "*.pfx"));
        }
        else if (storage == Storage.JKS)
        {
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("JKS (*.jks)", "*.jks"));
        }
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(loc("ks.explorer.all_files"), "*.*"));

        // Start the dialog in the directory of the currently displayed path if present,
        // otherwise of the saved recent path.
        String current = pathField.getText();
        // Example: an empty field and a recent path of /data/keys/a.p12 open the chooser in
        // /data/keys; a parent directory that no longer exists leaves the chooser at its default
        // directory.
        if (current == null || current.isEmpty()) current = settings.getRecentPath();
        if (current != null && !current.isEmpty())
        {
            File parent = new File(current).getParentFile();
            if (parent != null && parent.isDirectory()) fc.setInitialDirectory(parent);
        }

        // Returns null when the user cancels, which leaves the current path unchanged.
        File file = fc.showOpenDialog(dialogStage);
        if (file != null)
        {
            pathField.setText(file.getAbsolutePath());
            // return focus to the control that invoked the chooser
            Platform.runLater(browseButton::requestFocus);
        }
    }

    private void doLoad(Button loadButton, Button cancelButton)
    {
        AllowedStorage selected = storageCombo.getValue();
        // Checks run in order, storage first and then location, and stop at the first failure with
        // a message; no background work starts until all checks pass.
        if (selected == null)
        {
            showError(loc("ks.explorer.err.no_storage"));
            return;
        }
        Storage storage = selected.getStorage();

        String container;
        if (storage.isToken())
        {
            Smartcard smartcard = terminalCombo.getValue();
            if (smartcard == null)
            {
                showError(loc("ks.explorer.err.no_terminal"));
                return;
            }
            container = smartcard.getTerminalName();
        }
        else
        {
            container = pathField.getText();
            if (container == null || container.isEmpty())
            {
                showError(loc("ks.explorer.err.no_path"));
                return;
            }
        }
        // An empty password field yields an empty array, which is still passed to the loader.
        char[] password = passwordField.getText().toCharArray();

        // Clears any earlier error and locks both buttons, so a second load cannot start while
        // this one runs.
        setError("");
        busy.setVisible(true);
        loadButton.setDisable(true);
        cancelButton.setDisable(true);

        final String finalContainer = container;
        // Loading runs off the JavaFX thread so the dialog stays responsive and the busy indicator
        // keeps animating; every UI change from this thread goes through Platform.runLater.
        Thread t = new Thread(() ->
        {
            try
            {
                KeyStore ks = KeyStoreUtil.getKeyStore(storage, finalContainer, password, provider);
                // result is set before the close is posted, so showAndWait finds it once the stage
                // closes.
                result = new Result(ks, storage, finalContainer, password);
                // Runs on this worker thread, so any settings save happens here rather than on the
                // JavaFX thread.
                rememberPath(storage, finalContainer);
                // The buttons stay disabled on success because the dialog closes.
                Platform.runLater(dialogStage::close);
            }
            catch (ProviderUtilException e)
            {
                // The message is built on the worker thread, and only the UI update is posted to
                // the JavaFX thread.
                String msg = mapProviderException(e);
                Platform.runLater(() ->
                {
                    reenable(loadButton, cancelButton);
                    showError(msg);
                });
            }
            catch (Exception e)
            {
                // Falls back to the exception's simple class name when it carries no message, for
                // example NullPointerException.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Platform.runLater(() ->
                {
                    reenable(loadButton, cancelButton);
                    showError(msg);
                });
            }
        });
        // As a daemon thread, it does not keep the JVM alive if the application exits while a load
        // is still running.
        t.setDaemon(true);
        t.start();
    }

    /** Persists file-based keystore paths for next use, when enabled by settings. */
    private void rememberPath(Storage storage, String container)
    {
        // Skips token containers, because terminal names are not paths. It also skips when saving
        // is disabled or the path already equals the stored one, which avoids a needless save.
        if (storage.isToken() || !settings.isSaveRecent()
                || container.equals(settings.getRecentPath()))
        {
            return;
        }
        settings.setRecentPath(container);
        settings.save();
    }

    private void reenable(Button loadButton, Button cancelButton)
    {
        busy.setVisible(false);
        loadButton.setDisable(false);
        cancelButton.setDisable(false);
    }

    private void showError(String message)
    {
        // A null message becomes the localized unknown-error text.
        setError(message != null ? message : loc("ks.explorer.err.unknown"));
        // The label becomes focusable only once an error exists. The focus request is posted so it
        // runs after the current event, landing keyboard and screen-reader users on the message.
        errorLabel.setFocusTraversable(true);
        Platform.runLater(errorLabel::requestFocus);
    }

    private void setError(String message)
    {
        errorLabel.setText(message);
        errorLabel.setAccessibleText(message);
    }

    private String storageName(AllowedStorage storage)
    {
        // Builds the key from the enum constant name lower-cased with Locale.ROOT, so PKCS12 maps
        // to ui.text.storage.pkcs12 whatever the default locale is.
        return storage == null ? "" : loc("ui.text.storage." + storage.getStorage().name().toLowerCase(Locale.ROOT));
    }

    private String mapProviderException(ProviderUtilException e)
    {
        // A wrong password gets a localized message with any non-negative try count appended; for
        // example, a count of 2 gives the message followed by " (2)". Other codes show the
        // provider's message, or the code itself when there is none.
        if (ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD.equals(e.getCode()))
        {
            String msg = loc("ui.text.error.incorrect_password_p12");
            if (e.getTryCount() > -1) msg = msg + " (" + e.getTryCount() + ")";
            return msg;
        }
        return e.getMessage() != null ? e.getMessage() : e.getCode().toString();
    }

    private String loc(String key)
    {
        // The bundle is looked up on every call; a missing key returns the key itself, so
        // untranslated text shows on screen instead of failing.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages", locale);
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /** Shows the dialog modally and returns the loaded keystore, or null if cancelled. */
    public Result showAndWait()
    {
        // Restore focus to the control that invoked the dialog once it closes.
        // dialogStage only records the owning *window*; remember the specific
        // control while it is still focused, before blocking in the modal showAndWait().
        Window previousWindow = dialogStage.getOwner();
        // With no owner, both the window and the focused control are null, and there is nothing to
        // restore.
        Node previousOwner = previousWindow != null && previousWindow.getScene() != null
                ? previousWindow.getScene().getFocusOwner() : null;
        dialogStage.showAndWait();
        // Runs after the stage has closed, whether through Load, Cancel or the window's own close
        // button.
        A11y.restoreFocus(previousWindow, previousOwner);
        return result;
    }
}
