// Stand-in for the Nokia UI API, which no registry serves: a silent speaker that keeps the tone
// data and whether it plays.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	private byte[] data;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * Silent, and never ends by itself, unlike Nokia's, which plays the tone.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
	}
}
