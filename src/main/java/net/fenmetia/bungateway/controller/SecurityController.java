package net.fenmetia.bungateway.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fenmetia.bungateway.BunGateway;

/**
 * Tracks whether an attack is in progress and which IPs were quarantined during it.
 */
public class SecurityController extends BaseController {
    private boolean isUnderAttack = false;
    private List<String> quarantine = new ArrayList<>();
    private Date attackStarted;

    public SecurityController(BunGateway bunGateway) {
        super(bunGateway);

        // Every 15 seconds, an attack ends once the cached connection total is at or below
        // max_connections_per_20_seconds.
        bunGateway.getProxy().getScheduler().schedule(bunGateway, () -> {
            if(isUnderAttack && bunGateway.getCacheController().getLatestConnections() <= bunGateway.getValue("max_connections_per_20_seconds")) {
                setUnderAttack(false);
            }
        }, 0L, 15L, TimeUnit.SECONDS);
    }

    public boolean isUnderAttack() {
        return isUnderAttack;
    }

    /**
     * Ending an attack records it with the quarantine size, then firewalls every quarantined IP
     * under that attack id and empties the quarantine. Starting one stamps the start time used by
     * that record.
     */
    public void setUnderAttack(boolean underAttack) {
        isUnderAttack = underAttack;

        // Attack ended!
        if(!underAttack) {
            int attackId = bunGateway.getDatabaseController().insertAttack(quarantine.size(), attackStarted);
            for (String ipAddress : quarantine) {
                bunGateway.getDatabaseController().insertFirewallRecord(ipAddress, "Suspicious activity", attackId);
            }
            quarantine.clear();
        } else {
            // Attack started!
            attackStarted = new Date();
        }
    }

    public void addToQuarantine(String ipAddress) {
        quarantine.add(ipAddress);
    }

    public boolean isInQuarantine(String ipAddress) {
        return quarantine.contains(ipAddress);
    }
}
