/*
 * Gives each controller subclass the plugin instance it was built with.
 */
package net.fenmetia.bungateway.controller;

import net.fenmetia.bungateway.BunGateway;

public abstract class BaseController {
    public BunGateway bunGateway;

    public BaseController(BunGateway bunGateway) {
        this.bunGateway = bunGateway;
    }
}
