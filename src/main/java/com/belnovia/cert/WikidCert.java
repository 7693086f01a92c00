package com.belnovia.cert;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Class that provides utility methods for using WiKID
 * certificate authentication.
 */
public class WikidCert {
	

	public WikidCert() {
    }
    
    
    /* Static methods */
    
    /**
     * Create a certificate
     * @param issuer X509Name for the authority
     * @param requestor X509Name of the requestor
     * @param authkeys KeyPair for the authority
     * @param subkey PublicKey for the subject
     * @param expire Number of days until the certificate expires
     * @param serialNum Serial number to use for the certificate
     * @param isCACert Whether the basic constraints mark the certificate as a CA
     * @return X509Certificate for the requestor
     */
    public static X509Certificate createCert(X509Name issuer, X509Name requestor, KeyPair authkeys, 
    		PublicKey subkey, int expire, BigInteger serialNum, 
    		boolean isCACert) {
        // Any failure here is printed and swallowed, so callers get null rather than an exception
        // and must check for it.
        X509Certificate cert = null;
        try {
            // Registers BouncyCastle so the "BC" name used when signing resolves. If a provider
            // with that name is already installed the call changes nothing, so repeating it on
            // every call is harmless.
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            SecureRandom sr = new SecureRandom();
            X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
            
            // set the key generation algorithm used to sign the cert
            cg.setSignatureAlgorithm("SHA256WITHRSA");

            // set the issuer
            cg.setIssuerDN(issuer);
            
            // set the life of the cert
            Date tm = new Date();
            // MS_PER_DAY is a long, so the product is computed in long and cannot overflow int.
            // For example, 365 days gives 31,536,000,000 ms. A negative expire puts notAfter
            // before notBefore.
            cg.setNotAfter(new Date(tm.getTime()+expire*MS_PER_DAY));
            cg.setNotBefore(tm);

            // set the public key
            cg.setPublicKey(subkey);
            
            // set the serial number
            cg.setSerialNumber(serialNum);
            
            // set the Subject
            cg.setSubjectDN(requestor);
            
            cg.addExtension(X509Extensions.SubjectKeyIdentifier, false, createSubjectKeyId(subkey));
            // The authority key identifier takes the issuer's public key and name. Its issuer
            // serial is serialNum when the certificate is self-signed, else 1.
            cg.addExtension(X509Extensions.AuthorityKeyIdentifier, false, createAuthorityKeyId(authkeys.getPublic(),issuer,
                    subkey.equals(authkeys.getPublic()) ? serialNum : BigInteger.ONE));
            // The extension is non-critical; isCACert alone decides the CA flag.
            cg.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(isCACert));
            
            // Signed with the authority's private key; the subject key is only embedded, never
            // used for signing.
            cert = cg.generateX509Certificate(authkeys.getPrivate(), "BC", sr);
        }
        catch (Exception e){
        	e.printStackTrace();
        }
        return cert;
    }
    
    /**
     * Create a CA certificate
     * @param dnName X509Name used as both issuer and subject
     * @param authKeys KeyPair for the authority
     * @param expire Number of days until the certificate expires
     * @param serialNum Serial number to use for the certificate
     * @return the self-signed X509Certificate
     */
    public static X509Certificate createCACert(X509Name dnName, KeyPair authKeys, int expire, BigInteger serialNum){
    	// Self-signed: issuer and subject are the same name, and the embedded key is the
    	// authority's own, so the certificate verifies against its own public key.
    	return createCert(dnName, dnName, authKeys, authKeys.getPublic(), expire, serialNum, true);
    }


    /**
     * Create a certificate from a certificate request
     * @param chainStart Issuer X509Name
     * @param dnName Subject X509Name
     * @param subkey Subject's public key
     * @param intKeys Issuer's KeyPair
     * @param expire Number of days until the certificate expires
     * @param serialNum Serial number to use for the certificate
     * @return X509Certificate
     * @throws Exception
     */
    public static X509Certificate processCertReq(X509Name chainStart, X509Name dnName, PublicKey subkey,
    		KeyPair intKeys, int expire, BigInteger serialNum) throws Exception {
        X509Certificate cert;
        
        // Issued with the CA flag set so it can act as an intermediate. If createCert fails it
        // returns null, and the next line throws NullPointerException to the caller.
        cert = createCert(chainStart, dnName, intKeys, subkey, expire, serialNum, true);
        // Throws if the current time falls outside the validity window, for example when expire is
        // negative.
        cert.checkValidity(new Date());
        // Confirms the signature against the issuer's public key and throws on mismatch.
        cert.verify(intKeys.getPublic());
        
        // The cast relies on the BC certificate class implementing PKCS12BagAttributeCarrier. The
        // friendly name appears when the certificate is stored in PKCS#12.
        PKCS12BagAttributeCarrier certBagAttr = (PKCS12BagAttributeCarrier)cert;
        certBagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("WiKID Authentication Intermediate Certificate"));
        return cert;
    }
    
    /**
     * Read a key pair from a key store
     * @param ks The key store
     * @param label Alias of the key entry
     * @param pass Password of the key entry
     * @return KeyPair, or null on error
     */
    public static KeyPair getKeysFromKeyStore(KeyStore ks, String label, String pass){
    	// Null on any error. That includes an unknown alias, since getCertificate then returns
    	// null and the call throws, and a null pass.
    	KeyPair keys = null;
    	try {
    		keys = new KeyPair(ks.getCertificate(label).getPublicKey(),
    				(PrivateKey)ks.getKey(label, pass.toCharArray()));
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return keys;
    }

    /**
     * Make a certificate request
     * @param dnName The subject X509Name
     * @param keys The subject's keys
     * @param attrs Certificate attributes
     * @return A PKCS10CertificationRequest
     */
    public static PKCS10CertificationRequest makeCertRequest(X509Name dnName, KeyPair keys, ASN1Set attrs){
    	// Null if the request cannot be built or signed.
    	PKCS10CertificationRequest req = null;
    	try {
    		req = new PKCS10CertificationRequest("SHA256WITHRSA", dnName,
    				keys.getPublic(), attrs, keys.getPrivate());
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return req;
    }
    
    /**
     * Generate key pairs of the length specified
     * @param strength Length of key to generate
     * @return KeyPair
     */
    public static KeyPair generateKeys(int strength){
        // Null on failure, for example a key length the provider rejects.
        KeyPair keys = null;
        try {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            SecureRandom sr = new SecureRandom();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
            // F4 fixes the public exponent at 65537.
            RSAKeyGenParameterSpec rkgps = new RSAKeyGenParameterSpec(strength, RSAKeyGenParameterSpec.F4);
            kpg.initialize(rkgps);
            keys = kpg.genKeyPair();
        }
        catch (Exception e){
        	e.printStackTrace();
        }
        return keys;
    }
    
    /**
     * Package certs and private keys into a PKCS#12 key store
     * @param chain Certificate chain to package
     * @param keys Private/public key pair
     * @param keyEntry Alias name of the private key 
     * @param passwd Password of the key store
     * @return KeyStore
     */
    public static KeyStore packageCerts(Certificate[] chain, KeyPair keys, String keyEntry, String passwd){
    	// Null on any error, including a private key that does not implement
    	// PKCS12BagAttributeCarrier.
    	KeyStore store = null;
        try {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

            // set the key's label
            PKCS12BagAttributeCarrier   bagAttr = (PKCS12BagAttributeCarrier)keys.getPrivate();
            bagAttr.setBagAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
                new DERBMPString(keyEntry));
            // localKeyId is the public key's subject key identifier, the same value createCert
            // puts in the certificate, which ties the key bag to its certificate.
            bagAttr.setBagAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                createSubjectKeyId(keys.getPublic()));

            store = KeyStore.getInstance("PKCS12", "BC");
            // Loading with nulls creates an empty store; setKeyEntry throws on a store that was
            // never loaded.
            store.load(null, null);
            // KeyStore expects chain[0] to be the certificate for this private key, and the chain
            // must be non-empty for a key entry.
            store.setKeyEntry(keyEntry, keys.getPrivate(), passwd.toCharArray(), chain);
        }
        catch (Exception e){
        	e.printStackTrace();
        }
        return store;
    }
    
    /**
     * Create standard header and footer for a certificate.
     * Can also be used for CSRs by passing different header/footer pairs. 
     * @param cert The certificate (or CSR) to equip with header/footer
     * @return The headered/footered certificate
     */
    public static String blockFormat(byte[] cert, String header, String footer){
    	String block = header+"\n";
    	// The encoded text has no line breaks, so it is split into 64-character lines below.
    	String encoded = new String(Base64.encode(cert));
        for (int i = 0; i < encoded.length(); i += 64) { 
        	// For example, 100 characters give lines of 64 and 36. At exactly 128 the second chunk
        	// goes through the else branch, so no empty line is added. An empty cert puts the
        	// footer right after the header.
        	if (i+64 < encoded.length()){ // formula to assure we don't go over String length 
            	block += encoded.substring(i, i + 64) + "\n"; 
        	}
        	else {
            	block += encoded.substring(i, encoded.length()) + "\n"; 
        	}
        }
        // No newline follows the footer.
        block += footer;
        return block;
    }
    
    /**
     * Retrieve the bytes from a Base64 encoded certificate file
     * @param filename The name of the certificate file
     * @return byte[] of decoded certificate
     */
    public static byte[] readAndDecodeB64File(String filename){
        // The file is read one byte at a time and the array grows by one each pass. read() returns
        // -1 at end of file, which is stored as the byte -1 and ends the loop. A 0xFF byte would
        // end it too, so the file must be plain Base64 text.
        byte b = 0;
        byte[] ba = new byte[0];
        byte[] temp = null;
        byte[] bytes = null;
    	try {
    		FileInputStream fin = new FileInputStream(filename);
    		while (b != -1){
    			temp = new byte[ba.length+1];
    			System.arraycopy(ba, 0, temp, 0, ba.length);
    			ba = temp;
    			b = (byte)fin.read();
    			ba[ba.length-1] = b;
    		}
    		// Drops the trailing -1 marker; an empty file leaves zero bytes to decode.
    		bytes = new byte[ba.length-1];
    		System.arraycopy(ba, 0, bytes, 0, ba.length-1);
    		ba = Base64.decode(bytes);
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	// Returns an empty array only if the file cannot be opened.
    	return ba;
    }
    
    

    /**
     * This method is used to create an AuthorityKeyIdentifier. This is used in the implementation
     * of X.509 certificates.
     * 
     * @param pubKey the public key which relates to the private key used to sign the certificate.
     * @param issuerName the issuer certificate's name.
     * @param serialNum the serial number for the issuer's certificate.
     * @return an AuthorityKeyIdentifier.
     */
    private static AuthorityKeyIdentifier createAuthorityKeyId(PublicKey pubKey, X509Name issuerName, BigInteger serialNum)
     {
          try {
        	  // getEncoded yields the X.509 SubjectPublicKeyInfo DER, parsed here into the BC
        	  // structure.
        	  ByteArrayInputStream    bIn = new ByteArrayInputStream(pubKey.getEncoded());
        	  SubjectPublicKeyInfo    info = new SubjectPublicKeyInfo((ASN1Sequence)new DERInputStream(bIn).readObject());
        	  GeneralName				genName = new GeneralName(issuerName);
        	  ASN1EncodableVector		v = new ASN1EncodableVector();

        	  v.add(genName);
        	  return new AuthorityKeyIdentifier(info, new GeneralNames(new DERSequence(v)), serialNum);
          }
          catch (Exception e)
          {
              // Rethrown unchecked; inside createCert the generic catch turns it into a null
              // result.
              throw new RuntimeException("error creating AuthorityKeyId");
          }
     }
     
     /**
      * Derives the identifier from the public key alone, so the same key always yields the same
      * value. Both the certificate extension and the PKCS#12 localKeyId use it.
      */
     private static SubjectKeyIdentifier createSubjectKeyId(PublicKey pubKey)
     {
          try
          {
              ByteArrayInputStream    bIn = new ByteArrayInputStream(pubKey.getEncoded());
              SubjectPublicKeyInfo    info = new SubjectPublicKeyInfo((ASN1Sequence)new DERInputStream(bIn).readObject());
              return new SubjectKeyIdentifier(info);
          }
          catch (Exception e)
          {
              throw new RuntimeException("error creating key");
          }
     }
     
     public static Certificate readCertFromFile(String filename){
    	 Certificate cert = null;
    	 try {
    		 Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    		 FileInputStream fis = new FileInputStream(filename);
    		 BufferedInputStream bis = new BufferedInputStream(fis);
    		 CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");

    		 // Reads every certificate in the file, prints each to stdout and returns only the
    		 // last. Returns null for an empty file.
    		 while (bis.available() > 0){
    			 cert = cf.generateCertificate(bis);
    			 System.out.println(cert.toString());
    		 }
    	 }
	 	 catch (Exception e){
	 		 e.printStackTrace();
	 	 }
    	 return cert;
     }
     
     /**
      * Reverses blockFormat: drops lines starting with "---" and joins the rest without newlines.
      * Returns an empty string on error.
      */
     public static String blockUnformat(String s){
    	String result = "";
    	try {
    		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s.getBytes())));
    		String line = "";
    		while (line != null) {
    			line = br.readLine();
    			if (line != null && !line.startsWith("---")){
    				result += line;
    			}
    		}
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	return result;
    }
    
    
    /* CONSTANTS */	
    
    protected static final long MS_PER_DAY = 24*60*60*1000L;
    
    
}
