package com.belnovia.jw.controller;

import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * <p>
 * Dialog to prompt the user for a token pass phrase.
 * <p>
 */

public class TokenPassphraseDialog extends JDialog {
  /**
   * Set to false by continue or cancel. The constructor polls this flag and does not return until
   * then.
   */
  private volatile boolean waiting = true;

  private final JPanel topPanel = new JPanel();

  private final JPanel middlePanel = new JPanel();

  private final JPanel bottomPanel = new JPanel();

  private final JLabel passphrasePrompt = new JLabel(Messages.getString("TokenPassphraseDialog.EnterTokenPassphrase"));

  private final JPasswordField passPhraseField = new JPasswordField();

  private final JButton continueButton = new JButton(Messages.getString("Dialog.Continue"));

  private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));

  /**
   * <p>
   * Constructor for the dialog; shows it and waits until the user
   * continues or cancels. The prompt names the token file and, from the
   * second attempt on, says that the last passphrase did not open it.
   * <p>
   */
  public TokenPassphraseDialog(int attempt, File tokenFile) throws HeadlessException {
    super();

    /*
     * Create a three by one grid for layout.
     */
    this.setTitle(Messages.getString("TokenPassphraseDialog.PassphraseRequired"));
    this.setLayout(new GridLayout(3, 1));
    // Enables window events so processWindowEvent receives the closing event.
    this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    /*
     * Create the top text prompt.
     */

    this.topPanel.add(passphrasePrompt);

    /*
     * Create the pass phrase field.
     */

    this.passPhraseField.setColumns(20);
    this.topPanel.add(passPhraseField);

    this.middlePanel.add(new JLabel(String.format(Messages.getString(attempt > 1
        ? "TokenPassphraseDialog.NotOpened" : "TokenPassphraseDialog.TokenFile"), tokenFile.getAbsolutePath())));

    /*
     * Set up the continue button.
     */

    continueButton.addActionListener(new continueButton_actionAdapter(this));
    this.bottomPanel.add(continueButton);

    /*
     * Set up the cancel button.
     */

    cancelButton.addActionListener(new cancelButton_actionAdapter(this));
    this.bottomPanel.add(cancelButton);

    this.add(this.topPanel);
    this.add(this.middlePanel);
    this.add(this.bottomPanel);
    this.getRootPane().setDefaultButton(continueButton);

    this.pack();
    this.setSize(this.getPreferredSize());
    this.setLocation(JW.centerOnScreen(this));

    // The dialog is shown before setModal, so this showing is not modal. The constructor instead
    // blocks in the polling loop below.
    this.setVisible(true);
    this.setModal(true);
    try {
      // Checks every 100 ms. The constructor returns only after continue, because cancel exits the
      // application.
      while (waiting) {
        Thread.yield();
        Thread.sleep(100);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * <p>
   * Return the pass phrase of the token.
   * <p>
   * 
   * @return char[]
   */
  public char[] getPassphrase() {
    // JPasswordField returns a new char array on each call.
    return this.passPhraseField.getPassword();
  }

  /**
   * <p>
   * Accept the pass phrase and return from the dialog.
   * <p>
   * 
   * @param e
   *          ActionEvent
   */

  private void continueButton_actionPerformed(final ActionEvent e) {
    // Only ends the wait in the constructor; the dialog is not disposed here.
    waiting = false;
  }

  /**
   * <p>
   * Cancel claiming of the token.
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
   * Process the cancel window event.
   * <p>
   * 
   * @param e
   *          WindowEvent
   */

  @Override
  protected void processWindowEvent(final WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      this.cancel();
    }
    super.processWindowEvent(e);
  }

  /**
   * <p>
   * Cancel claiming of the token and exit the application.
   * <p>
   */

  void cancel() {
    waiting = false;
    this.dispose();
    // Cancelling passphrase entry ends the whole application.
    System.exit(0);
  }

  /**
   * <p>
   * Handle continue button event.
   * <p>
   * 
   */
  class continueButton_actionAdapter implements ActionListener {
    TokenPassphraseDialog adaptee;

    continueButton_actionAdapter(final TokenPassphraseDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(final ActionEvent e) {
      this.adaptee.continueButton_actionPerformed(e);
    }
  }

  /**
   * <p>
   * Handle cancel button event.
   * <p>
   * 
   */

  class cancelButton_actionAdapter implements ActionListener {
    TokenPassphraseDialog adaptee;

    cancelButton_actionAdapter(final TokenPassphraseDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(final ActionEvent e) {
      this.adaptee.cancelButton_actionPerformed(e);
    }
  }

}
