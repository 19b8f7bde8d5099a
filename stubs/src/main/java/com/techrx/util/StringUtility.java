/*
 * Stand-in for the maker's StringUtility (see README, stubs/): only the members this project calls.
 */
package com.techrx.util;

public class StringUtility
{
    /** True for null or blank. */
    public static boolean isNothing(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /** "Y" gives true, "N" false (any case), anything else the default. */
    public static boolean booleanFromYN(String value, boolean defaultValue)
    {
        if ("Y".equalsIgnoreCase(value))
            return true;
        if ("N".equalsIgnoreCase(value))
            return false;
        return defaultValue;
    }
}
