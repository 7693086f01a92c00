/*
 * Asks the user to type a new token passphrase twice and holds the constructor until the user
 * decides. The constructor lays out five stacked rows, shows the dialog, then polls a volatile
 * flag every 100 ms. Continue clears the flag so the constructor returns and the caller can read
 * getPassphrase. Cancel or closing the window disposes the dialog and ends the JVM. Caret
 * listeners on both password fields compare them after each change and enable Continue only while
 * they match.
 */
package com.belnovia.jw.controller;

import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Create token passphrase dialog.
 * Prompts user for a passphrase and sends it back to the calling class.
 */
@SuppressWarnings("serial")
public class CreateTokenPassphraseDialog extends JDialog {

    //
    // dialog components
    //
    private volatile boolean waiting = true;

    /**
     * These panels become the five equal-height rows of the dialog's grid, in the order they are
     * added near the end of the constructor.
     */
    private final JPanel topPanel = new JPanel();
    private final JPanel middleTopPanel = new JPanel();
    private final JPanel middleBottomPanel = new JPanel();
    private final JPanel warningPanel = new JPanel();
    private final JPanel bottomPanel = new JPanel();

    /**
     * A read-only text area serves as a word-wrapped label for the explanation text.
     */
    private final JTextArea createPassphraseText = new JTextArea();
    private final JLabel passphrasePrompt = new JLabel(Messages.getString("CreateTokenPassphraseDialog.EnterTokenPassphrase")); //$NON-NLS-1$
    private final JLabel passphrasePrompt2 = new JLabel(Messages.getString("CreateTokenPassphraseDialog.VerifyTokenPassphrase")); //$NON-NLS-1$
    private final JPasswordField passPhraseField = new JPasswordField();
    private final JPasswordField passPhraseField2 = new JPasswordField();
    private final JLabel warning = new JLabel();
    private final JButton continueButton = new JButton(Messages.getString("Dialog.Continue")); //$NON-NLS-1$
    private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel")); //$NON-NLS-1$


    public CreateTokenPassphraseDialog() throws HeadlessException {
        this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        
        // set title
        this.setTitle(Messages.getString("CreateTokenPassphraseDialog.PassphraseRequired")); //$NON-NLS-1$

        this.setLayout(new GridLayout(5, 1));

        
        // create passphrase text area
        
        createPassphraseText.setText(Messages.getString("CreateTokenPassphraseDialog.CreatePassphraseText")); //$NON-NLS-1$
        createPassphraseText.setLineWrap(true);
        createPassphraseText.setWrapStyleWord(true);
        // Forty columns give the area a preferred width for wrapping at word boundaries. It is
        // made non-editable and non-focusable and takes the dialog's background so it reads as
        // plain text.
        createPassphraseText.setColumns(40);
        createPassphraseText.setEditable(false);
        createPassphraseText.setFocusable(false);
        createPassphraseText.setBackground(this.getBackground());
        
        topPanel.add(createPassphraseText);
        
        // set up passphrase fields
        
        middleTopPanel.add(passphrasePrompt);
        passPhraseField.setColumns(20);
        // Each field gets its own listener, so a change in either one reruns the match check.
        passPhraseField.addCaretListener(new passphrase_Adapter(this));
        middleTopPanel.add(passPhraseField);
        
        middleBottomPanel.add(passphrasePrompt2);
        passPhraseField2.setColumns(20);
        passPhraseField2.addCaretListener(new passphrase_Adapter(this));
        middleBottomPanel.add(passPhraseField2);
        
        warningPanel.add(warning);
        
        // setup continue and cancel buttons

        continueButton.addActionListener(new continueButton_actionAdapter(this));
        bottomPanel.add(continueButton);

        cancelButton.addActionListener(new cancelButton_actionAdapter(this));
        bottomPanel.add(cancelButton);

        // make continue the default button
        this.getRootPane().setDefaultButton(continueButton);
        
        // add all panels
        this.add(topPanel);
        this.add(middleTopPanel);
        this.add(middleBottomPanel);
        this.add(warningPanel);
        this.add(bottomPanel);

        // Sized to its packed preferred size and centered before being shown.
        this.pack();
        this.setSize(this.getPreferredSize());
        this.setLocation(JW.centerOnScreen(this));
        // The dialog is shown before setModal(true), so setVisible returns at once; the polling
        // loop below is what holds the constructor until Continue or Cancel.
        this.setVisible(true);
        this.setModal(true);
        
        // wait for answer
        try {
            // Polls the volatile flag that the button handlers write from the Swing event thread,
            // yielding and sleeping 100 ms on each pass. An InterruptedException is printed and
            // also ends the wait.
            while(waiting) {
                Thread.yield();
                Thread.sleep(100);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the passphrase
     * @return The passphrase
     */
    public char[] getPassphrase() {
        // Returns only the first field's characters, as a fresh array from JPasswordField.
        // Continue is enabled only while both fields matched at the last caret update.
        return passPhraseField.getPassword();
    }

    /**
     * @param e Continue button
     */
    private void continueButton_actionPerformed(ActionEvent e) {
        // Clearing the flag releases the constructor's loop; this handler does not close or
        // dispose the dialog.
        waiting = false;
    }

    /**
     * @param e Cancel button
     */
    private void cancelButton_actionPerformed(ActionEvent e) {
        cancel();
    }

    /**
     * @param e Passphrase fields
     */
    private void passphrase_actionPerformed(CaretEvent e) {
        // make sure both passphrase fields match
        if(! new String(passPhraseField.getPassword()).equals(new String(passPhraseField2.getPassword())) ) {
            // The fields are compared as Strings. For example, "abc" against "ab" disables
            // Continue, shows the warning and drops the default button, so Enter cannot continue
            // either. Two empty fields count as a match.
            continueButton.setEnabled(false);
            warning.setText(Messages.getString("CreateTokenPassphraseDialog.PassphrasesDoNotMatch")); //$NON-NLS-1$
            this.getRootPane().setDefaultButton(null);
        }
        else {
            // Matching fields make Continue enabled and the default button again, and clear the
            // warning.
            continueButton.setEnabled(true);
            this.getRootPane().setDefaultButton(continueButton);
            warning.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * Each adapter class here only forwards its event to the dialog's private handler.
     */
    class continueButton_actionAdapter implements ActionListener {
        CreateTokenPassphraseDialog adaptee;

        continueButton_actionAdapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.continueButton_actionPerformed(e);
        }
    }

    class cancelButton_actionAdapter implements ActionListener {
        CreateTokenPassphraseDialog adaptee;

        cancelButton_actionAdapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.cancelButton_actionPerformed(e);
        }
    }    

    class passphrase_Adapter implements CaretListener {
        CreateTokenPassphraseDialog adaptee;

        passphrase_Adapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        public void caretUpdate(CaretEvent e) {
            adaptee.passphrase_actionPerformed(e);
        }

    }
    
    /**
     * Runs cancel before the superclass processing, so closing the window ends the program instead
     * of leaving the constructor waiting.
     */
    protected void processWindowEvent(WindowEvent e) {
        // process window closing
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }

        super.processWindowEvent(e);
    }
    
    /**
     * Releases the wait flag, disposes the dialog and exits the JVM with status 0, so cancelling
     * passphrase entry ends the whole application.
     */
    void cancel() {
        waiting = false;
        this.dispose();
        System.exit(0);
    }
    
    
}
