// Stand-in for the UC game SDK's public log level (an SDK class the bundled code uses but the app does not ship).
// Ordered from most to least verbose; Logger prints a line only at or above the set level.

package cn.uc.gamesdk;

public enum UCLogLevel {
    DEBUG, INFO, WARN, ERROR
}
