package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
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
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * <p>Title: NewDomainDialog</p>
 * <p>Description: Dialog for adding a new WiKID domain</p>
 */

public class NewDomainDialog extends JDialog {
    private final JPanel newDomainTopPanel = new JPanel();
    private final JPanel newDomainMiddlePanel = new JPanel();
    private final JPanel newDomainStatusPanel = new JPanel();
    private final JPanel newDomainBottomPanel = new JPanel(); 
    private final JLabel promptText  = new JLabel();
    private final JLabel codePrompt  = new JLabel();
    private final NumericField codeField = new NumericField();
    private final JLabel digits = new JLabel(Messages.getString("NewDomainDialog.Digits"));
    private final JLabel statusText  = new JLabel();
    private final JButton configContinueButton   = new JButton(Messages.getString("Dialog.Continue"));
    private final JButton pinContinueButton   = new JButton(Messages.getString("Dialog.Continue"));
    private final JButton regcodeContinueButton   = new JButton(Messages.getString("Dialog.Continue"));
    private final JButton cancelButton   = new JButton(Messages.getString("Dialog.Cancel"));
    private final JLabel pinPrompt  = new JLabel();
    private final PINField pinField = new PINField();
    private final PINField pinField2 = new PINField();
	private Main owner;
	private WiKIDDomain domain;
	public static final short CONFIG_MODE = 0;
	public static final short PIN_MODE = 1;
	
