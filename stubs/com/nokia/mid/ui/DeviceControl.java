// Stand-in for the Nokia UI API, which no registry serves: this machine has no vibra motor, so it
// only keeps whether the vibra runs.
package com.nokia.mid.ui;

public class DeviceControl {
	private static boolean vibrating;

	/**
	 * Ignores duration; Nokia's stops after it.
	 */
	public static void startVibra(int frequency, long duration) {
		vibrating = true;
	}

	public static void stopVibra() {
		vibrating = false;
	}
}
