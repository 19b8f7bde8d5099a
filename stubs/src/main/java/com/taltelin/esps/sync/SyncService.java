/*
 * Stand-in for the maker's SyncService (see README, stubs/): only the members this project calls.
 */
package com.taltelin.esps.sync;

import com.taltelin.esps.sqlrecorder.engine.TransactionErrorInfo;
import com.taltelin.esps.sqlrecorder.engine.TransactionUnit;
import com.techrx.model.service.ServiceException;

import java.sql.Connection;

public interface SyncService
{
    String VERSION = "1.0";

    /** Delivers the unit to its target facility; the caller commits the connection. */
    void synchronize(TransactionUnit unit, Connection conn, TransactionErrorInfo errorInfo) throws ServiceException;
}
