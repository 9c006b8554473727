import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The game started in the emulator the README's way, once for all tests, and a player's hands on it. */
final class Phone {
	static synchronized void start() {
		if (cMidlet.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240", "--rms", "memory", "cMidlet" });
			waitFor(() -> Screen.running && GameCanvas.directGraphics != null);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		steps(2);
	}

	/** Waits until the game loop has taken n more steps and their frames are painted. */
	static void steps(int n) {
		int until = Screen.frameCounter + n + 1;
		waitFor(() -> Screen.frameCounter >= until);
		serially(() -> {
		});
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs r on the event thread, between two paints, as the game's own code would. */
	static void serially(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		cMidlet.display.callSerially(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
			done.countDown();
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS))
				throw new AssertionError("the event thread is stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	/** The ARGB pixel at x, y of the phone's screen, as last painted. */
	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y);
	}

	/** Whether a pixel of the screen area passes the test. */
	static boolean anyPixel(int x0, int y0, int x1, int y1, IntPredicate test) {
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (test.test(pixel(x, y)))
					return true;
		return false;
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	/** Presses the command with this label on the current screen, on the event thread as the phone does. */
	static void command(String label) throws Exception {
		Displayable current = display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(current))
			if (((Command) command).getLabel().equals(label)) {
				serially(() -> display().commandAction((Command) command, current));
				return;
			}
		throw new AssertionError("no command " + label);
	}

	static Object field(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setField(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
