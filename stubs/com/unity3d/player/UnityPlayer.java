// Stand-in for Unity's UnityPlayer (the host engine is not part of this project): it prints each
// message on one line and keeps it for tests to read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
