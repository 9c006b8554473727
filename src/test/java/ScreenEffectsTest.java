/*
 * Exercises ScreenEffects through the running game loop: each test sets static fields on the event
 * thread with Phone.serially, then waits for the loop's steps to move them or reads the painted
 * pixels. Sprites 4 and 11 are loaded once before all tests, and clearEffects resets stage, effect
 * bits, fades, scroll and actors after each one so nothing carries into the next. Waits use
 * Phone.waitFor and its ten-second limit rather than fixed step counts wherever an effect takes a
 * number of steps the test does not fix.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenEffectsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		for (int sprite : new int[] { 4, 11 })
			Screen.sprites[sprite] = Screen.loadSprite(sprite);
	}

	@After
	public void clearEffects() {
		Phone.serially(() -> {
			GameCanvas.stage = 0;
			ScreenEffects.activeEffects = ScreenEffects.activeOverlayMask = Screen.actorCount = 0;
			ScreenEffects.fadeActive = ScreenEffects.fadingUp = ScreenEffects.fadingDown = false;
			ScreenEffects.scrollEnabled = false;
		});
		// One step lets a frame paint with everything cleared.
		Phone.steps(1);
	}

	/**
	 * Reads screen rows y0 up to but not including y1: rows(0, 80) holds 25600 pixels, entry i
	 * being x = i % 320, y = y0 + i / 320.
	 */
	static int[] rows(int y0, int y1) {
		int[] pixels = new int[320 * (y1 - y0)];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = Phone.pixel(i % 320, y0 + i / 320);
		return pixels;
	}

	@Test
	public void effectsPlayOnceAndClearTheirBit() {
		Phone.serially(() -> {
			ScreenEffects.animX = 100;
			ScreenEffects.animY = 50;
			ScreenEffects.activeEffects = 2;
		});
		// Sprite 11 (24 by 24, yellow) is drawn at animX, animY.
		Phone.waitFor(() -> Phone.pixel(110, 60) == 0xFFFFFF00);
		Phone.waitFor(() -> ScreenEffects.activeEffects == 0);

		// A one-element array lets the wait's lambda keep the highest flashLevel seen.
		int[] highest = { 0 };
		Phone.serially(() -> {
			ScreenEffects.flashLevel = 1;
			ScreenEffects.flashRising = true;
			ScreenEffects.activeEffects = 8;
		});
		Phone.waitFor(() -> {
			highest[0] = Math.max(highest[0], ScreenEffects.flashLevel);
			return ScreenEffects.activeEffects == 0;
		});
		// Started at 1 and rising, the flash peaks at 81 and ends no longer rising.
		assertEquals(81, highest[0]);
		assertFalse(ScreenEffects.flashRising);
	}

	@Test
	public void overlaysDrawAndRampUntilTheyClearTheirBits() throws Exception {
		Actor inside = new Actor(), outside = new Actor();
		inside.x = 150;
		outside.x = 50;
		inside.sprite = outside.sprite = Screen.getSprite(4);
		inside.animation = outside.animation = 7;
		Phone.serially(() -> {
			Screen.actors[0] = inside;
			Screen.actors[1] = outside;
			Screen.actorCount = 2;
			Screen.sprites[7] = SpriteFramesTest.drawable(3);
			ScreenEffects.fadeAlpha = 100;
			ScreenEffects.activeOverlayMask = 4 | 8 | 16;
		});
		// Only the actor with x in 100..199 steps its animation.
		Phone.waitFor(() -> inside.frame != 0);
		Phone.steps(1);
		assertEquals(0, outside.frame);
		// Sprite 7 plays its three frames once and its bit clears; dim and fadeAlpha stay.
		Phone.waitFor(() -> ScreenEffects.activeOverlayMask == (4 | 16));
		assertEquals(0, ScreenEffects.sparkleTimer);

		Phone.serially(() -> {
			ScreenEffects.shakeRampingUp = ScreenEffects.flashRampingUp = ScreenEffects.pulseRampingUp = true;
			ScreenEffects.activeOverlayMask = 32 | 64 | 128;
		});
		Phone.waitFor(() -> !ScreenEffects.shakeRampingUp && !ScreenEffects.flashRampingUp && !ScreenEffects.pulseRampingUp);
		// Finishing the ramps up leaves all three bits set; only the ramps down clear them.
		assertEquals(32 | 64 | 128, ScreenEffects.activeOverlayMask);
		Phone.serially(() -> ScreenEffects.shakeRampingDown = ScreenEffects.flashRampingDown = ScreenEffects.pulseRampingDown = true);
		Phone.waitFor(() -> ScreenEffects.activeOverlayMask == 0);

		// Bit 1 clears every overlay.
		Phone.serially(() -> ScreenEffects.activeOverlayMask = 2 | 4);
		Phone.steps(1);
		assertEquals(0, ScreenEffects.activeOverlayMask);
	}

	@Test
	public void fadesCoverAndUncoverTheScreen() {
		Phone.serially(() -> ScreenEffects.startFadeIn(64, 0xFF0000));
		Phone.waitFor(() -> !ScreenEffects.fadingUp);
		Phone.steps(2);
		assertTrue(ScreenEffects.fadeActive);
		// After a fade in of 64 the covering has finished, the screen is fully red and fadeActive
		// is still true.
		assertEquals(0xFFFF0000, Phone.pixel(160, 120));

		Phone.serially(() -> ScreenEffects.startFadeOut(64, 0xFF0000));
		Phone.waitFor(() -> !ScreenEffects.fadeActive);
		Phone.steps(1);
		assertEquals(0xFF000000, Phone.pixel(160, 120));

		Phone.serially(() -> ScreenEffects.setFadeLevel(128, 0x00FF00));
		Phone.steps(3);
		// Level 128 of green over the black clear gives about 0x80 green; the mask drops each
		// channel's low four bits to allow for rounding.
		assertEquals(0xFF008000, Phone.pixel(160, 120) & 0xFFF0F0F0);

		// With a callback the covered frame runs a step of the game and the fade goes back out.
		Phone.serially(() -> ScreenEffects.startFadeInWithCallback(128, 0));
		Phone.waitFor(() -> ScreenEffects.fadingDown);
		Phone.waitFor(() -> !ScreenEffects.fadeActive);
		assertFalse(ScreenEffects.fadeHasCallback);
	}

	@Test
	public void letterboxBarsMoveToTheirTargetAndGo() {
		Phone.serially(() -> {
			ScreenEffects.overlayVisible = true;
			ScreenEffects.overlayStep = 7;
			ScreenEffects.overlayTargetHeight = 30;
			ScreenEffects.setFadeLevel(255, 0xFFFFFF);
		});
		// The wait needs overlayHeight to equal 30 exactly, not pass it.
		Phone.waitFor(() -> ScreenEffects.overlayHeight == 30);
		Phone.serially(() -> ScreenEffects.overlayTargetHeight = 0);
		Phone.waitFor(() -> !ScreenEffects.overlayVisible);
		assertEquals(0, ScreenEffects.overlayHeight);
	}

	@Test
	public void ambientEffectsLoadTheirSpritesAndMove() {
		// Stage 5 makes the ambient layer load sprite 39 on demand.
		Phone.serially(() -> GameCanvas.stage = 5);
		Phone.waitFor(() -> Screen.getSprite(39) != null);
		// Sprite 39's particles are white.
		Phone.waitFor(() -> Phone.anyPixel(0, 0, 319, 80, argb -> argb == 0xFFFFFFFF));
		int[] before = rows(0, 80);
		Phone.steps(2);
		// Two steps later the top rows differ, so the particles have moved.
		assertFalse(Arrays.equals(before, rows(0, 80)));

		Phone.serially(() -> GameCanvas.stage = 6);
		Phone.waitFor(() -> Screen.getSprite(9) != null && Screen.getSprite(10) != null);
		// Sprite 9's green takes its alpha, 0x88, from sprite 10.
		Phone.waitFor(() -> Phone.anyPixel(0, 0, 319, 100, argb -> argb == 0xFF008800));
		before = rows(0, 100);
		Phone.steps(2);
		assertFalse(Arrays.equals(before, rows(0, 100)));
	}

	@Test
	public void effectSlotsPlaySpriteFourAndFreeTheSlot() throws Exception {
		Phone.serially(() -> {
			// Six spawns at x 10, 30 up to 110 on y 150 leave five slots in use.
			for (int i = 0; i < 6; i++)
				ScreenEffects.spawnEffectSlot(10 + i * 20, 150);
		});
		assertEquals(5, Phone.field(ScreenEffects.class, "effectSlotCount"));
		// 95, 155 lies in the slot spawned at x 90.
		Phone.waitFor(() -> Phone.pixel(95, 155) == 0xFFFF8800);
		Phone.waitFor(() -> Phone.field(ScreenEffects.class, "effectSlotCount").equals(0));
		Phone.steps(1);
		// Once the slots are free, a step paints that point back to the black clear.
		assertEquals(0xFF000000, Phone.pixel(95, 155));
	}

	@Test
	public void theScrollDrawsAndReturns() {
		Phone.serially(() -> ScreenEffects.scrollEnabled = true);
		// Passes when three steps complete with the scroll drawn.
		Phone.steps(3);
	}

	@Test
	public void desaturateAndScaleImages() {
		Phone.serially(() -> {
			Image image = Image.createImage(2, 2);
			Graphics g = image.getGraphics();
			g.setColor(200, 100, 0);
			g.fillRect(0, 0, 2, 2);
			ScreenEffects.desaturate(image, 0, 0, 2, 2, 64);
			// From 200, 100, 0 a level of 64 gives 150, 100, 50, halfway to the grey 100, 100, 100
			// that 128 gives.
			assertEquals(0xFF966432, Phone.pixel(image, 1, 1));
			ScreenEffects.desaturate(image, 0, 0, 2, 2, 128);
			assertEquals(0xFF646464, Phone.pixel(image, 1, 1));

			g.setColor(0x0000FF);
			g.fillRect(0, 0, 2, 2);
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 1, 1);
			// A scale of 512 doubles the 2 by 2 image to 4 wide, and the pixels read carry alpha
			// 0x80.
			Image scaled = ScreenEffects.scaleImage(image, 512, 0x80);
			assertEquals(4, scaled.getWidth());
			assertEquals(0x80FF0000, Phone.pixel(scaled, 0, 0));
			assertEquals(0x800000FF, Phone.pixel(scaled, 1, 1));
		});
	}
}
