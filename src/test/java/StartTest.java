/*
 * Runs one MIDlet session through the start screens in method-name order, since each test picks up
 * where the previous one left the menu: the logo, the main menu's cursor and entries, the help
 * pages and key info, then sound priority and pause handling. Keys go through the emulator's
 * display with press while the MIDlet's own thread keeps painting, so every check polls with
 * waitFor instead of reading state at once.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet as a player starts it: logo, main menu, help, key info, and its sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static long started;

	@BeforeClass
	public static void start() {
		// Taken before start, so the logo's three seconds are measured from launch.
		started = System.currentTimeMillis();
		Phone.start();
	}

	static Sound sound() throws Exception {
		return (Sound) Phone.field(Phone.canvas, "sound");
	}

	static boolean scene(int scene) {
		return Phone.waitFor(() -> Phone.canvas.gameScene == scene, 2000);
	}

	static boolean marked(int entry) {
		return Phone.waitFor(() -> BattleCanvas.selectedMenu == entry, 2000);
	}

	// Threads running ken's repaint loop
	static long repaintLoops() {
		// Counts live threads whose stack holds ken.run, to catch a second loop started on resume.
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("ken") && frame.getMethodName().equals("run"))).count();
	}

	@Test
	public void job01LogoAndTuneThenMenuAfterThreeSeconds() throws Exception {
		assertEquals(188, Phone.canvas.gameScene);
		assertTrue(Phone.waitFor(() -> Phone.canvas.gameScene == 2, 6000));
		assertTrue(System.currentTimeMillis() - started >= 3000);
		assertEquals(Sound.SOUND_PLAYING, sound().getState());
		assertArrayEquals(Phone.canvas.titleTune, (byte[]) Phone.field(sound(), "data"));
	}

	@Test
	public void job02MainMenu() {
		assertEquals(0, BattleCanvas.selectedMenu);
		// Up from entry 0 wraps to entry 3.
		Phone.press(-1);
		assertTrue(marked(3));
		Phone.press(-2);
		assertTrue(marked(0));
		Phone.press(-2);
		assertTrue(marked(1));
		Phone.press(-6);
		assertTrue(scene(3));
		Phone.press(-6);
		assertTrue(scene(2));
		// Digit keys open entries directly: 1 new game, 2 help, 3 key info, 4 exit, as the tests
		// in all classes use them.
		Phone.press(51);
		assertTrue(scene(29));
		Phone.press(-6);
		assertTrue(scene(2));
		Phone.press(-1);
		assertTrue(marked(0));
	}

	@Test
	public void job03HelpPagesWrap() {
		Phone.press(50);
		assertTrue(scene(3));
		assertEquals(0, Phone.canvas.helpPage);
		// Seven pages that wrap: left or 4 steps back, right or 5 steps forward, so back from page
		// 0 goes to 6 and forward from 6 goes to 0.
		Phone.press(-3);
		assertTrue(Phone.waitFor(() -> Phone.canvas.helpPage == 6, 2000));
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> Phone.canvas.helpPage == 0, 2000));
		Phone.press(-4);
		assertTrue(Phone.waitFor(() -> Phone.canvas.helpPage == 1, 2000));
		Phone.press(52);
		assertTrue(Phone.waitFor(() -> Phone.canvas.helpPage == 0, 2000));
		Phone.press(-6);
		assertTrue(scene(2));
		assertEquals(0, BattleCanvas.sceneTimer);
	}

	@Test
	public void job04KeyInfo() {
		// Two down moves from entry 0, where job02 left the cursor, mark entry 2.
		Phone.press(-2);
		Phone.press(-2);
		assertTrue(marked(2));
		Phone.press(-6);
		assertTrue(scene(29));
		Phone.press(-6);
		assertTrue(scene(2));
	}

	@Test
	public void job19SoundPriorityHexAndPause() throws Exception {
		// the title tune still plays: the same priority does not replace it, a higher one does
		Phone.canvas.playSound(1, Phone.canvas.attackSound, 1);
		assertArrayEquals(Phone.canvas.titleTune, (byte[]) Phone.field(sound(), "data"));
		// Each pair of hex digits becomes one byte, in either case: 4a is 74, FF wraps to -1 as a
		// signed byte, and 0a is 10.
		Phone.canvas.playSoundText(2, "4aFF0a", 1);
		assertArrayEquals(new byte[] { 74, -1, 10 }, (byte[]) Phone.field(sound(), "data"));
		// odd hex is refused and changes nothing
		Phone.canvas.playSoundText(3, "4a0", 1);
		assertArrayEquals(new byte[] { 74, -1, 10 }, (byte[]) Phone.field(sound(), "data"));

		Phone.canvas.vibrate(200, 1000);
		assertEquals(true, Phone.field(DeviceControl.class, "vibrating"));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Sound.SOUND_STOPPED, sound().getState());
		assertEquals(false, Phone.field(DeviceControl.class, "vibrating"));
		// While paused, neither sound, even at priority 3, nor vibra starts.
		Phone.canvas.playSound(3, Phone.canvas.attackSound, 1);
		Phone.canvas.vibrate(200, 1000);
		assertEquals(Sound.SOUND_STOPPED, sound().getState());
		assertEquals(false, Phone.field(DeviceControl.class, "vibrating"));

		MIDletBridge.getMIDletAccess().startApp();
		// After startApp even priority 1 plays, so pausing leaves no earlier priority in the way.
		Phone.canvas.playSound(1, Phone.canvas.attackSound, 1);
		assertEquals(Sound.SOUND_PLAYING, sound().getState());
		assertArrayEquals(Phone.canvas.attackSound, (byte[]) Phone.field(sound(), "data"));
		// the resumed MIDlet still repaints through its one loop
		assertFalse(Phone.waitFor(() -> repaintLoops() > 1, 500));
		assertEquals(1, repaintLoops());
	}
}
