/*
 * Parses one packed little-endian sprite resource into tables of frame sizes, cells made of
 * points, animations made of parts, ARGB palettes and encoded pixel streams, then turns frames
 * into MIDP images and draws them. load must run first. Either prebuilt per-palette images or the
 * static round-robin image cache (selectCache for each sprite, then initCache) decides where
 * drawFrame finds an image; without one it decodes on every draw. Drawing walks from an animation
 * part to a cell, through its points to nested cells or frames, combining flip bits by XOR at each
 * level. decodePixels expands a frame through the selected palette into a static buffer that every
 * instance shares. Palette recoloring affects only images created afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFrames {

  // Parse a fully-loaded sprite resource array:
  final void load(byte[] value, int offset) {
    try {
      // The header is read at absolute indices 2..7 while offset advances from the value passed
      // in, so the two agree only when load is called with offset 0.
      offset += 3;                                            // the header fields are read at fixed positions
      // Each tested bit enables one section, read in this order: 1 frame descriptors, 256 points
      // and cells, 65536 parts and animations, 16777216 palettes and pixel streams, 536870912 an
      // encoded image with palette chunks.
      flags = (value[2] & 0xFF)
            | (value[3] & 0xFF) << 8
            | (value[4] & 0xFF) << 16
            | (value[5] & 0xFF) << 24;
      offset += 3;
      if ((flags & 1) != 0) {                                 // frame descriptors
        // A count of zero leaves every frame array null, and the later pixel-stream loop is
        // skipped as well.
        frameCount = (value[6] & 0xFF) | (value[7] & 0xFF) << 8;
        offset += 2;
        if (0 < frameCount) {
          if ((flags & 2) != 0) {
            frameHotspotX = new byte[frameCount];
            frameHotspotY = new byte[frameCount];
          }
          frameWidths = new byte[frameCount];
          frameHeights = new byte[frameCount];
          if ((flags & 4) != 0) {
            frameTypes = new byte[frameCount];
          }
          if ((flags & 4) != 0) {
            // A type byte of 255 or 254 is followed by a 4-byte reference, then width and height,
            // and becomes type 1 or 2; any other type byte is followed by width and height only.
            // For example, FE 01 00 00 00 10 08 gives type 2, reference 1, 16x8.
            for (int index = 0, type; index < frameCount; ++index) {
              if ((type = value[offset++] & 0xFF) == 255) {
                // Allocated on the first reference, so it stays null when no frame refers
                // elsewhere.
                if (frameRefs == null) frameRefs = new int[frameCount];
                frameTypes[index] = 1;
                frameRefs[index] = (value[offset++] & 0xFF)
                                 | (value[offset++] & 0xFF) << 8
                                 | (value[offset++] & 0xFF) << 16
                                 | (value[offset++] & 0xFF) << 24;
                frameWidths[index] = value[offset++];
                frameHeights[index] = value[offset++];
              } else if (type == 254) {
                if (frameRefs == null) frameRefs = new int[frameCount];
                frameTypes[index] = 2;
                frameRefs[index] = (value[offset++] & 0xFF)
                                 | (value[offset++] & 0xFF) << 8
                                 | (value[offset++] & 0xFF) << 16
                                 | (value[offset++] & 0xFF) << 24;
                frameWidths[index] = value[offset++];
                frameHeights[index] = value[offset++];
              } else {
                frameTypes[index] = 0;
                frameWidths[index] = value[offset++];
                frameHeights[index] = value[offset++];
              }
            }
          } else {
            // Plain records are 2 bytes (width, height), or 4 when bit 2 puts hotspot x and y in
            // front.
            for (int index = 0; index < frameCount; ++index) {
              if ((flags & 2) != 0) {
                frameHotspotX[index] = value[offset++];
                frameHotspotY[index] = value[offset++];
              }
              frameWidths[index] = value[offset++];
              frameHeights[index] = value[offset++];
            }
          }
        }
      }
      if ((flags & 256) != 0) {                               // points, sub-rectangles and cells
        int count;
        // Point records are 6 bytes: id, x, y and flags, with x and y as signed 16-bit values.
        if (0 < (count = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8)) {
          pointIds = new byte[count];
          pointX = new short[count];
          pointY = new short[count];
          pointFlags = new byte[count];
          for (int index = 0; index < count; ++index) {
            pointIds[index] = value[offset++];
            // The short cast keeps the sign: bytes FE FF give 65534, which becomes -2.
            pointX[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            pointY[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            pointFlags[index] = value[offset++];     
          }
        }
        int rects;
        if (0 < (rects = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8)) {
          // Four shorts per rectangle: x, y, width, height; getCellRect uses only the low byte of
          // width and height.
          subRects = new short[rects << 2];
          for (int index = 0; index < rects; ++index) {
            subRects[index << 2] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            subRects[(index << 2) + 1] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            subRects[(index << 2) + 2] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            subRects[(index << 2) + 3] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
          }
        }
        // Cell records are 4 bytes: a point count stored in cellFlags, the index of the first
        // point, and a rectangle count that is summed into cellOffsets, so cellOffsets[c] up to
        // cellOffsets[c+1] spans cell c's subRects. Counts 2 and 3 give offsets 0, 2, 5.
        cellCount = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8;
        if (0 < cellCount) {
          cellFlags = new byte[cellCount];
          cellStart = new short[cellCount];
          short total = 0;
          cellOffsets = new short[cellCount + 1];
          cellOffsets[0] = 0;
          for (int index = 0; index < cellCount; ++index) {
            cellFlags[index] = value[offset++];
            cellStart[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            total += value[offset++];
            cellOffsets[index + 1] = total;
          }
          // After all cell records come cellCount bounding rectangles, each of four shorts.
          cellRects = new short[cellCount << 2];
          for (int index = 0; index < cellCount; ++index) {
            cellRects[index << 2] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            cellRects[(index << 2) + 1] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            cellRects[(index << 2) + 2] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            cellRects[(index << 2) + 3] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
          }
        }
      }
      if ((flags & 65536) != 0) {
        int count;
        if (0 < (count = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8)) {
          partIds = new byte[count];
          partAux = new byte[count];
          partX = new short[count];
          partY = new short[count];
          partFlags = new byte[count];
          // Part records are 7 bytes: id, aux, x, y and flags. partStart, read below, gives each
          // animation's first record.
          for (int index = 0; index < count; ++index) {
            partIds[index] = value[offset++];
            partAux[index] = value[offset++];
            partX[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            partY[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
            partFlags[index] = value[offset++];
          }
        }
        // Animation records are 3 bytes: the frame count and the index of the first part record,
        // so frame f of animation a is part record partStart[a] + f.
        animationCount = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8;
        if (0 < animationCount) {
          animationLengths = new byte[animationCount];
          partStart = new short[animationCount];
          for (int index = 0; index < animationCount; ++index) {
            animationLengths[index] = value[offset++];
            partStart[index] = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);
          }
        }
      }
      if ((flags & 16777216) != 0) {                          // palettes
        // The format word is decoded only for 17476 and 21781; any other value leaves every
        // palette entry zero and transparentColor unchanged.
        short count = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);  // color format
        paletteCount = value[offset++] & 0xFF;               // number of palettes
        int size;
        // A byte cannot hold 256, so 0 stands for it.
        if ((size = value[offset++] & 0xFF) == 0) {      // entries per palette
          size = 256;
        }
        palettes = new int[paletteCount][];
        for (int part = 0; part < paletteCount; ++part) {
          palettes[part] = new int[size];
          if (count == 17476) {                    // 4 bits per channel
            for (int color, index = 0; index < size; ++index) {
              // Any entry whose top nibble is not F is not fully opaque and marks the sprite as
              // having alpha.
              if (((color = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8) & 61440/*0xF000*/) != 61440) {
                hasAlpha = true;
              }
              // Each nibble is duplicated into a full byte: 0xF8A3 becomes 0xFF88AA33.
              palettes[part][index] = (color & 61440) << 16
                                    | (color & 61440) << 12
                                    | (color & 3840/*0xF00*/) << 12
                                    | (color & 3840/*0xF00*/) << 8
                                    | (color & 240/*0xF0*/) << 8
                                    | (color & 240/*0xF0*/) << 4
                                    | (color & 15/*0xF*/) << 4
                                    | (color & 15/*0xF*/);
            }
            // The key makes applyAlpha and setAlphaLevel leave entries of this RGB untouched.
            transparentColor = 16711935/*0xFF00FF*/;
          } else if (count == 21781) {          // 5 bits per color channel, 1 alpha bit
            for (int color, index = 0; index < size; ++index) {
              color = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8;
              int alpha = 0xFF000000;
              // A clear bit 15 makes the entry fully transparent. Channels are shifted into the
              // top five bits of each byte, so 0xFFFF becomes 0xFFF8F8F8.
              if ((color & 32768) != 32768) {
                alpha = 0;
                hasAlpha = true;
              }
              palettes[part][index] = alpha
                                    | (color & 31744/*0x7C00*/) << 9  // SHIFT R
                                    | (color & 992/*0x3E0*/) << 6   // SHIFT G
                                    | (color & 31/*0x1F*/) << 3;    // SHIFT B
            }
            // 0xF800F8 is what this expansion yields for full red, zero green and full blue, so
            // entries of that color match the key.
            transparentColor = 16253176/*0xF800F8*/;
          }
        }
        // The decoders in decodePixels and buildImagesFrom branch on this value; any value they do
        // not test decodes nothing.
        compressionType = (short) ((value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8);   // pixel encoding
        if (compressionType == 25840/*0x64F0*/) {
          // mask and shift that split a byte into palette index and run length
          for (indexShift = 0, count = (short) (size - 1), indexMask = 1; count != 0; count >>= 1, indexMask <<= 1, ++indexShift) {
          }
          // The loop counts the bits of size - 1. For size 16 it runs four times, so indexShift is
          // 4 and indexMask becomes 16, then 15. For size 256, indexShift is 8 and indexMask is
          // 255, which leaves no bits for run lengths.
          --indexMask;
        }
        // The first pass walks the length-prefixed blocks on a separate index to find each frame's
        // start and the total size. The second pass copies the blocks without their 2-byte
        // prefixes. Lengths 10 and 6 give offsets 0 and 10 and a 16-byte pixelData.
        if (0 < frameCount) {
          pixelOffsets = new int[frameCount];
          int total = 0;
          for (int index = offset, frame = 0; frame < frameCount; ++frame) {
            int length = (value[index++] & 0xFF) | (value[index++] & 0xFF) << 8;
            pixelOffsets[frame] = total;
            index += length;
            total += length;
          }
          pixelData = new byte[total];
          for (int index = 0; index < frameCount; ++index) {
            int length = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8;
            System.arraycopy(value, offset, pixelData, pixelOffsets[index], length);
            offset += length;
          }
        }
      }
      if ((flags & 536870912) != 0) {    // encoded image with per-palette color and alpha chunks
        // The encoded image is copied whole; createFrameImages later writes a palette's chunks
        // into it before building the image.
        int length = (value[offset++] & 0xFF) | (value[offset++] & 0xFF) << 8;
        pixelData = new byte[length];
        System.arraycopy(value, offset, pixelData, 0, length);
        offset += length;
        paletteCount = value[offset++] & 0xFF;
        if ((paletteSize = value[offset++] & 0xFF) == 0) {
          paletteSize = 256;
        }
        // Each palette holds paletteSize * 3 + 4 color bytes, then paletteSize + 4 alpha bytes.
        // For a size of 16 that is 52 + 20 = 72 bytes per palette.
        length = paletteSize * 3 + 4 + paletteSize + 4;
        packedFrames = new byte[paletteCount * length];
        System.arraycopy(value, offset, packedFrames, 0, paletteCount * length);
      }      
      // Reached only when every section parsed without an exception.
      ResourceManager.collectGarbage();
    } catch (final Exception e) {
      // Any exception, such as reading past the end of a truncated array, is printed, and the
      // fields assigned before it remain in place.
      e.printStackTrace();
    }
    
  }
  
  // Release the pixel data.
  final void unload() {
    // Afterwards decodePixels returns null, so only frames already turned into images still draw;
    // images and cache entries are kept.
    pixelData = null;
    pixelOffsets = null;
    // createFrameImages needs both pixelData and packedFrames for the encoded image, so it must
    // run before this.
    if ((flags & 536870912) != 0) {
      packedFrames = null;
    }
    ResourceManager.collectGarbage();
  }

  // Create the frame images for one palette, up to the given last frame (-1 for all).
  final void createFrameImages(int index, int offset, int last) {
    if (last == -1) last = frameCount - 1;
    if (images == null) {
      // The outer array is sized by paletteCount, so index must be below it.
      images = new Image[paletteCount][];
    }
    if ((flags & 16777216) != 0) {            // paletted frames
      if (images[index] == null) {
        images[index] = new Image[frameCount];
      }
      // decodePixels reads palettes[paletteIndex], so the requested palette is swapped in for the
      // loop and the caller's selection is restored afterwards.
      int paletteCopy = paletteIndex;
      paletteIndex = index;
      for (int frame = 0; frame <= last; ++frame) {
        int w, h;
        if ((w = frameWidths[frame] & 255) > 0 && (h = frameHeights[frame] & 255) > 0) {
          int[] pixels;
          // A null result (reference frame, or no pixel data) leaves the slot empty, and drawFrame
          // then decodes that frame when it draws.
          if ((pixels = decodePixels(frame, 0)) != null) {
            boolean alpha = false;
            // The scan stops at the first pixel that is not fully opaque, so alpha processing is
            // requested only when the frame needs it.
            for (int pixelIndex = 0, pixelCount = w * h; pixelIndex < pixelCount; ++pixelIndex) {
              if ((pixels[pixelIndex] & 0xFF000000) != 0xFF000000) {
                alpha = true; break;
              }
            }
            images[index][frame] = Image.createRGBImage(pixels, w, h, alpha);
          }
        }
      }
      paletteIndex = paletteCopy;
    }  
    // Both branches run when both section flags are set.
    if ((flags & 536870912) != 0) {          // encoded image
      if (images[index] == null) {
        images[index] = new Image[1];
      }
      // copy the selected palette's color and alpha chunks into the image data
      int paletteLength = paletteSize * 3 + 4;
      int alphaLength = paletteSize + 4;
      // The selected palette's color chunk goes to byte 41 and its alpha chunk to 41 +
      // paletteLength + 8; with a size of 16, that is 52 bytes at 41 and 20 bytes at 101.
      // pixelData is shared by every palette, so each call overwrites the previous palette's
      // chunks before decoding.
      System.arraycopy(packedFrames, index * (paletteLength + alphaLength), pixelData, 41, paletteLength);
      System.arraycopy(packedFrames, index * (paletteLength + alphaLength) + paletteLength, pixelData, 41 + paletteLength + 4 + 4, alphaLength);
      images[index][0] = Image.createImage(pixelData, 0, pixelData.length);
    }
    ResourceManager.collectGarbage();
  }

  // Build the first palette's frame images; opaque pixels take their alpha from the matching pixel of maskFrames.
  final void buildImagesFrom(int dummy, int dummy2, int dummy3, SpriteFrames maskFrames) {
    if (frameCount == 0) return;
    final int last = frameCount - 1;
    if (images == null) {
      images = new Image[paletteCount][];
    }
    if (images[0] == null) {
      images[0] = new Image[frameCount];
    }
    // Pixels are decoded inline into a fresh array rather than through decodePixels. The mask's
    // pixels sit in the static pixelBuffer that all instances share, and decoding this frame there
    // would overwrite them.
    int savedPaletteIndex = paletteIndex;
    paletteIndex = 0;
    for (int frame = 0; frame <= last; ++frame) {
      int w, h;
      if ((w = frameWidths[frame] & 255) > 0 && (h = frameHeights[frame] & 255) > 0) {
        // The mask decodes with its own palette and encoding. Pixel i of the mask is paired with
        // pixel i here, so the two line up only when both frames have the same width. A null mask
        // leaves alpha as decoded.
        int[] maskPixels = maskFrames.decodePixels(frame, 0);
        int[] pixels = null;
        if (pixelData != null && pixelOffsets != null) {
          int[] decoded = new int[w * h];
          int[] colorTable = palettes[paletteIndex];
          if (colorTable != null) {
            final byte[] data = pixelData;
            int index = pixelOffsets[frame];
            int i = 0, count = w * h;
            // These are the same decoders as in decodePixels, without any flipping.
            if (compressionType == 25840) {
              while (i < count) {
                int data2 = data[index++] & 0xFF;
                int color = colorTable[data2 & indexMask];
                data2 >>= indexShift;
                while (data2-- >= 0) {
                  decoded[i++] = color;
                }
              }
            } else if (compressionType == 10225) {
              while (i < count) {
                int color, index2;
                if ((index2 = data[index++] & 0xFF) > 127) {
                  color = colorTable[data[index++] & 0xFF];
                  index2 -= 128;
                  while (index2-- > 0) {
                    decoded[i++] = color;
                  }
                } else {
                  decoded[i++] = colorTable[index2];
                }
              }
            } else if (compressionType == 22258) {
              while (i < count) {
                int index2;
                if ((index2 = data[index++] & 0xFF) > 127) {
                  index2 -= 128;
                  while (index2-- > 0) {
                    decoded[i++] = colorTable[data[index++] & 0xFF];
                  }
                } else {
                  int color = colorTable[data[index++] & 0xFF];
                  while (index2-- > 0) {
                    decoded[i++] = color;
                  }
                }
              }
            } else if (compressionType == 5632) {
              while (i < count) {
                decoded[i++] = colorTable[(data[index] >> 4) & 15];
                decoded[i++] = colorTable[data[index] & 15];
                ++index;
              }
            } else if (compressionType == 1024) {
              while (i < count) {
                decoded[i++] = colorTable[(data[index] >> 6) & 3];
                decoded[i++] = colorTable[(data[index] >> 4) & 3];
                decoded[i++] = colorTable[(data[index] >> 2) & 3];
                decoded[i++] = colorTable[data[index] & 3];
                ++index;
              }
            } else if (compressionType == 512) {
              while (i < count) {
                decoded[i++] = colorTable[(data[index] >> 7) & 1];
                decoded[i++] = colorTable[(data[index] >> 6) & 1];
                decoded[i++] = colorTable[(data[index] >> 5) & 1];
                decoded[i++] = colorTable[(data[index] >> 4) & 1];
                decoded[i++] = colorTable[(data[index] >> 3) & 1];
                decoded[i++] = colorTable[(data[index] >> 2) & 1];
                decoded[i++] = colorTable[(data[index] >> 1) & 1];
                decoded[i++] = colorTable[data[index] & 1];
                ++index;
              }
            } else if (compressionType == 22018) {
              while (i < count) {
                decoded[i++] = colorTable[data[index++] & 255];
              }
            }
            if (maskPixels != null) {
              for (int pixelIndex = 0; pixelIndex < decoded.length; ++pixelIndex) {
                // Only pixels with nonzero alpha take the mask's low byte as their alpha:
                // 0xFF123456 with mask pixel 0xFF000080 becomes 0x80123456.
                if ((decoded[pixelIndex] & 0xFF000000) != 0) {
                  decoded[pixelIndex] = decoded[pixelIndex] & 0xFFFFFF | (maskPixels[pixelIndex] & 0xFF) << 24;
                }
              }
            }
            pixels = decoded;
          }
        }
        if (pixels != null) {
          boolean alpha = false;
          for (int pixelIndex = 0, pixelCount = w * h; pixelIndex < pixelCount; ++pixelIndex) {
            if ((pixels[pixelIndex] & 0xFF000000) != 0xFF000000) {
              alpha = true; break;
            }
          }
          images[0][frame] = Image.createRGBImage(pixels, w, h, alpha);
        }
      }
    }
    paletteIndex = savedPaletteIndex;
  }

  // Decode a frame into the shared pixel buffer; without a selected cache the pixels are mirrored as flipFlags ask.
  private int[] decodePixels(int frame, int flipFlags) {
    int[] pixels;
    if (pixelData == null || pixelOffsets == null) {
      return null;
    }
    // Typed frames 1 and 2 carry a reference instead of a pixel stream, so there is nothing to
    // decode.
    if ((flags & 4) != 0 && frameTypes[frame] != 0) {     // reference?
      return null;
    }
    int w = frameWidths[frame] & 255;
    int h = frameHeights[frame] & 255;
    if (pixelBuffer == null) {
      // The buffer is allocated once and shared by every instance, so each call overwrites the
      // previous result, and callers must use the pixels before the next decode.
      pixelBuffer = new int[200 * 256];
    }
    pixels = pixelBuffer;
    int[] colorTable = palettes[paletteIndex];
    if (colorTable != null) {
      final byte[] data = pixelData;
      int index = pixelOffsets[frame];
      int i = 0, count = w * h;
      // With indexShift 4, the byte 0x23 gives color 3 and run value 2; the post-decrement test
      // writes run + 1 pixels, so three pixels.
      if (compressionType == 25840/*0x64F0*/) { // runs: low bits palette index, high bits run length
        while (i < count) {
          int data2 = data[index++] & 0xFF;
          int color = colorTable[data2 & indexMask];
          data2 >>= indexShift;
          while (data2-- >= 0) {
            pixels[i++] = color;
          }
        }
      } else if (compressionType == 10225/*0x27F1*/) { // repeated-color runs or single pixels
        while (i < count) {
          int color, index2;
          if ((index2 = data[index++] & 0xFF) > 127) {
            color = colorTable[data[index++] & 0xFF];
            index2 -= 128;
            while (index2-- > 0) {
              pixels[i++] = color;
            }
          } else {
            pixels[i++] = colorTable[index2];
          }
        }
      } 
      else if (compressionType == 22258) { // literal runs or repeated-color runs
        while (i < count) {
          int index2;
          if ((index2 = data[index++] & 0xFF) > 127) {
            index2 -= 128;
            while (index2-- > 0) {
              pixels[i++] = colorTable[data[index++] & 0xFF];
            }
          } else {
            int color = colorTable[data[index++] & 0xFF];
            while (index2-- > 0) {
              pixels[i++] = color;
            }
          }
        }
      } else if (compressionType == 5632) { // 4 bits per pixel
        while (i < count) {
          pixels[i++] = colorTable[(data[index] >> 4) & 15];
          pixels[i++] = colorTable[data[index] & 15];
          ++index;
        }
      } else if (compressionType == 1024) { // 2 bits per pixel
        while (i < count) {
          pixels[i++] = colorTable[(data[index] >> 6) & 3];
          pixels[i++] = colorTable[(data[index] >> 4) & 3];
          pixels[i++] = colorTable[(data[index] >> 2) & 3];
          pixels[i++] = colorTable[data[index] & 3];
          ++index;
        }
      } else if (compressionType == 512) { // 1 bit per pixel
        while (i < count) {
          pixels[i++] = colorTable[(data[index] >> 7) & 1];
          pixels[i++] = colorTable[(data[index] >> 6) & 1];
          pixels[i++] = colorTable[(data[index] >> 5) & 1];
          pixels[i++] = colorTable[(data[index] >> 4) & 1];
          pixels[i++] = colorTable[(data[index] >> 3) & 1];
          pixels[i++] = colorTable[(data[index] >> 2) & 1];
          pixels[i++] = colorTable[(data[index] >> 1) & 1];
          pixels[i++] = colorTable[data[index] & 1];
          ++index;
          }
      } else if (compressionType == 22018) { // 8 bits per pixel
        while (i < count) {
          pixels[i++] = colorTable[data[index++] & 255];
        }
      }
      // Flipping is skipped while a cache is selected: cache slots are keyed only by frame and
      // palette, so cached images stay unflipped and drawRegion applies the flip.
      if (cacheIndex < 0) {
        int mirror = w - 1;
        if ((flipFlags & 1) != 0) {
          // For w = 4, columns 0 and 3, then 1 and 2, are swapped in every row, stepping through
          // rows by w.
          for (int hIndex = 0; hIndex < mirror; ++hIndex, --mirror) {
            for (int vIndex = 0, color2; vIndex < count; vIndex += w) {
              color2 = pixels[vIndex + hIndex];
              pixels[vIndex + hIndex] = pixels[vIndex + mirror];
              pixels[vIndex + mirror] = color2;
            }
          }
        }
        if ((flipFlags & 2) != 0) {
          // Rows are swapped from the outside in; the middle row of an odd height stays put.
          for (int vIndex = 0, hIndex = (h - 1) * w, color3; vIndex < hIndex; vIndex += w, hIndex -= w) {
            for (int hIndex2 = 0; hIndex2 < w; ++hIndex2) {
              color3 = pixels[vIndex + hIndex2];
              pixels[vIndex + hIndex2] = pixels[hIndex + hIndex2];
              pixels[hIndex + hIndex2] = color3;
            }
          }
        }
      }
      return pixels;
    }
    return null;
  }

  // Get the number of frames contained.
  final int getFrameCount() {
    return frameCount;
  }

  // Get the value of the part shown at a frame of an animation.
  final int getPartAux(int animation, int frame) {
    // The byte is read as unsigned, 0..255.
    return partAux[partStart[animation] + frame] & 255;
  }

  // Get the number of frames of an animation.
  final int getAnimationLength(int animation) {
    return animationLengths[animation] & 255;
  }

  // Get the ID of the part shown at a frame of an animation:
  final int getPartId(int animation, int frame) {
    int index;
    // The ID gets 10 bits: bits 6 and 7 of the flags become bits 8 and 9. Id 5 with flags 0xC0
    // gives 768 + 5 = 773.
    return (partIds[index = partStart[animation] + frame] & 255)
               | (partFlags[index] & 192) << 2;
  }

  // Get the ID of the first point of a cell:
  final int getPointId(int cellIndex, int pointIndex) {
    int index;
    // The ID is built from the cell's first point with the same 10-bit composition as getPartId.
    return (pointIds[index = cellStart[cellIndex]] & 255)
               | (pointFlags[index] & 192) << 2;
  }

  // PART BOUNDS WITH GIVEN CELL RECT
  final void getPartRect(short[] data, int animation, int frame, int cellInstIndex, int modifiers, int posX, int posY) {
    int index, cellIndex;
    int offsetX, offsetY;
    cellIndex = partIds[index = partStart[animation] + frame] & 255
                | (partFlags[index] & 192)<<2;
    // Bit 1 of modifiers flips the sign of the part's x offset, and bit 2 does the same for y.
    if ((modifiers & 1) != 0) {
       offsetX = partX[index];
    } else {
      offsetX = -partX[index];
    }
    if ((modifiers & 2) != 0) {
      offsetY = partY[index];
    } else {
      offsetY = -partY[index];
    }
    // & binds tighter than ^, so the part's low four flag bits are XORed into modifiers; a flipped
    // part inside a flipped call draws unflipped.
    getCellRect(data, cellIndex, cellInstIndex, modifiers ^ partFlags[index] & 15, offsetX, offsetY);
  }

  // Get the rectangular boundaries of a cell instance. If the cell contains many rectangles, the index of the rectangle may be provided.
  final void getCellRect(short[] data, int cellIndex, int cellInstIndex, int modifiers, int posX, int posY) {
    int rectIndex, x, y, width, height;
    int idx;
    // -1 asks for the whole cell's bounding rectangle; any other value selects one of the cell's
    // subRects.
    if (cellInstIndex != -1) {
      // An index past the cell's own rectangles yields an all-zero rect: with offsets 0, 2, 5,
      // cell 0 instance 2 gives idx 2, which is not below 2.
      if (cellOffsets[cellIndex + 1] <= (idx = cellInstIndex + cellOffsets[cellIndex])) {
        data[3] = data[2] = data[1] = data[0] = 0;
        return;
      }
      rectIndex = idx << 2; // * 4
      x = subRects[rectIndex++];
      y = subRects[rectIndex++];
      width = subRects[rectIndex++] & 0xFF;
      height = subRects[rectIndex] & 0xFF;
      // The output is left, top, right, bottom. When flipped, the rectangle is mirrored about the
      // origin: x 4, width 10 and pos 0 give 4..14 unflipped and -14..-4 flipped.
      data[0] = (short) (-((modifiers & 1) != 0 ? 
                         posX + (x + width) : 
                         posX - x));
      data[1] = (short) (-((modifiers & 2) != 0 ? 
                          posY + (y + height) : 
                          posY - y));
      data[2] = (short) (data[0] + width);
      data[3] = (short) (data[1] + height);
    } else {
      idx = cellIndex << 2;
      // The whole-cell branch ignores modifiers and subtracts the position from the stored x and
      // y.
      data[0] = (short) (cellRects[idx++] - posX);
      data[1] = (short) (cellRects[idx++] - posY);
      data[2] = (short) (data[0] + cellRects[idx++]);
      data[3] = (short) (data[1] + cellRects[idx]);
    }
  }

  // Get the rectangular boundaries of a frame.
  final void getFrameBounds(short[] data, int index) {
    // Frames are reported with their origin at 0,0.
    data[1] = data[0] = 0;
    data[2] = (short) (frameWidths[index] & 0xFF);
    data[3] = (short) (frameHeights[index] & 0xFF);
  }

  // Draw an instance of a part on the given graphics.
  final void drawPart(Graphics graphics, int animation, int frame, int posX, int posY, int modifiers, int originX, int originY) {
    int index, cellIndex, offsetY;
    int offsetX;
    cellIndex = partIds[index = partStart[animation] + frame] & 255
                | (partFlags[index] & 192) << 2;  // part ID contains top two bits ...
    // For example, originX 10 and partX 3 unflipped give offsetX 7, so the cell is drawn at posX -
    // 7.
    if ((modifiers & 1) != 0) {
      offsetX = originX + partX[index];
    } else {
      offsetX = originX - partX[index];
    }
    if ((modifiers & 2) != 0) {
      offsetY = originY + partY[index];
    } else {
      offsetY = originY - partY[index];
    }
    drawCell(graphics, cellIndex, posX - offsetX, posY - offsetY, modifiers ^ partFlags[index] & 15, offsetX, offsetY);
  }

  // Draw an instance of a cell on the given graphics.
  final void drawCell(Graphics graphics, int cellIndex, int posX, int posY, int modifiers, int offsetX, int offsetY) {
    int index, cellReference, instX, instY, instC;
    // cellFlags holds the number of points, and a cell's points are consecutive from cellStart.
    for (int cellInstIndex = 0, pointCount = cellFlags[cellIndex] & 0xFF; cellInstIndex < pointCount; ++cellInstIndex) {
      int pointId;
      index = cellStart[cellIndex] + cellInstIndex;
      instC = (pointFlags[index] & 255);
      // With bit 16 set, pointId names a cell to draw recursively; otherwise it names a frame.
      // Each point's low four flag bits are XORed in, so nested flips cancel in pairs.
      cellReference = instC & 16;                     // the point refers to another cell
      pointId = (pointIds[index] & 255)
                      | (pointFlags[index] & 192) << 2;
      if ((modifiers & 1) != 0) {
        instX = posX - pointX[index];
      } else {
        instX = posX + pointX[index];
      }
      if ((modifiers & 2) != 0) {
        instY = posY - pointY[index];
      }
      else {
        instY = posY + pointY[index];
      }
      if (cellReference != 0) {
        drawCell(graphics, pointId, instX, instY, modifiers ^ instC & 15, offsetX, offsetY);
      } else {
        // A flipped frame is shifted by its width so that it mirrors about posX: posX 50, pointX
        // 10 and width 20 place it at 20..40, the mirror of 60..80.
        if ((modifiers & 1) != 0) {
          instX -= frameWidths[pointId] & 255;
        }
        if ((modifiers & 2) != 0) {
          instY -= frameHeights[pointId] & 255;
        }
        drawFrame(graphics, pointId, instX, instY, modifiers ^ instC & 15);
      }
    }
  }

  // Draw a frame on the supplied graphics at the specified place, applying the given additional transformation(s).
  final void drawFrame(Graphics graphics, int frameIndex, int posX, int posY, int modifiers) {
    int w, h, cacheSlot;
    int[] pixels;
    Image image;
    // Out-of-range indices and zero-size frames draw nothing.
    if (frameIndex < 0 || frameIndex >= frameCount || (w = frameWidths[frameIndex] & 0xFF) <= 0 || (h = frameHeights[frameIndex] & 0xFF) <= 0) {
      return;
    }
    if (cacheIndex >= 0) {
      int evicted;
      // The slot is unique for each sprite, palette and frame inside the range selectCache
      // reserved: offset 20, frameCount 10, palette 1, frame 3 give slot 33.
      cacheSlot = cacheOffset + frameIndex + paletteIndex * frameCount;
      if (cachedImages[cacheIndex][cacheSlot] == null) {
        // evict the image held by the next slot of the round-robin cache
        int cursor = cacheCursor[cacheIndex];
        // The cursor position holds the slot it filled before, or -1 when unused; that slot's
        // image is dropped.
        if ((evicted = cacheSlots[cacheIndex][cursor]) >= 0) {
          cachedImages[cacheIndex][evicted] = null;
        }
        cacheSlots[cacheIndex][cursor] = (short) cacheSlot;
        // With 100 positions, the 101st distinct miss evicts the image of the first.
        cacheCursor[cacheIndex] = (cacheCursor[cacheIndex] + 1) % cacheSize[cacheIndex];
        // No flip is applied while a cache is selected, and the palette's hasAlpha stands in for a
        // pixel scan. On failure the position stays recorded with an empty slot.
        if ((pixels = decodePixels(frameIndex, modifiers)) != null) {
           cachedImages[cacheIndex][cacheSlot] = Image.createRGBImage(pixels, w, h, hasAlpha);
        } else {
          return;
        }
      }
      image = cachedImages[cacheIndex][cacheSlot];
    } else {
      // Without a cache, images prebuilt for the current palette are used; if missing, the frame
      // is decoded on each draw.
      if (images != null && images[paletteIndex] != null) {
        image = images[paletteIndex][frameIndex];
      } else {
        image = null;
      }
    }
    if (image == null) {
      if ((pixels = decodePixels(frameIndex, modifiers)) != null) {
        // Frames lying wholly left of or above the origin are skipped.
        if (w + posX > 0 && h + posY > 0) {
          // clip the part left of and above the origin
          int index, w2, h2, x2, y2;
          w2 = w;
          h2 = h;
          x2 = posX;
          y2 = posY;
          index = 0;
          // Example: posX -3, posY -2, w 10, h 8 give index 23, w2 7, h2 6, drawn at 0,0; the scan
          // length stays w so rows stay aligned.
          if (y2 < 0) {
            index = -y2 * w;
            h2 += y2;
            y2 = 0;
          }
          if (x2 < 0) {
            index -= x2;
            w2 += x2;
            x2 = 0;
          }
          DrawUtil.drawArgb(graphics, pixels, index, w, x2, y2, w2, h2, hasAlpha);
        }
      }
    } else {
      // flipMap turns modifier bits 0..7 into the drawRegion transform; the image itself is
      // unflipped.
      DrawUtil.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), flipMap[modifiers & 7], posX, posY, 0);
    }
  }

  // Recolor the first palette: each entry's low byte becomes its alpha, the given color its RGB.
  final void applyAlpha(int pixelIndex, int color) {
    // Forcing hasAlpha makes later cache images and raw draws process alpha.
    hasAlpha = true;
    color &= 0xFFFFFF;
    for (int entry = 0; entry < palettes[0].length; ++entry) {
      if ((palettes[0][entry] & 0xFFFFFF) != transparentColor) {
        // Shifting left by 24 makes the entry's low byte its alpha and drops its other channels:
        // 0xFF1020C0 with color 0x00FF00 gives 0xC000FF00. Images made earlier keep their old
        // colors.
        palettes[0][entry] = palettes[0][entry] << 24 | color;
      }
    }
  }

  // Set the alpha of every non-transparent entry of the first palette.
  final void setAlphaLevel(int pixelIndex, int alpha) {
    // Only the low byte is kept: 0x180 becomes 0x80.
    alpha &= 0xFF;
    for (int entry = 0; entry < palettes[0].length; ++entry) {
      // Entries that are already fully transparent stay so, and so does the transparent key.
      if ((palettes[0][entry] & 0xFFFFFF) != transparentColor && palettes[0][entry] >> 24 != 0) {
        palettes[0][entry] = (alpha & 255) << 24 | palettes[0][entry] & 0xFFFFFF;
      }
    }
  }

  // Set up image cache 3 with 100 round-robin slots.
  static void initCache(int dummy, int dummy2) {
    cacheSize[3] = 100;
    cacheSlots[3] = new short[100];
    for (int index = 0; index < cacheSlots[3].length; ++index) {
      cacheSlots[3][index] = -1;
    }
    // The array is sized by cacheTop[3] at the time of the call, so every sprite must call
    // selectCache before this, or its slots would fall past the end.
    cachedImages[3] = new Image[cacheTop[3]];
  }
  
  // Reserve room for this sprite's frames in image cache 3 and draw through it.
  final void selectCache(int index) {
    // Reserves paletteCount * frameCount slots: a sprite with 2 palettes and 10 frames gets slots
    // 0..19, and the next sprite starts at 20.
    cacheOffset = cacheTop[3];
    cacheTop[3] += paletteCount * frameCount;
    cacheIndex = 3;
  }
  

  // -----------------------------------------------------------------------------------------------------------------------
  // -----------------------------------------------------------------------------------------------------------------------

  public static int[] pixelBuffer;
  /**
   * Indexed by modifiers & 7 to give the transform passed to DrawUtil.drawRegion. Bit 1 mirrors
   * columns and bit 2 mirrors rows, the same flips decodePixels applies on the uncached path.
   */
  private static int[] flipMap = {0, 2, 1, 3, 5, 7, 4, 6};
  /**
   * For each cache: slot images, the slot held by each round-robin position (-1 when empty), the
   * next free slot, the next position to evict, and the number of positions. initCache and
   * selectCache use index 3.
   */
  private static Image[][] cachedImages = new Image[4][];
  private static short[][] cacheSlots = new short[4][];
  private static int[] cacheTop = new int[4];
  private static int[] cacheCursor = new int[4];
  private static int[] cacheSize = new int[4];
  /**
   * palettes[palette][entry] holds ARGB colors.
   */
  private int[][] palettes;
  /**
   * Holds each palette's color chunk followed by its alpha chunk, for the encoded-image path.
   */
  private byte[] packedFrames;
  private int paletteCount;
  private int paletteSize;
  private short compressionType;
  /**
   * The low indexShift bits of a run byte pick the color; the bits above them give the run length
   * minus one.
   */
  private int indexMask;
  private int indexShift;

  private int frameCount;
  private byte[] frameHotspotX;
  private byte[] frameHotspotY;
  /**
   * Unsigned bytes; readers mask them with 0xFF.
   */
  public byte[] frameWidths;
  public byte[] frameHeights;
  private byte[] frameTypes;                // nonzero: the frame has no pixel data of its own
  private int[] frameRefs;                  // image reference

  /**
   * Holds each cell's point count.
   */
  private byte[] cellFlags;
  private short[] cellStart;
  /**
   * Has cellCount + 1 running totals of each cell's subRects count.
   */
  private short[] cellOffsets;
  private short[] subRects;
  private short[] cellRects;

  private byte[] pointIds;
  private short[] pointX;
  private short[] pointY;
  /**
   * The low four bits are flips XORed while drawing, bit 16 marks a cell reference, and bits 6 and
   * 7 extend the ID.
   */
  private byte[] pointFlags;

  private byte[] animationLengths;
  public short[] partStart;
  byte[] partIds;
  private byte[] partAux;
  short[] partX;
  private short[] partY;
  /**
   * The low four bits are XORed into the modifiers, and bits 6 and 7 extend the part ID.
   */
  byte[] partFlags;

  private byte[] pixelData;
  /**
   * Start of each frame's stream within pixelData.
   */
  private int[] pixelOffsets;
  /**
   * Indexed as images[palette][frame]; for the encoded image only slot 0 is used.
   */
  private Image[][] images;

  public int paletteIndex;                  // selected palette
  /**
   * This RGB is skipped by palette recoloring.
   */
  private int transparentColor;
  /**
   * Indicates that the palettes contain non-opaque colors.
   */
  private boolean hasAlpha;
  /**
   * Flags telling which sections the resource contains.
   */
  private int flags;

  private int animationCount;

  private int cellCount;

  private int cacheOffset;
  /**
   * -1 draws without a cache; selectCache sets it to 3.
   */
  private int cacheIndex = -1;

}
