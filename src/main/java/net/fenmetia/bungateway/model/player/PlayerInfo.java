/*
 * Holds one stored player: row id, name, UUID, online flag, verification type, last IP and two
 * timestamps; only the online flag can change after construction. PluginEventsTest builds one by
 * hand, with id 4242 and type WAREZ, to answer a RequestPlayerInfoEvent in place of a database
 * row.
 */
package net.fenmetia.bungateway.model.player;

import java.util.Date;
import java.util.UUID;

/**
 * One row of minecraft_player_info.
 */
public class PlayerInfo {
    private int id;
    private String name;
    private UUID uuid;
    private boolean online;
    private PlayerType type;
    private String ip;
    private Date updatedAt;
    private Date createdAt;

    public PlayerInfo(int id, String name, UUID uuid, boolean online, PlayerType type, String ip, Date updatedAt, Date createdAt) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
        this.online = online;
        this.type = type;
        this.ip = ip;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerType getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }
}
