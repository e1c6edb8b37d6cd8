/*
 * Shows that another plugin's listener can take over BunGateway's storage through its events.
 * OtherPlugin is loaded into the plugin's class space and registered between load and enable, so
 * it already listens when the plugin connects. It replaces the configured database name, answers
 * the player look-up for Ghost itself, and uses setAccepted to claim the insert, update and logout
 * events for names starting with Taken. The tests then check that the database holds only what was
 * not taken over.
 */
package net.fenmetia.bungateway;

import static net.fenmetia.bungateway.TestProxy.join;
import static net.fenmetia.bungateway.TestProxy.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fenmetia.bungateway.event.DatabaseConnectEvent;
import net.fenmetia.bungateway.event.InsertPlayerInfoEvent;
import net.fenmetia.bungateway.event.PlayerLogoutEvent;
import net.fenmetia.bungateway.event.RequestPlayerInfoEvent;
import net.fenmetia.bungateway.event.UpdatePlayerInfoEvent;
import net.fenmetia.bungateway.model.player.PlayerInfo;
import net.fenmetia.bungateway.model.player.PlayerType;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInProxy;

/** Another plug-in's listener, registered before BunGateway enables, takes its events over */
class PluginEventsTest {
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // The config names not_this_database; only the listener's setName lets enable reach the
        // test database.
        proxy = TestProxy.proxy(TestProxy.folder("not_this_database", 100, 0, 100, 100));
        // Registering after load but before enable lets the listener see the DatabaseConnectEvent
        // raised while the plugin enables.
        proxy.load();
        Plugin plugin = proxy.getPluginManager().getPlugin("BunGateway");
        TestProxy.<Consumer<Plugin>>inPlugin(OtherPlugin.class, plugin).accept(plugin);
        proxy.enable();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    void connectEventChangesTheDatabase() throws Exception {
        assertTrue(TestProxy.log.contains("[BunGateway] [LOG] Plugin successfully enabled and connected to database!"));
        assertEquals(4, sql("SHOW TABLES").size());
    }

    @Test
    void requestedPlayerInfoReplacesTheDatabases() throws Exception {
        TestProxy.accounts("Ghost");
        // Ghost has a paid account but joins offline, because the supplied PlayerInfo says WAREZ
        // with the same IP 10.5.0.1.
        assertEquals("Ghost joined in offline mode", join(proxy, "Ghost", "10.5.0.1"));
        assertEquals("Ghost left", proxy.quit("Ghost"));
        // No row is written for Ghost, and the quit for a player whose info came from the event
        // raises no dispatch error.
        assertEquals(List.of(), sql("SELECT id FROM minecraft_player_info WHERE name = 'Ghost'"));
        assertFalse(TestProxy.log.stream().anyMatch(line -> line.startsWith("Error dispatching event")));
    }

    @Test
    void acceptedStorageEventsLeaveThePlayerTableAlone() throws Exception {
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:TakenKnown".getBytes()).toString();
        sql("INSERT INTO minecraft_player_info (name, uuid, ip, is_online, is_logged) VALUES ('TakenKnown', ?, '10.6.0.1', 1, 1)", uuid);
        join(proxy, "TakenKnown", "10.6.0.2");
        proxy.quit("TakenKnown");
        join(proxy, "TakenNew", "10.6.0.3");
        join(proxy, "Plain", "10.6.0.4");
        // TakenNew's accepted insert writes no row, while Plain, refused by every listener, is
        // stored normally with is_logged 0.
        assertEquals(List.of("TakenKnown,10.6.0.1,1,1", "Plain,10.6.0.4,1,0"), sql("SELECT name, ip, is_online, is_logged FROM minecraft_player_info ORDER BY id"));
    }

    /** Runs in the plug-in's class space, as another plug-in's listener */
    public static class OtherPlugin implements Consumer<Plugin>, Listener {
        @Override
        public void accept(Plugin plugin) {
            // Registered under BunGateway's own Plugin instance, since the test has no plugin of
            // its own.
            plugin.getProxy().getPluginManager().registerListener(plugin, this);
        }

        @EventHandler
        public void onConnect(DatabaseConnectEvent e) {
            e.setName(TestProxy.DATABASE);
        }

        @EventHandler
        public void onRequest(RequestPlayerInfoEvent e) {
            // Only Ghost is answered; for any other name the event stays unaccepted.
            if (e.getName().equals("Ghost")) {
                e.setPlayerInfo(new PlayerInfo(4242, "Ghost", e.getUuid(), false, PlayerType.WAREZ, "10.5.0.1", new Date(), new Date()));
                e.setAccepted(true);
            }
        }

        @EventHandler
        public void onInsert(InsertPlayerInfoEvent e) {
            // Accepted only for names starting with Taken; the table shows the plugin then leaves
            // those rows alone.
            e.setAccepted(e.getPlayerInfo().getName().startsWith("Taken"));
        }

        @EventHandler
        public void onUpdate(UpdatePlayerInfoEvent e) {
            e.setAccepted(e.getPlayerInfo().getName().startsWith("Taken"));
        }

        @EventHandler
        public void onLogout(PlayerLogoutEvent e) {
            e.setAccepted(e.getPlayerInfo().getName().startsWith("Taken"));
        }
    }
}
