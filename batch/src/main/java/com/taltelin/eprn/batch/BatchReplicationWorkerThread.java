/*
 * Runs one replication job for a single facility on its own thread. run passes the facility number
 * to the BatchReplicationObject's process and logs any exception instead of propagating it. In
 * every case it then hands itself back to the manager so the manager's active count drops.
 */
package com.taltelin.eprn.batch;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchReplicationWorkerThread extends Thread
{
    private static Logger logger = LogManager.getLogger(BatchReplicationWorkerThread.class.getName());
    private Long facilityNum;               

    /**
     * Package-private and set once by the constructor; run calls it exactly once.
     */
    BatchReplicationObject batchReplicationObject;
 	
 	public BatchReplicationWorkerThread( BatchReplicationObject batchReplicationObject, Long facilityNum )
 	{
 	    this.batchReplicationObject = batchReplicationObject;
 	    this.facilityNum = facilityNum;
 	}
 	 
 	public void run()
 	{
        long intermediateStartTime = System.currentTimeMillis();
        logger.info( "BatchReplicationWorkerThread("+ getFacilityNum() +") started." );
	    try
	    {
	        batchReplicationObject.process( getFacilityNum() );
	    }
	    catch (SQLException ex)
	    {
	        logger.fatal("SQL Exception in BRWorkerThread : " + ex.getMessage() );
	    }
	    catch (Exception e)
	    {
	        logger.fatal("Exception in BatchReplicationWorkerThread : " + e.getMessage() );
	    }
	    finally
	    {
	        // In finally so the manager's slot is released even when process throws; the elapsed
	        // time is logged afterwards on both paths.
	        BatchReplicationWorkerManager.instance().returnWorker(this);
	        logger.info( "BatchReplicationWorkerThread("+facilityNum+") successful.  Time: " + 
	                (System.currentTimeMillis() - intermediateStartTime) + "(ms)" );
	    }
 	}
 	
    public Long getFacilityNum()	
    {
    	return facilityNum;
    }
}
