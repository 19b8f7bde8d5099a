/*
 * Stand-in for the maker's TransactionErrorInfo (see README, stubs/): only the members this project
 * and the sync service stand-in use.
 */
package com.taltelin.esps.sqlrecorder.engine;

public class TransactionErrorInfo
{
    private boolean stagedReplication;

    public boolean isStagedReplication()
    {
        return stagedReplication;
    }

    public void setStagedReplication(boolean stagedReplication)
    {
        this.stagedReplication = stagedReplication;
    }
}
