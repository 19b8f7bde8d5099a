/*
 * Reads one row of literal values through each DBInterface type reader and checks the IndexedParam
 * it records: method code, JDBC type and index=value text. It then reads the same columns as NULL,
 * which every reader must record with method 28. It also checks that releaseConnection closes a
 * connection and tolerates null and already closed ones.
 */
package com.taltelin.eprn.batch.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltelin.esps.sqlrecorder.record.IndexedParam;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBInterfaceTest
{
    /**
     * Gives the static readers one shape so each fits in HELPERS. The two-argument
     * getObjectTypeParam records Types.OTHER, and the lambda row adapts its three-argument form
     * for JAVA_OBJECT.
     */
    interface Helper
    {
        IndexedParam read(ResultSet rs, int index) throws Exception;
    }

    /** Helper, its method code, its JDBC type, a column value in SQL and the value as recorded. */
    private static final Object[][] HELPERS = {
        {(Helper) DBInterface::getDoubleTypeParam, 22, Types.DOUBLE, "1.5", "1.5"},
        {(Helper) DBInterface::getLongTypeParam, 53, Types.NUMERIC, "7", "7"},
        {(Helper) DBInterface::getTimestampTypeParam, 47, Types.TIMESTAMP, "TIMESTAMP '2024-01-02 03:04:05'", "2024-01-02 03:04:05.0"},
        {(Helper) DBInterface::getStringTypeParam, 41, Types.VARCHAR, "'abc'", "abc"},
        {(Helper) DBInterface::getBigDecimalTypeParam, 4, Types.DECIMAL, "12.34", "12.34"},
        {(Helper) DBInterface::getDateTypeParam, 18, Types.DATE, "DATE '2024-01-02'", "2024-01-02"},
        {(Helper) DBInterface::getTimeTypeParam, 43, Types.TIME, "TIME '03:04:05'", "03:04:05"},
        {(Helper) DBInterface::getBooleanTypeParam, 9, Types.BOOLEAN, "1", "true"},
        {(Helper) DBInterface::getBitTypeParam, 11, Types.BIT, "1", "1"},
        {(Helper) DBInterface::getFloatTypeParam, 24, Types.FLOAT, "2.5", "2.5"},
        {(Helper) DBInterface::getIntegerTypeParam, 26, Types.INTEGER, "42", "42"},
        {(Helper) DBInterface::getShortTypeParam, 39, Types.SMALLINT, "3", "3"},
        {(Helper) DBInterface::getObjectTypeParam, 32, Types.OTHER, "'obj'", "obj"},
        {(Helper) (rs, index) -> DBInterface.getObjectTypeParam(rs, index, Types.JAVA_OBJECT), 33, Types.JAVA_OBJECT, "'obj'", "obj"},
        // BLOB and CLOB values are always recorded as null.
        {(Helper) DBInterface::getBLOBTypeParam, 28, Types.BLOB, "'blob'", "NULL"},
        {(Helper) DBInterface::getCLOBTypeParam, 28, Types.CLOB, "'clob'", "NULL"},
        {(Helper) DBInterface::getArrayTypeParam, 28, Types.ARRAY, "NULL", "NULL"},
    };

    @Test
    void recordsEachColumnWithItsMethodIndexAndTypeAndSqlNullAsMethod28() throws Exception
    {
        List<String> values = new ArrayList<>();
        List<String> nulls = new ArrayList<>();
        List<String> expectedValues = new ArrayList<>();
        List<String> expectedNulls = new ArrayList<>();
        // The position in HELPERS is both the column read and the expected bind index, so the
        // first row expects "22 8 1=1.5", since Types.DOUBLE is 8.
        for (int i = 0; i < HELPERS.length; i++)
        {
            values.add((String) HELPERS[i][3]);
            nulls.add("NULL");
            expectedValues.add(HELPERS[i][1] + " " + HELPERS[i][2] + " " + (i + 1) + "=" + HELPERS[i][4]);
            // A NULL keeps each column's JDBC type but turns its method code to 28, which
            // IndexedParam prints as NULL.
            expectedNulls.add("28 " + HELPERS[i][2] + " " + (i + 1) + "=NULL");
        }
        assertEquals(expectedValues, read("SELECT " + String.join(", ", values)));
        assertEquals(expectedNulls, read("SELECT " + String.join(", ", nulls)));
    }

    @Test
    void releaseConnectionClosesAnOpenConnectionAndSkipsNullAndClosedOnes() throws Exception
    {
        Connection conn = DBInterface.getConnection();
        DBInterface.releaseConnection(conn);
        assertTrue(conn.isClosed());
        // The second release, of a closed connection, and the release of null pass only if neither
        // throws.
        DBInterface.releaseConnection(conn);
        DBInterface.releaseConnection(null);
    }

    private static List<String> read(String sql) throws Exception
    {
        List<String> params = new ArrayList<>();
        try (Connection conn = DBInterface.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql))
        {
            rs.next();
            for (int i = 0; i < HELPERS.length; i++)
            {
                // Readers take the 1-based column index, and the same index becomes the recorded
                // bind index.
                IndexedParam param = ((Helper) HELPERS[i][0]).read(rs, i + 1);
                params.add(param.method + " " + param.type + " " + param);
            }
        }
        return params;
    }
}
