/*
 * Builds a key-picker window from a map of alias to keystore entry and returns the alias the user
 * accepts. The constructor keeps only entries that carry an X.509 certificate and wraps each one
 * in a KeyRow, which works out its display fields once. buildUI lays out the list, drawn by
 * KeyCell, above OK and Cancel buttons. Callers construct the dialog and then call showAndWait,
 * which blocks until the window closes and returns the accepted alias, or null on cancel or close.
 * confirm refuses an expired certificate with an error alert and leaves the window open.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * Dialog for choosing a key. Builds its UI programmatically.
 */
public class SelectKeyDialog {

    /**
     * Day.month.year with a 24-hour time; both ends of the validity period in KeyRow.validity use
     * this one shared instance.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private final Stage stage;
    private final Settings settings;
    private final Locale locale;
    private final ListView<KeyRow> listView;
    /**
     * Stays null unless confirm accepts a row that has not expired; showAndWait returns it.
     */
    private String selectedAlias;

    public SelectKeyDialog(Stage owner, Settings settings, Map<String, KeyStoreEntry> entries) {
        this.settings = settings;
        this.locale = settings.getLocale();
        this.stage = new Stage();
        // Window-modal blocking applies only when an owner is given; without one the dialog is a
        // plain top-level window.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.setResizable(false);
        stage.setTitle(loc("ui.label.choose_key"));

        // A missing icon resource gives a null stream, so the icon is skipped; an IOException from
        // closing the stream is ignored as well.
        try (InputStream is = getClass().getResourceAsStream("/icon.png")) {
            if (is != null) {
                stage.getIcons().add(new Image(is));
            }
        } catch (IOException e) {
            /* icon is cosmetic */
        }

        List<KeyRow> rows = new ArrayList<>();
        // Rows follow the map's iteration order; a null entry or one without a certificate is
        // dropped, so the list can end up empty.
        for (Map.Entry<String, KeyStoreEntry> entry : entries.entrySet()) {
            KeyStoreEntry kse = entry.getValue();
            if (kse != null && kse.getX509Certificate() != null) {
                rows.add(new KeyRow(entry.getKey(), kse));
            }
        }

        // The list is created before buildUI because buildUI configures it and binds the OK button
        // to its selection.
        this.listView = new ListView<KeyRow>(FXCollections.observableArrayList(rows));
        buildUI(rows);
    }

