/*
 * Boots MicroEmulator headless with ken and waits up to five seconds each for the MIDlet and then
 * for its BattleCanvas to become current. press feeds keys through the emulator's display, as the
 * keypad would, while frames paints the canvas directly onto an off-screen image once takeOver has
 * removed it from the display. rgb and field read pixels and private fields, so tests can check
 * state the game does not expose.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet ken in MicroEmulator with no window, on the 128x128 screen the game draws for,
 * and reaches into the game for the tests. Each test class runs in a JVM of its own.
 */
class Phone {
	static ken midlet;
	static BattleCanvas canvas;
	static Image screen;

	static void start() {
		Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system", "ken" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ken, 5000);
		midlet = (ken) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof BattleCanvas, 5000);
		canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
	}

	// A key as the phone's keypad sends it to the current screen
	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	/**
	 * Polls every 10 ms and returns false on timeout or interrupt, so callers must assert the
	 * result.
	 */
	static boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	// Takes the canvas off the display, so that only the test paints it, a frame per paint
	static void takeOver() {
		Display.getDisplay(midlet).setCurrent(new Form(""));
		screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
	}

	static void frames(int count) {
		for (int idx = 0; idx < count; idx++)
			canvas.paint(screen.getGraphics());
	}

	static int rgb(Image img, int x, int y) {
		int[] pixel = new int[1];
		img.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Masks off alpha so that colours compare as 0xRRGGBB.
		return pixel[0] & 0xFFFFFF;
	}

	// A private field; owner is a Class for a static one
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		// A static field is read with null as the receiver.
		return f.get(owner instanceof Class ? null : owner);
	}
}
