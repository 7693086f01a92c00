package com.belnovia.jw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the user interface, read from the messages bundle beside this class.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.belnovia.jw.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
}
