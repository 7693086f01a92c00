package com.belnovia.jw;

/**
 * Class to hold variables used throughout the project.
 */
public class Constant
{
    /** RSA Key Size for WiKID Token */
    public static final int TOKEN_RSA_KEY_SIZE = 2048;
    /** RSA Key Size for WiKID Server */
    public static final int SERVER_RSA_KEY_SIZE = 2048;
}
