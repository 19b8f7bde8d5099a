/*
 * Runs a batch that fetches a list of facility numbers and starts one worker thread per facility,
 * each with its own HMSPPrescriber, then polls every five seconds until the shared worker manager
 * reports no active workers. startBatch is the entry point. It calls setup, which takes the commit
 * point from the context, and then doProcessing. Any exception becomes return code 8; otherwise
 * the code is 0.
 */
package com.taltelin.eprn.hmsdeltaload.prescriber;

import com.taltelin.eprn.batch.BatchReplicationWorkerManager;
import com.taltelin.eprn.batch.BatchReplicationWorkerThread;
import com.techrx.model.util.batch.BatchContext;
import com.techrx.model.util.batch.BatchProcess;
import com.techrx.util.DateUtility;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class  HMSDeltaAffinityBatch implements BatchProcess
{	
private static Logger logger = LogManager.getLogger(HMSDeltaAffinityBatch.class.getName());
private String propertyFileName =null; 
/**
 * Defaults to 500 until setup replaces it with the context's commit point.
 */
private int _batchSize =500;
	
/*
	 * @see com.techrx.model.util.batch.BatchProcess#setup(com.techrx.model.util.batch.BatchContext)
	 */
	public void setup(BatchContext bc) throws Exception	{
		_batchSize = bc.getCommitPoint();
		
		buildStartupPropertyInfo();
	}

	public void doProcessing() throws Exception
	{
		
		// Taken before the facility list is fetched, so the logged total covers the fetch, all
		// workers and the polling wait.
		long totalProcessingStartTime=System.currentTimeMillis();
		
		
			// Read from a JVM system property, so it is null when the property is not set.
			propertyFileName = System.getProperty("config.filename");
			
			
			if(logger.isEnabled(Level.DEBUG))
				logger.debug("File name is: "+ propertyFileName);
			
			 // This instance only fetches the facility list; each worker gets a fresh one below.
			 HMSPPrescriber hmspPrescriber =
			          new HMSPPrescriber();
			
			 // Get List of  Facilities
	        List<Long> facilities = hmspPrescriber.getListOfFacilities(null);
	        
	        // Start one worker per facility and wait until all have finished
	        
	        if (facilities != null && facilities.size() > 0)
	        {
	        	if(logger.isEnabled(Level.INFO))
	            {
	        	logger.info("Processing affinity for  " + facilities.size() + " facilties");
	        	logger.info("Multi-Threading Store Specific Affinity Processing");
	            }
	        	
	        	
	        	 // One manager instance hands out every worker and is later polled for how many
	        	 // are still active.
	        	 BatchReplicationWorkerManager workerManager = BatchReplicationWorkerManager.instance();
	        	
	        	for (Long facilityNum : facilities)
	            {
	        		// A new prescriber per facility keeps the worker threads from sharing one
	        		// instance.
	        		hmspPrescriber = new HMSPPrescriber();
	        		 BatchReplicationWorkerThread worker =
	        		          workerManager.getWorker( hmspPrescriber, facilityNum);
	        		 
	        		if(logger.isEnabled(Level.INFO))
	        		logger.info("Starting worker for " + facilityNum);
	        		
	        		 // The start call returns at once, so all workers run concurrently while the
	        		 // loop continues.
	        		 worker.start();
	            }

	            // With 3 workers, this logs "Waiting for 3 workers" every five seconds until the
	            // count drops to zero.
	            while (workerManager.hasActiveWorkers())
	            {
	            	if(logger.isEnabled(Level.INFO))
	            	logger.info("Waiting for " + workerManager.getActiveWorkerCount() + " workers");
	                // An interrupt here propagates out of doProcessing, and startBatch turns it
	                // into return code 8.
	                Thread.sleep(5000);
	            }
	        }
	        
	        if(logger.isEnabled(Level.INFO))
	        {
	        logger.info("Total Time Taken: " + (System.currentTimeMillis() - totalProcessingStartTime)
	        		+ "(ms)");
	        logger.info("Completed Affinity for HMS Prescriber  Delta Load Process:doProcessing() at Date/Time: "+
	        		DateUtility.getCurrentTimestamp());
	        }	        
	}
	

	/* (non-Javadoc)
	 * @see com.techrx.model.util.batch.BatchProcess#getStartupPropertyInfo()
	 */
	public Properties getStartupPropertyInfo() {
		return buildStartupPropertyInfo();
	}

	/*
	 * @see com.techrx.model.util.batch.BatchProcess#startBatch(com.techrx.model.util.batch.BatchContext)
	 */
	public int startBatch(BatchContext bc) throws Exception	{
		
		// Setup must run before processing so the commit point is set first.
		try
		{
			setup(bc);
			doProcessing();
		}
		catch (Exception e) {
			logger.log(Level.FATAL, "Error executing batch process to reset contact event status.", e);
			return 8;
		}
		return 0;
	}

	/**
	 * Maps each expected setting name to a human-readable description, not to its value.
	 */
	private Properties buildStartupPropertyInfo() {
		Properties propsInfo = new Properties();
		
		propsInfo.setProperty("techrx.pwd1",
				"The password to the T-Rex One OLTP database");
		propsInfo.setProperty("techrx.id1",
				"The ID for the T-Rex One OLTP database");
		propsInfo.setProperty("techrx.url1", "The URL of the T-Rex One OLTP database");
		propsInfo.setProperty("techrx.driver1", "The database driver to use");
		propsInfo.setProperty("techrx.commit.point", "The number of records to commit at one time");
		
		return propsInfo;
	}
}
