package com.belnovia.jw.controller;

import com.belnovia.Gui;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.stub.AuthServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A new token beside the authentication server stand-in, for the tests that drive Main. The
 * stand-in gets a third domain whose registered URL does not answer and whose PIN lifetime is two
 * seconds.
 */
public abstract class ClientFixture {
	public static final int PROXY_PORT = 18080;
	protected static AuthServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected WiKIDToken token;
	protected String tokenPath;

	@BeforeClass
	public static void startServer() throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream("stubs/authserver.properties");
		p.load(in);
		in.close();
		p.setProperty("domain.127000000003.name", "Gamma");
		p.setProperty("domain.127000000003.registeredURL", "http://127.0.0.4/welcome");
		p.setProperty("domain.127000000003.pinLifetime", "2");
		server = new AuthServer(p);
		server.start(PROXY_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newToken() throws Exception {
		JW.tokenFile = new File(tmp.getRoot(), "lck-WiKIDToken.wkd");
		tokenPath = JW.tokenFile.getAbsolutePath();
		token = WiKIDToken.getToken(new char[0], tokenPath);
		token.save();
	}

	@After
	public void closeWindows() throws Exception {
		Gui.closeAll();
	}

	/** Registers the domain through the token's own call, before Main starts. */
	protected WiKIDDomain register(String code, String pin) throws Exception {
		WiKIDDomain d = token.getDomainConfig(code);
		token.setDomainPIN(d, pin.toCharArray());
		return d;
	}

	/** Starts the main window the way JW does, off the event thread. */
	protected Main startMain() throws Exception {
		new Thread(() -> new Main(token)).start();
		return Gui.window(Main.class, null);
	}

	protected static JMenuItem menuItem(Main main, String text) throws Exception {
		return Gui.edt(() -> {
			for (int m = 0; m < main.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = main.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++)
					if (text.equals(menu.getItem(i).getText()))
						return menu.getItem(i);
			}
			return null;
		});
	}

	protected static void menu(Main main, String text) throws Exception {
		JMenuItem item = menuItem(main, text);
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Actions > Create new domain, the code typed and Continue clicked. */
	protected static NewDomainDialog newDomain(Main main, String code) throws Exception {
		menu(main, Messages.getString("Main.CreateNewDomain"));
		NewDomainDialog d = Gui.window(NewDomainDialog.class, null);
		Gui.type(Gui.nth(d, NumericField.class, 0), code);
		Gui.click(d, "Continue");
		return d;
	}

	@SuppressWarnings("rawtypes")
	protected static JComboBox domainBox(java.awt.Container c) throws Exception {
		return Gui.nth(c, JComboBox.class, 0);
	}

	/** The last code the stand-in issued. */
	protected static String lastIssued() {
		return server.issued.get(server.issued.size() - 1);
	}
}
