/*
 * Launches the StandInProxy in a separate JVM inside a prepared folder, types console commands
 * into its stdin, then checks what it printed and what the database holds. The first test starts
 * without a config.yml: the plugin should write its default config, disable itself, let players
 * join and create no tables. The second starts twice against a configured database. It expects the
 * tables to be created, the reconnect delay enforced and every player marked offline and logged
 * out on shutdown.
 */
package net.fenmetia.bungateway;

import static net.fenmetia.bungateway.TestProxy.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts and stops, with the stand-in run as its own process, as an owner runs it */
class LifecycleTest {
    /** Types the input into the stand-in proxy running in folder and returns what it printed */
    static String run(File folder, String input) throws Exception {
        // Reuses this JVM's java binary and classpath and passes on the look-up URL property that
        // folder set, so the child reaches the same Mojang server.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dbungateway.mojang.url=" + System.getProperty("bungateway.mojang.url"),
                "-cp", System.getProperty("java.class.path"), "standin.StandInProxy")
                .directory(folder).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes());
        // Closing stdin ends the input after the commands; the final end command shuts the proxy
        // down.
        process.getOutputStream().close();
        // All output is read before waitFor so the child cannot block on a full pipe; stderr is
        // merged in by redirectErrorStream.
        String output = new String(process.getInputStream().readAllBytes());
        // Fails if the process has not exited within 60 s.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void firstStartWritesTheShippedConfigAndLeavesPlayersAlone() throws Exception {
        // null means no config.yml is written, so the limits are unused.
        File folder = TestProxy.folder(null, 0, 0, 0, 0);
        String output = run(folder, "join Alex 10.0.0.1\nend\n");

        assertTrue(output.contains("Database is not configured, check your /plugins/BunGateway/config.yml!"), output);
        assertTrue(output.contains("Plugin disabled!"), output);
        assertTrue(output.contains("Alex joined in offline mode"), output);
        assertFalse(output.contains("[DEBUG]"), output);
        assertTrue(Files.readString(folder.toPath().resolve("plugins/BunGateway/config.yml")).contains("name: minecraft"));
        // folder recreated the database empty, and the unconfigured plugin created no tables in
        // it.
        assertEquals(List.of(), sql("SHOW TABLES"));
    }

    @Test
    void configuredStartsEnableAndStopMarksEveryPlayerOffline() throws Exception {
        // Per-hour limit 30, reconnect delay 60 s, 10 new players and 20 connections per 20 s.
        File folder = TestProxy.folder(TestProxy.DATABASE, 30, 60, 10, 20);
        // Cid reuses Alex's IP within 60 s and is refused, so only Alex and Bea get rows.
        String output = run(folder, "join Alex 10.0.0.1\njoin Bea 10.0.0.2\njoin Cid 10.0.0.1\nend\n");

        assertTrue(output.contains("Plugin successfully enabled and connected to database!"), output);
        assertEquals(List.of("minecraft_attack", "minecraft_connection", "minecraft_firewall", "minecraft_player_info"), sql("SHOW TABLES"));
        assertTrue(output.matches("(?s).*Cid kicked: Reconnect is not allowed, please wait (59|60) seconds.*"), output);
        assertTrue(output.contains("Plugin successfully disabled and disconnected from database!"), output);
        assertEquals(List.of("Alex,0,0", "Bea,0,0"), sql("SELECT name, is_online, is_logged FROM minecraft_player_info ORDER BY name"));

        // A second run on the same folder and existing tables enables again and admits Alex from
        // the same IP, so the reconnect delay did not outlive the first process.
        output = run(folder, "join Alex 10.0.0.1\nend\n");
        assertTrue(output.contains("Plugin successfully enabled and connected to database!"), output);
        assertTrue(output.contains("Alex joined in offline mode"), output);
    }
}
