/*
 * Starts the bundle's services and the desktop tray menu, then stops the JavaFX runtime when the
 * bundle stops. Startup runs in a fixed order. First it attaches a log listener and discovers the
 * log service. Next it loads settings and applies proxy system properties. Last, it builds the
 * service object, the tray menu and the OSGi service registrations. The shared settings object
 * feeds the service, the localised menu labels and the language switch, which saves changes back
 * to it.
 */
package kz.gov.quaberex.api.layer.fx;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;

import javax.accessibility.AccessibleContext;
import javax.swing.JOptionPane;

import kz.gov.quaberex.api.layer.fx.services.AccessoryService;
import kz.gov.quaberex.api.layer.model.ProxyServer;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.api.layer.service.LogWriter;
import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

public class NCALayerServicesActivator implements BundleActivator {

	/**
	 * Set at the start of start and read later by createSystemTray and both log-listener paths, so
	 * start must assign it before calling them.
	 */
	private BundleContext context;
	//TODO: выяснить, нужно ли это поле?
	@SuppressWarnings({ "unused" })
	private int keyInfosMaxLength = 20; 
	/**
	 * Filled by loadSettings before the service object is built. The same instance is passed to
	 * the service and later changed by selectLanguage.
	 */
	private Settings settings;

	@Override
	public void start(BundleContext context) throws Exception {
		this.context = context;

		// Attached before anything else logs, so messages from the rest of startup reach the
		// LogWriter.
		addLogListener(new LogWriter());

		BundleLog.LOG.discoverLogService();

		// Must run before the service is built, because the service receives these settings and
		// the proxy system properties must already be set.
		loadSettings();
		
		try {
			NCALayerServiceImpl ncaLayerService = new NCALayerServiceImpl(settings);
			createSystemTray(ncaLayerService);
			// Every registration carries a "module" property from getModuleProperty, which tells
			// apart the services registered here under the same interface name.
			context.registerService(NCALayerService.class.getName(), ncaLayerService, getModuleProperty("FXService"));

			context.registerService(ModuleService.class.getName(),
					new AccessoryService(ncaLayerService, context),
					getModuleProperty("kz.gov.quaberex.ncalayerservices.accessory"));

			// Each of these two functions ignores its input and always returns the same fixed
			// string.
			context.registerService(Function.class.getName(),
					(Function<String, String>) t -> "{\"keyInfos\":[]}",
					getModuleProperty("kz.gov.quaberex.ncalayerservices.getKeyInfo"));

			context.registerService(Function.class.getName(),
					(Function<String, String>) t -> "200",
					getModuleProperty("kz.gov.quaberex.ncalayerservices.setKeyInfo"));
		} catch (Exception e) {
			BundleLog.LOG.error(e.getMessage(), e);
			throw new Exception("Can not start bundle NCALayerServices!");
		}
	}

	private void createSystemTray(NCALayerServiceImpl ncaLayerService)
			throws AWTException {
		// When no tray is supported, only a log line is written and start still goes on to
		// register the services.
		if (SystemTray.isSupported()) {
			SystemTray systemTray = SystemTray.getSystemTray();

			String iconName;
			
			// Only "mac" and "linux" choose their own icon. Any other value uses the default one.
			switch (context.getProperty("ncalayer.osname")) {
				case "mac":
					iconName = "/mac_icon.png";
					break;
				case "linux":
					iconName = "/linux_icon.png";
					break;
				default:
					iconName = "/icon.png";
					break;
			}
			
			// The icon is looked up as a class-path resource next to this class.
			Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource(iconName));
			TrayIcon trayIcon = new TrayIcon(image);
			trayIcon.setImageAutoSize(true);
			trayIcon.setToolTip("NCALayer (pki.gov.kz)");
			trayIcon.setActionCommand("NCALayer");
			PopupMenu popupMenu = createAccessiblePopupMenu(settings.localise("ui.a11y.tray_menu"));

			MenuItem menuItemAbout = createAccessibleMenuItem(settings.localise("ui.menu.about"));
			popupMenu.add(menuItemAbout);
			menuItemAbout.addActionListener(e -> ncaLayerService.showAboutStage());

			popupMenu.addSeparator();

			MenuItem menuItemBundles = createAccessibleMenuItem(settings.localise("ui.menu.module_management"));
			popupMenu.add(menuItemBundles);
			// Errors from the manager are shown as a generic dialog and logged instead of escaping
			// the AWT listener.
			menuItemBundles.addActionListener(e -> {
				try {
					ncaLayerService.showBundleManager();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null,
							"Произошла внутренняя ошибка!",
							"Ошибка!",
							JOptionPane.ERROR_MESSAGE
					);
					BundleLog.LOG.error(ex.getMessage(), ex);
				}
			});

