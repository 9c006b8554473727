/*
 * Static drawing helpers over a MIDP Graphics for a fixed 240x320 screen. Most calls do nothing
 * when the Graphics is null, and several also do nothing when the position lies beyond the right
 * or bottom edge or the size is not positive. Negative colours are clamped to 0. Region drawing
 * turns anchors into a top-left point, and translucent fills go through the canvas's shared
 * directGraphics object as an ARGB polygon.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil implements Painter{

	/**
	 * Only the right and bottom edges are checked, so negative x or y still sets a clip. A zero
	 * width or height is accepted, while a negative one leaves the previous clip in place.
	 */
	public static void setClipArea(Graphics g, int x, int y, int width, int height) {
		if (g == null || x > 240 || y > 320
				|| width < 0|| height < 0)
			return;
		g.setClip(x, y, width, height);
	}

	public static void setColor(Graphics g, int color) {
		if (g == null)
			return;
		// Any colour with the top bit set, such as 0xFF00FF00, is negative and becomes black (0).
		if (color < 0) {
			color = 0;
		}
		g.setColor(color);
	}

	/**
	 * Only the far edges are tested, so images starting left of or above the screen are still
	 * drawn.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int anc) {
		if (g == null || img == null || x > 240
				|| y > 320)
			return;

		g.drawImage(img, x, y, anc);
	}

	public static void drawFramedImage(Graphics g, Image image,
			int canvasWidth, int canvasHeight, int frameWidth, int frameHeight) {
		if (g == null || image == null)
			return;

		// The region is drawn mirrored and anchored at its right and vertical centre at (120, 160),
		// and then the whole image is drawn again at the same point; the canvas and frame sizes are
		// not used.
		DrawUtil.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(),
				Sprite.TRANS_MIRROR, 120, 160,
				Graphics.VCENTER | Graphics.RIGHT);

		g.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.RIGHT);

	}

	public static void drawLineTo(Graphics g, int x0, int y0, int x1, int y1) {
		if (g == null)
			return;
		g.drawLine(x0, y0, x1, y1);

	}

	/**
	 * The colour stays set on the Graphics after the line is drawn, so later unset draws reuse it.
	 */
	public static void drawColoredLine(Graphics g, int x0, int y0, int x1,
			int y1, int color) {
		if (g == null)
			return;
		if (color < 0) {
			color = 0;
		}
		setColor(g, color);
		g.drawLine(x0, y0, x1, y1);
	}

	public static void drawArgb(Graphics g, int[] rgbData, int offset,
			int scansize, int x, int y, int width, int height,
			boolean processAlpha) {
		if (g == null || rgbData == null || scansize <= 0
				|| width <= 0 || height <= 0)
			return;

		// Only the start offset is checked against the array, and the rest of the block is left to
		// drawRGB.
		if (offset < 0 || offset >= rgbData.length)
			return;

		g.drawRGB(rgbData, offset, scansize, x, y, width, height, processAlpha);

	}

	public static void drawRegion(Graphics g, Image img, int xSrc, int ySrc,
			int width, int height, int transform, int xDest, int yDest,
			int anchor) {
		if (g == null || img == null)
			return;
		// Width and height are capped at the whole image size, so a 300-wide request on a 200-wide
		// image draws 200 columns.
		if (width > img.getWidth()) {
			width = img.getWidth();
		}
		if (height > img.getHeight()) {
			height = img.getHeight();
		}

		// The anchor is turned into a top-left point here because the region is always drawn with
		// anchor 0. A 20-pixel-high region with BOTTOM at y 100 is drawn from y 80.
		if ((anchor & Graphics.RIGHT) != 0) {
			xDest -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			xDest -= (width >> 1);
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			if ((anchor & Graphics.BOTTOM) != 0) {
				yDest -= height;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				yDest -= (height >> 1);
			}
		}

		g.drawRegion(img, xSrc, ySrc, width, height, transform, xDest, yDest, 0);

	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		if (g == null || x > 240 || y > 320
				|| w <= 0 || h <= 0)
			return;
		g.fillRect(x, y, w, h);
	}

	/**
	 * The colour is set even when fillRect then skips the fill.
	 */
	public static void fillRectColored(Graphics g, int x, int y, int w,
			int h, int color) {
		if (color < 0) {
			color = 0;
		}
		setColor(g, color);
		fillRect(g, x, y, w, h);
	}
		

	/**
	 * Always fills the fixed 240x320 area in white, whatever screenWidth is.
	 */
	public static void clearScreenWhite(Graphics g, int screenWidth) {
		DrawUtil.fillRectColored(g, 0, 0, 240,
				320, 0x00FFFFFF);
	}

	public static void clearScreenBlack(Graphics g) {
		DrawUtil.fillRectColored(g, 0, 0, 240, 320, 0);
	}

	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h,
			int colorValue, int alphaValue) {
		if (g == null || x > 240 || y > 320
				|| w <= 0 || h <= 0)
			return;
		// Alpha is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
		if (alphaValue < 0) {
			alphaValue = 0;
		} else if (alphaValue > 0xFF) {
			alphaValue = 0xFF;
		}
		// Alpha goes into the top byte, so alpha 200 with colour 0 gives 0xC8000000.
		int argb = alphaValue << 24 | colorValue;
		// Corners run clockwise from the top-left. With x 10 and w 15 the x values are 10, 25, 25,
		// 10.
		int[] xPoints = { x, x + w, x + w, x };
		int[] yPoints = { y, y, y + h, y + h };
		GameCanvas.directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
	}

	/**
	 * Only x0, y0 and color's slot are used. The band runs from y0 - 2 to y0 + 23, the width of 16
	 * is fixed, and color is always overwritten.
	 */
	public static void drawButtonFrame(Graphics g, int x0, int y0, int buttonWidth, int buttonHeight, int sw, int sh, int color) {


		// The inner frame columns are x0-1 and x0+15, and the outer ones are one pixel further
		// out.
		int xLeft = x0 - 1;
		int xRight = x0 + 15;

		int xOuterLeft = xLeft - 1;
		int xOuterRight = xRight + 1;

		int blue = 0;
		int green = 144;
		int red = 127;
		// With the fixed channels 127, 144 and 0 the else branch is taken, giving 0x7F9000.
		if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
			color = 0x0FFFFF;
		} else {
			color = (red << 16) + (green << 8) + blue;
		}
		// The dark fill is drawn first so that the frame lines are painted over it.
		fillAlphaRect(g, x0, y0, 15, 22, 0x00000000, 200);
		drawColoredLine(g, xLeft, y0 - 2, xRight, y0 - 2, 0x00FF8000);
		drawColoredLine(g, xLeft, y0 + 23, xRight, y0 + 23, 0x00FF8000);

		drawColoredLine(g, xLeft, y0 - 1, xRight, y0 - 1, color);
		drawColoredLine(g, xLeft, y0 + 22, xRight, y0 + 22, color);

		drawColoredLine(g, xOuterLeft, y0 - 2, xOuterLeft, y0 + 23, 0x00FF8000);
		drawColoredLine(g, xOuterRight, y0 - 2, xOuterRight, y0 + 23, 0x00FF8000);

		drawColoredLine(g, xLeft, y0 - 1, xLeft, y0 + 22, color);
		drawColoredLine(g, xRight, y0 - 1, xRight, y0 + 22, color);

	}
		
	public static void drawTiled(Graphics g, int x, int y, int width, int height, int color) {
		fillRectColored(g, x, y, width, height, color);
	}

	/**
	 * Row i spans 2i+1 pixels, so five rows make a 9-pixel base with the tip at (x, y). A type
	 * outside 0..3 draws nothing.
	 */
	public static void drawArrow(Graphics g, int color, int type, int x, int y){
		if (type == 0) {
					//draw arrow up
					for (int i = 0; i < 5; i++) {
					    drawColoredLine(g, x- i, y + i, x + i, y + i, color);
				
				    	   }      
				    }else if (type == 1) {
					//draw arrow down
					for (int i = 0; i < 5; i++) {
					    drawColoredLine(g, x - i, y - i, x + i, y - i, color);
					   }
				    }else if (type == 2) {
					//draw arrow left
					for (int i = 0; i < 5; i++) {
					    drawColoredLine(g, x + i, y - i, x + i, y + i, color);
					   }
				    }else if (type == 3) {
					//draw arrow right
					for (int i = 0; i < 5; i++) {
					    drawColoredLine(g, x - i, y - i, x - i, y + i, color);
					   }
				    }
		
	}

}
