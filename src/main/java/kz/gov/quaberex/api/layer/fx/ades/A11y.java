package kz.gov.quaberex.api.layer.fx.ades;

import java.io.InputStream;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Accessibility helpers shared by the FX dialogs: screen-reader text on controls,
 * Enter activation for toggle/icon buttons, and window-level focus handling.
 */
public final class A11y {

    private A11y() {
    }

    /**
     * Label for a form control. The label is not focus traversable; its accessible
     * text is {@code text}, and when {@code labelFor} is given the label names that control.
     *
     * @param text     the label text (also the accessible announcement)
     * @param labelFor the control this label names, or {@code null} for a plain label
     */
    public static Label formLabel(String text, Node labelFor) {
        Label label = new Label(text);
        label.setFocusTraversable(false);

        label.setAccessibleText(text);
        if (labelFor != null) {
            label.setLabelFor(labelFor);
        }

        return label;
    }

    /** Wrapping section-header text that mirrors its content into the accessible text. */
    public static Label headerLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setFocusTraversable(false);

        label.setAccessibleText(text);
        // Keeps the accessible text equal to the label after any later setText. formLabel has no
        // such listener, so its accessible text stays at the text it was created with.
        label.textProperty().addListener((obs, old, value) -> label.setAccessibleText(value));
        return label;
    }

    /** Makes a button (plain or toggle) fire on Enter. */
    public static <T extends ButtonBase> T enableEnterActivation(T button) {
        // A filter runs before the button's own key handling. Consuming the event stops Enter from
        // also reaching handlers further along the dispatch chain, such as a default button. On a
        // toggle, fire() flips the selection once per press.
        button.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                button.fire();
                e.consume();
            }
        });
        return button;
    }

    /** Image-only button with a tooltip, an explicit accessible name and Enter activation. */
    public static Button iconButton(String imageResource, String accessibleName, String tooltip) {
        // Empty text leaves only the graphic, so the accessible text is the only name a screen
        // reader has.
        Button button = new Button("", loadImage(imageResource));
        button.setAccessibleText(accessibleName);
        button.setTooltip(new Tooltip(tooltip));
        return enableEnterActivation(button);
    }

    /** Loads a classpath image, or an empty view when it is missing or unreadable. */
    public static ImageView loadImage(String resource) {
        try (InputStream in = A11y.class.getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource, and an unreadable one throws.
            // Both yield an empty view instead of failing the dialog.
            return in == null ? new ImageView() : new ImageView(new Image(in));
        } catch (Exception e) {
            return new ImageView();
        }
    }

    /** Announces {@code name: value}; for a text field it is re-evaluated whenever the text changes. */
    public static void describeValue(Node node, String name, Supplier<String> value) {
        node.setAccessibleText(describe(name, value.get()));
        // Only a TextField gets a listener. For any other node, the supplier is read once and the
        // text is fixed.
        if (node instanceof TextField) {
            ((TextField) node).textProperty().addListener((obs, old, text)
                    -> node.setAccessibleText(describe(name, value.get())));
        }
    }

    /** {@code name: value}, or just {@code name} when there is no value. */
    public static String describe(String name, String value) {
        return value == null || value.isEmpty() ? name : name + ": " + value;
    }

    /**
     * Reveals or hides a password field by swapping it inside {@code box} for a text
     * field bound to the same text. {@code label} is re-pointed at whichever field is
     * shown, and the selection and caret are carried over.
     *
     * @param passwordField field to toggle
     * @param box           the {@code HBox} that holds the field
     * @param label         the field's label, re-pointed at the toggled field
     * @param showText      accessible name when the password is hidden (activating shows it)
     * @param hideText      accessible name when the password is shown (activating hides it)
     * @param visibleFieldName accessible name of the visible (shown) text field
     * @return the toggle button; the caller adds it to the layout
     */
    public static ToggleButton passwordToggle(PasswordField passwordField, HBox box, Label label,
            String showText, String hideText, String visibleFieldName) {
        TextField visibleField = new TextField();
        // With a bidirectional binding the two fields always hold the same text, so edits made
        // while shown are kept when hidden again, and the reverse.
        visibleField.textProperty().bindBidirectional(passwordField.textProperty());
        visibleField.disableProperty().bind(passwordField.disableProperty());
        visibleField.setAccessibleText(visibleFieldName);
        HBox.setHgrow(visibleField, HBox.getHgrow(passwordField));
        visibleField.prefWidthProperty().bind(passwordField.prefWidthProperty());

        ToggleButton toggle = new ToggleButton("", loadImage("/imgs/eye.png"));
        toggle.setAccessibleText(showText); // activating the button shows the password
        enableEnterActivation(toggle);
        toggle.setOnAction(event -> {
            // When a ToggleButton fires, its selection has already flipped, so this is the new
            // state: true means the password is about to be shown.
            boolean nowVisible = toggle.isSelected();
            TextField currentField = nowVisible ? passwordField : visibleField;
            TextField nextField = nowVisible ? visibleField : passwordField;
            // If the field expected on screen is not a child of box, nothing is swapped,
            // relabelled or refocused.
            int index = box.getChildren().indexOf(currentField);
            if (index < 0) {
                return;
            }
            // Read before the swap because these belong to the outgoing field. The fields share
            // one text value, so the min() clamps below normally change nothing. For example,
            // anchor 3 and caret 7 select the same characters in the other field.
            int anchor = currentField.getAnchor();
            int caret = currentField.getCaretPosition();

            box.getChildren().set(index, nextField);
            label.setLabelFor(nextField);
            toggle.setAccessibleText(nowVisible ? hideText : showText);

            nextField.selectRange(Math.min(anchor, nextField.getLength()),
                    Math.min(caret, nextField.getLength()));
            nextField.requestFocus();
        });
        return toggle;
    }

    /** Brings the window to front and focuses the first field when it is shown. */
    public static void focusOnShow(Stage stage, Node firstField) {
        // Deferred to a later pulse so these requests run after the shown event has been handled,
        // not inside it.
        stage.setOnShown(event -> Platform.runLater(() -> {
            stage.toFront();
            stage.requestFocus();
            if (firstField != null && !firstField.isDisabled()) {
                firstField.requestFocus();
            }
        }));
    }

    /**
     * Returns keyboard focus to {@code mainWindow} if it is still showing, and then to
     * {@code lastFocus} when that node is still in a scene, visible and enabled.
     * Runs later on the FX thread; does nothing when the window is gone.
     *
     * @param mainWindow the window to focus, may be {@code null}
     * @param lastFocus  the node to focus inside it, may be {@code null}
     */
    public static void restoreFocus(Window mainWindow, Node lastFocus) {
        // Showing is checked on the calling thread, before the deferred block runs.
        if (mainWindow == null || !mainWindow.isShowing()) {
            return;
        }

        Platform.runLater(() -> {
            mainWindow.requestFocus();

            // A node that is detached, hidden or disabled cannot take focus. It is skipped, and
            // focus stays wherever the window placed it.
            if (lastFocus != null
                    && lastFocus.getScene() != null
                    && lastFocus.isVisible()
                    && !lastFocus.isDisabled()) {
                    lastFocus.requestFocus();
            }
        });
    }
}
