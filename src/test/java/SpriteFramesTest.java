/*
 * Builds sprite resources byte by byte in memory, loads them through SpriteFrames.load and checks
 * the loaded sections, the decoded pixels and the drawn results. Bytes writes values
 * little-endian, header writes the flag word, pixels appends a palette and frame data, and frame
 * or drawable wrap these into whole resources. Decoded images are read back through reflection on
 * the private images field, by palette and then frame. They are compared as ARGB rows against
 * greys of the expected palette indexes. Drawing checks run inside Phone.serially on fresh mutable
 * images.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFramesTest {
	/**
	 * Each value is a single bit, so a resource's flag word is the OR of the sections it holds,
	 * e.g. FRAMES | PALETTES is 0x01000001.
	 */
	static final int FRAMES = 1, HOTSPOTS = 2, TYPES = 4, CELLS = 256, PARTS = 65536, PALETTES = 16777216, ENCODED = 536870912;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** Little-endian bytes of a sprite resource, in the order SpriteFrames.load reads them. */
	static final class Bytes extends ByteArrayOutputStream {
		/**
		 * Writes only the low 8 bits of each value, so 255 and -1 both give the byte 0xFF.
		 */
		Bytes b(int... values) {
			for (int v : values)
				write(v);
			return this;
		}

		/**
		 * Writes each value as two bytes, low byte first; negative values come out in 16-bit two's
		 * complement, e.g. -3 as 0xFD then 0xFF.
		 */
		Bytes s(int... values) {
			for (int v : values)
				b(v, v >> 8);
			return this;
		}

		/**
		 * Loads from offset 0 of everything written so far into a fresh instance.
		 */
		SpriteFrames load() {
			SpriteFrames sprite = new SpriteFrames();
			sprite.load(toByteArray(), 0);
			return sprite;
		}
	}

	static Bytes header(int flags) {
		// Two zero bytes, then the flags as two 16-bit halves, so flag bits above 15, such as
		// PALETTES, land in the second half.
		return new Bytes().b(0, 0).s(flags, flags >> 16);
	}

	/** A 4444 palette of these colours, then each frame's pixels in the given encoding. */
	static Bytes pixels(Bytes bytes, int[] palette, int encoding, int[]... frames) {
		bytes.s(0x4444).b(1, palette.length).s(palette).s(encoding);
		// Each frame's data is prefixed by its length as a 16-bit value, and each data entry is
		// written as one byte.
		for (int[] data : frames)
			bytes.s(data.length).b(data);
		return bytes;
	}

	/** 16 opaque greys in 4444: entry i is i * 0x111111 in ARGB. */
	static final int[] GREYS = new int[16];
	static {
		// For i = 10 the entry is 0xFAAA, which 4444 expansion turns into 0xFFAAAAAA.
		for (int i = 0; i < 16; i++)
			GREYS[i] = 0xF000 | i * 0x111;
	}

	/** One frame of w by 1 with these palette entries and data. */
	static SpriteFrames frame(int w, int[] palette, int encoding, int... data) {
		// One frame count, then width w and height 1, followed by the palette and the frame's
		// data.
		return pixels(header(FRAMES | PALETTES).s(1).b(w, 1), palette, encoding, data).load();
	}

	static Image image(SpriteFrames sprite, int palette, int frame) throws Exception {
		// images is private, so reflection reads it; it is indexed by palette first and frame
		// second, and an entry is null where no image was built.
		Field images = SpriteFrames.class.getDeclaredField("images");
		images.setAccessible(true);
		return ((Image[][]) images.get(sprite))[palette][frame];
	}

	static int[] row(Image image) {
		int[] argb = new int[image.getWidth()];
		// Reads the top row only, which holds every pixel of the one-pixel-high frames most tests
		// use.
		image.getRGB(argb, 0, argb.length, 0, 0, argb.length, 1);
		return argb;
	}

	static int[] greys(int... indexes) {
		// Overwrites the argument in place and returns it; index 4 becomes 0xFF444444.
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = 0xFF000000 | indexes[i] * 0x111111;
		return indexes;
	}

	@Test
	public void loadReadsEverySectionAndAnswersTheQueries() {
		// Two frames of four bytes each follow the count here, twice the two bytes per frame that
		// frame() writes with only FRAMES and PALETTES set.
		Bytes bytes = header(FRAMES | HOTSPOTS | CELLS | PARTS | PALETTES).s(2).b(1, 2, 3, 2, 0, 0, 2, 2);
		// The -3 here and the later -1 and -2 are written as 16-bit two's complement; the negative
		// coordinates asserted below come through them.
		bytes.s(2).b(0).s(5, -3).b(0).b(1).s(0, 0).b(128);
		bytes.s(2).s(1, 2, 3, 4, 10, 20, 5, 6);
		bytes.s(2).b(1).s(0).b(2).b(1).s(1).b(0).s(0, 0, 3, 2, -1, -2, 4, 4);
		bytes.s(2).b(0, 7).s(2, 1).b(0).b(5, 9).s(0, 0).b(128);
		bytes.s(1).b(2).s(0);
		SpriteFrames sprite = pixels(bytes, new int[] { 0xF12A, 0 }, 0x5602, new int[] { 0, 1, 0, 1, 0, 1 }, new int[] { 1, 1, 1, 1 }).load();
		assertEquals(2, sprite.getFrameCount());

		short[] rect = new short[4];
		sprite.getFrameBounds(rect, 1);
		assertArrayEquals(new short[] { 0, 0, 2, 2 }, rect);
		sprite.getCellRect(rect, 0, 0, 0, 10, 0);
		assertArrayEquals(new short[] { -9, 2, -6, 6 }, rect);
		sprite.getCellRect(rect, 0, 0, 1, 10, 0);
		assertArrayEquals(new short[] { -14, 2, -11, 6 }, rect);
		// The previous call left a non-zero rectangle, so this checks that a query with nothing to
		// report writes zeros rather than leaving the array as it was.
		sprite.getCellRect(rect, 0, 2, 0, 10, 0);
		assertArrayEquals(new short[] { 0, 0, 0, 0 }, rect);
		sprite.getCellRect(rect, 1, -1, 0, 10, 0);
		assertArrayEquals(new short[] { -11, -2, -7, 2 }, rect);
		sprite.getPartRect(rect, 0, 0, -1, 0, 0, 0);
		assertArrayEquals(new short[] { 2, 1, 5, 3 }, rect);
		assertEquals(0, sprite.getPartId(0, 0));
		assertEquals(517, sprite.getPartId(0, 1));
		assertEquals(9, sprite.getPartAux(0, 1));
		assertEquals(2, sprite.getAnimationLength(0));
		assertEquals(513, sprite.getPointId(1, 0));
	}

	@Test
	public void typedFramesReferToOthersAndHaveNoPixels() throws Exception {
		Bytes bytes = header(FRAMES | TYPES | PALETTES).s(3).b(255).s(1, 0).b(2, 1, 254).s(0, 0).b(2, 1, 0, 2, 1);
		SpriteFrames sprite = pixels(bytes, GREYS, 0x5602, new int[0], new int[0], new int[] { 3, 4 }).load();
		sprite.createFrameImages(0, 0, -1);
		// Frames with empty pixel data get no image, so their slots stay null while frame 2 still
		// decodes.
		assertNull(image(sprite, 0, 0));
		assertNull(image(sprite, 0, 1));
		assertArrayEquals(greys(3, 4), row(image(sprite, 0, 2)));
	}

	@Test
	public void everyPixelEncodingAndPaletteFormatDecodes() throws Exception {
		// Each row starts with the encoding word, followed by the frame's data bytes; the matching
		// row of decoded holds the eight palette indexes expected for that 8 by 1 frame.
		int[][] encoded = { { 0x64F0, 0x3A, 0x1B, 0x0C, 0x05 }, { 0x27F1, 131, 7, 2, 3, 130, 9, 1 },
				{ 0x56F2, 130, 4, 5, 3, 6, 0, 9, 131, 1, 2, 3 }, { 0x1600, 0x12, 0x34, 0x56, 0x78 }, { 0x0400, 0x1B, 0xE4 },
				{ 0x0200, 0xB1 }, { 0x5602, 15, 14, 13, 12, 11, 10, 9, 8 } };
		int[][] decoded = { { 10, 10, 10, 10, 11, 11, 12, 5 }, { 7, 7, 7, 2, 3, 9, 9, 1 }, { 4, 5, 6, 6, 6, 1, 2, 3 },
				{ 1, 2, 3, 4, 5, 6, 7, 8 }, { 0, 1, 2, 3, 3, 2, 1, 0 }, { 1, 0, 1, 1, 0, 0, 0, 1 }, { 15, 14, 13, 12, 11, 10, 9, 8 } };
		for (int i = 0; i < encoded.length; i++) {
			SpriteFrames sprite = frame(8, GREYS, encoded[i][0], Arrays.copyOfRange(encoded[i], 1, encoded[i].length));
			sprite.createFrameImages(0, 0, -1);
			// The message names the encoding in hex, so a failure shows which row broke.
			assertArrayEquals("encoding " + Integer.toHexString(encoded[i][0]), greys(decoded[i]), row(image(sprite, 0, 0)));
		}

		// 4444 entries expand each 4-bit channel n to n * 0x11, so 0xF12A becomes 0xFF1122AA and
		// 0x8F00, with alpha 8, becomes 0x88FF0000.
		SpriteFrames sprite = frame(2, new int[] { 0xF12A, 0x8F00 }, 0x5602, 0, 1);
		sprite.createFrameImages(0, 0, -1);
		assertArrayEquals(new int[] { 0xFF1122AA, 0x88FF0000 }, row(image(sprite, 0, 0)));
		// 1555: bit 15 clear is transparent.
		sprite = header(FRAMES | PALETTES).s(1).b(3, 1).s(0x5515).b(1, 3).s(0xFFFF, 0x7FFF, 0xFC1F).s(0x5602, 3).b(0, 1, 2).load();
		sprite.createFrameImages(0, 0, -1);
		int[] argb = row(image(sprite, 0, 0));
		// 5-bit channels are shifted left by 3 without filling the low bits, so 31 gives 0xF8 and
		// 0xFFFF gives 0xFFF8F8F8 rather than white.
		assertEquals(0xFFF8F8F8, argb[0]);
		// Only the alpha byte is checked for the transparent entry, leaving its colour bits open.
		assertEquals(0, argb[1] >>> 24);
		assertEquals(0xFFF800F8, argb[2]);
	}

	/** Frame 0 (2 by 2, greys 1 2 / 3 4) at point (1, 0) of cell 0; cell 1 draws cell 0 at (3, 4); animation 0 has this many parts, each cell 0. */
	static SpriteFrames drawable(int parts) {
		Bytes bytes = header(FRAMES | CELLS | PARTS | PALETTES).s(1).b(2, 2);
		bytes.s(2).b(0).s(1, 0).b(0).b(0).s(3, 4).b(16).s(0);
		bytes.s(2).b(1).s(0).b(0).b(1).s(1).b(0).s(0, 0, 2, 2, 0, 0, 2, 2);
		bytes.s(parts);
		for (int i = 0; i < parts; i++)
			bytes.b(0, 0).s(0, 0).b(0);
		// The animation's part count is written as a single byte, so drawable only holds up to 255
		// parts.
		bytes.s(1).b(parts).s(0);
		return pixels(bytes, GREYS, 0x5602, new int[] { 1, 2, 3, 4 }).load();
	}

	static int[] drawn(Image image, int x, int y) {
		int[] argb = new int[4];
		// Copies a 2 by 2 block starting at (x, y) in row order: top-left, top-right, bottom-left,
		// bottom-right.
		image.getRGB(argb, 0, 2, x, y, 2, 2);
		return argb;
	}

	@Test
	public void framesDrawMirroredThroughPlainDecodingImagesAndTheCache() {
		// The same sprite is drawn with no built images, with images from createFrameImages and
		// through the cache, and each way must give the same pixels.
		SpriteFrames plain = drawable(1), images = drawable(1), cached = drawable(1);
		images.createFrameImages(0, 0, -1);
		cached.selectCache(0);
		SpriteFrames.initCache(0, 0);
		Phone.serially(() -> {
			for (SpriteFrames sprite : new SpriteFrames[] { plain, images, cached }) {
				// Mirrored, the frame extends left of or above the point.
				int[][] at = { { 11, 10 }, { 7, 10 }, { 11, 8 }, { 7, 8 } };
				// Bit 0 of modifiers swaps columns and bit 1 swaps rows; unmirrored the frame
				// starts at x = 10 + 1 = 11, mirrored left at 10 - 1 - 2 = 7, mirrored up at y =
				// 10 - 0 - 2 = 8.
				int[][] expected = { greys(1, 2, 3, 4), greys(2, 1, 4, 3), greys(3, 4, 1, 2), greys(4, 3, 2, 1) };
				for (int modifiers = 0; modifiers < 4; modifiers++) {
					// A fresh image for each case keeps earlier draws out of the checked block.
					Image image = Image.createImage(20, 20);
					sprite.drawPart(image.getGraphics(), 0, 0, 10, 10, modifiers, 0, 0);
					assertArrayEquals(expected[modifiers], drawn(image, at[modifiers][0], at[modifiers][1]));
				}
			}
			Image image = Image.createImage(20, 20);
			Graphics g = image.getGraphics();
			// Placed at (-1, -1), only the frame's bottom-right pixel, grey 4, lands on (0, 0).
			plain.drawFrame(g, 0, -1, -1, 0);
			assertEquals(greys(4)[0], Phone.pixel(image, 0, 0));
			// Cell 1 offsets cell 0 by (3, 4) and cell 0 offsets the frame by (1, 0), so from (10,
			// 10) the frame lands at (14, 14).
			plain.drawCell(g, 1, 10, 10, 0, 0, 0);
			assertArrayEquals(greys(1, 2, 3, 4), drawn(image, 14, 14));
		});
	}

	/** A PNG chunk's data and then its CRC, which covers the type and the data. */
	static void record(Bytes out, String type, int... data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(new Bytes().b(data).toByteArray());
		int c = (int) crc.getValue();
		// The CRC is written big-endian, as PNG requires; b keeps only the low byte of each shift.
		out.b(data).b(c >>> 24, c >> 16, c >> 8, c);
	}

	/** A 2 by 1 PNG of palette indexes 0 and 1, its tRNS chunk right after PLTE. */
	static byte[] png(int[] plte, int[] trns) throws Exception {
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			// One scanline: filter byte 0, then palette indexes 0 and 1, deflated with the zlib
			// framing that IDAT data uses.
			z.write(new byte[] { 0, 0, 1 });
		}
		int[] rows = new int[idat.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = idat.toByteArray()[i];
		String[] types = { "IHDR", "PLTE", "tRNS", "IDAT", "IEND" };
		// IHDR: width 2, height 1, bit depth 8, colour type 3 for palette indexes, then zero
		// compression, filter and interlace methods.
		int[][] data = { { 0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0 }, plte, trns, rows, {} };
		Bytes png = new Bytes().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
		for (int i = 0; i < types.length; i++) {
			// Each chunk length fits in its last byte, since all data here is shorter than 256
			// bytes.
			png.b(0, 0, 0, data[i].length);
			png.write(types[i].getBytes(), 0, 4);
			record(png, types[i], data[i]);
		}
		return png.toByteArray();
	}

	@Test
	public void imagesTakeAMaskAlphaLevelsAndEncodedPalettes() throws Exception {
		// Opaque pixels take their alpha from the blue byte of the mask's pixels.
		SpriteFrames sprite = frame(2, new int[] { 0xF12A, 0 }, 0x5602, 0, 1);
		// The mask's only entry, 0xF008, has blue nibble 8, which expands to alpha 0x88 on the
		// opaque pixel; the transparent pixel stays 0.
		sprite.buildImagesFrom(0, 0, -1, frame(2, new int[] { 0xF008 }, 0x5602, 0, 0));
		// The image built before unload stays readable afterwards.
		sprite.unload();
		assertArrayEquals(new int[] { 0x881122AA, 0 }, row(image(sprite, 0, 0)));
		SpriteFrames unloaded = frame(2, GREYS, 0x5602, 1, 1);
		unloaded.unload();
		Phone.serially(() -> {
			Image image = Image.createImage(2, 1);
			unloaded.drawFrame(image.getGraphics(), 0, 0, 0, 0);
			// A new mutable image is white, so the unchanged 0xFFFFFFFF shows that the unloaded
			// sprite draws nothing.
			assertEquals(0xFFFFFFFF, Phone.pixel(image, 0, 0));
		});

		sprite = frame(2, new int[] { 0xF12A, 0 }, 0x5602, 0, 1);
		// The colour becomes 0x00FF00 and alpha comes from the entry's blue byte, 0xAA from
		// 0xFF1122AA; the transparent entry keeps alpha 0.
		sprite.applyAlpha(0, 0x00FF00);
		sprite.createFrameImages(0, 0, -1);
		assertArrayEquals(new int[] { 0xAA00FF00, 0x0000FF00 }, row(image(sprite, 0, 0)));
		// A fixed alpha level then replaces that per-entry alpha for the opaque pixel.
		sprite.setAlphaLevel(0, 0x40);
		sprite.createFrameImages(0, 0, -1);
		assertArrayEquals(new int[] { 0x4000FF00, 0x0000FF00 }, row(image(sprite, 0, 0)));
		// In 1555 the key is 0xF800F8: neither call gives it alpha.
		sprite = header(FRAMES | PALETTES).s(1).b(3, 1).s(0x5515).b(1, 3).s(0xFFFF, 0x7C1F, 0xFC1F).s(0x5602, 3).b(0, 1, 2).load();
		sprite.applyAlpha(0, 0x00FF00);
		sprite.setAlphaLevel(0, 0x40);
		sprite.createFrameImages(0, 0, -1);
		assertArrayEquals(new int[] { 0x4000FF00, 0x00F800F8, 0xFFF800F8 }, row(image(sprite, 0, 0)));

		// Each palette record replaces the PNG's PLTE and tRNS data.
		byte[] png = png(new int[] { 255, 0, 0, 0, 0, 255 }, new int[] { 255, 255 });
		// With ENCODED alone, the PNG follows its 16-bit length and the palette records follow the
		// PNG.
		Bytes bytes = header(ENCODED).s(png.length);
		bytes.write(png, 0, png.length);
		bytes.b(2, 2);
		record(bytes, "PLTE", 255, 0, 0, 0, 0, 255);
		record(bytes, "tRNS", 255, 255);
		record(bytes, "PLTE", 0, 255, 0, 255, 255, 255);
		record(bytes, "tRNS", 255, 0);
		SpriteFrames encoded = bytes.load();
		// Palette 1 is the second record, green and white with tRNS 255 and 0, so pixel 0 is
		// opaque green and pixel 1 transparent.
		encoded.createFrameImages(1, 0, -1);
		int[] argb = row(image(encoded, 1, 0));
		assertEquals(0xFF00FF00, argb[0]);
		assertEquals(0, argb[1] >>> 24);
	}
}
