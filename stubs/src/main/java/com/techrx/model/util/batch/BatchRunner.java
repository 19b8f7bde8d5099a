/*
 * Stand-in for the maker's batch host (see README, stubs/): the program's start.
 *
 * Usage: java -Dconfig.filename=FILE ... com.techrx.model.util.batch.BatchRunner BATCH_PROCESS_CLASS
 * Reads the startup properties from the config file, names those of getStartupPropertyInfo() that
 * it lacks, then runs startBatch with the commit point of techrx.commit.point and exits with the
 * batch's return code.
 */
package com.techrx.model.util.batch;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class BatchRunner
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: BatchRunner <BatchProcess class name>");
            System.exit(2);
        }
        BatchProcess batch = (BatchProcess) Class.forName(args[0]).getDeclaredConstructor().newInstance();

        Properties config = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("config.filename")))
        {
            config.load(in);
        }
        Properties needed = batch.getStartupPropertyInfo();
        boolean missing = false;
        for (String name : needed.stringPropertyNames())
        {
            if (config.getProperty(name, "").trim().isEmpty())
            {
                System.err.println("Missing startup property " + name + ": " + needed.getProperty(name));
                missing = true;
            }
        }
        if (missing)
            System.exit(1);

        int commitPoint = Integer.parseInt(config.getProperty("techrx.commit.point").trim());
        System.exit(batch.startBatch(new BatchContext(commitPoint)));
    }
}
