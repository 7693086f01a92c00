/*
 * Opens a URL through Desktop browse when the platform supports it, and otherwise runs an OS
 * command chosen from os.name. Failures are printed to stderr, not thrown.
 */
package com.belnovia.jw;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's browser.
 */
public class BrowserLauncher
{
    public static void openURL(String url)
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            String os = System.getProperty("os.name");
            String[] cmd;
            // An os.name starting with Windows or Mac picks that system's handler; any other name
            // uses xdg-open.
            if (os.startsWith("Windows"))
                cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
            else if (os.startsWith("Mac"))
                cmd = new String[] { "open", url };
            else
                cmd = new String[] { "xdg-open", url };
            // exec starts the command and does not wait for it to finish.
            Runtime.getRuntime().exec(cmd);
        }
        catch (Exception e)
        {
            System.err.println("Could not open " + url + ": " + e.getMessage());
        }
    }
}
