/*
 * Runs the server jobs through Main's dialogs against the local AuthServer. The jobs are
 * registering a domain on the keypad, refusing a known code and reporting one that cannot be
 * reached, pre-registering, and getting passcodes, including a registered URL that does not
 * answer. The helpers press keypad buttons, check that a field is not clipped after the dialog
 * shows new text, and count dialog changes made off the event thread. Issued codes are compared
 * with the last code the server recorded.
 */
package com.belnovia.jw.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovia.Gui;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.jw.PINField;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/** Jobs 4, 6 and 7 through Main's dialogs, against the stand-in. */
public class ServerJobsTest extends ClientFixture {

	private static void keypad(Window dialog, String digits) throws Exception {
		// One Gui.edt call per digit, so every click is fully handled before the next key is
		// pressed.
		for (char c : digits.toCharArray())
			Gui.edt(() -> {
				Gui.button(dialog, String.valueOf(c)).doClick();
				return null;
			});
	}

	private static String status(String key, Object arg) {
		return String.format(Messages.getString(key), arg);
	}

	/** The part of the field left in view once the dialog is laid out with the texts it shows now. */
	private static Dimension inView(Window dialog, JTextField field) throws Exception {
		// Validating first lays the dialog out for the text it shows now; the visible rectangle is
		// then the unclipped part of the field.
		return Gui.edt(() -> {
			dialog.validate();
			return field.getVisibleRect().getSize();
		});
	}

	@Test
	public void registerNewDomainOnTheKeypad() throws Exception {
		Main main = startMain();
		NewDomainDialog d = newDomain(main, "127000000001");
		Gui.waitUntil("the keypad", () -> !Gui.all(d, KeyPad.class, k -> k.isShowing()).isEmpty());

		// Two digits, a switch to the second radio button, then two more: the PIN is reported too
		// short and Continue stays off until two more digits follow on each choice.
		keypad(d, "12");
		Gui.edt(() -> {
			Gui.all(d, JRadioButton.class, r -> true).get(1).setSelected(true);
			return null;
		});
		keypad(d, "12");
		assertTrue(Gui.shows(d, Messages.getString("NewDomainDialog.PINTooShort")));
		assertFalse(Gui.button(d, "Continue").isEnabled());
		keypad(d, "34");
		Gui.edt(() -> {
			Gui.all(d, JRadioButton.class, r -> true).get(0).setSelected(true);
			return null;
		});
		keypad(d, "34");
		assertTrue(Gui.button(d, "Continue").isEnabled());
		Gui.click(d, "Continue");

		Gui.waitUntil("the registration code", () -> Gui.button(d, "Close") != null);
		JTextField regCode = Gui.nth(d, JTextField.class, 0);
		String shown = regCode.getText();
		assertEquals(lastIssued(), shown);
		// Gives a late relayout time to happen before checking that the whole registration code
		// fits.
		Thread.sleep(500);
		// The field counts as fully in view only when its visible size equals its preferred size.
		assertEquals("the whole code is in view", regCode.getPreferredSize(), inView(d, regCode));
		Gui.click(d, "Close");
		Gui.waitUntil("the domain in the main window", () -> domainBox(main).getItemCount() == 1);
		// Rereads the saved token; the domain's name comes from the server's configuration.
		WiKIDDomain saved = WiKIDToken.getToken(new char[0], tokenPath).getTokenConfig().getDomainByCode("127000000001");
		assertEquals("Alpha", saved.getName());
	}

	@Test
	public void registrationRefusesAKnownCodeAndSaysAnUnreachableServer() throws Exception {
		register("127000000001", "1234");
		Main main = startMain();
		NewDomainDialog d = newDomain(main, "127000000001");
		// A code already on the token is refused with a message dialog before any server call.
		JDialog refusal = Gui.window(JDialog.class, Messages.getString("NewDomainDialog.DomainExists"));
		Gui.click(refusal, "OK");

		NumericField code = Gui.nth(d, NumericField.class, 0);
		// Measured before the failure text appears, so a longer status that squeezes the code
		// field would fail the comparison.
		Dimension size = inView(d, code);
		Gui.type(code, "127000000009");
		Gui.click(d, "Continue");
		Gui.waitUntil("the connect failure", () -> Gui.shows(d,
				status("NewDomainDialog.CouldNotConnect", "127000000009")));
		assertEquals("the code field stays in view", size, inView(d, code));
	}

