/*
 * Starts the MIDlet, skips the logo with the left soft key, then checks that key 4 on the main
 * menu ends the repaint thread and then the MIDlet itself, stopping the tune on the way out.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void job05ExitEndsLoopThenMidlet() throws Exception {
		long started = System.currentTimeMillis();
		Phone.start();
		// the left soft key skips the logo at once
		Phone.press(-6);
		assertTrue(Phone.waitFor(() -> Phone.canvas.gameScene == 2, 2000));
		// Under 3 seconds shows that the skip did not wait out the logo's timer.
		assertTrue(System.currentTimeMillis() - started < 3000);
		Sound tune = (Sound) Phone.field(Phone.canvas, "sound");
		assertEquals(Sound.SOUND_PLAYING, tune.getState());

		Phone.press(52);
		Thread loop = (Thread) Phone.field(Phone.midlet, "thread");
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 2000));
		// destroyApp stopped the tune
		assertEquals(Sound.SOUND_STOPPED, tune.getState());
	}
}
