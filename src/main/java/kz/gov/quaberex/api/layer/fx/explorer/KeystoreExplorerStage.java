/*
 * Builds a JavaFX window that lists the entries of an opened keystore, or of loose certificate
 * files, shows the selected certificate's fields, and runs per-entry actions: DER/PEM export,
 * chain building, OCSP and CRL revocation checks and deletion, plus password change and
 * certificate import for the opened store. The opened store lives in the current* fields, which
 * openKeystoreDialog sets, a password change refreshes and clearKeystore empties; menu items are
 * enabled or disabled from that state. Slow work runs on daemon threads that hand results back to
 * the FX thread through Platform.runLater and toggle the shared busy indicator. Chain building and
 * the OCSP check first follow caIssuers links in the Authority Information Access extension to
 * download missing CA certificates into discoveredCaCerts, which buildVerifier merges with the
 * bundled CA certificates.
 */
package kz.gov.quaberex.api.layer.fx.explorer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.OcspToken;
import kz.gov.quaberex.ades.cert.OnlineCrlSource;
import kz.gov.quaberex.ades.cert.OnlineOcspSource;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.cert.StaticTrustedCertificateSource;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.api.layer.fx.ades.A11y;
import kz.gov.quaberex.api.layer.fx.ades.AdesSignStage;
import kz.gov.quaberex.api.layer.fx.ades.AdesUtil;
import kz.gov.quaberex.api.layer.fx.ades.AdesValidateStage;
import kz.gov.quaberex.api.layer.model.AllowedStorage;
import kz.gov.quaberex.api.layer.model.FileStorage;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.model.SmartcardStorage;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DERIA5String;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.x509.AccessDescription;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.openssl.PEMWriter;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.ProviderUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * The constructor creates the Stage and the whole scene at once, so instances must be created on
 * the FX application thread; show, showAndWait and getStage only expose that prepared window.
 */
public class KeystoreExplorerStage {

    // ---------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------

    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Read by EntryRow.statusLabel directly through ResourceBundle, because that static helper
     * gets only a Locale and has no Settings to call localise on.
     */
    private static final String MESSAGES_BUNDLE    = "i18n/messages";
    /**
     * Fallback text when an error message is null, in showError and setDialogError, and the
     * status-bar summary after a failed validation in showValidationError.
     */
    private static final String KEY_ERR_UNKNOWN    = "ks.explorer.err.unknown";
    private static final String KEY_IMPORT_CERT    = "ks.explorer.action.import_cert";
    private static final String KEY_NOT_REVOKED    = "ks.explorer.msg.not_revoked";
    private static final String KEY_ALL_FILES      = "ks.explorer.all_files";
    /**
     * Title for every Alert built by showMessage and for the delete confirmation.
     */
    private static final String APP_TITLE          = "NCALayer";
    /**
     * Removes only the last dot-suffix: "root.ca.cer" becomes "root.ca", and a name without a dot,
     * such as "README", stays unchanged. Used to derive display names and default aliases from
     * file names.
     */
    private static final String EXT_STRIP_REGEX    = "\\.[^.]+$";

    /**
     * Maps extended-key-usage OIDs to the suffix of an "eku." message key; ekuString localises the
     * matches and prints unmatched OIDs unchanged. Filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> EKU_NAMES = new HashMap<>();

    static {
        // Java standard EKU constants (as returned by getExtendedKeyUsage())
        EKU_NAMES.put("1.3.6.1.5.5.7.3.1", "id_kp_server_auth");
        EKU_NAMES.put("1.3.6.1.5.5.7.3.2", "id_kp_client_auth");
        EKU_NAMES.put("1.3.6.1.5.5.7.3.3", "id_kp_code_signing");
        EKU_NAMES.put("1.3.6.1.5.5.7.3.4", "id_kp_email_protection");
        EKU_NAMES.put("1.3.6.1.5.5.7.3.8", "id_kp_time_stamping");
        EKU_NAMES.put("1.3.6.1.5.5.7.3.9", "id_kp_ocsp_signing");
        // NCA Kazakhstan EKU
        EKU_NAMES.put("1.2.398.3.3.4.1.1",   "id_fl");
        EKU_NAMES.put("1.2.398.3.3.4.1.1.1", "id_fl_is");
        EKU_NAMES.put("1.2.398.3.3.4.1.2",   "id_ul");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.1", "id_ul_head");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.2", "id_ul_signer");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.3", "id_ul_finance_signer");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.4", "id_ul_pd");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.5", "id_ul_employee");
        EKU_NAMES.put("1.2.398.3.3.4.1.2.6", "id_ul_is");
        EKU_NAMES.put("1.2.398.3.3.4.2.1",   "id_knca_admin");
        EKU_NAMES.put("1.2.398.3.3.4.2.2",   "id_knca_manager");
        EKU_NAMES.put("1.2.398.3.3.4.2.3",   "id_knca_operator");
        EKU_NAMES.put("1.2.398.3.3.4.3.2",   "id_remote_identification");
        EKU_NAMES.put("1.2.398.3.3.4.3.2.1", "id_digital_id");
        EKU_NAMES.put("1.2.398.5.19.1.2.2.1","id_is_k2");
    }

    // ---------------------------------------------------------------------------
    // Core state
    // ---------------------------------------------------------------------------

    private final Stage stage;
    private final Settings settings;
    private final Provider provider;
    private final Locale locale;

    /**
     * Every storage type except the one named "ABCloudServiceStore", wrapped as SmartcardStorage
     * for token types and as FileStorage with an empty path otherwise, then ordered PKCS12 first,
     * JKS second and the rest by enum constant name. Example: PKCS12, JKS and two other constants
     * named Y and X end up as PKCS12, JKS, X, Y. The list is passed unchanged to
     * OpenKeystoreDialog.
     */
    private final List<AllowedStorage> allowedStorages = Arrays.asList(Storage.values())
        .stream()
        .filter(e -> !"ABCloudServiceStore".equals(e.getName()))
        .map(e -> e.isToken() ? new SmartcardStorage(e) : new FileStorage(e, ""))
        .sorted((a, b) -> {
            // Equal storages compare as 0 first, so the PKCS12 and JKS checks below never see the
            // same storage on both sides.
            if (a.getStorage() == b.getStorage()) return 0;
            if (a.getStorage() == Storage.PKCS12)  return -1;
            if (b.getStorage() == Storage.PKCS12)  return  1;
            if (a.getStorage() == Storage.JKS)     return -1;
            if (b.getStorage() == Storage.JKS)     return  1;
            // Neither side is PKCS12 or JKS, so ordering falls back to the alphabetical order of
            // the enum constant names.
            return a.getStorage().name().compareTo(b.getStorage().name());
        })
        .collect(Collectors.toList());

    // ADES integration
    private AdesSignStage   adesSignStage;
    /**
     * Both ADES windows are created lazily on their first request and then reused for later
     * requests.
     */
    private AdesValidateStage adesValidateStage;

    // CA certificates downloaded via AIA
    private final List<X509Certificate> discoveredCaCerts = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------------
    // UI components
    // ---------------------------------------------------------------------------

    private ProgressIndicator    busyIndicator;
    /**
     * Written only through setStatus, which also copies the text into the accessible text for
     * screen readers.
     */
    private Label                statusLabel;

    private TableView<EntryRow>  tableView;
    /**
     * Backing list of the table: a keystore load or an import replaces its contents with setAll,
     * while opening certificate files appends to it, so file rows stay beside keystore rows until
     * the next keystore load or clearKeystore.
     */
    private final ObservableList<EntryRow> entries = FXCollections.observableArrayList();

    private TextArea detailArea;

    // Currently opened keystore
    private KeyStore  currentKeyStore;
    /**
     * Decides which actions apply: the Delete menu item needs a token storage or JKS, and
     * certificate import needs JKS.
     */
    private Storage   currentStorage;
    private String    currentContainer;
    /**
     * Kept while the store is open because import and delete authenticate with it again; replaced
     * after a successful password change and set to null by clearKeystore.
     */
    private char[]    currentPassword;  // in-memory only

    // ---------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------

    public KeystoreExplorerStage(Settings settings) {
        // Settings must be assigned before buildUI runs, because every label comes from loc, which
        // reads this field.
        this.settings = settings;
        this.locale   = settings.getLocale();
        // The provider object and its name are passed to the keystore, certificate-loading and
        // online-check helpers used below.
        this.provider = ProviderUtil.loadKalkanProvider();

        stage = createStage();
        buildUI();
    }

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    public void show() {
        stage.show();
    }

    /**
     * Blocks the caller until the explorer window is closed, whereas show returns immediately.
     */
    public void showAndWait() {
        stage.showAndWait();
    }

    public Stage getStage() {
        return stage;
    }

    // ---------------------------------------------------------------------------
    // UI construction
    // ---------------------------------------------------------------------------

