/*
 * Checks the DrawUtil helpers by drawing into mutable images on the event thread and reading
 * single pixels back through Phone.pixel. Fresh images start white, so white marks an untouched
 * pixel, and most checks pair a painted pixel with one just outside the shape.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class DrawUtilTest {
	static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void clipColourLinesPixelsAndRegionsGoWhereTheirArgumentsSay() {
		Phone.serially(() -> {
			Image image = Image.createImage(20, 20);
			Graphics g = image.getGraphics();
			// A clip whose x is 241 leaves the existing 20-pixel clip in place; a clip of 2, 3, 5,
			// 6 is taken as given.
			DrawUtil.setClipArea(g, 241, 0, 5, 5);
			assertEquals(20, g.getClipWidth());
			DrawUtil.setClipArea(g, 2, 3, 5, 6);
			assertEquals(2, g.getClipX());
			assertEquals(6, g.getClipHeight());
			g.setClip(0, 0, 20, 20);

			DrawUtil.setColor(g, 0x80FF0000);
			assertEquals(0, g.getColor());
			// The line starts at 5, 1, so 4, 1 stays white.
			DrawUtil.drawLineTo(g, 5, 1, 8, 1);
			assertEquals(WHITE, Phone.pixel(image, 4, 1));
			assertEquals(BLACK, Phone.pixel(image, 5, 1));
			DrawUtil.drawColoredLine(g, 0, 3, 3, 3, 0xFF0000);
			assertEquals(RED, Phone.pixel(image, 3, 3));

			// With 1 as the second argument nothing lands at 0, 5; with 0 the single blue entry is
			// drawn there.
			DrawUtil.drawArgb(g, new int[] { BLUE }, 1, 1, 0, 5, 1, 1, false);
			assertEquals(WHITE, Phone.pixel(image, 0, 5));
			DrawUtil.drawArgb(g, new int[] { BLUE }, 0, 1, 0, 5, 1, 1, false);
			assertEquals(BLUE, Phone.pixel(image, 0, 5));

			// A 4 by 2 source, red on the left half and blue on the right.
			Image source = Image.createImage(4, 2);
			Graphics s = source.getGraphics();
			s.setColor(0xFF0000);
			s.fillRect(0, 0, 2, 2);
			s.setColor(0x0000FF);
			s.fillRect(2, 0, 2, 2);
			DrawUtil.drawImage(g, source, 0, 7, 0);
			assertEquals(BLUE, Phone.pixel(image, 3, 8));
			// The right half, anchored BOTTOM LEFT at 10, 12, covers rows 10 and 11, so 10, 12
			// stays white.
			DrawUtil.drawRegion(g, source, 2, 0, 2, 2, 0, 10, 12, Graphics.BOTTOM | Graphics.LEFT);
			assertEquals(BLUE, Phone.pixel(image, 10, 10));
			assertEquals(WHITE, Phone.pixel(image, 10, 12));
			// Even with width 9 the blue column 3 shows at 17, 16; VCENTER at y 16 puts the two
			// rows at 15 and 16, leaving 17 white.
			DrawUtil.drawRegion(g, source, 0, 0, 9, 2, 0, 14, 16, Graphics.VCENTER | Graphics.LEFT);
			assertEquals(RED, Phone.pixel(image, 14, 15));
			assertEquals(BLUE, Phone.pixel(image, 17, 16));
			assertEquals(WHITE, Phone.pixel(image, 14, 17));
			// A right or centred anchor puts the region's right edge or middle at x.
			DrawUtil.drawRegion(g, source, 0, 0, 2, 2, 0, 20, 0, Graphics.TOP | Graphics.RIGHT);
			assertEquals(WHITE, Phone.pixel(image, 17, 0));
			assertEquals(RED, Phone.pixel(image, 18, 0));
			// Two pixels wide centred on 15 covers columns 14 and 15.
			DrawUtil.drawRegion(g, source, 2, 0, 2, 2, 0, 15, 0, Graphics.TOP | Graphics.HCENTER);
			assertEquals(WHITE, Phone.pixel(image, 13, 0));
			assertEquals(BLUE, Phone.pixel(image, 14, 0));
		});
	}

	@Test
	public void fillsClearsTranslucentRectsFramesAndArrows() {
		Phone.serially(() -> {
			Image image = Image.createImage(250, 40);
			Graphics g = image.getGraphics();
			// The clears cover 240 by 320, whatever the screen.
			DrawUtil.clearScreenBlack(g);
			assertEquals(BLACK, Phone.pixel(image, 239, 5));
			assertEquals(WHITE, Phone.pixel(image, 245, 5));
			DrawUtil.clearScreenWhite(g, 250);
			assertEquals(WHITE, Phone.pixel(image, 0, 0));
			DrawUtil.fillRectColored(g, 0, 0, 4, 4, 0x0000FF);
			// A zero width fills nothing, so 3, 3 keeps its blue.
			DrawUtil.fillRect(g, 0, 0, 0, 4);
			assertEquals(BLUE, Phone.pixel(image, 3, 3));

			// The alpha fills draw through GameCanvas.directGraphics, which paint otherwise sets
			// for the screen, so it is pointed at this image first.
			GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
			// Black at alpha 128 over white leaves about 255 - 128 = 127, 0x7F, in the blue
			// channel, within 1.
			DrawUtil.fillAlphaRect(g, 10, 0, 2, 2, 0, 128);
			assertEquals(0x7F, Phone.pixel(image, 11, 1) & 0xFF, 1);
			assertEquals(WHITE, Phone.pixel(image, 12, 1));
			// An alpha above 255 paints opaque black.
			DrawUtil.fillAlphaRect(g, 20, 0, 2, 2, 0, 999);
			assertEquals(BLACK, Phone.pixel(image, 20, 0));

			// The outline lies 2 pixels outside the rectangle: 40 - 2 = 38 and 5 - 2 = 3 at one
			// corner, 40 + 15 + 1 = 56 and 5 + 22 + 1 = 28 at the other.
			DrawUtil.drawButtonFrame(g, 40, 5, 15, 22, 0, 0, 0);
			assertEquals(0xFFFF8000, Phone.pixel(image, 38, 3));
			assertEquals(0xFFFF8000, Phone.pixel(image, 56, 28));
			assertEquals(0xFF7F9000, Phone.pixel(image, 39, 4));
			assertEquals(0x37, Phone.pixel(image, 45, 10) & 0xFF, 1);

			// Each arrow's wide end, and a point just past its tip that stays blank.
			int[][] ends = { { 96, 14 }, { 96, 6 }, { 104, 6 }, { 96, 14 } };
			int[][] blank = { { 100, 6 }, { 100, 14 }, { 96, 10 }, { 104, 10 } };
			for (int type = 0; type < 4; type++) {
				DrawUtil.clearScreenWhite(g, 250);
				DrawUtil.drawArrow(g, 0xFF0000, type, 100, 10);
				assertEquals(RED, Phone.pixel(image, 100, 10));
				assertEquals(RED, Phone.pixel(image, ends[type][0], ends[type][1]));
				assertEquals(WHITE, Phone.pixel(image, blank[type][0], blank[type][1]));
			}
		});
	}
}
