/*
 * Walks the user through adding a domain to the token in one dialog, in three stages: enter a
 * 12-digit server code, set a PIN, then show the registration code. Each network step runs in a
 * ConnectionThreader on its own thread. On success the worker posts configOperationComplete or
 * PINOperationComplete to the Swing event thread, and those callbacks rebuild the panels for the
 * next stage. The domain field carries the fetched configuration from stage one into the PIN
 * stage, and targetField picks which PIN field the on-screen keypad edits. With NOPIN_CLIENT set,
 * the PIN stage shows no fields and sends a generated or stored PIN at once.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.jw.PINField;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Configuration window class for the creation of new domains.
 * 
 */
public class NewDomainDialog extends JDialog
{
	/**
	 * The constructors stack these five panels top to bottom, one per row. Later stages swap the
	 * contents of the middle, keypad and bottom panels, not the rows.
	 */
	private final JPanel newDomainTopPanel = new JPanel();
	private final JPanel newDomainMiddlePanel = new JPanel();
	private final JPanel newDomainKeyPadPanel = new JPanel();
	private final JPanel newDomainStatusPanel = new JPanel();
	
	private final JPanel newDomainBottomPanel = new JPanel();
	
	private final JLabel promptText = new JLabel();
	private final JLabel codePrompt = new JLabel();
	private final NumericField codeField = new NumericField();
	private final JLabel digits = new JLabel(Messages.getString("NewDomainDialog.Digits"));
	/**
	 * Blank spaces rather than empty text give the status row a height before any message arrives,
	 * so pack leaves room for it.
	 */
	private final JLabel statusText = new JLabel( "       ");
	/**
	 * There is one Continue button per stage, each with its own listener. Each stage change puts
	 * the matching button first in the bottom panel.
	 */
	private final JButton configContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	
	private final JButton pinContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	
	private final JButton regcodeContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	
	private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));
	
	/**
	 * Created only in the PIN stage on a locked client and null otherwise. KeypadButtonListener
	 * compares against its delete and clear buttons.
	 */
	private KeyPad pad;
	
	private final JLabel pinPrompt = new JLabel();
	private final PINField pinField = new PINField();
	private final PINField pinField2 = new PINField();

	private Main owner;
	/**
	 * Holds the configuration fetched in stage one and stays null until configOperationComplete
	 * sets it. PINField_valueChanged and dialogSetPINMode read getMinPIN from it, so they must run
	 * only after that.
	 */
	private WiKIDDomain domain;
	/**
	 * The keypad writes into this field. It starts as the first PIN field, and RadioChangeListener
	 * switches it.
	 */
	private PINField targetField = pinField;

	public static final short CONFIG_MODE = 0;
	public static final short PIN_MODE = 1;

	/**
	 * Construct the application
	 * @throws HeadlessException
	 */
	public NewDomainDialog(Main owner) throws HeadlessException {

		super(owner);
		JW.trace("Creating New Domain Window");
		this.owner = owner;
		
		// REMAINDER makes every panel added with these constraints end its row, so the panels
		// stack vertically.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		setLayout(new GridBagLayout());
		//put up the prompt to get the 12 digit code
		//put up the input for the 12 digit code
		//once 12 digits are in, allow to click the Continue button
		
		setTitle(Messages.getString("NewDomainDialog.NewDomainDialogTitle"));
		
		promptText.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePromptText"));
		
		// getResource returns null when the icon is not on the classpath, and the ImageIcon
		// constructor then throws NullPointerException. The fallback tries the same path as a file
		// path, and if that also fails the label stays without an icon.
		try{
			promptText.setIcon(new ImageIcon(this.getClass().getResource(Main.ICON_PATH)));
		} catch (NullPointerException npe){
			try{
				promptText.setIcon(new ImageIcon(Main.ICON_PATH));
			} catch (NullPointerException e) {}
		}
		newDomainTopPanel.add(promptText);

		codePrompt.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePrompt"));
		newDomainMiddlePanel.add(codePrompt);

		codeField.setText("");
		// Caps entry at the 12 characters that codeField_valueChanged requires.
		codeField.setMaxLength(12);
		codeField.setColumns(12);
		// A caret listener fires on every edit and caret move, so the Continue state follows each
		// keystroke.
		codeField.addCaretListener(new codeField_Adapter(this));
		newDomainMiddlePanel.add(codeField);

		newDomainMiddlePanel.add(digits);
		
		newDomainStatusPanel.add(statusText);
		
		configContinueButton.setEnabled(false);
		configContinueButton.addActionListener(new step_1_continueButton_actionAdapter(this));
		newDomainBottomPanel.add(configContinueButton);
		
		cancelButton.addActionListener(new cancelButton_actionAdapter(this));
		newDomainBottomPanel.add(cancelButton);

		add(newDomainTopPanel, gbc);
		add(newDomainMiddlePanel, gbc);
		add(newDomainKeyPadPanel, gbc);
		add(newDomainStatusPanel, gbc);
		add(newDomainBottomPanel, gbc);
	
		// Enter presses this button, but only while it is enabled.
		getRootPane().setDefaultButton(configContinueButton);
		
		domain = null;
		
		// The dialog shows itself from the constructor, so callers do not call setVisible.
		pack();
		setVisible(true);
		
		
	}

	/**
	 * Used when the server code is already known. The code field gets its listener but is never
	 * added to a panel. The configuration request for the given code starts right after the dialog
	 * appears, without the duplicate-domain check that step one performs.
	 */
	public NewDomainDialog(Main owner, String servercode) {
		super(owner);
		
		JW.trace("Creating New Domain Window");
		this.owner = owner;
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		setLayout(new GridBagLayout());
		
		setTitle(Messages.getString("NewDomainDialog.NewDomainDialogTitle"));
		
		try{
			promptText.setIcon(new ImageIcon(this.getClass().getResource(Main.ICON_PATH)));
		} catch (NullPointerException npe){
			try{
				promptText.setIcon(new ImageIcon(Main.ICON_PATH));
			} catch (NullPointerException e) {}
		}
		
		newDomainTopPanel.add(promptText);

		codePrompt.setText("Connecting to authentication server for configuration...");
		newDomainMiddlePanel.add(codePrompt);

		codeField.setText("");
		codeField.setMaxLength(12);
		codeField.setColumns(12);
		codeField.addCaretListener(new codeField_Adapter(this));
		
		newDomainStatusPanel.add(statusText);
		
		configContinueButton.setEnabled(false);
		configContinueButton.addActionListener(new step_1_continueButton_actionAdapter(this));
		newDomainBottomPanel.add(configContinueButton);
		
		cancelButton.addActionListener(new cancelButton_actionAdapter(this));
		newDomainBottomPanel.add(cancelButton);

		add(newDomainTopPanel, gbc);
		add(newDomainMiddlePanel, gbc);
		add(newDomainKeyPadPanel, gbc);
		add(newDomainStatusPanel, gbc);
		add(newDomainBottomPanel, gbc);
	
		getRootPane().setDefaultButton(configContinueButton);
		
		domain = null;
		
		pack();
		setVisible(true);
		
		// disable continue for now
		configContinueButton.setEnabled(false);
		
		// get token object that we need for connection threader
		WiKIDToken token = this.owner.getToken();
		// fire off connection and get the code
		ConnectionThreader ct = new ConnectionThreader();
		// The worker keeps this dialog to post results back to, and writes its progress into
		// statusText.
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setServercode(servercode);
		ct.setOperation(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
		ct.setStatusText(statusText);
		// The request runs off the event thread, so the dialog can repaint status changes while
		// the server is contacted.
		Thread t = new Thread(ct);
		t.start();
		
	}

	////////////EVENT HANDLING/////////////
	
	//enables Continue only once exactly 12 digits are in
	private void codeField_valueChanged(CaretEvent e){
		// For example, 11 digits keep the button disabled and 12 enable it. The field's max length
		// keeps the count from going higher.
		configContinueButton.setEnabled(codeField.getText().length() == 12);
	}
	
	//Allows ONLY PINs that are a certain length
	private void PINField_valueChanged(CaretEvent e){
		
		// Both PIN fields share this handler, so each check compares both fields whichever one
		// changed. A mismatch wins over a short PIN: with a minimum of 4, "12" in both fields
		// shows too-short, but "123" against "12" shows the mismatch message.
		if(!new String(pinField.getPassword()).equals(new String(pinField2.getPassword())))
			statusText.setText(Messages.getString("NewDomainDialog.PINsDontMatch"));
		else if(pinField.getPassword().length < domain.getMinPIN())
			statusText.setText(Messages.getString("NewDomainDialog.PINTooShort"));
		else
			statusText.setText("   ");
		
		// Repeats both checks for the button. With a minimum of 4, "1234" in both fields enables
		// it, and "1234" against "1235" does not.
		pinContinueButton.setEnabled(new String(pinField.getPassword()).length() >= domain.getMinPIN() && new String(pinField.getPassword()).equals(new String(pinField2.getPassword())));
	
	}

	//when the "next" button is clicked
	private void step_1_continueButton_actionPerformed(ActionEvent e) {
		
		// first disable the button so it can't be clicked again
		configContinueButton.setEnabled(false);
		
		// get token object that we need for connection threader
		WiKIDToken token = owner.getToken();
		// The server code is taken exactly as typed.
		String servercode = codeField.getText();
		
		// is this a duplicate domain?
		if(token.getTokenConfig().getDomainByCode(servercode) != null) {
			// Returns with Continue still disabled. The next edit or caret move in the code field
			// re-enables it once 12 digits are present.
			JOptionPane.showMessageDialog(null, 
					Messages.getString("NewDomainDialog.DomainExists"), 
					Messages.getString("NewDomainDialog.Problem"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// fire off connection and get the domain
		ConnectionThreader ct = new ConnectionThreader();
		// On success the worker posts configOperationComplete, which moves to the PIN stage. On
		// failure only the status label changes, and the button stays disabled until the code
		// field changes.
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setServercode(servercode);
		ct.setOperation(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
		ct.setStatusText(statusText);
		Thread t = new Thread(ct);
		t.start();

	}

	//second step of domain adding - set the domain PIN
	private void step_2_continueButton_actionPerformed(ActionEvent e) {
		// first disable the button so it can't be clicked again; the next PIN edit enables it
		pinContinueButton.setEnabled(false);
		// get token object that we need for connection threader
		WiKIDToken token = owner.getToken();
		// fire off connection and get the regcode
		ConnectionThreader ct = new ConnectionThreader();
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setOperation(ConnectionThreader.DOMAIN_PIN_OPERATION);
		// setDomain also copies the domain's server code into the worker, which the failure
		// message uses.
		ct.setDomain(domain);
		ct.setPin(pinField.getPassword());
		ct.setStatusText(statusText);
		Thread t = new Thread(ct);
		t.start();
	}

	//final step of domain adding - close once the reg code was shown
	private void step_3_continueButton_actionPerformed(ActionEvent e) {
		// The owner's domain list is refreshed first, so the new domain shows when the main window
		// comes back.
		owner.populateDomains();
		
		setVisible(false);
		removeAll();
		owner.setVisible(true);
		owner.toFront();
		dispose();
	}

	private void configOperationComplete(WiKIDDomain domain){
		this.domain = domain;
		dialogSetPINMode();
	}
		
	private void configOperationFailed(){
		// Clears any earlier result, so the dialog holds no domain after a failed fetch.
		domain = null;
	}
	
	private void PINOperationComplete(String regcode){
		dialogSetRegCodeMode(regcode);
	}
	
	private void dialogSetRegCodeMode(String regCode){
		
		// The dialog is hidden while the panels are rebuilt and shown again after pack, so it
		// resizes once.
		setVisible(false);
		
		statusText.setText("  ");
		
		promptText.setLayout(new FlowLayout());

		promptText.setText(Messages.getString("NewDomainDialog.RegistrationSucceed"));
		
		newDomainMiddlePanel.setLayout(new FlowLayout());

		// Removes the PIN prompts, fields, radio buttons and minimum-length label.
		newDomainMiddlePanel.removeAll();
		
		// The keypad row has content only on locked clients.
		if(JW.LOCKED_CLIENT)
			remove(newDomainKeyPadPanel);
		// After registration, Close and the window's close box are the only ways out.
		newDomainBottomPanel.remove(cancelButton);
		
		JTextField regCodeField = new JTextField();
		newDomainMiddlePanel.add(regCodeField);
		regCodeField.setEditable(false);
		regCodeField.setText(regCode);
		regCodeField.selectAll();
		// copy acts on the selection, so selecting all first puts the whole registration code on
		// the system clipboard.
		regCodeField.copy();
		
		newDomainBottomPanel.remove(pinContinueButton);
		
		regcodeContinueButton.setText("Close");
		// Index 0 puts Close where the earlier Continue buttons stood.
		newDomainBottomPanel.add(regcodeContinueButton, 0);
		regcodeContinueButton.setEnabled(true);
		regcodeContinueButton.addActionListener(new step_3_continueButton_actionAdapter(this));

		pack();
		setVisible(true);
		regcodeContinueButton.requestFocusInWindow();
	}
	
	private void dialogSetPINMode(){
		
		// In this mode no PIN fields are shown. A PIN is chosen here and the PIN request is sent
		// directly, skipping step two's button.
		if (JW.NOPIN_CLIENT) {
			
			String pin = createPIN();
			//set the pin fields to the new pin
			pinField.setText(pin);
			pinField2.setText(pin);
			

			// The PIN file sits in the same directory as the token file.
			File parentDir = JW.tokenFile.getParentFile();
			MessageDigest messageDigest;
			
			try {
				messageDigest = MessageDigest.getInstance("MD5");
				// The AES key comes from the MD5 digest of a fixed string, read as UTF-8 chars.
				// Writing and reading use the same steps, so they get the same key.
				char[] key = new String(messageDigest.digest("WiKID".getBytes()), StandardCharsets.UTF_8).toCharArray();
				byte[] fileData = TokenConfiguration.AESEncrypt(pin.getBytes(), key);
				
				File pinFile = new File(parentDir,"tokenData");
				// createNewFile returns true only when the file did not exist yet. The first
				// domain therefore stores its generated PIN, and later domains read it back. The
				// file holds a 4-byte length followed by the encrypted bytes.
				if(pinFile.createNewFile()) {
					FileOutputStream fout = new FileOutputStream(pinFile);
					DataOutputStream dos = new DataOutputStream(fout);
					dos.writeInt(fileData.length);
					dos.write(fileData);
					dos.flush();
					dos.close();
				} else {
					// a later domain takes the PIN that the file already keeps
					DataInputStream dis = new DataInputStream(new FileInputStream(pinFile));
					// Reads the length prefix first, then exactly that many bytes.
					byte[] stored = new byte[dis.readInt()];
					dis.readFully(stored);
					dis.close();
					// The stored PIN replaces the one just generated, so every domain added
					// through this branch after the first gets the first domain's PIN.
					pin = new String(TokenConfiguration.AESDecrypt(stored, key));
				}
				
			} catch (NoSuchAlgorithmException e) {
				// pin is assigned only after decryption succeeds, so any failure here leaves the
				// createPIN value to be sent.
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			
			// get token object that we need for connection threader
			WiKIDToken token = owner.getToken();
			// fire off connection and get the regcode
			ConnectionThreader ct = new ConnectionThreader();
			ct.setCallbackHandler(this);
			ct.setToken(token);
			ct.setOperation(ConnectionThreader.DOMAIN_PIN_OPERATION);
			ct.setDomain(domain);
			// The PIN fields keep the generated value. The worker gets pin, which may be the
			// stored one.
			ct.setPin(pin.toCharArray());
			ct.setStatusText(statusText);
			Thread t = new Thread(ct);
			t.start();
			
			
		} else {
		
			statusText.setText("       ");
			
			promptText.setLayout(new FlowLayout());
			//put up the prompt to get the PIN
			//put up the input for the PIN
			//once a long enough, matching PIN is in, allow to click the Continue button
	
			promptText.setText(Messages.getString("NewDomainDialog.CreatePINText"));
			
			codePrompt.setText(Messages.getString("NewDomainDialog.EnterPIN"));
			pinPrompt.setText(Messages.getString("NewDomainDialog.VerifyPIN"));
			// The middle panel is cleared and switched to a grid so the two prompt and field pairs
			// line up in rows.
			newDomainMiddlePanel.removeAll();
			newDomainMiddlePanel.setLayout(new GridBagLayout());
			
			pinField.setText("");
			pinField.setMaxLength(12);
			pinField.setColumns(12);
			pinField.requestFocus();
			// Listeners are added only now that domain is set, because the handler reads
			// domain.getMinPIN().
			pinField.addCaretListener(new PINField_Adapter(this));
			
			pinField2.setText("");
			pinField2.setMaxLength(12);
			pinField2.setColumns(12);
			pinField2.addCaretListener(new PINField_Adapter(this));

			// Grouping makes the two radio buttons exclusive. Only jr1 has a listener, and it
			// fires when jr1 is selected or deselected, which is enough to switch targetField.
			ButtonGroup bg = new ButtonGroup();
			JRadioButton jr1 = new JRadioButton();
			jr1.setSelected(true);
			jr1.addChangeListener(new RadioChangeListener());
			JRadioButton jr2 = new JRadioButton();
			bg.add(jr1);
			bg.add(jr2);
			
			// Row one holds the optional radio button, the prompt, and the field, which ends the
			// row with REMAINDER. New constraints then reset gridwidth for row two.
			GridBagConstraints gbc = new GridBagConstraints();
			if(JW.LOCKED_CLIENT) {
				newDomainMiddlePanel.add(jr1, gbc);
			}
			newDomainMiddlePanel.add(codePrompt, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			newDomainMiddlePanel.add(pinField, gbc);
			gbc = new GridBagConstraints();
			if(JW.LOCKED_CLIENT) {
				newDomainMiddlePanel.add(jr2, gbc);
			}
			newDomainMiddlePanel.add(pinPrompt, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			newDomainMiddlePanel.add(pinField2, gbc);
			
			digits.setText(String.format(Messages.getString("NewDomainDialog.Minimum"), domain.getMinPIN()));
			// gbc is still REMAINDER here, so the minimum-length label gets a row of its own.
			newDomainMiddlePanel.add(digits, gbc);
			
			// On locked clients the fields take no keyboard focus or typing. Input arrives only
			// through the keypad, which writes into targetField.
			if(JW.LOCKED_CLIENT) {
				pinField.setFocusable(false);
				pinField.setEnabled(false);
				pinField.setLockedMode(true);
				pinField2.setFocusable(false);
				pinField2.setEnabled(false);
				pinField2.setLockedMode(true);
				
				pad = new KeyPad(new KeypadButtonListener());
				newDomainKeyPadPanel.add(pad);
			}
			
			// Replaces stage one's Continue with the PIN Continue in the first slot.
			newDomainBottomPanel.remove(configContinueButton);
	
			newDomainBottomPanel.add(pinContinueButton, 0);
			// Stays disabled until PINField_valueChanged finds two matching PINs of at least the
			// minimum length.
			pinContinueButton.setEnabled(false);
			pinContinueButton.addActionListener(new step_2_continueButton_actionAdapter(this));
	
			getRootPane().setDefaultButton(pinContinueButton);
	
			pack();
			pinField.requestFocus();
		}
		
	}

	private String createPIN(){
		
		SecureRandom secureRandom = new SecureRandom();
		// The loop redraws until the value is zero or positive.
		long pin = secureRandom.nextLong();
		
		//We can't have any negative values so get rid of them
		while(pin < 0){
			pin = secureRandom.nextLong();
		}
		
		// Values above 999999999 are cut to their first 8 digits, so 1234567890123 gives
		// "12345678". Smaller values are returned whole, so 42 gives "42" and the PIN length
		// varies.
		if(pin > 999999999){
			return Long.toString(pin).substring(0, 8);
		} else
			return Long.toString(pin);
	}
	
	//the close code for... canceling
	private void cancelButton_actionPerformed(ActionEvent e) {
		// A dedicated owner has nothing to return to, so Cancel ends the whole application.
		if(owner.dedicated) {
			// just exit... nothing to cancel!
			System.exit(0);
		}
		cancel();
	}

	//window close handling
	protected void processWindowEvent(WindowEvent e) {
		// The close box goes through the same cancel path, and the superclass handler still runs
		// afterwards.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}

		// be sure to call the superclass processWindowEvent
		super.processWindowEvent(e);
	}
	
	// close-up shop, and go home...
	void cancel() {
		dispose();
	}

	/////////////////////////////////////////
	////////LISTENERS////////////////////////
	
	//adapters
	
	//the 12-digit code field handler
	class codeField_Adapter implements CaretListener {
		/**
		 * Each adapter forwards to a private method of the dialog, which an inner class is allowed
		 * to call.
		 */
		NewDomainDialog adaptee;
		
		codeField_Adapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		
		public void caretUpdate(CaretEvent e) {
			adaptee.codeField_valueChanged(e);
		}
	}
	
	// the PIN field handlers
	class PINField_Adapter implements CaretListener {
		/**
		 * Added to both PIN fields, so an edit in either one re-checks the pair.
		 */
		NewDomainDialog adaptee;
		
		PINField_Adapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		
		public void caretUpdate(CaretEvent e) {
			adaptee.PINField_valueChanged(e);
		}
	}

	// handles ONLY the click of the continue button
	class step_1_continueButton_actionAdapter implements ActionListener {
		NewDomainDialog adaptee;

		step_1_continueButton_actionAdapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.step_1_continueButton_actionPerformed(e);
		}
	}

	// handles ONLY the click of the continue button
	class step_2_continueButton_actionAdapter implements ActionListener {
		NewDomainDialog adaptee;

		step_2_continueButton_actionAdapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.step_2_continueButton_actionPerformed(e);
		}
	}

	// handles ONLY the click of the continue button
	class step_3_continueButton_actionAdapter implements ActionListener {
		NewDomainDialog adaptee;

		step_3_continueButton_actionAdapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.step_3_continueButton_actionPerformed(e);
		}
	}

	// handle ONLY the click of the cancel button
	class cancelButton_actionAdapter implements ActionListener {
		NewDomainDialog adaptee;

		cancelButton_actionAdapter(NewDomainDialog adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	// inner class to do communications... not on UI thread, so messages /can/
	// come through from the server :)
	class ConnectionThreader implements Runnable {

		/**
		 * run branches on these codes. Any other value, including the default -1, sends no request
		 * and just replaces the status with blanks.
		 */
		final static int DOMAIN_CONFIG_OPERATION = 0;
		final static int DOMAIN_PIN_OPERATION = 1;
		final static int DOMAIN_PASSCODE_OPERATION = 2;

		/**
		 * run sets these plain flags when it starts and when it ends.
		 */
		boolean started = false;
		boolean finished = false;

		int operation = -1;

		WiKIDDomain domain;
		WiKIDToken token;
		String servercode;
		char[] pin;
		
		String regcode;
		char[] passcode;

		private NewDomainDialog callbackHandler;
		
		JLabel statusText;
		
		public void run() {

			started = true;

			// run executes off the event thread, so every label update is posted through
			// invokeLater.
			SwingUtilities.invokeLater(() -> statusText.setText(
					Messages.getString("NewDomainDialog.Connecting")));

			// On success this blank message overwrites the Connecting text.
			String message = "  ";

			try {
				if (operation == DOMAIN_CONFIG_OPERATION) {
					
					JW.trace("Started comm thread for domain config..");
					domain = token.getDomainConfig(servercode);
					// A null domain means no configuration came back. The message names the server
					// code that was tried.
					if (domain == null) {
						message = String.format(
								Messages.getString("NewDomainDialog.CouldNotGetConfig"), servercode);
						callbackHandler.configOperationFailed();
					} else {
						// The callback runs on the event thread and rebuilds the dialog for PIN
						// entry.
						SwingUtilities.invokeLater(() -> callbackHandler.configOperationComplete(domain));
					}
					
				} else if (operation == DOMAIN_PIN_OPERATION) {

					// A null registration code is a failure, and the message uses the server code
					// copied by setDomain.
					regcode = token.setDomainPIN(domain, pin);
					if (regcode == null) {
						message = String.format(
								Messages.getString("NewDomainDialog.CouldNotSetPIN"), servercode);
					} else {
						SwingUtilities.invokeLater(() -> callbackHandler.PINOperationComplete(regcode));
					}
				} else if (operation == DOMAIN_PASSCODE_OPERATION) {

					passcode = token.getPasscode(domain, pin).toCharArray();

				}

			} catch (Exception e) {
				// Messages starting with one of the two known prefixes are replaced by localized
				// text naming the server code. For example, "Could not connect to servercode:..."
				// becomes the CouldNotConnect text. Any other message is shown as it is.
				message = e.getMessage();
				// do something with bad connections
				if (message != null
						&& message.startsWith("Could not connect to servercode:")) {
					message = String.format(
							Messages.getString("NewDomainDialog.CouldNotConnect"), servercode);
				} else if (message != null
						&& message.startsWith("Invalid Server Response")) {
					message = String.format(
							Messages.getString("NewDomainDialog.InvalidResponse"), servercode);
				}
			}

			finished = true;

			// Copied into a final local so the lambda can capture it.
			final String shown = message;
			SwingUtilities.invokeLater(() -> statusText.setText(shown));

		}

		public boolean isStarted() {
			return started;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setOperation(int operation) {
			this.operation = operation;
		}

		public WiKIDDomain getDomain() {
			return domain;
		}

		public void setDomain(WiKIDDomain domain) {
			this.domain = domain;
			// Requires a non-null domain, since the server code is read from it right away.
			this.servercode = domain.getServerCode();
		}

		public WiKIDToken getToken() {
			return token;
		}

		public void setToken(WiKIDToken token) {
			this.token = token;
		}

		public String getServercode() {
			return servercode;
		}

		public void setServercode(String servercode) {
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

		public void setStatusText(JLabel status) {
			this.statusText = status;
		}
		
		public void setCallbackHandler(NewDomainDialog ndd) {
			this.callbackHandler = ndd;
		}

	}
	
	/*
	 * The keypad functions
	 */

	private class KeypadButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			JButton button = (JButton) e.getSource();

			String bText = button.getText();

			// Delete drops the last character and does nothing on an empty field.
			if (button.equals(pad.delButton)) {
				if (targetField.getPassword().length > 0) {
					targetField.setText(new String(targetField.getPassword(), 0, targetField.getPassword().length - 1));
				}
			} else if (button.equals(pad.clearButton)) {
				targetField.setText("");
			} else {
				// Digit buttons append their label text, so "12" followed by the button "3" gives
				// "123".
				targetField.setText(new String(targetField.getPassword()) + bText);
			}
		}

	}

	private class RadioChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			JRadioButton jr = (JRadioButton) e.getSource();
			// Only jr1 carries this listener. Selected points the keypad at the first PIN field;
			// deselected means jr2 was chosen, so the keypad targets the second field.
			if(jr.isSelected())
				targetField = pinField;
			else
				targetField = pinField2;
		}
	}

}