	/**
	 * Instantiates the Dialog, setting the main window as its owner
	 * @param owner
	 * @throws HeadlessException
	 */
	public NewDomainDialog(Main owner) throws HeadlessException {
		super(owner);
		this.owner = owner;
		this.setLayout(new GridLayout(4,1));
		this.setTitle(Messages.getString("NewDomainDialog.NewDomainDialogTitle"));
		promptText.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePromptText"));
		promptText.setIcon(new ImageIcon(this.getClass().getResource("/images/icon.png")));
		newDomainTopPanel.add(promptText);
		codePrompt.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePrompt"));
		newDomainMiddlePanel.add(codePrompt);
		codeField.setText("");
		codeField.setMaxLength(12);
		codeField.setColumns(12);
		codeField.addCaretListener(new codeField_Adapter(this));
		newDomainMiddlePanel.add(codeField);
		newDomainMiddlePanel.add(digits);
		newDomainStatusPanel.add(statusText);
		configContinueButton.setEnabled(false);
		configContinueButton.addActionListener(new step_1_continueButton_actionAdapter(this));
		newDomainBottomPanel.add(configContinueButton);
		cancelButton.addActionListener(new cancelButton_actionAdapter(this));
		newDomainBottomPanel.add(cancelButton);
		this.add(newDomainTopPanel);
		this.add(newDomainMiddlePanel);
		this.add(newDomainStatusPanel);
		this.add(newDomainBottomPanel);
		// Enter triggers the config Continue button, but only while it is enabled.
		this.getRootPane().setDefaultButton(configContinueButton);
		this.domain = null;
		// The constructor shows the dialog itself, so callers only construct it.
		this.setVisible(true);
	}
	/**
	 * Listener for caret events on the Domain Code field
	 * @param e the caret event
	 */
    private void codeField_valueChanged(CaretEvent e) {
    	// Caret events fire on every edit and cursor move, so Continue is re-evaluated after each
    	// keystroke. It is enabled only at exactly 12 characters, the same limit set on the field
    	// in the constructor.
    	configContinueButton.setEnabled(codeField.getText().length() == 12);
    }
    /**
	 * Listener for caret events on either of the PIN fields
	 * @param e the caret event
	 */
    private void PINField_valueChanged(CaretEvent e) {
    	// The mismatch check runs before the length check, so a short pair that also differs
    	// reports the mismatch. Both early returns leave pinContinueButton disabled.
    	pinContinueButton.setEnabled(false);
    	if (!(new String(pinField.getPassword()).equals(new String(pinField2.getPassword()))))
    	{
    		statusText.setText(Messages.getString("NewDomainDialog.PINsDontMatch"));
    		return;
    	}
    	// The minimum comes from the domain fetched from the server. This listener is attached
    	// only in dialogSetPINMode, which runs after configOperationComplete has set domain, so
    	// domain is non-null here.
    	if (pinField.getPassword().length < domain.getMinPIN())
    	{
    		statusText.setText(Messages.getString("NewDomainDialog.PINTooShort"));
    		return;
    	}
    	statusText.setText("");
    	pinContinueButton.setEnabled(codeField.getText().length() >= domain.getMinPIN() && (new String(pinField.getPassword()).equals(new String(pinField2.getPassword()))));
	}
    /**
	 * Event for user pressing the Continue button on the Domain Code entry page.
	 * Starts a thread to get the domain configuration from WAS
	 * @param e the action event
	 */
    private void step_1_continueButton_actionPerformed(ActionEvent e) {
    	// Disabled so a second click cannot start a second lookup while one is running. The next
    	// caret event in codeField enables it again if the text still has 12 characters.
    	configContinueButton.setEnabled(false);
		WiKIDToken token = owner.getToken();
    	String servercode = codeField.getText();
		// A code the token already holds is rejected here, before any connection is made.
		if (token.getTokenConfig().getDomainByCode(servercode) != null)
		{
			JOptionPane.showMessageDialog(null, Messages.getString("NewDomainDialog.DomainExists"), Messages.getString("NewDomainDialog.Problem"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		ConnectionThreader ct = new ConnectionThreader();
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setServercode(servercode);
		ct.setOperation(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
		ct.setStatusText(statusText);
		// Server calls run off the event thread so the dialog stays responsive. Results come back
		// through the callback methods and the status label.
		Thread t = new Thread(ct);
		t.start();
    }
    /**
	 * Event for user pressing the Continue button on the PIN entry page.
	 * Starts a thread to get a new registration code
	 * @param e the action event
	 */
    private void step_2_continueButton_actionPerformed(ActionEvent e) {
    	// Disabled so a second click cannot start a second registration; the next PIN edit
    	// enables it again.
    	pinContinueButton.setEnabled(false);
		WiKIDToken token = owner.getToken();
		ConnectionThreader ct = new ConnectionThreader();
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setOperation(ConnectionThreader.DOMAIN_PIN_OPERATION);
		ct.setDomain(domain);
		ct.setPin(pinField.getPassword());
		ct.setStatusText(statusText);
		Thread t = new Thread(ct);
		t.start();
    }
    /**
	 * Event for user pressing the Continue button on the Registration Code page.
	 * Closes the dialog
	 * @param e the action event
	 */
    private void step_3_continueButton_actionPerformed(ActionEvent e) {
    	// The owner's domain list is refreshed before the owner is brought forward, so the new
    	// domain appears there.
    	owner.populateDomains();
		this.setVisible(false);
		this.removeAll();
		owner.setVisible(true);
		owner.toFront();
		this.dispose();
    }
    /**
     * Called by ConnectionThreader when the domain has been successfully gotten from WAS
     * Switches the dialog to PIN entry mode
     * @param domain the WiKIDDomain returned from WAS
     */
   private void configOperationComplete(WiKIDDomain domain) {
	   // domain must be assigned before dialogSetPINMode, which reads getMinPIN for the
	   // minimum-length label and the PIN checks.
	   this.domain = domain;
	   this.dialogSetPINMode(); 	   
	}
/**
 * Called by ConnectionThreader when the domain configuration could not be gotten
 * from WAS
 */
	private void configOperationFailed() {
		// Nothing from a failed lookup is kept, and the dialog stays on the code-entry page.
		this.domain = null;		
	}
	/**
	 * Called by ConnectionThreader when the registration code has been successfully gotten from WAS
	 * Switches the dialog to Registration Code mode
	 * @param regcode the registration code returned from WAS
	 */
	private void PINOperationComplete(String regcode) {
		this.dialogSetRegCodeMode(regcode);
	}
/**
 * Changes the dialog to Registration Code mode and copies the code to the clipboard.
 * @param regCode the registration code to show
 */
    private void dialogSetRegCodeMode(String regCode) {
    	statusText.setText("");
        this.setLayout(new GridLayout(4,1));
        promptText.setLayout(new FlowLayout());
        promptText.setText(Messages.getString("NewDomainDialog.RegistrationSucceed"));
        newDomainMiddlePanel.setLayout(new FlowLayout());
        newDomainMiddlePanel.remove(codePrompt);
        newDomainMiddlePanel.remove(pinField);
        newDomainMiddlePanel.remove(pinPrompt);
        newDomainMiddlePanel.remove(pinField2);
        newDomainMiddlePanel.remove(digits);
        newDomainBottomPanel.remove(cancelButton);
		JTextField regCodeField = new JTextField();
        newDomainMiddlePanel.add(regCodeField);
        regCodeField.setEditable(false);
		regCodeField.setText(regCode);
		regCodeField.selectAll();
		// selectAll followed by copy places the registration code on the system clipboard. The
		// field is read-only, but copying still works.
		regCodeField.copy();
        newDomainBottomPanel.remove(pinContinueButton);
        newDomainBottomPanel.add(regcodeContinueButton,0);
        regcodeContinueButton.setEnabled(true);
        // The listener is attached when this page is built. The page is built once per dialog, so
        // a click fires it once.
        regcodeContinueButton.addActionListener(new step_3_continueButton_actionAdapter(this));
        this.pack();
        this.setSize(this.getPreferredSize());
    }
/**
 * Changes the dialog to PIN entry mode.
 */
    private void dialogSetPINMode() {
    	statusText.setText("");
        this.setLayout(new GridLayout(4,1));
        promptText.setLayout(new FlowLayout());
        promptText.setText(Messages.getString("NewDomainDialog.CreatePINText"));
        codePrompt.setText(Messages.getString("NewDomainDialog.EnterPIN"));
        pinPrompt.setText(Messages.getString("NewDomainDialog.VerifyPIN"));
        newDomainMiddlePanel.remove(digits);
		pinField.setText("");
		pinField.setMaxLength(12);
		pinField.setColumns(12);
		pinField.requestFocus();
		// pinField and pinField2 share the same handler, so editing either one rechecks the pair.
		pinField.addCaretListener(new PINField_Adapter(this));
		pinField2.setText("");
		pinField2.setMaxLength(12);
		pinField2.setColumns(12);
		pinField2.addCaretListener(new PINField_Adapter(this));
		SpringLayout layout = new SpringLayout();
        newDomainMiddlePanel.setLayout(layout);
        newDomainMiddlePanel.remove(codeField);
        newDomainMiddlePanel.add(pinField);
        newDomainMiddlePanel.add(digits);
        // digits is reused to show the domain's minimum PIN length, for example a minimum of 4
        // filled into the localized pattern.
        digits.setText(String.format(Messages.getString("NewDomainDialog.Minimum"), domain.getMinPIN()));
        newDomainMiddlePanel.add(pinPrompt);
        newDomainMiddlePanel.add(pinField2);
		// Two rows: codePrompt, pinField and digits at 5 pixels from the top, then pinPrompt and
		// pinField2 at 25. codePrompt stays in the panel and is reused as the "Enter PIN" label.
		layout.putConstraint(SpringLayout.WEST, codePrompt, 25, SpringLayout.WEST, newDomainMiddlePanel);
		layout.putConstraint(SpringLayout.NORTH, codePrompt, 5, SpringLayout.NORTH, newDomainMiddlePanel);
		// pinField takes pinField2's left edge, so both fields line up in one column even when the
		// prompts differ in width.
		layout.putConstraint(SpringLayout.WEST, pinField, 0, SpringLayout.WEST, pinField2);
		layout.putConstraint(SpringLayout.NORTH, pinField, 5, SpringLayout.NORTH, newDomainMiddlePanel);
		layout.putConstraint(SpringLayout.WEST, digits, 5, SpringLayout.EAST, pinField);
		layout.putConstraint(SpringLayout.NORTH, digits, 5, SpringLayout.NORTH, newDomainMiddlePanel);
		layout.putConstraint(SpringLayout.WEST, pinPrompt, 0, SpringLayout.WEST, codePrompt);
		layout.putConstraint(SpringLayout.NORTH, pinPrompt, 25, SpringLayout.NORTH, newDomainMiddlePanel);
		layout.putConstraint(SpringLayout.WEST, pinField2, 5, SpringLayout.EAST, pinPrompt);
		layout.putConstraint(SpringLayout.NORTH, pinField2, 25, SpringLayout.NORTH, newDomainMiddlePanel);
        // Ties the panel's bottom to pinField2 plus 5 pixels. Without it the SpringLayout panel
        // has no derived height.
        layout.putConstraint(SpringLayout.SOUTH, newDomainMiddlePanel, 5, SpringLayout.SOUTH, pinField2);
        layout.putConstraint(SpringLayout.SOUTH, statusText, 5, SpringLayout.SOUTH, newDomainMiddlePanel);
        newDomainBottomPanel.remove(configContinueButton);
        // Inserted at index 0 so Continue stays to the left of Cancel, where the removed config
        // button was.
        newDomainBottomPanel.add(pinContinueButton,0);
        pinContinueButton.setEnabled(false);
        pinContinueButton.addActionListener(new step_2_continueButton_actionAdapter(this));
        // pack then setSize so the dialog resizes to fit the new page's components.
        this.pack();
        this.setSize(this.getPreferredSize());
        // The earlier requestFocus ran before pinField was added to the panel; this one runs after
        // it is laid out.
        pinField.requestFocus();
    }
    /**
     * Listener for clicks on the cancel button.
     * Closes the dialog
     * @param e the action event
     */
    private void cancelButton_actionPerformed(ActionEvent e) {
        this.cancel();
      }
    /**
     * Listener for window events
     * If the event is a window-closing event, closes the dialog
     * Called by JVM when event is fired
     * @param e the window event
     */
    protected void processWindowEvent(WindowEvent e) {

        // Closing the window goes through the same cancel path as the Cancel button. The event is
        // still passed to super.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            cancel();

        super.processWindowEvent(e);
    }
    /**
     * Closes the dialog.  Called by cancel button_actionPerformed and processWindowEvent
     */
    void cancel() {
        dispose();
    }
/*****************************************************************************************
 * ADAPTERS
 *****************************************************************************************/
class codeField_Adapter implements CaretListener {
    NewDomainDialog adaptee;

    codeField_Adapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void caretUpdate(CaretEvent e) {
      adaptee.codeField_valueChanged(e);
    }
}
class PINField_Adapter implements CaretListener {
    NewDomainDialog adaptee;

    PINField_Adapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void caretUpdate(CaretEvent e) {
      adaptee.PINField_valueChanged(e);
    }
}
class step_1_continueButton_actionAdapter implements java.awt.event.ActionListener {
    NewDomainDialog adaptee;

    step_1_continueButton_actionAdapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.step_1_continueButton_actionPerformed(e);
    }
}

class step_2_continueButton_actionAdapter implements java.awt.event.ActionListener {
    NewDomainDialog adaptee;

    step_2_continueButton_actionAdapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.step_2_continueButton_actionPerformed(e);
    }
}

class step_3_continueButton_actionAdapter implements java.awt.event.ActionListener {
    NewDomainDialog adaptee;

    step_3_continueButton_actionAdapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.step_3_continueButton_actionPerformed(e);
    }
}

class cancelButton_actionAdapter implements java.awt.event.ActionListener {
    NewDomainDialog adaptee;

    cancelButton_actionAdapter(NewDomainDialog adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
}
/**
 * One instance per server operation. It is configured through the setters before being handed to a
 * Thread. With the default operation of -1 it runs nothing and ends with an empty status.
 */
class ConnectionThreader implements Runnable {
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
	private NewDomainDialog callbackHandler;

    /**
     * Runs the selected operation against the server and reports the outcome in the status label.
     */
    public void run() {
	started = true;
	SwingUtilities.invokeLater(() -> statusText.setText(Messages.getString("NewDomainDialog.Connecting")));
	// Starts empty so a successful operation clears the "Connecting" status at the end.
	String message = ""; 
	try
	{
		if (operation == DOMAIN_CONFIG_OPERATION)
		{
			domain = token.getDomainConfig(servercode);
			if (domain == null)
			{
				message = String.format(Messages.getString("NewDomainDialog.CouldNotGetConfig"), servercode);
				callbackHandler.configOperationFailed();
			}
			else
				SwingUtilities.invokeLater(() -> callbackHandler.configOperationComplete(domain));
		}
		else if (operation == DOMAIN_PIN_OPERATION)
		{
			regcode = token.setDomainPIN(domain, pin);
			if (regcode == null)
			{
				// Only the config operation reports failure back to the dialog. A failed PIN
				// operation just leaves the message in the status label and keeps the PIN page
				// open.
				message = String.format(Messages.getString("NewDomainDialog.CouldNotSetPIN"), servercode);
			}
			else
				SwingUtilities.invokeLater(() -> callbackHandler.PINOperationComplete(regcode));
		}
		else if (operation == DOMAIN_PASSCODE_OPERATION)
		{
			// This operation makes no callback. The result is only available through getPasscode.
			passcode = token.getPasscode(domain, pin).toCharArray();
		}
	}
	catch (Exception e)
	{
		message = e.getMessage();
		// Known exception texts are matched by prefix and replaced with localized messages. Any
		// other text is shown as-is, and a null message leaves the label blank.
		if (message != null && message.startsWith("Could not connect to servercode:"))
			message = String.format(Messages.getString("NewDomainDialog.CouldNotConnect"), servercode);
		else if (message != null && message.startsWith("Invalid Server Response"))
			message = String.format(Messages.getString("NewDomainDialog.InvalidResponse"), servercode);
	}
	// finished is set before the final status text is written.
	finished = true;
	final String shown = message;
	SwingUtilities.invokeLater(() -> statusText.setText(shown));

    }

    /**
     * Tells whether the threader has started execution
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Tells whether the threader has finished execution
     */
    public boolean isFinished() {
        return finished;
    }
    public void setOperation(int operation)
    {
    	this.operation = operation;
    }

	/**
	 * @return the domain
	 */
	public WiKIDDomain getDomain() {
		return domain;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(WiKIDDomain domain) {
		this.domain = domain;
		// The server code is copied from the domain so the PIN operation's error messages can name
		// it. domain must not be null.
		this.servercode = domain.getServerCode();
	}
	
	/**
	 * @return the token
	 */
	public WiKIDToken getToken() {
		return token;
	}
	
	/**
	 * @param token the token to set
	 */
	public void setToken(WiKIDToken token) {
		this.token = token;
	}
    
	/**
	 * @return the servercode
	 */
	public String getServercode() {
		return servercode;
	}

	/**
	 * @param servercode the servercode to set
	 */
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
	/**
	 * @return the pin
	 */
	public char[] getPin() {
		return pin;
	}
	/**
	 * @param pin the pin to set
	 */
	public void setPin(char[] pin) {
		this.pin = pin;
	}

	/**
	 * @return the regcode
	 */
	public String getRegcode() {
		return regcode;
	}

	/**
	 * @param regcode the regcode to set
	 */
	public void setRegcode(String regcode) {
		this.regcode = regcode;
	}

	/**
	 * @return the passcode
	 */
	public char[] getPasscode() {
		return passcode;
	}

	/**
	 * @param passcode the passcode to set
	 */
	public void setPasscode(char[] passcode) {
		this.passcode = passcode;
	}

	/**
	 * @param statusText the statusText to set
	 */
	public void setStatusText(JLabel statusText) {
		this.statusText = statusText;
	}
	/**
     * @param callbackHandler The callbackHandler to set.
     */
    public void setCallbackHandler(NewDomainDialog callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}

}
