package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.client.wComms;
import com.belnovia.jw.BrowserLauncher;
import com.belnovia.jw.Messages;
import com.belnovia.jw.PINField;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Two-stage dialog. It first asks for the PIN. Once a passcode comes back, it swaps in a read-only
 * passcode field, copies the code and counts down the domain's PIN lifetime before returning to
 * the main window.
 */
@SuppressWarnings({"serial","synthetic-access"})
public class PassCodeDialog extends JDialog {

  /**
   * <p>
   * Graphical components for the layout of the dialog.
   * <p>
   */

  private final JPanel passCodeTopPanel = new JPanel();

  private final JPanel passCodeMiddlePanel = new JPanel();

  private final JPanel passCodeStatusPanel = new JPanel();

  private final JPanel passCodeBottomPanel = new JPanel();

  private final JLabel promptText = new JLabel();

  private final JLabel pinPrompt = new JLabel();
  
  private final PINField pinField = new PINField();

  private final JLabel statusText = new JLabel();

  private final JButton pinContinueButton = new JButton(Messages.getString("Dialog.Continue"));

  private final JButton passCodeContinueButton = new JButton(Messages.getString("Dialog.Continue"));

  private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));

  /**
   * <p>
   * Parent of the dialog.
   * <p>
   */
  private Main owner;
  
  /**
   * <p>
   * Domain for this interaction.
   * <p>
   */
  private WiKIDDomain domain;

  /**
   * <p>
   * Constructor for the dialog, the parent must be the JW main window.
   * <p>
   * 
   * @param owner
   *          Main form of the application.
   */
  public PassCodeDialog(final Main owner) throws HeadlessException {
    // The owner must be the Main window. The domain is read from its selection once here, so later
    // changes to the selection do not affect this dialog.
    super(owner);

    /*
     * Point to the caller
     */
    this.owner = owner;
    
    /*
     * Convenience copy 
     */
    this.domain = this.owner.getSelectedDomain();

    /*
     * Create a four by one grid for layout.
     */
    setLayout(new GridLayout(4, 1));

    /*
     * Set the dialog title.
     */
    this.setTitle(Messages.getString("PassCodeDialog.PassCodeDialogTitle"));

    /*
     * Setup the title and top prompt text.
     */
    this.promptText.setText(String.format(Messages.getString("PassCodeDialog.PassCodeDialogPinPromptText"),domain.getName()));
    // ImageIcon with a null URL throws, so the dialog cannot be built if this image is absent from
    // the classpath.
    this.promptText.setIcon(new ImageIcon(getClass().getResource(Main.ICON_PATH)));
    this.passCodeTopPanel.add(promptText);

    /*
     * Set up PIN prompt
     */
    this.pinPrompt.setText(Messages.getString("PassCodeDialog.PassCodeDialogPinPrompt"));
    this.passCodeMiddlePanel.add(pinPrompt);

    /*
     * Set up PIN field
     */
    this.pinField.setText(""); 
    // PIN input is capped at 25 characters; the field is sized for 12 columns.
    this.pinField.setMaxLength(25);
    this.pinField.setColumns(12);
    this.passCodeMiddlePanel.add(pinField);
    
    /*
     * Setup the status text area
     */
    this.passCodeStatusPanel.add(this.statusText);
    
    /*
     * Setup the continue button
     */
    this.pinContinueButton.setEnabled(true);
    this.pinContinueButton.addActionListener(new step_1_continueButton_actionAdapter(this));
    this.passCodeBottomPanel.add(pinContinueButton);

    /*
     * Set up the cancel button.
     */
    this.cancelButton.addActionListener(new cancelButton_actionAdapter(this));
    this.passCodeBottomPanel.add(cancelButton);
    
    this.add(this.passCodeTopPanel);
    this.add(this.passCodeMiddlePanel);
    this.add(this.passCodeStatusPanel);
    this.add(this.passCodeBottomPanel);
    // Enter submits the PIN. The passcode mode later replaces this with passCodeContinueButton.
    this.getRootPane().setDefaultButton(pinContinueButton);

    // super(owner) creates a non-modal dialog, so the constructor returns as soon as the dialog is
    // shown.
    this.setVisible(true);
  }

  /**
   * Once the user has filled in the PIN and clicks
   * continue, start a thread to obtain a passcode.
   * 
   * @param e
   *          ActionEvent
   */
  private void step_1_continueButton_actionPerformed(final ActionEvent e) {
    // Disabled until this request ends, so a second click cannot start another.
    this.pinContinueButton.setEnabled(false);
    WiKIDToken token = this.owner.getToken();
    /*
     * Create the connection thread, and register
     * that it's this form that should receive callback notifications.
     */
    ConnectionThreader ct = new ConnectionThreader();
    // This dialog receives passCodeOperationComplete from the worker thread.
    ct.setCallbackHandler(this);
    ct.setToken(token);
    ct.setDomain(this.domain);
    ct.setServercode(this.domain.getServerCode());
    ct.setPin(pinField.getPassword());
    ct.setOperation(ConnectionThreader.DOMAIN_PASSCODE_OPERATION);
    ct.setStatusText(statusText);
    // The server round trip runs on its own thread so the event thread is not held while waiting.
    Thread t = new Thread(ct);

    t.start();
  }

  /**
   * <p>
   * Go back to the main window.
   * <p>
   * 
   * @param e
   *          ActionEvent
   */
  private void step_2_continueButton_actionPerformed(final ActionEvent e) {
    // Reached from passCodeContinueButton and also from the timer thread when the PIN lifetime
    // runs out.
    this.setVisible(false);
    this.removeAll();

    owner.setVisible(true);
    owner.toFront();
    this.dispose();
  }
  
  /**
   * <p>
   * Passcode generation has completed, or possibly failed.
   * </p>
   * 
   * @param passcode
   *          The passcode generated or "failed", if passcode generation failed.
   *          
   */
  private void passCodeOperationComplete(final String passcode) {
    this.dialogSetPassCodeMode(passcode);
  }

  
  /**
   * <p>
   * Set the dialog into a passcode mode, where it displays the passcode and
   * perhaps opens the domain's registered URL.
   * <p>
   * 
   * @param passCode
   *          Passcode or "failed", if passcode generation failed.
   * 
   */
  private void dialogSetPassCodeMode(final String passCode) {
    
    // Rebuilds the layout for passcode mode. The PIN prompt, PIN field and cancel button are
    // removed, and a passcode field and the second continue button take their place.
    this.setLayout(new GridLayout(4, 1));
    
    this.promptText.setLayout(new FlowLayout());
    this.promptText.setText(String.format(Messages.getString("PassCodeDialog.PassCodeSucceed"),domain.getName()));
    this.passCodeMiddlePanel.setLayout(new FlowLayout());
    this.passCodeMiddlePanel.remove(pinPrompt);
    this.passCodeMiddlePanel.remove(pinField);
    this.passCodeBottomPanel.remove(cancelButton);
    JTextField passCodeField = new JTextField();
    this.passCodeMiddlePanel.add(passCodeField);
    this.passCodeBottomPanel.remove(pinContinueButton);
    // Index 0 puts the continue button first in the bottom panel.
    this.passCodeBottomPanel.add(passCodeContinueButton, 0);
    this.passCodeContinueButton.setEnabled(true);
    this.passCodeContinueButton.addActionListener(new step_2_continueButton_actionAdapter(this));
    this.getRootPane().setDefaultButton(passCodeContinueButton);
    
    // A null result, or "failed" in any letter case, shows the failure text instead of a code.
    if (passCode != null && !("Failed".equalsIgnoreCase(passCode))) {
   
      passCodeField.setText(passCode);
      passCodeField.setEditable(false);
      passCodeField.selectAll();
      // copy() puts the selected passcode on the system clipboard so the user can paste it
      // straight away.
      passCodeField.copy();

      JLabel expires = new JLabel(Messages.getString("PassCodeDialog.CodeExpires"));
      this.passCodeStatusPanel.add(expires,0);
      JLabel seconds = new JLabel(Messages.getString("PassCodeDialog.Seconds"));
      this.passCodeStatusPanel.add(seconds);
      // Counts down from the domain's PIN lifetime in seconds, then returns to the main window if
      // the dialog is still showing.
      Thread timerThread = new Thread(new timer(statusText,domain.getPINLifetime(),this));
      timerThread.start();

      if (this.domain.getRegisteredURL() != null && this.domain.getRegisteredURL().trim().length() > 12) {
        // If we found a valid URL, launch the browser
        String validatedURL = wComms.validateURL(this.owner.getToken().getTokenConfig(), domain);
        // A null result means the URL did not validate.
        if (validatedURL == null) {
          JOptionPane.showMessageDialog(//
              null, //
              Messages.getString("PassCodeDialog.URLNotValidated"), //
              Messages.getString("PassCodeDialog.Problem"), //
              JOptionPane.ERROR_MESSAGE); //
        } else
          BrowserLauncher.openURL(validatedURL);
      }
    }
    else {
      // No timer is started on failure, so the user has to press continue.
      passCodeField.setText(Messages.getString("PassCodeDialog.Failed"));
    }

    // now inform any visible components to resize themselves accordingly.
    this.doLayout();
    // pack, then setSize to the preferred size, so the window fits the swapped-in components.
    this.pack();
    this.setSize(this.getPreferredSize());
    this.doLayout();
  }
  
  /**
   * <p>
   * Close the dialog on a click of the cancel button.
   * <p>
   * 
   * @param e
   *          ActionEvent
   */

  private void cancelButton_actionPerformed(final ActionEvent e) {
    this.cancel();
  }

  /**
   * <p>
   * Process a window event; closing the window cancels the dialog.
   * <p>
   * 
   * @param e
   *          WindowEvent
   */

  @Override
  protected void processWindowEvent(final WindowEvent e) {
    // Closing the window disposes the dialog. The superclass is still called so default window
    // handling runs.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      this.cancel();
    }
    super.processWindowEvent(e);
  }

  /**
   * <p>
   * Close the dialog.
   * <p>
   */

  void cancel() {
    // Unlike the passcode continue button, this does not bring the main window back to the front.
    this.dispose();
  }

  /**
   * <p>
   * Handle continue step 1 event.
   * <p>
   * 
   */
  class step_1_continueButton_actionAdapter implements
      ActionListener {
    PassCodeDialog adaptee;

    step_1_continueButton_actionAdapter(final PassCodeDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(final ActionEvent e) {
      this.adaptee.step_1_continueButton_actionPerformed(e);
    }
  }

  /**
   * <p>
   * Handle continue step 2 event.
   * <p>
   * 
   */
  class step_2_continueButton_actionAdapter implements
      ActionListener {
    PassCodeDialog adaptee;

    step_2_continueButton_actionAdapter(final PassCodeDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(final ActionEvent e) {
      this.adaptee.step_2_continueButton_actionPerformed(e);
    }
  }  
  
  /**
   * <p>
   * Handle cancel event.
   * <p>
   * 
   */

  class cancelButton_actionAdapter implements ActionListener {
    PassCodeDialog adaptee;

    cancelButton_actionAdapter(final PassCodeDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(final ActionEvent e) {
      this.adaptee.cancelButton_actionPerformed(e);
    }
  }

  /**
   * <p>
   * Thread to talk to the server and obtain a passcode.
   * <p>
   * 
   */
  class ConnectionThreader implements Runnable {
    /**
     * Runnable that fetches one passcode for the given domain and PIN. It reports to the callback
     * dialog and writes progress to the status label.
     */
    static final int DOMAIN_CONFIG_OPERATION = 0;

    static final int DOMAIN_PIN_OPERATION = 1;

    static final int DOMAIN_PASSCODE_OPERATION = 2;

    boolean started = false;

    boolean finished = false;

    int operation = -1;

    WiKIDDomain domain;
    
    WiKIDToken token;
    
    String servercode;
    
    char[] pin;
    
    String regcode;

    char[] passcode;
    
    JLabel statusText;

    private PassCodeDialog callbackHandler;

    public void run() {
      started = true;
      SwingUtilities.invokeLater(() -> this.statusText.setText(Messages.getString("PassCodeDialog.Connecting")));
      String message = "";

      try {

        // The token returns a String; it is kept as a char array and passed back as a new String.
        this.passcode = this.token.getPasscode(this.domain,this.pin).toCharArray();

        if (this.passcode != null) {
          SwingUtilities.invokeLater(() -> this.callbackHandler.passCodeOperationComplete(new String(this.passcode)));
        }

      } catch (Exception e) {
        message = e.getMessage();
        
        // A connect failure with this prefix is replaced by localized text formatted with
        // servercode.
        if (message != null && message.startsWith("Could not connect to servercode:")) {
          message = String.format(Messages.getString("PassCodeDialog.CouldNotConnect"), servercode);
        }

      }

      // The message is empty on success, so the label's "Connecting" text is cleared. Continue is
      // enabled again for another try; after a passcode it is no longer in the dialog.
      this.finished = true;
      final String shown = message;
      SwingUtilities.invokeLater(() -> {
        this.statusText.setText(shown);
        pinContinueButton.setEnabled(true);
      });
    }

    /**
     * <p>
     * Return the 'started' boolean of the thread.
     * <p>
     * 
     * @return whether the thread has started
     */
    public boolean isStarted() {
      return this.started;
    }

    /**
     * <p>
     * Return the 'finished' boolean of the thread.
     * <p>
     * 
     * @return whether the thread has finished
     */
    public boolean isFinished() {
      return this.finished;
    }

    /**
     * <p>
     * Set the requested operation.
     * <p>
     * 
     * @param operation
     *          What type of operation is being requested, one of
     *          DOMAIN_CONFIG_OPERATION, DOMAIN_PIN_OPERATION or
     *          DOMAIN_PASSCODE_OPERATION.
     */
    public void setOperation(final int operation) {
      this.operation = operation;
    }

     public WiKIDDomain getDomain() {
      return this.domain;
    }

    public void setDomain(final WiKIDDomain domain) {
      this.domain = domain;
    }

    public WiKIDToken getToken() {
      return this.token;
    }

    public void setToken(final WiKIDToken token) {
      this.token = token;
    }

    public String getServercode() {
      return this.servercode;
    }

    public void setServercode(final String servercode) {
      this.servercode = servercode;
    }

    public char[] getPin() {
      return pin;
    }

    public void setPin(char[] pin) {
      this.pin = pin;
    }

    public String getRegcode() {
      return regcode;
    }

    public void setRegcode(String regcode) {
      this.regcode = regcode;
    }

    public char[] getPasscode() {
      return passcode;
    }

    public void setPasscode(char[] passcode) {
      this.passcode = passcode;
    }

    public void setStatusText(final JLabel statusText) {
      this.statusText = statusText;
    }

    /**
     * <p>
     * Set the dialog that should be notified on callback.
     * <p>
     * 
     * @param passCodeDialog
     *          Dialog to receive the call.
     */
    public void setCallbackHandler(final PassCodeDialog passCodeDialog) {
      this.callbackHandler = passCodeDialog;
    }
  }
  
  // Counts down one step per second. For seconds = 3 the label shows 2, 1, 0 over about three
  // seconds. Interrupts are ignored and the loop carries on.
  class timer implements Runnable {
    
    JLabel comp;
    int seconds;
    PassCodeDialog dialog;
    
    timer(final JLabel comp, final int seconds, final PassCodeDialog passCodeDialog) {
      this.comp = comp;
      this.seconds = seconds;
      this.dialog = passCodeDialog;
    }

    public void run() {
      int x = seconds;
      while(x > 0) {
        x--;
        final int left = x;
        SwingUtilities.invokeLater(() -> comp.setText(left + ""));
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
      
      // if the user hasn't manually clicked on previous screen do it 
      // for them.
      if (dialog.isVisible()) {
        // Runs only if the user has not already left the passcode screen. Both step 2 and cancel
        // leave the dialog not visible.
        SwingUtilities.invokeLater(() -> dialog.step_2_continueButton_actionPerformed(new ActionEvent(this, -1, "")));
      }
    }
  }
}
