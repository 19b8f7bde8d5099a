/*
 * Stand-in for the maker's RecordedPreparedStatement (see README, stubs/): only the members this
 * project calls.
 */
package com.taltelin.esps.sqlrecorder.record;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class RecordedPreparedStatement extends RecordedStatement
{
    private RecordedPreparedStatement(String sql, List<IndexedParam> parameters)
    {
        super(sql, parameters);
    }

    public static Builder recoredPreparedBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String sql;
        private final List<IndexedParam> parameters = new ArrayList<>();

        public Builder sql(String sql)
        {
            this.sql = sql;
            return this;
        }

        /** Binds the long value of the column (or SQL NULL) at the next bind position. */
        public Builder longParameter(ResultSet rs, int column) throws SQLException
        {
            IndexedParam param;
            if (rs.getObject(column) == null)
            {
                param = new IndexedParam(null);
                param.method = 28;
            }
            else
            {
                param = new IndexedParam(rs.getLong(column));
                param.method = 53;
            }
            param.index = parameters.size() + 1;
            param.type = Types.NUMERIC;
            parameters.add(param);
            return this;
        }

        public RecordedPreparedStatement build()
        {
            return new RecordedPreparedStatement(sql, parameters);
        }
    }
}
