/*
 * Runs the inherited calls of a replication job on seeded tables: listing queued facilities,
 * caching one service method's sync rule, and delivering units through process, whose rows are
 * then read back from SYNC_OUTBOX. TwoUnitJob supplies the units. The sql and rows helpers each
 * open their own DBInterface connection. The rule map checked by the cache test is static, so
 * anything put there lives for the rest of the JVM.
 */
package com.taltelin.eprn.batch.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltelin.esps.sqlrecorder.record.RecordedCallableStatement;
import com.taltelin.esps.sync.SyncMetaData;
import com.techrx.model.service.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The library calls of a replication job, on rows of its own; empties the tables it uses. */
class BatchReplicationUtilTest
{
    /** A replication job that sends two units of one recorded statement each. */
    static class TwoUnitJob extends BatchReplicationUtil
    {
        /**
         * Reached through process, as process(41) below leaves rows for facility 41. Each pass
         * builds a header for the facility under the global replication type and hands one
         * recorded statement to callSynchronization, so two passes give two units with distinct
         * trans ids.
         */
        public void processTransactionUnits(Number facilityNum, Connection conn) throws ServiceException
        {
            for (int unit = 0; unit < 2; unit++)
                callSynchronization(getTxnHeaderInfo(facilityNum, "TestService", "testMethod", GLOBAL_REPLICATION_TYPE),
                        new ArrayList<>(List.of(new RecordedCallableStatement("BEGIN TEST; END;", null, null))), conn);
        }
    }

    private final TwoUnitJob job = new TwoUnitJob();

    @Test
    void listsQueuedReplicatingFacilitiesActiveFirstThenByTimeZoneAndId() throws Exception
    {
        sql("DELETE FROM facility");
        sql("DELETE FROM facility_queue");
        sql("INSERT INTO facility VALUES (31, 'A', 'Y', 'Y', 'US/Pacific'), (32, 'Z', 'Y', 'Y', 'US/Eastern'),"
                + " (33, 'M', 'Y', 'Y', 'us/eastern'), (34, 'C', 'N', 'Y', 'US/Eastern'), (35, 'B', NULL, 'Y', 'US/Central'),"
                + " (36, 'D', 'Y', 'N', 'US/Eastern'), (37, 'E', 'Y', 'Y', 'US/Eastern'), (100, 'HQ', 'Y', 'Y', 'US/Eastern')");
        // 31 is queued twice but must be listed once. 37 is not queued, 100 is queued but must be
        // left out, and 36 has 'N' in its fourth column.
        sql("INSERT INTO facility_queue VALUES (31), (31), (32), (33), (34), (35), (36), (100)");

        // The 'Y' facilities come first. 33 and 32 precede 31 because their time zones differ only
        // in case and sort before US/Pacific, and 33 precedes 32 by id, M before Z. Then come 34
        // ('N') and, last, 35 (NULL).
        assertEquals(List.of(33L, 32L, 31L, 34L, 35L), job.getListOfFacilities(null));
        // A given query replaces the queue, so 36 and 37 are listed. A query with no rows gives
        // null, not an empty list.
        assertEquals(List.of(36L, 37L), job.getListOfFacilities("SELECT facility_num FROM facility WHERE facility_id IN ('D', 'E') ORDER BY 1"));
        assertNull(job.getListOfFacilities("SELECT facility_num FROM facility WHERE 1 = 0"));
    }

    @Test
    void cachesTheSyncRuleOfAServiceMethodUnderItsKey() throws Exception
    {
        sql("DELETE FROM SYNC_RULES");
        sql("INSERT INTO SYNC_RULES VALUES ('TestService', 'testMethod', 'X')");

        job.cacheSyncRule("TestService", "testMethod");
        // noRule has no SYNC_RULES row and must add no key, not even one mapped to null.
        job.cacheSyncRule("TestService", "noRule");

        SyncMetaData rule = (SyncMetaData) BatchReplicationUtil.syncRulesResultsMap.get(BatchReplicationUtil.createKey("TestService", "testMethod"));
        assertEquals("TestService testMethod X", rule.getServiceName() + " " + rule.getMethodName() + " " + rule.getTransType());
        assertFalse(BatchReplicationUtil.syncRulesResultsMap.containsKey(BatchReplicationUtil.createKey("TestService", "noRule")));
    }

    @Test
    void deliversUnitsStagedWithTheTransTypeAndPausesAfterEachWhileThrottled() throws Exception
    {
        sql("DELETE FROM SYNC_OUTBOX");
        // Staged replication is on with trans type X, and throttleOn(1000) pauses a second after
        // each of the two units, hence at least 2000 ms.
        System.setProperty("techrx.staged.replication", "Y");
        System.setProperty("techrx.transType", "X");
        job.throttleOn(1000);
        long start = System.currentTimeMillis();
        job.process(41);
        assertTrue(System.currentTimeMillis() - start >= 2000);

        // With both properties cleared the header falls back to trans type N and unstaged. With
        // the throttle off, the run must finish well within one pause.
        System.clearProperty("techrx.staged.replication");
        System.clearProperty("techrx.transType");
        job.throttleOff();
        start = System.currentTimeMillis();
        job.process(42);
        assertTrue(System.currentTimeMillis() - start < 1500);

        assertEquals(List.of("41 X Y", "41 X Y", "42 N N", "42 N N"),
                rows("SELECT target_facility_num, trans_type, is_staged FROM SYNC_OUTBOX ORDER BY trans_id"));
        assertEquals(List.of("4"), rows("SELECT COUNT(DISTINCT trans_id) FROM SYNC_OUTBOX"));
    }

    private static void sql(String sql) throws Exception
    {
        try (Connection conn = DBInterface.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
        {
            stmt.executeUpdate();
        }
    }

    /** Each row's columns joined by blanks. */
    private static List<String> rows(String sql) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DBInterface.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql))
        {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int c = 2; c <= columns; c++)
                    row.append(' ').append(rs.getString(c));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
