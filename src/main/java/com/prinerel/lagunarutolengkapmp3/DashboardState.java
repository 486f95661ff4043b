package com.prinerel.lagunarutolengkapmp3;

/**
 * Dashboard state shared by all dashboards; reset after each navigation from a tile.
 */
public class DashboardState {
    public static boolean active;
    public static int index;
}
