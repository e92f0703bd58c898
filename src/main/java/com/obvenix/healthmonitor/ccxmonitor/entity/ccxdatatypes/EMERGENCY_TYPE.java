package com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes;

/**
 * Emergency kinds, by the server's emergency type code.
 */
public enum EMERGENCY_TYPE {
    SOS(1), FALL(2);

    private final int code;

    EMERGENCY_TYPE(int code) {
        this.code = code;
    }

    /** The type of a code; null for an unknown code. */
    public static EMERGENCY_TYPE getEmergencyType(int code) {
        for (EMERGENCY_TYPE type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }
}
