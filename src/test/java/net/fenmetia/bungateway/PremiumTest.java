/*
 * Checks how a join is put in online or offline mode, based on the account list served by
 * MojangStandIn (written via accounts) and on the type stored for the player. Calling proxy.join
 * with the last argument true makes a paid name fail with "Failed to verify username!". The failed
 * look-up test runs last because it stops the server.
 */
package net.fenmetia.bungateway;

import static net.fenmetia.bungateway.TestProxy.accounts;
import static net.fenmetia.bungateway.TestProxy.join;
import static net.fenmetia.bungateway.TestProxy.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandInProxy;

/** Online or offline mode, from the Mojang stand-in's accounts and the stored player types */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PremiumTest {
    /**
     * Suffix of the kick a paid name gets when its online-mode login fails verification.
     */
    static final String UNVERIFIED = " kicked: Failed to verify username!";
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = TestProxy.start(100, 0, 100, 100);
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    static String type(String name) throws Exception {
        // Stored type of the first matching row; throws IndexOutOfBoundsException when the player
        // has no row.
        return sql("SELECT type FROM minecraft_player_info WHERE name = ?", name).get(0);
    }

    @Test
    void nameWithoutAccountJoinsOffline() throws Exception {
        assertEquals("Nobody joined in offline mode", join(proxy, "Nobody", "10.4.0.1"));
        assertEquals("offline", type("Nobody"));
    }

    @Test
    void newPaidNameJoinsOnlineAndStaysOnlineOnceKnown() throws Exception {
        accounts("Paid1");
        // A new name with an account joins in online mode, is stored as online, and joins online
        // again.
        assertEquals("Paid1 joined in online mode", join(proxy, "Paid1", "10.4.0.2"));
        assertEquals("online", type("Paid1"));
        assertEquals("Paid1 joined in online mode", join(proxy, "Paid1", "10.4.0.2"));
    }

    @Test
    void crackedClientOfPaidNameBecomesWarezAndIsCheckedAgainFromAnotherIp() throws Exception {
        accounts("Paid2");
        // The failed verification is kicked, the next join from the same IP is let in offline, and
        // the player is stored as warez.
        assertEquals("Paid2" + UNVERIFIED, proxy.join("Paid2", "10.4.0.3", StandInProxy.CURRENT_PROTOCOL, true));
        assertEquals("Paid2 joined in offline mode", join(proxy, "Paid2", "10.4.0.3"));
        assertEquals("warez", type("Paid2"));

        assertEquals("Paid2 joined in offline mode", join(proxy, "Paid2", "10.4.0.3"));
        assertTrue(TestProxy.log.contains("[BunGateway] [DEBUG] Player Paid2 (10.4.0.3) is WAREZ with same IP as always"));
        assertEquals("Paid2 joined in online mode", join(proxy, "Paid2", "10.4.0.4"));
    }

    @Test
    void knownOfflinePlayerWhoseNameGotAnAccountIsCheckedAgain() throws Exception {
        accounts();
        // Stored as offline while no account exists; once one appears, the same player and IP are
        // sent through online mode, fail, and then join offline.
        assertEquals("Paid3 joined in offline mode", join(proxy, "Paid3", "10.4.0.5"));
        accounts("Paid3");
        assertEquals("Paid3" + UNVERIFIED, proxy.join("Paid3", "10.4.0.5", StandInProxy.CURRENT_PROTOCOL, true));
        assertEquals("Paid3 joined in offline mode", join(proxy, "Paid3", "10.4.0.5"));
    }

    @Test
    void paidNameIsRememberedWithoutAnotherLookUp() throws Exception {
        accounts("Paid4");
        assertEquals("Paid4 joined in online mode", join(proxy, "Paid4", "10.4.0.6"));
        accounts();
        // The account list is emptied, yet Paid4 still joins online, so the stored online type is
        // used without a new look-up.
        assertEquals("Paid4 joined in online mode", join(proxy, "Paid4", "10.4.0.6"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void failedLookUpCountsAsUnpaid() throws Exception {
        accounts("Paid5");
        // stop(0) shuts the HttpServer at once; the look-up then fails and the paid name joins
        // offline.
        TestProxy.mojang.stop(0);
        assertEquals("Paid5 joined in offline mode", join(proxy, "Paid5", "10.4.0.7"));
    }
}
