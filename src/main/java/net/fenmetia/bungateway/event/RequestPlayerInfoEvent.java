/*
 * Asks other plugins to look up a player record by name and, when one is known, by UUID, before
 * the listener reads its own database. A handler that answers should call setPlayerInfo and
 * setAccepted(true). The listener uses getPlayerInfo only when accepted is true and otherwise
 * loads the record itself.
 */
package net.fenmetia.bungateway.event;

import java.util.UUID;

import jline.internal.Nullable;

import net.md_5.bungee.api.plugin.Event;
import net.fenmetia.bungateway.model.player.PlayerInfo;

public class RequestPlayerInfoEvent extends Event {

    /**
     * Player name
     **/
    private final String name;

    /**
     * Player UUID
     **/
    private final UUID uuid;

    /**
     * Player info
     **/
    private PlayerInfo playerInfo;

    /**
     * Set this event as processed
     **/
    private boolean accepted;

    /**
     * RequestPlayerInfoEvent declaration
     *
     * @param name - player name
     * @param uuid - player uuid
     */
    public RequestPlayerInfoEvent(String name, @Nullable UUID uuid) {
        // The UUID may be null: pre-login sends null because the proxy has no UUID yet, while
        // login and disconnect send a real one.
        this.accepted = false;
        this.name = name;
        this.uuid = uuid;
        // No record is set at the start, so an accepted event that never got setPlayerInfo hands
        // its caller null, and the caller treats that as an unknown player.
        this.playerInfo = null;
    }

    /**
     * Get player name
     *
     * @return player name
     */
    public String getName() {
        return name;
    }

    /**
     * Get player uuid
     *
     * @return player uuid
     */
    public UUID getUuid() {
        return uuid;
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
     * Set player info as result
     *
     * @param playerInfo - target player info
     */
    public void setPlayerInfo(PlayerInfo playerInfo) {
        // A handler should call this before accepting, because callers read the record only after
        // checking isAccepted.
        this.playerInfo = playerInfo;
    }

    /**
     * Set this event as processed
     *
     * @param accepted - true, to set event as ready to process
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Check if this event was processed
     *
     * @return true, if event was processed
     */
    public boolean isAccepted() {
        return accepted;
    }
}
