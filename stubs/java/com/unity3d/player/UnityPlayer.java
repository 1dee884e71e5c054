/*
 * Stand-in for the Unity engine's UnityPlayer (the host that loads this plug-in): the one member
 * the plug-in calls. It prints each message the game would receive.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
