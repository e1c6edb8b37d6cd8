/*
 * Wraps a single JDBC Connection built from the five credential strings. createConnection must run
 * first, because query, preparedQuery, getInsertedRow and close all use the connection field.
 * Every SQLException is passed to error, which logs it through the plugin's LogController, so
 * callers only see a default value: nothing, an empty Result or 0. A Result from preparedQuery
 * must be closed by the caller, ideally with try-with-resources, to release its statement.
 */
package net.fenmetia.bungateway.model.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import net.fenmetia.bungateway.BunGateway;

/**
 * One JDBC connection to the plugin's database. Failures are logged and the caller goes on; only a
 * failed query's Result throws its error again, from getResultSet.
 */
public class MySQL {
    private String host;
    private String port;
    private String name;
    private String user;
    private String pass;
    private BunGateway bunGateway;
    private Connection connection;

    public MySQL(String host, String port, String name, String user, String pass, BunGateway bunGateway) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.bunGateway = bunGateway;
    }

    public void createConnection() {
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + name, user, pass);
        } catch(SQLException e) {
            error(e);
        }
    }

    public void query(String sql) {
        // try-with-resources closes the statement even when execute throws; whether execute
        // produced rows or an update count is ignored.
        try(Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch(SQLException e) {
            error(e);
        }
    }

    /**
     * Fills each ? in order. A SELECT's statement closes together with its ResultSet.
     */
    public Result preparedQuery(String sql, List<String> placeholders) {
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            // JDBC parameter indexes start at 1, so list entry i fills the (i+1)th ?; every value
            // is bound as a string.
            for(int i = 0; i < placeholders.size(); i++) {
                statement.setString(i + 1, placeholders.get(i));
            }

            // execute returns true only when the first result is a ResultSet; closeOnCompletion
            // then lets closing that ResultSet also close the statement, so the statement stays
            // open while the caller reads.
            if(statement.execute()) {
                statement.closeOnCompletion();
                return new Result(statement, statement.getResultSet());
            }
            // For an update the statement is closed at once, and the method falls through to an
            // empty Result whose getResultSet returns null and whose close does nothing.
            statement.close();
        } catch(SQLException e) {
            error(e);
            // This Result holds no statement, so closing it does nothing, and getResultSet throws
            // the exception that was just logged.
            return new Result(e);
        }
        return new Result(null, null);
    }

    /**
     * Runs an INSERT and returns the id it generated, or 0 when it failed.
     */
    public int getInsertedRow(String sql) {
        try(Statement statement = connection.createStatement()) {
            // RETURN_GENERATED_KEYS asks the driver for the auto-increment key; the first column
            // of the first key row is the new id, and 0 comes back as well when there is no key
            // row.
            statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = statement.getGeneratedKeys();
            if(keys.next()) {
                return keys.getInt(1);
            }
        } catch(SQLException e) {
            error(e);
        }
        return 0;
    }

    public void close() {
        try {
            connection.close();
        } catch(SQLException e) {
            error(e);
        }
    }

    private void error(SQLException e) {
        bunGateway.getLogController().log("Database error: " + e.getMessage(), true);
    }

    /**
     * A statement and its ResultSet, which is null after an INSERT or UPDATE.
     */
    public static class Result implements AutoCloseable {
        private Statement statement;
        private ResultSet resultSet;
        private SQLException error;

        public Result(Statement statement, ResultSet resultSet) {
            this.statement = statement;
            this.resultSet = resultSet;
        }

        public Result(SQLException error) {
            this.error = error;
        }

        /**
         * Read the rows before closing this Result, because close shuts the statement and with it
         * this ResultSet.
         */
        public ResultSet getResultSet() throws SQLException {
            if(error != null) {
                throw error;
            }
            return resultSet;
        }

        @Override
        public void close() throws SQLException {
            // statement is null for the empty Result and the error Result, so close only acts
            // after a real query.
            if(statement != null) {
                statement.close();
            }
        }
    }
}
