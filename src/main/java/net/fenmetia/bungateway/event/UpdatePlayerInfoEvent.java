/*
 * Carries the refreshed record of a returning player at login so that another plugin can persist
 * it. The listener calls its own database update only when no handler has set accepted to true.
 */
package net.fenmetia.bungateway.event;

import net.md_5.bungee.api.plugin.Event;
import net.fenmetia.bungateway.model.player.PlayerInfo;

public class UpdatePlayerInfoEvent extends Event {

    /**
     * Player storage
     **/
    private PlayerInfo playerInfo;

    /**
     * Set this event as processed
     **/
    private boolean accepted;

    /**
     * UpdatePlayerInfoEvent declaration
     *
     * @param playerInfo - target player info
     */
    public UpdatePlayerInfoEvent(PlayerInfo playerInfo) {
        // Accepted defaults to false here, which leaves the update to the built-in database unless
        // a handler claims it.
        this.accepted = false;
        this.playerInfo = playerInfo;
    }

    /**
     * Get player info
     *
     * @return player info
     */
    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /**
     * Get if this event was processed
     *
     * @return true, if event was processed
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Set this event as processed
     *
     * @param accepted - true, to set event as ready to process
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

}
