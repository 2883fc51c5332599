package com.valnetia.sdk.models.events;

import java.util.List;

/**
 * A realtime events message: {"events": [event, ...]}.
 */
public class RoamEvents {
    private List<RoamEvent> events;

    public List<RoamEvent> getEvents() {
        return events;
    }
}
