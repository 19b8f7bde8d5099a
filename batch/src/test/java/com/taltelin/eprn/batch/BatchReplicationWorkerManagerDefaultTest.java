package com.taltelin.eprn.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see the surefire configuration), as the manager reads its limit once. */
class BatchReplicationWorkerManagerDefaultTest
{
    @Test
    void aLimitThatIsNotANumberRunsFiveWorkersAtOnce() throws Exception
    {
        System.setProperty(BatchReplicationWorkerManager.maxNumberOfWorkerThreads, "many");
        assertEquals(5, BatchReplicationWorkerManagerTest.peakWorkers(6));
    }
}
