package com.belnovia.util;

import java.util.Base64;

/**
 * Base64 decoding of text that may hold line breaks.
 */
public class B64
{
    public static byte[] decode(String s)
    {
        return Base64.getMimeDecoder().decode(s);
    }
}
