/*
 * Builds and runs a JavaFX window that signs a list of files as CAdES, XAdES or PAdES with one
 * chosen key, writing each result next to its source. The configuration panel, file table and
 * button bar are built once in the constructor. Changing the format re-fills the packaging list
 * and swaps which rows are shown. A key is chosen in two background steps: entries are read, then
 * the credential is loaded, and results return to the FX thread through Platform.runLater. Signing
 * copies the current UI values and rows, then runs one daemon thread that signs each file
 * separately and reports per-row results. Hiding the window clears rows, key, password and
 * credential.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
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
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.FileDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.PadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.parameters.XadesSignatureParameters;
import kz.gov.quaberex.ades.pdf.PdfVisibleSignatureBuilder;
import kz.gov.quaberex.ades.service.CadesSignatureService;
import kz.gov.quaberex.ades.service.DocumentSignatureService;
import kz.gov.quaberex.ades.token.KeyStoreToken;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.tsp.KalkanTspSource;
import kz.gov.quaberex.ades.tsp.TspPolicy;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.api.layer.fx.explorer.OpenKeystoreDialog;
import kz.gov.quaberex.api.layer.model.AllowedStorage;
import kz.gov.quaberex.api.layer.model.FileStorage;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.model.SmartcardStorage;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * Окно формирования УЭП: выбор формата, уровня, упаковки, ключа
 * подписи и списка файлов. Подписание идёт фоновым потоком; каждый файл
 * подписывается независимо. Метки локализуются через {@link Settings}.
 */
public class AdesSignStage {

    /**
     * Title used by every error dialog from showError, independent of locale.
     */
    private static final String APP_TITLE = "NCALayer";
    /**
     * Day.month.year with 24-hour time; used only by validUntil, which is only called inside
     * Platform.runLater, so formatting happens on the FX thread.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Plain substring that requireUnsignedXml searches for in the decoded XML text to decide
     * whether the document already carries a signature.
     */
    private static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Created in the constructor and never replaced; it owns the dialogs, file choosers and alerts
     * opened from this window.
     */
    private final Stage stage;

    /**
     * Passed on to OpenKeystoreDialog and SelectKeyDialog, and the first source that loc uses for
     * every label.
     */
    private final Settings settings;

    /**
     * Handed unchanged to OpenKeystoreDialog when opening a key store; not used anywhere else in
     * this class.
     */
    private final Provider provider;

    /**
     * Captured from settings at construction; loc uses it only when settings is null.
     */
    private final Locale locale;

    /** Передаёт список успешно подписанных файлов на верификацию (или null). */
    private final Consumer<List<File>> validateHandler;

    /**
     * Backing list of the table; add, remove and clear change it directly, and signAll iterates a
     * copy so edits during signing do not disturb the loop.
     */
    private final ObservableList<FileRow> rows = FXCollections.observableArrayList();

    /**
     * Its value listener calls applyFormat, so setting this value also rebuilds the packaging list
     * and the PAdES rows.
     */
    private ComboBox<AdesFormat> formatCombo;

    private ComboBox<SignatureLevel> levelCombo;

    /**
     * Items depend on the selected format and are replaced by applyFormat; for PAdES the row is
     * hidden but its first packaging still reaches prepare.
     */
    private ComboBox<SignaturePackaging> packagingCombo;

    private Label packagingLabel;

    /**
     * Read-only display of the loaded credential's common name and expiry; the key itself is held
     * in credential.
     */
    private TextField keyField;

    private TextField reasonField;

    private Label reasonLabel;

    /**
     * Starts selected; its selected state drives the disabled state of the logo row through the
     * bindings made in applyFormat.
     */
    private CheckBox visibleCheck;

    private TextField logoField;

    private Label logoLabel;

    private HBox logoBox;

    /** Логотип для видимого штампа PDF; null — штамп без логотипа. */
    private byte[] logoBytes;

    private TableView<FileRow> table;

    private ProgressIndicator busy;

    private Label statusLabel;

    private Button signButton;

    private Button validateButton;

    /**
     * Set together with password on the FX thread only after an alias is chosen, then read by the
     * loadCredential worker thread started afterwards.
     */
    private KeyStore keyStore;

    /**
     * Characters of the key store password; resetState overwrites them with zeros before dropping
     * the reference.
     */
    private char[] password;

    /**
     * Non-null only after loadCredential succeeds; signAll refuses to start while it is null and
     * captures it once before the worker thread runs.
     */
    private SigningCredential credential;

    /** Все хранилища, кроме облачного; сначала PKCS#12, затем JKS, остальные по имени. */
    private final List<AllowedStorage> allowedStorages = Arrays.stream(Storage.values())
            .filter(e -> !"ABCloudServiceStore".equals(e.getName()))
            .map(e -> e.isToken() ? new SmartcardStorage(e) : new FileStorage(e, ""))
            .sorted((a, b) -> {
                // Ordering: PKCS12 sorts first, JKS second, the rest by enum name; e.g. a=JKS,
                // b=PKCS12 returns 1, so PKCS12 stays ahead, and two stores of the same kind
                // compare as equal.
                if (a.getStorage() == b.getStorage()) return 0;
                if (a.getStorage() == Storage.PKCS12) return -1;
                if (b.getStorage() == Storage.PKCS12) return 1;
                if (a.getStorage() == Storage.JKS) return -1;
                if (b.getStorage() == Storage.JKS) return 1;
                return a.getStorage().name().compareTo(b.getStorage().name());
            })
            .collect(Collectors.toList());

