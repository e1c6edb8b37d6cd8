/*
 * Shared set-up for the integration tests. folder recreates the test database and copies the jar
 * named by the plugin.jar property into a temporary run folder, optionally writing config.yml. It
 * also starts a MojangStandIn on a free port and stores its URL in the bungateway.mojang.url
 * property. proxy wraps that folder in a StandInProxy and copies its log into log, and start does
 * both and then loads and enables the plugin. folder must run before accounts, which writes to the
 * path folder sets.
 */
package net.fenmetia.bungateway;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import com.sun.net.httpserver.HttpServer;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import standin.MojangStandIn;
import standin.StandInProxy;

/**
 * The built plug-in jar in the stand-in proxy, against a MariaDB database of the tests' own
 * (emptied first) and a Mojang stand-in on a free loopback port. Each test class runs in a JVM of
 * its own, as the proxy instance can be set only once.
 */
final class TestProxy {
    static final String DATABASE = "bungateway_test";
    /**
     * Has no database name, so sql can choose the schema per statement.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    /**
     * CopyOnWriteArrayList, since the proxy may log from other threads while tests read the list.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    static Path accounts;
    static HttpServer mojang;

    /** A run folder with the plug-in jar and, unless database is null, its config.yml */
    static File folder(String database, int perHour, int delay, int newPlayers, int connections) throws Exception {
        // Dropping and recreating gives each call an empty database, even after a previous run
        // left tables.
        sql("DROP DATABASE IF EXISTS " + DATABASE);
        sql("CREATE DATABASE " + DATABASE);
        File folder = Files.createTempDirectory("bungateway").toFile();
        Path plugins = folder.toPath().resolve("plugins");
        Files.createDirectories(plugins.resolve("BunGateway"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("BunGateway.jar"));
        // With null no config.yml is written, and the plugin writes its own on first start, as
        // LifecycleTest checks.
        if (database != null) {
            // The %d values fill, in order, the per-hour limit, the reconnect delay in seconds,
            // then the new-player and connection limits per 20 seconds.
            Files.writeString(plugins.resolve("BunGateway/config.yml"), """
                    database: {host: 127.0.0.1, port: 3306, name: %s, user: root, pass: ''}
                    firewall:
                      max_connections_per_hour: %d
                      delay_between_connections: %d
                      max_new_players_per_20_seconds: %d
                      max_connections_per_20_seconds: %d
                    """.formatted(database, perHour, delay, newPlayers, connections));
        }
        accounts = folder.toPath().resolve("mojang-accounts.txt");
        // Starts with an empty account list, so no name is paid until a test calls accounts.
        accounts();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        mojang = MojangStandIn.start(0, accounts);
        // Set before the plugin is loaded, because MojangUtil reads the property when it is
        // created.
        System.setProperty("bungateway.mojang.url", "http://127.0.0.1:" + mojang.getAddress().getPort() + "/users/profiles/minecraft/");
        return folder;
    }

    /** The stand-in proxy for a run folder, its log kept in log */
    static StandInProxy proxy(File folder) {
        StandInProxy proxy = new StandInProxy(new File(folder, "plugins"));
        proxy.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Parameters are formatted in and colour codes stripped, so tests can match plain
                // lines such as "[BunGateway] [DEBUG] ...".
                log.add(ChatColor.stripColor(new SimpleFormatter().formatMessage(record)));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return proxy;
    }

    static StandInProxy start(int perHour, int delay, int newPlayers, int connections) throws Exception {
        StandInProxy proxy = proxy(folder(DATABASE, perHour, delay, newPlayers, connections));
        proxy.load();
        proxy.enable();
        return proxy;
    }

    static String join(StandInProxy proxy, String name, String ip) throws Exception {
        return proxy.join(name, ip, StandInProxy.CURRENT_PROTOCOL, false);
    }

    /** The names that the Mojang stand-in knows */
    static void accounts(String... names) throws Exception {
        // Overwrites the file with one name per line; no arguments leaves it empty, so no name is
        // paid.
        Files.writeString(accounts, String.join("\n", names));
    }

    /** Each row's columns joined by commas; none for a statement that is not a query */
    static List<String> sql(String sql, Object... params) throws SQLException {
        // Statements containing DATABASE in capitals, such as DROP DATABASE and CREATE DATABASE,
        // connect without a default schema; all others use the test database.
        try (Connection connection = DriverManager.getConnection(URL + (sql.contains("DATABASE") ? "" : DATABASE), "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // setObject keeps each parameter's Java type, unlike MySQL.preparedQuery, which
                // binds strings.
                statement.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            // A statement that is not a query returns false and yields an empty list.
            if (statement.execute()) {
                ResultSet resultSet = statement.getResultSet();
                while (resultSet.next()) {
                    StringJoiner row = new StringJoiner(",");
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        // SQL NULL comes back as null and StringJoiner appends it as the text
                        // null.
                        row.add(resultSet.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        }
    }

    /**
     * Defines a test class again inside the plug-in's class space, where another plug-in's code
     * sees the plug-in's classes, and makes one.
     */
    @SuppressWarnings("unchecked")
    static <T> T inPlugin(Class<? extends T> type, Plugin plugin) throws Exception {
        // The parent is the plugin's loader, so every class outside type resolves as the plugin
        // sees it.
        ClassLoader loader = new ClassLoader(plugin.getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names starting with the type's name (the type itself and its nested or anonymous
                // classes) are defined again from the test classpath's bytes; every other name is
                // delegated.
                if (!name.startsWith(type.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the per-name lock and checking findLoadedClass first means a class is
                // never defined twice, which defineClass would reject with LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = type.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // Needs a public no-argument constructor; the instance's class comes from this loader, so
        // T must be a type both loaders share, such as Consumer.
        return (T) loader.loadClass(type.getName()).getDeclaredConstructor().newInstance();
    }
}
