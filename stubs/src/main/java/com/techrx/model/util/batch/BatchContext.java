/*
 * Stand-in for the maker's batch host context (see README, stubs/): only the members this project calls.
 */
package com.techrx.model.util.batch;

public class BatchContext
{
    private final int commitPoint;

    public BatchContext(int commitPoint)
    {
        this.commitPoint = commitPoint;
    }

    public int getCommitPoint()
    {
        return commitPoint;
    }
}