    private void buildUI() {
        stage.setTitle(loc("ks.explorer.title"));
        stage.setMinWidth(820);
        stage.setMinHeight(520);

        // The close request is consumed and the window is closed by hand so that clearKeystore
        // drops the keystore, password and rows first; the Close menu item follows the same order.
        stage.setOnCloseRequest(e -> {
            e.consume();
            clearKeystore();
            stage.close();
        });

        BorderPane root = new BorderPane();

        root.setTop(buildMenuBar());

        busyIndicator = new ProgressIndicator();
        busyIndicator.setMaxSize(48, 48);
        busyIndicator.setVisible(false);

        // Split: table on top, details below
        SplitPane center = new SplitPane();
        center.setOrientation(Orientation.VERTICAL);
        // The table takes about 65% of the height and the detail panel takes the rest.
        center.setDividerPositions(0.65);
        // StackPane overlays the busy indicator, centred, on top of the table, so setBusy only has
        // to toggle its visibility.
        center.getItems().addAll(
            new StackPane(buildTable(), busyIndicator),
            buildDetailPanel()
        );
        root.setCenter(center);

        root.setBottom(buildStatusBar());

        Scene scene = new Scene(root, 960, 600);
        scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        stage.setScene(scene);
        stage.centerOnScreen();

        // Keyboard focus lands on the result table for screen-reader / keyboard users.
        A11y.focusOnShow(stage, tableView);
    }

    // ---------------------------------------------------------------------------
    // Menu bar
    // ---------------------------------------------------------------------------

    // Stored references for context-sensitive enable/disable
    private MenuItem changePasswordItem;
    /**
     * Held in fields so openKeystoreDialog and clearKeystore can switch them on and off; both
     * start disabled because no keystore is open at construction.
     */
    private MenuItem importCertItem;

    private MenuBar buildMenuBar() {
        // Enabled only after a keystore has loaded successfully, since changing the password needs
        // currentStorage and currentContainer.
        changePasswordItem = menuItem("ks.explorer.change_password", e -> showChangePasswordDialog());
        changePasswordItem.setDisable(true);

        importCertItem = menuItem(KEY_IMPORT_CERT, e -> importCertIntoJks());
        importCertItem.setDisable(true);

        Menu ksMenu = new Menu(loc("ks.explorer.menu.keystore"));
        ksMenu.getItems().addAll(
            menuItem("ks.explorer.open_keystore", e -> openKeystoreDialog()),
            menuItem("ks.explorer.open_cert",     e -> openCertificateFile()),
            new SeparatorMenuItem(),
            changePasswordItem,
            importCertItem,
            new SeparatorMenuItem(),
            menuItem("ks.explorer.close", e -> { clearKeystore(); stage.close(); })
        );

        MenuBar bar = new MenuBar(ksMenu);
        // On platforms with a global menu bar the menu moves there; elsewhere it stays at the top
        // of the window.
        bar.setUseSystemMenuBar(true);
        return bar;
    }

    // ---------------------------------------------------------------------------
    // Table
    // ---------------------------------------------------------------------------

    private TableView<EntryRow> buildTable() {
        // The table displays the entries list directly, so changes to that list on the FX thread
        // update the rows.
        tableView = new TableView<>(entries);
        tableView.setPlaceholder(new Label(loc("ks.explorer.empty")));

        // Accessible name for the whole entries list
        tableView.setAccessibleText(loc("ks.explorer.a11y.entries_list"));

        // Single selection, since every context-menu action and the detail panel work on the one
        // selected row.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Columns
        tableView.getColumns().addAll(
            col("ks.explorer.col.alias",     "alias",       150),
            col("ks.explorer.col.subject",   "subjectCn",   190),
            col("ks.explorer.col.issuer",    "issuerCn",    160),
            col("ks.explorer.col.algorithm", "algorithm",    95),
            col("ks.explorer.col.from",      "validFrom",    88),
            col("ks.explorer.col.to",        "validTo",      88),
            col("ks.explorer.col.status",    "status",       68)
        );
        // Columns are resized to fill the table width instead of adding a horizontal scroll bar.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Light-red tint for expired rows
        tableView.setRowFactory(tv -> {
            // Each reused row recomputes its tint and its spoken description whenever the table
            // gives it a different item or empties it.
            TableRow<EntryRow> row = new TableRow<EntryRow>() {
                @Override protected void updateItem(EntryRow item, boolean empty) {
                    super.updateItem(item, empty);
                    AdesUtil.tintRow(this, expiredTint(item, empty));
                    // Row description for screen readers
                    setAccessibleText(item != null && !empty ? describeRow(item) : null);
                }
            };
            // Re-tint the row when its state changes (see AdesUtil.bindRowTint).
            AdesUtil.bindRowTint(row, () -> expiredTint(row.getItem(), row.getItem() == null));
            return row;
        });

        // Selection → detail panel
        tableView.getSelectionModel().selectedItemProperty().addListener(
            (obs, old, row) -> showDetails(row));

        // Right-click context menu
        tableView.setContextMenu(buildContextMenu());

        return tableView;
    }

    /** Returns the light-red row tint when the entry's certificate has expired, null otherwise. */
    private static String expiredTint(EntryRow item, boolean empty) {
        // Expiry is the flag computed when the EntryRow was built, so a certificate that expires
        // while the window is open is tinted only after its row is rebuilt. Empty rows and
        // unexpired entries get null.
        return item != null && !empty && item.isExpired() ? "#f7d6d6" : null;
    }

    /** "Alias: A. Subject: S. Issuer: I. Valid: FROM – TO. STATUS" — read by screen readers. */
    private String describeRow(EntryRow item) {
        // Subject and issuer parts are left out when null or empty; the date pair and the status
        // are always appended, using the localised column titles as labels.
        StringBuilder sb = new StringBuilder();
        sb.append(loc("ks.explorer.col.alias")).append(": ").append(item.alias.get());
        if (item.subjectCn.get() != null && !item.subjectCn.get().isEmpty()) {
            sb.append(". ").append(loc("ks.explorer.col.subject")).append(": ").append(item.subjectCn.get());
        }
        if (item.issuerCn.get() != null && !item.issuerCn.get().isEmpty()) {
            sb.append(". ").append(loc("ks.explorer.col.issuer")).append(": ").append(item.issuerCn.get());
        }
        sb.append(". ").append(loc("ks.explorer.col.from")).append(": ").append(item.validFrom.get())
          .append(" \u2013 ").append(loc("ks.explorer.col.to")).append(": ").append(item.validTo.get());
        sb.append(". ").append(item.status.get());
        return sb.toString();
    }

    // ---------------------------------------------------------------------------
    // Context menu — certificate operations
    // ---------------------------------------------------------------------------

    private ContextMenu buildContextMenu() {
        // deleteItem is kept in a local so the onShowing handler below can switch it; the other
        // items stay enabled, and their actions check the selection themselves through
        // selectedRow.
        ContextMenu cm = new ContextMenu();
        MenuItem deleteItem = menuItem("ks.explorer.action.delete", e -> deleteEntry());
        cm.getItems().addAll(
            menuItem("ks.explorer.action.export_der",       e -> exportCert(false)),
            menuItem("ks.explorer.action.export_pem",       e -> exportCert(true)),
            new SeparatorMenuItem(),
            menuItem("ks.explorer.action.build_chain",      e -> buildChain()),
            new SeparatorMenuItem(),
            menuItem("ks.explorer.action.validate_ocsp",    e -> validateOcsp()),
            menuItem("ks.explorer.action.validate_crl",     e -> validateCrl()),
            new SeparatorMenuItem(),
            deleteItem
        );

        // Update enable/disable on every show
        cm.setOnShowing(e -> {
            // Recomputed each time the menu opens, because the selection and the open storage can
            // change between openings. Example: with a PKCS12 store open, even a keystore row gets
            // a disabled Delete, and file rows always do.
            EntryRow row = tableView.getSelectionModel().getSelectedItem();
            boolean fromKeystore  = row != null && row.fromKeystore;
            boolean storageSupports = currentStorage != null && (currentStorage.isToken() || currentStorage == Storage.JKS);
            deleteItem.setDisable(!fromKeystore || !storageSupports);
        });

        return cm;
    }

    // ---------------------------------------------------------------------------
    // Detail panel
    // ---------------------------------------------------------------------------

    private VBox buildDetailPanel() {
        // Read-only monospaced area, so the fixed-width field labels written by showDetails line
        // up in columns.
        detailArea = new TextArea();
        detailArea.setEditable(false);
        detailArea.setFont(Font.font("Monospaced", 12));
        detailArea.setPromptText(loc("ks.explorer.detail_hint"));
        VBox.setVgrow(detailArea, Priority.ALWAYS);

        VBox panel = new VBox(detailArea);
        panel.setPadding(new Insets(4, 0, 0, 0));
        return panel;
    }

    // ---------------------------------------------------------------------------
    // Status bar
    // ---------------------------------------------------------------------------

    private HBox buildStatusBar() {
        statusLabel = new Label(" ");
        HBox bar = new HBox(statusLabel);
        bar.setPadding(new Insets(5, 4, 4, 4));
        return bar;
    }

