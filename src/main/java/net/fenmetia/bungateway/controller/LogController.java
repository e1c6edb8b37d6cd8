package net.fenmetia.bungateway.controller;

import net.md_5.bungee.api.ChatColor;
import net.fenmetia.bungateway.BunGateway;

public class LogController extends BaseController {
    public LogController(BunGateway bunGateway) {
        super(bunGateway);
    }

    /**
     * Decisions on each player, logged like log's messages but behind a grey [DEBUG] prefix.
     */
    public void debug(String message) {
        bunGateway.getLogger().info(ChatColor.translateAlternateColorCodes('&', "&7[DEBUG] " + message));
    }

    /**
     * Everything is logged at info level. Errors differ only by red text instead of white after
     * the yellow [LOG] prefix.
     */
    public void log(String message, boolean isError) {
        bunGateway.getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[LOG] " + (isError ? "&c" : "&f") + message));
    }
}
