/*
 * Runs HMSDeltaAffinityBatch on seeded staging views, delta history, delete tables and merge logs,
 * then turns each facility's outbox rows into short "unit verb table [binds]" lines to compare.
 * The BeforeEach empties every table involved, queues facilities 11, 12 and 100, and adds the
 * replicate method's sync rule. One test covers the ordinary run of merges and deletes. The other
 * covers the address-merge run chosen by system properties.
 */
package com.taltelin.eprn.hmsdeltaload.prescriber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltelin.eprn.batch.Util.DBInterface;
import com.techrx.model.util.batch.BatchContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the batch as the host does, on rows of its own, and reads what it delivered from the sync
 * outbox. Empties the tables it uses first.
 */
class HMSDeltaAffinityBatchTest
{
    /**
     * Written as the datestamp and create_date of staging rows. Read back through timestamp binds,
     * it gains ".0", as the expectations show.
     */
    private static final String TS = "2024-01-02 03:04:05";
    /**
     * Takes the table name after either schema prefix, in any case, so outbox lines name tables
     * without their schema.
     */
    private static final Pattern TABLE = Pattern.compile("(?i)(?:DATACONV_AFFINITY_UPDATE|trexone_data)\\.(\\w+)");

    @BeforeEach
    void queuedFacilities() throws Exception
    {
        for (String table : new String[] {"facility", "facility_queue", "SYNC_RULES", "SYNC_OUTBOX",
                "ESV_DELTA_HISTORY", "pprescriber_id_del", "pprescriber_address_del", "esv_prescriber_addr_merge_log",
                "pprescriber_facility", "CSCSTG.V_X_PPRESCRIBER", "CSCSTG.V_X_PPRESCRIBER_MAP",
                "CSCSTG.V_X_PPRESCRIBER_ADDRESS", "CSCSTG.V_X_PPRESCRIBER_ADDRESS_MAP", "CSCSTG.V_X_PPRESCRIBER_ID"})
        {
            sql("DELETE FROM " + table);
        }
        // 13 is not queued; 100 is queued but never replicated to.
        sql("INSERT INTO facility VALUES (11, 'F11', 'Y', 'Y', 'US/Eastern'), (12, 'F12', 'Y', 'Y', 'US/Central'),"
                + " (13, 'F13', 'Y', 'Y', 'US/Eastern'), (100, 'F100', 'Y', 'Y', 'US/Eastern')");
        sql("INSERT INTO facility_queue VALUES (11), (12), (100)");
        // Its 'T' must appear as transaction_flag on every delivered statement.
        sql("INSERT INTO SYNC_RULES VALUES ('com.taltelin.esps.dataconv.repl.DataConvSyncService', 'ReplicateHMSPPrescribersInfo', 'T')");
    }

    @Test
    void sendsEachQueuedFacilityItsOwnMergesThenTheCurrentDeltaDeletes() throws Exception
    {
        // Prescribers 1 to 101, mapped to 1001 to 1101, all for facility 11 and with no third
        // value.
        for (int p = 1; p <= 101; p++)
            sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER_MAP VALUES (?, ?, NULL, 11)", p, p + 1000);
        // 1301 belongs to 13, which is not queued, and 9001 to 100; neither may reach the outbox.
        sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER (prescriber_num, datestamp, last_name, ext_1, cutout_facility_num)"
                + " VALUES (1201, ?, 'Smith', '77', 12), (1301, NULL, 'Other', NULL, 13), (9001, NULL, 'Hq', NULL, 100)", TS);
        sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER_MAP VALUES (1201, 1202, ?, 12)", TS);
        sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER_ADDRESS (prescriber_address_num, prescriber_num, city, service_level,"
                + " create_date, cutout_facility_num) VALUES (1210, 1201, 'Austin', 3, ?, 12)", TS);
        sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER_ADDRESS_MAP VALUES (1210, 1211, NULL, 12)");
        sql("INSERT INTO CSCSTG.V_X_PPRESCRIBER_ID (prescriber_id_num, prescriber_num, prescriber_address_num, id_type,"
                + " use_for_billing, cutout_facility_num) VALUES (1220, 1201, 1210, '12', 'Y', 12)");
        // Delta 5 is flagged 'Y' and 4 'N'. Only deletes tagged 5 (501 and the 7/70 address) are
        // expected, not 502 or 8/80.
        sql("INSERT INTO ESV_DELTA_HISTORY VALUES (5, 'Y'), (4, 'N')");
        sql("INSERT INTO pprescriber_id_del VALUES (501, 5, 11), (502, 4, 11)");
        sql("INSERT INTO pprescriber_address_del VALUES (7, 70, 5, 11), (8, 80, 4, 11)");

