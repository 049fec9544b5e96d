package kd.bos.government.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.government.metadata.db.DBRequest;

/**
 * Stand-in for the platform's governance metadata store: runs each query with its parameters over
 * JDBC on the database named by the system properties "metadata.db.url", "metadata.db.user" and
 * "metadata.db.password". A database that cannot be reached fails the query with
 * IllegalStateException.
 */
public class MetadataFactory {

    private static final MetadataStatement STATEMENT = new MetadataStatement();

    public static MetadataStatement getStatement() {
        return STATEMENT;
    }

    public static class MetadataStatement {

        public List<Result> executeQuery(DBRequest request) {
            DBRequest.QueryRequest query = request.getQueryRequest();
            try (Connection connection = DriverManager.getConnection(System.getProperty("metadata.db.url", ""),
                    System.getProperty("metadata.db.user"), System.getProperty("metadata.db.password"));
                    PreparedStatement statement = connection.prepareStatement(query.getSql())) {
                List<?> params = query.getParams();
                for (int i = 0; i < params.size(); i++) {
                    statement.setObject(i + 1, params.get(i));
                }
                List<Result> rows = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Map<String, Object> columns = new HashMap<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            columns.put(meta.getColumnLabel(c).toLowerCase(), resultSet.getObject(c));
                        }
                        rows.add(new Result(columns));
                    }
                }
                return rows;
            } catch (SQLException e) {
                throw new IllegalStateException("metadata query failed: " + e.getMessage(), e);
            }
        }
    }
}
