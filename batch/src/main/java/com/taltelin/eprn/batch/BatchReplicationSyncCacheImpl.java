package com.taltelin.eprn.batch;

import com.taltelin.eprn.batch.Util.DBInterface;
import com.taltelin.esps.sync.SyncCacheImpl;

import java.sql.Connection;

/**
 * Sync cache used in batch replication; <code>BatchReplicationUtil</code> names it in the
 * esps.SyncCacheImpl system property. It reads through <code>DBInterface</code> connections.
 */
public class BatchReplicationSyncCacheImpl extends SyncCacheImpl
{
	protected Connection getConnection() throws Exception
	{
		return DBInterface.getConnection();
	}
}
