package com.taltelin.eprn.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see the surefire configuration), as the manager reads its limit once. */
class BatchReplicationWorkerManagerTest
{
    @Test
    void runsNoMoreWorkersAtOnceThanTheLimit() throws Exception
    {
        System.setProperty(BatchReplicationWorkerManager.maxNumberOfWorkerThreads, "2");
        assertEquals(2, peakWorkers(3));
    }

    /** Starts a worker per facility as the batch does, each busy for a second; the most that ran at once. */
    static int peakWorkers(int facilities) throws Exception
    {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        BatchReplicationObject job = facilityNum -> {
            peak.accumulateAndGet(running.incrementAndGet(), Math::max);
            Thread.sleep(1000);
            running.decrementAndGet();
        };
        BatchReplicationWorkerManager manager = BatchReplicationWorkerManager.instance();
        for (long facilityNum = 1; facilityNum <= facilities; facilityNum++)
            manager.getWorker(job, facilityNum).start();
        while (manager.hasActiveWorkers())
            Thread.sleep(100);
        return peak.get();
    }
}
