/*
 * Builds and runs the token manager's main window around one WiKIDToken, whose configuration
 * supplies the domain list and the proxy settings. The constructor stores the token and routes
 * window events to this class. It then lays out four stacked panels under a menu bar, shows the
 * window, and copies the proxy settings into the JVM system properties. Menu items and the
 * passcode button reach their handlers through small inner adapter classes that forward to public
 * methods on this frame. The domain combo box holds only names, so handlers that act on a domain
 * look it up again in the token configuration by the selected name.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Token manager main application window.
 */
@SuppressWarnings("serial")
public class Main extends JFrame {
	
	// main panels and menus
	private final JPanel mainWinRootPanel = (JPanel) this.getContentPane();
	private final JPanel mainWinTopPanel = new JPanel();
	private final JPanel mainWinDomainPanel = new JPanel();
	private final JPanel mainWinButtonPanel = new JPanel();
	private final JPanel mainWinLogoPanel = new JPanel();

	private final JMenuBar mainWinMenuBar = new JMenuBar();
	private final JMenu mainWinMenuBarFile = new JMenu();
	private final JMenuItem mainWinMenuBarExit = new JMenuItem();
	private final JMenu mainWinMenuBarActions = new JMenu();
	private final JMenuItem mainWinMenuBarActionsCreate = new JMenuItem();
	private final JMenuItem mainWinMenuBarActionsDelete = new JMenuItem();
	private final JMenuItem mainWinMenuBarActionsPrefs = new JMenuItem();
	private final JMenu mainWinMenuBarHelp = new JMenu();
	private final JMenuItem mainWinMenuBarHelpAbout = new JMenuItem();

	// main panel content
	private final JLabel copyrightLabel = new JLabel();
	private final JLabel selectDomainLabel = new JLabel();
	/**
	 * Holds domain names as plain strings rather than WiKIDDomain objects; populateDomains fills
	 * it and getSelectedDomain maps the selection back.
	 */
	private final JComboBox domainSelectBox = new JComboBox();
	private final JButton getPasscodeButton = new JButton(Messages.getString("Main.GetPasscode")); //$NON-NLS-1$
	/**
	 * The leading slash in the path makes getResource look it up from the class-path root.
	 * LOGO_PATH is a static constant, so it already has its value when this instance field is
	 * initialized.
	 */
	private final JLabel mainWinLogo = new JLabel(new ImageIcon(getClass().getResource(LOGO_PATH)));

	// icon image
	protected static final String ICON_PATH = "/images/icon.png"; //$NON-NLS-1$
	protected static final String LOGO_PATH = "/images/logo.png"; //$NON-NLS-1$

	/**
	 * The token that every handler reads through getTokenConfig and that the delete handler saves;
	 * it is set once in the constructor.
	 */
	private WiKIDToken token;

	public Main(WiKIDToken token) {
		// store token
		this.token = token;

		// enable event handling
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// setup main window
		setupMainWin();
		
		// apply proxy settings
		applyProxySettings();
	}

	/**
	 * Copies the token's proxy choice into the JVM-wide http.proxyHost and http.proxyPort
	 * properties that java.net HTTP connections consult. When proxying is off, both keys are
	 * removed so no earlier value lingers.
	 */
	protected void applyProxySettings() {
		if(token.getTokenConfig().isProxyEnabled()) {
			System.getProperties().put("http.proxyHost",token.getTokenConfig().getProxyHost());
			System.getProperties().put("http.proxyPort",token.getTokenConfig().getProxyPort());
		}
		else {
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
		}
	}

