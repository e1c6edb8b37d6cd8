/*
 * Keeps short-lived, in-memory login data: recent connections per IP, each IP's last connection
 * time, recently added new players and recently confirmed original players. A task scheduled in
 * the constructor runs every second from start and drops entries once they pass their window: 20
 * seconds for connections and new players, 300 for last connection times and 900 for original
 * players. Callers add entries through the add methods and read counts for the firewall limits.
 * The checkingOriginal and playerType maps are handed out as they are and never expire here.
 */
package net.fenmetia.bungateway.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fenmetia.bungateway.BunGateway;
import net.fenmetia.bungateway.model.connection.ConnectionStorage;
import net.fenmetia.bungateway.model.player.PlayerType;

public class CacheController extends BaseController {
    private HashMap<String, String> checkingOriginal = new HashMap<>();
    private HashMap<String, PlayerType> playerType = new HashMap<>();
    private HashMap<String, Date> lastIpConnect = new HashMap<>();
    private HashMap<String, List<ConnectionStorage>> ipConnect = new HashMap<>();
    private HashMap<String, Date> newPlayers = new HashMap<>();
    private HashMap<String, Date> originalPlayers = new HashMap<>();

    public CacheController(BunGateway bunGateway) {
        super(bunGateway);
        bunGateway.getProxy().getScheduler().schedule(bunGateway, () -> {
            // Loops over a copy of the values because the body puts and removes ipConnect entries,
            // which would break iteration over the live map.
            for(List<ConnectionStorage> connections : new ArrayList<>(ipConnect.values())) {
                List<ConnectionStorage> delete = new ArrayList<>();
                String ipAddress = "";

                for(ConnectionStorage connection : connections) {
                    // Compares in whole seconds: a connection is counted for 20 seconds.
                    if(connection.getDate().getTime()/1000 < System.currentTimeMillis()/1000 - 20) {
                        delete.add(connection);
                    }
                    // Every connection in one list was stored under its own IP, so the last one
                    // read names the entry to update or drop.
                    ipAddress = connection.getIpAddress();
                }
                // Example: at now 121.0 s the cutoff is second 101, so a connection at 100.9 s
                // (second 100) is removed and one at 101.2 s stays.
                connections.removeAll(delete);

                if(!connections.isEmpty()) {
                    ipConnect.put(ipAddress, connections);
                } else {
                    ipConnect.remove(ipAddress);
                }
            }

            // One list collects the expired keys of each map in turn and is cleared between maps.
            // Removing inside forEach would change a map while it is being iterated.
            List<String> remove = new ArrayList<>();
            newPlayers.forEach((playerName, date) -> {
                if(date.getTime() / 1000 < System.currentTimeMillis() / 1000 - 20) {
                    remove.add(playerName);
                }
            });

            remove.forEach((name) -> newPlayers.remove(name));
            remove.clear();

            lastIpConnect.forEach((ip, date) -> {
                // Last connection times live 300 seconds, well past the 20-second connection
                // window.
                if(date.getTime() / 1000 < (System.currentTimeMillis() / 1000) - 300) {
                    remove.add(ip);
                }
            });

            remove.forEach((ip) -> lastIpConnect.remove(ip));
            remove.clear();

            originalPlayers.forEach((playerName, date) -> {
                // Original players are remembered for 900 seconds after their last
                // addOriginalPlayer call.
                if(date.getTime() / 1000 < (System.currentTimeMillis() / 1000) - 900) {
                    remove.add(playerName);
                }
            });

            remove.forEach((name) -> originalPlayers.remove(name));
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    public HashMap<String, String> getCheckingOriginal() {
        return checkingOriginal;
    }

    public HashMap<String, PlayerType> getPlayerType() {
        return playerType;
    }

    public HashMap<String, Date> getLastIpConnect() {
        return lastIpConnect;
    }

    public HashMap<String, List<ConnectionStorage>> getIpConnect() {
        return ipConnect;
    }

    /**
     * Sums the lists of all IPs, so the result counts every connection from roughly the last 20
     * seconds, across all addresses.
     */
    public int getLatestConnections() {
        int result = 0;
        for(List<ConnectionStorage> connections : ipConnect.values()) {
            result += connections.size();
        }
        return result;
    }

    /**
     * Appends to the IP's existing list or starts a new one. It also records the connection's own
     * date as that IP's latest.
     */
    public void addConnection(ConnectionStorage connectionStorage) {
        List<ConnectionStorage> list = new ArrayList<>();
        if(ipConnect.containsKey(connectionStorage.getIpAddress())) {
            list = ipConnect.get(connectionStorage.getIpAddress());
        }

        list.add(connectionStorage);
        ipConnect.put(connectionStorage.getIpAddress(), list);
        lastIpConnect.put(connectionStorage.getIpAddress(), connectionStorage.getDate());
    }

    public void addNewPlayer(String playerName) {
        // Re-adding a name restarts its 20-second window rather than counting it twice.
        newPlayers.put(playerName, new Date());
    }

    public int getNewPlayers() {
        return newPlayers.size();
    }

    public void addOriginalPlayer(String playerName) {
        originalPlayers.put(playerName, new Date());
    }

    /**
     * True only within 900 seconds of the last addOriginalPlayer call for this exact name.
     */
    public boolean isOriginalPlayer(String nickname) {
        return originalPlayers.containsKey(nickname);
    }
}
