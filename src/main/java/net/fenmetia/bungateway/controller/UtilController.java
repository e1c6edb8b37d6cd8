/*
 * Builds the Mojang and web helpers in field initializers, which run after super() has set
 * bunGateway, and passes this controller to each.
 */
package net.fenmetia.bungateway.controller;

import net.fenmetia.bungateway.BunGateway;
import net.fenmetia.bungateway.model.util.MojangUtil;
import net.fenmetia.bungateway.model.util.WebUtil;

public class UtilController extends BaseController {
    private MojangUtil mojangUtil = new MojangUtil(this);
    private WebUtil webUtil = new WebUtil(this);

    public UtilController(BunGateway bunGateway) {
        super(bunGateway);
    }

    public MojangUtil getMojangUtil() {
        return mojangUtil;
    }

    public WebUtil getWebUtil() {
        return webUtil;
    }
}