	/**
	 * Attributes and the menu bar come first, and the domain list is filled before the combo box
	 * is added. setVisible comes last, so the window appears with all four rows in place.
	 */
	private void setupMainWin() {
		// set main window attributes
		setupMainWinAttributes();

		// copyright label
		copyrightLabel.setText(Messages.getString("Main.CopyrightWord") + " 2001-2007 " + Messages.getString("Main.WiKIDCompanyName")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		copyrightLabel.setFont(Font.decode("Courier"));
		selectDomainLabel.setText(Messages.getString("Main.SelectDomain")); //$NON-NLS-1$

		// add to panel
		mainWinTopPanel.add(copyrightLabel);

		mainWinDomainPanel.add(selectDomainLabel);

		// drop down combo box for selecting the domin
		domainSelectBox.setPreferredSize(new Dimension(200, (int)domainSelectBox.getPreferredSize().getHeight()));
		populateDomains();
		mainWinDomainPanel.add(domainSelectBox);

		// get passcode button
		mainWinButtonPanel.add(getPasscodeButton);
		getPasscodeButton.addActionListener(new getPassCodeButton_actionAdapter(this));

		// WiKID logo on screen
		mainWinLogoPanel.add(mainWinLogo);

		// add all panels
		mainWinRootPanel.add(mainWinTopPanel);
		mainWinRootPanel.add(mainWinDomainPanel);
		mainWinRootPanel.add(mainWinButtonPanel);
		mainWinRootPanel.add(mainWinLogoPanel);

		// show the windows
		this.setVisible(true);
	}

	/**
	 * Rebuilds the combo from scratch; removing all items first means repeat calls, such as after
	 * a delete, leave no stale names. Collections.sort orders the list returned by getDomains in
	 * place by WiKIDDomain's natural ordering, which requires WiKIDDomain to be Comparable. The
	 * combo then shows the names in that order.
	 */
	protected void populateDomains() {
		domainSelectBox.removeAllItems();
		java.util.List<WiKIDDomain> l = token.getTokenConfig().getDomains();
		Collections.sort(l);
		Iterator i = l.iterator();
		while(i.hasNext()) {
			WiKIDDomain domain = (WiKIDDomain)i.next();
			domainSelectBox.addItem(domain.getName());
		}
	}

	/**
	 * Each item gets its localized text and a forwarding adapter before being added to its menu;
	 * the Actions menu holds create, delete and preferences in that order.
	 */
	private void setupMenuBar() {
		//
		// File menu
		//
		mainWinMenuBarFile.setText(Messages.getString("Main.File"));
		mainWinMenuBar.add(mainWinMenuBarFile);
		mainWinMenuBarExit.setText(Messages.getString("Main.Exit"));
		mainWinMenuBarExit.addActionListener(new mainWinMenuBarExit_ActionAdapter(this));
		mainWinMenuBarFile.add(mainWinMenuBarExit);

		//
		// Actions menu
		//
		mainWinMenuBarActions.setText(Messages.getString("Main.Actions"));
		mainWinMenuBar.add(mainWinMenuBarActions);
		mainWinMenuBarActionsCreate.setText(Messages.getString("Main.CreateNewDomain"));
		mainWinMenuBarActionsCreate.addActionListener(new mainWinMenuBarActionsCreate_ActionAdapter(this));
		mainWinMenuBarActions.add(mainWinMenuBarActionsCreate);
		mainWinMenuBarActionsDelete.setText(Messages.getString("Main.DeleteDomain"));
		mainWinMenuBarActionsDelete.addActionListener(new mainWinMenuBarActionsDelete_ActionAdapter(this));
		mainWinMenuBarActions.add(mainWinMenuBarActionsDelete);		

		mainWinMenuBarActionsPrefs.setText(Messages.getString("Main.SetPreferences"));
		mainWinMenuBarActionsPrefs.addActionListener(new mainWinMenuBarActionsPrefs_ActionAdapter(this));
		mainWinMenuBarActions.add(mainWinMenuBarActionsPrefs);

		//
		// Help menu
		//
		mainWinMenuBarHelp.setText(Messages.getString("Main.Help"));
		mainWinMenuBar.add(mainWinMenuBarHelp);
		mainWinMenuBarHelpAbout.setText(Messages.getString("Main.About"));
		mainWinMenuBarHelpAbout.addActionListener(new mainWinMenuBarHelpAbout_ActionAdapter(this));
		mainWinMenuBarHelp.add(mainWinMenuBarHelpAbout);
	}

	private void setupMainWinAttributes() {
		// set attributes
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		this.setSize(new Dimension(400, 350));
		this.setLocation(JW.centerOnScreen(this));
		this.setTitle(Messages.getString("Main.WindowTitle"));

		this.setJMenuBar(mainWinMenuBar);
		// The menu bar is filled after it is attached. The content pane then gets a grid of four
		// rows, one column and a 2-pixel vertical gap, so the panels that setupMainWin adds later
		// stack top to bottom at equal height.
		setupMenuBar();

		// set layout 
		mainWinRootPanel.setLayout(new GridLayout(4,1,0,2));
	}

	//
	// getters and setters
	//

	protected WiKIDToken getToken() {
		return token;
	}

	//
	// Event handlers
	//
	
	class mainWinMenuBarExit_ActionAdapter implements ActionListener {
		/**
		 * Each adapter in this class keeps the frame it was built with and only delegates its
		 * event to the matching public handler.
		 */
		Main adaptee;

		mainWinMenuBarExit_ActionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.mainWinMenuBarExit_actionPerformed(e);
		}
	}

	/**
	 * Ends the JVM with status 0. The event argument is ignored, which lets processWindowEvent
	 * call this with null.
	 */
	public void mainWinMenuBarExit_actionPerformed(ActionEvent e) {
		System.exit(0);
	}

	class mainWinMenuBarHelpAbout_ActionAdapter implements ActionListener {
		Main adaptee;

