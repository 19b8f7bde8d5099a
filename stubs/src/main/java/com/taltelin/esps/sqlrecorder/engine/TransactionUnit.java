/*
 * Stand-in for the maker's TransactionUnit (see README, stubs/): the header of one unit and its
 * recorded statements (header key "recorded-sql-list").
 */
package com.taltelin.esps.sqlrecorder.engine;

import com.taltelin.esps.sqlrecorder.record.RecordedStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionUnit implements Serializable
{
    private final HashMap<String, Object> header;
    private final List<RecordedStatement> statements;

    /** Copies the header and its statement list, so the caller may reuse both. */
    public TransactionUnit(Map header)
    {
        this.header = new HashMap<>(header);
        this.statements = new ArrayList<>((List<RecordedStatement>) header.get("recorded-sql-list"));
    }

    public Object getHeaderValue(String key)
    {
        return header.get(key);
    }

    public List<RecordedStatement> getStatements()
    {
        return statements;
    }
}
