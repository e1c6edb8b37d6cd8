/*
 * Runs one StandInProxy allowing at most 2 connections per hour with a 60-second reconnect delay;
 * its 20-second limits are set high enough to stay out of the way. It checks the pre-login
 * refusals (firewalled IP, old protocol, per-hour limit, reconnect delay), the player rows written
 * on login and quit, the cache's expiry, and that logins still pass once the plugin's database
 * connection is killed. The tests share one proxy and database, so each uses its own IPs and
 * names. The connection-killing test is ordered last so the lost connection cannot affect the
 * others.
 */
package net.fenmetia.bungateway;

import static net.fenmetia.bungateway.TestProxy.join;
import static net.fenmetia.bungateway.TestProxy.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fenmetia.bungateway.controller.CacheController;
import net.fenmetia.bungateway.model.connection.ConnectionStorage;
import net.md_5.bungee.api.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandInProxy;

/** Pre-login refusals, login records, disconnects and the cache's expiry */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionGateTest {
    /**
     * Only the start of the kick message, so tests match it with startsWith.
     */
    static final String FIREWALLED = "kicked: It looks you are a robot";
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // Per-hour limit 2, reconnect delay 60 s, 100 new players and 100 connections per 20 s.
        proxy = TestProxy.start(2, 60, 100, 100);
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    void refusalsAreKickedAndRecordedOnce() throws Exception {
        // The row is inserted after the plugin started and still refuses the IP, so the check sees
        // rows added while it runs.
        sql("INSERT INTO minecraft_firewall (ip, reason) VALUES ('10.1.0.1', 'test')");
        assertTrue(join(proxy, "Walled", "10.1.0.1").startsWith("Walled " + FIREWALLED));

        // Protocol 46 is refused with the version message while 47 joins, so 47 is the lowest
        // version let through.
        assertTrue(proxy.join("Ancient", "10.1.0.2", 46, false).startsWith("Ancient kicked: We are always on newest minecraft version."));
        assertEquals("Eight joined in offline mode", proxy.join("Eight", "10.1.0.5", 47, false));

        // With two rows already stored for this IP the next join passes, the one after is refused,
        // and the firewall reason names the limit of 2.
        sql("INSERT INTO minecraft_connection (name, ip, success) VALUES ('Busy', '10.1.0.3', 1), ('Busy', '10.1.0.3', 1)");
        assertEquals("Busy joined in offline mode", join(proxy, "Busy", "10.1.0.3"));
        assertTrue(join(proxy, "Busy", "10.1.0.3").startsWith("Busy " + FIREWALLED));
        assertEquals(List.of("More than 2 connections per hour"), sql("SELECT reason FROM minecraft_firewall WHERE ip = '10.1.0.3'"));

        assertEquals("Quick joined in offline mode", join(proxy, "Quick", "10.1.0.4"));
        // Another name from the same IP within 60 s hits the reconnect delay; the remaining time
        // shows as 59 or 60 depending on whether a second boundary has passed.
        assertTrue(join(proxy, "Quicker", "10.1.0.4").matches("Quicker kicked: Reconnect is not allowed, please wait (59|60) seconds .*"));

        // Each refusal above is stored once as an unsuccessful connection, in the order it
        // happened; joins that passed are absent.
        assertEquals(List.of("10.1.0.1", "10.1.0.2", "10.1.0.3", "10.1.0.4"), sql("SELECT ip FROM minecraft_connection WHERE success = 0 ORDER BY id"));
        assertTrue(TestProxy.log.contains("[BunGateway] [DEBUG] Player Quicker (10.1.0.4) has connected during reconnect delay"));
    }

    @Test
    void loginStoresNewPlayersAndUpdatesKnownOnes() throws Exception {
        // Offline players get the name-based UUID of "OfflinePlayer:" plus the name, computed here
        // the same way to compare.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
        assertEquals("Alex joined in offline mode", join(proxy, "Alex", "10.2.0.1"));
        assertEquals(List.of("Alex," + uuid + ",offline,10.2.0.1,1,0"), sql("SELECT name, uuid, type, ip, is_online, is_logged FROM minecraft_player_info WHERE name = 'Alex'"));

        // Clearing is_online and backdating updated_at lets the next login show that it updates
        // the existing row.
        sql("UPDATE minecraft_player_info SET is_online = 0, updated_at = '2020-01-01' WHERE name = 'Alex'");
        assertEquals("Alex joined in offline mode", join(proxy, "Alex", "10.2.0.2"));
        // The same row now holds the new IP, is_online 1 and today's updated_at; the comparison
        // yields 1.
        assertEquals(List.of("10.2.0.2,1,1"), sql("SELECT ip, is_online, updated_at = CURDATE() FROM minecraft_player_info WHERE name = 'Alex'"));
    }

    @Test
    void quitMarksThePlayerOfflineAndLoggedOut() throws Exception {
        join(proxy, "Bea", "10.2.0.3");
        // is_logged is set by hand so the quit can be seen clearing it.
        sql("UPDATE minecraft_player_info SET is_logged = 1 WHERE name = 'Bea'");
        assertEquals("Bea left", proxy.quit("Bea"));
        assertEquals(List.of("0,0"), sql("SELECT is_online, is_logged FROM minecraft_player_info WHERE name = 'Bea'"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void failedReadsLetPlayersInOnceTheConnectionIsLost() throws Exception {
        // Kills the first listed connection to the test database other than the query's own, here
        // the plugin's.
        sql("KILL ?", sql("SELECT id FROM information_schema.processlist WHERE db = ? AND id <> CONNECTION_ID()", TestProxy.DATABASE).get(0));
        // With its connection gone the plugin's reads fail, and the player is let in regardless.
        assertEquals("Dan joined in offline mode", join(proxy, "Dan", "10.2.0.9"));
    }

    @Test
    void cacheTaskExpiresOldEntriesOnly() throws Exception {
        Plugin plugin = proxy.getPluginManager().getPlugin("BunGateway");
        // Aging is loaded through inPlugin so that CacheController and ConnectionStorage resolve
        // to the plugin's own classes; a class from the test's loader would not match them.
        TestProxy.<Consumer<Plugin>>inPlugin(Aging.class, plugin).accept(plugin);
    }

    /** Runs in the plug-in's class space: ages entries past their limits, and others not yet */
    public static class Aging implements Consumer<Plugin> {
        @Override
        @SuppressWarnings("unchecked")
        public void accept(Plugin plugin) {
            try {
                CacheController cache = ((BunGateway) plugin).getCacheController();
                // These two maps have no getters and are reached by field name, so renaming either
                // field breaks the test.
                Field originals = CacheController.class.getDeclaredField("originalPlayers");
                Field newPlayers = CacheController.class.getDeclaredField("newPlayers");
                originals.setAccessible(true);
                newPlayers.setAccessible(true);
                long now = System.currentTimeMillis();
                // Each pair straddles a limit: last-connect entries at 310 s and 290 s around 300
                // s, original-player marks at 910 s and 890 s around 900 s, connections and new
                // players at 25 s and 15 s around 20 s.
                cache.getLastIpConnect().put("10.9.0.1", new Date(now - 310000));
                cache.getLastIpConnect().put("10.9.0.2", new Date(now - 290000));
                ((Map<String, Date>) originals.get(cache)).put("OldMark", new Date(now - 910000));
                ((Map<String, Date>) originals.get(cache)).put("NewMark", new Date(now - 890000));
                cache.addConnection(new ConnectionStorage("10.9.0.3", "Old", new Date(now - 25000), true));
                cache.addConnection(new ConnectionStorage("10.9.0.4", "New", new Date(now - 15000), true));
                ((Map<String, Date>) newPlayers.get(cache)).put("OldNew", new Date(now - 25000));
                ((Map<String, Date>) newPlayers.get(cache)).put("NewNew", new Date(now - 15000));
                // 2.5 s allows at least two passes of the per-second task while the younger
                // entries stay inside their limits (15 s + 2.5 s < 20 s).
                Thread.sleep(2500);

                assertFalse(cache.getLastIpConnect().containsKey("10.9.0.1"));
                assertTrue(cache.getLastIpConnect().containsKey("10.9.0.2"));
                assertFalse(cache.isOriginalPlayer("OldMark"));
                assertTrue(cache.isOriginalPlayer("NewMark"));
                assertFalse(cache.getIpConnect().containsKey("10.9.0.3"));
                assertTrue(cache.getIpConnect().containsKey("10.9.0.4"));
                assertFalse(((Map<String, Date>) newPlayers.get(cache)).containsKey("OldNew"));
                assertTrue(((Map<String, Date>) newPlayers.get(cache)).containsKey("NewNew"));
            } catch (ReflectiveOperationException | InterruptedException e) {
                // Checked exceptions are wrapped because Consumer.accept cannot throw them, so a
                // reflection failure still fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