    private void buildUI(List<KeyRow> rows) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(14, 18, 12, 18));

        ColumnConstraints col = new ColumnConstraints();
        col.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().add(col);

        // With no usable rows the header shows the empty-storage message instead of the prompt.
        Label label = A11y.headerLabel(rows.isEmpty()
                ? loc("ui.text.error.empty_storage")
                : loc("ui.label.choose_key"));
        label.setStyle("-fx-font-size: 14px;");
        grid.add(label, 0, 0);
        GridPane.setHalignment(label, HPos.CENTER);

        listView.setPrefSize(520, 260);
        listView.setAccessibleText(loc("ui.a11y.certificate_list"));
        listView.setCellFactory(new Callback<ListView<KeyRow>, ListCell<KeyRow>>() {
            @Override
            public ListCell<KeyRow> call(ListView<KeyRow> lv) {
                return new KeyCell();
            }
        });
        listView.setPlaceholder(new Label(loc("ui.text.error.empty_storage")));
        // Preselecting the first row lets Enter confirm at once; an empty list has no selection,
        // so OK stays disabled.
        if (!rows.isEmpty()) {
            listView.getSelectionModel().selectFirst();
        }
        grid.add(listView, 0, 1);

        Button bOK = new Button(loc("ui.button.confirm"));
        bOK.setDefaultButton(true);
        bOK.setPrefWidth(120);
        // OK is disabled whenever nothing is selected, so confirm is normally reached only with a
        // row chosen.
        bOK.disableProperty().bind(Bindings.isNull(listView.getSelectionModel().selectedItemProperty()));
        bOK.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                confirm();
            }
        });

        Button bCancel = new Button(loc("ui.button.cancel"));
        bCancel.setPrefWidth(100);
        // The cancel button also fires on Escape; it closes without setting selectedAlias, so
        // showAndWait returns null.
        bCancel.setCancelButton(true);
        bCancel.getStyleClass().add("custom-cancel-button");
        bCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.close();
            }
        });

        HBox hbox = new HBox(20, bOK, bCancel);
        hbox.setAlignment(Pos.CENTER);
        grid.add(hbox, 0, 2);

        Scene scene = new Scene(grid);
        // If the stylesheet is missing, getResource returns null, the resulting exception is
        // swallowed, and the scene keeps default styling.
        try {
            scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        } catch (Exception e) {
            /* ignore */
        }
        stage.setScene(scene);
        stage.centerOnScreen();
        A11y.focusOnShow(stage, listView);
    }

    private void confirm() {
        KeyRow selected = listView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // The expired flag was computed when the row was built, not at the moment of the click.
        if (selected.expired) {
            showAlert(loc("ui.text.error.cert_expired"));
            return;
        }
        selectedAlias = selected.alias;
        stage.close();
    }

    /**
     * Notes which node had focus in the owner window before blocking, so focus can be handed back
     * after the dialog closes.
     */
    public String showAndWait() {
        Window parent = stage.getOwner();
        Node parentFocus = parent != null && parent.getScene() != null
                ? parent.getScene().getFocusOwner() : null;
        stage.showAndWait();
        A11y.restoreFocus(parent, parentFocus);
        return selectedAlias;
    }

    /**
     * The message goes in a read-only, wrapping text area rather than plain content text, so it
     * can take focus and be read by assistive tools.
     */
    private void showAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("NCALayer");
        alert.setHeaderText(null);
        TextArea textArea = new TextArea(message);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(2);
        textArea.setAccessibleText(message);
        alert.getDialogPane().setContent(textArea);
        alert.initOwner(stage);
        // Focus and caret placement are deferred to a later FX pulse, after the alert is
        // displayed, so the caret starts at the beginning of the text.
        alert.setOnShown(e -> Platform.runLater(() -> {
            textArea.requestFocus();
            textArea.positionCaret(0);
        }));
        alert.showAndWait();
    }

    private String loc(String key) {
        // Uses the settings' localisation when settings are present, otherwise AdesUtil with the
        // stored locale.
        return settings != null ? settings.localise(key) : AdesUtil.localise(locale, key);
    }

    /**
     * ListView reuses cells, so an empty update must clear the graphic and accessible text, or a
     * previous row's content would remain visible.
     */
    private final class KeyCell extends ListCell<KeyRow> {
        @Override
        protected void updateItem(KeyRow row, boolean empty) {
            super.updateItem(row, empty);
            if (empty || row == null) {
                setGraphic(null);
                setAccessibleText(null);
                return;
            }
            VBox vbox = new VBox(1);
            vbox.setPadding(new Insets(3));
            vbox.getChildren().add(new Label(loc("ui.label.cert.common_name") + row.commonName));
            // Organization and bin lines appear only when the subject has an OU value.
            if (row.bin != null) {
                vbox.getChildren().addAll(
                        new Label(loc("ui.label.cert.organization_name") + row.organization),
                        new Label(loc("ui.label.cert.bin") + row.bin));
            }
            Label validity = new Label(loc("ui.label.cert.validity_period") + row.validity());
            if (row.expired) {
                validity.setTextFill(Color.DARKRED);
            }
            vbox.getChildren().add(validity);
            if (row.expired) {
                Label expired = new Label(loc("ui.text.error.cert_expired"));
                expired.setTextFill(Color.DARKRED);
                vbox.getChildren().add(expired);
            }
            setGraphic(vbox);
            setAccessibleText(row.describe());
        }
    }

    /**
     * Works out display values once per entry: the common name prefers the entry's own non-empty
     * subject CN and otherwise falls back to the first CN in the certificate subject, bin is the
     * first OU, and expired means the current time is past notAfter.
     */
    private final class KeyRow {
        private final String alias;
        private final X509Certificate certificate;
        private final String commonName;
        private final String organization;
        private final String bin;
        private final boolean expired;

        KeyRow(String alias, KeyStoreEntry kse) {
            this.alias = alias;
            this.certificate = kse.getX509Certificate();
            String subjectCn = kse.getSubjectCn();
            X509Name subjectDN = X509Util.getSubjectDN(this.certificate);
            this.commonName = subjectCn != null && !subjectCn.isEmpty()
                    ? subjectCn
                    : X509Util.getRdn(subjectDN, X509Name.CN, 0);
            this.organization = X509Util.getRdn(subjectDN, X509Name.O, 0);
            this.bin = X509Util.getRdn(subjectDN, X509Name.OU, 0);
            this.expired = new Date().after(this.certificate.getNotAfter());
        }

        String validity() {
            // Formats as "notBefore - notAfter" using the shared DATE_FMT.
            return DATE_FMT.format(certificate.getNotBefore()) + " - " + DATE_FMT.format(certificate.getNotAfter());
        }

        String describe() {
            // Joins the same fields the cell shows, separated by ". ", into one string that serves
            // as the cell's accessible text.
            StringBuilder text = new StringBuilder();
            text.append(loc("ui.label.cert.common_name")).append(commonName);
            if (bin != null) {
                text.append(". ").append(loc("ui.label.cert.organization_name")).append(organization)
                        .append(". ").append(loc("ui.label.cert.bin")).append(bin);
            }
            text.append(". ").append(loc("ui.label.cert.validity_period")).append(validity());
            if (expired) {
                text.append(". ").append(loc("ui.text.error.cert_expired"));
            }
            return text.toString();
        }
    }
}
