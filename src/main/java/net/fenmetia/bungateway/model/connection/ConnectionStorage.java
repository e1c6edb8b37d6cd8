/*
 * Holds one login attempt: the client address, the name it used, when it happened and whether it
 * was let through; only the outcome can change after construction.
 */
package net.fenmetia.bungateway.model.connection;

import java.util.Date;

/**
 * One connection attempt, kept in the cache and written to minecraft_connection.
 */
public class ConnectionStorage {
    private String ipAddress;
    private String playerName;
    /**
     * The cache's per-second task measures age from this time: ConnectionGateTest sees an entry 25
     * s old dropped and one 15 s old kept.
     */
    private Date date;
    private boolean successful;

    public ConnectionStorage(String ipAddress, String playerName, Date date, boolean successful) {
        this.ipAddress = ipAddress;
        this.playerName = playerName;
        this.date = date;
        this.successful = successful;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
