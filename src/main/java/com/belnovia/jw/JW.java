/*
 * Starts the token client by parsing command-line options and loading jw.properties from a given
 * URL, the working directory or the classpath. It sets DEBUG and TRACE from those properties, then
 * keeps calling loadOrCreateToken until a token opens, and hands that token to Main. The token
 * file comes from determineTokenFile and getPlatformFile. The passphrases tried are either the
 * typed text or, for a locked client, SHA-256 digests built by getLockPhrase from that text and
 * each lock code. State is shared through static fields, so main must fill opts before
 * determineTokenFile reads it, and startTrace must open traceFile before trace or the dump methods
 * write to it.
 */
package com.belnovia.jw;

import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.controller.CreateTokenPassphraseDialog;
import com.belnovia.jw.controller.Main;
import com.belnovia.jw.controller.TokenPassphraseDialog;
import com.belnovia.util.LockCodeUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Main JW class.  Starting point for the program.
 */
public final class JW
{
    /**
     * Both flags are computed once, when the class loads, from these markers. As assigned here,
     * LOCKED_CLIENT starts true and NOPIN_CLIENT false; the flags are not final, so other code can
     * reassign them.
     */
    private static Object lockedClientMarker = new Object();
    private static Object nopinClientMarker = new Object();
    public static boolean LOCKED_CLIENT = (lockedClientMarker != null);
    public static boolean NOPIN_CLIENT = (nopinClientMarker == null);

    /**
     * Lock code whose derived passphrase opened the token; loadOrCreateToken sets it only for a
     * locked client.
     */
    public static String LOCK_CODE;
    
    private static final Properties jwProperties = new Properties();

    public static boolean DEBUG = false;
    public static boolean TRACE = false;
    /**
     * Opened only by startTrace; trace, dumpJwProps and writeSystemInfo all write through it.
     */
    public static FileWriter traceFile;
    public static Map<String, Object> opts;

    /**
     * Static, so it counts passphrase dialogs across every loadOrCreateToken call; the running
     * count is passed to TokenPassphraseDialog.
     */
    public static int openAttemptCt = 0;
    public static File tokenFile;

