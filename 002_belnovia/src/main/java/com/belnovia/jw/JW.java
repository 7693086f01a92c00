package com.belnovia.jw;

import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.controller.CreateTokenPassphraseDialog;
import com.belnovia.jw.controller.Main;
import com.belnovia.jw.controller.TokenPassphraseDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

public class JW {
    public static void main(String[] args) {
        // This is the application's main entry point.
        WiKIDToken t;
        // The first attempt skips the prompt, so an existing token with a blank passphrase opens
        // silently.
        t = loadOrCreateToken(false);
        // Repeats until a token loads; every later attempt always shows the passphrase prompt.
        while(t == null) {
            t = loadOrCreateToken(true);
        }
        
        new Main(t);
    } // end main()
    
    private static WiKIDToken loadOrCreateToken(boolean forcePassDialog) {
        WiKIDToken ret = null;
        char[] pass = null;
        boolean isNewToken = false;
        try {
            File f = new File(Messages.getString("TokenFile"));
            if(f.exists()) {
                // if this is a failed subsequent attempt
                // we should prompt the user for the password
                // to their existing token
                if(!forcePassDialog) {
                    // try to open a token with the default (blank) pass
                    ret = WiKIDToken.getToken("".toCharArray(), f.getAbsolutePath());
                }
                // Reached when the prompt was forced or the blank passphrase did not open the
                // token.
                if(ret == null) {
                    Dialog d = new TokenPassphraseDialog();
                    pass = ((TokenPassphraseDialog) d).getPassphrase();
                    d.dispose();
                }
            } else {
                Dialog d = new CreateTokenPassphraseDialog();
                pass = ((CreateTokenPassphraseDialog) d).getPassphrase();
                d.dispose();
                
                isNewToken = true;
            }
            
            // New and existing files go through the same getToken call. For a new file, pass comes
            // from the creation dialog.
            if(ret == null) {
                ret = WiKIDToken.getToken(pass, f.getAbsolutePath());
            }
            
            // Saves the new token under the chosen passphrase so the file exists on the next
            // start.
            if(isNewToken) {
                ret.getTokenConfig().save(f.getAbsolutePath(), pass);
            }
        } catch (Exception e) {
            // Any exception, such as a wrong passphrase, yields null so main tries again.
            ret = null;
        }
        return ret;
    } // end loadOrCreateToken()
    
    /**
     * This is a convenience method, intended to encapsulate centering
     * any window on the screen.
     * 
     * @param win The window to be centered.
     * @return The position for the window.
     */
    public static Point centerOnScreen(Component win) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frame = win.getSize();
        // The window size is clamped to the screen so the returned point is never negative. For
        // example, a 1280x800 screen and a 400x300 window give (440, 250).
        if (frame.height > screen.height)
            frame.height = screen.height;
        if (frame.width > screen.width)
            frame.width = screen.width;
        return new Point((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
    }
}
