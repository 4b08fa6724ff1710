package com.lge.lifetracker.extensionapi.internal;

/**
 * Names of the TYPE extras exchanged with the health app; each is sent as its enum name.
 */
public class ProtocolConstants {
    public enum RequireInfoType {
        EXTENSION_INFO,
        DEBUG_INFO,
        DURATION_INFO
    }

    public enum NotificationType {
        GOAL_ACHIEVED,
        PROFILE_CHANGED,
        REPORTING_PERIOD_CHANGED,
        APP_NOT_STANDBY
    }
}
