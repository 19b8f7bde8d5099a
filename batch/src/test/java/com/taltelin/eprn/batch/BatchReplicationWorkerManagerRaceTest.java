package com.taltelin.eprn.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see the surefire configuration), as the manager reads its limit once. */
class BatchReplicationWorkerManagerRaceTest
{
    @Test
    void workersThatEndWhileOthersAreHandedOutAreAllReturned() throws Exception
    {
        System.setProperty(BatchReplicationWorkerManager.maxNumberOfWorkerThreads, "100000");
        BatchReplicationWorkerManager manager = BatchReplicationWorkerManager.instance();
        for (long facilityNum = 1; facilityNum <= 5000; facilityNum++)
            manager.getWorker(facility -> {}, facilityNum).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (manager.hasActiveWorkers() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(0, manager.getActiveWorkerCount());
    }
}
