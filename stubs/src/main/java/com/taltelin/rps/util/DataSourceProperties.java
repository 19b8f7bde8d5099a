/*
 * Stand-in for the maker's DataSourceProperties (see README, stubs/): only the members this project calls.
 */
package com.taltelin.rps.util;

public class DataSourceProperties
{
    private final String databaseURL;
    private final String driverName;
    private String userName;
    private String password;

    public DataSourceProperties(String databaseURL, String driverName, String userName, String password)
    {
        this.databaseURL = databaseURL;
        this.driverName = driverName;
        this.userName = userName;
        this.password = password;
    }

    public String getDatabaseURL()
    {
        return databaseURL;
    }

    public String getDriverName()
    {
        return driverName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
