/*
 * Tests the certificate helpers against one CA and one intermediate certificate, which the class
 * setup issues from a PKCS#10 request and every test then reuses. One test checks signatures,
 * refusal of an expired validity and the authority key identifier. One packages the intermediate
 * into a PKCS#12 store, writes it under a config's BASEPATH and runs checkPassphrase in a separate
 * JVM. One round-trips PEM and Base64 text and files. The static keys and certificates must be set
 * by issue before any test reads them.
 */
package com.belnovia.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnovia.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 13 and 14: checkPassphrase and WikidCert. */
public class CertToolsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final X509Name CA_NAME = new X509Name("CN=Test Root CA");
	static KeyPair caKeys, intKeys;
	static X509Certificate ca, intCert;

	/** A CA, and an intermediate certificate issued from a request, as the README's example does. */
	@BeforeClass
	public static void issue() throws Exception {
		caKeys = WikidCert.generateKeys(1024);
		ca = WikidCert.createCACert(CA_NAME, caKeys, 365, BigInteger.ONE);
		intKeys = WikidCert.generateKeys(1024);
		PKCS10CertificationRequest req = WikidCert.makeCertRequest(new X509Name("CN=Test Intermediate"), intKeys, null);
		// The certificate takes its subject and public key from the parsed request rather than
		// from intKeys, so the request's encoding is exercised; it is valid for 30 days with
		// serial 2.
		intCert = WikidCert.processCertReq(CA_NAME, req.getCertificationRequestInfo().getSubject(),
				req.getPublicKey(), caKeys, 30, BigInteger.valueOf(2));
	}

	@Test
	public void issuedCertificateVerifiesAgainstItsCA() throws Exception {
		intCert.verify(caKeys.getPublic());
		assertEquals(ca.getSubjectX500Principal(), intCert.getIssuerX500Principal());
		// Verifying with the intermediate's own key must throw, which shows the signature is the
		// CA's and not a self-signature.
		try {
			intCert.verify(intKeys.getPublic());
			fail("not signed by its own key");
		} catch (java.security.GeneralSecurityException expected) {
		}
		try {
			// A validity of -1 days ends before it starts, and processCertReq must refuse it with
			// CertificateExpiredException instead of returning it.
			WikidCert.processCertReq(CA_NAME, CA_NAME, intKeys.getPublic(), caKeys, -1, BigInteger.TEN);
			fail("an expired certificate is refused");
		} catch (java.security.cert.CertificateExpiredException expected) {
		}
		X509Certificate ten = WikidCert.createCACert(CA_NAME, caKeys, 30, BigInteger.TEN);
		assertEquals("a self-signed certificate names its own serial", BigInteger.TEN, AuthorityKeyIdentifier.getInstance(
				X509ExtensionUtil.fromExtensionValue(ten.getExtensionValue("2.5.29.35"))).getAuthorityCertSerialNumber());
	}

	private static int checkPassphrase(File config, String input) throws Exception {
		// The output is merged with stderr and drained before waitFor, so a full pipe cannot stall
		// the child; closing stdin first lets its read reach end of input.
		Process p = new ProcessBuilder("java", "-Dwikid.config=" + config, "-cp", System.getProperty("java.class.path"),
				"com.belnovia.cert.checkPassphrase").redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		p.getInputStream().readAllBytes();
		return p.waitFor();
	}

	@Test
	public void pkcs12RoundTripAndCheckPassphrase() throws Exception {
		// The chain is the intermediate first, then the CA; reading the key back under the same
		// alias and password must give identical encoded bytes.
		KeyStore store = WikidCert.packageCerts(new Certificate[] { intCert, ca }, intKeys, "intCA", "secret");
		assertArrayEquals(intKeys.getPrivate().getEncoded(),
				WikidCert.getKeysFromKeyStore(store, "intCA", "secret").getPrivate().getEncoded());

		File base = tmp.newFolder("wikid");
		new File(base, "private").mkdir();
		FileOutputStream out = new FileOutputStream(new File(base, "private/intCAKeys.p12"));
		store.store(out, "secret".toCharArray());
		out.close();
		File config = tmp.newFile("wikid.properties");
		// BASEPATH keeps its trailing slash, and Config must return it exactly as written.
		Files.write(config.toPath(), ("BASEPATH=" + base.getAbsolutePath() + "/\n").getBytes());
		System.setProperty(Config.CONFIG_PROPERTY, config.getAbsolutePath());
		assertEquals(base.getAbsolutePath() + "/", new Config().getValue("BASEPATH"));

		// Exit 0 only for the right passphrase; a wrong one, empty stdin and a config file that
		// does not exist each give 1.
		assertEquals(0, checkPassphrase(config, "secret\n"));
		assertEquals(1, checkPassphrase(config, "wrong\n"));
		assertEquals(1, checkPassphrase(config, ""));
		assertEquals(1, checkPassphrase(new File(base, "none.properties"), "secret\n"));
	}

	@Test
	public void pemBlocksAndFiles() throws Exception {
		String pem = WikidCert.blockFormat(intCert.getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		// Every body line is at most 64 characters; only the BEGIN and END markers may be longer.
		for (String line : pem.split("\n"))
			assertTrue(line.length() <= 64 || line.startsWith("-----"));
		String b64 = new String(Base64.encode(intCert.getEncoded()));
		assertEquals(b64, WikidCert.blockUnformat(pem));

		File certFile = tmp.newFile("int.pem");
		Files.write(certFile.toPath(), pem.getBytes());
		assertEquals(intCert, WikidCert.readCertFromFile(certFile.getAbsolutePath()));

		File b64File = tmp.newFile("int.b64");
		Files.write(b64File.toPath(), b64.getBytes());
		assertArrayEquals(intCert.getEncoded(), WikidCert.readAndDecodeB64File(b64File.getAbsolutePath()));
	}
}
