package com.belnovia.jw.controller;

import com.belnovia.jw.Messages;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the token's proxy settings. OK writes them to the token config, saves it and applies them.
 * Closing the window discards the edits.
 */
public class PreferencesDialog extends JDialog {

    /**
     * <p>
     * Graphical components for the layout of the dialog.
     * <p>
     */

    private final JPanel  prefTopPanel  = new JPanel();
    private final JPanel  prefMiddlePPanel = new JPanel();
    private final JPanel  prefBottomPanel  = new JPanel();

    private final JLabel useProxyPrompt = new JLabel();
    private final JCheckBox    useProxyCheckBox   = new JCheckBox();
    private final JLabel proxyHostPrompt = new JLabel();
    private final JTextField    proxyHostField  = new JTextField();
    private final JLabel proxyPortPrompt = new JLabel();
    private final JTextField    proxyPortField  = new JTextField();

    private final JButton oKButton = new JButton(Messages.getString("Dialog.OK"));

    /**
     * <p>
     * Parent of the dialog.
     * <p>
     */
    private Main parent;

    /**
     * <p>
     * Constructor for the dialog, the parent must be the JW main window.
     * <p>
     * @param parent   Main form of the application.
     */
    public PreferencesDialog(final Frame parent) throws HeadlessException {
        super(parent);

        // The parent must be a Main; any other Frame makes this cast throw when the dialog is
        // built.
        this.parent = (Main) parent;

        /*
         *  Create a three by one grid for layout.
         */
        this.setLayout(new GridLayout(3, 1));
        this.setTitle(Messages.getString("PreferencesDialog.PrefDialogTitle"));

        /*
         *  Create control to set proxy enabled or disabled.
         */
        useProxyPrompt.setText(Messages.getString("PreferencesDialog.UseProxyPrompt"));
        this.prefTopPanel.add(useProxyPrompt);
        this.prefTopPanel.add(useProxyCheckBox);
        // All three controls start from the token's current proxy configuration.
        this.useProxyCheckBox.setSelected(this.parent
                .getToken().getTokenConfig().isProxyEnabled());

        /*
         *  Create prompt for proxy host.
         */
        proxyHostPrompt.setText(Messages.getString("PreferencesDialog.ProxyHostPrompt"));
        this.prefMiddlePPanel.add(proxyHostPrompt);

        /*
         *  Create field for proxy host.
         */
        this.proxyHostField.setText(this.parent.getToken()
                .getTokenConfig().getProxyHost());
        this.proxyHostField.setColumns(30);
        this.proxyHostPrompt
                .setLabelFor(this.proxyHostField);
        this.prefMiddlePPanel.add(proxyHostField);

        /*
         *  Create prompt for proxy port.
         */
        this.proxyPortPrompt.setText(Messages.getString("PreferencesDialog.ProxyPortPrompt"));
        this.prefMiddlePPanel.add(proxyPortPrompt);

        /*
         *  Create field for proxy port.
         */
        this.proxyPortField.setText(this.parent.getToken()
                .getTokenConfig().getProxyPort());
        // The port stays text. It is only trimmed on save, with no numeric check here.
        this.proxyPortField.setColumns(5);
        this.proxyPortPrompt
                .setLabelFor(this.proxyPortField);
        this.prefMiddlePPanel.add(proxyPortField);
        
        /*
         * Set up the OK button.
         */
        this.oKButton.setEnabled(true);
        this.oKButton
                .addActionListener(new oKButton_actionAdapter(this));
        this.prefBottomPanel.add(oKButton);

        this.add(this.prefTopPanel);
        this.add(this.prefMiddlePPanel);
        this.add(this.prefBottomPanel);
        this.getRootPane().setDefaultButton(oKButton);
        this.pack();
        this.setVisible(true);
    }

    /**
     * <p>
     * Perform the preferences update on a click of the ok button.
     * <p>
     * @param e ActionEvent
     */

    private void oKButton_actionPerformed(final ActionEvent e) {
        // All three values are set before save() so they are saved together. Host and port are
        // trimmed of surrounding spaces.
        this.parent.getToken()
                .getTokenConfig()
                .setProxyEnabled(this.useProxyCheckBox.isSelected());
        this.parent.getToken()
                .getTokenConfig().setProxyHost(
                        this.proxyHostField.getText().trim());
        this.parent.getToken()
                .getTokenConfig().setProxyPort(
                        this.proxyPortField.getText().trim());

        this.parent.getToken().save();
        // Applied after saving so the running application uses the same settings that were just
        // stored.
        this.parent.applyProxySettings();

        this.setVisible(false);
        this.removeAll();

        this.parent.setVisible(true);
        this.parent.toFront();
        this.dispose();
    }

    /**
     * <p>
     * Process a window event; closing the window cancels the dialog.
     * <p>
     * @param e WindowEvent
     */

    @Override
    protected void processWindowEvent(final WindowEvent e) {
        // Closing the window only disposes the dialog; nothing is written to the token config.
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
        this.dispose();
    }

    /**
     * <p>
     * Handle OK button event.
     * <p>
     *
     */
    class oKButton_actionAdapter implements ActionListener {
        PreferencesDialog adaptee;

        oKButton_actionAdapter(final PreferencesDialog adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(final ActionEvent e) {
            this.adaptee.oKButton_actionPerformed(e);
        }
    }
}
