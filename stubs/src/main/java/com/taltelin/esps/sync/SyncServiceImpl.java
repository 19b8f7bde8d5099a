/*
 * Stand-in for the maker's sync service (see README, stubs/). The real service ships each unit to
 * the store machines; this one writes it into the outbox table SYNC_OUTBOX (DDL in
 * stubs/src/main/resources/sync_outbox.sql) on the connection it is given, one row per recorded
 * statement. The caller commits.
 */
package com.taltelin.esps.sync;

import com.taltelin.esps.sqlrecorder.engine.TransactionErrorInfo;
import com.taltelin.esps.sqlrecorder.engine.TransactionUnit;
import com.taltelin.esps.sqlrecorder.record.RecordedStatement;
import com.techrx.model.service.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class SyncServiceImpl implements SyncService
{
    private static final String SYNC_CACHE_SYSTEM_PROPERTY = "esps.SyncCacheImpl";

    private static final String OUTBOX_INSERT =
        "INSERT INTO SYNC_OUTBOX (trans_id, target_facility_num, service_name, method_name, trans_type, "
        + "is_staged, stmt_position, sql_text, bind_values, transaction_flag) VALUES (?,?,?,?,?,?,?,?,?,?)";

    private SyncCacheImpl cache;

    protected SyncServiceImpl() throws ServiceException
    {
    }

    /** Creates and fills, on the first call, the cache class named by esps.SyncCacheImpl. */
    protected synchronized SyncCacheImpl getCache() throws ServiceException
    {
        if (cache == null)
        {
            String className = System.getProperty(SYNC_CACHE_SYSTEM_PROPERTY);
            try
            {
                cache = (SyncCacheImpl) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                throw new ServiceException(1, "Unable to create sync cache " + className, e);
            }
            cache.fill();
        }
        return cache;
    }

    public void synchronize(TransactionUnit unit, Connection conn, TransactionErrorInfo errorInfo)
        throws ServiceException
    {
        String serviceName = (String) unit.getHeaderValue("service-name");
        String methodName = (String) unit.getHeaderValue("method-name");
        SyncMetaData rule = getCache().getSyncMetaData(serviceName, methodName);
        List<RecordedStatement> statements = unit.getStatements();
        try (PreparedStatement insert = conn.prepareStatement(OUTBOX_INSERT))
        {
            for (int position = 1; position <= statements.size(); position++)
            {
                RecordedStatement statement = statements.get(position - 1);
                insert.setObject(1, unit.getHeaderValue("trans-id"));
                insert.setObject(2, unit.getHeaderValue("target-fac-num"));
                insert.setString(3, serviceName);
                insert.setString(4, methodName);
                insert.setObject(5, unit.getHeaderValue("trans-type"));
                insert.setString(6, errorInfo.isStagedReplication() ? "Y" : "N");
                insert.setInt(7, position);
                insert.setString(8, statement.getSql());
                insert.setString(9, statement.getParameterText());
                insert.setString(10, rule == null ? null : rule.getTransType());
                insert.addBatch();
            }
            insert.executeBatch();
        }
        catch (SQLException e)
        {
            throw new ServiceException(1, "Unable to deliver transaction " + unit.getHeaderValue("trans-id"), e);
        }
    }
}
