/*
 * Screens proxy connections and keeps player records in step across pre-login, login and
 * disconnect. Pre-login runs off the event thread and decides, for each name and IP, whether to
 * refuse the connection or let it through in online or offline mode. It records every attempt and
 * leaves the chosen type and any pending authenticity check in the cache. Login then reads that
 * cached type to insert or update the player record and clears those cache entries, and disconnect
 * marks the record offline. Before each storage step a plugin event is fired, and the database is
 * used only when no handler takes over.
 */
package net.fenmetia.bungateway.listener;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.fenmetia.bungateway.BunGateway;
import net.fenmetia.bungateway.controller.CacheController;
import net.fenmetia.bungateway.controller.DatabaseController;
import net.fenmetia.bungateway.controller.LogController;
import net.fenmetia.bungateway.controller.SecurityController;
import net.fenmetia.bungateway.event.InsertPlayerInfoEvent;
import net.fenmetia.bungateway.event.PlayerLogoutEvent;
import net.fenmetia.bungateway.event.RequestPlayerInfoEvent;
import net.fenmetia.bungateway.event.UpdatePlayerInfoEvent;
import net.fenmetia.bungateway.model.connection.ConnectionStorage;
import net.fenmetia.bungateway.model.player.PlayerInfo;
import net.fenmetia.bungateway.model.player.PlayerType;

public class LoginListener extends BaseListener {


    /**
     * LoginListener declaration
     *
     * @param bunGateway - plugin instance
     */
    public LoginListener(BunGateway bunGateway) {
        super(bunGateway);
    }

