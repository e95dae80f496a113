/*
 * Status event of type CheckStatus that adds the check status and two flags to the JSON map built
 * by StatusEvent.
 */
package com.dalsatro.n6platform.server.webconsole.checks.internal;

import com.dalsatro.n6platform.server.webconsole.channel.internal.StatusEvent;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;

import java.util.Map;

public class CheckStatusEvent extends StatusEvent {

    private final CheckStatus checkStatus;
    private final boolean followupRequired;
    private final boolean startedWithinLastHour;

    public CheckStatusEvent(CheckStatus checkStatus, boolean followupRequired, boolean startedWithinLastHour) {
        super("CheckStatus", null);
        this.checkStatus = checkStatus;
        this.followupRequired = followupRequired;
        this.startedWithinLastHour = startedWithinLastHour;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = super.jsonObjectAsMap();
        // The status is sent as the enum name, such as "WARNING".
        map.put("status", checkStatus.toString());
        map.put("followupRequired", followupRequired);
        map.put("startedWithinLastHour", startedWithinLastHour);
        return map;
    }
}
