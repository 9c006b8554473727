/*
 * Starts the phone and checks the first game state, that the canvas is shown at 320 by 240, and
 * that after three steps the frame is painted black.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theGameStartsInItsFirstStateAndPaintsItsFrame() {
		Phone.start();
		assertTrue(Screen.running);
		assertEquals(10, GameCanvas.state);
		assertSame(cMidlet.canvas, Phone.display().getCurrent());
		assertEquals(320, cMidlet.canvas.getWidth());
		assertEquals(240, cMidlet.canvas.getHeight());
		Phone.steps(3);
		// The game frame clears the screen to black.
		assertEquals(0xFF000000, Phone.pixel(300, 20));
	}
}
