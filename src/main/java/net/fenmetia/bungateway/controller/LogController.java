package net.fenmetia.bungateway.controller;

import net.md_5.bungee.api.ChatColor;
import net.fenmetia.bungateway.BunGateway;

public class LogController extends BaseController {
    public LogController(BunGateway bunGateway) {
        super(bunGateway);
    }

    /**
     * Discards its message.
     */
    public void debug(String message) {
    }

    /**
     * Everything is logged at info level. Errors differ only by red text instead of white after
     * the yellow [LOG] prefix.
     */
    public void log(String message, boolean isError) {
        bunGateway.getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[LOG] " + (isError ? "&c" : "&f") + message));
    }
}
