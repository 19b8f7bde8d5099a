/*
 * Limits how many replication worker threads exist at once and tracks which ones are still
 * running. The limit is read once from the maxNumberOfWorkerThreads system property and falls back
 * to 5. getWorker blocks, checking every five seconds, until the active list is below the limit.
 * It then builds a thread, adds it to the list and returns it unstarted. Each thread removes
 * itself through returnWorker when its run ends, which frees a slot. The active count is the size
 * of that shared list.
 */
package com.taltelin.eprn.batch;

import com.techrx.model.service.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates and tracks the active BatchReplicationWorkerThread objects.
 * 
 */
public class BatchReplicationWorkerManager 
{
	/**
	 * Must stay above the singleton field: static fields initialize in textual order and the
	 * constructor logs, so the logger has to exist before the instance is built.
	 */
	private static final Logger logger = LogManager.getLogger(BatchReplicationWorkerManager.class.getName());
	private static final BatchReplicationWorkerManager batchReplicationWorkerManager = new BatchReplicationWorkerManager();
    /**
     * -1 means not yet set; setMaxNumberOfThreadCounts replaces any value of zero or less with the
     * default.
     */
    private int numberOfWorkerThreads = -1;
    private static final int defaultThreadCount = 5;
	private List workerThreadsList;
	public static final String maxNumberOfWorkerThreads = "maxNumberOfWorkerThreads";
	private int workersCreated=0;
	private int workersReturned=0;

  	/**
  	 *
  	 * Return a singleton instance of this class.
  	 *
  	 */
	public static BatchReplicationWorkerManager instance()
	{
		return batchReplicationWorkerManager;
	}

	private BatchReplicationWorkerManager()
	{
	   // Runs before the list is created because the limit also serves as the list's initial
	   // capacity, and ArrayList rejects a negative capacity such as the starting -1.
	   setMaxNumberOfThreadCounts();
       // Synchronized, as workers remove themselves from it while getWorker adds to it and reads its size.
       this.workerThreadsList = Collections.synchronizedList(new ArrayList(numberOfWorkerThreads));

	   logger.debug("Instantiating BatchReplicationWorkerManager with "+numberOfWorkerThreads+" Worker Threads.");
	}

  	
  	/**
  	 * Traces: property unset keeps -1, which then becomes 5; "abc" fails parsing and becomes 5;
  	 * "0" or "-3" parse but are raised to 5; "8" gives 8.
  	 */
  	private void setMaxNumberOfThreadCounts() 
  	{
  	    String maxNoOfThread= System.getProperty(maxNumberOfWorkerThreads);
  	    if(maxNoOfThread!=null)
  	    {
			try
			{
	  	    	numberOfWorkerThreads = Integer.parseInt(maxNoOfThread);
			}
			catch(NumberFormatException e)
			{
                logger.fatal("Error instantiating BatchReplicationWorkerManager. SystemProperty "+maxNoOfThread+" invalid. " +
                		"Continuing with default "+defaultThreadCount+" Workers Thread. : "+e.getMessage());
		  	    numberOfWorkerThreads = defaultThreadCount;
			}
  	    } 
        if (numberOfWorkerThreads <= 0)
        {
            numberOfWorkerThreads = defaultThreadCount;
        }
  	}
  	
  	/**
  	 * 
  	 * Returns a new Worker Thread.  If the maximum number of workers is active, this method waits until one is returned.
  	 * 
  	 */
    public BatchReplicationWorkerThread getWorker(BatchReplicationObject batchReplication, Long facilityNum) 
    	throws SQLException, ServiceException
	{
		BatchReplicationWorkerThread batchReplicationWorkerThread = null;
		
		// The wait polls: the loop rechecks the list size every five seconds and leaves only after
		// some worker has called returnWorker. An interrupt is logged and the wait continues.
		if (getActiveWorkerCount() >= numberOfWorkerThreads)
		{
				// sleep until worker is available
			while (getActiveWorkerCount() >= numberOfWorkerThreads )
			{
				try
				{
					Thread.sleep( 5000 );
                    logger.info( getActiveWorkerCount() + " Workers active. Waiting for a Worker Thread for " +facilityNum);
				}
				catch (InterruptedException e)
				{
					logger.fatal( "InterruptedException::BatchReplicationWorkerManager.getWorker()  facility: " +facilityNum+ "  continuing : " + e.getMessage() );
				}
			}
		}
		// The thread is not started here, so the caller must call start(). It counts as active
		// from the moment it is added, so an unstarted worker still holds a slot.
		batchReplicationWorkerThread = new BatchReplicationWorkerThread( batchReplication, facilityNum);
		workerThreadsList.add( batchReplicationWorkerThread );
		logger.debug( "Returning worker for facility "+ facilityNum+". " + getActiveWorkerCount() + " active Worker Threads." );
		workersCreated++;
		return batchReplicationWorkerThread;
  	 }

  	/**
  	 * 
  	 * Removes a finished <code>BatchReplicationWorkerThread</code> from the active workers.
  	 * 
     */
  	public synchronized void returnWorker( BatchReplicationWorkerThread worker )
    {
  	    // Called from the worker's own run() finally block, so a slot is freed whether processing
  	    // succeeded or threw.
  	    workerThreadsList.remove( worker );
  	    workersReturned++;
  	    logger.info( "Worker complete and returned to pool for facility: " + worker.getFacilityNum() );
  	    worker = null;
    }
    
    public boolean hasActiveWorkers()
    {
        // True while any worker added by getWorker has not yet been removed by returnWorker.
        return getActiveWorkerCount() > 0;
    }
    
    
    public int getActiveWorkerCount() {
        return workerThreadsList.size();
    }
}
