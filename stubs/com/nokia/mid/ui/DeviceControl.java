package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's own DeviceControl (Nokia UI API), which no
 * registry serves: it keeps the backlight level asked for. Only what the
 * game calls.
 */
public class DeviceControl {
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
