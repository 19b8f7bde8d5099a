/*
 * Writes a batch config whose driver class does not exist into a temporary folder and names it in
 * config.filename. It then expects startBatch to report the failure as return code 8 instead of
 * throwing.
 */
package com.taltelin.eprn.hmsdeltaload.prescriber;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.techrx.model.util.batch.BatchContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in a JVM of its own (see the surefire configuration), so DBInterface reads this config. */
class HMSDeltaAffinityBatchFailureTest
{
    @Test
    void aRunWhoseDriverCannotBeLoadedReturns8(@TempDir Path dir) throws Exception
    {
        Path config = dir.resolve("batch.properties");
        Files.writeString(config, "techrx.url1=jdbc:mariadb://localhost:3306/trexone_data\n"
                + "techrx.driver1=no.such.Driver\ntechrx.id1=nobody\ntechrx.pwd1=none\n");
        System.setProperty("config.filename", config.toString());

        assertEquals(8, new HMSDeltaAffinityBatch().startBatch(new BatchContext(500)));
    }
}
