package kz.gov.quaberex.api.layer.fx.dialog;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.fx.ades.A11y;
import kz.gov.quaberex.api.layer.service.BundleLog;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class AboutStage {

	private Stage stage;
	/**
	 * Resolved when the instance is created, from the OSGi bundle that loaded this class; creating
	 * the object depends on that bundle being available.
	 */
	private BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext(); 
	
	public void show() {
		// The check and the assignment both run on the FX thread, so repeated calls cannot open
		// two windows at once; a closed window is replaced with a fresh one.
		Platform.runLater(() -> {
			if (stage != null && stage.isShowing())
				return;
			stage = createStage();
			stage.show();
		});
	}

	private Stage createStage() {
		Stage stage = new Stage();
		stage.setAlwaysOnTop(true);
		FXApp.setIcon(stage);
		stage.setTitle("NCALayer");
		stage.setResizable(false);
		stage.centerOnScreen();
		stage.initStyle(StageStyle.UTILITY);

		VBox vBox = new VBox(10);
		Insets insets = new Insets(20, 10, 20, 10);
		vBox.setPadding(insets);
		vBox.setAlignment(Pos.CENTER);
		Label label = A11y.headerLabel("NCALayer " + context.getProperty("ncalayer.version"));
		label.setFont(new Font(20));
		String pkiUrl = "http://quaberex.gov.kz/ncalayer";

		Hyperlink pkiLink = new Hyperlink("Ұлттық Куәландырушы Орталық\nҚазақстан Республикасы");
		pkiLink.setTextAlignment(TextAlignment.CENTER);
		pkiLink.setFont(new Font(16));
		pkiLink.setTooltip(new Tooltip(pkiUrl));
		// Joins the two link lines with a space and appends the target address for screen readers.
		pkiLink.setAccessibleText(pkiLink.getText().replace('\n', ' ') + " (" + pkiUrl + ")");
		pkiLink.setOnAction(e -> {
			try {
				// The browse target is read from the tooltip text, so the tooltip must keep
				// holding the address; failures are only logged.
				Desktop.getDesktop().browse(new URI(pkiLink.getTooltip().getText()));
			} catch (IOException | URISyntaxException ex) {
				BundleLog.LOG.error("Could not browse the link", ex);
			}
		});

		// The year is taken when the window is built.
		Label copyrightLabel = A11y.headerLabel("© 2015-" + LocalDate.now().getYear());
		copyrightLabel.setFont(new Font(14));
		Button button = new Button("OK");
		button.setPrefWidth(100);
		button.setDefaultButton(true);
		button.setOnAction((ActionEvent t) -> {
			stage.close();
		});

		vBox.getChildren().addAll(label, pkiLink, copyrightLabel, button);

		Scene scene = new Scene(vBox);
		stage.setScene(scene);
		A11y.focusOnShow(stage, button);

		return stage;
	}
}
