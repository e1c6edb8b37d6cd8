/*
 * Gives every listener the plugin instance, through which the handlers reach the proxy, its event
 * bus, its scheduler and the plugin's controllers.
 */
package net.fenmetia.bungateway.listener;

import net.md_5.bungee.api.plugin.Listener;
import net.fenmetia.bungateway.BunGateway;

public abstract class BaseListener implements Listener {


    /**
     * Public plugin instance
     **/
    public BunGateway bunGateway;

    /**
     * BaseListener declaration
     *
     * @param bunGateway - plugin instance
     */
    public BaseListener(BunGateway bunGateway) {
        this.bunGateway = bunGateway;
    }

}
