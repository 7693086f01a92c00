/*
 * Collects a registration code, an optional domain code and a PIN typed twice, then pre-registers
 * a domain on the owner's token on a background thread. Caret events on the two PIN fields decide
 * whether Continue is enabled, and Continue hands the entered values to a ConnectionThreader and
 * starts it. The worker fetches the server key and domain configuration through the token, refuses
 * a server code the token already holds, and calls preRegister, posting UI changes back through
 * SwingUtilities.invokeLater. On success registrationComplete refreshes and shows the owner, then
 * disposes the dialog; Cancel and the close button dispose it, or exit the program.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.jw.PINField;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class PreRegistrationDialog extends JDialog {

  private final NumericField domainField = new NumericField();
  private final JTextField codeField = new JTextField();
  /**
   * Starts as blank spaces rather than empty so the label has a text height when pack() lays out
   * the dialog, leaving room for the status and error messages set later.
   */
  private final JLabel statusText = new JLabel("       ");

  /**
   * This is the Continue button placed in the bottom panel: PIN validation enables it and its
   * action starts the registration thread.
   */
  private final JButton configContinueButton = new JButton(Messages.getString("Dialog.Continue"));
  private final JButton pinContinueButton = new JButton(Messages.getString("Dialog.Continue"));

  private final PINField pinField = new PINField();
  private final PINField pinField2 = new PINField();

  /**
   * Starts with the defaultMinPin property value and is rewritten from the worker thread with
   * domain.getMinPIN() once the server's domain configuration arrives.
   */
  private JLabel minPinSize; // Tells the user the minimum PIN size.

  private Main owner;
  /**
   * Null until registrationComplete stores the newly registered domain.
   */
  private WiKIDDomain domain;

  // control flow variables
  private boolean promptForDomain;

  /**
   * @throws HeadlessException
   */
  public PreRegistrationDialog(Main owner, boolean promptForDomain) throws HeadlessException {
    super(owner);
    
    // When false the domain code row is left out of the form and the server code comes from the
    // dedicatedDomainCode property when Continue is pressed.
    this.promptForDomain = promptForDomain;
    
    JW.trace("Creating Pre-registration Window");

    this.owner = owner;

    setLayout(new GridBagLayout());

    setTitle(Messages.getString("token.registration"));

    JLabel promptText = new JLabel();
    promptText.setText(Messages.getString("registration"));

    JTextArea advice = new JTextArea(2, 40);
    advice.setEnabled(false);
    advice.setFocusable(false);
    advice.setDisabledTextColor(Color.BLACK);
    advice.setOpaque(false);
    advice.setLineWrap(true);
    advice.setWrapStyleWord(true);
    advice.setMargin(new Insets(5, 12, 5, 12));
    advice.setText(Messages.getString("enter.the.registration.code.and.select.your.personal.identification.number.pin"));

    // If the classpath lookup finds no resource, the URL constructor throws NullPointerException
    // and the same path is tried as a file name; a NullPointerException there is ignored and the
    // label shows no icon.
    try {
      promptText.setIcon(new ImageIcon(getClass().getResource(Main.ICON_PATH)));
    } catch (NullPointerException npe) {
      try {
        promptText.setIcon(new ImageIcon(Main.ICON_PATH));
      } catch (NullPointerException e) {
        // Could not load the icon, no worries
      }
    }

    GridBagConstraints gbc = new GridBagConstraints();

    JPanel newDomainTopPanel = new JPanel();
    newDomainTopPanel.add(promptText);

    JPanel newDomainAdvicePanel = new JPanel();
    newDomainAdvicePanel.add(advice);
    
    JPanel newDomainMiddlePanel = new JPanel();
    newDomainMiddlePanel.setLayout(new GridBagLayout());
    newDomainMiddlePanel.setBorder(new LineBorder(Color.GRAY, 1, true));

    // Domain field components
    JLabel domainPrompt = new JLabel();
    domainPrompt.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePrompt") + ":");

    domainField.setText("");
    // Caps the domain code at 12 characters; the two PIN fields below use the same limit.
    domainField.setMaxLength(12);
    domainField.setColumns(12);

    // Registration code components
    JLabel codePrompt = new JLabel();
    codePrompt.setText(Messages.getString("registration.code") + ":");

    codeField.setText("");
    codeField.setColumns(25);

    // PIN component
    JLabel pinPromptText = new JLabel();
    pinPromptText.setText(Messages.getString("enter.your.pin.in.the.fields.below"));

    JLabel pinPrompt = new JLabel();
    pinPrompt.setText(Messages.getString("pin"));

    pinField.setText("");
    pinField.setMaxLength(12);
    pinField.setColumns(12);
    // Both PIN fields get a handler that calls the same method, so typing in either one re-runs
    // the match and length check that gates Continue.
    pinField.addCaretListener(new PINField_Adapter(this));

    JLabel pinPrompt2 = new JLabel();
    pinPrompt2.setText(Messages.getString("verify.pin"));

    pinField2.setText("");
    pinField2.setMaxLength(12);
    pinField2.setColumns(12);
    pinField2.addCaretListener(new PINField_Adapter(this));

    // The domain row is only added when the user must type the domain code; otherwise the panel
    // starts with the registration code row.
    if (promptForDomain) {
      gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.EAST;
      // RELATIVE makes the label the next-to-last cell and the following REMAINDER field ends the
      // row, giving one label and field pair per row.
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      newDomainMiddlePanel.add(domainPrompt, gbc);
      gbc = new GridBagConstraints();
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.anchor = GridBagConstraints.WEST;
      newDomainMiddlePanel.add(domainField, gbc);
    }

    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    newDomainMiddlePanel.add(codePrompt, gbc);
    gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    newDomainMiddlePanel.add(codeField, gbc);

    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    newDomainMiddlePanel.add(pinPrompt, gbc);
    gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    newDomainMiddlePanel.add(pinField, gbc);

    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    newDomainMiddlePanel.add(pinPrompt2, gbc);
    gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    newDomainMiddlePanel.add(pinField2, gbc);

    // Tell user what the minimum PIN size is
    minPinSize = new JLabel(MessageFormat.format(Messages.getString("minimum.pin.length"), JW.getJwProperties().getProperty("defaultMinPin")));
    // Reuses the last REMAINDER constraints, so the minimum-length hint sits on its own row under
    // the verify field.
    newDomainMiddlePanel.add(minPinSize, gbc);

    JPanel newDomainStatusPanel = new JPanel();
    newDomainStatusPanel.add(statusText);

    // Stays disabled until PINField_valueChanged sees two matching PINs of sufficient length.
    configContinueButton.setEnabled(false);
    configContinueButton.addActionListener(new step_1_continueButton_actionAdapter(this));
    JPanel newDomainBottomPanel = new JPanel();
    newDomainBottomPanel.add(configContinueButton);

    JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));
    cancelButton.addActionListener(new cancelButton_actionAdapter(this));
    newDomainBottomPanel.add(cancelButton);

    gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(newDomainTopPanel, gbc);
    add(newDomainAdvicePanel, gbc);
    gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.ipadx = 15;
    gbc.ipady = 10;
    add(newDomainMiddlePanel, gbc);
    JPanel newDomainKeyPadPanel = new JPanel();

    add(newDomainKeyPadPanel, gbc);

    add(newDomainStatusPanel, gbc);

    add(newDomainBottomPanel, gbc);

    // Lets Enter trigger Continue, but only while the button is enabled.
    getRootPane().setDefaultButton(configContinueButton);

    domain = null;

    setVisible(true);
    pack();

  }

  /**
   * Every event dispatched to the dialog itself goes on to the usual handling, so the window close
   * button reaches processWindowEvent below.
   */
  protected void processEvent(AWTEvent e) {
    super.processEvent(e);
  }

  /**
   * Listens for caret events on the registration code field.
   * 
   * @param e
   *          The caret event
   */
  private void codeField_valueChanged(CaretEvent e) {
    if (codeField.getText().length() == 12) {
      configContinueButton.setEnabled(true);
    } else {
      configContinueButton.setEnabled(false);
    }
  }

  /**
   * Listens for caret events on the two PIN fields.
   * 
   * @param e
   *          The caret event
   */
  private void PINField_valueChanged(CaretEvent e) {
    // Mismatched PINs show PINsDontMatch and disable Continue; matching PINs shorter than the
    // minimum show PINTooShort and disable it; matching PINs at or above the minimum clear the
    // status and enable it. With defaultMinPin unset the minimum is 4, so 123 and 123 is too short
    // while 1234 and 1234 enables Continue; two empty fields count as matching but too short.
    boolean enabled = true;

    // check the pin fields
    if (!(new String(pinField.getPassword())).equals(new String(pinField2.getPassword()))) {
      statusText.setText(Messages.getString("NewDomainDialog.PINsDontMatch"));
      enabled = false;
    } else {
      // unencrypted minimum pin size
      int defaultMinPin = (JW.getJwProperties().getProperty("defaultMinPin") == null) ? 4 : Integer.parseInt(JW.getJwProperties().getProperty("defaultMinPin"));
      if (pinField.getPassword().length >= defaultMinPin) { // make sure that the length of the proposed password is greater than or equal to the
                                                            // minimum length. If not, we don't want it.
        statusText.setText("   ");
        if (pinField.getPassword().length >= defaultMinPin && new String(pinField.getPassword()).equals(new String(pinField2.getPassword()))) {
          enabled = true;
        }
      } else {
        statusText.setText(Messages.getString("NewDomainDialog.PINTooShort"));
        enabled = false;
      }
    }
    configContinueButton.setEnabled(enabled);
  }

  /**
   * Adapter to carry out the initialization actions.
   * 
   * @param e
   *          The ActionEvent fired by the button.
   */
  private void step_1_continueButton_actionPerformed(ActionEvent e) {
    // Disabled first so a second click cannot start another worker while this one runs; a later
    // caret event in either PIN field runs PINField_valueChanged and can enable it again.
    configContinueButton.setEnabled(false);
    WiKIDToken token = owner.getToken();

    String servercode = null;
    // The typed domain code is trimmed; for a dedicated setup the code is read from the
    // dedicatedDomainCode property instead.
    if (promptForDomain) {
      servercode = domainField.getText().trim();
    } else {
      servercode = JW.getJwProperties().getProperty("dedicatedDomainCode");
    }

    ConnectionThreader ct = new ConnectionThreader();
    ct.setCallbackHandler(this);
    ct.setToken(token);
    ct.setServercode(servercode);
    // The PIN goes over as the char array from getPassword, and the worker later passes it to
    // token.preRegister.
    ct.setPin(pinField.getPassword());
    ct.setPreRegCode(codeField.getText().trim());
    ct.setOperation(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
    ct.setStatusText(statusText);
    // Runs off the event dispatch thread so the network exchanges do not freeze the dialog; the
    // worker posts its UI changes back with invokeLater.
    Thread t = new Thread(ct);
    t.start();
  }

  /**
   * Reached through invokeLater from the worker, so it runs on the event dispatch thread. The
   * owner's domain list is repopulated before the owner is shown so the new domain appears,
   * resetUI runs while this dialog is already hidden, and dispose comes last.
   */
  private void registrationComplete(WiKIDDomain domain) {
    this.domain = domain;
    owner.populateDomains();
    this.setVisible(false);
    this.removeAll();
    owner.resetUI();
    owner.setVisible(true);
    owner.toFront();
    dispose();
  }

  private void registrationFailed() {
  }

  /**
   * With one or more domains registered the dialog simply closes; with none, a dedicated owner
   * ends the whole program with exit status 0, and otherwise the dialog still closes.
   */
  private void cancelButton_actionPerformed(ActionEvent e) {

    // Only cancel if there is at least one domain registered to fall back on
    if (owner.getToken().getTokenConfig().getDomains().size() > 0) {
      cancel();
    } else {
      // For dedicated tokens, EXIT instead of canceling completely
      if (owner.dedicated) {
        System.exit(0);
      }

      cancel();
    }
  }

  /**
   * The close button disposes the dialog without the dedicated-token exit check that Cancel makes;
   * the event is then passed on to the default handling.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }

    super.processWindowEvent(e);
  }

  /**
   * Every close path ends here and nothing entered in the form is kept.
   */
  void cancel() {
    dispose();
  }

  /***************************************************************************
   * Event adapter classes
   **************************************************************************/

  class PINField_Adapter implements CaretListener {
    /**
     * Forwards caret events to the dialog's private handler; one instance is attached to each PIN
     * field.
     */
    PreRegistrationDialog adaptee;

    PINField_Adapter(PreRegistrationDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void caretUpdate(CaretEvent e) {
      adaptee.PINField_valueChanged(e);
    }
  }

  /**
   * Routes Continue clicks to step_1_continueButton_actionPerformed.
   */
  class step_1_continueButton_actionAdapter implements ActionListener {
    PreRegistrationDialog adaptee;

    step_1_continueButton_actionAdapter(PreRegistrationDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.step_1_continueButton_actionPerformed(e);
    }
  }

  /**
   * Routes Cancel clicks to cancelButton_actionPerformed.
   */
  class cancelButton_actionAdapter implements ActionListener {
    PreRegistrationDialog adaptee;

    cancelButton_actionAdapter(PreRegistrationDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  /**
   * Runnable that carries out the pre-registration of a domain in the background.
   * 
   * To start, create a new instance of the runnable, set some parameters and start the thread.
   * 
   * The progress and the outcome of the operation are shown on the statusText label.
   */
  class ConnectionThreader implements Runnable {
    /**
     * Operation codes for setOperation; the dialog passes DOMAIN_CONFIG_OPERATION.
     */
    static final int DOMAIN_CONFIG_OPERATION = 0;
    static final int DOMAIN_PIN_OPERATION = 1;
    static final int DOMAIN_PASSCODE_OPERATION = 2;

    /**
     * Set to true at the start and at the end of run, whether registration succeeds, is refused or
     * throws.
     */
    boolean started = false;
    boolean finished = false;

    int operation = -1;

    /**
     * Holds the configuration returned by getPreRegDomainConfig; setDomain also fills servercode
     * from it.
     */
    WiKIDDomain domain;
    WiKIDToken token;
    String servercode;
    char[] pin;
    String regcode;
    char[] passcode;
    String preRegCode;
    // JLabel to show the status text on
    JLabel statusText;

    /**
     * The dialog whose registrationComplete and registrationFailed are invoked with the outcome.
     */
    private PreRegistrationDialog callbackHandler;

    public ConnectionThreader() {

    }

    /**
     * Status changes go through invokeLater because this runs on its own thread rather than the
     * event dispatch thread.
     */
    public void run() {
      started = true;
      SwingUtilities.invokeLater(() -> statusText.setText(Messages.getString("NewDomainDialog.Connecting")));
      // Stays two spaces on success, so a completed registration ends by clearing the Connecting
      // text.
      String message = "  ";
      try {
        byte[] serverPubKey;

        JW.trace("Started comm thread for domain config..");

        JW.trace("Exchanging public keys for pre-registration");

        // Get the server's public key
        serverPubKey = token.getServerKey(servercode);

        JW.trace("Received server key for domain " + servercode);

        // A null result means the server supplied no configuration, which is handled below with
        // the could-not-get-configuration message.
        domain = token.getPreRegDomainConfig(servercode, preRegCode, serverPubKey);

        // check for the existing domain
        WiKIDDomain existingDomain = (domain == null) ? null : token.getTokenConfig().getDomainByCode(domain.getServerCode());
        if (existingDomain != null) {
          // this domain already exists with the same servercode
          message = Messages.getString("NewDomainDialog.DomainExists") + " (" + existingDomain.getName() + ")";
          callbackHandler.registrationFailed();
        } else {
          if (domain != null) {

            // Replaces the startup hint with the minimum PIN length the domain reports.
            SwingUtilities.invokeLater(() -> minPinSize.setText(MessageFormat.format(Messages.getString("minimum.pin.length"), domain.getMinPIN())));

            // A result of 0 means success; any other value is shown in a message box together with
            // token.message, and the status line is then cleared by the final update below.
            int result = token.preRegister(domain, preRegCode, this.pin);

            if (result == 0) {
              SwingUtilities.invokeLater(() -> callbackHandler.registrationComplete(domain));
            } else {
              SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(owner, token.message + " (" + result + ")"));
            }

          } else {
            // domain was null..
            message = Messages.getString("could.not.get.configuration.data.from.server");
            callbackHandler.registrationFailed();
          }

        }

      } catch (Exception e) {

        // The exception's message becomes the status text; messages starting with either of the
        // two prefixes below are replaced by localized texts formatted with the server code, and
        // other messages are shown as they are.
        message = e.getMessage();

        // check for two special cases
        if (message != null && message.startsWith("Could not connect to servercode:")) {
          message = String.format(Messages.getString("NewDomainDialog.CouldNotConnect"), servercode);
        } else if (message != null && message.startsWith("Invalid Server Response")) {
          message = String.format(Messages.getString("NewDomainDialog.InvalidResponse"), servercode);
        }
      }
      // Set on every path, including after an exception.
      finished = true;
      final String shown = message;
      SwingUtilities.invokeLater(() -> statusText.setText(shown));

    }

    public boolean isStarted() {
      return started;
    }

    public boolean isFinished() {
      return finished;
    }

    /**
     * @param operation
     *          The operation to set.
     */
    public void setOperation(int operation) {
      this.operation = operation;
    }

    /**
     * @return Returns the domain.
     */
    public WiKIDDomain getDomain() {
      return domain;
    }

    /**
     * @param domain
     *          The domain to set.
     */
    public void setDomain(WiKIDDomain domain) {
      // Needs a non-null domain, since its server code is read at once; a later setServercode call
      // overrides that value.
      this.domain = domain;
      servercode = domain.getServerCode();
    }

    /**
     * @return Returns the token.
     */
    public WiKIDToken getToken() {
      return token;
    }

    /**
     * @param token
     *          The token to set.
     */
    public void setToken(WiKIDToken token) {
      this.token = token;
    }

    /**
     * @return Returns the servercode.
     */
    public String getServercode() {
      return servercode;
    }

    /**
     * @param servercode
     *          The servercode to set.
     */
    public void setServercode(String servercode) {
      this.servercode = servercode;
    }

    /**
     * @return Returns the pin.
     */
    public char[] getPin() {
      return pin;
    }

    /**
     * @param pin
     *          The pin to set.
     */
    public void setPin(char[] pin) {
      this.pin = pin;
    }

    /**
     * @return Returns the regcode.
     */
    public String getRegcode() {
      return regcode;
    }

    /**
     * @param regcode
     *          The regcode to set.
     */
    public void setRegcode(String regcode) {
      this.regcode = regcode;
    }

    /**
     * @return Returns the passcode.
     */
    public char[] getPasscode() {
      return passcode;
    }

    /**
     * @param passcode
     *          The passcode to set.
     */
    public void setPasscode(char[] passcode) {
      this.passcode = passcode;
    }

    /**
     * @param statusText
     *          The statusText to set.
     */
    public void setStatusText(JLabel statusText) {
      this.statusText = statusText;
    }

    public void setCallbackHandler(PreRegistrationDialog preRegistrationDialog) {
      callbackHandler = preRegistrationDialog;
    }

    public void setPreRegCode(String preRegCode) {
      this.preRegCode = preRegCode;
    }

  }

}
