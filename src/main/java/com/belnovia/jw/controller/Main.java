package com.belnovia.jw.controller;

import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

/**
 * This class implements the "main" window of the JW client.
 * 
 */
public class Main extends JFrame {
    public boolean dedicated = false;
    public boolean preRegRequired = false;

    // Critical resource locations
    protected static final String ICON_PATH = "/images/icon.png";
    protected static final String LOGO_PATH = "/images/logo.png";

    // Global main window controls
    private final JPanel mainWinRootPanel = (JPanel) getContentPane();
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
    private final JMenuItem mainWinMenuBarActionsPreReg = new JMenuItem();
    private final JMenuItem mainWinMenuBarActionsPrefs = new JMenuItem();
    private final JMenu mainWinMenuBarHelp = new JMenu();
    private final JMenuItem mainWinMenuBarHelpAbout = new JMenuItem();
    private final JLabel copyrightLabel = new JLabel();
    private final JLabel selectDomainLabel = new JLabel();
    private final JComboBox domainSelectBox = new JComboBox();
    private final JButton getPasscodeButton = new JButton(
            Messages.getString("Main.GetPasscode"));
    private JLabel mainWinLogo;
    private WiKIDToken token;

    // Constructor
    public Main(WiKIDToken token) {
        JW.trace("Creating Main Window");

        // Set the icon
        try {
            // getResource returns null for a missing classpath resource, and ImageIcon then throws
            // NullPointerException. A missing icon also skips the classpath logo load and goes
            // straight to the file-path fallback.
            this.setIconImage((new ImageIcon(this.getClass().getResource(
                    ICON_PATH)).getImage()));

            mainWinLogo = new JLabel(new ImageIcon(this.getClass().getResource(
                    LOGO_PATH)));
        } catch (NullPointerException npe) {
            try {
                mainWinLogo = new JLabel(new ImageIcon(LOGO_PATH));
            } catch (NullPointerException npe2) {
                // Every path assigns mainWinLogo, so it is never null when added to its panel.
                mainWinLogo = new JLabel();
            }
        }
        // The token must be stored before setupMainWin runs, since it and populateDomains read the
        // configuration from it.
        this.token = token;

        // Enable window events
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);

        setupMainWin();

