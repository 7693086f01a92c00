/*
 * Drives Main as the fixture starts it: deleting a domain after a confirmation, the preferences
 * with jump-to-PIN and an HTTP proxy, a dedicated-domain and a pre-registration start, About and
 * the two ways to exit, and the no-PIN build that makes and keeps its own PIN. Domains are
 * registered on the token before Main starts, and results are checked against the token file
 * reread from disk. JW's settings and the security manager are static, so each test resets them
 * afterward.
 */
package com.belnovia.jw.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovia.Gui;
import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Jobs 5 (the start side), 8 to 12 through Main as JW creates it. */
public class MainWindowTest extends ClientFixture {

	@After
	public void resetSettings() {
		// These settings live in static state shared by every test in the JVM, so one test's
		// dedicated domain or no-PIN flag would otherwise change how the next Main starts.
		JW.getJwProperties().remove("dedicatedDomainCode");
		JW.getJwProperties().remove("preRegistration");
		JW.NOPIN_CLIENT = false;
		// Clears any exit trap set by a test so that later code exits normally.
		System.setSecurityManager(null);
	}

	private TokenConfiguration saved() {
		// Rereads the token file with the empty passphrase, so assertions see what Main saved and
		// not the shared in-memory token.
		return WiKIDToken.getToken(new char[0], tokenPath).getTokenConfig();
	}

	@Test
	public void deleteAfterYesOnlyAndSave() throws Exception {
		WiKIDDomain alpha = register("127000000001", "1234");
		register("127000000002", "123456");
		Main main = startMain();
		// The same delete is asked twice: No must leave Alpha and Yes must remove it. The loop
		// waits for the question to close so the next round cannot find the old dialog.
		for (String answer : new String[] { "No", "Yes" }) {
			Gui.edt(() -> {
				domainBox(main).setSelectedItem(alpha);
				return null;
			});
			menu(main, Messages.getString("Main.DeleteDomain"));
			JDialog question = Gui.window(JDialog.class, String.format(Messages.getString("Main.ConfirmDelete"), "Alpha"));
			Gui.click(question, answer);
			Gui.waitUntil("the question to close", () -> !question.isShowing());
		}
		Gui.waitUntil("one domain left", () -> domainBox(main).getItemCount() == 1);
		assertNull(saved().getDomainByCode("127000000001"));
		assertNotNull(saved().getDomainByCode("127000000002"));
	}

	@Test
	public void preferencesSaveJumpToPinAndApplyTheProxy() throws Exception {
		WiKIDDomain alpha = register("127000000001", "1234");
		Main main = startMain();
		menu(main, Messages.getString("Main.SetPreferences"));
		PreferencesDialog d = Gui.window(PreferencesDialog.class, null);
		Gui.edt(() -> {
			// Choosing the domain at index 1 saves the jump-to-PIN domain at once, before OK is
			// pressed.
			domainBox(d).setSelectedIndex(1);
			return null;
		});
		assertEquals("127000000001", saved().getJumpToPinDomain());

		Gui.edt(() -> {
			// The first checkbox turns the proxy on; then the HTTP type, the host and this test's
			// port are set before OK.
			Gui.all(d, JCheckBox.class, c -> true).get(0).setSelected(true);
			Gui.button(d, Messages.getString("PreferencesDialog.ProxyTypeHttp")).setSelected(true);
			return null;
		});
		Gui.type(Gui.nth(d, JTextField.class, 0), "127.0.0.1");
		Gui.type(Gui.nth(d, JTextField.class, 1), Integer.toString(PROXY_PORT));
		Gui.click(d, "OK");
		Gui.waitUntil("the preferences to close", () -> !d.isShowing());

		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		TokenConfiguration tc = saved();
		assertTrue(tc.isProxyEnabled());
		assertEquals(Proxy.Type.HTTP, tc.getProxyType());
		assertEquals(Integer.toString(PROXY_PORT), tc.getProxyPort());

		// A passcode request made after OK must raise the server's count of proxied requests,
		// showing the saved proxy is in use.
		int proxied = server.proxiedRequests.get();
		assertTrue(token.getPasscode(alpha, "1234".toCharArray()).matches("\\d+"));
		assertTrue("the next server call goes through the proxy", server.proxiedRequests.get() > proxied);

		menu(main, Messages.getString("Main.SetPreferences"));
		PreferencesDialog again = Gui.window(PreferencesDialog.class, null);
		// Reopening the preferences must show the saved port again.
		assertEquals(Integer.toString(PROXY_PORT), Gui.nth(again, JTextField.class, 1).getText());
	}