    /**
     * Player event when player disconnects
     *
     * @param e - disconnect event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void disconnectEvent(PlayerDisconnectEvent e) {
        PlayerInfo playerInfo;
        // This handler runs at HIGHEST priority, which BungeeCord dispatches after the lower
        // priorities. It passes both name and UUID because the player is fully logged in by now.
        RequestPlayerInfoEvent event = bunGateway.getProxy().getPluginManager().callEvent(new RequestPlayerInfoEvent(e.getPlayer().getName(), e.getPlayer().getUniqueId()));
        if (event.isAccepted()) {
            playerInfo = event.getPlayerInfo();
        } else {
            // The fallback looks the record up by UUID, unlike pre-login and login, which look it
            // up by name.
            playerInfo = bunGateway.getDatabaseController().loadPlayerInfo(e.getPlayer().getUniqueId());
        }
        // The record is flagged offline before the logout event fires, so a handler that stores it
        // receives the final state.
        playerInfo.setOnline(false);
        PlayerLogoutEvent logoutEvent = bunGateway.getProxy().getPluginManager().callEvent(new PlayerLogoutEvent(playerInfo));
        if (!logoutEvent.isAccepted()) {
            // This runs only when no handler claimed the logout, and the database quit step takes
            // just the UUID, not the modified record.
            bunGateway.getDatabaseController().onQuit(e.getPlayer().getUniqueId());
        }
        bunGateway.getLogController().debug("Player " + e.getPlayer().getName() + " (" + e.getPlayer().getAddress().getAddress().toString().replace("/", "") + ") was updated");
    }

    /**
     * Player event PRE when player connects to the server
     *
     * @param e - connect event
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void preLoginEvent(PreLoginEvent e) {
        // Registering an intent holds the pre-login open until completeIntent is called. Every
        // branch of the task below must call it once before returning, or the connection stalls.
        e.registerIntent(bunGateway);
        // The checks run on a scheduler thread because they call the database and the Mojang name
        // check, which would otherwise block the event thread.
        bunGateway.getProxy().getScheduler().runAsync(bunGateway, () -> {
            LogController log = bunGateway.getLogController();
            CacheController cache = bunGateway.getCacheController();
            DatabaseController database = bunGateway.getDatabaseController();
            SecurityController security = bunGateway.getSecurityController();
            PendingConnection connection = e.getConnection();
            String playerName = connection.getName();
            // InetAddress.toString puts a slash before the address text, so the slash is stripped
            // to leave a bare IP string. That string is the key for the firewall, quarantine,
            // delay and connection lookups.
            String ipAddress = connection.getAddress().getAddress().toString().replace("/", "");
            // The message is built once up front because both the hourly-limit branch and the
            // final firewall rejection send it, and translateAlternateColorCodes turns the '&'
            // codes into color codes.
            String firewallMessage = ChatColor.translateAlternateColorCodes('&', "&cIt looks you are a robot" + " \n\n"
                    + "&eIf you don't feel like robot, confirm it on &ahttps://firewall.example" + " \n\n"
                    + "&bYou can join to server only if you confirm it on that link");
            // Every outcome stores this attempt in the database. It stays unsuccessful on every
            // rejection and for a brand-new name still awaiting its authenticity check.
            ConnectionStorage currentConnection = new ConnectionStorage(ipAddress, playerName, new Date(), false);
            log.debug("Player " + playerName + " (" + ipAddress + ") is connecting");
            // A quarantined or firewalled IP skips everything inside this block and falls to the
            // shared rejection at the end of the task.
            if (!security.isInQuarantine(ipAddress) && !database.isInFirewall(ipAddress)) {
                // Protocol numbers below the 1.8 constant are refused outright, without adding a
                // firewall record.
                if (connection.getVersion() < ProtocolConstants.MINECRAFT_1_8) {
                    log.debug("Player " + playerName + " (" + ipAddress + ") has old minecraft version");
                    String blockMessage = ChatColor.translateAlternateColorCodes('&', "&aWe are always on newest minecraft version." + " \n\n"
                            + "&cBut we support versions from 1.8 and we use 1.8 PvP Combat.");
                    e.setCancelReason(blockMessage);
                    e.setCancelled(true);
                    e.getConnection().disconnect(blockMessage);
                    database.addConnection(currentConnection);
                    e.completeIntent(bunGateway);
                    return;
                } else if (database.getConnectionsPerLastHour(ipAddress) > bunGateway.getValue("max_connections_per_hour")) {
                    log.debug("Player " + playerName + " (" + ipAddress + ") did more than " + bunGateway.getValue("max_connections_per_hour") + " connections per hour");
                    database.insertFirewallRecord(ipAddress, "More than " + bunGateway.getValue("max_connections_per_hour") + " connections per hour");
                    e.setCancelReason(firewallMessage);
                    e.setCancelled(true);
                    e.getConnection().disconnect(firewallMessage);
                    database.addConnection(currentConnection);
                    e.completeIntent(bunGateway);
                    return;
                }
                // A value of zero or less turns the reconnect delay off, and the arithmetic below
                // treats the value as seconds.
                int delay = bunGateway.getValue("delay_between_connections");
                if (delay > 0) {
                    if (cache.getLastIpConnect().containsKey(ipAddress)) {
                        // The remaining wait is the delay minus the whole seconds since this IP's
                        // last cached connect, using integer division. For example, a delay of 5
                        // with 2300 ms elapsed gives 5 - 2 = 3. An IP with no entry in the map is
                        // not delayed here.
                        long wait = (delay - (System.currentTimeMillis() - cache.getLastIpConnect().get(ipAddress).getTime()) / 1000);
                        if (wait > 0) {
                            log.debug("Player " + playerName + " (" + ipAddress + ") has connected during reconnect delay");
                            // The word stays "second" only for a wait of 1, and every larger wait
                            // gets "seconds".
                            String word = "second";
                            if (wait >= 2 && wait <= 4) {
                                word = "seconds";
                            } else if (wait >= 5) {
                                word = "seconds";
                            }
                            String blockMessage = ChatColor.translateAlternateColorCodes('&', "&cReconnect is not allowed, please wait &e" + wait + " &c" + word + " \n\n"
                                    + "&7Please wait for this cooldown, do not connect early, because you will have firewall ban" + "\n\n"
                                    + "&aThis measure is only because of robots");
                            e.setCancelReason(blockMessage);
                            e.setCancelled(true);
                            e.getConnection().disconnect(blockMessage);
                            database.addConnection(currentConnection);
                            e.completeIntent(bunGateway);
                            return;
                        }
                    }
                }
                PlayerInfo playerInfo;
                // No UUID exists at pre-login, so the request carries null and the database
                // fallback looks the record up by name.
                RequestPlayerInfoEvent event = bunGateway.getProxy().getPluginManager().callEvent(new RequestPlayerInfoEvent(playerName, null));
                if (event.isAccepted()) {
                    playerInfo = event.getPlayerInfo();
                } else {
                    playerInfo = database.loadPlayerInfo(playerName);
                }
                // A WAREZ record whose stored IP matches the current one is let in offline without
                // the premium lookup. A WAREZ record from another IP goes through the checks below
                // like any other name.
                if (playerInfo != null && playerInfo.getType().equals(PlayerType.WAREZ) && playerInfo.getIp().equals(ipAddress)) {
                    // If other functions does not work, the user is WAREZ player
                    log.debug("Player " + playerName + " (" + ipAddress + ") is WAREZ with same IP as always");
                    currentConnection.setSuccessful(true);
                    database.addConnection(currentConnection);
                    cache.addConnection(currentConnection);
                    cache.getPlayerType().put(playerName, PlayerType.WAREZ);
                    connection.setOnlineMode(false);
                    e.completeIntent(bunGateway);
                    return;
                } else {
                    boolean hasPaid = false;
                    // The cache is consulted first, so the remote check runs only for names not
                    // already known to be premium. hasPaid stays false whenever the cache
                    // answered, which is why both flags are combined below.
                    boolean hasPaidCache = cache.isOriginalPlayer(playerName);
                    if (!hasPaidCache) {
                        hasPaid = bunGateway.getUtilController().getMojangUtil().hasPaid(playerName);
                    }
                    if (hasPaidCache || hasPaid) {
                        // A name confirmed only by the remote check is added to the cache, so the
                        // next attempt skips that call.
                        if (!hasPaidCache) {
                            log.debug("Player " + playerName + " (" + ipAddress + ") has original nickname, adding to cache for 15 min");
                            cache.addOriginalPlayer(playerName);
                        } else {
                            log.debug("Player " + playerName + " (" + ipAddress + ") has original nickname");
                        }
                        // Player already tried to check his authenticity, but failed
                        // Probably it's not original nickname (Only when player has not via fake IP plugin!)
                        if (cache.getCheckingOriginal().containsKey(playerName)) {
                            // Login removes the checkingOriginal entry, so an entry still present
                            // means the previous online-mode attempt for this name never reached
                            // login. The name is then let in offline as WAREZ and the entry is
                            // dropped, so the attempt after this one is checked in online mode
                            // again.
                            log.debug("Player " + playerName + " (" + ipAddress + ") failed checking, setting WAREZ mode");
                            currentConnection.setSuccessful(true);
                            cache.getCheckingOriginal().remove(playerName);
                            database.addConnection(currentConnection);
                            cache.addConnection(currentConnection);
                            cache.getPlayerType().put(playerName, PlayerType.WAREZ);
                            connection.setOnlineMode(false);
                            e.completeIntent(bunGateway);
                            return;
                        } else {
                            if (playerInfo != null) {
                                log.debug("Player " + playerName + " (" + ipAddress + ") exists in our database");
                                // WAREZ and OFFLINE fall through into ONLINE after being queued
                                // for checking, so all three mark the attempt successful and add
                                // it to the connection cache. Only the queued ones carry a pending
                                // check into login.
                                switch (playerInfo.getType()) {
                                    case WAREZ:
                                    case OFFLINE:
                                        // OFFLINE players is dangerous and highly probably they are hackers with fake IPs
                                        // So, we should always check that player is original
                                        log.debug("Player " + playerName + " (" + ipAddress + ") is WAREZ/OFFLINE in database, checking again");
                                        cache.getCheckingOriginal().put(playerName, ipAddress);
                                        // fall through
                                    case ONLINE:
                                        // If we recognize this player from our database as ONLINE player,
                                        // we don't need check his connection
                                        log.debug("Player " + playerName + " (" + ipAddress + ") is ONLINE in database, setting online mode");
                                        currentConnection.setSuccessful(true);
                                        cache.addConnection(currentConnection);
                                        break;
                                }
                            } else {
                                // If player is completed new on the server, we should always
                                // check that player is original (against hackers).
                                log.debug("Player " + playerName + " (" + ipAddress + ") is brand new player, checking");
                                // A brand-new name is queued for checking but is neither marked
                                // successful nor added to the connection cache.
                                cache.getCheckingOriginal().put(playerName, ipAddress);
                            }
                            // The attempt is stored for both known and new names, whatever the
                            // switch decided.
                            database.addConnection(currentConnection);
                        }
                        // Every premium name not caught above as a failed check ends up here in
                        // online mode, so the proxy authenticates it. Login later reads this
                        // cached type for the stored record.
                        cache.getPlayerType().put(playerName, PlayerType.ONLINE);
                        connection.setOnlineMode(true);
                    } else {
                        // Player was not found on MineCraft servers, set offline mode
                        log.debug("Player " + playerName + " (" + ipAddress + ") has OFFLINE nickname, setting offline mode");
                        // A name the premium check did not confirm is let in offline and cached as
                        // OFFLINE, with no authenticity check queued.
                        currentConnection.setSuccessful(true);
                        database.addConnection(currentConnection);
                        cache.addConnection(currentConnection);
                        cache.getPlayerType().put(playerName, PlayerType.OFFLINE);
                        connection.setOnlineMode(false);
                    }
                }
                // This is the shared completion for every admitting path except the two early
                // WAREZ returns, which complete on their own.
                e.completeIntent(bunGateway);
                return;
            }
            // Only a quarantined or firewalled IP reaches this rejection.
            log.debug("Player " + playerName + " (" + ipAddress + ") is in firewall");
            e.setCancelReason(firewallMessage);
            e.setCancelled(true);
            e.getConnection().disconnect(firewallMessage);
            database.addConnection(currentConnection);
            e.completeIntent(bunGateway);
        });
    }

    /**
     * Player event when player connects to the server
     *
     * @param e - connect event
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void loginEvent(LoginEvent e) {
        // As in pre-login, the intent holds the login open until the async task calls
        // completeIntent, which it does on both the rejection path and the normal end.
        e.registerIntent(bunGateway);
        bunGateway.getProxy().getScheduler().runAsync(bunGateway, () -> {
            CacheController cache = bunGateway.getCacheController();
            DatabaseController database = bunGateway.getDatabaseController();
            SecurityController security = bunGateway.getSecurityController();
            LogController log = bunGateway.getLogController();
            PendingConnection connection = e.getConnection();
            // By now the proxy has a UUID for the connection, so the UUID is passed to the lookup
            // and written into the record.
            UUID uuid = connection.getUniqueId();
            String playerName = connection.getName();
            String ipAddress = connection.getAddress().getAddress().toString().replace("/", "");
            PlayerInfo playerInfo;
            RequestPlayerInfoEvent event = bunGateway.getProxy().getPluginManager().callEvent(new RequestPlayerInfoEvent(playerName, uuid));
            if (event.isAccepted()) {
                playerInfo = event.getPlayerInfo();
            } else {
                // The database fallback still looks the record up by name, and the update below
                // replaces the stored UUID with the connection's UUID.
                playerInfo = database.loadPlayerInfo(playerName);
            }
            if (playerInfo == null) {
                // Player is new or another player is old. We don't need too much calculate it
                // because player's nickname is verified at this point
                log.debug("Player " + playerName + " (" + ipAddress + ") isn't in our database yet");
                // Attack mode matters only for names with no record, and returning players skip
                // this block entirely.
                if (security.isUnderAttack()) {
                    // We don't add new players during attack
                    log.debug("Player " + playerName + " (" + ipAddress + ") connected during attack");
                    // While under attack, a recent connection count from the cache above the
                    // configured limit quarantines this IP and refuses the login. Its cache
                    // entries are cleared here because this path never reaches the cleanup at the
                    // end.
                    if (cache.getLatestConnections() > bunGateway.getValue("max_connections_per_20_seconds")) {
                        // If IP is for long time sending new players, we should
                        // add this IP into quarantine
                        log.debug("Player " + playerName + " (" + ipAddress + ") is maybe robot, adding to quarantine");
                        security.addToQuarantine(ipAddress);
                        e.setCancelReason("Suspicious activity");
                        e.setCancelled(true);
                        e.getConnection().disconnect("Suspicious activity");
                        cache.getCheckingOriginal().remove(playerName);
                        cache.getPlayerType().remove(playerName);
                        cache.getCheckingOriginal().remove(playerName);
                        e.completeIntent(bunGateway);
                        return;
                    }
                    // Once the count is back within the limit, attack mode ends here and this
                    // player goes on to be added.
                    log.debug("The attack was disabled");
                    security.setUnderAttack(false);
                } else {
                    // Outside attack mode, crossing either limit only switches attack mode on for
                    // later logins, and this player is still added below. With a new-player limit
                    // of 5, a count of 6 triggers it, and the count is taken before this player is
                    // added to it.
                    if (cache.getNewPlayers() > bunGateway.getValue("max_new_players_per_20_seconds")) {
                        // If new players come rapidly, we should block them during new time
                        log.debug("Protection was enabled because of new players");
                        security.setUnderAttack(true);
                    } else if (cache.getLatestConnections() > bunGateway.getValue("max_connections_per_20_seconds")) {
                        // If common connections come rapidly, we should block them during new time
                        log.debug("Protection was enabled because of number of connections");
                        security.setUnderAttack(true);
                    }
                }
                cache.addNewPlayer(playerName);
                // Id 0 is passed for a new record. The type is whatever pre-login cached for this
                // name, so this step depends on pre-login having run for the same name.
                playerInfo = new PlayerInfo(0, playerName, uuid, true, cache.getPlayerType().get(playerName), ipAddress, new Date(), new Date());
                InsertPlayerInfoEvent insertEvent = bunGateway.getProxy().getPluginManager().callEvent(new InsertPlayerInfoEvent(playerInfo));
                if (!insertEvent.isAccepted()) {
                    database.insertPlayer(playerInfo);
                }
                log.debug("Player " + playerName + " (" + ipAddress + ") was added to cache and database");
            } else {
                // A fresh record replaces the loaded one and keeps only its id, with the remaining
                // values taken from this login.
                playerInfo = new PlayerInfo(playerInfo.getId(), playerName, uuid, true, cache.getPlayerType().get(playerName), ipAddress, new Date(), new Date());
                UpdatePlayerInfoEvent updateEvent = bunGateway.getProxy().getPluginManager().callEvent(new UpdatePlayerInfoEvent(playerInfo));
                if (!updateEvent.isAccepted()) {
                    database.updatePlayer(playerInfo);
                }
                log.debug("Player " + playerName + " (" + ipAddress + ") was updated");
            }
            // Cleanup runs on every admitted login, so the pending check for this name is cleared
            // here. Pre-login reads a leftover entry as a failed online check.
            cache.getCheckingOriginal().remove(playerName);
            cache.getPlayerType().remove(playerName);
            cache.getCheckingOriginal().remove(playerName);
            log.debug("Player " + playerName + " (" + ipAddress + ") was removed from caches");
            e.completeIntent(bunGateway);
        });
    }

}
