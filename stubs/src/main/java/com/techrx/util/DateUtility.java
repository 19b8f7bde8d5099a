/*
 * Stand-in for the maker's DateUtility (see README, stubs/): only the members this project calls.
 */
package com.techrx.util;

import java.sql.Timestamp;

public class DateUtility
{
    public static Timestamp getCurrentTimestamp()
    {
        return new Timestamp(System.currentTimeMillis());
    }
}