	@Test
	public void jumpToPinOpensThePasscodeDialog() throws Exception {
		register("127000000001", "1234");
		register("127000000002", "123456");
		// Set on the token's configuration before Main starts, so Main opens the passcode dialog
		// for Beta directly.
		token.getTokenConfig().setJumpToPinDomain("127000000002");
		startMain();
		Gui.window(PassCodeDialog.class, String.format(Messages.getString("PassCodeDialog.PassCodeDialogPinPromptText"), "Beta"));
	}

	@Test
	public void dedicatedDomainStartsInItsRegistrationAndCancelExits() throws Exception {
		// With a dedicated domain code, Main opens that domain's registration straight away, hides
		// Create new domain, and shows two logo labels.
		JW.getJwProperties().setProperty("dedicatedDomainCode", "127000000001");
		Main main = startMain();
		NewDomainDialog d = Gui.window(NewDomainDialog.class, null);
		Gui.waitUntil("the domain's settings", () -> !Gui.all(d, KeyPad.class, k -> k.isShowing()).isEmpty());
		assertNull(menuItem(main, Messages.getString("Main.CreateNewDomain")));
		assertEquals("the centre logo and the bottom logo", 2, (int) Gui.edt(() -> Gui.all(main, JLabel.class,
				l -> l.getIcon() != null && l.isShowing()).size()));
		Gui.trapExit();
		// Cancel in the dedicated registration exits with status 0; the trap turns that exit into
		// a recorded status.
		Gui.click(d, "Cancel");
		Gui.waitUntil("the exit", () -> Gui.exitStatus != null);
		assertEquals(Integer.valueOf(0), Gui.exitStatus);
		Gui.closeAll();

		// The dedicated code is still set; requiring pre-registration must make the next start
		// open the pre-registration dialog instead.
		JW.getJwProperties().setProperty("preRegistration", "required");
		startMain();
		Gui.window(PreRegistrationDialog.class, null);
	}

	@Test
	public void aboutAndExitFromMenuOrWindowClose() throws Exception {
		Main main = startMain();
		menu(main, Messages.getString("Main.About"));
		Gui.window(AboutBoxDialog.class, null);
		Gui.closeAll();

		Main second = startMain();
		Gui.trapExit();
		menu(second, Messages.getString("Main.Exit"));
		Gui.waitUntil("the exit from the menu", () -> Gui.exitStatus != null);
		// Reset so that the status read after the window close comes from that path and not from
		// the menu's exit.
		Gui.exitStatus = null;
		Gui.edt(() -> {
			// dispatchEvent runs the close handler at once on this thread, so the trapped exit
			// comes back here; caught, it does not reach Gui.edt, which would rethrow it and fail
			// the test.
			try {
				second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
			} catch (Gui.ExitTrapped e) {
				// the trapped exit
			}
			return null;
		});
		assertEquals(Integer.valueOf(0), Gui.exitStatus);
	}

	@Test
	public void noPinBuildMakesThePinAndKeepsItInTokenData() throws Exception {
		// The no-PIN build shows the registration code without any PIN entry and keeps the PIN it
		// made in a tokenData file.
		JW.NOPIN_CLIENT = true;
		Main main = startMain();
		NewDomainDialog d = newDomain(main, "127000000001");
		Gui.waitUntil("the registration code", () -> Gui.button(d, "Close") != null);
		assertEquals(lastIssued(), Gui.nth(d, JTextField.class, 0).getText());
		assertTrue(new File(tmp.getRoot(), "tokenData").length() > 0);
		assertTrue(Gui.all(d, JPasswordField.class, f -> f.isShowing()).isEmpty());

		Gui.click(d, "Close");
		NewDomainDialog second = newDomain(main, "127000000002");
		Gui.waitUntil("the second registration code", () -> Gui.button(second, "Close") != null);
		// tokenData holds an int length, then that many encrypted bytes.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "tokenData")));
		byte[] kept = new byte[in.readInt()];
		in.readFully(kept);
		in.close();
		// The key is the MD5 digest of the given bytes, read as UTF-8 text and turned into chars;
		// decrypting the kept bytes with it gives the PIN.
		char[] key = new String(MessageDigest.getInstance("MD5").digest("WiKID".getBytes()), StandardCharsets.UTF_8).toCharArray();
		char[] pin = new String(TokenConfiguration.AESDecrypt(kept, key)).toCharArray();
		// Both registered domains must accept the one kept PIN, so the second registration reused
		// it rather than making another.
		for (WiKIDDomain domain : token.getTokenConfig().getDomains())
			assertTrue("the kept PIN is " + domain + "'s", token.getPasscode(domain, pin).matches("\\d+"));
	}
}
