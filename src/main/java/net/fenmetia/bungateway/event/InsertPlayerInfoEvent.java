/*
 * Carries a newly built player record through the proxy's event bus so that another plugin can
 * store it in place of the built-in database. The login listener inserts into its own database
 * only when no handler has called setAccepted(true).
 */
package net.fenmetia.bungateway.event;

import net.md_5.bungee.api.plugin.Event;
import net.fenmetia.bungateway.model.player.PlayerInfo;

public class InsertPlayerInfoEvent extends Event {


    /**
     * Player storage
     **/
    private PlayerInfo playerInfo;

    /**
     * Set this event as processed
     **/
    private boolean accepted;

    /**
     * InsertPlayerInfoEvent declaration
     *
     * @param playerInfo - target player info
     */
    public InsertPlayerInfoEvent(PlayerInfo playerInfo) {
        // Starts false, so the insert falls to the built-in database unless a handler claims the
        // record by setting this to true.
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
     * Check if this event was processed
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
