/*
 * Stand-in for the maker's batch host interface (see README, stubs/): the class that BatchRunner starts.
 */
package com.techrx.model.util.batch;

import java.util.Properties;

public interface BatchProcess
{
    void setup(BatchContext bc) throws Exception;

    void doProcessing() throws Exception;

    /** Startup property names mapped to their descriptions. */
    Properties getStartupPropertyInfo();

    /** Returns the exit code of the batch. */
    int startBatch(BatchContext bc) throws Exception;
}
