/*
 * Wraps one MySQL connection and the plugin's SQL for player records, the connection log, firewall
 * entries and attack records. The constructor lets listeners of a DatabaseConnectEvent adjust the
 * credentials, then opens the connection and creates the four tables, so every other method
 * assumes an open connection. Read methods return null, false or 0 when no row matches or when an
 * SQLException is caught and printed. Prepared writes pass every value as a String placeholder.
 * The plugin calls failSafe and then disconnect on shutdown.
 */
package net.fenmetia.bungateway.controller;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.fenmetia.bungateway.BunGateway;
import net.fenmetia.bungateway.event.DatabaseConnectEvent;
import net.fenmetia.bungateway.model.connection.ConnectionStorage;
import net.fenmetia.bungateway.model.database.MySQL;
import net.fenmetia.bungateway.model.player.PlayerInfo;
import net.fenmetia.bungateway.model.player.PlayerType;

public class DatabaseController extends BaseController {
    private MySQL mysql;

    public DatabaseController(BunGateway bunGateway, HashMap<String, String> credentials) {
        super(bunGateway);

        // The credentials used are read back from the event after its listeners ran, so another
        // plugin can replace them. The event takes user and pass before name, while MySQL takes
        // name before user.
        DatabaseConnectEvent event = bunGateway.getProxy().getPluginManager().callEvent(new DatabaseConnectEvent(credentials.get("host"), credentials.get("port"), credentials.get("user"), credentials.get("pass"), credentials.get("name")));
        mysql = new MySQL(event.getHost(), event.getPort(), event.getName(), event.getUser(), event.getPass(), bunGateway);
        // initialize needs the open connection, so it runs after createConnection.
        mysql.createConnection();
        initialize();
    }

    public void disconnect() {
        mysql.close();
    }