        // apply proxy settings
        applyProxySettings();
    }

    /**
     * These are JVM-wide system properties, so they affect every HTTP connection made through the
     * standard URL classes, not just this token's. When the proxy is disabled, both properties are
     * removed so no earlier value lingers.
     */
    protected void applyProxySettings() {
        if (token.getTokenConfig().isProxyEnabled()) {
            System.getProperties().put("http.proxyHost", token.getTokenConfig().getProxyHost());
            System.getProperties().put("http.proxyPort", token.getTokenConfig().getProxyPort());
        } else {
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
        }
    }

    /**
     * This only ever shows the domain widgets and the delete item. Nothing here hides them again
     * when the domain count drops.
     */
    public void resetUI() {
        // With more than one domain in the configuration we need to show
        // the domain selection widgets
        if (token.getTokenConfig().getDomains().size() > 1) {
            selectDomainLabel.setVisible(true);
            domainSelectBox.setVisible(true);
            mainWinMenuBarActionsDelete.setVisible(true);
        }
    }

    private void setupMainWin() {
        String dedicatedDomainCode = JW.getJwProperties().getProperty(
                "dedicatedDomainCode");
        // Dedicated mode needs a dedicatedDomainCode of exactly 12 characters. A missing code, or
        // one of any other length, leaves the client non-dedicated.
        dedicated = dedicatedDomainCode != null
                && dedicatedDomainCode.length() == 12;
        // Only the exact, case-sensitive value "required" turns this on. A missing property gives
        // false.
        preRegRequired = "required".equals(JW.getJwProperties().getProperty(
                "preRegistration"));
        // Must come after dedicated and preRegRequired are computed, because the menu bar built
        // inside reads both flags.
        setupMainWinAttributes();

        // Create the copyright notice
        copyrightLabel.setText(Messages.getString("Main.CopyrightWord")
                + " 2001-2017 "
                + Messages.getString("Main.WiKIDCompanyName"));
        copyrightLabel.setFont(Font.decode("Courier"));
        mainWinTopPanel.add(copyrightLabel);

        // Create the select domain prompt and combo box
        // They start out hidden and are only shown below unless this is a
        // dedicated ID with at most a single domain in the configuration
        selectDomainLabel.setVisible(false);
        domainSelectBox.setVisible(false);
        selectDomainLabel.setText(Messages.getString("Main.SelectDomain"));
        mainWinDomainPanel.add(selectDomainLabel);
        // Set a hard coded value for the preferred size here so
        // the combo box does not shrink to the longest option
        // and get cut off...
        domainSelectBox.setPreferredSize(new Dimension(200,
                (int) domainSelectBox.getPreferredSize().getHeight()));

        // Populate the domain selection dropdown
        populateDomains();
        mainWinDomainPanel.add(domainSelectBox);

        // If this is a dedicated ID and that dedicated domain is the
        // only one in the token configuration we will add a logo to replace
        // the domain selection dialog stuff

        if (token.getTokenConfig().getDomains().size() <= 1 && dedicated) {
            JLabel centerLogo = new JLabel(new ImageIcon(this.getClass()
                    .getResource("/images/"
                            + JW.getJwProperties().getProperty("centerLogo",
                                    "logo.png"))));
            mainWinDomainPanel.add(centerLogo);
        } else {
            selectDomainLabel.setVisible(true);
            domainSelectBox.setVisible(true);
        }

        // Set the button active or inactive depending on whether or not we have
        // any domains
        getPasscodeButton.setEnabled(token.getTokenConfig().getDomains().size() > 0);
        mainWinButtonPanel.add(getPasscodeButton);
        getPasscodeButton
                .addActionListener(new getPassCodeButton_actionAdapter(this));

        // Install the WiKID logo
        mainWinLogoPanel.add(mainWinLogo);

        // Put the panels onto the root panel
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        mainWinRootPanel.add(mainWinTopPanel, c);
        c.gridy = 1;
        mainWinRootPanel.add(mainWinDomainPanel, c);
        c.gridy = 2;
        mainWinRootPanel.add(mainWinButtonPanel, c);
        c.gridy = 3;
        mainWinRootPanel.add(mainWinLogoPanel, c);

        // Pack the main window and make it visible
        pack();
        this.setVisible(true);
        TokenConfiguration config = token.getTokenConfig();

        // These branches run only after pack() and setVisible, so the dialogs center on the
        // frame's final size and location. The dialogs are modal, so the constructor does not
        // return until they are closed.
        if (dedicated && config.getDomains().size() < 1) {
            // If we have not yet created or pre registered if it is required
            // and this is
            // a dedicated ID we need to jump right into those dialogs
            if (preRegRequired) {
                loadPreRegistration(false);
            } else {
                loadRegistration();
            }

        } else if (!dedicated && config.getDomains().size() < 1) {
            // If pre registration is required and this is not a dedicated ID we
            // jump right into the pre registration dialog, letting the user
            // enter the domain
            if (preRegRequired) {
                loadPreRegistration(true);
            }

        } else if (!dedicated && config.getJumpToPinDomain() != null
                && config.getJumpToPinDomain().length() > 0) {
            domainSelectBox.setSelectedItem(config.getDomainByCode(config
                    .getJumpToPinDomain()));
            // doClick runs the action listener at once, opening the modal passcode dialog from
            // inside the constructor.
            getPasscodeButton.doClick();
        }

    }

    private void loadRegistration() {
        // Passes the configured dedicatedDomainCode, unlike the menu's create action, which uses
        // the one-argument constructor.
        NewDomainDialog newDomainDlg = new NewDomainDialog(this, JW
                .getJwProperties().getProperty("dedicatedDomainCode"));

        Dimension dlgSize = newDomainDlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        // This centers the dialog over the frame. For example, a 400x350 frame at (100,50) with a
        // 300x200 dialog gives (150,125). A dialog larger than the frame gets a negative offset
        // and overhangs it.
        newDomainDlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        newDomainDlg.setSize(dlgSize);
        newDomainDlg.setModal(true);
        newDomainDlg.setVisible(true);
    }

    private void loadPreRegistration(boolean promptForDomain) {
        PreRegistrationDialog preRegistrationDialog = new PreRegistrationDialog(
                this, promptForDomain);

        Dimension dlgSize = preRegistrationDialog.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();

        preRegistrationDialog.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);

        preRegistrationDialog.setSize(dlgSize);
        preRegistrationDialog.setModal(true);
        preRegistrationDialog.setVisible(true);
    }

    protected void populateDomains() {
        JW.trace("Entering populateDomains");

        // Remove any existing items
        domainSelectBox.removeAllItems();

        // Retrieve the list of WiKIDDomains currently in the configuration
        List<WiKIDDomain> l = token.getTokenConfig().getDomains();

        // Sort the domains
        Collections.sort(l);

        // Iterate over the list and add each one to the combo box
        Iterator<WiKIDDomain> i = l.iterator();
        while (i.hasNext()) {
            WiKIDDomain domain = i.next();
            domainSelectBox.addItem(domain);
        }

        // A passcode can only be requested when there is at least one domain
        getPasscodeButton.setEnabled(token.getTokenConfig().getDomains().size() > 0);

        JW.trace("Leaving populateDomains");
    }

    private void setupMenuBar() {

        // Setup the file menu
        mainWinMenuBarFile.setText(Messages.getString("Main.File"));
        mainWinMenuBar.add(mainWinMenuBarFile);

        mainWinMenuBarExit.setText(Messages.getString("Main.Exit"));
        mainWinMenuBarExit
                .addActionListener(new mainWinMenuBarExit_ActionAdapter(this));
        mainWinMenuBarFile.add(mainWinMenuBarExit);

        // Setup the actions menu
        mainWinMenuBarActions.setText(Messages.getString("Main.Actions"));
        mainWinMenuBar.add(mainWinMenuBarActions);

        // Create new domain is only offered for non dedicated IDs
        mainWinMenuBarActionsCreate.setText(Messages
                .getString("Main.CreateNewDomain"));
        mainWinMenuBarActionsCreate
                .addActionListener(new mainWinMenuBarActionsCreate_ActionAdapter(
                        this));
        // The listener is attached either way, but only a non-dedicated ID gets the item in the
        // menu.
        if (!dedicated) {
            mainWinMenuBarActions.add(mainWinMenuBarActionsCreate);
        }

        mainWinMenuBarActionsPreReg.setText(Messages
                .getString("Main.PreRegDomain"));
        mainWinMenuBarActionsPreReg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a non-dedicated ID is prompted to enter the domain.
                loadPreRegistration(!dedicated);
            }
        });
        // This condition equals "not both dedicated and preRegRequired". The pre-registration item
        // is left out of the menu only when both flags are set.
        if ((dedicated && !preRegRequired) || (preRegRequired && !dedicated)
                || (!preRegRequired && !dedicated)) {
            mainWinMenuBarActions.add(mainWinMenuBarActionsPreReg);
        }

        mainWinMenuBarActionsDelete.setText(Messages
                .getString("Main.DeleteDomain"));
        mainWinMenuBarActionsDelete
                .addActionListener(new mainWinMenuBarActionsDelete_ActionAdapter(
                        this));
        mainWinMenuBarActions.add(mainWinMenuBarActionsDelete);

        // With a dedicated ID the delete action is hidden unless there is
        // more than one domain
        if (token.getTokenConfig().getDomains().size() <= 1 && dedicated)
            mainWinMenuBarActionsDelete.setVisible(false);

        mainWinMenuBarActionsPrefs.setText(Messages
                .getString("Main.SetPreferences"));
        mainWinMenuBarActionsPrefs
                .addActionListener(new mainWinMenuBarActionsPrefs_ActionAdapter(
                        this));
        mainWinMenuBarActions.add(mainWinMenuBarActionsPrefs);

        // Setup the help menu
        mainWinMenuBarHelp.setText(Messages.getString("Main.Help"));
        mainWinMenuBar.add(mainWinMenuBarHelp);

        mainWinMenuBarHelpAbout.setText(Messages.getString("Main.About"));
        mainWinMenuBarHelpAbout
                .addActionListener(new mainWinMenuBarHelpAbout_ActionAdapter(
                        this));
        mainWinMenuBarHelp.add(mainWinMenuBarHelpAbout);
    }

    private void setupMainWinAttributes() {
        // Closing is handled in processWindowEvent
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        // Disable resizability
        this.setResizable(false);

        // Set the window size
        this.setSize(new Dimension(400, 350));

        // Set the location
        this.setLocation(JW.centerOnScreen(this));

        // Set the title
        this.setTitle(Messages.getString("Main.WindowTitle"));

        // Install the menu bar
        this.setJMenuBar(mainWinMenuBar);
        setupMenuBar();

        // Finally, configure the root panel that the entire UI will be layered
        // onto
        mainWinRootPanel.setLayout(new GridBagLayout());
    }

    protected WiKIDToken getToken() {
        return token;
    }

    public void mainWinMenuBarExit_actionPerformed(ActionEvent e) {
        // Ends the JVM with status 0. The event is not read, which is why processWindowEvent can
        // pass null.
        System.exit(0);
    }

    public void mainWinMenuBarHelpAbout_actionPerformed(ActionEvent e) {
        AboutBoxDialog aboutDlg = new AboutBoxDialog(this);

        // Using the pack method is not enough to keep the about box
        // dialog
        // centered on the main window, so here we get the preferred size of the
        // dialog
        // and compare it to the size or our main window. Then using simple
        // algebra
        // we compute the x, y coordinate where the new dialog should be drawn
        // so
        // it will be centered.
        Dimension dlgSize = aboutDlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        aboutDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);

        aboutDlg.setModal(true);
        // pack() resizes the dialog after it was placed. The position still comes from the
        // preferred size measured above.
        aboutDlg.pack();

        aboutDlg.setVisible(true);
    }

    public void mainWinMenuBarToolsPrefs_actionPerformed(ActionEvent e) {
        // Create and display the Preferences dialog
        PreferencesDialog preferencesDlg = new PreferencesDialog(this);

        // Using the pack method is not enough to keep the preferences
        // dialog
        // centered on the main window, so here we get the preferred size of the
        // dialog
        // and compare it to the size or our main window. Then using simple
        // algebra
        // we compute the x, y coordinate where the new dialog should be drawn
        // so
        // it will be centered.
        Dimension dlgSize = preferencesDlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        preferencesDlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        preferencesDlg.setSize(dlgSize);
        preferencesDlg.setModal(true);
        preferencesDlg.setVisible(true);
    }

    public void mainWinMenuBarToolsDelete_actionPerformed(ActionEvent e) {
        // Nothing to delete when no domain is selected
        if (domainSelectBox.getSelectedItem() == null) {
            return;
        }
        String prompt = String.format(
                Messages.getString("Main.ConfirmDelete"),
                ((WiKIDDomain) domainSelectBox.getSelectedItem()).getName());
        JOptionPane popUp = new JOptionPane(prompt, JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_OPTION);
        JDialog dlg = popUp.createDialog(this,
                Messages.getString("Main.ConfirmDeleteTitle"));
        dlg.setVisible(true);

        // The value is not an Integer when the dialog was closed without a choice
        Object value = popUp.getValue();
        if (value instanceof Integer
                && ((Integer) value).intValue() == JOptionPane.YES_OPTION) {
            // Delete, then save, then repopulate. The combo box is rebuilt from the configuration,
            // so it reflects the domain just removed.
            token.getTokenConfig().deleteDomain(
                    (WiKIDDomain) domainSelectBox.getSelectedItem());
            token.save();
            populateDomains();
        }
    }

    public void mainWinMenuBarToolsCreate_actionPerformed(ActionEvent e) {
        NewDomainDialog newDomainDlg = new NewDomainDialog(this);

        Dimension dlgSize = newDomainDlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        newDomainDlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        newDomainDlg.setSize(dlgSize);
        newDomainDlg.setModal(true);
        newDomainDlg.setVisible(true);
    }

    public void getPasscodeButton_actionPerformed(ActionEvent e) {

        PassCodeDialog passCodeDlg = new PassCodeDialog(this);

        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();

        Dimension dlgSize = passCodeDlg.getPreferredSize();
        passCodeDlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        passCodeDlg.setSize(dlgSize);

        // The dialog is modal, so it has to be placed before it is shown
        passCodeDlg.setModal(true);
        passCodeDlg.setVisible(true);

    }

    protected void processWindowEvent(WindowEvent e) {
        // The superclass runs first so registered window listeners still see the event before the
        // JVM exits.
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Trap the Close Window event and treat it the same as we would
            // if the user clicked on the Exit menu item.
            mainWinMenuBarExit_actionPerformed(null);
        }
    }

    // Define all the classes we need to bind the menu and control
    // events back to the appropriate actions we want to take

    class mainWinMenuBarExit_ActionAdapter implements ActionListener {
        Main adaptee;

        mainWinMenuBarExit_ActionAdapter(Main adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.mainWinMenuBarExit_actionPerformed(e);
        }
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

    class mainWinMenuBarActionsDelete_ActionAdapter implements ActionListener {
        Main adaptee;

        mainWinMenuBarActionsDelete_ActionAdapter(Main adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.mainWinMenuBarToolsDelete_actionPerformed(e);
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

    class getPassCodeButton_actionAdapter implements ActionListener {
        Main adaptee;

        getPassCodeButton_actionAdapter(Main adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.getPasscodeButton_actionPerformed(e);
        }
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

    /**
     * Returns null when the combo box is empty or nothing is selected.
     */
    protected WiKIDDomain getSelectedDomain() {
        return (WiKIDDomain) domainSelectBox.getSelectedItem();
    }
}
