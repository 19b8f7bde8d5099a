/*
 * Stand-in for the maker's RecordedCallableStatement (see README, stubs/): only the members this
 * project calls.
 */
package com.taltelin.esps.sqlrecorder.record;

import java.util.List;

public class RecordedCallableStatement extends RecordedStatement
{
    /** outParams: this project records no out parameters and always passes null. */
    public RecordedCallableStatement(String sql, List parameters, List outParams)
    {
        super(sql, parameters);
    }
}
