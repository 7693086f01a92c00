/*
 * Starts the client through JW.main as a user would and drives its dialogs with Gui. The tests
 * cover --help printing usage, creating a token in the first-start dialog, reopening it with an
 * empty or a set passphrase, and opening it in a second JVM whose default charset differs. JW.main
 * runs on its own thread so that the test thread stays free to find windows and type, and every
 * window is disposed after each test. The token file's name is the Messages entry with an "lck-"
 * prefix.
 */
package com.belnovia.jw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovia.Gui;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.controller.CreateTokenPassphraseDialog;
import com.belnovia.jw.controller.Main;
import com.belnovia.jw.controller.TokenPassphraseDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JPasswordField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 to 3: start, create the token, open it again. */
public class JWStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		Gui.closeAll();
	}

	private static void start(String... args) {
		// Off the test thread, so the dialogs JW.main opens do not block the test that has to
		// answer them.
		new Thread(() -> JW.main(args)).start();
	}

	private static String lockedFile(File folder) {
		return new File(folder, "lck-" + Messages.getString("TokenFile")).getAbsolutePath();
	}

	/** Creates a token through the first-start dialog and waits for the main window. */
	private void create(File folder, String passphrase, String... more) throws Exception {
		// The token location always comes first; any extra arguments, such as a settings URL,
		// follow it unchanged.
		String[] args = new String[more.length + 1];
		args[0] = "--tokenLocation=" + folder.getAbsolutePath();
		System.arraycopy(more, 0, args, 1, more.length);
		start(args);
		CreateTokenPassphraseDialog d = Gui.window(CreateTokenPassphraseDialog.class, null);
		// The confirmation is first made to differ by one character, so Continue is checked both
		// disabled and, once the two fields match, enabled.
		Gui.type(Gui.nth(d, JPasswordField.class, 0), passphrase);
		Gui.type(Gui.nth(d, JPasswordField.class, 1), passphrase + "x");
		assertFalse("a mismatch disables Continue", Gui.button(d, "Continue").isEnabled());
		Gui.type(Gui.nth(d, JPasswordField.class, 1), passphrase);
		assertTrue(Gui.button(d, "Continue").isEnabled());
		Gui.click(d, "Continue");
		Gui.window(Main.class, null);
	}

	@Test
	public void helpPrintsUsageAndExits() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		// The trapped exit records its status in Gui.exitStatus; the finally restores the security
		// manager and System.out even if main throws, so later tests can exit and print normally.
		Gui.trapExit();
		try {
			JW.main(new String[] { "--help" });
		} finally {
			System.setSecurityManager(null);
			System.setOut(out);
		}
		assertEquals(Integer.valueOf(0), Gui.exitStatus);
		assertTrue(captured.toString().contains("Usage: java -jar wikidtoken.jar"));
	}

	@Test
	public void settingsFromUrlAndSilentOpenWithEmptyPassphrase() throws Exception {
		File settings = tmp.newFile("settings.properties");
		Files.write(settings.toPath(), "debug=true\ndefaultMinPin=5\n".getBytes());
		File folder = new File(tmp.getRoot(), "new");
		// The settings file is passed as a URL argument; its debug and defaultMinPin entries must
		// reach JW.DEBUG and JW's properties.
		create(folder, "", settings.toURI().toURL().toString());
		assertTrue(JW.DEBUG);
		assertEquals("5", JW.getJwProperties().getProperty("defaultMinPin"));
		assertTrue(new File(lockedFile(folder)).exists());

		// The second start must reach Main without any showing TokenPassphraseDialog, since a
		// token made with an empty passphrase opens silently.
		Gui.closeAll();
		start("--tokenLocation=" + folder.getAbsolutePath());
		Gui.window(Main.class, null);
		assertFalse(Gui.edt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof TokenPassphraseDialog && w.isShowing())
					return true;
			return false;
		}));
	}

	@Test
	public void passphrasePromptUntilTheRightOneAndLockedToThisMachine() throws Exception {
		File folder = tmp.getRoot();
		create(folder, "secret");
		// Opening the file with the bare passphrase gives null, because the stored file is bound
		// to a lock code as well.
		assertNull("the file is bound to a lock code, not to the bare passphrase",
				WiKIDToken.getToken("secret".toCharArray(), lockedFile(folder)));

		Gui.closeAll();
		start("--tokenLocation=" + folder.getAbsolutePath());
		// Each prompt is found by its label, which names the token file: the first says which file
		// is being opened, the one after a wrong passphrase says it could not be opened.
		TokenPassphraseDialog prompt = Gui.window(TokenPassphraseDialog.class,
				String.format(Messages.getString("TokenPassphraseDialog.TokenFile"), lockedFile(folder)));
		Gui.type(Gui.nth(prompt, JPasswordField.class, 0), "wrong");
		Gui.click(prompt, "Continue");
		prompt = Gui.window(TokenPassphraseDialog.class,
				String.format(Messages.getString("TokenPassphraseDialog.NotOpened"), lockedFile(folder)));
		Gui.type(Gui.nth(prompt, JPasswordField.class, 0), "secret");
		Gui.click(prompt, "Continue");
		Gui.window(Main.class, null);
	}

	@Test
	public void lockedTokenOpensUnderAnotherDefaultCharset() throws Exception {
		File folder = new File(tmp.getRoot(), "token");
		create(folder, "");
		File settings = tmp.newFile("trace.properties");
		Files.write(settings.toPath(), "trace=true\n".getBytes());
		// A second JVM with ISO-8859-1 as its default charset runs with trace enabled in the
		// temporary folder, so its wkdTrace.txt lands there and reaching the main window shows the
		// token opened.
		Process p = new ProcessBuilder("java", "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
				JW.class.getName(), "--tokenLocation=" + folder.getAbsolutePath(), settings.toURI().toURL().toString())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(tmp.newFile("out.txt")).start();
		File trace = new File(tmp.getRoot(), "wkdTrace.txt");
		try {
			Gui.waitUntil("the main window of the other run", () -> trace.exists()
					&& new String(Files.readAllBytes(trace.toPath())).contains("Creating Main Window"));
		} finally {
			// The child is killed whether or not the trace appeared, so a timeout cannot leave it
			// running.
			p.destroyForcibly();
		}
	}
}