    /**
     * Main method.  Entry point for the application.  Args are parsed for
     * specified options.
     * 
     * @param args Command line arguments passed to the application.
     */
    public static void main(String[] args)
    {
        try
        {
        	// Has to come first, because determineTokenFile reads opts and parsedArgs is taken
        	// from its "args" entry.
        	opts = parseOpts(args);
        	String[] parsedArgs = (String[]) opts.get("args");
        	
        	if(opts.containsKey("help"))
        	{
        		System.out.println("\nUsage: java -jar wikidtoken.jar [--help] [--tokenLocation=path-to-.wkd-file] [configuration-properties-file]\n");
        		System.out.println("Example: java -jar wikidtoken.jar \"--tokenLocation=c:/Documents and Settings/User/Application Data/WiKID/WiKIDToken.wkd\"\n");
        		System.exit(0);
        	}
        	
            Reader propReader = null;
            String propFileLocation = "";
            InputStream is = null;
            
            boolean loadedExternalFile = false;

            // The first non-option argument is treated as a URL. A value with no URL scheme fails
            // in new URL, and the catch falls back to the bundled file.
            if (parsedArgs.length > 0)
            {
                String externalPropURL = parsedArgs[0];
                System.err.println("Loading external properties file from: " + externalPropURL);
                
                try
                {
                    URL config = new URL(externalPropURL);
                    
                    is = config.openStream();
    
                    propReader = new InputStreamReader(is);
                    loadedExternalFile = true;
                    jwProperties.load(propReader);
                    
                    System.err.println("Debug set to: " + jwProperties.getProperty("debug"));
                }
                catch (Exception e)
                {
                    System.err.println("Unable to load external file: " + e.getMessage());
                    System.err.println("Will use the bundled properties file.");
                    loadedExternalFile = false;
                }
                finally
                {
                    if (is != null)
                        is.close();
                }
                
                // Set to the URL even when loading failed; the fallback branch below then
                // overwrites it.
                propFileLocation = externalPropURL;
            }
            
            // Fallback order: jw.properties in the working directory if it exists and is readable,
            // otherwise the copy on the classpath.
            if (!loadedExternalFile)
            {
                File externalPropFile = new File("jw.properties");
                
                if (externalPropFile.exists() && externalPropFile.canRead())
                {
                    propReader = new FileReader(externalPropFile);
                    propFileLocation = externalPropFile.getAbsolutePath();
                }
                else
                {
                    propReader = new InputStreamReader(JW.class.getClassLoader().getResourceAsStream("jw.properties"));
                    propFileLocation = JW.class.getClassLoader().getResource("jw.properties").toString();
                }
                
                jwProperties.load(propReader);
                propReader.close();
                
                System.err.println("Debug set to: " + jwProperties.getProperty("debug"));
            }
            
            // Only a case-insensitive "true" turns a flag on, so a missing property leaves it
            // false.
            DEBUG = "true".equalsIgnoreCase(jwProperties.getProperty("debug"));
            TRACE = "true".equalsIgnoreCase(jwProperties.getProperty("trace"));

            System.out.println("Using " + propFileLocation + " for configuration.");

            if (DEBUG)
            {
                System.out.println("> > DEBUG mode enabled. < <");
                System.out.println("Options:");
                for(String k : opts.keySet())
                	System.out.println("\t" + k + " = " + opts.get(k));
                
                
                System.out.println("\nArgs:");
                for(String s : parsedArgs)
                	System.out.println("\t" + s);
                System.out.println("\n");
            }
            
            if (TRACE)
            {
                // The trace file has to be opened before dumpJwProps writes to it.
                startTrace();
                dumpJwProps();
            }
            
            WiKIDToken token = loadOrCreateToken(false);
            
            // The loop ends only when a call returns a token. Each failed pass retries the default
            // passphrases and can show the passphrase dialog again.
            while (token == null)
            {
                token = loadOrCreateToken(true);
            }

            new Main(token);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Method to parse the command line opts.
     * 
     * @param args the command line arguments
     * 
     * @return a map of the command line opts along with all parsed args under the key "args".
     */
    private static Map<String, Object> parseOpts(String[] args)
    {
    	HashMap<String, Object> m = new HashMap<String, Object>();
    	
    	List<String> l = new ArrayList<String>();
    	
    	for(String s : args)
    	{
    		// Only the text between the first and second '=' is kept. For example,
    		// "--tokenLocation=/data/wikid" stores "/data/wikid".
    		if(s.startsWith("--tokenLocation="))
    		{
    			m.put("tokenLocation", s.split("=")[1]);
    		}
    		else if(s.startsWith("--help"))
    		{
    			m.put("help", true);
    		}
    		else
    		{
    			l.add(s);
    		}
    	}
    	
    	// Everything that is not a recognised option stays in order. For example, {"--help",
    	// "cfg.properties"} gives help=true and args={"cfg.properties"}.
    	m.put("args", l.toArray(new String[l.size()]));
    	
    	return m;
    }
    
    private static void dumpJwProps() throws IOException
    {
        traceFile.write("\n===== jw.properties contents Begin =====\n");

        Set<Object> props = jwProperties.keySet();

        for (Object s : props)
        {
            traceFile.write(s.toString() + " = " + jwProperties.getProperty(s.toString()) + "\n");
        }

        // The end marker is written after this flush, so it reaches the file only at the next
        // flush, which trace performs.
        traceFile.flush();

        traceFile.write("===== jw.properties contents End =====\n\n");
    }

    private static void startTrace()
    {
        try
        {
            // FileWriter opens without append, so each traced run truncates wkdTrace.txt in the
            // working directory.
            traceFile = new FileWriter("wkdTrace.txt");
            
            traceFile.write("===== Begin Trace (" + new java.util.Date().toString() + ") =====\n\n");

            writeSystemInfo();
        }
        catch (IOException e)
        {
            System.err.println("Could not open/write trace file.  Please verify you have the correct permissions in the working directory.");
            // Tracing was requested but cannot be written, so the program stops instead of running
            // untraced.
            System.exit(255);
        }
    }

    /**
     * Writes every JVM system property to the trace file between markers, in the same way
     * dumpJwProps writes jw.properties.
     */
    private static void writeSystemInfo() throws IOException
    {
        traceFile.write("\n===== System Information Begin =====\n");

        Properties sysProps = java.lang.System.getProperties();

        Set<Object> props = sysProps.keySet();

        for (Object s : props)
        {
            traceFile.write(s.toString() + " = " + sysProps.getProperty(s.toString()) + "\n");
        }

        traceFile.flush();

        traceFile.write("===== System Information End =====\n\n");
    }

    /**
     * Helper method to load the token file, or create it if it does not exist.
     * 
     * @param forceDialog
     *            not used.
     * @return the loaded token, or null if it could not be opened.
     */
    private static WiKIDToken loadOrCreateToken(boolean forceDialog)
    {
        trace("Entering loadOrCreateToken");
        
        WiKIDToken token = null;
        char[] passphrase = null;
        // passphrases index i is always built from lockCode index i; the LOCK_CODE lookups below
        // depend on that alignment.
        List<String> lockCode  = new ArrayList<String>();
        List<char[]> passphrases  = new ArrayList<char[]>();
        
        // First try needs no typing: an unlocked client tries an empty passphrase, a locked client
        // tries the digest of an empty passphrase with each lock code.
        if (LOCKED_CLIENT)
        {
        	lockCode = LockCodeUtil.getCode();
        	for(String s : lockCode){
        		if(DEBUG)
        		System.out.println("Lockcode: "+s);
        		passphrases.add(getLockPhrase(new char[0], s));
        	}
        }else{
        	passphrases.add(new char[0]);
        }
        
        boolean isNewToken = false;
        
        try
        {
        	String tokenName;
        	// Locked clients use a "lck-" prefixed file name, so their token file is separate from
        	// the unlocked one.
        	if(LOCKED_CLIENT){
        		tokenName = "lck-"+Messages.getString("TokenFile");
        	}else{
        		tokenName = Messages.getString("TokenFile");
        	}
                tokenFile = determineTokenFile(tokenName);
                
            if (tokenFile.exists())
            {
                trace("Opening existing token");
                
                //Loop over all possible passphrases
                for(int i=0; i<passphrases.size(); i++){
                	passphrase = passphrases.get(i);
                	token = WiKIDToken.getToken(passphrase, tokenFile.getAbsolutePath());
                	// Returns at once on the first passphrase that opens the file, which skips
                	// dumpTokenTrace and the leaving trace.
                	if(token != null){
                		if(LOCKED_CLIENT)
                			LOCK_CODE = lockCode.get(i);
                		return token;
                	}
                }
                
                //If token is still null, bring up dialog
                if (token == null)
                {
                    passphrases.clear();
                    // Incremented before the dialog, so the first dialog shown receives 1.
                    openAttemptCt++;
                    
                    TokenPassphraseDialog tpd = new TokenPassphraseDialog(openAttemptCt, tokenFile);
                    
                    if(LOCKED_CLIENT){
                    	for(String s : lockCode){
                    		passphrases.add(getLockPhrase(tpd.getPassphrase(), s));
                    	}
                    }else{
                    	passphrases.add(tpd.getPassphrase());
                    }
                    
                    tpd.dispose();
                    
                    
                }
            }
            else
            {
                trace("Creating new token");
                // A new token is bound to the first lock code only. With an empty code list,
                // get(0) throws and the catch below returns null.
                CreateTokenPassphraseDialog ctpd = new CreateTokenPassphraseDialog();
                
                passphrases.clear();
                
            	if(LOCKED_CLIENT){
            		passphrases.add(getLockPhrase(ctpd.getPassphrase(), lockCode.get(0)));
            	}else{
            		passphrases.add(ctpd.getPassphrase());
            	}
            	
                ctpd.dispose();
                isNewToken = true;
                
            }
        
            if (isNewToken == false)
            {
                for(char[] ca : passphrases){
                	token = WiKIDToken.getToken(ca, tokenFile.getAbsolutePath());
                	if (token != null)
                	{
                		if(LOCKED_CLIENT)
                			LOCK_CODE = lockCode.get(passphrases.indexOf(ca));
                		break;
                	}
                }
            }
            else
            {
                token = WiKIDToken.getToken(passphrases.get(0), tokenFile.getAbsolutePath());
                if (token != null)
                {
                    // The config is saved only when a token came back, and with the same
                    // passphrase that opened it.
                    token.getTokenConfig().save(tokenFile.getAbsolutePath(), passphrases.get(0));
                }
                if(LOCKED_CLIENT){
                	// Set for a new token even when getToken returned null.
                	LOCK_CODE = lockCode.get(0);
                	
                }
            }
        }
        catch (Exception e)
        {
            // Any exception yields null, with the stack trace shown only in DEBUG mode, so main
            // simply calls again.
            token = null;
            if (DEBUG)
                e.printStackTrace();
        }
        
        dumpTokenTrace(token);
        trace("Leaving loadOrCreateToken");
        return token;
    }
    
    /**
     * Method to determine where to store the token file.
     * 
     * @param tokenFile name of the token file
     * 
     * @return the token file location
     */
    private static File determineTokenFile(String tokenFile)
    {
    	//default token file
    	File oldDefault = new File(tokenFile);

    	//check to see if the token location was specified in the --tokenLocation flag
    	if(opts.containsKey("tokenLocation"))
    	{
    		// A --tokenLocation directory takes priority: it is created if missing and the token
    		// name is placed inside it. For example, "/data" with "t.wkd" gives /data/t.wkd.
    		String path = (String) opts.get("tokenLocation");
    		
    		File f = new File(path + File.separator);
    		
    		if(!f.exists())
    		{
    			// mkdirs creates any missing parent levels too; its result is not checked.
    			f.mkdirs();
    		}
    		
    		File passedF = new File(f, tokenFile); 
    		
    		if (DEBUG)
    			System.out.println("Using Token File: " + passedF.getAbsolutePath());
    		
    		return passedF;
    	}
    	else if(oldDefault.exists())
    	{
        	// Next in priority, a file of that name in the working directory is reused if it
        	// already exists; otherwise the platform folder is used.
        	if (DEBUG)
    			System.out.println("Using Token File: " + oldDefault.getAbsolutePath());
    	        return oldDefault;
    	}
    	
    	return getPlatformFile(tokenFile);
    }
    
    /**
     * Method to determine the platform specific file location.
     * 
     * @param tokenFile name of the token file
     * 
     * @return the token file inside the platform specific WiKID folder
     */
    private static File getPlatformFile(String tokenFile)
    {
    	File tokenF;
    	
    	if (DEBUG)
    		System.out.println("tokenFile passed to getPlatformFile is: " + tokenFile);

    	Properties properties = System.getProperties();

    	if(DEBUG)
    	{
    		System.out.println("System Properties Begin:\n");
    		for(String key : properties.stringPropertyNames())
    		{
    			System.out.println(key + " = " + properties.getProperty(key));
    		}
    		System.out.println("\nEnd System Properties:\n");
    	}
    	
    	String os = properties.getProperty("os.name");

    	if(DEBUG)
    		System.out.println("OS is: " + os);

    	// Any os.name starting with "Windows" uses APPDATA, falling back to HOMEPATH; every other
    	// OS uses a hidden .WiKID folder under HOME.
    	boolean osIsWin = os.startsWith("Windows");

    	Map<String, String> env = System.getenv();

    	if(osIsWin)
    	{
    		String path; 
    		if(env.containsKey("APPDATA"))
    		{
    			path = env.get("APPDATA");
    		}
    		else
    		{
    			path = env.get("HOMEPATH");
    		}

    		File f = new File(path + File.separator + "WiKID" + File.separator);

    		if(!f.exists())
    		{
    			// mkdir creates only the WiKID folder itself, not any missing parent directories.
    			f.mkdir();
    		}

    		tokenF = new File(f, tokenFile);
    	}
    	else
    	{
    		String path = env.get("HOME");

    		File f = new File(path + File.separator + ".WiKID" + File.separator);

    		if(!f.exists())
    		{
    			f.mkdir();
    		}

    		tokenF = new File(f, tokenFile);

    	}

    	if (DEBUG)
    		System.out.println("Using Token File: " + tokenF.getAbsolutePath());
    	
    	return tokenF;
    }

    /**
     * Method to print the Token configuration to the trace file.
     * 
     * @param token
     */
    private static void dumpTokenTrace(WiKIDToken token)
    {
        // The config string is built even when tracing is off, because trace only checks TRACE
        // after its argument is evaluated.
        if (token != null)
        {
            trace(token.getTokenConfig().toString());
        }
        else
        {
            trace("Token was not loaded");
        }
    }
    
    // Derives the token passphrase by hashing the interleaved passphrase and lock code characters
    private static char[] getLockPhrase(char[] chars, String lockCode){
		// Walks to the longer length and pads the shorter input with zero chars. Each char is cast
		// to a byte, so only its low 8 bits are hashed; for example, passphrase "ab" with lock
		// code "X" feeds the bytes 'a', 'X', 'b', 0.
		int len = lockCode.length() > chars.length ? lockCode.length():chars.length;
    	MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			for(int i=0; i<len; i++){
				char c = 0x0;
				char d = 0x0;
				if(i < chars.length){
					c = chars[i];
				}
				if(i< lockCode.length()){
					d = lockCode.charAt(i);
				}
				md.update((byte)c);
				md.update((byte)d);
			}
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so callers need no catch. Inside loadOrCreateToken it ends in
			// that method's general catch.
			throw new RuntimeException("SHA256 implementation not available. " + e.getMessage());
		}
		// The passphrase is whatever chars this digest decodes to as UTF-8, whatever the default
		// charset. Any change to the interleaving or this conversion changes every derived
		// passphrase, and existing locked token files would no longer open.
		return (new String(md.digest(), StandardCharsets.UTF_8)).toCharArray();
    	
    }

    /*
     * Accessor/Mutator METHODS
     */
    public static Properties getJwProperties()
    {
        // Returns the shared Properties instance itself, so any change made through it is seen by
        // all readers.
        return jwProperties;
    }
    
    /**
     * Method to center a window on screen.
     * 
     * @param c Component to be centered
     * @return a Point containing the X, and Y coordinates of the centered component.
     */
    public static Point centerOnScreen(Component c)
    {
        Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = c.getSize();
        
        // Clamping a window larger than the screen gives it a zero offset on that axis instead of
        // a negative one.
        if(frameSize.height > screenSize.height)
        {
            frameSize.height = screenSize.height;
        }
        if(frameSize.width > screenSize.width)
        {
            frameSize.width = screenSize.width;
        }
        // Example: on a 1920x1080 screen an 800x600 window gets (560, 240).
        return new Point((screenSize.width - frameSize.width)/2,
            (screenSize.height - frameSize.height)/2);

    }
    
    public static void trace(String s)
    {
        // Does nothing unless TRACE is on. When it is on, traceFile must already have been opened
        // by startTrace.
        if (TRACE == false)
            return;
        
        try
        {
            traceFile.write("[ " + new java.util.Date().toString() + " ] " + s + "\n");
            traceFile.flush();
        }
        catch (IOException e)
        {
            // The IOException is wrapped unchecked with only its message, so callers of trace need
            // no throws clause.
            throw new RuntimeException(e.getMessage());
        }
    }

}
