/*
 * Base class for replication jobs that turn recorded SQL into transaction units and push them
 * through the sync service to a target facility. process is called by a worker thread; it opens
 * one connection, passes it to the subclass's processTransactionUnits and closes it afterwards. A
 * header map from getTxnHeaderInfo and a batch of statements go to callSynchronization. That
 * method stamps a transaction id from a sequence, calls synchronize to send and commit, and can
 * sleep to throttle. The sync service and the cached sync rules are static, so every instance and
 * thread shares them.
 */
package com.taltelin.eprn.batch.Util;

import com.taltelin.eprn.batch.BatchReplicationObject;
import com.taltelin.eprn.batch.BatchReplicationSyncCacheImpl;
import com.taltelin.eprn.batch.BatchReplicationSyncServiceImpl;
import com.taltelin.esps.sqlrecorder.engine.TransactionErrorInfo;
import com.taltelin.esps.sqlrecorder.engine.TransactionUnit;
import com.taltelin.esps.sync.SyncMetaData;
import com.taltelin.esps.sync.SyncService;
import com.techrx.model.service.ServiceException;
import com.techrx.model.util.PersistenceHelper;
import com.techrx.util.StringUtility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class should be extended by the code that needs to get replicated.
 * 
 */
public abstract class BatchReplicationUtil
    implements BatchReplicationObject
{
    private static Logger logger = LogManager.getLogger(BatchReplicationUtil.class.getName());
    /**
     * Static and assigned lazily by synchronize or getSyncService, so all subclasses and worker
     * threads share one sync service.
     */
    protected static SyncService service;
    protected static final String IS_RECON = "Y";
    protected static final String CENTRAL_REPLICATION_TYPE = "C";
    protected static final String PRESCRIBER_REPLICATION_TYPE = "D";
    protected static final String PATIENT_REPLICATION_TYPE = "P";
    protected static final String GLOBAL_REPLICATION_TYPE = "G";
    protected static final String MAXIMUM_NO_FETCH = "techrx.maxNumFetch";
    protected final static String SYNC_SERVICE_SYSTEM_PROPERTY = "esps.SyncCacheImpl";
    protected final static String IS_STAGED_REPLICATION = "techrx.staged.replication";
    /**
     * A "0" is prepended so an unset property gives "0", which parses to 0; max then raises
     * anything below 100. Examples: unset gives 100, "250" becomes "0250" and gives 250, "40"
     * gives 100.
     */
    protected final static int maxStmtsPerTxnUnit = 
        java.lang.Math.max(Integer.parseInt(("0" + System.getProperty(BatchReplicationUtil.MAXIMUM_NO_FETCH, "")).trim()), 100); // minimum of 100
    protected String currAffinityTable;
    /**
     * Running count of statements sent through callSynchronization; reset to 0 after a batch
     * smaller than maxStmtsPerTxnUnit.
     */
    protected long totalRecordCount = 0;
    /**
     * Milliseconds that callSynchronization sleeps after each sync, used only while doThrottle is
     * true.
     */
    protected long throttler = 1500; // 1.5 second default throttler
    protected boolean doThrottle = false;
    /**
     * Static and keyed by createKey, so it is shared across all instances; cacheSyncRule fills it.
     */
    protected static Map syncRulesResultsMap = new HashMap();
    
    public abstract void processTransactionUnits(Number facilityNum, Connection conn) throws ServiceException;

    /**
     * This method calls the <code>BatchReplicationObject(s)</code> processTransactionUnits method
     */
    public final void process(Number facilityNum) throws Exception 
    {
        logger.debug("Starting process() for " + this.getClass().getName());
        Connection conn = null;
        try 
        {
            conn = DBInterface.getConnection();
            processTransactionUnits(facilityNum, conn);
        }
        catch (Exception ex) 
        {
            logger.fatal("process():Exception in processing:" + ex.getMessage());
            throw ex;
        } 
        finally 
        {
            logger.debug("finally block of process() for " + this.getClass().getName());
            if (conn != null) {
                conn.close();
            }
        }
    }
    /**
     * Source and originating facility both come from the esps.facilityNum system property, and
     * target and failed facility both come from the argument. Long.valueOf throws
     * NumberFormatException if that property is absent or not a number. callSynchronization later
     * adds trans-id and recorded-sql-list to this map.
     */
    public HashMap<String, Object> getTxnHeaderInfo(Number facilityNum, String serviceName, String methodName, String replicationType) throws ServiceException
    {
        HashMap<String, Object> transactionMap = new HashMap<>(15);
        transactionMap.put("service-name", serviceName);
        transactionMap.put("method-name", methodName);
        transactionMap.put("sync-version", BatchReplicationSyncServiceImpl.VERSION);
        Long localFacilityNum = Long.valueOf(System.getProperty("esps.facilityNum"));
        transactionMap.put("src-facility-num", localFacilityNum);
        transactionMap.put("originating-facility-num", localFacilityNum); 
        transactionMap.put("target-fac-num", facilityNum);
        transactionMap.put("failed-facility-num", facilityNum);
        Timestamp createTime = new Timestamp(System.currentTimeMillis());
        transactionMap.put("create-date", createTime);
        transactionMap.put("sys-user", new Long(0)); // for recon
        transactionMap.put("is-recon", IS_RECON); // for recon

        // Defaults to "N" when techrx.transType is not set.
        String transType = System.getProperty("techrx.transType", "N");
        transactionMap.put("trans-type", transType);
            
        transactionMap.put("replication-type", replicationType);

        return transactionMap;
    }
    protected void addPreprocessorClassToTxnHeaderInfo(HashMap<String, Object> transactionMap, String preprocessorClass) 
    {
        transactionMap.put("preprocessor-class-name", preprocessorClass);
    }
	/**
	 * Builds the sync rule cache key from the service and method names.
	 * 
	 * @param serviceName
	 * @param methodName
	 * @return String
	 */
	public static String createKey(String serviceName, String methodName)
	{
		// Example: createKey("A", "b") yields "A_b", which cacheSyncRule uses as its
		// syncRulesResultsMap key.
		return serviceName + "_" + methodName;
	}
    
    protected void callSynchronization(Map<String, Object> transactionMap, List replayableStmnts,  
            Connection conn) throws ServiceException 
    {
        transactionMap.put("recorded-sql-list", replayableStmnts);
        // Each call draws a fresh id from the sequence on the caller's connection; the id is null
        // if the query returns no row.
        Number transactionID = getTransactionID(conn);
        this.totalRecordCount += replayableStmnts.size();
        transactionMap.put("trans-id", transactionID);
        
        TransactionUnit txUnit = new TransactionUnit(transactionMap);
        logger.debug("Syncing tranID: " + transactionID + "(" + replayableStmnts.size() + ") Total records = " +
                this.totalRecordCount);
        long msgSendTime = System.currentTimeMillis();
        // conn is passed through, so synchronize commits on this same connection rather than
        // opening its own.
        synchronize(txUnit, conn);
        logger.debug("Sync'd tranID: " + transactionID + "(" + replayableStmnts.size() + ") Time = "
                + (System.currentTimeMillis() - msgSendTime) + "(ms)");
        try
        {
            if ( doThrottle ) 
                Thread.sleep( this.throttler );
        }
        catch (InterruptedException e)
        {
            logger.fatal("Interrupted during sleep");
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
        finally 
        {
            // Example with the minimum of 100: batches of 100, 100 and 40 statements bring the
            // total to 100, 200 and 240, and the short final batch resets it to 0 so the next
            // sequence of batches counts from zero.
            if ( replayableStmnts.size() < maxStmtsPerTxnUnit )
            {
                this.totalRecordCount = 0;
            }
        }
    }

    /**
     * Throttle settings are per instance; throttleOff restores the 1500 ms default.
     */
    protected void setThrottle( boolean onOff, long milli ) 
    {
        this.doThrottle = onOff;
        this.throttler = milli;
    }
    
    protected void throttleOn( long milli ) 
    {
        setThrottle(true, milli);
    }
    
    protected void throttleOff() 
    {
        setThrottle(false, 1500);
    }

    public static String TRANSACTION_ID_SQL = "SELECT trexone.f_get_seq( 'SQ_RECON_AUDIT' ) FROM DUAL";
    /**
     * Selects facilities that have a facility_queue row, are flagged is_active_replicating 'Y' and
     * are not facility 100. Active ones come first, with a null is_active sorted as 'N'. Next
     * comes the DECODE rank of the time zone, where zones not listed rank 5 like Alaska, and last
     * facility_id. getListOfFacilities reads only the first column.
     */
    private static final String GET_ACTIVE_FACILITIES = 
        "SELECT distinct f.facility_num, f.facility_id, f.is_active, " +
        "       DECODE(UPPER(f.timezone_id), 'US/EASTERN', 1, " +
        "                                  'US/CENTRAL', 2, " +
        "                                  'US/MOUNTAIN', 3, " +  //Mountain
        "                                  'US/ARIZONA', 3, " + // Mountain
        "                                  'US/PACIFIC', 4, " + //Pacific
        "                                  'US/ALASKA', 5, " + //Alaska
        "                                  5) as TZ " +
        " FROM  facility f , facility_queue fq " +
        " WHERE fq.facility_num = f.facility_num " +
        " and f.is_active_replicating = 'Y' " +
        " AND   f.facility_num != 100 " +
        " ORDER BY NVL(f.is_active, 'N') DESC, TZ, facility_id ";
    
	/**
	 * cacheSyncRule reads TRANSACTION_FLAG only from the first matching row.
	 */
	private static final String GET_SYNC_RULE_QRY =
	    "SELECT TRANSACTION_FLAG FROM trexone_data.SYNC_RULES " +
	    "WHERE SERVICE_NAME = ? AND METHOD_NAME = ?";
    
	/**
	 * gets a transaction id from the SQ_RECON_AUDIT sequence
	 * 
	 * @return
	 * @throws ServiceException
	 */
	public Number getTransactionID( Connection conn )
    throws ServiceException
	{
	  Long returnVal = null;
	  PreparedStatement statement = null;
	  java.sql.ResultSet rs = null;

	  try 
	    {

	      statement = conn.prepareStatement(TRANSACTION_ID_SQL);
	      rs = statement.executeQuery();
	      // If the sequence query returns no row, null is returned rather than an exception.
	      if (rs.next()) 
	        {
	          returnVal = new Long( rs.getLong(1) );
	        }
	    } 
	  catch (Exception e) 
	    {
	      // Any failure, including a null connection, becomes a ServiceException with code 1.
	      throw new ServiceException(
					 1,
					 "Unable to get transaction id",
					 e);
	    } 
	  finally 
	    {
	      try 
	      {
	          if (rs != null)
	          {
	              rs.close();
	          }
	          if (statement != null) 
	          {
	              statement.close();
	          }
	      } 
	      catch (Exception ex) 
	      {
	          logger.fatal("Oops!  We're in an exception block!");
	      }
	    }

	  return returnVal;
	}

    // ------------------------------------------
    /**
     * @param conn -- connection used when synchronizing; a new one is obtained if null, and closed here
     */
    public void synchronize(TransactionUnit txUnit, Connection conn) 
    {
        Connection newConn = null;
        try 
        {
            // Only a connection opened here is closed in finally; a connection the caller passed
            // in stays open for the caller to close.
            if (conn == null)
                conn = newConn = DBInterface.getConnection();
            // Assigned on first use; instance() returns the same singleton each time, so later
            // calls reuse it.
            if (service == null) {
                service = getSyncService();
            }
            TransactionErrorInfo transactionErrorInfo = new TransactionErrorInfo();
            // staged replication?
            if (StringUtility.booleanFromYN(System.getProperty(IS_STAGED_REPLICATION), false))
            {
              transactionErrorInfo.setStagedReplication(true);
            }
            else
            {
              transactionErrorInfo.setStagedReplication(false);
            }
            // The commit follows a successful synchronize on the same connection. Any exception,
            // checked or not, is logged and rethrown as a RuntimeException, so callSynchronization
            // gets no ServiceException from this path.
            service.synchronize( txUnit, conn, transactionErrorInfo);
            conn.commit();
        } 
        catch (Exception e) 
        {
            logger.fatal("synchronize():Exception in synchronization:" + e.getMessage());
            throw new RuntimeException("Exception instantiating SyncService:" + e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (newConn != null)
                    newConn.close();
            }
            catch (SQLException e)
            {
                logger.fatal("synchronize():Exception closing connection:" + e.getMessage());
            }
        }
    }


    /**
     * This method determines/calls the appropriate <code>SyncServiceImpl</code>.
     */
    public SyncService getSyncService()
    {
        // OVERRIDE THE SYNC SERVICE IMPL
        System.setProperty(SYNC_SERVICE_SYSTEM_PROPERTY, 
                BatchReplicationSyncCacheImpl.class.getName()
        );
        
        // The property is set before instance() because the singleton's constructor fills its
        // cache through getCache(); once the singleton exists, instance() returns it unchanged.
        try 
        {
            service = BatchReplicationSyncServiceImpl.instance();
        }
        catch (Exception e)
        {
            logger.fatal("Exception instantiating SyncService:BatchReplicationSyncServiceImpl : " + e.getMessage());
            throw new RuntimeException("Exception instantiating SyncService:" + e.getMessage(), e);
        }
        return service;
    }    
    
    
    public Connection getConnection() 
        throws SQLException, ServiceException 
    {
        return DBInterface.getConnection();
    }

    public List<Long> getListOfFacilities(String facilityListSql)
        throws Exception 
    {
        Connection conn = null;
        CallableStatement cStmt = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        List<Long> facilities = null;

        try 
        {
            conn = getConnection();
            
            // A null or blank argument, as judged by StringUtility.isNothing, selects
            // GET_ACTIVE_FACILITIES; any query passed in must return the facility number as its
            // first column.
            if (StringUtility.isNothing(facilityListSql)) 
            {
                facilityListSql = GET_ACTIVE_FACILITIES;
            }
            
            pStmt = conn.prepareStatement(facilityListSql);
            rs = pStmt.executeQuery();

            while (rs.next()) 
            {
                // The list is created only when a row arrives, so a query with no rows returns
                // null rather than an empty list, and callers must check for null.
                if (facilities == null) 
                {
                    facilities = new ArrayList<Long>();
                }
                facilities.add(new Long(rs.getLong(1)));
            }
        } 
        catch (SQLException ex) 
        {
            logger.fatal(" SQL Exception in batch is "+ex.getMessage());
            throw ex;
        } 
        catch (Exception e) 
        {
            logger.fatal("Exception in batch is "+e.getMessage());
            throw e;
        } 
        finally 
        {
            if (rs != null)
            {
                rs.close();
            }
            if (pStmt != null)
            {
                pStmt.close();
            }
            if (cStmt != null)
            {
                cStmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        return facilities;
    }

	/**
     * this can be called to cache sync metadata results.
     * <p>
	 * @param serviceName
	 * @param methodName
	 * @throws ServiceException
	 */
	public void cacheSyncRule( String serviceName, String methodName )
		throws ServiceException 
	{
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
        Connection con = null;
        // Example: service "S" and method "m" give the key "S_m".
        String mapKey = createKey( serviceName,methodName );
        SyncMetaData syncMetaData = null;
		
		try 
		{
			con = this.getConnection();
			stmt = con.prepareStatement(GET_SYNC_RULE_QRY);
			stmt.setString(1, serviceName);
			stmt.setString(2, methodName);
			rs = stmt.executeQuery();
			// Only the first row is used; when no rule matches, nothing is put and any earlier
			// entry for the key stays.
			if (rs.next())
			{
				syncMetaData = new SyncMetaData();
				syncMetaData.setServiceName(serviceName);
				syncMetaData.setMethodName(methodName);
				syncMetaData.setTransType(rs.getString("TRANSACTION_FLAG"));
				// Stored in the static map, so the rule is visible to every instance and replaces
				// any earlier one with the same key.
				syncRulesResultsMap.put(mapKey,syncMetaData);
				syncMetaData = null;
			}
		} catch (SQLException e) {
			throw new ServiceException(
					1,
					"Unable to read Sync Rules",
					e);
		} finally {
			// The connection is closed separately below, and a failure there is only logged.
			PersistenceHelper.cleanUpSQLData(stmt, rs, this);
            if (con != null)
            {
                try {
                    con.close();
                } catch (Exception e1) 
                {
                    logger.fatal("Oops!  We're in an exception block!");
                }
            }
		}
	}   
    
}
