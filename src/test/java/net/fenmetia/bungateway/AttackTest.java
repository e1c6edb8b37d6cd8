/*
 * Drives one StandInProxy, limited to 3 new players and 5 connections per 20 seconds, through two
 * bursts of offline logins. During an attack, joins are kicked as suspicious, but nothing is
 * written until the cached connections expire and the next new player arrives. At that point one
 * minecraft_attack row appears, along with firewall rows tied to it. The sleeps rely on the
 * cache's per-second expiry task and the 20-second window, so the test runs for about 47 seconds.
 */
package net.fenmetia.bungateway;

import static net.fenmetia.bungateway.TestProxy.join;
import static net.fenmetia.bungateway.TestProxy.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInProxy;

/** More than 3 new players, or 5 connections, within 20 s put the proxy under attack */
class AttackTest {
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // Arguments: per-hour limit 100, reconnect delay 0 s, 3 new players and 5 connections per
        // 20 s.
        proxy = TestProxy.start(100, 0, 3, 5);
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    void attackQuarantinesNewPlayersAndEndsWithFirewallRecords() throws Exception {
        for (int i = 1; i <= 4; i++) {
            assertEquals("Bot" + i + " joined in offline mode", join(proxy, "Bot" + i, "10.3.0." + i));
        }
        // New players must outlast a pass of the per-second cache task
        Thread.sleep(1200);
        // After the pause one more new player still joins and the next is kicked, while no attack
        // row exists yet.
        assertEquals("Bot5 joined in offline mode", join(proxy, "Bot5", "10.3.0.5"));
        assertEquals("Bot6 kicked: Suspicious activity", join(proxy, "Bot6", "10.3.0.6"));
        assertEquals(List.of(), sql("SELECT id FROM minecraft_attack"));

        // Once the cached connections have expired, the next new player ends the attack
        Thread.sleep(23000);
        assertEquals("Late joined in offline mode", join(proxy, "Late", "10.3.0.7"));
        // One attack row counting its single quarantined IP; the JOIN's attack_id comparison
        // yields 1, tying the firewall row to it.
        assertEquals(List.of("1"), sql("SELECT total_ip_count FROM minecraft_attack"));
        assertEquals(List.of("10.3.0.6,Suspicious activity,1"), sql("SELECT f.ip, f.reason, f.attack_id = a.id FROM minecraft_firewall f JOIN minecraft_attack a"));
        // The firewalled IP is now refused with the firewall message rather than the
        // suspicious-activity one.
        assertTrue(join(proxy, "Bot6", "10.3.0.6").startsWith("Bot6 kicked: It looks you are a robot"));

        // A second attack counts and firewalls only its own quarantined IPs
        for (int i = 8; i <= 11; i++) {
            assertEquals("Bot" + i + " joined in offline mode", join(proxy, "Bot" + i, "10.3.0." + i));
        }
        // Without the earlier 1.2 s pause, the fifth join of this burst is already kicked.
        assertEquals("Bot12 kicked: Suspicious activity", join(proxy, "Bot12", "10.3.0.12"));
        Thread.sleep(23000);
        assertEquals("Last joined in offline mode", join(proxy, "Last", "10.3.0.13"));
        // Each attack counts 1 IP and the new firewall row points to attack 2, so nothing carries
        // over from the first attack.
        assertEquals(List.of("1", "1"), sql("SELECT total_ip_count FROM minecraft_attack ORDER BY id"));
        assertEquals(List.of("10.3.0.6,1", "10.3.0.12,2"), sql("SELECT ip, attack_id FROM minecraft_firewall ORDER BY id"));
    }
}
