/*
 * Stand-in for the maker's PersistenceHelper (see README, stubs/): only the members this project calls.
 */
package com.techrx.model.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PersistenceHelper
{
    /**
     * Closes the result set, then the statement, skipping nulls. A failure to close is dropped,
     * so callers may use this bare in a finally block.
     */
    public static void cleanUpSQLData(Statement statement, ResultSet rs, Object caller)
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException e)
        {
            // nothing left to do with a result set that cannot be closed
        }
        try
        {
            if (statement != null)
                statement.close();
        }
        catch (SQLException e)
        {
            // nothing left to do with a statement that cannot be closed
        }
    }
}
