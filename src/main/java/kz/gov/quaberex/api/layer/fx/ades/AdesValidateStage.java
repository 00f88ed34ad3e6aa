/*
 * Provides a non-modal JavaFX window that lists signed files, validates them on a worker thread
 * and shows the results. Files enter as DocumentRow entries, and validate() hands a snapshot of
 * rows to a daemon worker. That worker builds one AdesContext and CertificateVerifier per batch
 * and runs validateDocument on each row. Outcomes reach row state through Platform.runLater, and
 * each row's results list acts as a job token, so callbacks from superseded runs discard
 * themselves. Selecting a file fills the signature and timestamp tables, and selecting one of
 * their rows fills the detail panes.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.FileDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.service.DocumentSignatureService;
import kz.gov.quaberex.ades.validation.Check;
import kz.gov.quaberex.ades.validation.CheckResult;
import kz.gov.quaberex.ades.validation.RevocationInfo;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.api.layer.model.Settings;

/**
 * Non-modal window for validating a batch of CAdES/XAdES/PAdES signed documents.
 *
 * Each signature row shows the declared level, the verified level and the
 * validation status. An option turns online revocation checks off.
 */
public class AdesValidateStage {

    /**
     * Fixed window title used for every error alert raised by showError.
     */
    private static final String APP_TITLE = "NCALayer";
    /**
     * Day-month-year with 24-hour time, used for signing, timestamp and revocation times; DAY_FMT
     * below drops the time and is used for certificate validity dates.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateFormat DAY_FMT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Resource-bundle keys used in more than one place; each is passed through loc() before
     * display, so changing a key here changes every caption that shares it.
     */
    private static final String KEY_COL_FILE = "ades.col.file";
    private static final String KEY_COL_STATUS = "ades.col.status";
    private static final String KEY_COL_LEVEL = "ades.col.verified_level";
    private static final String KEY_COL_DECLARED = "ades.col.declared_level";
    private static final String KEY_ALL_FILES = "ks.explorer.all_files";
    private static final String KEY_DETACHED = "ades.validate.detached";
    private static final String KEY_KIND_TIMESTAMP = "ades.kind.doc_timestamp";
    private static final String KEY_KIND_SIGNATURE = "ades.kind.signature";
    private static final String KEY_COL_KIND = "ades.col.kind";
    private static final String KEY_SUMMARY_EMPTY = "ades.summary.empty";
    private static final String KEY_SECTION_SIGS = "ades.section.signatures";
    private static final String KEY_SECTION_TS = "ades.section.timestamps";

    /**
     * Prefix of an inline CSS declaration; callers append a colour and a closing semicolon, giving
     * for example -fx-text-fill: #9aa0a6;.
     */
    private static final String FX_TEXT_FILL = "-fx-text-fill: ";
    /**
     * Grey text style shared by property-grid captions, empty-state hints and check notes.
     */
    private static final String STYLE_MUTED = "-fx-text-fill: #6c757d;";

    /**
     * Indent for continuation lines in the technical text, placed under a timestamp or revocation
     * heading line.
     */
    private static final String INDENT = "     ";

    /**
     * The stage is created and owned by this object; settings supplies localisation, and locale is
     * what loc() falls back to when settings is null.
     */
    private final Stage stage;
    private final Settings settings;
    private final Provider provider;
    private final Locale locale;

    /**
     * documents backs the file table; signatures and timestamps are rebuilt by showDocument from
     * the selected file's results, split by whether each report is a document timestamp.
     */
    private final ObservableList<DocumentRow> documents = FXCollections.observableArrayList();
    private final ObservableList<SignatureRow> signatures = FXCollections.observableArrayList();
    private final ObservableList<SignatureRow> timestamps = FXCollections.observableArrayList();

    /**
     * Assigned by the build methods during buildUI; every method that reads them assumes buildUI
     * has already run.
     */
    private TableView<DocumentRow> documentTable;
    private TableView<SignatureRow> signatureTable;
    private TableView<SignatureRow> timestampTable;

    /**
     * Its text carries the number of signatures of the selected file, appended by showDocument.
     */
    private Label signatureSectionLabel;
    private VBox timestampSection;

    /**
     * Summary header for the selected file, rewritten by showDocument and updateSummary.
     */
    private Label summaryIcon;
    private Label summaryTitle;
    private Label summaryDetail;
    private VBox detailBox;

    /**
     * Toolbar and footer controls; onlineCheck is read once per batch when validate starts.
     */
    private CheckBox onlineCheck;
    private ProgressIndicator busy;
    private Label statusLabel;
    private Button validateButton;
    /**
     * Counts batches started by validate whose final FX callback has not yet run. It changes only
     * inside validate and that callback, both on the FX thread. The busy indicator and the
     * validate button return to idle only when the count drops back to zero.
     */
    private int running; // validations under way