        assertEquals(0, new HMSDeltaAffinityBatch().startBatch(new BatchContext(500)));

        // Facility 12 gets one unit per staging row, in the order prescriber, map, address,
        // address map, id, then a closing DELETE PPRESCRIBER_ID with no binds. For example,
        // binds(33, 1, 1201, 9, ...) expects 33 binds: 1201 at 1, the datestamp at 9, Smith at 18,
        // 77 at 33, and NULL everywhere else.
        assertEquals(List.of(
                "1 BEGIN MERGE_PPRESCRIBER [" + binds(33, 1, 1201, 9, TS + ".0", 18, "Smith", 33, 77) + "]",
                "2 BEGIN MERGE_PPRESCRIBER_MAP [1=1201, 2=1202, 3=" + TS + ".0]",
                "3 BEGIN MERGE_PPRESCRIBER_ADDRESS [" + binds(45, 1, 1210, 2, 1201, 28, "Austin", 41, 3, 45, TS + ".0") + "]",
                "4 BEGIN MERGE_PPRESCRIBER_ADDRESS_MAP [1=1210, 2=1211, 3=NULL]",
                "5 BEGIN MERGE_PPRESCRIBER_ID [" + binds(16, 1, 1220, 2, 1201, 3, 1210, 7, 12, 16, "Y") + "]",
                "6 DELETE PPRESCRIBER_ID []"), outbox(12));

