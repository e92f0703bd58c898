package com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes;

/**
 * Event notification kinds, by the server's event type code.
 */
public enum EVENT_TYPE {
    GEOFENCE_CROSSED(1), USER_NEED_HELP(2);

    private final int code;

    EVENT_TYPE(int code) {
        this.code = code;
    }

    /** The type of a code; null for an unknown code. */
    public static EVENT_TYPE getEventNotificationType(int code) {
        for (EVENT_TYPE type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }
}
