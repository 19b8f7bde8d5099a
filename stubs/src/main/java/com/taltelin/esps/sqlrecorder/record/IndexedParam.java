/*
 * Stand-in for the maker's IndexedParam (see README, stubs/): a bind value of a recorded statement.
 */
package com.taltelin.esps.sqlrecorder.record;

import java.io.Serializable;

public class IndexedParam implements Serializable
{
    /** Code of the setter that replays the value (28 sets SQL NULL). */
    public int method;
    /** Bind position. */
    public int index;
    /** java.sql.Types code. */
    public int type;
    private final Serializable value;

    public IndexedParam(Serializable value)
    {
        this.value = value;
    }

    /** The bind as text: index=value, with NULL for SQL NULL. */
    @Override
    public String toString()
    {
        return index + "=" + (method == 28 ? "NULL" : String.valueOf(value));
    }
}
