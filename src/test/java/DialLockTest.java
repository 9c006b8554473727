/*
 * Plays the three-digit dial lock in the emulator as a player would, checking both what is drawn
 * and DialLock's state. Each test opens the dial through open, which starts it on the event
 * thread, overwrites the digits and cursor by reflection and waits two painted steps; keys or a
 * tap then go in through Phone, and the tests read DialLock's mode and solved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialLockTest {
	/**
	 * Raw key codes sent to the canvas; -6 is the one keyBit turns into the left soft key's bit.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	static void open(int target, int message, int... digits) throws Exception {
		Phone.serially(() -> DialLock.start(target, message));
		// Exactly three digits are copied, so each call passes three.
		System.arraycopy(digits, 0, (int[]) Phone.field(DialLock.class, "digits"), 0, 3);
		Phone.setField(DialLock.class, "cursor", 0);
		Phone.steps(2);
	}

	static int digit(int i) throws Exception {
		return ((int[]) Phone.field(DialLock.class, "digits"))[i];
	}

	/** Whether text is drawn in the area: a light pixel, its font smoothed. */
	static boolean anyText(int x0, int y0, int x1, int y1) {
		// The mask passes a pixel only when its red, green and blue are each 0x80 or more.
		return Phone.anyPixel(x0, y0, x1, y1, argb -> (argb & 0x808080) == 0x808080);
	}

	@Test
	public void thePlayerTurnsTheDialToTheCodeAndConfirms() throws Exception {
		open(407, 0, 0, 0, 0);
		assertEquals(1, DialLock.mode);
		assertEquals(0xFF111100, Phone.pixel(45, 70));
		// The three boxes frame the digits: outline at x0 - 2 from y 131 to 156.
		for (int box = 0; box < 3; box++) {
			assertEquals(0xFFFF8000, Phone.pixel(125 + box * 25, 131));
			assertEquals(0xFFFF8000, Phone.pixel(125 + box * 25, 156));
			assertTrue(anyText(127 + box * 25, 133, 141 + box * 25, 154));
		}
		// The markers over and under the box at the cursor, the message and the soft-key label.
		assertEquals(0xFFFFFF00, Phone.pixel(134, 126));
		assertEquals(0xFFFFFF00, Phone.pixel(134, 162));
		assertEquals(0xFF111100, Phone.pixel(159, 126));
		assertTrue(anyText(60, 85, 260, 105));
		assertTrue(anyText(0, 220, 150, 239));

		// From 0, 0, 0: four UPs turn the first digit to 4, two RIGHTs move the cursor to the
		// third box, whose marker sits 50 pixels further at x 184, and three DOWNs wrap 0 to 7,
		// giving the target 407.
		for (int i = 0; i < 4; i++)
			Phone.key(UP);
		Phone.key(RIGHT);
		Phone.key(RIGHT);
		assertEquals(0xFFFFFF00, Phone.pixel(184, 126));
		for (int i = 0; i < 3; i++)
			Phone.key(DOWN);
		Phone.key(SELECT);
		assertTrue(DialLock.solved);
		assertEquals(0, DialLock.mode);
	}

	@Test
	public void digitsAndCursorWrapAtTheirEnds() throws Exception {
		open(407, 0, 9, 0, 0);
		// The number keys act as arrows: 2 wraps 9 up to 0, 8 steps it down to 8, 4 wraps the
		// cursor from 0 to 2 and 6 wraps it back, and 5 confirms 900, closing the dial.
		Phone.key(Canvas.KEY_NUM2);
		assertEquals(0, digit(0));
		Phone.key(DOWN);
		assertEquals(9, digit(0));
		Phone.key(Canvas.KEY_NUM8);
		assertEquals(8, digit(0));
		Phone.key(UP);
		assertEquals(9, digit(0));
		Phone.key(Canvas.KEY_NUM4);
		assertEquals(2, Phone.field(DialLock.class, "cursor"));
		Phone.key(Canvas.KEY_NUM6);
		assertEquals(0, Phone.field(DialLock.class, "cursor"));
		Phone.key(LEFT);
		Phone.key(RIGHT);
		Phone.key(RIGHT);
		assertEquals(1, Phone.field(DialLock.class, "cursor"));
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(0, DialLock.mode);

		open(407, 0, 4, 0, 7);
		Phone.key(LEFT_SOFT);
		assertTrue(DialLock.solved);
		assertEquals(0, DialLock.mode);
	}

	@Test
	public void aWrongCodeClosesTheDialUnsolved() throws Exception {
		open(407, 1, 4, 0, 8);
		Phone.display().pointerPressed(160, 120);
		Phone.display().pointerReleased(160, 120);
		Phone.steps(2);
		assertFalse(DialLock.solved);
		assertEquals(0, DialLock.mode);
	}
}