		mainWinMenuBarHelpAbout_ActionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.mainWinMenuBarHelpAbout_actionPerformed(e);
		}
	}

	public void mainWinMenuBarHelpAbout_actionPerformed(ActionEvent e) {
		AboutBoxDialog aboutDlg = new AboutBoxDialog(this);
		Dimension aboutDlgSize = aboutDlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		// Centers the dialog over this frame. For example, a 400x350 frame at (100, 50) and a
		// 300x150 dialog give x = (400 - 300) / 2 + 100 = 150 and y = (350 - 150) / 2 + 50 = 150.
		// A dialog wider than the frame gets a negative offset and extends past the frame's left
		// edge.
		aboutDlg.setLocation((frmSize.width - aboutDlgSize.width) / 2 + loc.x, (frmSize.height - aboutDlgSize.height) / 2 + loc.y);
		// Because the dialog is modal, setVisible blocks this handler until the dialog closes;
		// pack sizes it beforehand.
		aboutDlg.setModal(true);
		aboutDlg.pack();
		aboutDlg.setVisible(true);
	}

	class mainWinMenuBarActionsPrefs_ActionAdapter implements ActionListener {
		Main adaptee;

		mainWinMenuBarActionsPrefs_ActionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.mainWinMenuBarToolsPrefs_actionPerformed(e);
		}
	}

	public void mainWinMenuBarToolsPrefs_actionPerformed(ActionEvent e) {
		PreferencesDialog preferencesDlg = new PreferencesDialog(this);
		Dimension preferencesDlgSize = preferencesDlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		// Uses the same centering arithmetic as the About dialog, but sets the size explicitly to
		// the preferred size instead of calling pack.
		preferencesDlg.setLocation((frmSize.width - preferencesDlgSize.width) / 2 + loc.x, 
				(frmSize.height - preferencesDlgSize.height) / 2 + loc.y);
		preferencesDlg.setSize(preferencesDlgSize);
		preferencesDlg.setModal(true);
		preferencesDlg.setVisible(true);
	}

	class mainWinMenuBarActionsDelete_ActionAdapter implements ActionListener {
		Main adaptee;

		mainWinMenuBarActionsDelete_ActionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.mainWinMenuBarToolsDelete_actionPerformed(e);
		}
	}

	/**
	 * Formats the selected name into the localized confirmation prompt; only an explicit Yes leads
	 * to a delete.
	 */
	public void mainWinMenuBarToolsDelete_actionPerformed(ActionEvent e) {
		//delete the selected domain
		String prompt = String.format(Messages.getString("Main.ConfirmDelete"),domainSelectBox.getSelectedItem());
		JOptionPane popUp = new JOptionPane(prompt,JOptionPane.QUESTION_MESSAGE,JOptionPane.YES_NO_OPTION);
		JDialog dlg = popUp.createDialog(this, Messages.getString("Main.ConfirmDeleteTitle"));
		dlg.setVisible(true);
		// closing the dialog without choosing leaves no Integer value
		if(popUp.getValue() instanceof Integer && ((Integer)popUp.getValue()).intValue() == JOptionPane.YES_OPTION) {
			//remove the domain from the token settings and save
			token.getTokenConfig().deleteDomain(token.getTokenConfig().getDomain((String)domainSelectBox.getSelectedItem()));
			token.save();
			populateDomains();
		}
	}

	class mainWinMenuBarActionsCreate_ActionAdapter implements ActionListener {
		Main adaptee;

		mainWinMenuBarActionsCreate_ActionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.mainWinMenuBarToolsCreate_actionPerformed(e);
		}
	}

	/**
	 * Opens the new-domain dialog modally, centered like the other dialogs. This handler does not
	 * repopulate the combo box afterward.
	 */
	public void mainWinMenuBarToolsCreate_actionPerformed(ActionEvent e) {
		NewDomainDialog newDomainDlg = new NewDomainDialog(this);
		Dimension newDomainDlgSize = newDomainDlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		newDomainDlg.setLocation((frmSize.width - newDomainDlgSize.width) / 2 + loc.x, (frmSize.height - newDomainDlgSize.height) / 2 + loc.y);
		newDomainDlg.setSize(newDomainDlgSize);
		newDomainDlg.setModal(true);
		newDomainDlg.setVisible(true);

	}

	class getPassCodeButton_actionAdapter implements ActionListener {
		Main adaptee;

		getPassCodeButton_actionAdapter(Main adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.getPasscodeButton_actionPerformed(e);
		}
	}

	/**
	 * Opens the passcode dialog modally with this frame as its owner, centered with the same
	 * arithmetic; setVisible blocks until the dialog closes.
	 */
	public void getPasscodeButton_actionPerformed(ActionEvent e) {
		PassCodeDialog passCodeDlg = new PassCodeDialog(this);
		Dimension dlgSize = passCodeDlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		passCodeDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		passCodeDlg.setSize(dlgSize);
		passCodeDlg.setModal(true);
		passCodeDlg.setVisible(true);
	}

	/**
	 * Window events arrive here because the constructor enabled WINDOW_EVENT_MASK. The superclass
	 * runs first, then a closing request exits the program through the Exit handler.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			mainWinMenuBarExit_actionPerformed(null);
		}
	}
	
	/**
	 * Maps the combo's selected name back to a WiKIDDomain through the token configuration and
	 * returns whatever getDomain gives for that name.
	 */
	protected WiKIDDomain getSelectedDomain() {
		return token.getTokenConfig().getDomain((String)domainSelectBox.getSelectedItem());
	}
}
