package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the host program, not rebuilt here). It holds the
 * running activity, and it prints and keeps every message sent to the game's scripts, so that a
 * run or a test can read what the game would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {game object, method, message}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