    /**
     * Create the signing window, with the locale taken from {@code settings}.
     *
     * @param owner владелец окна; может быть null
     * @param settings настройки приложения (локаль); не null
     * @param provider провайдер для открытия хранилищ ключей
     * @param validateHandler обработчик перехода к верификации подписанных файлов; может быть null
     */
    public AdesSignStage(Stage owner, Settings settings, Provider provider,
                         Consumer<List<File>> validateHandler) {
        // The settings argument is read at once for its locale, so this constructor needs a
        // non-null settings.
        this.settings = settings;
        this.provider = provider;
        this.locale = settings.getLocale();
        this.validateHandler = validateHandler;

        // A new Stage per instance; owner is optional, and without it the window is independent of
        // any parent.
        stage = new Stage();
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setResizable(true);
        stage.setTitle(loc("ades.sign.title"));
        stage.setMinWidth(760);
        stage.setMinHeight(560);

        // The icon stream is closed by try-with-resources; an absent resource yields null and the
        // window keeps its default icon.
        try (InputStream is = getClass().getResourceAsStream("/icon.png")) {
            if (is != null) {
                stage.getIcons().add(new Image(is));
            }
        } catch (IOException ignore) {
            // иконка окна некритична
        }

        // UI must exist before the hidden handler is attached, because resetState touches the
        // table, combos and buttons.
        buildUI();
        // Сброс при закрытии: ключи и пароль не должны жить, пока окно скрыто.
        stage.setOnHidden(e -> resetState());
    }

    /**
     * Exposes the window so callers can position, observe or close it.
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * Shows and raises the window; being brought to front matters when it is reopened while hidden
     * behind others.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    // ---------------------------------------------------------------- UI

    private void buildUI() {
        // Top holds the configuration grid, center the growing file table, bottom the status and
        // action buttons.
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.setTop(buildConfigPanel());
        root.setCenter(buildFilesPanel());
        root.setBottom(buildButtonBar());

        Scene scene = new Scene(root, 860, 620);
        try {
            // getResource returns null when the stylesheet is absent, so the catch also absorbs
            // the resulting NullPointerException and the scene stays unstyled.
            scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        } catch (Exception ignore) {
            // стиль некритичен
        }
        stage.setScene(scene);
        stage.centerOnScreen();
        // Runs after the scene is set so the format combo, the first control, can receive focus
        // when the window appears.
        A11y.focusOnShow(stage, formatCombo);
    }

    private GridPane buildConfigPanel() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.setPadding(new Insets(0, 0, 8, 0));

        // Labels take a fixed 150-pixel first column; the second column absorbs all extra width.
        ColumnConstraints lc = new ColumnConstraints(150);
        ColumnConstraints rc = new ColumnConstraints();
        rc.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(lc, rc);

        formatCombo = new ComboBox<>(FXCollections.observableArrayList(AdesFormat.values()));
        formatCombo.setConverter(new StringConverter<AdesFormat>() {
            @Override
            public String toString(AdesFormat f) {
                // Display text comes from the format's i18n key; fromString returns null because
                // the combo is not editable.
                return f == null ? "" : loc(f.getI18nKey());
            }

            @Override
            public AdesFormat fromString(String s) {
                return null;
            }
        });
        // CAdES is the default format; the matching applyFormat call below fills packaging before
        // the listener exists.
        formatCombo.setValue(AdesFormat.CADES);
        formatCombo.setMaxWidth(Double.MAX_VALUE);

        levelCombo = new ComboBox<>(FXCollections.observableArrayList(SignatureLevel.values()));
        // Level B is the default; signAll attaches a timestamp source only for levels other than
        // B.
        levelCombo.setValue(SignatureLevel.B);
        levelCombo.setMaxWidth(Double.MAX_VALUE);

        packagingCombo = new ComboBox<>();
        packagingCombo.setConverter(new StringConverter<SignaturePackaging>() {
            @Override
            public String toString(SignaturePackaging p) {
                // Label key is built from the enum name in lower case using Locale.ROOT, so
                // locales with special casing rules do not alter the key.
                return p == null ? "" : loc("ades.packaging." + p.name().toLowerCase(Locale.ROOT));
            }

            @Override
            public SignaturePackaging fromString(String s) {
                return null;
            }
        });
        packagingCombo.setMaxWidth(Double.MAX_VALUE);

        keyField = new TextField();
        keyField.setEditable(false);
        keyField.setPromptText(loc("ades.sign.key_hint"));
        // Screen readers get the key field described through its current text, read lazily via the
        // supplier.
        A11y.describeValue(keyField, loc("ades.a11y.key_field"), keyField::getText);
        HBox.setHgrow(keyField, Priority.ALWAYS);
        Button chooseKeyBtn = A11y.enableEnterActivation(new Button(loc("ades.sign.choose_key")));
        chooseKeyBtn.setOnAction(e -> chooseKey());
        HBox keyBox = new HBox(4, keyField, chooseKeyBtn);
        keyBox.setAlignment(Pos.CENTER_LEFT);

        logoField = new TextField();
        logoField.setEditable(false);
        logoField.setPromptText(loc("ades.sign.logo_hint"));
        A11y.describeValue(logoField, loc("ades.a11y.logo_field"), logoField::getText);
        HBox.setHgrow(logoField, Priority.ALWAYS);
        Button logoBtn = A11y.enableEnterActivation(new Button("..."));
        logoBtn.setAccessibleText(loc("ades.sign.logo"));
        logoBtn.setTooltip(new Tooltip(loc("ades.sign.logo")));
        logoBtn.setOnAction(e -> chooseLogo());
        Button logoClearBtn = A11y.enableEnterActivation(new Button("×"));
        logoClearBtn.setAccessibleText(loc("ades.sign.logo_clear"));
        logoClearBtn.setTooltip(new Tooltip(loc("ades.sign.logo_clear")));
        // Clearing drops the bytes, so later PAdES stamps are built without a logo until another
        // image is chosen.
        logoClearBtn.setOnAction(e -> {
            logoBytes = null;
            logoField.clear();
        });
        logoBox = new HBox(4, logoField, logoBtn, logoClearBtn);
        logoBox.setAlignment(Pos.CENTER_LEFT);
        logoLabel = A11y.formLabel(loc("ades.sign.logo") + ":", logoField);

        reasonField = new TextField();
        reasonField.setPromptText(loc("ades.sign.reason_hint"));
        reasonField.setMaxWidth(Double.MAX_VALUE);
        reasonLabel = A11y.formLabel(loc("ades.sign.reason") + ":", reasonField);

        visibleCheck = new CheckBox(loc("ades.sign.visible"));
        // Visible stamp is on by default; resetState restores this.
        visibleCheck.setSelected(true);

        Label levelLabel = A11y.formLabel(loc("ades.sign.level") + ":", levelCombo);
        levelCombo.setPrefWidth(90);
        HBox formatBox = new HBox(8, formatCombo, levelLabel, levelCombo);
        formatBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(formatCombo, Priority.ALWAYS);

        // Each row pairs a label with its control so the label is associated with that control for
        // accessibility; rows 3 to 5 are PAdES-only and row 1 is non-PAdES only.
        grid.add(A11y.formLabel(loc("ades.sign.format") + ":", formatCombo), 0, 0);
        grid.add(formatBox, 1, 0);

        packagingLabel = A11y.formLabel(loc("ades.sign.packaging") + ":", packagingCombo);
        grid.add(packagingLabel, 0, 1);
        grid.add(packagingCombo, 1, 1);

        grid.add(A11y.formLabel(loc("ades.sign.key") + ":", keyField), 0, 2);
        grid.add(keyBox, 1, 2);

        grid.add(reasonLabel, 0, 3);
        grid.add(reasonField, 1, 3);

        grid.add(visibleCheck, 1, 4);

        grid.add(logoLabel, 0, 5);
        grid.add(logoBox, 1, 5);

        formatCombo.valueProperty().addListener((obs, o, n) -> applyFormat(n));
        // Called once directly because setting the value before adding the listener did not
        // trigger it.
        applyFormat(AdesFormat.CADES);

        return grid;
    }

    /**
     * Подстраивает панель конфигурации под выбранный формат: заполняет список
     * упаковок и показывает либо строку упаковки, либо поля PAdES (причина,
     * видимый штамп, логотип).
     *
     * @param format выбранный пользователем формат подписи; {@code null} — игнорируется
     */
    private void applyFormat(AdesFormat format) {
        // A null value can occur while the combo is being cleared; nothing is changed then.
        if (format == null) {
            return;
        }
        boolean pades = format == AdesFormat.PADES;
        // getPackagings must return at least one value, since the first one becomes the selection.
        packagingCombo.getItems().setAll(format.getPackagings());
        packagingCombo.setValue(format.getPackagings()[0]);
        setRowVisible(!pades, packagingLabel, packagingCombo);
        setRowVisible(pades, reasonLabel, reasonField, visibleCheck, logoLabel, logoBox);

        // Binding again on every call replaces the earlier binding of the same property, so
        // repeated format changes do not stack bindings.
        logoLabel.disableProperty().bind(visibleCheck.selectedProperty().not());
        logoBox.disableProperty().bind(visibleCheck.selectedProperty().not());
    }

