/*
 * Decides paid or not by appending the name to the profile URL and asking WebUtil for the body.
 * The URL is read once per instance from the system property, which the tests point at a local
 * server.
 */
package net.fenmetia.bungateway.model.util;

import net.fenmetia.bungateway.controller.UtilController;

/**
 * Asks Mojang's profile look-up whether a name belongs to a paid account. The system property
 * bungateway.mojang.url points the look-up at another address.
 */
public class MojangUtil {
    private UtilController utilController;
    private String profileUrl = System.getProperty("bungateway.mojang.url", "https://api.mojang.com/users/profiles/minecraft/");

    public MojangUtil(UtilController utilController) {
        this.utilController = utilController;
    }

    /**
     * True only when the look-up answers with a profile; false when the name is unknown or the
     * look-up fails.
     */
    public boolean hasPaid(String name) {
        String profile = utilController.getWebUtil().get(profileUrl + name);
        // Null covers both a non-200 answer and a failed request; PremiumTest stops the server and
        // sees a paid name join offline.
        return profile != null && profile.contains("\"id\"");
    }
}
