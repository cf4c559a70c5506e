/*
 * Stand-in for Unity's player class. Unity is the host that loads this plugin and brings the real
 * class at run time; this one holds only the member the plugin reads, so that the plugin builds and
 * runs under Robolectric here. The packaged jar leaves it out.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Unity's activity, set by Unity before any script calls the plugin. */
    public static Activity currentActivity;
}
