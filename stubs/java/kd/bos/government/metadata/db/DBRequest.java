package kd.bos.government.metadata.db;

import java.util.List;

/**
 * Stand-in for a request to the governance metadata database: one query with its parameters.
 */
public class DBRequest {

    private QueryRequest queryRequest;

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static class QueryRequest {

        private final String sql;

        private final List<?> params;

        public QueryRequest(String sql, List<?> params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public List<?> getParams() {
            return params;
        }
    }
}