    // ---------------------------------------------------------------------------
    // Actions — keystore open/close
    // ---------------------------------------------------------------------------

    private void openKeystoreDialog() {
        // The dialog returns an already opened KeyStore together with the storage, container and
        // password used to open it; this method only reads the entries.
        OpenKeystoreDialog dialog = new OpenKeystoreDialog(stage, allowedStorages, provider, settings);
        OpenKeystoreDialog.Result result = dialog.showAndWait();
        // Null means the user cancelled; the current keystore and rows stay as they were.
        if (result == null) return;

        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // Runs off the FX thread while the busy indicator is visible.
                Map<String, KeyStoreEntry> entryMap =
                    KeyStoreUtil.getKeyStoreEntries(result.keyStore, result.password);

                // The current* fields are assigned only after the entries were read, so a failed
                // read leaves the previously opened store in place.
                currentKeyStore  = result.keyStore;
                currentStorage   = result.storage;
                currentContainer = result.container;
                currentPassword  = result.password;

                List<EntryRow> rows = entryMap.entrySet()
                    .stream()
                    .map(en -> new EntryRow(en.getKey(), en.getValue(), locale))
                    .collect(Collectors.toList());

                // Table, status and menu items are FX nodes and are changed only inside runLater.
                Platform.runLater(() -> {
                    entries.setAll(rows);
                    setStatus(loc("ks.explorer.loaded") + " " + rows.size());
                    changePasswordItem.setDisable(false);
                    // Import saves a JKS file, so it is enabled only when the opened store is JKS;
                    // password change is enabled for any store.
                    importCertItem.setDisable(currentStorage != Storage.JKS);
                    setBusy(false);
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    showError(exceptionMessage(e));
                    setBusy(false);
                });
            }
        });
        // Daemon threads do not keep the JVM running if the application exits while work is still
        // in progress.
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------------------
    // Actions — change keystore password
    // ---------------------------------------------------------------------------

    private void showChangePasswordDialog() {
        // A window-modal stage blocks input to the explorer until it closes, and the showAndWait
        // call at the end makes this method return only then.
        Stage dlg = new Stage();
        dlg.initOwner(stage);
        dlg.initModality(Modality.WINDOW_MODAL);
        dlg.setResizable(false);
        dlg.setTitle(loc("ks.explorer.change_password"));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));

        // Fixed 130-pixel label column; the field column takes the remaining width but never less
        // than 220 pixels.
        ColumnConstraints lc = new ColumnConstraints(130);
        ColumnConstraints rc = new ColumnConstraints();
        rc.setHgrow(Priority.ALWAYS);
        rc.setMinWidth(220);
        grid.getColumnConstraints().addAll(lc, rc);

        PasswordField oldPwdField     = new PasswordField(); oldPwdField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(oldPwdField, Priority.ALWAYS);
        PasswordField newPwdField     = new PasswordField(); newPwdField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(newPwdField, Priority.ALWAYS);
        PasswordField confirmPwdField = new PasswordField(); confirmPwdField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(confirmPwdField, Priority.ALWAYS);

        Label oldPwdLabel     = A11y.formLabel(loc("ui.label.password") + ":", oldPwdField);
        Label newPwdLabel     = A11y.formLabel(loc("ks.explorer.new_password") + ":", newPwdField);
        Label confirmPwdLabel = A11y.formLabel(loc("ks.explorer.confirm_password") + ":", confirmPwdField);

        HBox oldPwdBox     = new HBox(5, oldPwdField);     oldPwdBox.setAlignment(Pos.CENTER_LEFT);
        oldPwdBox.getChildren().add(A11y.passwordToggle(oldPwdField, oldPwdBox, oldPwdLabel,
            loc("ui.a11y.show_password"), loc("ui.a11y.hide_password"), loc("ui.a11y.visible_password")));
        HBox newPwdBox     = new HBox(5, newPwdField);     newPwdBox.setAlignment(Pos.CENTER_LEFT);
        newPwdBox.getChildren().add(A11y.passwordToggle(newPwdField, newPwdBox, newPwdLabel,
            loc("ui.a11y.show_password"), loc("ui.a11y.hide_password"), loc("ui.a11y.visible_password")));
        HBox confirmPwdBox = new HBox(5, confirmPwdField); confirmPwdBox.setAlignment(Pos.CENTER_LEFT);
        confirmPwdBox.getChildren().add(A11y.passwordToggle(confirmPwdField, confirmPwdBox, confirmPwdLabel,
            loc("ui.a11y.show_password"), loc("ui.a11y.hide_password"), loc("ui.a11y.visible_password")));

        // Inline error label inside dialog
        Label errorLabel = new Label();
        errorLabel.setStyle("-fx-text-fill: #cc0000;");
        errorLabel.setMaxWidth(350);
        errorLabel.setWrapText(true);
        errorLabel.setFocusTraversable(false);

        ProgressIndicator busy = new ProgressIndicator();
        busy.setMaxSize(22, 22);
        busy.setVisible(false);

        // Default and cancel buttons let Enter trigger OK and Escape trigger Cancel.
        Button okBtn     = new Button(loc("ui.button.ok"));
        okBtn.setDefaultButton(true);
        okBtn.setPrefWidth(80);
        Button cancelBtn = new Button(loc("ui.button.cancel"));
        cancelBtn.setPrefWidth(80);
        cancelBtn.setCancelButton(true);
        cancelBtn.getStyleClass().add("custom-cancel-button");
        cancelBtn.setOnAction(e -> dlg.close());

        HBox btnBar = new HBox(8, busy, okBtn, cancelBtn);
        btnBar.setAlignment(Pos.CENTER_RIGHT);

        grid.add(oldPwdLabel, 0, 0); grid.add(oldPwdBox, 1, 0);
        grid.add(newPwdLabel, 0, 1); grid.add(newPwdBox, 1, 1);
        grid.add(confirmPwdLabel, 0, 2); grid.add(confirmPwdBox, 1, 2);
        grid.add(errorLabel, 0, 3, 2, 1);
        grid.add(btnBar, 0, 4, 2, 1);

        Tooltip errorTip = new Tooltip();
        errorTip.setWrapText(true);
        errorTip.setMaxWidth(400);
        Tooltip.install(errorLabel, errorTip);

        okBtn.setOnAction(e -> {
            // The field texts are read here on the FX thread, and only these copies are handed to
            // the worker thread.
            char[] oldPwd     = oldPwdField.getText().toCharArray();
            char[] newPwd     = newPwdField.getText().toCharArray();
            char[] confirmPwd = confirmPwdField.getText().toCharArray();

            // The checks run in this order, so a mismatched confirmation is reported before an
            // unchanged password. Example: old "a", new "b", confirm "c" reports the mismatch; all
            // three "a" reports that the password is the same.
            if (!Arrays.equals(newPwd, confirmPwd)) {
                setDialogError(errorLabel, errorTip, loc("ks.explorer.password_mismatch"));
                return;
            }
            if (Arrays.equals(oldPwd, newPwd)) {
                setDialogError(errorLabel, errorTip, loc("ks.explorer.password_same"));
                return;
            }

            // Clears the previous error from the label, its spoken text and its tooltip before the
            // new attempt.
            errorLabel.setText("");
            errorLabel.setAccessibleText(null);
            errorTip.setText("");
            busy.setVisible(true);
            // Both buttons stay disabled while the worker runs, so the dialog can be neither
            // resubmitted nor cancelled mid-change; each failure path enables them again.
            okBtn.setDisable(true);
            cancelBtn.setDisable(true);

            Thread t = new Thread(() -> {
                try {
                    // After the change the store is reopened with the new password, so
                    // currentKeyStore and currentPassword match the changed container.
                    KeyStoreUtil.changePassword(currentStorage, currentContainer, oldPwd, newPwd, provider);
                    currentKeyStore = KeyStoreUtil.getKeyStore(currentStorage, currentContainer, newPwd, provider);
                    currentPassword = newPwd;
                    Platform.runLater(() -> {
                        dlg.close();
                        setStatus(loc("ks.explorer.change_password_ok"));
                    });
                } catch (ProviderUtilException ex) {
                    // Provider errors are turned into localised text, such as a wrong-password
                    // message with the try count.
                    String msg = mapProviderException(ex);
                    Platform.runLater(() -> {
                        busy.setVisible(false);
                        okBtn.setDisable(false);
                        cancelBtn.setDisable(false);
                        setDialogError(errorLabel, errorTip, msg);
                    });
                } catch (Exception ex) {
                    // Any other failure shows its message, or the exception's class name when the
                    // message is empty.
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        busy.setVisible(false);
                        okBtn.setDisable(false);
                        cancelBtn.setDisable(false);
                        setDialogError(errorLabel, errorTip, exceptionMessage(ex));
                    });
                }
            });
            t.setDaemon(true);
            t.start();
        });

        Scene scene = new Scene(grid);
        // A missing stylesheet or icon is ignored here, so the dialog still opens, unstyled or
        // without an icon.
        try { scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm()); } catch (Exception ignored) {}
        try {
            try (InputStream is = getClass().getResourceAsStream("/icon.png")) {
                if (is != null) dlg.getIcons().add(new Image(is));
            }
        } catch (IOException ignored) {}
        dlg.setScene(scene);

        A11y.focusOnShow(dlg, oldPwdField);
        // The owner's focused node is captured before the dialog opens, so restoreFocus can return
        // focus there after it closes.
        Window previousWindow = dlg.getOwner();
        Node previousOwner = previousWindow != null && previousWindow.getScene() != null
                ? previousWindow.getScene().getFocusOwner() : null;
        dlg.showAndWait();
        A11y.restoreFocus(previousWindow, previousOwner);
    }

    // ---------------------------------------------------------------------------
    // Actions — open single certificate file
    // ---------------------------------------------------------------------------

    private void openCertificateFile() {
        FileChooser fc = new FileChooser();
        fc.setTitle(loc("ks.explorer.open_cert"));
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Certificate (*.cer, *.crt, *.pem, *.der)",
                "*.cer", "*.crt", "*.pem", "*.der"),
            new FileChooser.ExtensionFilter(loc(KEY_ALL_FILES), "*.*")
        );
        // Several files can be chosen at once; null or an empty list means the chooser was
        // cancelled.
        List<File> files = fc.showOpenMultipleDialog(stage);
        if (files == null || files.isEmpty()) return;

        setBusy(true);
        Thread t = new Thread(() -> {
            List<EntryRow> newRows = new ArrayList<>();
            int errors = 0;
            // Each file is loaded on its own: a file that cannot be parsed only raises the error
            // count and does not stop the others.
            for (File f : files) {
                try {
                    X509Certificate cert = X509Util.loadX509Certificate(f.getAbsolutePath(), provider);
                    // The shown alias is the file name without its last extension, for example
                    // "issuer.crt" is shown as "issuer".
                    newRows.add(new EntryRow(f.getName().replaceFirst(EXT_STRIP_REGEX, ""), cert, locale));
                } catch (Exception e) { errors++; }
            }
            // Copied into an effectively final local because the runLater lambda cannot capture
            // the changing counter.
            int errCount = errors;
            Platform.runLater(() -> {
                // Appended, not replaced, so these rows join whatever rows are already listed.
                // Example: three files with one failure give the loaded-count text with 2,
                // followed by "  |  errors: 1".
                entries.addAll(newRows);
                String msg = loc("ks.explorer.cert_loaded") + " " + newRows.size();
                if (errCount > 0) msg += "  |  errors: " + errCount;
                setStatus(msg);
                setBusy(false);
            });
        });
        t.setDaemon(true); t.start();
    }

    // ---------------------------------------------------------------------------
    // Actions — ADES
    // ---------------------------------------------------------------------------

    private Stage adesOwner() {
        // Returns null while the explorer is hidden, so the ADES windows are then created without
        // an owner; the owner is fixed when each window is first created.
        return stage.isShowing() ? stage : null;
    }

    /** Shows the ADES sign window, creating it on first use. */
    public void showAdesSignStage() {
        if (adesSignStage == null) {
            // The sign window gets showAdesValidateStage as its callback, so it can open the
            // shared validate window with a list of files.
            adesSignStage = new AdesSignStage(
                adesOwner(), settings, provider, this::showAdesValidateStage);
        }
        adesSignStage.show();
    }

    /** Shows the ADES validate window, creating it on first use, with the given files added. */
    public void showAdesValidateStage(List<File> files) {
        // Created on first use only; later calls reuse the same window and add the files to it
        // before showing it.
        if (adesValidateStage == null) {
            adesValidateStage = new AdesValidateStage(adesOwner(), settings, provider);
        }
        adesValidateStage.addFiles(files);
        adesValidateStage.show();
    }

    // ---------------------------------------------------------------------------
    // Actions — export certificate
    // ---------------------------------------------------------------------------

    private void exportCert(boolean pem) {
        EntryRow row = selectedRow();
        if (row == null || row.cert == null) return;

        FileChooser fc = new FileChooser();
        fc.setTitle(loc(pem ? "ks.explorer.action.export_pem" : "ks.explorer.action.export_der"));
        // The suggested name is the alias with every character other than letters, digits,
        // underscore and hyphen turned into "_". Example: "My Cert#1" becomes "My_Cert_1.cer".
        fc.setInitialFileName(sanitize(row.aliasValue) + (pem ? ".pem" : ".cer"));
        fc.getExtensionFilters().add(pem
            ? new FileChooser.ExtensionFilter("PEM (*.pem)", "*.pem")
            : new FileChooser.ExtensionFilter("DER (*.cer)", "*.cer"));
        File file = fc.showSaveDialog(stage);
        if (file == null) return;

        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (pem) {
                // The PEM text is first rendered into a StringWriter and then written as bytes
                // into the chosen file.
                try (StringWriter sw = new StringWriter()) {
                    PEMWriter pemWriter = new PEMWriter(sw);
                    pemWriter.writeObject(row.cert);
                    pemWriter.flush();

                    fos.write(sw.toString().getBytes());
                }
            } else {
                // DER export writes the certificate's binary encoding as it is.
                fos.write(row.cert.getEncoded());
            }
            setStatus(loc("ks.explorer.msg.export_ok") + ": " + file.getName());
        } catch (Exception e) {
            // Runs on the FX thread, so a write failure is shown at once as an error alert.
            showError(exceptionMessage(e));
        }
    }

    // ---------------------------------------------------------------------------
    // Actions — build chain
    // ---------------------------------------------------------------------------

    private void buildChain() {
        // Returns after selectedRow's alert when nothing is selected, and silently when the row
        // has no certificate.
        EntryRow row = selectedRow();
        if (row == null || row.cert == null) return;

        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // Downloads issuers missing from the known CA set first, so buildVerifier below
                // can include them.
                fetchMissingIssuers(row.cert);
                // An expired certificate is checked at its own notAfter moment and a still-valid
                // one at the current time. Example: a certificate that expired last month gets its
                // chain built for that notAfter instant, so its chain can still be shown.
                Date validationTime = row.cert.getNotAfter().before(new Date())
                        ? row.cert.getNotAfter()
                        : new Date();
                String text;
                try {
                    // A failure to build the chain becomes report text rather than an error alert,
                    // so the same text dialog shows either the chain or the reason.
                    text = formatChain(buildVerifier().buildChain(row.cert, null, validationTime));
                } catch (AdesException e) {
                    text = loc("ks.explorer.err.chain_empty") + "\n\n" + adesErrorDetail(e);
                }
                final String finalText = text;
                // The busy flag is reset and the dialog shown on the FX thread; any other
                // exception ends in a plain error alert.
                Platform.runLater(() -> { setBusy(false); showTextDialog(loc("ks.explorer.action.build_chain"), finalText); });
            } catch (Exception e) {
                Platform.runLater(() -> { setBusy(false); showError(exceptionMessage(e)); });
            }
        });
        t.setDaemon(true); t.start();
    }

    // ---------------------------------------------------------------------------
    // Actions — validate OCSP / CRL
    // ---------------------------------------------------------------------------

    private void validateOcsp() {
        // The OCSP request needs the issuer certificate, so the chain is built first at the
        // current time and the issuer is taken from it.
        EntryRow row = selectedRow();
        if (row == null || row.cert == null) return;
        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                fetchMissingIssuers(row.cert);
                List<X509Certificate> chain = buildVerifier().buildChain(row.cert, null, new Date());
                // A chain of fewer than two certificates has no issuer; this is raised as a
                // chain-build failure so it goes through the ADES error dialog.
                if (chain.size() < 2) {
                    throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED,
                            loc("ks.explorer.err.issuer_not_found"));
                }
                // The second element of the chain is used as the issuer for the OCSP request.
                X509Certificate issuer = chain.get(1);
                OcspToken token = new OnlineOcspSource(provider.getName())
                        .getOcspToken(row.cert, issuer);
                // A null token means no OCSP answer was obtained and is reported with the
                // no-responder message.
                if (token == null) {
                    throw new AdesException(AdesErrorCode.OCSP_FAILED,
                            loc("ks.explorer.err.no_ocsp_responder"));
                }
                // Only REVOKED and UNKNOWN are reported as errors; any other status counts as not
                // revoked, and that message then carries chainNote when a downloaded CA
                // certificate was used.
                RevocationStatus status = token.getStatus(row.cert);
                if (status == RevocationStatus.REVOKED) {
                    Platform.runLater(() -> { setBusy(false); showError(loc("ui.label.cert.revoked")); });
                } else if (status == RevocationStatus.UNKNOWN) {
                    Platform.runLater(() -> { setBusy(false); showError(loc("ades.pane.revocation") + ": " + loc("ades.revocation.unknown")); });
                } else {
                    String result = loc(KEY_NOT_REVOKED) + chainNote(chain);
                    Platform.runLater(() -> { setBusy(false); setStatus(loc(KEY_NOT_REVOKED)); showInfo(result); });
                }
            } catch (AdesException e) {
                // ADES failures open the scrollable detail dialog with the cause chain; other
                // exceptions get a plain error alert.
                Platform.runLater(() -> { setBusy(false); showValidationError(loc("ks.explorer.action.validate_ocsp"), adesErrorDetail(e)); });
            } catch (Exception e) {
                Platform.runLater(() -> { setBusy(false); showError(exceptionMessage(e)); });
            }
        });
        t.setDaemon(true); t.start();
    }

    private void validateCrl() {
        EntryRow row = selectedRow();
        if (row == null || row.cert == null) return;
        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // The CRL check builds no chain: it reads the CRL URLs from the certificate and
                // downloads the lists directly, reporting missing URLs and lists that could not be
                // fetched as separate errors.
                List<URL> baseUrls = X509Util.getCrlURLs(row.cert, false);
                if (baseUrls == null || baseUrls.isEmpty()) {
                    Platform.runLater(() -> { setBusy(false); showError(loc("ks.explorer.err.no_crl_url")); });
                    return;
                }
                List<X509CRL> crls = loadCrls(row.cert, baseUrls);
                if (crls.isEmpty()) {
                    Platform.runLater(() -> { setBusy(false); showError(loc("ks.explorer.err.crl_fetch_failed")); });
                    return;
                }
                // A CRL that lists the certificate decides the outcome; otherwise the certificate
                // counts as not revoked.
                if (isRevokedByCrl(row.cert, crls)) {
                    Platform.runLater(() -> { setBusy(false); showError(loc("ui.label.cert.revoked")); });
                } else {
                    Platform.runLater(() -> { setBusy(false); setStatus(loc(KEY_NOT_REVOKED)); showInfo(loc(KEY_NOT_REVOKED)); });
                }
            } catch (Exception e) {
                Platform.runLater(() -> { setBusy(false); showError(exceptionMessage(e)); });
            }
        });
        t.setDaemon(true); t.start();
    }

    /**
     * URLs returned for the true flag are tried before the base URLs, and an exception while
     * reading them is ignored, leaving only the base list. Because isRevokedByCrl stops at the
     * first list that names the certificate, this order decides which entry counts.
     */
    private List<X509CRL> loadCrls(X509Certificate cert, List<URL> baseUrls) {
        List<X509CRL> crls = new ArrayList<>();
        try { appendCrls(X509Util.getCrlURLs(cert, true), crls); } catch (Exception ignored) {}
        appendCrls(baseUrls, crls);
        return crls;
    }

    /**
     * A null list adds nothing; each URL is loaded separately, and a failed download or parse is
     * skipped.
     */
    private void appendCrls(List<URL> urls, List<X509CRL> target) {
        if (urls == null) return;
        for (URL url : urls) {
            try { target.add(X509Util.loadX509CRL(url, provider)); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns on the first CRL with an entry for the certificate, so later CRLs are not consulted,
     * and an entry with reason REMOVE_FROM_CRL counts as not revoked. Example: if the first list
     * has the certificate with REMOVE_FROM_CRL and the second lists it with another reason, the
     * result is false.
     */
    private static boolean isRevokedByCrl(X509Certificate cert, List<X509CRL> crls) {
        for (X509CRL crl : crls) {
            X509CRLEntry entry = crl.getRevokedCertificate(cert);
            if (entry != null) return entry.getRevocationReason() != CRLReason.REMOVE_FROM_CRL;
        }
        return false;
    }

    // ---------------------------------------------------------------------------
    // Actions — import certificate into JKS
    // ---------------------------------------------------------------------------

    private void importCertIntoJks() {
        // Checked again although the menu item is disabled without a JKS store, so the method
        // cannot run against any other storage type.
        if (currentKeyStore == null || currentStorage != Storage.JKS) {
            showError(loc("ks.explorer.err.no_jks_loaded"));
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle(loc(KEY_IMPORT_CERT));
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Certificate (*.cer, *.crt, *.pem, *.der)",
                "*.cer", "*.crt", "*.pem", "*.der"),
            new FileChooser.ExtensionFilter(loc(KEY_ALL_FILES), "*.*")
        );
        File certFile = fc.showOpenDialog(stage);
        if (certFile == null) return;

        // Load certificate synchronously to pre-populate alias dialog
        X509Certificate certToImport;
        try {
            // The certificate is parsed on the FX thread before the alias dialog, so a bad file
            // fails at once and its subject CN can prefill the alias.
            certToImport = X509Util.loadX509Certificate(certFile.getAbsolutePath(), provider);
        } catch (Exception e) {
            showError(exceptionMessage(e));
            return;
        }

        // Default alias: CN from subject DN, fall back to filename without extension
        String defaultAlias;
        try {
            // The subject CN is the default alias; an empty or missing CN, or an error reading it,
            // falls back to the file name without its extension.
            String cn = X509Util.getRdn(X509Util.getSubjectDN(certToImport), X509Name.CN, 0);
            defaultAlias = (cn != null && !cn.isEmpty()) ? cn : certFile.getName().replaceFirst(EXT_STRIP_REGEX, "");
        } catch (Exception ignored) {
            defaultAlias = certFile.getName().replaceFirst(EXT_STRIP_REGEX, "");
        }

        Dialog<String> aliasDialog = new Dialog<>();
        aliasDialog.setTitle(loc(KEY_IMPORT_CERT));
        aliasDialog.setHeaderText(certFile.getName());
        aliasDialog.initOwner(stage);
        aliasDialog.initModality(Modality.WINDOW_MODAL);

        TextField aliasField = new TextField(defaultAlias);
        aliasField.setPrefWidth(260);
        Label aliasLabel = A11y.formLabel(loc("ks.explorer.col.alias") + ":", aliasField);
        HBox content = new HBox(8, aliasLabel, aliasField);
        content.setPadding(new Insets(8));
        aliasDialog.getDialogPane().setContent(content);
        aliasDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK yields the trimmed text and any other button null, so both cancelling and an
        // all-blank alias end the import below.
        aliasDialog.setResultConverter(bt -> bt == ButtonType.OK ? aliasField.getText().trim() : null);
        // Deferred with runLater so focus and select-all apply once the dialog is on screen,
        // letting typing replace the default alias.
        aliasDialog.setOnShown(e -> Platform.runLater(() -> { aliasField.requestFocus(); aliasField.selectAll(); }));

        String alias = aliasDialog.showAndWait().orElse(null);
        if (alias == null || alias.isEmpty()) return;

        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // KeyStore.setCertificateEntry overwrites an existing trusted-certificate entry
                // with the same alias and throws when the alias names a key entry; that exception
                // ends in the error alert.
                currentKeyStore.setCertificateEntry(alias, certToImport);
                // The whole store is saved back to the container path with the current password,
                // replacing the file's contents.
                try (FileOutputStream fos = new FileOutputStream(currentContainer)) {
                    currentKeyStore.store(fos, currentPassword);
                }
                // Rows are rebuilt from the in-memory store, so the table shows what was just
                // saved, including the new alias.
                Map<String, KeyStoreEntry> entryMap = KeyStoreUtil.getKeyStoreEntries(currentKeyStore, currentPassword);
                List<EntryRow> rows = entryMap.entrySet().stream()
                    .map(en -> new EntryRow(en.getKey(), en.getValue(), locale))
                    .collect(Collectors.toList());
                Platform.runLater(() -> {
                    entries.setAll(rows);
                    setStatus(loc("ks.explorer.msg.import_ok") + ": " + alias);
                    setBusy(false);
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> { showError(exceptionMessage(e)); setBusy(false); });
            }
        });
        t.setDaemon(true); t.start();
    }

    // ---------------------------------------------------------------------------
    // Actions — delete entry
    // ---------------------------------------------------------------------------

    private void deleteEntry() {
        // Delete applies only to rows read from the opened keystore; rows from certificate files,
        // or any row while no store is open, get an error instead.
        EntryRow row = selectedRow();
        if (row == null) return;

        if (!row.fromKeystore || currentKeyStore == null) {
            showError(loc("ks.explorer.err.not_from_keystore"));
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(APP_TITLE);
        confirm.setHeaderText(loc("ks.explorer.msg.delete_confirm"));
        confirm.setContentText(row.aliasValue);
        confirm.initOwner(stage);
        confirm.initModality(Modality.WINDOW_MODAL);

        confirm.showAndWait().ifPresent(btn -> {
            if (btn != ButtonType.OK) return;
            setBusy(true);
            Thread t = new Thread(() -> {
                try {
                    // The entry is removed from the storage first and from the in-memory store
                    // only after that succeeds, so a failure of the first step leaves
                    // currentKeyStore and the table unchanged.
                    KeyStoreUtil.deleteEntry(currentStorage, currentContainer, currentPassword, row.aliasValue, provider);
                    currentKeyStore.deleteEntry(row.aliasValue);
                    Platform.runLater(() -> {
                        // Removes the same row object that was selected and empties the detail
                        // panel.
                        entries.remove(row);
                        detailArea.clear();
                        setStatus(loc("ks.explorer.msg.delete_ok"));
                        setBusy(false);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> { setBusy(false); showError(exceptionMessage(e)); });
                }
            });
            t.setDaemon(true); t.start();
        });
    }

    // ---------------------------------------------------------------------------
    // Detail panel — populated on selection
    // ---------------------------------------------------------------------------

    private void showDetails(EntryRow row) {
        // No selection clears the panel; a row without a certificate shows a fixed localised
        // notice instead.
        if (row == null) {
            detailArea.clear();
            detailArea.setAccessibleText(null);
            return;
        }
        X509Certificate cert = row.cert;
        if (cert == null) {
            detailArea.setText(loc("ks.explorer.no_cert"));
            detailArea.setAccessibleText(loc("ks.explorer.no_cert"));
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Subject:    ").append(cert.getSubjectDN()).append("\n");
        sb.append("Issuer:     ").append(cert.getIssuerDN()).append("\n");
        // Serial number in uppercase hexadecimal, for example 255 is shown as "FF".
        sb.append("Serial:     ").append(cert.getSerialNumber().toString(16).toUpperCase()).append("\n");
        sb.append("Algorithm:  ").append(cert.getSigAlgName()).append("\n");
        sb.append("Valid from: ").append(DATE_FMT.format(cert.getNotBefore())).append("\n");
        sb.append("Valid to:   ").append(DATE_FMT.format(cert.getNotAfter())).append("\n");

        // Key Usage: hex value followed by the localized names of the set bits
        sb.append("Key usage:  ").append(keyUsageString(cert.getKeyUsage())).append("\n");

        // Ext Key Usage
        try {
            // getExtendedKeyUsage throws when the extension cannot be parsed, and then the line is
            // simply left out instead of failing the whole panel; a certificate without the
            // extension returns null and also gets no line.
            List<String> ekus = cert.getExtendedKeyUsage();
            if (ekus != null && !ekus.isEmpty()) {
                sb.append("Ext usage:  ").append(ekuString(ekus)).append("\n");
            }
        } catch (Exception ignored) {}

        detailArea.setText(sb.toString());
        // The same text goes into the accessible description so a screen reader can read the full
        // details.
        detailArea.setAccessibleText(sb.toString());
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private EntryRow selectedRow() {
        // Shows an error alert when nothing is selected, so callers only need to return on null.
        EntryRow row = tableView.getSelectionModel().getSelectedItem();
        if (row == null) showError(loc("ks.explorer.err.no_selection"));
        return row;
    }

    private void setBusy(boolean busy) {
        busyIndicator.setVisible(busy);
    }

    private void setStatus(String msg) {
        statusLabel.setText(msg);
        statusLabel.setAccessibleText(msg);
    }

    private void showError(String msg) {
        // A null message becomes the localised unknown-error text.
        showMessage(Alert.AlertType.ERROR, msg != null ? msg : loc(KEY_ERR_UNKNOWN));
    }

    private void showInfo(String msg) {
        showMessage(Alert.AlertType.INFORMATION, msg);
    }

    private void showMessage(Alert.AlertType type, String text) {
        Alert alert = new Alert(type);
        alert.setTitle(APP_TITLE);
        alert.setHeaderText(null);
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        // The row count follows the number of lines, at least 2: "\\R" matches any line break and
        // the -1 limit keeps trailing empty pieces, so "a\nb\n" gives 3 rows.
        area.setPrefRowCount(Math.max(2, text.split("\\R", -1).length));
        // Puts the info/error text in the alert's accessible description so screen
        // readers announce it.
        area.setAccessibleText(text);
        alert.getDialogPane().setContent(area);
        alert.initOwner(stage);

        // Focus the message region as soon as the alert becomes visible.
        alert.setOnShown(e -> Platform.runLater(() -> {
            area.requestFocus();
            area.positionCaret(0);
        }));

        alert.showAndWait();
    }

    /**
     * Shows a modal, non-editable text area with the given report — used where a
     * plain Alert message would be too small or tall to read (e.g. the certificate chain).
     */
    private void showTextDialog(String title, String content) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.initOwner(stage);
        dialog.initModality(Modality.WINDOW_MODAL);
        TextArea ta = new TextArea(content);
        ta.setEditable(false);
        ta.setFont(Font.font("Monospaced", 12));
        ta.setPrefSize(560, 320);
        ta.setAccessibleText(content);
        dialog.getDialogPane().setContent(ta);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Focus the content once the dialog is shown.
        dialog.setOnShown(e -> Platform.runLater(() -> { ta.requestFocus(); ta.positionCaret(0); }));
        dialog.showAndWait();
    }

    /** Returns the exception message, falling back to the exception class name if the message is empty. */
    private static String exceptionMessage(Exception e) {
        String msg = e.getMessage();
        // Example: a NullPointerException without a message is shown as "NullPointerException".
        return (msg != null && !msg.isEmpty()) ? msg : e.getClass().getSimpleName();
    }

    private String formatChain(List<X509Certificate> chain) {
        // A null or empty chain gives the chain-empty message instead of an empty report.
        if (chain == null || chain.isEmpty()) return loc("ks.explorer.err.chain_empty");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate c = chain.get(i);
            // Each block starts with a position header, such as "--- [2/3] ---" for the second of
            // three certificates.
            sb.append("--- [").append(i + 1).append("/").append(chain.size()).append("] ---\n");
            sb.append("Subject:  ").append(c.getSubjectDN()).append("\n");
            sb.append("Issuer:   ").append(c.getIssuerDN()).append("\n");
            sb.append("Serial:   ").append(c.getSerialNumber().toString(16).toUpperCase()).append("\n");
            sb.append("Valid:    ").append(DATE_FMT.format(c.getNotBefore())).append(" – ")
              .append(DATE_FMT.format(c.getNotAfter())).append("\n");
            // Certificates downloaded through AIA get an extra note: the root variant when subject
            // equals issuer, otherwise the intermediate variant.
            if (discoveredCaCerts.contains(c)) {
                final boolean selfSigned = c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
                sb.append("          ").append(loc(selfSigned ? "ks.explorer.ca_fetched"
                        : "ks.explorer.ca_fetched_intermediate")).append("\n");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Whether the chain reached a trusted root via a CA certificate downloaded through AIA
     * (i.e. the root is not part of the bundled default CA certificates).
     */
    private boolean chainUsesFetchedRoot(List<X509Certificate> chain) {
        // An empty chain never counts as using a downloaded root.
        if (chain.isEmpty()) return false;
        X509Certificate top = chain.get(chain.size() - 1);
        // Only the last element counts, and only when it was downloaded and its subject equals its
        // issuer.
        return discoveredCaCerts.contains(top)
                && top.getSubjectX500Principal().equals(top.getIssuerX500Principal());
    }

    /**
     * Whether the chain contains at least one CA certificate downloaded through AIA
     * (not part of the bundled default CA certificates), regardless of which certificate is used as the root.
     */
    private boolean chainUsesFetchedCertificate(List<X509Certificate> chain) {
        for (X509Certificate cert : chain) {
            if (discoveredCaCerts.contains(cert)) return true;
        }
        return false;
    }

    /** A note appended to online-check results that used an AIA-fetched certificate, or an empty string. */
    private String chainNote(List<X509Certificate> chain) {
        // The root note takes precedence: a chain ending in a downloaded root gets only that note,
        // a chain with only downloaded intermediates gets the intermediate note, and a chain
        // without downloads gets an empty string.
        if (chainUsesFetchedRoot(chain)) return "\n\n" + loc("ks.explorer.ca_fetched");
        if (chainUsesFetchedCertificate(chain)) return "\n\n" + loc("ks.explorer.ca_fetched_intermediate");
        return "";
    }

    /**
     * Builds a new verifier for each action from the bundled CA certificates plus every
     * certificate downloaded so far, with revocation checking enabled.
     */
    private CertificateVerifier buildVerifier() {
        List<X509Certificate> roots = new ArrayList<>();
        List<X509Certificate> intermediates = new ArrayList<>();

        for (X509Certificate certificate : KeyStoreUtil.getDefaultCACerts()) {
            // A certificate whose subject equals its issuer becomes a trust anchor; any other is
            // only offered as an extra certificate for path building.
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                roots.add(certificate);
            } else {
                intermediates.add(certificate);
            }
        }

        // Downloaded certificates are split by the same rule, so a downloaded certificate whose
        // subject equals its issuer also becomes a trust anchor for this verifier.
        for (X509Certificate certificate : discoveredCaCerts) {
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                roots.add(certificate);
            } else {
                intermediates.add(certificate);
            }
        }

        // Trust source, OCSP source and CRL source are all bound to the same provider name.
        return CertificateVerifier.builder(provider.getName())
                .trustedCertificateSource(new StaticTrustedCertificateSource(roots))
                .adjunctCertificates(intermediates)
                .revocationEnabled(true)
                .ocspSource(new OnlineOcspSource(provider.getName()))
                .crlSource(new OnlineCrlSource(provider.getName()))
                .build();
    }

    /**
     * The known set is the bundled CA certificates plus earlier downloads, so a certificate
     * already present stops the AIA walk instead of being fetched again.
     */
    private void fetchMissingIssuers(X509Certificate leaf) {
        List<X509Certificate> known = new ArrayList<>(KeyStoreUtil.getDefaultCACerts());
        known.addAll(discoveredCaCerts);
        // New downloads are appended to discoveredCaCerts, and nothing in this class removes them,
        // so later actions reuse them for as long as this explorer object exists.
        discoveredCaCerts.addAll(fetchAiaChain(leaf, provider.getName(), known));
    }

    /**
     * Object identifiers of the Authority Information Access extension and of its caIssuers access
     * method.
     */
    private static final String AIA_OID = "1.3.6.1.5.5.7.1.1";
    private static final String AD_CA_ISSUERS_OID = "1.3.6.1.5.5.7.48.2";
    /**
     * Upper bound on the number of issuers downloaded for one certificate.
     */
    private static final int AIA_MAX_DEPTH = 10;
    /**
     * Timeouts in milliseconds: 8 seconds to connect and 20 seconds to read, for each issuer
     * download.
     */
    private static final int AIA_CONNECT_TIMEOUT_MILLIS = 8000;
    private static final int AIA_READ_TIMEOUT_MILLIS = 20000;

    /**
     * Walks issuer links upward from the leaf and returns only the newly downloaded certificates,
     * nearest issuer first; an empty list means nothing was fetched.
     */
    private static List<X509Certificate> fetchAiaChain(X509Certificate leaf, String providerName,
                                                       List<X509Certificate> known) {
        List<X509Certificate> fetched = new ArrayList<>();
        Set<String> knownSubjects = new HashSet<>();
        // Known certificates are matched by subject name string, so any known certificate with the
        // issuer's name stops the walk.
        for (X509Certificate certificate : known) {
            knownSubjects.add(certificate.getSubjectX500Principal().getName());
        }

        X509Certificate current = leaf;
        for (int depth = 0; depth < AIA_MAX_DEPTH; depth++) {
            // Stops at a certificate whose subject equals its issuer, since there is no further
            // issuer to download.
            if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) break;
            // Stops when the issuer's name is already known. Example: leaf, then a downloaded
            // intermediate whose issuer is a bundled root, so the walk ends after one download.
            if (knownSubjects.contains(current.getIssuerX500Principal().getName())) break;

            String url = caIssuersUrl(current);
            // A missing caIssuers URI and a failed download both end the walk quietly, keeping
            // what was fetched so far.
            if (url == null) break;

            X509Certificate issuer = downloadCertificate(url, providerName);
            if (issuer == null) break;

            fetched.add(issuer);
            // The fetched issuer's subject is recorded, so a later certificate naming it as issuer
            // ends the walk.
            knownSubjects.add(issuer.getSubjectX500Principal().getName());
            current = issuer;
        }

        return fetched;
    }

    /**
     * Returns the first caIssuers location that is a URI, or null when the extension is absent,
     * cannot be parsed, or has no such location.
     */
    private static String caIssuersUrl(X509Certificate certificate) {
        byte[] extension = certificate.getExtensionValue(AIA_OID);
        if (extension == null) return null;

        try {
            // getExtensionValue returns the extension wrapped in an OCTET STRING, so the bytes are
            // decoded twice: once to unwrap the octets and again to read the extension itself.
            ASN1Object value = ASN1Object.fromByteArray(extension);
            byte[] octets = ((DEROctetString) value).getOctets();
            AuthorityInformationAccess aia =
                    AuthorityInformationAccess.getInstance(ASN1Object.fromByteArray(octets));

            for (AccessDescription access : aia.getAccessDescriptions()) {
                // Access descriptions with any other method, such as OCSP, are skipped.
                if (!AD_CA_ISSUERS_OID.equals(access.getAccessMethod().getId())) continue;

                GeneralName location = access.getAccessLocation();
                // Only URI locations can be downloaded; other general-name forms are passed over.
                if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return DERIA5String.getInstance(location.getName()).getString();
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    /**
     * Returns null on any failure, including connection errors, an HTTP error status or content
     * that is not a certificate, so callers treat the issuer as unavailable.
     */
    private static X509Certificate downloadCertificate(String url, String providerName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(AIA_CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(AIA_READ_TIMEOUT_MILLIS);

            try (InputStream in = connection.getInputStream()) {
                // Parsed with the named provider; the first certificate in the response is
                // returned.
                CertificateFactory factory = CertificateFactory.getInstance("X.509", providerName);
                return (X509Certificate) factory.generateCertificate(in);
            } finally {
                // The connection is disconnected after the stream is closed, whether parsing
                // succeeded or failed.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders the key-usage bits as their encoded hex value followed by the localised names of the
     * set bits; a certificate without the extension gives "-".
     */
    private String keyUsageString(boolean[] ku) {
        if (ku == null) return "-";

        // Index order matches the boolean array from getKeyUsage, digitalSignature at 0 through
        // decipherOnly at 8, and each name is the suffix of a "ku." message key.
        String[] bitKeys = {
            "digital_signature", "non_repudiation", "key_encipherment",
            "data_encipherment", "key_agreement", "key_cert_sign",
            "crl_sign", "encipher_only", "decipher_only"
        };

        int b0 = 0;
        // Bits 0 to 7 fill the first byte from its high bit downward. Example: digital_signature
        // and non_repudiation set give 0x80 | 0x40 = 0xC0.
        for (int i = 0; i < Math.min(8, ku.length); i++) {
            if (ku[i]) b0 |= (0x80 >> i);
        }
        // Bit 8, decipher_only, is the high bit of a second byte that is printed only when set:
        // the example above plus bit 8 prints "C080", without it just "C0".
        int b1 = (ku.length > 8 && ku[8]) ? 0x80 : 0;
        String hexStr = b1 > 0 ? String.format("%02X%02X", b0, b1) : String.format("%02X", b0);

        List<String> active = new ArrayList<>();
        // Bits beyond the nine known names are left out of the label list.
        for (int i = 0; i < ku.length && i < bitKeys.length; i++) {
            if (ku[i]) {
                String key   = "ku." + bitKeys[i];
                String label = loc(key);
                active.add(label);
            }
        }

        if (active.isEmpty()) return hexStr;
        // Labels after the first go on new lines indented by 12 spaces, the width of the "Key
        // usage:  " prefix in showDetails, so they line up under the first.
        return hexStr + ", " + String.join("\n            ", active);
    }

    /**
     * Known OIDs print as their localised label with the OID in brackets, unknown ones as the bare
     * OID; lines use the same 12-space indent as keyUsageString.
     */
    private String ekuString(List<String> oids) {
        List<String> lines = new ArrayList<>();
        for (String oid : oids) {
            String name = EKU_NAMES.get(oid);
            if (name != null) {
                String key   = "eku." + name;
                String label = loc(key);
                lines.add(label + " (" + oid + ")");
            } else {
                lines.add(oid);
            }
        }
        return String.join("\n            ", lines);
    }

    /**
     * Builds the long error report: the short mapped message, the error code, the exception
     * message unless it only repeats the code name, then up to six nested causes.
     */
    private String adesErrorDetail(AdesException e) {
        StringBuilder sb = new StringBuilder();
        sb.append(mapAdesException(e)).append("\n");
        sb.append("\nCode: ").append(e.getCode());
        String msg = e.getMessage();
        // The Detail line is skipped when the message equals the code's name, since it would only
        // repeat the Code line.
        if (msg != null && !msg.equals(e.getCode().name())) {
            sb.append("\nDetail: ").append(msg);
        }
        Throwable cause = e.getCause();
        int depth = 0;
        // At most six causes are listed, which also ends the loop on a cause chain that refers
        // back to itself.
        while (cause != null && depth < 6) {
            sb.append("\n\nCaused by: ").append(cause.getClass().getSimpleName());
            if (cause.getMessage() != null) {
                sb.append(":\n  ").append(cause.getMessage());
            }
            cause = cause.getCause();
            depth++;
        }
        return sb.toString();
    }

    /** Map AdesException to short user-friendly message. */
    private String mapAdesException(AdesException e) {
        // Chain and OCSP failures get fixed localised texts; other codes show their message or, if
        // there is none, the code.
        if (AdesErrorCode.CHAIN_BUILD_FAILED.equals(e.getCode())) {
            return loc("ks.explorer.err.certpath_failed");
        }
        if (AdesErrorCode.OCSP_FAILED.equals(e.getCode())) {
            return loc("ks.explorer.err.no_ocsp_responder");
        }
        return e.getMessage() != null ? e.getMessage() : e.getCode().toString();
    }

    /**
     * Shows a scrollable dialog with the full error detail (cause chain)
     * and updates the status bar with a short summary.
     */
    private void showValidationError(String title, String detail) {
        // The status bar gets only the title and the generic error text; the details stay in the
        // dialog.
        showTextDialog(title, detail);
        setStatus(title + ": " + loc(KEY_ERR_UNKNOWN));
    }

    private String mapProviderException(ProviderUtilException e) {
        // A wrong password appends the try count when it is 0 or more, for example a count of 2
        // adds " (2)", while -1 leaves it out.
        if (ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD.equals(e.getCode())) {
            String msg = loc("ui.text.error.incorrect_password_p12");
            if (e.getTryCount() > -1) msg += " (" + e.getTryCount() + ")";
            return msg;
        }
        if (ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND.equals(e.getCode())) {
            return loc("ks.explorer.err.issuer_not_found");
        }
        if (ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE.equals(e.getCode())) {
            return loc("ks.explorer.err.certpath_failed");
        }
        // Unmapped codes show the exception message, or the code itself when there is no message.
        return e.getMessage() != null ? e.getMessage() : e.getCode().toString();
    }

    /**
     * Builds a text column whose cells show one named property of each row, chosen by the field
     * string.
     */
    private TableColumn<EntryRow, String> col(String i18nKey, String field, double prefWidth) {
        TableColumn<EntryRow, String> col = new TableColumn<>(loc(i18nKey));
        col.setCellValueFactory(cd -> {
            EntryRow r = cd.getValue();
            // The row's own property object is returned, so a later change to it shows in the
            // cell; an unknown field name yields an empty column.
            switch (field) {
                case "alias":         return r.alias;
                case "subjectCn":     return r.subjectCn;
                case "issuerCn":      return r.issuerCn;
                case "algorithm":     return r.algorithm;
                case "validFrom":     return r.validFrom;
                case "validTo":       return r.validTo;
                case "status":        return r.status;
                default:              return new SimpleStringProperty("");
            }
        });
        col.setPrefWidth(prefWidth);
        return col;
    }

    /**
     * Показывает ошибку внутри диалога вместо отдельного Alert.
     * Первая строка — в label, полный текст — в tooltip и аксессибилити-описании.
     * Фокус переносится на label, чтобы screen-reader прочитал описание.
     */
    private void setDialogError(Label label,
                                 Tooltip tip,
                                 String msg) {
        // A null message becomes the unknown-error text before splitting.
        String full = (msg != null) ? msg : loc(KEY_ERR_UNKNOWN);
        String firstLine = full.split("\n", 2)[0];
        // A long first line is cut to 80 characters: a 100-character line becomes its first 77
        // characters plus "...".
        label.setText(firstLine.length() > 80 ? firstLine.substring(0, 77) + "..." : firstLine);
        tip.setText(full);
        label.setAccessibleText(full);
        // The label starts out skipped by Tab; it is made focusable here so requestFocus can move
        // focus onto the error.
        label.setFocusTraversable(true);
        Platform.runLater(label::requestFocus);
    }

    /**
     * Drops the keystore state, rows and details and disables the two store-bound menu items; both
     * the window close request and the Close menu item call it.
     */
    private void clearKeystore() {
        currentKeyStore  = null;
        currentStorage   = null;
        currentContainer = null;
        currentPassword  = null;
        entries.clear();
        if (detailArea != null) detailArea.clear();
        changePasswordItem.setDisable(true);
        importCertItem.setDisable(true);
    }

    /**
     * Every menu label is localised from its key, and the handler runs on the FX thread.
     */
    private MenuItem menuItem(String i18nKey, EventHandler<ActionEvent> h) {
        MenuItem mi = new MenuItem(loc(i18nKey));
        mi.setOnAction(h);
        return mi;
    }

    /**
     * All window text is looked up through Settings.localise with the given key.
     */
    private String loc(String key) {
        return settings.localise(key);
    }

    /**
     * A missing or unreadable icon resource leaves the window without an icon.
     */
    private static Stage createStage() {
        Stage s = new Stage();
        s.setResizable(true);
        try {
            try (InputStream is = KeystoreExplorerStage.class.getResourceAsStream("/icon.png")) {
                if (is != null) s.getIcons().add(new Image(is));
            }
        } catch (IOException ignored) {}
        return s;
    }

    /**
     * Null becomes "cert"; each disallowed character becomes one underscore, so the length stays
     * the same.
     */
    private static String sanitize(String s) {
        return s == null ? "cert" : s.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    // ---------------------------------------------------------------------------
    // Table row model
    // ---------------------------------------------------------------------------

    public static final class EntryRow {
        /**
         * The properties are created once and handed to the table columns by col; the plain fields
         * below serve the actions.
         */
        final SimpleStringProperty alias;
        final SimpleStringProperty subjectCn;
        final SimpleStringProperty issuerCn;
        final SimpleStringProperty algorithm;
        final SimpleStringProperty validFrom;
        final SimpleStringProperty validTo;
        final SimpleStringProperty status;
        /**
         * Plain alias used for export file names, the delete confirmation and the keystore delete
         * call.
         */
        final String aliasValue;
        final X509Certificate cert;   // null if the entry has no certificate
        final boolean fromKeystore;   // true = loaded from KeyStoreUtil; false = standalone file
        /**
         * Computed once at construction against the current clock.
         */
        private final boolean expired;

        /** Row from keystore — uses KeyStoreEntry for full fidelity. */
        EntryRow(String alias, KeyStoreEntry entry, Locale locale) {
            // Keystore rows take the CN and algorithm texts from KeyStoreEntry; dates and expiry
            // come from its certificate and stay unset and false when it has none.
            this.aliasValue   = alias;
            this.cert         = entry.getX509Certificate();
            this.fromKeystore = true;
            this.alias     = new SimpleStringProperty(alias);
            this.subjectCn = new SimpleStringProperty(nvl(entry.getSubjectCn()));
            this.issuerCn  = new SimpleStringProperty(nvl(entry.getIssuerCn()));
            this.algorithm = new SimpleStringProperty(nvl(entry.getAlgorithm()));
            this.validFrom = new SimpleStringProperty();
            this.validTo   = new SimpleStringProperty();

            boolean exp = false;
            if (cert != null) {
                validFrom.set(DATE_FMT.format(cert.getNotBefore()));
                validTo.set(DATE_FMT.format(cert.getNotAfter()));
                // Expired means the current time is after notAfter; a certificate that is not yet
                // valid still counts as valid here.
                exp = new Date().after(cert.getNotAfter());
            }
            this.expired = exp;
            this.status  = new SimpleStringProperty(statusLabel(exp, locale));
        }

        /** Row from standalone certificate file. */
        EntryRow(String displayName, X509Certificate cert, Locale locale) {
            // File rows take both CNs from the certificate's subject and issuer names and the
            // algorithm from its signature algorithm name.
            this.aliasValue   = displayName;
            this.cert         = cert;
            this.fromKeystore = false;
            this.alias        = new SimpleStringProperty(displayName);

            if (cert != null) {
                // nvl turns a missing CN into an empty string, which describeRow then leaves out.
                this.subjectCn = new SimpleStringProperty(nvl(X509Util.getRdn(X509Util.getSubjectDN(cert), X509Name.CN, 0)));
                this.issuerCn  = new SimpleStringProperty(nvl(X509Util.getRdn(X509Util.getIssuerDN(cert), X509Name.CN, 0)));
                this.algorithm = new SimpleStringProperty(cert.getSigAlgName());
                this.validFrom = new SimpleStringProperty(DATE_FMT.format(cert.getNotBefore()));
                this.validTo   = new SimpleStringProperty(DATE_FMT.format(cert.getNotAfter()));
            } else {
                this.subjectCn = new SimpleStringProperty();
                this.issuerCn  = new SimpleStringProperty();
                this.algorithm = new SimpleStringProperty();
                this.validFrom = new SimpleStringProperty();
                this.validTo   = new SimpleStringProperty();
            }

            boolean exp = false;
            if (cert != null) {
                exp = new Date().after(cert.getNotAfter());
            }
            this.expired = exp;
            this.status  = new SimpleStringProperty(statusLabel(exp, locale));
        }

        /**
         * Reads the status text straight from the message bundle for the locale; any failure falls
         * back to the English words "Expired" or "Valid".
         */
        private static String statusLabel(boolean expired, Locale locale) {
            try {
                ResourceBundle b = ResourceBundle.getBundle(MESSAGES_BUNDLE, locale);
                String key = expired ? "ks.explorer.status.expired" : "ks.explorer.status.valid";
                return b.getString(key);
            } catch (Exception e) { return expired ? "Expired" : "Valid"; }
        }

        public boolean isExpired() { return expired; }

        /**
         * Keeps null out of the properties by replacing it with an empty string.
         */
        private static String nvl(String s) { return s != null ? s : ""; }
    }

}