	@Test
	public void preRegisterADomainAfterAnUnknownCode() throws Exception {
		Main main = startMain();
		menu(main, Messages.getString("Main.PreRegDomain"));
		PreRegistrationDialog closing = Gui.window(PreRegistrationDialog.class, null);
		Gui.edt(() -> {
			closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse("the window's close button cancels", closing.isShowing());

		menu(main, Messages.getString("Main.PreRegDomain"));
		PreRegistrationDialog d = Gui.window(PreRegistrationDialog.class, null);
		// Starts counting before any typing, so every later text or layout change in the dialog
		// made off the event thread is caught.
		AtomicInteger offEdt = Gui.offEdtChanges(d);
		Gui.type(Gui.nth(d, NumericField.class, 0), "127000000002");
		// An unknown registration code goes in first; the server's refusal must appear without
		// shrinking the code field.
		Gui.type(Gui.nth(d, JTextField.class, 1), "000000000000");
		Gui.type(Gui.nth(d, PINField.class, 0), "123456");
		Gui.type(Gui.nth(d, PINField.class, 1), "123456");
		JTextField code = Gui.nth(d, JTextField.class, 1);
		Dimension size = inView(d, code);
		Gui.click(d, "Continue");
		Gui.waitUntil("the unknown code", () -> Gui.shows(d,
				Messages.getString("could.not.get.configuration.data.from.server")));
		assertEquals("the code field stays in view", size, inView(d, code));

		Gui.type(code, "444455556666");
		// The confirmation PIN is typed again with the known code before the second Continue.
		Gui.type(Gui.nth(d, PINField.class, 1), "123456");
		Gui.click(d, "Continue");
		Gui.waitUntil("the pre-registered domain", () -> domainBox(main).getItemCount() == 1);
		// Success closes the dialog and adds the domain, both with no changes off the event
		// thread.
		assertFalse(d.isShowing());
		assertEquals("the dialog changes on the event thread only", 0, offEdt.get());
		assertNotNull(WiKIDToken.getToken(new char[0], tokenPath).getTokenConfig().getDomainByCode("127000000002"));
	}

	private PassCodeDialog passcodeFor(Main main, WiKIDDomain domain, String pin) throws Exception {
		Gui.edt(() -> {
			domainBox(main).setSelectedItem(domain);
			return null;
		});
		Gui.click(main, Messages.getString("Main.GetPasscode"));
		PassCodeDialog d = Gui.window(PassCodeDialog.class, null);
		Gui.type(Gui.nth(d, PINField.class, 0), pin);
		// Counting starts after the PIN is typed, so it covers only what the Continue clicks
		// cause.
		AtomicInteger offEdt = Gui.offEdtChanges(d);
		// Two clicks in one event turn stand in for a quick double click, and only one passcode
		// field may result even after a pause.
		Gui.clickTwice(d, "Continue");
		Gui.waitUntil("the passcode", () -> passcodeFields(d).size() == 1);
		Thread.sleep(500);
		assertEquals("a second click asks for no second passcode", 1, (int) Gui.edt(() -> passcodeFields(d).size()));
		assertEquals("the dialog changes on the event thread only", 0, offEdt.get());
		return d;
	}

	private static List<JTextField> passcodeFields(PassCodeDialog d) {
		// The passcode is shown in the only showing text field that is not a PINField.
		return Gui.all(d, JTextField.class, f -> f.isShowing() && !(f instanceof PINField));
	}

	private static String passcodeShown(PassCodeDialog d) throws Exception {
		return Gui.edt(() -> passcodeFields(d).get(0).getText());
	}

	@Test
	public void passcodeForTheRightPinAndFailureForAWrongOne() throws Exception {
		WiKIDDomain alpha = register("127000000001", "1234");
		Main main = startMain();
		PassCodeDialog d = passcodeFor(main, alpha, "1234");
		assertEquals(lastIssued(), passcodeShown(d));
		Gui.click(d, "Continue");

		d = passcodeFor(main, alpha, "9999");
		// A wrong PIN puts the failure message in the passcode field instead of a code.
		assertEquals(Messages.getString("PassCodeDialog.Failed"), passcodeShown(d));
	}

	@Test
	public void registeredUrlIsValidatedOrSaidNotTo() throws Exception {
		WiKIDDomain beta = register("127000000002", "123456");
		WiKIDDomain gamma = register("127000000003", "1234");
		Main main = startMain();
		PassCodeDialog d = passcodeFor(main, beta, "123456");
		assertEquals(lastIssued(), passcodeShown(d));
		// Gives Beta's URL check time to finish; no window may then say the URL was not validated.
		Thread.sleep(1000);
		assertNull("Beta's page answers", Gui.edt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && Gui.shows(w, Messages.getString("PassCodeDialog.URLNotValidated")))
					return w;
			return null;
		}));
		Gui.click(d, "Continue");

		PassCodeDialog g = passcodeFor(main, gamma, "1234");
		AtomicInteger offEdt = Gui.offEdtChanges(g);
		// Gamma's registered URL does not answer, so that warning must appear.
		Gui.window(JDialog.class, Messages.getString("PassCodeDialog.URLNotValidated"));
		// Gamma's two-second PIN lifetime closes the dialog, and its countdown must change the
		// dialog on the event thread only.
		Gui.waitUntil("the end of Gamma's PIN lifetime", () -> !g.isShowing());
		assertEquals("the countdown changes the dialog on the event thread only", 0, offEdt.get());
	}

	@Test
	public void registrationOverTheProxyAnswersALaterDirectPasscode() throws Exception {
		token.getTokenConfig().setProxyEnabled(true);
		token.getTokenConfig().setProxyType(java.net.Proxy.Type.HTTP);
		token.getTokenConfig().setProxyHost("127.0.0.1");
		token.getTokenConfig().setProxyPort(Integer.toString(PROXY_PORT));
		int proxied = server.proxiedRequests.get();
		WiKIDDomain alpha = register("127000000001", "1234");
		// Registration with the proxy on must send exactly two requests through it.
		assertEquals(proxied + 2, server.proxiedRequests.get());

		token.getTokenConfig().setProxyEnabled(false);
		String passcode = token.getPasscode(alpha, "1234".toCharArray());
		// With the proxy off, the passcode must match the server's last issue, and the proxied
		// count must not change.
		assertEquals(lastIssued(), passcode);
		assertEquals(proxied + 2, server.proxiedRequests.get());
	}
}
