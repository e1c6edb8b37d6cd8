/*
 * The type column stores these in lower case: online, warez, offline.
 */
package net.fenmetia.bungateway.model.player;

/**
 * How a player's name was verified: ONLINE passed Mojang's session check, WAREZ owns a paid name
 * but failed that check, OFFLINE has a name Mojang does not know.
 */
public enum PlayerType {
    ONLINE,
    WAREZ,
    OFFLINE
}