    /**
     * Synchronise {@code visible} and {@code managed} so that hiding a row also
     * removes it from layout calculation in {@link GridPane}.
     *
     * @param visible new visibility/managed state
     * @param nodes nodes to synchronise
     */
    private static void setRowVisible(boolean visible, Node... nodes) {
        // Setting managed alongside visible makes GridPane give hidden rows no space instead of
        // leaving blank gaps.
        for (Node node : nodes) {
            node.setVisible(visible);
            node.setManaged(visible);
        }
    }

    private VBox buildFilesPanel() {
        // The table reads rows directly, so any add, remove or clear on rows shows immediately.
        table = new TableView<>(rows);
        table.setPlaceholder(new Label(loc("ades.sign.empty")));
        table.setAccessibleText(loc("ades.a11y.file_list"));
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // With the constrained policy column widths always fill the table width, and min and max
        // widths below bound the narrow columns.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Файл и «Результат» растягиваются; ширина узких колонок ограничена.
        TableColumn<FileRow, String> sizeColumn = column(loc("ades.col.size"), 80, r -> r.size);
        sizeColumn.setMinWidth(80);
        sizeColumn.setMaxWidth(100);
        TableColumn<FileRow, String> statusColumn = column(loc("ades.col.status"), 110, r -> r.status);
        statusColumn.setMinWidth(110);
        statusColumn.setMaxWidth(150);

        table.getColumns().add(column(loc("ades.col.file"), 300, r -> r.name));
        table.getColumns().add(sizeColumn);
        table.getColumns().add(statusColumn);
        table.getColumns().add(column(loc("ades.col.result"), 340, r -> r.detail));
        // Зелёная подсветка строк подписанных файлов, красная — ошибочных.
        table.setRowFactory(tv -> {
            TableRow<FileRow> row = new TableRow<FileRow>() {
                @Override
                protected void updateItem(FileRow item, boolean empty) {
                    super.updateItem(item, empty);
                    // tintRow receives the color or null for no fill from rowTint.
                    AdesUtil.tintRow(this, rowTint(item, empty));
                }
            };
            // Подсветка также привязывается к состоянию строки.
            AdesUtil.bindRowTint(row, () -> rowTint(row.getItem(), row.getItem() == null));
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        Button addBtn = new Button(loc("ades.button.add_files"));
        addBtn.setOnAction(e -> addFiles());
        Button removeBtn = new Button(loc("ades.button.remove"));
        // Selected items are copied first, because removing rows also changes the live selection
        // list being iterated.
        removeBtn.setOnAction(e -> rows.removeAll(new ArrayList<>(table.getSelectionModel().getSelectedItems())));
        // Remove is enabled only while at least one row is selected; Clear only while rows is not
        // empty.
        removeBtn.disableProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));
        Button clearBtn = new Button(loc("ades.button.clear"));
        clearBtn.setOnAction(e -> rows.clear());
        clearBtn.disableProperty().bind(Bindings.isEmpty(rows));

        HBox tools = new HBox(6, addBtn, removeBtn, clearBtn);
        tools.setPadding(new Insets(0, 0, 4, 0));

        return new VBox(4, tools, table);
    }

