/*
 * Stand-in for the maker's recorded statements (see README, stubs/): SQL with its bind values, kept
 * to be replayed on a store's database.
 */
package com.taltelin.esps.sqlrecorder.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class RecordedStatement implements Serializable
{
    private final String sql;
    private final List<IndexedParam> parameters;

    protected RecordedStatement(String sql, List<IndexedParam> parameters)
    {
        this.sql = sql;
        this.parameters = parameters == null ? new ArrayList<>() : new ArrayList<>(parameters);
    }

    public String getSql()
    {
        return sql;
    }

    /** The bind values as text, in order, comma separated. */
    public String getParameterText()
    {
        return parameters.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    @Override
    public String toString()
    {
        return sql + " " + parameters;
    }
}
