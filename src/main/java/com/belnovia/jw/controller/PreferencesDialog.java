/*
 * Edits the owner token's configuration: which registered domain, if any, is the jump-to-PIN
 * domain, and the proxy settings with an optional login. The constructor fills every field from
 * the token configuration. Choosing a domain in the combo box writes and saves the configuration
 * at once, while the proxy fields are only written back when OK is pressed, which saves the token,
 * calls applyProxySettings on the parent and brings the parent to the front. Closing the window
 * disposes the dialog without writing the proxy fields.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PreferencesDialog extends JDialog {
  private final JComboBox domainSelectBox = new JComboBox();

  private final JPanel prefTopTopPanel = new JPanel();
  private final JLabel jumpToPin = new JLabel();

  private final JPanel prefTopPanel = new JPanel();
  private final JPanel prefUpperMiddlePanel = new JPanel();
  private final JPanel prefMiddlePanel = new JPanel();
  private final JPanel credentialsPanel = new JPanel();
  private final JPanel prefBottomPanel = new JPanel();

  private final JLabel useProxyPrompt = new JLabel();
  private final JCheckBox useProxyCheckBox = new JCheckBox();

  private final JLabel proxyTypePrompt = new JLabel();
  private final ButtonGroup typeGroup = new ButtonGroup();
  private final JRadioButton typeHttp = new JRadioButton();
  private final JRadioButton typeSocks = new JRadioButton();
  private final JRadioButton typeSystem = new JRadioButton();

  private final JLabel proxyHostPrompt = new JLabel();
  private final JTextField proxyHostField = new JTextField();
  private final JLabel proxyPortPrompt = new JLabel();
  private final JTextField proxyPortField = new JTextField();
  private final JCheckBox useCreds = new JCheckBox();

  private final JLabel usernameLabel = new JLabel();
  private final JTextField username = new JTextField();
  private final JLabel passwordLabel = new JLabel();
  private final JPasswordField password = new JPasswordField();
  private final JButton oKButton = new JButton(Messages.getString("Dialog.OK"));

  /**
   * The owning frame must be a Main; the constructor casts it, and any other Frame raises
   * ClassCastException.
   */
  private Main parent;

  public PreferencesDialog(Frame parent) throws HeadlessException {
    super(parent);
    this.parent = (Main) parent;

    // Six rows of one column, filled by the six panels added at the end of the constructor in that
    // order.
    setLayout(new GridLayout(6, 1));

    setTitle(Messages.getString("PreferencesDialog.PrefDialogTitle"));

    jumpToPin.setText(Messages.getString("PreferencesDialog.JumpToPin"));
    prefTopTopPanel.add(jumpToPin);
    // Filled before the listener below is attached, so the items and selection set during this
    // first fill do not reach it and trigger a save.
    populateDomains();
    domainSelectBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // update the config
        Object jtd = domainSelectBox.getItemAt(domainSelectBox.getSelectedIndex());
        TokenConfiguration config = ((Main) parent).getToken().getTokenConfig();

        if (jtd instanceof WiKIDDomain) {
          config.setJumpToPinDomain(((WiKIDDomain) jtd).getServerCode());
        } else {
          config.setJumpToPinDomain("");
        }
        ((Main) parent).getToken().save();
      }
    });
    prefTopTopPanel.add(domainSelectBox);
    prefTopTopPanel.setBorder(BorderFactory.createEtchedBorder());

    // Top panel
    useProxyPrompt.setText(Messages.getString("PreferencesDialog.UseProxyPrompt"));
    prefTopPanel.add(useProxyPrompt);
    prefTopPanel.add(useProxyCheckBox);
    useProxyCheckBox.setSelected(this.parent.getToken().getTokenConfig().isProxyEnabled());

    // Top middle panel
    proxyTypePrompt.setText(Messages.getString("PreferencesDialog.ProxyTypePrompt"));
    typeHttp.setText(Messages.getString("PreferencesDialog.ProxyTypeHttp"));
    typeSocks.setText(Messages.getString("PreferencesDialog.ProxyTypeSocks"));
    typeSystem.setText(Messages.getString("PreferencesDialog.ProxyTypeSystem"));
    typeGroup.add(typeHttp);
    typeGroup.add(typeSocks);
    typeGroup.add(typeSystem);
    prefUpperMiddlePanel.add(proxyTypePrompt);
    prefUpperMiddlePanel.add(typeHttp);
    prefUpperMiddlePanel.add(typeSocks);
    prefUpperMiddlePanel.add(typeSystem);

    // Restore the proxy preferences.
    Proxy.Type pType = this.parent.getToken().getTokenConfig().getProxyType();
    // SOCKS and HTTP select their own buttons; a null type or any other type, including DIRECT,
    // selects the system option, so exactly one button starts selected.
    if (pType != null && pType.equals(Proxy.Type.SOCKS)) {
      typeSocks.setSelected(true);
    } else if (pType != null && pType.equals(Proxy.Type.HTTP)) {
      typeHttp.setSelected(true);
    } else {
      typeSystem.setSelected(true);
    }

    prefUpperMiddlePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));

    // Middle panel
    proxyHostPrompt.setText(Messages.getString("PreferencesDialog.ProxyHostPrompt"));
    prefMiddlePanel.add(proxyHostPrompt);

    proxyHostField.setText(this.parent.getToken().getTokenConfig().getProxyHost());
    proxyHostField.setColumns(30);
    proxyHostPrompt.setLabelFor(proxyHostField);
    prefMiddlePanel.add(proxyHostField);

    proxyPortPrompt.setText(Messages.getString("PreferencesDialog.ProxyPortPrompt"));
    prefMiddlePanel.add(proxyPortPrompt);

    proxyPortField.setText(this.parent.getToken().getTokenConfig().getProxyPort());
    proxyPortField.setColumns(5);
    proxyPortPrompt.setLabelFor(proxyPortField);
    prefMiddlePanel.add(proxyPortField);

    // Proxy credentials
    useCreds.setText(Messages.getString("use.proxy.login")); //$NON-NLS-1$
    useCreds.setSelected(this.parent.getToken().getTokenConfig().isProxyCredsEnabled());

    usernameLabel.setText(Messages.getString("user")); //$NON-NLS-1$
    username.setText(this.parent.getToken().getTokenConfig().getProxyUser());
    username.setColumns(12);
    passwordLabel.setText(Messages.getString("pass")); //$NON-NLS-1$
    password.setText(this.parent.getToken().getTokenConfig().getProxyPass());
    password.setColumns(12);

    credentialsPanel.add(useCreds);
    credentialsPanel.add(usernameLabel);
    credentialsPanel.add(username);
    credentialsPanel.add(passwordLabel);
    credentialsPanel.add(password);

    // Bottom panel
    oKButton.setEnabled(true);
    oKButton.addActionListener(new oKButton_actionAdapter(this));
    prefBottomPanel.add(oKButton);

    add(prefTopTopPanel);
    add(prefTopPanel);
    add(prefUpperMiddlePanel);
    add(prefMiddlePanel);
    add(credentialsPanel);
    add(prefBottomPanel);

    getRootPane().setDefaultButton(oKButton);

    pack();
    setVisible(true);
  }

  /**
   * Scan through the token and re-populate the domain select box based on its contents.
   */
  protected void populateDomains() {
    JW.trace("Entering preferences populateDomains");

    // The list from getDomains() is sorted in place by Collections.sort using the domains' natural
    // ordering and added after the Disabled entry. The domain whose server code equals the stored
    // jump-to-PIN code is selected; if none matches, the Disabled entry, selected automatically as
    // the first item added, stays selected.
    domainSelectBox.removeAllItems();
    domainSelectBox.addItem("-- Disabled --");
    TokenConfiguration config = parent.getToken().getTokenConfig();
    List<WiKIDDomain> l = config.getDomains();
    Collections.sort(l);
    for (Iterator<WiKIDDomain> i = l.iterator(); i.hasNext();) {
      WiKIDDomain domain = i.next();
      domainSelectBox.addItem(domain);
      if (config.getJumpToPinDomain() != null && domain.getServerCode().equals(config.getJumpToPinDomain())) {
        domainSelectBox.setSelectedItem(domain);
      }
    }

    JW.trace("Leaving preferences populateDomains");
  }

  private void oKButton_actionPerformed(ActionEvent e) {
    // Host, port, user and password are stored trimmed, so surrounding spaces are dropped; the
    // port is kept as text.
    parent.getToken().getTokenConfig().setProxyEnabled(useProxyCheckBox.isSelected());
    parent.getToken().getTokenConfig().setProxyHost(proxyHostField.getText().trim());
    parent.getToken().getTokenConfig().setProxyPort(proxyPortField.getText().trim());

    parent.getToken().getTokenConfig().setProxyCredsEnabled(useCreds.isSelected());
    parent.getToken().getTokenConfig().setProxyUser(username.getText().trim());
    parent.getToken().getTokenConfig().setProxyPass(new String(password.getPassword()).trim());

    // The system option maps to Proxy.Type.DIRECT; the null start value remains only if no radio
    // button is selected.
    Proxy.Type type = null;
    if (typeHttp.isSelected()) {
      type = Proxy.Type.HTTP;
    } else if (typeSocks.isSelected()) {
      type = Proxy.Type.SOCKS;
    } else if (typeSystem.isSelected()) {
      type = Proxy.Type.DIRECT;
    }
    parent.getToken().getTokenConfig().setProxyType(type);

    // The configuration is saved before applyProxySettings runs on the parent; then this dialog
    // hides, the parent is shown in front and this dialog is disposed.
    parent.getToken().save();
    parent.applyProxySettings();

    setVisible(false);
    removeAll();
    parent.setVisible(true);
    parent.toFront();
    dispose();
  }

  /**
   * The close button only disposes the dialog, so proxy changes not confirmed with OK are dropped,
   * while a jump-to-PIN choice was already saved when it was made.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }

    super.processWindowEvent(e);
  }

  void cancel() {
    dispose();
  }

  /**
   * Routes OK clicks to oKButton_actionPerformed.
   */
  class oKButton_actionAdapter implements ActionListener {
    PreferencesDialog adaptee;

    oKButton_actionAdapter(PreferencesDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.oKButton_actionPerformed(e);
    }
  }

}