    /**
     * Builds the whole window up front, so files can be added before or after it is shown. The
     * settings and locale fields are assigned first because the title and every caption built
     * afterwards go through loc().
     */
    public AdesValidateStage(Stage owner, Settings settings, Provider provider) {
        this.settings = settings;
        this.provider = provider;
        this.locale = settings.getLocale();

        this.stage = new Stage();
        // A null owner gives a window with no owner; no modality is set, so an owner window stays
        // usable.
        if (owner != null) {
            this.stage.initOwner(owner);
        }
        this.stage.setResizable(true);
        this.stage.setTitle(loc("ades.validate.title"));
        this.stage.setMinWidth(980);
        this.stage.setMinHeight(620);

        // The stream is closed by try-with-resources; a missing resource returns null, and the
        // window then simply has no icon.
        try (InputStream is = getClass().getResourceAsStream("/icon.png")) {
            if (is != null) {
                this.stage.getIcons().add(new Image(is));
            }
        } catch (IOException e) {
            // window icon is cosmetic
        }

        buildUI();

        // Hiding the window clears the file list and restores defaults through resetState, so
        // reopening the same instance starts empty.
        this.stage.setOnHidden(e -> resetState());
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * show() returns at once because the stage is not modal; toFront raises it when it was already
     * open behind other windows.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    /** Adds files to the list and immediately validates the newly added ones. */
    public void addFiles(List<File> files) {
        // A cancelled multi-file chooser yields null, which ends up here and adds nothing.
        if (files == null || files.isEmpty()) {
            return;
        }
        List<DocumentRow> added = new ArrayList<>();
        // Duplicates are judged by File.equals, which compares path names, so the same file
        // reached through two different paths is listed twice. A file repeated within the argument
        // is added once, because the first copy is already in documents when the second is
        // checked.
        for (File file : files) {
            boolean known = false;
            for (DocumentRow row : documents) {
                // The loop keeps scanning after a match; the flag can only ever turn true.
                known |= row.file.equals(file);
            }
            if (!known) {
                DocumentRow row = new DocumentRow(file);
                documents.add(row);
                added.add(row);
            }
        }
        // Selecting the first new row fires the selection listener, which shows that row. Only the
        // newly added rows are then validated, so earlier rows keep their results.
        if (!added.isEmpty()) {
            documentTable.getSelectionModel().select(added.get(0));
            validate(added);
        }
    }

    // ----------------------------------------------------------------- layout

    private void buildUI() {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        // The left side holds the file table; the right side holds the summary, the result tables
        // and the detail panes.
        SplitPane split = new SplitPane();
        split.setOrientation(Orientation.HORIZONTAL);
        // Both sides are built before the toolbar because buildToolbar binds the Remove button to
        // documentTable's selection model, which must already exist.
        split.getItems().addAll(buildDocumentTable(), buildResultPanel());

        root.setTop(buildToolbar());
        // The divider starts at 42 % of the width. With resizable-with-parent off, the file table
        // keeps its width when the window is resized, and the result panel absorbs the change.
        split.setDividerPositions(0.42);
        SplitPane.setResizableWithParent(documentTable, Boolean.FALSE);
        root.setCenter(split);
        root.setBottom(buildButtonBar());

        // The initial size of 1120 by 740 sits above the 980 by 620 minimum set in the
        // constructor.
        Scene scene = new Scene(root, 1120, 740);
        // getResource returns null for a missing stylesheet; the resulting NullPointerException
        // lands in the catch and leaves default styling.
        try {
            scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        } catch (Exception ignored) {
            // stylesheet is cosmetic
        }

        stage.setScene(scene);
        stage.centerOnScreen();
        A11y.focusOnShow(stage, documentTable);
    }

    /**
     * Toolbar with add, remove, clear and the online-check option.
     */
    private HBox buildToolbar() {
        Button addButton = new Button(loc("ades.button.add_files"));
        // As the default button, Add fires on Enter whenever the focused control does not consume
        // that key.
        addButton.setDefaultButton(true);
        addButton.setOnAction(e -> addFilesDialog());

        Button removeButton = new Button(loc("ades.button.remove"));
        removeButton.setOnAction(e -> removeSelected());
        // Enabled only while a file row is selected.
        removeButton.disableProperty().bind(documentTable.getSelectionModel().selectedItemProperty().isNull());

        Button clearButton = new Button(loc("ades.button.clear"));
        // Empties the file list and puts the right-hand panel back into its empty state.
        clearButton.setOnAction(e -> {
            documents.clear();
            showDocument(null);
        });
        // Enabled only while at least one file is listed.
        clearButton.disableProperty().bind(Bindings.isEmpty(documents));

        // Selected by default and set back to selected by resetState.
        onlineCheck = new CheckBox(loc("ades.validate.online"));
        onlineCheck.setSelected(true);
        onlineCheck.setTooltip(new Tooltip(loc("ades.validate.online_hint")));

        HBox bar = new HBox(6, addButton, removeButton, clearButton,
                new Separator(Orientation.VERTICAL), onlineCheck);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 0, 8, 0));
        return bar;
    }

    /**
     * File table showing name, detected format, overall status and verified level; its selection
     * drives everything on the right.
     */
    private TableView<DocumentRow> buildDocumentTable() {
        documentTable = new TableView<>(documents);
        documentTable.setPlaceholder(new Label(loc("ades.validate.empty")));
        documentTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        documentTable.setAccessibleText(loc("ades.a11y.file_list"));
        documentTable.setMinWidth(380);

        TableColumn<DocumentRow, String> nameColumn = new TableColumn<>(loc(KEY_COL_FILE));
        // Each cell reads a property of the row, so setting that property later updates the cell;
        // the validation code also calls refresh() after changing plain fields.
        nameColumn.setCellValueFactory(cd -> cd.getValue().name);
        nameColumn.setPrefWidth(170);
        // Cells are reused as rows scroll, so empty cells clear both text and tooltip; the tooltip
        // shows names cut off by a narrow column.
        nameColumn.setCellFactory(c -> new TableCell<DocumentRow, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                setTooltip(empty ? null : new Tooltip(value));
            }
        });

        TableColumn<DocumentRow, AdesFormat> formatColumn = new TableColumn<>(loc("ades.col.format"));
        formatColumn.setCellValueFactory(cd -> cd.getValue().format);
        formatColumn.setPrefWidth(95);
        formatColumn.setCellFactory(c -> new TableCell<DocumentRow, AdesFormat>() {
            @Override
            protected void updateItem(AdesFormat format, boolean empty) {
                super.updateItem(format, empty);
                // A file whose format was not detected has a null format and shows a blank cell.
                setText(empty || format == null ? null : loc(format.getI18nKey()));
            }
        });

        TableColumn<DocumentRow, String> statusColumn = new TableColumn<>(loc(KEY_COL_STATUS));
        statusColumn.setCellValueFactory(cd -> cd.getValue().status);
        statusColumn.setPrefWidth(125);
        // The text comes from the status property, while statusCell takes the icon and colour from
        // the row's statusValue.
        statusColumn.setCellFactory(c -> statusCell(row -> row.statusValue));

        TableColumn<DocumentRow, String> levelColumn = new TableColumn<>(loc(KEY_COL_LEVEL));
        levelColumn.setCellValueFactory(cd -> cd.getValue().verifiedLevel);
        levelColumn.setPrefWidth(80);

        documentTable.getColumns().add(nameColumn);
        documentTable.getColumns().add(formatColumn);
        documentTable.getColumns().add(statusColumn);
        documentTable.getColumns().add(levelColumn);

        // Both context-menu actions work on the selected file: one revalidates it, and the other
        // picks detached content and then revalidates.
        MenuItem detachMenuItem = new MenuItem(loc(KEY_DETACHED));
        detachMenuItem.setOnAction(e -> chooseDetachedContent());
        MenuItem revalidateMenuItem = new MenuItem(loc("ades.validate.run"));
        revalidateMenuItem.setOnAction(e -> validateSelected());
        documentTable.setContextMenu(new ContextMenu(revalidateMenuItem, detachMenuItem));

        // Every selection change, including a change to no selection, rebuilds the right-hand
        // panel.
        documentTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldRow, row) -> showDocument(row));

        return documentTable;
    }

    /**
     * The summary sits on top, and a vertical split below places the result tables above the
     * detail panes, starting half and half.
     */
    private BorderPane buildResultPanel() {
        BorderPane panel = new BorderPane();
        panel.setPadding(new Insets(0, 0, 0, 8));
        panel.setTop(buildSummary());

        SplitPane detail = new SplitPane();
        detail.setOrientation(Orientation.VERTICAL);
        detail.getItems().addAll(buildLists(), buildDetailPane());
        detail.setDividerPositions(0.5);
        panel.setCenter(detail);
        return panel;
    }

    /**
     * Icon, title and detail text for the selected file; the row box is focusable so that keyboard
     * users can reach the summary.
     */
    private VBox buildSummary() {
        summaryIcon = new Label();
        summaryIcon.setFont(Font.font(26));
        summaryIcon.setMinWidth(34);
        summaryIcon.setAlignment(Pos.CENTER);
        summaryTitle = new Label(loc(KEY_SUMMARY_EMPTY));
        summaryTitle.setFont(Font.font(16));
        summaryTitle.setWrapText(true);
        summaryDetail = new Label(" ");
        summaryDetail.setStyle(STYLE_MUTED);
        summaryDetail.setWrapText(true);

        VBox texts = new VBox(2, summaryTitle, summaryDetail);
        HBox box = new HBox(10, summaryIcon, texts);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(2, 2, 8, 2));
        HBox.setHgrow(texts, Priority.ALWAYS);
        box.setFocusTraversable(true);

        return new VBox(box, new Separator());
    }

    /**
     * Signature table above an optional timestamp section, which is shown only when the selected
     * file has document timestamps.
     */
    private VBox buildLists() {
        signatureSectionLabel = sectionLabel(loc(KEY_SECTION_SIGS));

        signatureTable = new TableView<>(signatures);
        signatureTable.setPlaceholder(new Label(loc("ades.validate.no_results")));
        signatureTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        signatureTable.setAccessibleText(loc(KEY_SECTION_SIGS));
        signatureTable.getColumns().add(textColumn(loc("ades.col.signer"), 200, r -> r.signer));
        signatureTable.getColumns().add(statusColumn(loc(KEY_COL_STATUS), 170));
        signatureTable.getColumns().add(textColumn(loc(KEY_COL_DECLARED), 90, r -> r.declaredLevel));
        signatureTable.getColumns().add(textColumn(loc(KEY_COL_LEVEL), 90, r -> r.verifiedLevel));
        // Selecting a signature clears the timestamp selection first. That fires the timestamp
        // listener with null, which blanks the details, and only then does showSignature(row) fill
        // them. The null check stops the two listeners from clearing each other back.
        signatureTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldRow, row) -> {
                    if (row != null) {
                        timestampTable.getSelectionModel().clearSelection();
                    }
                    showSignature(row);
                });
        signatureTable.setPrefHeight(150);
        VBox.setVgrow(signatureTable, Priority.ALWAYS);

        timestampTable = new TableView<>(timestamps);
        timestampTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // A fixed minimum keeps room for a few rows while the timestamp section is visible.
        timestampTable.setPrefHeight(96);
        timestampTable.setMinHeight(96);
        timestampTable.setAccessibleText(loc(KEY_SECTION_TS));
        timestampTable.getColumns().add(textColumn(loc("ades.col.time"), 150, r -> r.time));
        timestampTable.getColumns().add(textColumn(loc("ades.col.tsa"), 200, r -> r.tsa));
        timestampTable.getColumns().add(statusColumn(loc(KEY_COL_STATUS), 170));
        // Mirrors the signature listener: a timestamp selection clears the signature selection
        // before showing its own details.
        timestampTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldRow, row) -> {
                    if (row != null) {
                        signatureTable.getSelectionModel().clearSelection();
                    }
                    showSignature(row);
                });

        timestampSection = new VBox(2, sectionLabel(loc(KEY_SECTION_TS)), timestampTable);
        timestampSection.setPadding(new Insets(6, 0, 0, 0));
        // Hidden and unmanaged until showDocument finds document timestamps.
        setSectionVisible(timestampSection, false);

        return new VBox(2, signatureSectionLabel, signatureTable, timestampSection);
    }

    /**
     * The scroll pane fits its width, so wrapping labels break at the visible width instead of
     * widening the content.
     */
    private ScrollPane buildDetailPane() {
        detailBox = new VBox(6);
        detailBox.setPadding(new Insets(6, 2, 2, 2));
        ScrollPane scroll = new ScrollPane(detailBox);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Footer with busy indicator, status text, Validate all and Close; the status label grows to
     * push the buttons to the right.
     */
    private HBox buildButtonBar() {
        busy = new ProgressIndicator();
        busy.setMaxSize(22, 22);
        busy.setVisible(false);
        statusLabel = new Label(" ");
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        validateButton = new Button(loc("ades.validate.run_all"));
        // Passes a copy, so the worker iterates a fixed list even if files are added, removed or
        // cleared while it runs.
        validateButton.setOnAction(e -> validate(new ArrayList<>(documents)));

        Button closeButton = new Button(loc("ks.explorer.close"));
        // Closing hides the stage, which triggers resetState.
        closeButton.setOnAction(e -> stage.close());

        HBox bar = new HBox(8, busy, statusLabel, validateButton, closeButton);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(8, 0, 0, 0));
        return bar;
    }

    // ----------------------------------------------------------------- display

    private void showDocument(DocumentRow row) {
        // Rebuilds the right-hand panel from the row's current state; it runs on every selection
        // change and whenever a validation starts or finishes. Lists and details are cleared
        // first, so a null or pending row shows nothing stale.
        signatures.clear();
        timestamps.clear();
        showSignature(null);
        if (row == null) {
            summaryIcon.setText("");
            summaryTitle.setText(loc(KEY_SUMMARY_EMPTY));
            summaryDetail.setText(" ");
            // The icon's grandparent is the VBox that buildSummary returns; its accessible text
            // mirrors the visible summary.
            summaryIcon.getParent().getParent().setAccessibleText(loc(KEY_SUMMARY_EMPTY));
            setSectionVisible(timestampSection, false);
            signatureSectionLabel.setText(loc(KEY_SECTION_SIGS));
            return;
        }

        // Document timestamps go to the lower table, and every other result goes to the signature
        // table.
        for (SignatureRow result : row.results) {
            if (result.report != null && result.report.isDocumentTimestamp()) {
                timestamps.add(result);
            } else {
                signatures.add(result);
            }
        }
        setSectionVisible(timestampSection, !timestamps.isEmpty());
        // For example, three signatures give the section title followed by (3).
        signatureSectionLabel.setText(loc(KEY_SECTION_SIGS) + " (" + signatures.size() + ")");
        updateSummary(row);

        // Selects the first signature, or the first timestamp if there are no signatures, so
        // details appear without a click; a pending row has no results and selects nothing.
        if (!signatures.isEmpty()) {
            signatureTable.getSelectionModel().selectFirst();
        } else if (!timestamps.isEmpty()) {
            timestampTable.getSelectionModel().selectFirst();
        }
    }

    /**
     * Chooses one of three states: a failure message when errorMessage is set, pending when
     * statusValue is null after reset(), and otherwise the validation status with a one-line
     * breakdown.
     */
    private void updateSummary(DocumentRow row) {
        String icon;
        String title;
        String detail;
        if (row.errorMessage != null) {
            icon = AdesUtil.ICON_INVALID;
            summaryIcon.setStyle(FX_TEXT_FILL + AdesUtil.COLOR_INVALID + ";");
            title = loc("ades.summary.failed");
            detail = row.errorMessage;
        } else if (row.statusValue == null) {
            icon = "";
            summaryIcon.setStyle("");
            title = loc("ades.summary.pending");
            detail = " ";
        } else {
            icon = AdesUtil.statusIcon(row.statusValue);
            summaryIcon.setStyle(FX_TEXT_FILL + AdesUtil.statusColor(row.statusValue) + ";");
            // The title key is built from the lowercased status name, so VALID reads
            // ades.summary.valid.
            title = loc("ades.summary." + row.statusValue.name().toLowerCase(Locale.ROOT));
            // Joins the format, signature counts, document-timestamp count and level with middle
            // dots. For example, two signatures with one valid and no document timestamps give
            // format · signatures: 2 (valid: 1) · level. The timestamp part is left out because
            // timestampCount is zero.
            StringBuilder sb = new StringBuilder();
            AdesFormat format = row.format.get();
            if (format != null) {
                sb.append(loc(format.getI18nKey())).append(" \u00b7 ");
            }
            sb.append(loc("ades.summary.signatures")).append(": ").append(row.signatureCount)
                    .append(" (").append(loc("ades.summary.valid_count")).append(": ")
                    .append(row.validCount).append(')');
            if (row.timestampCount > 0) {
                sb.append(" \u00b7 ").append(loc(KEY_SECTION_TS)).append(": ")
                        .append(row.timestampCount);
            }
            sb.append(" \u00b7 ").append(loc("ades.summary.level"))
                    .append(": ").append(row.verifiedLevel.get());
            detail = sb.toString();
        }

        summaryIcon.setText(icon);
        summaryTitle.setText(title);
        summaryDetail.setText(detail);
        summaryIcon.getParent().getParent().setAccessibleText(title + ". " + detail);
    }

    /**
     * Fills the detail panes for one signature or timestamp row; null shows a hint, and a row
     * without a report shows only its error message.
     */
    private void showSignature(SignatureRow row) {
        detailBox.getChildren().clear();
        if (row == null) {
            Label hint = new Label(loc("ades.validate.detail_hint"));
            hint.setStyle(STYLE_MUTED);
            detailBox.getChildren().add(hint);
            return;
        }
        if (row.report == null) {
            detailBox.getChildren().add(pane("ades.pane.main", true, new Label(row.errorMessage)));
            return;
        }
        SignatureReport report = row.report;
        // Panes appear in this order, and the first three start expanded; the technical pane is
        // set to grow, so it takes any spare height.
        detailBox.getChildren().addAll(
                pane("ades.pane.main", true, mainProperties(row, report)),
                pane("ades.pane.levels", true, levelLadder(report)),
                pane("ades.pane.checks", true, checkList(report)),
                pane("ades.pane.certificate", false, certificateProperties(report)),
                pane("ades.pane.timestamps", false, timestampList(report)),
                pane("ades.pane.revocation", false, revocationList(report)),
                pane("ades.pane.chain", false, chainList(report)),
                pane("ades.pane.technical", false, technicalText(row), Priority.ALWAYS));
    }

    /**
     * Overload for panes that do not grow vertically.
     */
    private TitledPane pane(String titleKey, boolean expanded, Node content) {
        return pane(titleKey, expanded, content, null);
    }

    private TitledPane pane(String titleKey, boolean expanded, Node content, Priority vGrow) {
        TitledPane pane = new TitledPane(loc(titleKey), content);
        pane.setExpanded(expanded);
        // Without animation, expanding or collapsing a pane resizes the scrolled content at once.
        pane.setAnimated(false);
        if (vGrow != null) {
            VBox.setVgrow(pane, vGrow);
        }
        return pane;
    }

    /**
     * Main facts for the selected row; sub-indication, message, signer, best time and claimed time
     * are added only when the report provides them.
     */
    private Node mainProperties(SignatureRow row, SignatureReport report) {
        Props props = new Props();
        props.add(loc(KEY_COL_KIND), row.kind.get());
        props.add(loc(KEY_COL_STATUS), statusText(report.getStatus()));
        if (report.getSubIndication() != null) {
            props.add(loc("ades.detail.sub_indication"), subIndicationText(report.getSubIndication()));
        }
        if (report.getMessage() != null) {
            props.add(loc("ades.detail.message"), report.getMessage());
        }
        props.add(loc(KEY_COL_DECLARED), AdesUtil.levelText(report.getDetectedLevel()));
        props.add(loc(KEY_COL_LEVEL), AdesUtil.levelText(AdesUtil.verifiedLevel(report)));
        if (report.getSignerCertificate() != null) {
            props.add(loc("ades.detail.signer"), AdesUtil.commonName(report.getSignerCertificate()));
        }
        // The note after the best signature time is picked by isPoeByTimestamp from two localised
        // texts.
        if (report.getBestSignatureTime() != null) {
            props.add(loc("ades.detail.best_time"), DATE_FMT.format(report.getBestSignatureTime())
                    + " (" + loc(report.isPoeByTimestamp() ? "ades.detail.poe_timestamp"
                    : "ades.detail.poe_now") + ")");
        }
        // The claimed signing time from the report always carries its own localised note.
        if (report.getClaimedSigningTime() != null) {
            props.add(loc("ades.detail.claimed_time"), DATE_FMT.format(report.getClaimedSigningTime())
                    + " (" + loc("ades.detail.claimed_time_note") + ")");
        }
        return props.grid;
    }

    /**
     * Realized/unrealized level ladder for one signature.
     */
    private Node levelLadder(SignatureReport report) {
        // Each SignatureLevel constant, in declaration order, becomes one chip. It is confirmed
        // when the verified level is at least that level, unconfirmed when only the detected level
        // reaches it, and not claimed otherwise. A null level skips its test, so a report with
        // neither level marks every chip as not claimed.
        SignatureLevel realized = AdesUtil.verifiedLevel(report);
        SignatureLevel claimed = report.getDetectedLevel();

        HBox chips = new HBox(6);
        chips.setAlignment(Pos.CENTER_LEFT);
        for (SignatureLevel level : SignatureLevel.values()) {
            String mark;
            String color;
            String meaning;
            if (realized != null && realized.isAtLeast(level)) {
                mark = AdesUtil.ICON_VALID;
                color = AdesUtil.COLOR_VALID;
                meaning = loc("ades.level.confirmed");
            } else if (claimed != null && claimed.isAtLeast(level)) {
                mark = AdesUtil.ICON_INVALID;
                color = AdesUtil.COLOR_INVALID;
                meaning = loc("ades.level.unconfirmed");
            } else {
                mark = "\u00b7";
                color = "#9aa0a6";
                meaning = loc("ades.level.not_claimed");
            }
            // The chip text pairs the level name with its mark, and the tooltip and accessible
            // text spell out the meaning.
            Label chip = new Label(level.name() + " " + mark);
            chip.setStyle(FX_TEXT_FILL + color + "; -fx-border-color: " + color
                    + "; -fx-border-radius: 3; -fx-padding: 2 8 2 8;");
            chip.setTooltip(new Tooltip(level.name() + " \u2014 " + meaning));
            chip.setAccessibleText(level.name() + ": " + meaning);
            chips.getChildren().add(chip);
        }

        VBox box = new VBox(6, chips);
        // The stopped-at line appears only when both levels are known and the verified level falls
        // short of the detected one. It names the check linked to the sub-indication when there is
        // one.
        if (realized != null && claimed != null && !realized.isAtLeast(claimed)) {
            Label reason = new Label(loc("ades.level.stopped_at") + ": "
                    + AdesUtil.levelText(realized) + failedCheckSuffix(report));
            reason.setWrapText(true);
            box.getChildren().add(reason);
        }
        return box;
    }

    /**
     * Maps the report's sub-indication to a check; with no matching check, the suffix is empty.
     */
    private String failedCheckSuffix(SignatureReport report) {
        Check check = Check.forSubIndication(report.getSubIndication());
        return check == null ? "" : " \u2014 " + checkName(check);
    }

    private Node checkList(SignatureReport report) {
        // Copies the list before sorting, so the report's own list is never reordered. Checks are
        // sorted by Check's natural order, the same order the technical text uses.
        List<CheckResult> checks = new ArrayList<>(report.getChecks());
        Collections.sort(checks, Comparator.comparing(CheckResult::getCheck));
        VBox box = new VBox(3);
        for (CheckResult result : checks) {
            Label mark = new Label(AdesUtil.outcomeIcon(result.getOutcome()));
            mark.setStyle(FX_TEXT_FILL + AdesUtil.outcomeColor(result.getOutcome()) + ";");
            mark.setMinWidth(14);
            Label name = new Label(checkName(result.getCheck()));
            HBox line = new HBox(6, mark, name);
            line.setAlignment(Pos.CENTER_LEFT);

            String note = null;
            // Skipped checks get a fixed note, and failed checks get their message. Passed checks,
            // and failed checks without a message, get no note.
            if (result.getOutcome() == CheckResult.Outcome.SKIPPED) {
                note = loc("ades.check.skipped");
            } else if (result.getOutcome() == CheckResult.Outcome.FAILED) {
                note = result.getMessage();
            }
            if (note != null) {
                Label description = new Label("\u2014 " + note);
                description.setStyle(STYLE_MUTED);
                description.setWrapText(true);
                line.getChildren().add(description);
                HBox.setHgrow(description, Priority.ALWAYS);
            }
            // Screen readers hear the check name, the localised outcome and the note, since the
            // mark on its own is only a symbol.
            line.setAccessibleText(checkName(result.getCheck()) + ": "
                    + loc("ades.outcome." + result.getOutcome().name().toLowerCase(Locale.ROOT))
                    + (note != null ? ". " + note : ""));
            box.getChildren().add(line);
        }
        return box;
    }

    /**
     * Facts from the signer certificate; without a signer certificate, a muted notice is shown
     * instead.
     */
    private Node certificateProperties(SignatureReport report) {
        X509Certificate signer = report.getSignerCertificate();
        if (signer == null) {
            return mutedLabel(loc("ades.pane.no_certificate"));
        }
        Props props = new Props();
        props.add(loc("ades.detail.subject"), signer.getSubjectDN().toString());
        props.add(loc("ades.detail.issuer"), signer.getIssuerDN().toString());
        // Serial number in uppercase hexadecimal; for example, 255 becomes FF.
        props.add(loc("ades.detail.serial"), signer.getSerialNumber().toString(16).toUpperCase(Locale.ROOT));
        props.add(loc("ades.detail.validity"), DAY_FMT.format(signer.getNotBefore())
                + " \u2014 " + DAY_FMT.format(signer.getNotAfter()));
        props.add(loc("ks.explorer.col.algorithm"), signer.getSigAlgName());
        return props.grid;
    }

    /**
     * One property grid per timestamp attached to the signature, in the report's order; a missing
     * generation time shows as a dash.
     */
    private Node timestampList(SignatureReport report) {
        List<TimestampReport> reports = report.getTimestampReports();
        if (reports.isEmpty()) {
            return mutedLabel(loc("ades.pane.no_timestamps"));
        }
        VBox box = new VBox(6);
        for (TimestampReport result : reports) {
            Props props = new Props();
            props.add(loc(KEY_COL_KIND), timestampTypeText(result.getType()));
            props.add(loc("ades.col.time"), result.getGenTime() != null
                    ? DATE_FMT.format(result.getGenTime()) : "-");
            // Signature validity and message-imprint validity are shown separately as a localised
            // yes or no.
            props.add(loc("ades.detail.timestamp_signature"), yesNo(result.isSignatureValid()));
            props.add(loc("ades.detail.timestamp_imprint"), yesNo(result.isMessageImprintValid()));
            if (result.getTsaCertificate() != null) {
                props.add(loc("ades.detail.tsa"), AdesUtil.commonName(result.getTsaCertificate()));
            }
            box.getChildren().add(props.grid);
        }
        return box;
    }

    /**
     * One grid per revocation entry; a missing produced-at time shows as a dash, and the
     * next-update row is left out when that time is absent.
     */
    private Node revocationList(SignatureReport report) {
        List<RevocationInfo> revocations = report.getRevocationInfos();
        if (revocations.isEmpty()) {
            return mutedLabel(loc("ades.pane.no_revocation"));
        }
        VBox box = new VBox(6);
        for (RevocationInfo result : revocations) {
            Props props = new Props();
            props.add(loc(KEY_COL_KIND), String.valueOf(result.getType()));
            props.add(loc("ades.detail.subject"), AdesUtil.commonName(result.getSubject()));
            props.add(loc(KEY_COL_STATUS), revocationStatusText(result.getStatus()));
            props.add(loc("ades.detail.produced_at"), result.getProducedAt() != null
                    ? DATE_FMT.format(result.getProducedAt()) : "-");
            if (result.getNextUpdate() != null) {
                props.add(loc("ades.detail.next_update"), DATE_FMT.format(result.getNextUpdate()));
            }
            box.getChildren().add(props.grid);
        }
        return box;
    }

    /**
     * Lists the chain numbered from 1 in the report's order, showing only common names.
     */
    private Node chainList(SignatureReport report) {
        List<X509Certificate> chain = report.getCertificateChain();
        if (chain == null || chain.isEmpty()) {
            return mutedLabel(loc("ks.explorer.err.chain_empty"));
        }
        VBox box = new VBox(2);
        for (int i = 0; i < chain.size(); i++) {
            box.getChildren().add(new Label((i + 1) + ". " + AdesUtil.commonName(chain.get(i))));
        }
        return box;
    }

    /** Detailed report kept as selectable text for copying. */
    private Node technicalText(SignatureRow row) {
        // The text was built on the worker by technical(); it is read-only but can be selected for
        // copying.
        TextArea area = new TextArea(row.technical);
        area.setEditable(false);
        area.setFont(Font.font("Monospaced", 11));
        area.setPrefRowCount(14);
        return area;
    }

    // ----------------------------------------------------------------- actions

    private void addFilesDialog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(loc("ades.button.add_files"));
        // The first filter limits the view to the listed signature, XML and PDF extensions; the
        // second shows every file.
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(loc("ades.validate.signed_files"),
                        "*.p7s", "*.p7m", "*.p7b", "*.cms", "*.xml", "*.pdf", "*.sig"),
                new FileChooser.ExtensionFilter(loc(KEY_ALL_FILES), "*.*"));
        // Passes the chooser's result straight on; addFiles handles the null returned on cancel.
        addFiles(chooser.showOpenMultipleDialog(stage));
    }

    /**
     * After removal, the table may move its selection to another row or to none, and the panel
     * follows whatever is selected now.
     */
    private void removeSelected() {
        DocumentRow row = documentTable.getSelectionModel().getSelectedItem();
        if (row != null) {
            documents.remove(row);
            showDocument(documentTable.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * Revalidates only the selected file, using the current online setting.
     */
    private void validateSelected() {
        DocumentRow row = documentTable.getSelectionModel().getSelectedItem();
        if (row != null) {
            validate(Collections.singletonList(row));
        }
    }

    /**
     * Picks a file to validate against as detached content; a missing selection and PAdES rows are
     * both refused with an error alert.
     */
    private void chooseDetachedContent() {
        DocumentRow row = documentTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showError(loc("ks.explorer.err.no_selection"));
            return;
        }
        if (row.format.get() == AdesFormat.PADES) {
            showError(loc("ades.validate.err.pades_detached"));
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(loc(KEY_DETACHED));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(loc(KEY_ALL_FILES), "*.*"));
        File file = chooser.showOpenDialog(stage);
        if (file != null) {
            // Replaces any detached file found automatically beside the signature, then refreshes
            // and revalidates the row with it.
            row.setDetached(file);
            documentTable.refresh();
            validate(Collections.singletonList(row));
        }
    }

    // ----------------------------------------------------------------- engine

    private void validate(List<DocumentRow> targets) {
        // Starts one background batch for the given rows. Rows are reset and the panel refreshed
        // on the FX thread before the worker starts, so the table shows the rows as pending at
        // once.
        if (targets.isEmpty()) {
            return;
        }
        // Read here on the FX thread, so changing the checkbox during a run affects only later
        // batches.
        final boolean online = onlineCheck.isSelected();
        for (DocumentRow row : targets) {
            // reset() gives each row a new results list; any job still running for that row holds
            // the old list and will discard its outcome.
            row.reset();
        }
        documentTable.refresh();
        showDocument(documentTable.getSelectionModel().getSelectedItem());
        // Paired with the decrement in the final callback below.
        running++;
        setBusy(true);
        validateButton.setDisable(true);
        setStatus(loc("ades.validate.running"));

        Thread worker = new Thread(() -> {
            try {
                // The context and verifier are created once per batch and shared by every row in
                // it. A failure here skips the whole batch, shows an alert and leaves those rows
                // pending.
                AdesContext context = AdesContext.initialize();
                CertificateVerifier verifier = AdesUtil.buildVerifier(context.getProviderName(), online);
                for (DocumentRow row : targets) {
                    validateDocument(context, verifier, row);
                }
            } catch (Exception e) {
                String message = AdesUtil.errorMessage(e);
                // The message is computed on the worker, and the alert is opened on the FX thread.
                Platform.runLater(() -> showError(message));
            }
            // Queued whether or not the batch failed, so the running count is decremented exactly
            // once per batch. Because runLater runs tasks in posting order, this refresh comes
            // after the per-row callbacks queued earlier.
            Platform.runLater(() -> {
                // With two overlapping batches, the count goes 1, then 2. It drops to 1 when the
                // first batch ends, and the window stays busy; it reaches 0 when the second ends,
                // which restores the idle state.
                if (--running == 0) {
                    setBusy(false);
                    validateButton.setDisable(false);
                    setStatus(loc("ades.validate.done"));
                }
                documentTable.refresh();
                showDocument(documentTable.getSelectionModel().getSelectedItem());
            });
        });
        // A daemon thread does not keep the JVM alive if the application exits in the middle of a
        // batch.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the worker thread for one row. It validates the file, then builds the display rows
     * and their technical text off the FX thread. Finally it posts either setResult or setFailed
     * to the FX thread.
     */
    private void validateDocument(AdesContext context, CertificateVerifier verifier, DocumentRow row) {
        AdesFormat format = row.format.get();
        List<SignatureRow> pending = row.results; // reset() replaces it when the row is validated again
        try {
            // An undetected format becomes a failure with a localised message, handled by the
            // catch below.
            if (format == null) {
                throw new IllegalStateException(loc("ades.validate.err.unknown_format"));
            }
            DocumentSignatureService<? extends AbstractSignatureParameters> service =
                    createService(context, format, verifier);
            // The signed file is read with its format's MIME type; when a detached file is set, it
            // is passed alongside as binary content.
            AdesDocument document = new FileDocument(row.file.toPath(), format.getMimeType());
            ValidationReport report = row.detachedFile == null
                    ? service.validate(document)
                    : service.validate(document, new FileDocument(row.detachedFile.toPath(), MimeType.BINARY));

            List<SignatureRow> results = new ArrayList<>();
            // One display row per signature report, each with its kind text, row status text and
            // technical text.
            for (SignatureReport sig : report.getSignatureReports()) {
                results.add(new SignatureRow(sig,
                        loc(sig.isDocumentTimestamp() ? KEY_KIND_TIMESTAMP : KEY_KIND_SIGNATURE),
                        rowStatusText(sig),
                        technical(row, format, sig)));
            }
            // Overall level and status are taken from the whole report here, so the lambda
            // captures only final values.
            SignatureLevel level = AdesUtil.verifiedLevel(report);
            ValidationStatus status = report.getStatus();
            String statusText = statusText(status);
            Platform.runLater(() -> {
                // If the row was reset after this job started, results is a new list and this
                // outcome is stale. For example, revalidating a file while its first run is still
                // working replaces the list. The first run's callback then returns, and only the
                // second run's result is applied.
                if (row.results != pending) return;
                row.setResult(status, statusText, AdesUtil.levelText(level), results);
                documentTable.refresh();
            });
        } catch (Exception e) {
            String message = AdesUtil.errorMessage(e);
            Platform.runLater(() -> {
                if (row.results != pending) return;
                // setFailed marks the row INVALID with the error text and no results, so the
                // summary shows the failure message.
                row.setFailed(loc("ades.status.failed"), message);
                documentTable.refresh();
            });
        }
    }

    /**
     * XAdES and PAdES get their own services, and every other format, CAdES included, falls
     * through to the CAdES service. format is non-null here because validateDocument checks it
     * first.
     */
    private DocumentSignatureService<? extends AbstractSignatureParameters> createService(
            AdesContext context, AdesFormat format, CertificateVerifier verifier) {
        switch (format) {
            case XADES:
                return context.xadesService(verifier);
            case PADES:
                return context.padesService(verifier);
            default:
                return context.cadesService(verifier);
        }
    }

    /**
     * Plain-text report for the technical pane. Localised header lines come first, then checks,
     * timestamps, revocation entries and the signer certificate, separated by blank lines. After
     * the header, enum values are written by name rather than localised.
     */
    private String technical(DocumentRow row, AdesFormat format, SignatureReport report) {
        StringBuilder sb = new StringBuilder();
        appendLine(sb, loc(KEY_COL_FILE), row.file.getAbsolutePath());
        appendLine(sb, loc("ades.col.format"), loc(format.getI18nKey()));
        if (row.detachedFile != null) {
            appendLine(sb, loc("ades.col.detached"), row.detachedFile.getAbsolutePath());
        }
        appendLine(sb, loc(KEY_COL_KIND), loc(report.isDocumentTimestamp()
                ? KEY_KIND_TIMESTAMP : KEY_KIND_SIGNATURE));
        appendLine(sb, loc(KEY_COL_STATUS), String.valueOf(report.getStatus()));
        if (report.getSubIndication() != null) {
            appendLine(sb, loc("ades.detail.sub_indication"), report.getSubIndication().name());
        }
        if (report.getMessage() != null) {
            appendLine(sb, loc("ades.detail.message"), report.getMessage());
        }
        appendLine(sb, loc(KEY_COL_DECLARED), AdesUtil.levelText(report.getDetectedLevel()));
        appendLine(sb, loc(KEY_COL_LEVEL), AdesUtil.levelText(AdesUtil.verifiedLevel(report)));

        sb.append('\n').append(loc("ades.detail.checks")).append(":\n");
        // Sorted the same way as the check list, so both views match.
        List<CheckResult> checks = new ArrayList<>(report.getChecks());
        Collections.sort(checks, Comparator.comparing(CheckResult::getCheck));
        for (CheckResult check : checks) {
            // Each check line reads NAME=OUTCOME, indented by two spaces, with the message in
            // parentheses only when there is one.
            sb.append("  ").append(check.getCheck()).append('=').append(check.getOutcome());
            if (check.getMessage() != null) {
                sb.append(" (").append(check.getMessage()).append(')');
            }
            sb.append('\n');
        }

        for (TimestampReport ts : report.getTimestampReports()) {
            // Timestamp heading with type, generation time (or a dash) and overall validity,
            // followed by the TSA subject on an indented line when known.
            sb.append('\n').append(ts.getType()).append(": ")
                    .append(ts.getGenTime() != null ? DATE_FMT.format(ts.getGenTime()) : "-")
                    .append(" valid=").append(ts.isValid()).append('\n');
            if (ts.getTsaCertificate() != null) {
                sb.append(INDENT).append("TSA: ").append(ts.getTsaCertificate().getSubjectDN()).append('\n');
            }
        }
        for (RevocationInfo info : report.getRevocationInfos()) {
            // Revocation entry with type and status, followed by the subject DN of the checked
            // certificate on an indented line.
            sb.append('\n').append(info.getType()).append(": ").append(info.getStatus()).append('\n')
                    .append(INDENT).append(info.getSubject().getSubjectDN()).append('\n');
        }
        X509Certificate signer = report.getSignerCertificate();
        if (signer != null) {
            // Signer block with fixed English captions padded so the values line up; the serial is
            // uppercase hex, as in the certificate pane.
            sb.append('\n').append("Subject: ").append(signer.getSubjectDN()).append('\n')
                    .append("Issuer:  ").append(signer.getIssuerDN()).append('\n')
                    .append("Serial:  ").append(signer.getSerialNumber().toString(16).toUpperCase(Locale.ROOT)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes label, colon, space, value and a newline.
     */
    private static void appendLine(StringBuilder sb, String label, String value) {
        sb.append(label).append(": ").append(value).append('\n');
    }

    // ----------------------------------------------------------------- texts

    private String checkName(Check check) {
        // Check names are localised by key; for example, a constant FOO_BAR maps to
        // ades.check.foo_bar.
        return loc("ades.check." + check.name().toLowerCase(Locale.ROOT));
    }

    /**
     * ARCHIVE and DOCUMENT have their own texts; every other type, null included, is shown as a
     * signature timestamp.
     */
    private String timestampTypeText(TimestampReport.Type type) {
        if (type == TimestampReport.Type.ARCHIVE) {
            return loc("ades.ts.archive");
        }
        if (type == TimestampReport.Type.DOCUMENT) {
            return loc("ades.ts.document");
        }
        return loc("ades.ts.signature");
    }

    private String revocationStatusText(RevocationStatus status) {
        // A missing status shows a dash; otherwise the lowercased status name selects the key.
        return status == null ? "-" : loc("ades.revocation." + status.name().toLowerCase(Locale.ROOT));
    }

    private String statusText(ValidationStatus status) {
        // The lowercased status name picks the key; for example, INVALID gives
        // ades.validation.invalid.
        return loc("ades.validation." + status.name().toLowerCase(Locale.ROOT));
    }

    private String subIndicationText(SubIndication subIndication) {
        // Localised description followed by the raw constant name in parentheses.
        return loc("ades.sub." + subIndication.name().toLowerCase(Locale.ROOT))
                + " (" + subIndication.name() + ")";
    }

    /**
     * When the sub-indication maps to a check, the row status reads status text / check name;
     * otherwise it is the status text alone.
     */
    private String rowStatusText(SignatureReport report) {
        String text = statusText(report.getStatus());
        Check failed = Check.forSubIndication(report.getSubIndication());
        return failed == null ? text : text + " / " + checkName(failed);
    }

    private String yesNo(boolean value) {
        // Localised yes or no, used for timestamp validity flags.
        return loc(value ? "ades.text.yes" : "ades.text.no");
    }

    // ----------------------------------------------------------------- helpers

    private Label sectionLabel(String text) {
        // Bold caption placed above a table section.
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        label.setPadding(new Insets(2, 0, 2, 0));
        return label;
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.setStyle(STYLE_MUTED);
        return label;
    }

    /**
     * Hiding a node alone still reserves its layout space; clearing managed as well lets the other
     * nodes take that space.
     */
    private static void setSectionVisible(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Generic text column in which field picks the row property that feeds the cell, so the cell
     * follows later changes of that property.
     */
    private <T> TableColumn<T, String> textColumn(String title, double width,
            Function<T, SimpleStringProperty> field) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cd -> field.apply(cd.getValue()));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * Status column for the signature and timestamp tables, showing the text with a coloured icon.
     */
    private TableColumn<SignatureRow, String> statusColumn(String title, double width) {
        TableColumn<SignatureRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cd -> cd.getValue().status);
        column.setPrefWidth(width);
        column.setCellFactory(c -> statusCell(row -> row.statusValue));
        return column;
    }

    /**
     * Builds a cell that draws the status text with an icon and colour. These come from the
     * ValidationStatus that the status function extracts from the row object.
     */
    private <T> TableCell<T, String> statusCell(Function<T, ValidationStatus> status) {
        return new TableCell<T, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // The row object comes from the cell's table row, because the cell value holds
                // only the text; a null row is handled below like an empty cell.
                T row = empty ? null : getTableRow().getItem();
                // Cells are reused, so every empty or incomplete case clears the text, graphic,
                // tooltip and accessible text instead of keeping an earlier row's data.
                if (empty || value == null || row == null) {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                    setAccessibleText(null);
                    return;
                }
                ValidationStatus s = status.apply(row);
                Label mark = new Label(AdesUtil.statusIcon(s));
                mark.setStyle(FX_TEXT_FILL + AdesUtil.statusColor(s) + ";");
                setGraphic(mark);
                setText(value);
                setTooltip(new Tooltip(value));
                setAccessibleText(value);
            }
        };
    }

    private void setBusy(boolean busyFlag) {
        busy.setVisible(busyFlag);
    }

    private void setStatus(String text) {
        statusLabel.setText(text);
    }

    /**
     * Runs when the window is hidden: empties the list, resets the panel and the online option,
     * and hides the busy indicator.
     */
    private void resetState() {
        documents.clear();
        showDocument(null);
        onlineCheck.setSelected(true);
        setStatus("");
        setBusy(false);
    }

    /**
     * Modal error alert owned by this window; a null message falls back to a generic localised
     * text.
     */
    private void showError(String message) {
        String text = message != null ? message : loc("ks.explorer.err.unknown");
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(APP_TITLE);
        alert.setHeaderText(null);
        TextArea content = new TextArea(text);
        content.setEditable(false);
        content.setWrapText(true);
        // The row count follows the number of lines, with a minimum of two. Splitting with limit
        // -1 keeps trailing empty parts, so one line gives 2 rows, three lines give 3, and a
        // trailing line break counts as one more line.
        content.setPrefRowCount(Math.max(2, text.split("\\R", -1).length));
        content.setAccessibleText(text);
        alert.getDialogPane().setContent(content);
        alert.initOwner(stage);
        // Focus and caret are set in a runLater queued once the dialog is shown, leaving the text
        // area focused with its start in view.
        alert.setOnShown(e -> Platform.runLater(() -> {
            content.requestFocus();
            content.positionCaret(0);
        }));
        // Blocks until the alert is dismissed; it is called on the FX thread, including from
        // runLater callbacks.
        alert.showAndWait();
    }

    private String loc(String key) {
        // Uses the translation from settings when settings exist; otherwise it looks the key up
        // for the stored locale.
        return settings != null ? settings.localise(key) : AdesUtil.localise(locale, key);
    }

    // ----------------------------------------------------------------- models

    /** One row per signature or document timestamp. */
    public static final class SignatureRow {
        /**
         * Display properties shown by the table columns, set once in the constructor, which runs
         * on the worker thread before the row reaches the FX thread.
         */
        final SimpleStringProperty signer = new SimpleStringProperty();
        final SimpleStringProperty kind = new SimpleStringProperty();
        final SimpleStringProperty status = new SimpleStringProperty();
        final SimpleStringProperty declaredLevel = new SimpleStringProperty();
        final SimpleStringProperty verifiedLevel = new SimpleStringProperty();
        final SimpleStringProperty time = new SimpleStringProperty();
        final SimpleStringProperty tsa = new SimpleStringProperty();
        /**
         * The only constructor sets report and technical and leaves errorMessage null; statusValue
         * copies the report's status for the status-cell icon.
         */
        final SignatureReport report;
        final ValidationStatus statusValue;
        final String technical;
        final String errorMessage;

        SignatureRow(SignatureReport report, String kindText, String statusText, String technical) {
            this.report = report;
            this.technical = technical;
            this.errorMessage = null;
            this.statusValue = report.getStatus();
            signer.set(AdesUtil.commonName(report.getSignerCertificate()));
            kind.set(kindText);
            status.set(statusText);
            declaredLevel.set(AdesUtil.levelText(report.getDetectedLevel()));
            verifiedLevel.set(AdesUtil.levelText(AdesUtil.verifiedLevel(report)));
            // time and tsa each take the first non-null value across the signature's timestamps,
            // independently, so they can come from different timestamps. With no timestamps, both
            // stay null and the cells are blank.
            for (TimestampReport ts : report.getTimestampReports()) {
                if (ts.getGenTime() != null && time.get() == null) {
                    time.set(DATE_FMT.format(ts.getGenTime()));
                }
                if (ts.getTsaCertificate() != null && tsa.get() == null) {
                    tsa.set(AdesUtil.commonName(ts.getTsaCertificate()));
                }
            }
        }
    }

    /** One row per file in the validated batch. */
    public static final class DocumentRow {
        /**
         * file is fixed; the properties feed the file table, and the plain fields hold the latest
         * outcome.
         */
        final File file;
        final SimpleStringProperty name = new SimpleStringProperty();
        final SimpleObjectProperty<AdesFormat> format = new SimpleObjectProperty<>();
        final SimpleStringProperty status = new SimpleStringProperty("");
        final SimpleStringProperty verifiedLevel = new SimpleStringProperty("");
        /**
         * Set by sibling detection or by the user; reset() leaves it in place, so later runs still
         * use it.
         */
        File detachedFile;
        /**
         * null means pending; set by setResult or setFailed.
         */
        ValidationStatus statusValue;
        String errorMessage;
        /**
         * Replaced rather than cleared in place by reset, setResult and setFailed;
         * validateDocument compares identity with this list to detect superseded jobs.
         */
        List<SignatureRow> results = new ArrayList<>();
        /**
         * Counts filled by setResult: signatureCount excludes document timestamps, validCount
         * counts VALID signatures, and timestampCount counts document timestamps.
         */
        int signatureCount;
        int validCount;
        int timestampCount;

        /**
         * Format detection runs once here, and sibling content is attached only after that,
         * because attachSiblingContent tests the format.
         */
        DocumentRow(File file) {
            this.file = file;
            name.set(file.getName());
            format.set(AdesFormat.detect(file));
            attachSiblingContent();
        }

        /** For a CAdES "name.p7s", a file "name" beside it is attached as detached content. */
        private void attachSiblingContent() {
            String fileName = file.getName();
            // Only rows detected as CAdES whose name ends in .p7s in any letter case, such as
            // DATA.P7S, look for a sibling.
            if (format.get() != AdesFormat.CADES
                    || !fileName.toLowerCase(Locale.ROOT).endsWith(".p7s")) {
                return;
            }
            // The sibling must be a regular file in the same directory; a missing file or a
            // directory leaves the row without detached content.
            File stripped = new File(file.getParentFile(), AdesFormat.stripExtension(fileName));
            if (stripped.isFile()) {
                setDetached(stripped);
            }
        }

        void setDetached(File file) {
            this.detachedFile = file;
        }

        /**
         * Puts the row back to pending before a run. results gets a new list rather than being
         * cleared, which is what lets stale callbacks recognise themselves.
         */
        void reset() {
            statusValue = null;
            errorMessage = null;
            results = new ArrayList<>();
            signatureCount = 0;
            validCount = 0;
            timestampCount = 0;
            status.set("");
            verifiedLevel.set("");
        }

        /**
         * Stores a finished outcome and recounts from scratch. For example, rows for a VALID
         * signature, an INVALID signature and a document timestamp give signatureCount 2,
         * validCount 1 and timestampCount 1.
         */
        void setResult(ValidationStatus statusValue, String statusText, String levelText,
                List<SignatureRow> rows) {
            this.statusValue = statusValue;
            this.errorMessage = null;
            this.results = rows;
            signatureCount = 0;
            validCount = 0;
            timestampCount = 0;
            for (SignatureRow row : rows) {
                if (row.report != null && row.report.isDocumentTimestamp()) {
                    timestampCount++;
                    continue;
                }
                signatureCount++;
                if (row.statusValue == ValidationStatus.VALID) {
                    validCount++;
                }
            }
            status.set(statusText);
            verifiedLevel.set(levelText);
        }

        /**
         * Records a run that threw: status INVALID, the error text and no results, with the level
         * set to AdesUtil.LEVEL_NONE.
         */
        void setFailed(String statusText, String error) {
            this.statusValue = ValidationStatus.INVALID;
            this.errorMessage = error;
            this.results = new ArrayList<>();
            status.set(statusText);
            verifiedLevel.set(AdesUtil.LEVEL_NONE);
        }
    }

    // ------------------------------------------------------------- property grid

    private static final class Props {
        final GridPane grid = new GridPane();
        private int row;

        Props() {
            grid.setHgap(12);
            grid.setVgap(3);
            grid.setPadding(new Insets(2));
            // Captions get a fixed 160-pixel column, and values take the remaining width, wrapping
            // when long.
            ColumnConstraints label = new ColumnConstraints();
            label.setMinWidth(160);
            label.setPrefWidth(160);
            ColumnConstraints value = new ColumnConstraints();
            value.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().addAll(label, value);
        }

        /**
         * Appends one caption and value pair on the next row, then advances the counter.
         */
        void add(String caption, String text) {
            Label key = new Label(caption);
            key.setStyle(STYLE_MUTED);
            key.setWrapText(true);
            Label value = new Label(text);
            value.setWrapText(true);
            grid.add(key, 0, row);
            grid.add(value, 1, row);
            row++;
        }
    }
}
