package com.belnovia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the server-side tools, read from a properties file: /opt/WiKID/conf/wikid.properties,
 * or the file that the system property wikid.config names.
 */
public class Config
{
    public static final String CONFIG_PROPERTY = "wikid.config";
    public static final String DEFAULT_PATH = "/opt/WiKID/conf/wikid.properties";

    private final Properties values = new Properties();

    public Config() throws IOException
    {
        InputStream in = new FileInputStream(System.getProperty(CONFIG_PROPERTY, DEFAULT_PATH));
        try
        {
            values.load(in);
        }
        finally
        {
            in.close();
        }
    }

    public String getValue(String key)
    {
        return values.getProperty(key);
    }
}