    public PlayerInfo loadPlayerInfo(UUID uuid) {
        PlayerInfo playerData = null;
        // Returns the single row for this uuid, or null. A stored type that is not a PlayerType
        // constant once upper-cased makes valueOf throw IllegalArgumentException, which the
        // SQLException catch does not handle.
        List<String> placeholders = new ArrayList<>(Collections.singletonList(uuid.toString()));

        try(MySQL.Result result = mysql.preparedQuery("SELECT * FROM `minecraft_player_info` WHERE `uuid` = ? LIMIT 1", placeholders)) {
            ResultSet rs = result.getResultSet();

            if (rs.next()) {
                playerData = new PlayerInfo(rs.getInt("id"), rs.getString("name"), UUID.fromString(rs.getString("uuid")), rs.getBoolean("is_online"), PlayerType.valueOf(rs.getString("type").toUpperCase()), rs.getString("ip"), rs.getDate("updated_at"), rs.getDate("created_at"));
            }

            rs.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return playerData;
    }

    public PlayerInfo loadPlayerInfo(String name) {
        PlayerInfo playerData = null;
        // The same name fills each of the three subqueries, one per stored type.
        List<String> placeholders = new ArrayList<>(Arrays.asList(name, name, name));

        // Each subquery yields at most one row for its type, and only the first row of the union
        // is read.
        try(MySQL.Result result = mysql.preparedQuery("SELECT player.* FROM (" +
                    "(SELECT * FROM `minecraft_player_info` first_search WHERE `name` = ? AND `type` = 'online' LIMIT 1)" +
                    " UNION " +
                    "(SELECT * FROM `minecraft_player_info` second_search WHERE `name` = ? AND `type` = 'warez' LIMIT 1)" +
                    " UNION " +
                    "(SELECT * FROM `minecraft_player_info` third_search WHERE `name` = ? AND `type` = 'offline' LIMIT 1)" +
                    ") player", placeholders)) {
            ResultSet rs = result.getResultSet();

            if (rs.next()) {
                playerData = new PlayerInfo(rs.getInt("id"), rs.getString("name"), UUID.fromString(rs.getString("uuid")), rs.getBoolean("is_online"), PlayerType.valueOf(rs.getString("type").toUpperCase()), rs.getString("ip"), rs.getDate("updated_at"), rs.getDate("created_at"));
            }

            rs.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return playerData;
    }

    /**
     * True when at least one firewall row has exactly this ip string. The result is closed by hand
     * here, not by try-with-resources.
     */
    public boolean isInFirewall(String ip) {
        List<String> placeholders = new ArrayList<>(Collections.singletonList(ip));
        boolean output = false;

        try {
            MySQL.Result result = mysql.preparedQuery("SELECT `id` FROM `minecraft_firewall` WHERE `ip` = ?", placeholders);
            ResultSet rs = result.getResultSet();

            if (rs.next()) {
                output = true;
            }

            rs.close();
            result.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Counts only successful connections from this ip whose created_at falls within one hour of
     * the database server's NOW(). Returns 0 if there is no row or on error.
     */
    public int getConnectionsPerLastHour(String ip) {
        List<String> placeholders = new ArrayList<>(Collections.singletonList(ip));
        int connections = 0;

        try(MySQL.Result result = mysql.preparedQuery("SELECT count(id) as final_count FROM `minecraft_connection` WHERE `ip` = ? AND `success` = 1 AND created_at >= DATE_SUB(NOW(), INTERVAL 1 HOUR)", placeholders)) {
            ResultSet rs = result.getResultSet();

            if (rs.next()) {
                connections = rs.getInt("final_count");
            }

            rs.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return connections;
    }

    public void insertPlayer(PlayerInfo playerInfo) {
        // The type is stored in lower case to match the 'online', 'warez' and 'offline' literals
        // searched by name. It is upper-cased again on load for PlayerType.valueOf.
        List<String> placeholders = new ArrayList<>(Arrays.asList(playerInfo.getName(), playerInfo.getUuid() + "", playerInfo.getType().toString().toLowerCase(), playerInfo.getIp()));
        // New rows start online and not logged. uuid is UNIQUE, so a second insert for the same
        // uuid is rejected by the database.
        mysql.preparedQuery("INSERT INTO `minecraft_player_info` (name, uuid, type, ip, is_online, is_logged) VALUES(?, ?, ?, ?, 1, 0)", placeholders);
    }

    public void updatePlayer(PlayerInfo playerInfo) {
        // updated_at is sent as java.sql.Date text, which holds only the day (yyyy-mm-dd). The row
        // is matched by its numeric id, not by uuid.
        List<String> placeholders = new ArrayList<>(Arrays.asList(playerInfo.getName(), playerInfo.getIp(), (playerInfo.isOnline() ? "1" : "0"), new Date(new java.util.Date().getTime()) + "", playerInfo.getId() + ""));
        mysql.preparedQuery("UPDATE `minecraft_player_info` SET `name` = ?, `ip` = ?, `is_online` = ?, `updated_at` = ? WHERE `id` = ?", placeholders);
    }

    public void onQuit(UUID uuid) {
        List<String> placeholders = new ArrayList<>(Collections.singletonList(uuid + ""));
        mysql.preparedQuery("UPDATE `minecraft_player_info` SET `is_online` = 0, `is_logged` = 0 WHERE `uuid` = ?", placeholders);
    }

    public void addConnection(ConnectionStorage connectionStorage) {
        // success is written as "1" or "0" for the tinyint column, and created_at comes from the
        // column default.
        List<String> placeholders = new ArrayList<>(Arrays.asList(connectionStorage.getPlayerName(), connectionStorage.getIpAddress(), (connectionStorage.isSuccessful() ? 1 : 0) + ""));
        mysql.preparedQuery("INSERT INTO `minecraft_connection` (name, ip, success) VALUES(?, ?, ?)", placeholders);
    }

    /**
     * attack_id ties the row to a minecraft_attack row. ip is UNIQUE, so an address that is
     * already firewalled cannot get a second row.
     */
    public void insertFirewallRecord(String ip, String reason, int attackId) {
        List<String> placeholders = new ArrayList<>(Arrays.asList(ip, reason, attackId + ""));
        mysql.preparedQuery("INSERT INTO `minecraft_firewall` (ip, reason, attack_id) VALUES(?, ?, ?)", placeholders);
    }

    /**
     * Leaves attack_id NULL, for entries not tied to an attack.
     */
    public void insertFirewallRecord(String ip, String reason) {
        List<String> placeholders = new ArrayList<>(Arrays.asList(ip, reason));
        mysql.preparedQuery("INSERT INTO `minecraft_firewall` (ip, reason) VALUES(?, ?)", placeholders);
    }

    /**
     * Here the values are concatenated into the SQL. The Timestamp text gives started_at the full
     * time, and ended_at keeps its default, the insert time. Callers use the int from
     * getInsertedRow as the attack id.
     */
    public int insertAttack(int totalIpCount, java.util.Date startedAt) {
        return mysql.getInsertedRow("INSERT INTO `minecraft_attack` (total_ip_count, started_at) VALUES('" + totalIpCount + "', '" + new Timestamp(startedAt.getTime()) + "')");
    }

    /**
     * Resets both flags on every row, so no player stays marked online or logged after the plugin
     * stops.
     */
    public void failSafe() {
        mysql.query("UPDATE `minecraft_player_info` SET `is_logged` = 0, `is_online` = 0");
    }

    /**
     * CREATE TABLE IF NOT EXISTS keeps existing data across restarts. The 15-character ip columns
     * fit a dotted IPv4 address, at most 255.255.255.255.
     */
    private void initialize() {
        mysql.query("CREATE TABLE IF NOT EXISTS `minecraft_connection` (" +
                "    `id` int NOT NULL AUTO_INCREMENT," +
                "    `name` varchar(16) NOT NULL," +
                "    `ip` varchar(15) NOT NULL," +
                "    `success` tinyint(1) NOT NULL DEFAULT 0," +
                "    `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    PRIMARY KEY (`id`)" +
                ");");

        // These indexes match the ip and success filters used by getConnectionsPerLastHour.
        mysql.query("CREATE INDEX ip_index ON `minecraft_connection` (`ip`)");
        mysql.query("CREATE INDEX success_index ON `minecraft_connection` (`success`)");

        mysql.query("CREATE TABLE IF NOT EXISTS `minecraft_player_info` (" +
                "    `id` int NOT NULL AUTO_INCREMENT," +
                "    `name` varchar(16) NOT NULL," +
                "    `uuid` varchar(36) NOT NULL UNIQUE," +
                "    `type` varchar(8) NOT NULL DEFAULT 'offline'," +
                "    `ip` varchar(15) NOT NULL," +
                "    `is_online` tinyint(1) NOT NULL," +
                "    `is_logged` tinyint(1) NOT NULL," +
                "    `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    PRIMARY KEY (`id`)" +
                ");");

        mysql.query("CREATE UNIQUE INDEX uuid_index ON `minecraft_player_info` (`uuid`)");

        mysql.query("CREATE TABLE IF NOT EXISTS `minecraft_firewall` (" +
                "    `id` int NOT NULL AUTO_INCREMENT," +
                "    `ip` varchar(15) NOT NULL UNIQUE," +
                "    `reason` varchar(63) NOT NULL," +
                "    `attack_id` int," +
                "    `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    PRIMARY KEY (`id`)" +
                ");");

        mysql.query("CREATE TABLE IF NOT EXISTS `minecraft_attack` (" +
                "    `id` int NOT NULL AUTO_INCREMENT," +
                "    `total_ip_count` int(11) NOT NULL DEFAULT 0," +
                "    `started_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    `ended_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "    PRIMARY KEY (`id`)" +
                ");");
    }
}