			MenuItem menuItemProxy = createAccessibleMenuItem(settings.localise("ui.menu.settings"));
			popupMenu.add(menuItemProxy);
			menuItemProxy.addActionListener(e -> {
				try {
					ncaLayerService.showProxySettings();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null,
							"Произошла внутренняя ошибка!",
							"Ошибка!",
							JOptionPane.ERROR_MESSAGE
					);
					BundleLog.LOG.error(ex.getMessage(), ex);
				}
			});

			Menu languageMenu = createAccessibleMenu(settings.localise("ui.menu.locale"));
			// The initial check marks follow the saved locale. If the language is neither "kk" nor
			// "ru", both items start unchecked.
			CheckboxMenuItem menuItemKazakh = createAccessibleCheckboxMenuItem(
					"Қазақша", settings.getLocale().getLanguage().equals("kk"));
			CheckboxMenuItem menuItemRussian = createAccessibleCheckboxMenuItem(
					"Русский", settings.getLocale().getLanguage().equals("ru"));
			languageMenu.add(menuItemKazakh);
			languageMenu.add(menuItemRussian);

			// Each listener names its own item as selected and the other as other, so the two
			// checkboxes behave as a pair with one choice.
			menuItemKazakh.addItemListener(e -> selectLanguage(e, menuItemKazakh, menuItemRussian,
					new Locale("kk"),
					"NCALayer тілін қазақшаға ауыстырдыңыз. Қолданбаны жауып, қайта ашу керек.",
					"Ақпарат"));

			menuItemRussian.addItemListener(e -> selectLanguage(e, menuItemRussian, menuItemKazakh,
					new Locale("ru"),
					"Вы сменили язык NCALayer на русский. Необходимо перезапустить приложение.",
					"Информация"));

			popupMenu.add(languageMenu);

			Menu toolsMenu = createAccessibleMenu(settings.localise("ks.explorer.menu.tools"));
			MenuItem menuItemExplorer = createAccessibleMenuItem(settings.localise("ks.explorer.title"));
			toolsMenu.add(menuItemExplorer);
			menuItemExplorer.addActionListener(e -> ncaLayerService.showKeystoreExplorer());
			MenuItem menuItemSign = createAccessibleMenuItem(settings.localise("ades.sign.title"));
			toolsMenu.add(menuItemSign);
			menuItemSign.addActionListener(e -> ncaLayerService.showAdesSigning());
			MenuItem menuItemValidate = createAccessibleMenuItem(settings.localise("ades.validate.title"));
			toolsMenu.add(menuItemValidate);
			menuItemValidate.addActionListener(e -> ncaLayerService.showAdesValidation());
			popupMenu.add(toolsMenu);

			popupMenu.addSeparator();

			MenuItem menuItemQuit = createAccessibleMenuItem(settings.localise("ui.menu.exit"));
			popupMenu.add(menuItemQuit);
			menuItemQuit.addActionListener(e -> {
				BundleLog.LOG.info("Closing the application.");
				// This ends the whole JVM, not just this bundle.
				System.exit(0);
			});

			trayIcon.setPopupMenu(popupMenu);

			// This may throw AWTException, which start catches and rethrows as a startup failure.
			systemTray.add(trayIcon);

			// Called only after the icon is added, so the windows the tray creates for it can be
			// found.
			preventTrayPeerFromReceivingFocus();
		} else
			BundleLog.LOG.info("Tray is not supported!");
	}

	private PopupMenu createAccessiblePopupMenu(String label) {
		final PopupMenu menu = new PopupMenu(label);
		setAccessibleMetadata(menu, label);
		return menu;
	}

	private Menu createAccessibleMenu(String label) {
		final Menu menu = new Menu(label);
		setAccessibleMetadata(menu, label);
		return menu;
	}

	private MenuItem createAccessibleMenuItem(String label) {
		MenuItem menuItem = new MenuItem(label);
		setAccessibleMetadata(menuItem, label);
		// The action command is set to the visible label, so handlers that read it get the
		// localised text.
		menuItem.setActionCommand(label);
		return menuItem;
	}

	private CheckboxMenuItem createAccessibleCheckboxMenuItem(String label, boolean selected) {
		CheckboxMenuItem menuItem = new CheckboxMenuItem(label, selected);
		setAccessibleMetadata(menuItem, label);
		menuItem.setActionCommand(label);
		return menuItem;
	}

	/**
	 * The accessible name and description are both set to the visible label for screen readers.
	 */
	private void setAccessibleMetadata(MenuItem menuItem, String label) {
		AccessibleContext accessibleContext = menuItem.getAccessibleContext();
		accessibleContext.setAccessibleName(label);
		accessibleContext.setAccessibleDescription(label);
	}

	/**
	 * Example: the user picks Russian while Kazakh is checked. Kazakh is unchecked first. If the
	 * saved language is already "ru", the method returns and nothing is saved or shown. Otherwise
	 * the locale is saved and a restart notice appears. If the user clicks the item that is
	 * already checked, a DESELECTED event arrives. Because the other item is unchecked, the item
	 * is checked again, so one language always stays marked.
	 */
	private void selectLanguage(ItemEvent e, CheckboxMenuItem selectedItem,
								CheckboxMenuItem otherItem, Locale locale,
								String message, String title) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			otherItem.setState(false);
			if (settings.getLocale().getLanguage().equals(locale.getLanguage()))
				return;
			settings.setLocale(locale);
			settings.save();
			JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			if (!otherItem.getState())
				selectedItem.setState(true);
		}
	}

	private void preventTrayPeerFromReceivingFocus() {
		// Runs later on the AWT event thread, after pending tray work, and makes each frame titled
		// "PopupMessageWindow" unable to take focus.
		EventQueue.invokeLater(() -> {
			for (Frame frame : Frame.getFrames()) {
				if ("PopupMessageWindow".equals(frame.getTitle())) {
					frame.setFocusableWindowState(false);
					frame.setAutoRequestFocus(false);
				}
			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Services registered through the context are removed by the OSGi framework itself when
		// the bundle stops. Here only the JavaFX platform is shut down.
		Platform.exit();
	}

	private void addLogListener(LogListener logListener)
			throws InvalidSyntaxException {
		// Filter matching registrations of the log reader interface. The same filter is used by
		// the tracker and by the fallback service listener.
		String filter = "(objectClass=" + LogReaderService.class.getName() + ")";
		final ServiceTracker<LogReaderService, LogReaderService> logReader_tracker = new ServiceTracker<>(
				context, context.createFilter(filter), null);
		logReader_tracker.open();
		// Returns one currently tracked reader, or null when none is registered yet.
		LogReaderService logReaderService = logReader_tracker.getService();
		if (logReaderService != null)
			addLogListener(logReaderService, logListener);
		else {
			// No reader is present yet, so the listener is attached when one registers. This
			// service listener is never removed, so each later reader registration also receives
			// the listener.
			context.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.REGISTERED) {
                    LogReaderService logReader = (LogReaderService) context.getService(e.getServiceReference());
                    addLogListener(logReader, logListener);
                }
            }, filter);
		}
	}

	/**
	 * Synchronized because the direct call and the service-event callback can both reach this
	 * method. After attaching, it replays the reader's stored entries, so entries logged before
	 * attachment also reach the listener.
	 */
	private synchronized void addLogListener(LogReaderService logReaderService, LogListener logListener) {
		logReaderService.addLogListener(logListener);
		Enumeration log = logReaderService.getLog();
		while (log.hasMoreElements()) {
			LogEntry logEntry = (LogEntry)log.nextElement();
			logListener.logged(logEntry);
		}
	}

	/**
	 * A new table is built on each call, holding a single "module" entry used as the registration
	 * property.
	 */
	private Hashtable<String, String> getModuleProperty(String module) {
		final Hashtable<String, String> props = new Hashtable<>();
		props.put("module", module);
		return props;
	}

	private void loadSettings() {
		settings = new Settings();
		// Proxy properties are applied only when the settings turn the proxy on. Otherwise the JVM
		// defaults stay unchanged.
		if (settings.isUseProxy())
			loadProxySettings(settings.getProxy());
	}

	private void loadProxySettings(ProxyServer proxy) {
		if (proxy != null) {
			// The type "system" uses the operating system's proxies. Any other type needs a
			// non-empty host and a non-zero port, or nothing is set.
			if (proxy.getType().equals("system")) {
				System.setProperty("java.net.useSystemProxies", "true");
				BundleLog.LOG.info("Using system proxy settings");
			} else {
				String host = proxy.getHost();
				int port = proxy.getPort();

				if (!host.isEmpty() && port != 0) {
					final String nonproxy = proxy.getNonproxy();
					// Example: host "proxy.local" and port 3128 set both http.proxyHost and
					// https.proxyHost to "proxy.local", and both port properties to "3128".
					System.setProperty("http.proxyHost", host);
					System.setProperty("http.proxyPort", String.valueOf(port));
					System.setProperty("https.proxyHost", host);
					System.setProperty("https.proxyPort", String.valueOf(port));
					// Set only when non-empty, and only as http.nonProxyHosts.
					if (!nonproxy.isEmpty())
						System.setProperty("http.nonProxyHosts", nonproxy);

					BundleLog.LOG.info(String.format("Using proxy %s:%d", host, port));
					BundleLog.LOG.info(String.format("nonProxyHosts: %s", nonproxy));

					final String username = proxy.getUsername();
					final String password = proxy.getPassword();
					// Installed for the whole process, and only when auth is enabled and both
					// username and password are non-empty. The captured credentials are returned
					// for every request the default authenticator receives.
					if (proxy.isUseAuth() && !username.isEmpty() && !password.isEmpty()) {
						BundleLog.LOG.info("Using proxy-authorization");
						Authenticator.setDefault(new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(username, password.toCharArray());
							}
						});
					}
				}
			}
		}
	}
}
