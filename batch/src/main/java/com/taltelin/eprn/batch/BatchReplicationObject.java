package com.taltelin.eprn.batch;

/**
 * Interface that needs to be implemented in order to be able to be called by the Batch Replication Worker Manager
 *   and Worker Threads.
 * 
 */
public interface BatchReplicationObject
{
	/**
	 * Runs on a worker thread, which catches and logs any exception thrown.
	 */
	public void process(Number facilityNum)
	    throws Exception;
}
