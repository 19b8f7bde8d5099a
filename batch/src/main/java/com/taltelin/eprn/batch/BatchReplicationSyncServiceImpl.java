package com.taltelin.eprn.batch;

import com.taltelin.esps.sync.SyncService;
import com.taltelin.esps.sync.SyncServiceImpl;
import com.techrx.model.service.ServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>SyncServiceImpl</code> subclass used by the <code>BatchReplication</code> classes.
 *   Please refer to <code>SyncServiceImpl</code> for details.
 * 
 */
public class BatchReplicationSyncServiceImpl extends SyncServiceImpl
{
	private static Logger logger = LogManager.getLogger(BatchReplicationSyncServiceImpl.class.getName());
	/**
	 * Built lazily and shared by every caller of instance().
	 */
	private static BatchReplicationSyncServiceImpl syncService = null;


	protected BatchReplicationSyncServiceImpl () 
	   throws ServiceException
	{
		super();
		logger.info(
				"\n##################################################\n"
				+ "Running BatchReplicationSyncServiceImpl "
				+ "\n##################################################"
				);
        // Fills the cache before any caller can get the instance.
        getCache();     // just to make sure it's filled
	  	
	}

	/**
	 *
	 * Return an instance for this persistence service implementation.
	 *
	 */
	public static synchronized SyncService instance() throws ServiceException {
	  	// Synchronized so concurrent worker threads cannot each build an instance; later calls
	  	// return the first one.
	  	if (syncService == null) {
	  	  	syncService = new BatchReplicationSyncServiceImpl();
	  	}
	  	return syncService;
	}
}
