/*
 * Stand-in for the maker's sync cache (see README, stubs/): the sync rules of
 * trexone_data.SYNC_RULES by service and method. A subclass supplies the connection;
 * SyncServiceImpl creates the class named by the system property esps.SyncCacheImpl.
 */
package com.taltelin.esps.sync;

import com.techrx.model.service.ServiceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class SyncCacheImpl
{
    private static final String SYNC_RULES_QRY =
        "SELECT SERVICE_NAME, METHOD_NAME, TRANSACTION_FLAG FROM trexone_data.SYNC_RULES";

    private final Map<String, SyncMetaData> syncRules = new HashMap<>();

    protected abstract Connection getConnection() throws Exception;

    /** Reads every sync rule. */
    public void fill() throws ServiceException
    {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(SYNC_RULES_QRY))
        {
            while (rs.next())
            {
                SyncMetaData rule = new SyncMetaData();
                rule.setServiceName(rs.getString(1));
                rule.setMethodName(rs.getString(2));
                rule.setTransType(rs.getString(3));
                syncRules.put(rule.getServiceName() + "/" + rule.getMethodName(), rule);
            }
        }
        catch (Exception e)
        {
            throw new ServiceException(1, "Unable to read Sync Rules", e);
        }
    }

    /** The rule of the service method, or null when it has none. */
    public SyncMetaData getSyncMetaData(String serviceName, String methodName)
    {
        return syncRules.get(serviceName + "/" + methodName);
    }
}