    /**
     * Подбирает цвет строки по её состоянию: красный — ошибка подписи, зелёный —
     * подписанный файл, {@code null} — нет заливки (обычная строка или пустая
     * ячейка). Используется фабрикой строк таблицы файлов.
     *
     * @param item состояние строки либо {@code null} при переиспользовании ячейки
     * @param empty {@code true}, когда ячейка пуста (нет элемента)
     * @return hex-цвет фона или {@code null}
     */
    private static String rowTint(FileRow item, boolean empty) {
        // Empty and recycled cells get no color so old tints do not remain on reused rows.
        if (item == null || empty) {
            return null;
        }
        // Failure is checked first; setFailed and setSigned keep failed and signedFile exclusive,
        // so at most one tint applies.
        if (item.failed) {
            return "#f7d6d6";
        }
        return item.signedFile != null ? "#d8f0d8" : null;
    }

    private HBox buildButtonBar() {
        // Spinner is only visible while setBusy(true) is in effect; its size is capped so it fits
        // the button bar.
        busy = new ProgressIndicator();
        busy.setMaxSize(22, 22);
        busy.setVisible(false);
        // A single space keeps the label's height before the first status arrives.
        statusLabel = new Label(" ");
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        signButton = new Button(loc("ades.sign.run"));
        // As default button, Enter triggers signing unless a focused control consumes it.
        signButton.setDefaultButton(true);
        signButton.setOnAction(e -> signAll());
        validateButton = new Button(loc("ades.sign.validate_signed"));
        // Stays disabled until a signing run finishes with at least one signed file, and is hidden
        // entirely without a validate handler.
        validateButton.setDisable(true);
        validateButton.setOnAction(e -> {
            if (validateHandler != null) {
                // Passes output files, not source files, in table order.
                validateHandler.accept(signedFiles());
            }
        });
        validateButton.setVisible(validateHandler != null);
        Button closeButton = new Button(loc("ks.explorer.close"));
        closeButton.setOnAction(e -> stage.close());

        HBox bar = new HBox(8, busy, statusLabel, validateButton, signButton, closeButton);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(8, 0, 0, 0));
        return bar;
    }

    // ---------------------------------------------------------------- files

    private void addFiles() {
        // The chooser filter follows the current format: PDF for PAdES, XML for XAdES, no specific
        // filter for CAdES; an all-files filter is always appended.
        FileChooser fc = new FileChooser();
        fc.setTitle(loc("ades.button.add_files"));
        AdesFormat format = formatCombo.getValue();
        if (format == AdesFormat.PADES) {
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
        } else if (format == AdesFormat.XADES) {
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML (*.xml)", "*.xml"));
        }
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(loc("ks.explorer.all_files"), "*.*"));
        // Returns null when the user cancels, so both null and an empty list end without changes.
        List<File> files = fc.showOpenMultipleDialog(stage);
        if (files == null || files.isEmpty()) {
            return;
        }
        for (File f : files) {
            // A file already in the table is skipped, compared with File.equals on its path; e.g.
            // with rows A,B and a selection of B,C only C is added.
            boolean known = false;
            for (FileRow row : rows) {
                known |= row.file.equals(f);
            }
            if (!known) {
                rows.add(new FileRow(f));
            }
        }
        // Shows the total row count after adding, not how many were new: in the example above this
        // would be 3.
        setStatus(loc("ades.sign.files_added") + " " + rows.size());
    }

    private void chooseLogo() {
        FileChooser fc = new FileChooser();
        fc.setTitle(loc("ades.sign.logo"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(loc("ades.sign.logo_files"), "*.png", "*.jpg", "*.jpeg"),
                new FileChooser.ExtensionFilter(loc("ks.explorer.all_files"), "*.*"));
        // Null means the dialog was cancelled and the current logo is kept.
        File file = fc.showOpenDialog(stage);
        if (file == null) {
            return;
        }
        try {
            // Whole file is read into memory; these bytes are later embedded in each visible PDF
            // stamp.
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Проверяем сигнатуру содержимого, а не расширение файла.
            if (!isSupportedImage(bytes)) {
                // On an unsupported image the previously chosen logo stays in place.
                showError(loc("ades.sign.err.logo_format"));
                return;
            }
            logoBytes = bytes;
            logoField.setText(file.getAbsolutePath());
            logoField.setTooltip(new Tooltip(file.getAbsolutePath() + "  (" + AdesUtil.humanSize(bytes.length) + ")"));
        } catch (IOException e) {
            // On a read error the earlier logo is dropped as well, so the field never shows a path
            // that was not loaded.
            logoBytes = null;
            logoField.clear();
            showError(loc("ades.sign.err.logo") + ": " + AdesUtil.errorMessage(e));
        }
    }

    /**
     * Определяет по первым байтам содержимого, является ли файл изображением
     * PNG или JPEG. Используется {@link #chooseLogo()}.
     *
     * @param b начальные байты файла
     * @return {@code true}, если PNG или JPEG
     */
    private static boolean isSupportedImage(byte[] b) {
        // Fewer than four bytes cannot match either check and are rejected before indexing.
        if (b.length < 4) {
            return false;
        }
        // Masking with 0xFF turns the signed byte into 0..255 so it can be compared with values
        // above 127.
        boolean png = (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpeg = (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
        return png || jpeg;
    }

    // ---------------------------------------------------------------- key

    private void chooseKey() {
        // The dialog gets every allowed store except the excluded one, listed in the sorted order
        // computed above.
        OpenKeystoreDialog dialog = new OpenKeystoreDialog(stage, allowedStorages, provider, settings);
        // A null result means the user cancelled opening a key store.
        OpenKeystoreDialog.Result result = dialog.showAndWait();
        if (result == null) {
            return;
        }
        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // Reading entries runs on a daemon thread so a slow key store does not freeze the
                // window; the daemon flag lets the application exit without waiting for it.
                Map<String, KeyStoreEntry> entries = KeyStoreUtil
                        .getKeyStoreEntries(result.keyStore, result.password);
                Platform.runLater(() -> {
                    setBusy(false);
                    // Alias selection must run on the FX thread since it opens a modal dialog.
                    String alias = chooseAlias(entries);
                    if (alias == null) {
                        return;
                    }
                    // The new store and password replace the old ones only after an alias is
                    // picked; a cancelled selection leaves the previous key in use.
                    keyStore = result.keyStore;
                    password = result.password;
                    // Starts a second background step that loads the credential for the chosen
                    // alias.
                    loadCredential(alias);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError(AdesUtil.errorMessage(e));
                });
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private String chooseAlias(Map<String, KeyStoreEntry> entries) {
        // Checks every entry; at least one entry with an X.509 certificate is needed before the
        // selection dialog opens.
        boolean anyCertificate = false;
        for (KeyStoreEntry entry : entries.values()) {
            anyCertificate |= entry != null && entry.getX509Certificate() != null;
        }
        if (!anyCertificate) {
            showError(loc("ades.sign.err.no_keys"));
            return null;
        }
        // Returns the selected alias, or null when the dialog is cancelled, which chooseKey treats
        // as no change.
        return new SelectKeyDialog(stage, settings, entries).showAndWait();
    }

    private void loadCredential(String alias) {
        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                // The credential is read from the key store with the same password used to open
                // the store.
                SigningCredential loaded = KeyStoreToken.wrap(keyStore).getCredential(alias, password);
                Platform.runLater(() -> {
                    // Published on the FX thread, so signAll, which runs there too, sees either
                    // the old or the new credential.
                    credential = loaded;
                    // Display text is the certificate's common name followed by its expiry line.
                    String text = AdesUtil.commonName(loaded.getEndEntityCertificate())
                            + " (" + validUntil(loaded) + ")";
                    keyField.setText(text);
                    keyField.setTooltip(new Tooltip(text + "\n" + alias));
                    setBusy(false);
                    setStatus(loc("ades.sign.key_ready"));
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    // A failed load clears the credential, so signing cannot proceed with a key
                    // that did not load.
                    credential = null;
                    keyField.setText("");
                    setBusy(false);
                    showError(AdesUtil.errorMessage(e));
                });
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private String validUntil(SigningCredential credential) {
        // The localized pattern receives the certificate's notAfter date formatted with DATE_FMT
        // as its first argument.
        return MessageFormat.format(loc("ades.sign.key_until"),
                DATE_FMT.format(credential.getEndEntityCertificate().getNotAfter()));
    }

    // ---------------------------------------------------------------- sign

    private void signAll() {
        // Validation happens on the FX thread before any row is touched, so an early exit leaves
        // previous results in place.
        if (credential == null) {
            showError(loc("ades.sign.err.no_key"));
            return;
        }
        if (rows.isEmpty()) {
            showError(loc("ades.sign.err.no_files"));
            return;
        }
        // Every control value is read here on the FX thread; the worker thread only uses these
        // captured copies.
        AdesFormat format = formatCombo.getValue();
        SignatureLevel level = levelCombo.getValue();
        SignaturePackaging packaging = packagingCombo.getValue();
        String reason = reasonField.getText();
        boolean visibleSignature = visibleCheck.isSelected();
        byte[] logo = logoBytes;
        SigningCredential signingCredential = credential;

        // Iterating a snapshot means rows added or removed during signing are not processed and do
        // not break the loop.
        List<FileRow> targets = new ArrayList<>(rows);
        for (FileRow row : targets) {
            // Each target goes back to pending, clearing earlier success or failure and its output
            // path.
            row.reset(loc("ades.status.pending"));
        }

        setBusy(true);
        signButton.setDisable(true);
        validateButton.setDisable(true);
        setStatus(loc("ades.sign.running"));

        Thread t = new Thread(() -> {
            // An array is used because lambda captures must be effectively final; it is only
            // written on the worker thread and read by the last runLater after the loop ends.
            int[] counters = new int[2]; // [ok, failed]
            try {
                // If the context or service cannot be built, the outer catch shows one error and
                // no row is signed; the closing block still runs.
                AdesContext context = AdesContext.initialize();
                CertificateVerifier verifier = AdesUtil.buildVerifier(context.getProviderName(), true);
                // Для уровней выше B нужен источник меток времени; политика TSP
                // выбирается по алгоритму подписи.
                DocumentSignatureService<? extends AbstractSignatureParameters> service = createService(
                        context, format, verifier,
                        level == SignatureLevel.B ? null
                                : new KalkanTspSource(TspPolicy.forSignatureAlgorithm(
                                        signingCredential.resolveSignatureAlgorithm())));

                // Each file has its own try, so one failure is counted and shown on its row while
                // the rest continue.
                for (FileRow row : targets) {
                    // Status changes without touching details, since null leaves the detail text
                    // unchanged.
                    Platform.runLater(() -> row.setStatus(loc("ades.status.signing"), null));
                    try {
                        SigningJob job = prepare(format, signingCredential, level, packaging,
                                reason, visibleSignature, logo, row.file);
                        // Файл, уже содержащий подписи CAdES, получает соподпись.
                        boolean coSigned = isCadesContainer(service, format, job.document);
                        AdesDocument signed = coSigned
                                ? ((CadesSignatureService) service).coSign(job.document,
                                (CadesSignatureParameters) job.parameters)
                                : sign(service, job.document, job.parameters);
                        // Output goes into the source file's directory; co-signing keeps the
                        // original name, otherwise the format derives the name from the packaging,
                        // and uniqueFile picks the final name there.
                        File target = AdesUtil.uniqueFile(row.file.getAbsoluteFile().getParentFile(),
                                coSigned ? row.file.getName()
                                        : format.outputName(row.file.getName(), packaging));
                        // Files.write creates or overwrites the target path returned above.
                        Files.write(target.toPath(), signed.getBytes());
                        counters[0]++;
                        Platform.runLater(() -> {
                            row.setSigned(loc(signedStatusKey(job, coSigned)), target);
                            table.refresh();
                        });
                    } catch (Exception e) {
                        counters[1]++;
                        String message = AdesUtil.errorMessage(e);
                        Platform.runLater(() -> {
                            row.setFailed(loc("ades.status.failed"), message);
                            table.refresh();
                        });
                    }
                }
            } catch (Exception e) {
                String message = AdesUtil.errorMessage(e);
                Platform.runLater(() -> showError(message));
            }
            // Always posted, whether files succeeded, failed or the setup failed; e.g. 5 files
            // with 1 error produce "done 4, errors 1".
            Platform.runLater(() -> {
                setBusy(false);
                signButton.setDisable(false);
                // Validation is enabled only if at least one row currently has an output file.
                validateButton.setDisable(signedFiles().isEmpty());
                setStatus(loc("ades.sign.done") + " " + counters[0]
                        + (counters[1] > 0 ? ", " + loc("ades.sign.errors") + " " + counters[1] : ""));
                table.refresh();
            });
        });
        t.setDaemon(true);
        t.start();
    }

    private DocumentSignatureService<? extends AbstractSignatureParameters> createService(
            AdesContext context, AdesFormat format, CertificateVerifier verifier, TspSource tspSource) {
        // Anything other than XADES or PADES, including CADES, gets the CAdES service.
        switch (format) {
            case XADES:
                return context.xadesService(verifier, tspSource);
            case PADES:
                return context.padesService(verifier, tspSource);
            default:
                return context.cadesService(verifier, tspSource);
        }
    }

    private SigningJob prepare(AdesFormat format, SigningCredential credential, SignatureLevel level,
                               SignaturePackaging packaging, String reason, boolean visibleSignature,
                               byte[] logo, File file) throws AdesException, IOException {
        // Reads the file through its path with the format's MIME type; PAdES may replace this
        // document below.
        AdesDocument document = new FileDocument(file.toPath(), format.getMimeType());
        AbstractSignatureParameters params;
        PdfSignatureLayout.Mode placement = null;
        if (format == AdesFormat.XADES) {
            // XAdES input is read in full before signing so a file that already contains a
            // signature is rejected on its row.
            requireUnsignedXml(document.getBytes());
            params = new XadesSignatureParameters();
        } else if (format == AdesFormat.PADES) {
            PadesSignatureParameters pades = new PadesSignatureParameters();
            // Blank reasons are skipped and others are trimmed, so "  ok " becomes "ok".
            if (reason != null && !reason.trim().isEmpty()) {
                pades.setReason(reason.trim());
            }
            pades.setSignerName(AdesUtil.commonName(credential.getEndEntityCertificate()));
            if (visibleSignature) {
                VisibleSignature visible = addVisibleSignature(pades, credential, logo,
                        document.getBytes(), file.getName());
                // With a visible stamp the signing input becomes the PDF returned by the layout
                // step rather than the original file.
                document = visible.document;
                placement = visible.mode;
            }
            params = pades;
        } else {
            params = new CadesSignatureParameters();
        }
        // Shared settings for every format; packaging is applied only when one is selected.
        params.setCredential(credential);
        params.setLevel(level);
        if (packaging != null) {
            params.setPackaging(packaging);
        }
        // placement is null for CAdES, XAdES and PAdES without a visible stamp.
        return new SigningJob(document, params, placement);
    }

    /**
     * Настраивает видимый штамп PAdES по раскладке {@link PdfSignatureLayout}:
     * в режиме {@code FULL} ставится полный штамп (с логотипом, если он выбран),
     * в режиме {@code NOTE} — краткое примечание, в остальных случаях штамп не
     * добавляется. Результат — {@link VisibleSignature}: документ для подписи
     * вместе с режимом размещения.
     *
     * @param pades накапливаемые параметры PAdES, получающие размещение/шаблон
     * @param credential подписант — источник сертификата для штампа
     * @param logo выбранное изображение логотипа или {@code null}
     * @param pdf байты подписываемого PDF
     * @param name имя итогового документа
     * @return документ и режим размещения
     * @throws AdesException при ошибке построения штампа
     * @throws IOException при сбое чтения/записи PDF
     */
    private VisibleSignature addVisibleSignature(PadesSignatureParameters pades,
                                     SigningCredential credential, byte[] logo, byte[] pdf, String name)
            throws AdesException, IOException {
        // The full stamp is derived from the signer's certificate; a logo, when set, is placed on
        // top.
        PdfVisibleSignatureBuilder appearance = PdfVisibleSignatureBuilder
                .defaultAppearance(credential.getEndEntityCertificate());
        if (logo != null) {
            appearance.logo(logo).logoOnTop();
        }
        // Both heights are measured before layout so the layout can choose between the full stamp,
        // the short note or no stamp.
        float height = appearance.contentHeight();
        PdfVisibleSignatureBuilder note = noteAppearance();
        // Without the bundled font there is no note and its height counts as zero.
        float noteHeight = note == null ? 0 : note.contentHeight();
        // The layout receives the PDF bytes and both heights, and returns the mode, page, position
        // and the PDF to sign.
        PdfSignatureLayout placement = PdfSignatureLayout.next(pdf, height, noteHeight);
        if (placement.getMode() == PdfSignatureLayout.Mode.FULL) {
            // Rectangle uses the layout's x, bottom y, fixed width and the full stamp height,
            // built against the layout PDF and page.
            pades.setVisibleSignatureTemplate(appearance
                    .rectangle(placement.getX(), placement.getBottomY(), PdfSignatureLayout.WIDTH, height)
                    .build(placement.getPdf(), placement.getPage()));
            pades.setVisibleSignaturePage(placement.getPage());
        } else if (placement.getMode() == PdfSignatureLayout.Mode.NOTE) {
            pades.setVisibleSignatureTemplate(note
                    .rectangle(placement.getX(), placement.getBottomY(), PdfSignatureLayout.WIDTH, noteHeight)
                    .build(placement.getPdf(), placement.getPage()));
            pades.setVisibleSignaturePage(placement.getPage());
        }
        // The layout PDF is returned in every mode, including those where no template was set.
        return new VisibleSignature(new ByteArrayDocument(placement.getPdf(), name, MimeType.PDF),
                placement.getMode());
    }

    /**
     * Строит визуал краткого примечания о подписи с текстом на казахском языке.
     *
     * @return построитель примечания либо {@code null}, когда шрифт недоступен
     */
    private PdfVisibleSignatureBuilder noteAppearance() {
        // The note is tied to this font; without it, noteAppearance gives null.
        byte[] font = bundledFont();
        // The note text is always taken from the Kazakh locale, whatever the window's locale is.
        return font == null ? null : new PdfVisibleSignatureBuilder()
                .font(font).fontSize(8)
                .line(AdesUtil.localise(new Locale("kk"), "ades.pdf.invisible_note"));
    }

    /**
     * Читает шрифт {@code font.ttf} из ресурсов рядом с
     * {@link PdfVisibleSignatureBuilder}.
     *
     * @return байты шрифта либо {@code null}, если ресурс недоступен или не читается
     */
    private static byte[] bundledFont() {
        // The name is resolved relative to the builder class's package, and the stream is closed
        // by try-with-resources.
        try (InputStream in = PdfVisibleSignatureBuilder.class.getResourceAsStream("font.ttf")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isCadesContainer(
            DocumentSignatureService<? extends AbstractSignatureParameters> service,
            AdesFormat format, AdesDocument document) {
        // Only CAdES with a CAdES service is checked; every other format is always signed as a new
        // document.
        if (format != AdesFormat.CADES || !(service instanceof CadesSignatureService)) {
            return false;
        }
        try {
            // Any signature report means the file is treated as an existing CAdES container and
            // co-signed.
            return !((CadesSignatureService) service).validate(document).getSignatureReports().isEmpty();
        } catch (AdesException e) {
            // A validation failure is taken to mean the file is not a signature container, so it
            // is signed normally.
            return false;
        }
    }

    /**
     * Отклоняет XML, который уже содержит пространство имён XMLDSig.
     *
     * @param xml байты входного XML
     * @throws AdesException когда документ уже подписан
     */
    private void requireUnsignedXml(byte[] xml) throws AdesException {
        // Bytes are decoded as UTF-8 and searched as text, so the namespace anywhere in the file,
        // even outside a signature, causes rejection.
        String content = new String(xml, StandardCharsets.UTF_8);
        if (content.contains(XMLDSIG_NAMESPACE)) {
            throw new AdesException(AdesErrorCode.UNSUPPORTED_OPERATION,
                    loc("ades.sign.err.xml_already_signed"));
        }
    }

    /**
     * Подбирает ключ статуса подписанного файла: отдельный — для PDF, которому
     * не досталось видимого штампа, для соподписи и для обычной подписи.
     *
     * @param job подготовленное задание подписи
     * @param coSigned {@code true} для соподписи
     * @return ключ ресурса статуса
     */
    private static String signedStatusKey(SigningJob job, boolean coSigned) {
        // INVISIBLE wins over co-signing; for CAdES and XAdES placement is null, so only co-signed
        // or signed applies.
        if (job.placement == PdfSignatureLayout.Mode.INVISIBLE) {
            return "ades.status.signed_invisible";
        }
        return coSigned ? "ades.status.cosigned" : "ades.status.signed";
    }

    private static AdesDocument sign(
            DocumentSignatureService<? extends AbstractSignatureParameters> service,
            AdesDocument document, AbstractSignatureParameters parameters) throws AdesException {
        // Routes normal signing through the service; co-signing bypasses this in signAll.
        return service.sign(document, parameters);
    }

    private List<File> signedFiles() {
        // Collected in table order; rows that failed, are pending or were reset are left out.
        List<File> files = new ArrayList<>();
        for (FileRow row : rows) {
            if (row.signedFile != null) {
                files.add(row.signedFile);
            }
        }
        return files;
    }

    private TableColumn<FileRow, String> column(String title, double width, Function<FileRow, SimpleStringProperty> field) {
        // Cells display the row's own property, so a later set on that property updates the cell.
        TableColumn<FileRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cd -> field.apply(cd.getValue()));
        column.setPrefWidth(width);
        return column;
    }

    private void setBusy(boolean value) {
        // Only toggles the spinner; buttons are enabled or disabled separately by callers.
        busy.setVisible(value);
    }

    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    /**
     * Сбрасывает окно в состояние по умолчанию и затирает пароль ключа: ключи и
     * пароль не должны жить, пока окно скрыто. Закреплено за событием скрытия
     * (см. конструктор).
     */
    private void resetState() {
        // Rows are cleared and the table refreshed first so no old results appear when the window
        // opens again.
        rows.clear();
        table.refresh();
        // The format listener runs only if the value actually changes, so packaging is rebuilt
        // only when the previous format was not CAdES.
        formatCombo.setValue(AdesFormat.CADES);
        levelCombo.setValue(SignatureLevel.B);
        reasonField.clear();
        visibleCheck.setSelected(true);
        logoField.clear();
        logoBytes = null;
        keyField.clear();
        keyField.setTooltip(null);
        keyStore = null;
        if (password != null) {
            // Characters are overwritten before the reference is dropped.
            Arrays.fill(password, '\0');
            password = null;
        }
        credential = null;
        setStatus("");
        setBusy(false);
        // The sign button is enabled again even if a signing thread started earlier has not yet
        // finished.
        signButton.setDisable(false);
        validateButton.setDisable(true);
    }

    /**
     * Показывает ошибку в диалоге с выделяемым текстом, доступным и для
     * средств чтения с экрана.
     *
     * @param message текст сообщения
     */
    private void showError(String message) {
        // A null message falls back to a generic localized error text.
        String text = message != null ? message : loc("ks.explorer.err.unknown");
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(APP_TITLE);
        alert.setHeaderText(null);
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        // Row count follows line breaks with a minimum of two; the -1 limit keeps trailing empty
        // lines, so "a\nb\nc" gives 3 and a single line gives 2.
        area.setPrefRowCount(Math.max(2, text.split("\\R", -1).length));
        area.setAccessibleText(text);
        alert.getDialogPane().setContent(area);
        alert.initOwner(stage);
        // Focus and caret move are deferred until the dialog is shown, so screen readers start at
        // the beginning of the text.
        alert.setOnShown(e -> Platform.runLater(() -> {
            area.requestFocus();
            area.positionCaret(0);
        }));
        // Blocks until closed; this must run on the FX thread, which is why workers wrap calls in
        // runLater.
        alert.showAndWait();
    }

    /**
     * Локализует {@code key} через {@link Settings}, а без настроек — через
     * {@link AdesUtil} на сохранённой локали.
     *
     * @param key ключ сообщения
     * @return локализованное сообщение
     */
    private String loc(String key) {
        // With settings present it is always used; the stored locale serves only when settings is
        // null.
        return settings != null ? settings.localise(key) : AdesUtil.localise(locale, key);
    }

    /**
     * Строка списка файлов: имя, размер, статус и детали (путь выходного файла
     * либо текст ошибки).
     */
    public static final class FileRow {

        /**
         * Property fields are read by the table columns; they are set on the FX thread only.
         */
        final SimpleStringProperty name = new SimpleStringProperty();

        final SimpleStringProperty size = new SimpleStringProperty();

        final SimpleStringProperty status = new SimpleStringProperty();

        final SimpleStringProperty detail = new SimpleStringProperty();

        /**
         * Source file; its equality decides duplicates in addFiles.
         */
        final File file;

        /**
         * Output file of the last successful run, or null while pending or failed.
         */
        File signedFile;

        /**
         * Set only by setFailed and cleared by reset and setSigned, so it never holds together
         * with signedFile.
         */
        boolean failed;

        FileRow(File file) {
            this.file = file;
            this.name.set(file.getName());
            // Size is taken once when the row is created; later changes to the file on disk are
            // not shown.
            this.size.set(AdesUtil.humanSize(file.length()));
        }

        /**
         * Сбрасывает ряд в состояние ожидания перед новой попыткой подписи.
         *
         * @param s новый текст статуса
         */
        void reset(String s) {
            // Clearing both markers drops any tint until a new result arrives.
            signedFile = null;
            failed = false;
            status.set(s);
            detail.set("");
        }

        /**
         * Показывает промежуточный статус подписи.
         *
         * @param s новый текст статуса
         * @param d новый текст деталей; null — не трогать
         */
        void setStatus(String s, String d) {
            status.set(s);
            // A null detail keeps the current detail text unchanged.
            if (d != null) {
                detail.set(d);
            }
        }

        /**
         * Помечает ряд как успешно подписанный.
         *
         * @param s новый текст статуса
         * @param target выходной файл
         */
        void setSigned(String s, File target) {
            signedFile = target;
            failed = false;
            status.set(s);
            // Detail shows the absolute output path chosen by signAll.
            detail.set(target.getAbsolutePath());
        }

        /**
         * Помечает ряд как завершившийся ошибкой подписи.
         *
         * @param s новый текст статуса
         * @param message описание ошибки
         */
        void setFailed(String s, String message) {
            signedFile = null;
            failed = true;
            status.set(s);
            // Detail shows the error text from AdesUtil.errorMessage.
            detail.set(message);
        }
    }

    /**
     * Подготовленный для подписи файл: итоговый документ (с видимым штампом PDF или без)
     * и параметры с уже выставленным уровнем и упаковкой. Режим размещения
     * штампа ({@code placement}) влияет на статус результата: для
     * {@code INVISIBLE} используется отдельный ключ статуса
     * (см. {@link #signedStatusKey}).
     */
    private static final class SigningJob {

        /**
         * For PAdES with a stamp this is the layout PDF, not the source file.
         */
        final AdesDocument document;

        final AbstractSignatureParameters parameters;

        /**
         * Null except for PAdES with a visible stamp requested; read only by signedStatusKey.
         */
        final PdfSignatureLayout.Mode placement;

        SigningJob(AdesDocument document, AbstractSignatureParameters parameters,
                   PdfSignatureLayout.Mode placement) {
            this.document = document;
            this.parameters = parameters;
            this.placement = placement;
        }
    }

    /**
     * Результат {@link #addVisibleSignature}: документ для подписи вместе с
     * режимом размещения штампа.
     */
    private static final class VisibleSignature {

        final AdesDocument document;

        /**
         * Mode returned by the layout step; it ends up in SigningJob.placement.
         */
        final PdfSignatureLayout.Mode mode;

        VisibleSignature(AdesDocument document, PdfSignatureLayout.Mode mode) {
            this.document = document;
            this.mode = mode;
        }
    }
}
