/*
 * Starts the plugin. On first run it copies the bundled config.yml into the data folder, then
 * loads it and builds the controllers that other code reaches through this class's getters. If the
 * database settings still hold the literal values checked below, enabling stops after only the log
 * controller exists, and every other controller stays null. The four firewall limits are copied
 * into an int map that getValue reads. The login listener is registered last, so logins are
 * handled only once every controller exists.
 */
package net.fenmetia.bungateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.fenmetia.bungateway.controller.CacheController;
import net.fenmetia.bungateway.controller.DatabaseController;
import net.fenmetia.bungateway.controller.LogController;
import net.fenmetia.bungateway.controller.SecurityController;
import net.fenmetia.bungateway.controller.UtilController;
import net.fenmetia.bungateway.listener.LoginListener;

public class BunGateway extends Plugin {
    private HashMap<String, Integer> configValues = new HashMap<>();
    private CacheController cacheController;
    private DatabaseController databaseController;
    private UtilController utilController;
    private SecurityController securityController;
    private LogController logController;

    @Override
    public void onEnable() {
        if(!this.getDataFolder().exists()) {
            this.getDataFolder().mkdir();
        }

        File configFile = new File(this.getDataFolder(), "config.yml");
        if(!configFile.exists()) {
            // The default is read from the plugin jar. A failed copy is only printed, and enabling
            // carries on to the load below.
            try(InputStream in = this.getResourceAsStream("config.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Configuration config = null;
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        assert config != null;

        // Created before the credential check so that check can log why enabling stopped.
        logController = new LogController(this);

        // Returning here leaves the cache, database, util and security controllers null, which
        // onDisable detects through databaseController.
        if(config.getString("database.name").equals("minecraft") && config.getString("database.pass").equals("password")) {
            logController.log("Database is not configured, check your /plugins/BunGateway/config.yml!", true);
            logController.log("Plugin disabled!", false);
            return;
        }

        HashMap<String, String> databaseCredentials = new HashMap<>();
        databaseCredentials.put("host", config.getString("database.host"));
        // The port is turned into text so all credentials fit one String map.
        databaseCredentials.put("port", config.getInt("database.port") + "");
        databaseCredentials.put("name", config.getString("database.name"));
        databaseCredentials.put("user", config.getString("database.user"));
        databaseCredentials.put("pass", config.getString("database.pass"));

        // The security controller's repeating task reaches the cache controller and limits through
        // this plugin, and the database controller connects and creates its tables inside its
        // constructor.
        cacheController = new CacheController(this);
        databaseController = new DatabaseController(this, databaseCredentials);
        utilController = new UtilController(this);
        securityController = new SecurityController(this);

        // Keys drop the firewall. prefix and are read back through getValue.
        configValues.put("max_connections_per_hour", config.getInt("firewall.max_connections_per_hour"));
        configValues.put("delay_between_connections", config.getInt("firewall.delay_between_connections"));
        configValues.put("max_new_players_per_20_seconds", config.getInt("firewall.max_new_players_per_20_seconds"));
        configValues.put("max_connections_per_20_seconds", config.getInt("firewall.max_connections_per_20_seconds"));

        // The listener gets this plugin so it can reach the controllers and limits built above.
        this.getProxy().getPluginManager().registerListener(this, new LoginListener(this));

        logController.log("&aPlugin successfully enabled and connected to database!", false);
    }

    @Override
    public void onDisable() {
        // Nothing to disconnect when enabling stopped before the database was set up
        if(databaseController == null) {
            return;
        }
        databaseController.failSafe();
        databaseController.disconnect();
        logController.log("&6Plugin successfully disabled and disconnected from database!", false);
    }

    public DatabaseController getDatabaseController() {
        return databaseController;
    }

    public UtilController getUtilController() {
        return utilController;
    }

    /**
     * A key never stored reads as 0, for example any name other than the four put in onEnable.
     */
    public int getValue(String key) {
        return configValues.getOrDefault(key, 0);
    }

    public SecurityController getSecurityController() {
        return securityController;
    }

    public CacheController getCacheController() {
        return cacheController;
    }

    public LogController getLogController() {
        return logController;
    }
}
