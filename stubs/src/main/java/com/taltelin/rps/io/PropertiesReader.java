/*
 * Stand-in for the maker's PropertiesReader (see README, stubs/): only the members this project calls.
 */
package com.taltelin.rps.io;

import com.taltelin.rps.util.DataSourceProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesReader
{
    private final String fileName;

    public PropertiesReader(String fileName)
    {
        this.fileName = fileName;
    }

    /** Reads techrx.url1, techrx.driver1, techrx.id1 and techrx.pwd1 from the file. */
    public DataSourceProperties getDataSourceProperties()
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Unable to read " + fileName, e);
        }
        return new DataSourceProperties(props.getProperty("techrx.url1"), props.getProperty("techrx.driver1"),
                props.getProperty("techrx.id1"), props.getProperty("techrx.pwd1"));
    }
}
