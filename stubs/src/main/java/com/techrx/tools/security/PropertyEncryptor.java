/*
 * Stand-in for the maker's PropertyEncryptor (see README, stubs/): only the members this project calls.
 */
package com.techrx.tools.security;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class PropertyEncryptor
{
    /** Names the environment variable that holds the password of ENC(...) config values. */
    public static final String PASSWORD_VARIABLE = "TECHRX_ENCRYPTOR_PASSWORD";

    /** A jasypt encryptor with its defaults (PBEWithMD5AndDES), as the jasypt command line uses. */
    public static StringEncryptor getStringEncryptor()
    {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(System.getenv(PASSWORD_VARIABLE));
        return encryptor;
    }
}
