/*
 * Waits out the trial: the MIDlet must still run at 170 seconds and be gone within 20 more, at
 * least 180 seconds after launch.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialLimitTest {
	@Test
	public void job18MidletQuitsThreeMinutesAfterStart() {
		long started = System.currentTimeMillis();
		Phone.start();
		Phone.press(-6);
		assertFalse(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 170000));
		assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 20000));
		long ran = System.currentTimeMillis() - started;
		assertTrue(ran >= 180000);
	}
}