        // 101 map rows go as units of 100 and 1.
        List<String> facility11 = outbox(11);
        // 100 plus 1 map rows, three deletes of delta 5 and the closing delete make 105 lines.
        assertEquals(105, facility11.size());
        assertTrue(facility11.subList(0, 100).stream().allMatch(row -> row.startsWith("1 BEGIN MERGE_PPRESCRIBER_MAP [")));
        assertTrue(facility11.get(100).startsWith("2 BEGIN MERGE_PPRESCRIBER_MAP ["));
        assertEquals(List.of("3 DELETE PPRESCRIBER_ID [1=501]", "4 DELETE PPRESCRIBER_ID [1=7, 2=70]",
                "5 DELETE PPRESCRIBER_ADDRESS [1=70]", "6 DELETE PPRESCRIBER_ID []"), facility11.subList(101, 105));

        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM SYNC_OUTBOX WHERE target_facility_num NOT IN (11, 12)"));
        // Six units each for 11 and 12 make 12 trans ids. All are unstaged with trans type N,
        // since no property sets either, and all carry the rule's flag T.
        assertEquals(List.of("12 | ReplicateHMSPPrescribersInfo | N | N | T"), rows(
                "SELECT COUNT(DISTINCT trans_id), method_name, trans_type, is_staged, transaction_flag FROM SYNC_OUTBOX"
                + " GROUP BY method_name, trans_type, is_staged, transaction_flag"));
    }

    @Test
    void addressMergeSendsFiveStatementsPerLoggedMergeOfTheDelta() throws Exception
    {
        sql("INSERT INTO pprescriber_facility VALUES (7, 11), (8, 12)");
        // Of the five logged merges, the one with text in its fifth column and the one of delta 8
        // must be skipped. Prescriber 7 maps to facility 11 and 8 to 12.
        sql("INSERT INTO esv_prescriber_addr_merge_log VALUES (7, 100, 200, 9, NULL, '2024-01-02'),"
                + " (7, 200, 300, 9, NULL, '2024-01-01'), (7, 100, 400, 9, 'failed', '2024-01-03'),"
                + " (7, 100, 500, 8, NULL, '2024-01-03'), (8, 100, 600, 9, NULL, '2024-01-03')");
        System.setProperty("isPrescriberAddressMerge", "Y");
        System.setProperty("esvDeltaId", "9");
        try
        {
            assertEquals(0, new HMSDeltaAffinityBatch().startBatch(new BatchContext(500)));
        }
        finally
        {
            // Cleared even on failure so that the other test, in the same JVM, takes the ordinary
            // path.
            System.clearProperty("isPrescriberAddressMerge");
        }

        // The earlier logged merge of 300 comes before the later one of 200, and all ten
        // statements share one unit.
        List<String> expected = new ArrayList<>(mergeOf(7, 200, 300));
        expected.addAll(mergeOf(7, 100, 200));
        assertEquals(expected, outbox(11));
        assertEquals(mergeOf(8, 100, 600), outbox(12));
        assertEquals(List.of("ReplicateHMSPPrescriberAddressMerge"), rows("SELECT DISTINCT method_name FROM SYNC_OUTBOX"));
    }

    /**
     * Five statements per logged merge, all in unit 1, bound with the prescriber, the surviving
     * number and the merged number.
     */
    private static List<String> mergeOf(long prescriber, long survivor, long merged)
    {
        return List.of("1 DELETE PPRESCRIBER_ID [1=" + prescriber + ", 2=" + merged + "]",
                "1 UPDATE PPRESCRIBER_ADDRESS_MAP [1=" + survivor + ", 2=" + merged + "]",
                "1 DELETE PPRESCRIBER_ADDRESS [1=" + merged + "]",
                "1 DELETE SCHEDULE [1=" + merged + "]",
                "1 DELETE SCHEDULE_LINK [1=" + merged + "]");
    }

    /** "position=value" for count binds, NULL but where set gives position, value pairs. */
    private static String binds(int count, Object... set)
    {
        // binds(3, 2, "x") gives "1=NULL, 2=x, 3=NULL"; positions in set are 1-based.
        String[] binds = new String[count];
        for (int i = 0; i < count; i++)
            binds[i] = (i + 1) + "=NULL";
        for (int i = 0; i < set.length; i += 2)
            binds[(int) set[i] - 1] = set[i] + "=" + set[i + 1];
        return String.join(", ", binds);
    }

    /** The facility's delivered statements: unit number (1, 2, ... by trans id), verb, table and binds. */
    private static List<String> outbox(long facilityNum) throws Exception
    {
        List<String> statements = new ArrayList<>();
        int unit = 0;
        String transId = null;
        for (String row : rows("SELECT trans_id, sql_text, bind_values FROM SYNC_OUTBOX"
                + " WHERE target_facility_num = ? ORDER BY trans_id, stmt_position", facilityNum))
        {
            // The -1 limit keeps an empty last column, the bind text of a statement with no binds,
            // so columns[2] exists.
            String[] columns = row.split(" \\| ", -1);
            // Units are numbered 1, 2, ... as trans_id changes, which relies on the ORDER BY
            // trans_id.
            if (!columns[0].equals(transId))
                unit++;
            transId = columns[0];
            Matcher table = TABLE.matcher(columns[1]);
            // Each delivered SQL must name its table under one of the TABLE prefixes; otherwise
            // group(1) throws IllegalStateException.
            table.find();
            statements.add(unit + " " + columns[1].trim().split("\\s+")[0].toUpperCase() + " "
                    + table.group(1).toUpperCase() + " [" + columns[2] + "]");
        }
        return statements;
    }

    static void sql(String sql, Object... params) throws Exception
    {
        try (Connection conn = DBInterface.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                stmt.setObject(i + 1, params[i]);
            stmt.executeUpdate();
        }
    }

    /** Each row's columns joined by " | ". */
    static List<String> rows(String sql, Object... params) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DBInterface.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                stmt.setObject(i + 1, params[i]);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                List<String> columns = new ArrayList<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                    columns.add(rs.getString(c));
                rows.add(String.join(" | ", columns));
            }
        }
        return rows;
    }
}
