/*
 * Runs screen-wide effects for a 320x240 display, kept in static fields that each draw method
 * advances one step and then renders. activeEffects and activeOverlayMask select timed sprite
 * animations and translucent fills, and each effect clears its own bit when it ends. Fades,
 * letterbox bars, ambient particle fields and a five-slot pool of sprite bursts work the same way,
 * so their draw methods must run once per frame or they stall. Most fill effects drop their bit at
 * once when Screen.running is false. Two image helpers blend pixels towards gray and scale an
 * image about its centre.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenEffects
  implements Module, Lifecycle
{
  /**
   * Bitmask read by drawEffects: bit 1 plays sprite 11 once and bit 3 runs the flash. Any set bit
   * 0 clears the whole mask, and bits above 3 are never examined.
   */
  public static int activeEffects;
  /**
   * Alpha of the flash fill for bit 3, which must be set above zero before the bit, since a level
   * of zero or less clears the bit on the next draw.
   */
  public static int flashLevel;
  public static boolean flashRising;
  public static int animFrame;
  public static int animX;
  public static int animY;
  public static int pulseCounter;
  public static int sparkleTimer;
  /**
   * Bitmask read by drawOverlays: bit 2 dims at alpha 127, bit 3 plays sprite 7, bit 4 dims at
   * fadeAlpha, and bits 5 to 7 are ramped fills. A set bit 0 or bit 1 clears the whole mask.
   */
  public static int activeOverlayMask;
  public static int fadeAlpha;
  /**
   * Alpha of the bit 5 fill, raised and lowered in steps of 10 by shakeRampingUp and
   * shakeRampingDown.
   */
  private static int shakeLevel;
  public static boolean shakeRampingUp;
  public static boolean shakeRampingDown;
  private static int flashBlendLevel;
  public static boolean flashRampingUp;
  public static boolean flashRampingDown;
  private static int pulseLevel;
  public static boolean pulseRampingUp;
  public static boolean pulseRampingDown;
  public static boolean fadeActive;
  public static boolean fadingUp;
  public static boolean fadingDown;
  public static boolean fadeHasCallback;
  /**
   * Amount added to or removed from fadeLevel per drawFade call. It must be above zero, or a fade
   * never reaches its end.
   */
  private static int fadeStep;
  private static int fadeColor;
  /**
   * Current fade alpha, held between 0 and 255 by drawFade's clamps.
   */
  private static int fadeLevel;
  public static boolean scrollEnabled;
  private static int scrollOffset;
  public static boolean overlayVisible;
  /**
   * Bar height that drawLetterbox moves overlayHeight towards by overlayStep per frame.
   */
  public static int overlayTargetHeight;
  public static int overlayHeight;
  public static int overlayStep;
  public static int spareCounterO;
  public static int spareCounterP;
  private static SpriteFrames particleSpriteA;
  private static int particleCount;
  private static int particleCapacity;
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleDrift;
  private static int[] particleTimer;
  private static int[] particleDepth;
  private static int[] particleLife;
  private static SpriteFrames particleSpriteB;
  private static int particleCountB;
  private static int particleCapacityB;
  private static int[] particleXB;
  private static int[] particleYB;
  private static int[] particleDriftX;
  private static int[] particleDriftY;
  private static int[] particleDelay;
  private static int[] particleLifeB;
  public static boolean spareFlagQ;
  public static int spareValueR;
  public static boolean spareFlagS;
  public static int spareValueT;
  public static int spareValueU;

  /**
   * Bits are handled from low to high, so a set bit 0 zeroes the mask before the other bits are
   * looked at.
   */
  public static void drawEffects(Graphics graphics)
  {
    for (int i = 0; i < 4; i++)
    {
      if ((activeEffects & 1 << i) == 0)
        continue;
      switch (i)
      {
      case 1:
        if (Screen.getSprite(11) != null)
        {
          Screen.getSprite(11).drawPart(graphics, 0, animFrame, animX, animY, 0, 0, 0);
          // The last frame is drawn before the bit is cleared, so the animation plays through
          // once. A missing sprite clears the bit instead of retrying.
          if (animFrame >= Screen.getSprite(11).getAnimationLength(0) - 1)
          {
            animFrame = 0;
            activeEffects &= -3;
          }
          animFrame += 1;
        }
        else
        {
          activeEffects &= -3;
        }
        break;
      case 2:
        break;
      case 3:
        if (Screen.running)
        {
          if (flashLevel <= 0)
          {
            activeEffects &= -9;
          }
          else if ((flashRising) && (flashLevel < 80))
          {
            flashLevel += 40;
          }
          else
          {
            flashRising = false;
            flashLevel -= 10;
          }
          DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 16724736, flashLevel);
        }
        else
        {
          activeEffects &= -9;
        }
        break;
      default:
        activeEffects = 0;
      }
    }
  }

  public static void drawOverlays(Graphics graphics)
  {
    // While any overlay bit is set, actors whose x lies from 100 up to but not including 200 get
    // an update call once per drawOverlays, before the mask is walked.
    if (activeOverlayMask != 0)
      for (int i = 0; i < Screen.actorCount; i++)
        if ((Screen.actors[i].x >= 100) && (Screen.actors[i].x < 200))
          Screen.actors[i].update();
    for (int j = 0; j < 8; j++)
    {
      if ((activeOverlayMask & 1 << j) == 0)
        continue;
      switch (j)
      {
      case 1:
        activeOverlayMask = 0;
        break;
      case 2:
        if (Screen.running)
        {
          DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 0, 127);
        } else {
          activeOverlayMask &= -5; }
        break;
      case 3:
        if (Screen.getSprite(7) != null)
        {
          Screen.getSprite(7).drawPart(graphics, 0, sparkleTimer, 0, 0, 0, 0, 0);
          if (sparkleTimer >= Screen.getSprite(7).getAnimationLength(0) - 1)
          {
            sparkleTimer = 0;
            activeOverlayMask &= -9;
          }
          else
          {
            sparkleTimer += 1;
          }
        }
        else
        {
          activeOverlayMask &= -9;
        }
        break;
      case 4:
        if (Screen.running)
        {
          DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 0, fadeAlpha);
        } else {
          activeOverlayMask &= -17; }
        break;
      case 5:
        if (Screen.running)
        {
          // The ramp overshoots its cap: with a step of 10 it climbs 0, 10, ..., 130. Falling from
          // 130 it reaches 0, and the bit is cleared only on the frame after that. Neither ramp
          // flag set leaves the fill steady at its current level.
          if (shakeRampingUp)
          {
            if (shakeLevel < 127)
            {
              shakeLevel += 10;
            }
            else
            {
              shakeRampingUp = false;
            }
          }
          else if (shakeRampingDown)
          {
            if (shakeLevel > 0)
            {
              shakeLevel -= 10;
            }
            else
            {
              shakeRampingDown = false;
              activeOverlayMask &= -33;
            }
          }
          if (shakeLevel > 0)
            DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 0, shakeLevel);
        }
        else
        {
          activeOverlayMask &= -33;
        }
        break;
      case 6:
        if (Screen.running)
        {
          // Same ramp as bit 5 with a step of 20, peaking at 140.
          if (flashRampingUp)
          {
            if (flashBlendLevel < 127)
            {
              flashBlendLevel += 20;
            }
            else
            {
              flashRampingUp = false;
            }
          }
          else if (flashRampingDown)
          {
            if (flashBlendLevel > 0)
            {
              flashBlendLevel -= 20;
            }
            else
            {
              flashRampingDown = false;
              activeOverlayMask &= -65;
            }
          }
          if (flashBlendLevel > 0)
            DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 0, flashBlendLevel);
        }
        else
        {
          activeOverlayMask &= -65;
        }
        break;
      case 7:
        if (Screen.running)
        {
          // Same ramp with a step of 30 (0, 30, ..., 150), filled with its own colour rather than
          // black.
          if (pulseRampingUp)
          {
            if (pulseLevel < 127)
            {
              pulseLevel += 30;
            }
            else
            {
              pulseRampingUp = false;
            }
          }
          else if (pulseRampingDown)
          {
            if (pulseLevel > 0)
            {
              pulseLevel -= 30;
            }
            else
            {
              pulseRampingDown = false;
              activeOverlayMask &= -129;
            }
          }
          if (pulseLevel > 0)
            DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, 1114112, pulseLevel);
        }
        else
        {
          activeOverlayMask &= -129;
        }
        break;
      default:
        activeOverlayMask = 0;
      }
    }
  }

  /**
   * Same as startFadeIn, but when drawFade reaches 255 it calls Tick.run() once and then fades
   * back down to 0.
   */
  public static void startFadeInWithCallback(int step, int color)
  {
    fadeHasCallback = true;
    fadingUp = true;
    fadingDown = false;
    fadeActive = true;
    fadeStep = step;
    fadeColor = color;
    fadeLevel = 0;
  }

  /**
   * Fades up from 0 and stays at 255 with fadeActive still true until another fade call changes
   * it.
   */
  public static void startFadeIn(int step, int color)
  {
    fadingUp = true;
    fadingDown = false;
    fadeActive = true;
    fadeStep = step;
    fadeColor = color;
    fadeLevel = 0;
  }

  public static void startFadeOut(int step, int color)
  {
    fadingUp = false;
    fadingDown = true;
    fadeActive = true;
    fadeStep = step;
    fadeColor = color;
    fadeLevel = 255;
  }

  /**
   * Sets only the level and colour. Unless a direction flag is still set from an earlier call,
   * drawFade keeps this level unchanged each frame.
   */
  public static void setFadeLevel(int level, int color)
  {
    fadeActive = true;
    fadeColor = color;
    fadeLevel = level;
  }

  public static void drawFade(Graphics graphics)
  {
    // With step 51 the level goes 51, 102, ..., 255 in five frames. On the sixth frame the upward
    // pass ends and any callback fires, so the fade holds at full cover for one frame before
    // falling.
    if (fadingUp)
    {
      if (fadeLevel < 255)
      {
        fadeLevel += fadeStep;
        if (fadeLevel > 255)
          fadeLevel = 255;
      }
      else
      {
        fadingUp = false;
        if (fadeHasCallback)
        {
          Tick.run();
          fadingDown = true;
        }
      }
    }
    else if (fadingDown)
    {
      if (fadeLevel > 0)
      {
        fadeLevel -= fadeStep;
        if (fadeLevel < 0)
          fadeLevel = 0;
      }
      else
      {
        // Reaching 0 on the way down resets every fade flag, including the callback flag, so a new
        // fade must be started explicitly.
        fadeActive = false;
        fadingUp = false;
        fadingDown = false;
        fadeHasCallback = false;
      }
    }
    if ((fadeActive) && (fadeLevel > 0))
      DrawUtil.fillAlphaRect(graphics, 0, 0, 320, 240, fadeColor, fadeLevel);
  }

  /**
   * Makes two DrawUtil.drawTiled calls at mirrored x positions, scrollOffset - 320 and 320 -
   * scrollOffset.
   */
  public static void drawScroll(Graphics graphics)
  {
    for (int i = 0; i < 2; i++)
    {
      if (i != 0)
        DrawUtil.drawTiled(graphics, 320 - scrollOffset, 0, 320, 0, 0);
      else
        DrawUtil.drawTiled(graphics, scrollOffset - 320, 0, 320, 0, 0);
    }
  }

  /**
   * overlayVisible is only ever cleared here. Bars are drawn at the current height.
   */
  public static void drawLetterbox(Graphics graphics)
  {
    if ((overlayTargetHeight == 0) && (overlayHeight == 0))
    {
      overlayVisible = false;
      return;
    }
    // Steps never overshoot the target: with target 30 and step 8 the height goes 8, 16, 24, 30.
    if (overlayHeight < overlayTargetHeight)
    {
      overlayHeight += overlayStep;
      if (overlayHeight > overlayTargetHeight)
        overlayHeight = overlayTargetHeight;
    }
    else if (overlayHeight > overlayTargetHeight)
    {
      overlayHeight -= overlayStep;
      if (overlayHeight < overlayTargetHeight)
        overlayHeight = overlayTargetHeight;
    }
    if (overlayHeight > 0)
    {
      DrawUtil.setColor(graphics, 0);
      DrawUtil.fillRect(graphics, 0, 0, 320, overlayHeight);
      // The bottom bar starts at 240 - overlayHeight, so the bars mirror each other across the
      // screen.
      DrawUtil.fillRect(graphics, 0, 240 - overlayHeight, 320, overlayHeight);
    }
  }

  public static void drawAmbient(Graphics graphics, int effect)
  {
    if (!Screen.running)
      return;
    switch (effect)
    {
    case 1:
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      return;
    case 5:
      int baseY = 50;
      int count = 30;
      // Setup takes several calls, each of which draws nothing. A call with sprite 39 absent tries
      // to load it, ignoring any failure. A later call that finds the sprite caches it, and the
      // next one allocates the 30 particles. Drawing starts only on the call after that.
      if (particleSpriteA == null)
      {
        if (Screen.getSprite(39) != null)
        {
          particleSpriteA = Screen.getSprite(39);
          return;
        }
        try
        {
          Screen.sprites[39] = Screen.loadSprite(39);
        } catch (Exception e) { }
      } else {
        if (particleCapacity != count)
        {
          particleCount = count;
          particleCapacity = count;
          particleX = new int[count];
          particleY = new int[particleCapacity];
          particleDrift = new int[particleCapacity];
          particleDepth = new int[particleCapacity];
          particleTimer = new int[particleCapacity];
          particleLife = new int[particleCapacity];
          for (int i = 0; i < particleCapacity; i++)
          {
            particleX[i] = (Tick.randomRange(0, 99) * 320 / 100);
            particleY[i] = (baseY + Tick.randomRange(-10, 10));
            particleDrift[i] = Tick.randomRange(1, 2);
            particleDepth[i] = Tick.randomRange(6, 15);
            particleTimer[i] = Tick.randomRange(2, 10);
            particleLife[i] = Tick.randomRange(0, 40);
          }
          return;
        }
        // Each particle moves 5 left and 3 up per frame, plus its drift. The camera's offset from
        // cameraBaseX is taken times 4/5 as parallax, then x is wrapped by adding 320 and taking
        // the remainder.
        for (int i = 0; i < particleCount; i++)
        {
          particleTimer[i] -= 1;
          // When the timer runs out the drift flips sign with a new random size and the timer is
          // reset.
          if (particleTimer[i] <= 0)
          {
            particleTimer[i] = Tick.randomRange(2, 15);
            particleDrift[i] = (particleDrift[i] > 0 ? Tick.randomRange(-1, -4) : Tick.randomRange(1, 4));
          }
          particleX[i] += particleDrift[i];
          particleY[i] -= 3;
          particleX[i] -= 5;
          particleX[i] -= (Screen.cameraX - Screen.cameraBaseX << 2) / 5;
          particleX[i] = ((particleX[i] + 320) % 320);
          // Rows 8 and below rise 6 per frame instead of 3 and come back after a shorter life.
          if (particleDepth[i] <= 8)
            particleY[i] -= 3;
          particleLife[i] -= 1;
          // While life is above 0 the frame is a random pick from Tick.randomRange(0, 3). After
          // that the frame is minus life, so it plays 0, 1, 2 and so on until it passes the length
          // of row particleDepth. The particle is then respawned near baseY with a fresh life.
          int frame = particleLife[i] <= 0 ? -particleLife[i] : Tick.randomRange(0, 3);
          if (frame < particleSpriteA.getAnimationLength(particleDepth[i]))
          {
            particleSpriteA.drawPart(graphics, particleDepth[i], frame, particleX[i], particleY[i], 0, 0, 0);
          }
          else if (particleDepth[i] <= 8)
          {
            particleLife[i] = Tick.randomRange(0, 5);
            particleY[i] = (baseY + Tick.randomRange(0, 10));
          }
          else
          {
            particleLife[i] = Tick.randomRange(0, 40);
            particleY[i] = (baseY + Tick.randomRange(-10, 10));
          }
        }
      }
      return;
    case 6:
      baseY = 50;
      int countB = 15;
      // Sprite B needs both sprites 9 and 10. One call loads them and calls buildImagesFrom on 9
      // with 10, then unloads 9. A later call caches sprite 9 once both are present.
      if (particleSpriteB == null)
      {
        if ((Screen.getSprite(9) != null) && (Screen.getSprite(10) != null))
        {
          particleSpriteB = Screen.getSprite(9);
          return;
        }
        try
        {
          Screen.sprites[9] = Screen.loadSprite(9);
          Screen.sprites[10] = Screen.loadSprite(10);
          Screen.getSprite(9).buildImagesFrom(0, 0, -1, Screen.getSprite(10));
          Screen.getSprite(9).unload();
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        if (particleCapacityB != countB)
        {
          particleCountB = countB;
          particleCapacityB = countB;
          particleXB = new int[countB];
          particleYB = new int[particleCapacityB];
          particleDriftX = new int[particleCapacityB];
          particleDriftY = new int[particleCapacityB];
          particleDelay = new int[particleCapacityB];
          particleLifeB = new int[particleCapacityB];
          for (int i = 0; i < particleCapacityB; i++)
          {
            particleXB[i] = (Tick.randomRange(0, 99) * 320 / 100);
            particleYB[i] = (baseY + Tick.randomRange(0, 30));
            particleDriftX[i] = Tick.randomRange(-1, 1);
            particleDriftY[i] = Tick.randomRange(-2, -3);
            particleDelay[i] = Tick.randomRange(10, 20);
            particleLifeB[i] = Tick.randomRange(50, 80);
          }
          return;
        }
        for (int i = 0; i < particleCountB; i++)
        {
          // Particles move every frame, even while waiting out particleDelay. Delay is only ever
          // reset to 10 or more and is counted down to 0, never below.
          particleXB[i] += particleDriftX[i];
          particleYB[i] += particleDriftY[i];
          particleXB[i] -= (Screen.cameraX - Screen.cameraBaseX << 2) / 5;
          particleXB[i] = ((particleXB[i] + 320) % 320);
          if (particleDelay[i] > 0)
          {
            particleDelay[i] -= 1;
            continue;
          }
          if (particleDelay[i] == 0)
          {
            // All B particles share one frame index taken from Screen.frameCounter, so they
            // animate in step with one another.
            particleSpriteB.drawPart(graphics, 0, Screen.frameCounter % particleSpriteB.getAnimationLength(0), particleXB[i], particleYB[i], 0, 0, 0);
            if (particleLifeB[i] > 0)
            {
              particleLifeB[i] -= 1;
            }
            else
            {
              // A particle whose life is spent is respawned at a random x, at baseY plus up to 30,
              // with new drift, delay and life.
              particleDelay[i] = Tick.randomRange(10, 20);
              particleLifeB[i] = Tick.randomRange(50, 80);
              particleDriftX[i] = Tick.randomRange(-1, 1);
              particleDriftY[i] = Tick.randomRange(-2, -3);
              particleXB[i] = (Tick.randomRange(0, 99) * 320 / 100);
              particleYB[i] = (baseY + Tick.randomRange(0, 30));
            }
          }
        }
      }
    }
  }

  // Blends each pixel towards its gray value by amount/128 and writes the result back into the image
  public static void desaturate(Image image, int scale, int alpha, int width, int height, int amount)
  {
    // The image must be at least width by height, or getRGB throws. It must also be mutable, since
    // getGraphics is used to write the pixels back.
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int j = 0; j < pixels.length; j++)
    {
      int pixel = pixels[j];
      int r = pixel & 0xFF0000;
      int g = pixel & 0xFF00;
      int b = pixel & 0xFF;
      // amount runs from 0, which leaves a pixel unchanged, to 128, which makes it fully gray. For
      // example, with r=200, g=100, b=0 and amount 64, avg is 100, giving r 150, g 100 and b 50.
      // Every result is forced opaque.
      int avg = ((r >> 16) + (g >> 8) + b) / 3;
      // The mask applies to the whole sum, because & binds more loosely than +.
      r = r + (((avg << 16) - r) * amount >> 7) & 0xFF0000;
      g = g + (((avg << 8) - g) * amount >> 7) & 0xFF00;
      b += (avg - b) * amount >> 7;
      pixels[j] = (0xFF000000 | r | g | b);
    }
    DrawUtil.drawArgb(image.getGraphics(), pixels, 0, width, 0, 0, width, height, false);
  }

  // Scales the image by scale/256 around its centre, giving all opaque pixels the given alpha
  public static Image scaleImage(Image image, int scale, int alpha)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] srcPixels = new int[width * height];
    // The source is drawn over a key-colour fill. getDisplayColor gives the value the device
    // actually stores for that colour, so matching pixels can be recognised as background.
    Image compositeImage = Image.createImage(width, height);
    Graphics compositeG = compositeImage.getGraphics();
    int transparentRGB = compositeG.getDisplayColor(16711935) & 0xFFFFFF;
    compositeG.setColor(16711935);
    compositeG.fillRect(0, 0, width, height);
    compositeG.drawImage(image, 0, 0, 0);
    compositeImage.getRGB(srcPixels, 0, width, 0, 0, width, height);
    int paddingL = width - width;
    int paddingW = paddingL * height;
    if (paddingW != 0)
    {
      for (int row = height - 1; row >= 0; row--)
      {
        paddingW -= paddingL;
        int rowOffset = row * width;
        for (int col = 0; col < width; col++)
        {
          srcPixels[rowOffset + paddingW + col] = srcPixels[rowOffset + col];
          srcPixels[rowOffset + col] = 0;
        }
      }
    }
    // scale is in 256ths and must not be 0, since it is divided by below. Each size is kept at
    // least 1.
    int dstWidth = width * scale >> 8;
    int dstHeight = height * scale >> 8;
    if (dstWidth <= 0)
      dstWidth = 1;
    if (dstHeight <= 0)
      dstHeight = 1;
    int[] dstPixels = new int[dstWidth * dstHeight];
    int dstY = 0;
    while (dstY < dstHeight)
    {
      int dstX = 0;
      while (dstX < dstWidth)
      {
        // Nearest-neighbour sampling about the centre. With width 100 and scale 128, dstWidth is
        // 50: dstX 0 reads source x 0 and dstX 49 reads x 98. Out-of-range reads are clamped to
        // the edge.
        int srcX = ((dstX - (dstWidth >> 1) << 8) / scale) + (width >> 1);
        int srcY = ((dstY - (dstHeight >> 1) << 8) / scale) + (height >> 1);
        if (srcX < 0)
          srcX = 0;
        if (srcX >= width)
          srcX = width - 1;
        if (srcY < 0)
          srcY = 0;
        if (srcY >= height)
          srcY = height - 1;
        int color = srcPixels[(srcX + srcY * width)];
        // Background pixels keep the 0 that new arrays start with, so they stay fully transparent.
        // Every other pixel gets alpha in its top byte, which should be 0 to 255.
        if ((color & 0xFFFFFF) == transparentRGB)
          color = 16711935;
        if (color != 16711935)
          dstPixels[(dstX + dstY * dstWidth)] = ((color & 0xFFFFFF) | alpha << 24);
        dstX++;
      }
      dstY++;
    }
    return Image.createRGBImage(dstPixels, dstWidth, dstHeight, true);
  }
  /**
   * Fixed pool of five short sprite-4 animations, allocated on the first spawn. effectSlotCount
   * tracks how many slots are active.
   */
  private static boolean[] effectSlotActive;
  private static int[] effectSlotAnimation;
  private static int[] effectSlotAge;
  private static int[] effectSlotX;
  private static int[] effectSlotY;
  private static int effectSlotCount;

  /**
   * When all five slots are busy the request is dropped. Otherwise the first free slot takes a
   * random animation row from Tick.randomRange(7, 10), starting at age 0.
   */
  static void spawnEffectSlot(int x, int y)
  {
    if (effectSlotActive == null)
    {
      effectSlotActive = new boolean[5];
      effectSlotAnimation = new int[5];
      effectSlotAge = new int[5];
      effectSlotX = new int[5];
      effectSlotY = new int[5];
      effectSlotCount = 0;
    }
    if (effectSlotCount >= 5)
      return;
    for (int i = 0; i < 5; i++)
    {
      if (!effectSlotActive[i])
      {
        effectSlotAnimation[i] = Tick.randomRange(7, 10);
        effectSlotAge[i] = 0;
        effectSlotX[i] = x;
        effectSlotY[i] = y;
        effectSlotActive[i] = true;
        effectSlotCount += 1;
        return;
      }
    }
  }

  /**
   * A slot ages one frame per call and is freed on the call after it reaches its last frame.
   * Sprite 4 must be loaded whenever a slot is active, since it is used without a null check.
   */
  static void updateEffectSlots()
  {
    if (effectSlotActive == null)
      return;
    if (effectSlotCount > 0)
      for (int i = 0; i < 5; i++)
        if (effectSlotActive[i])
          if (effectSlotAge[i] >= Screen.getSprite(4).getAnimationLength(effectSlotAnimation[i]) - 1)
          {
            effectSlotActive[i] = false;
            effectSlotCount -= 1;
          }
          else
          {
            effectSlotAge[i] += 1;
          }
  }

  /**
   * Draws each active slot's current frame at its own spawn position, without changing any state.
   */
  static void drawEffectSlots(Graphics graphics)
  {
    if (effectSlotActive == null)
      return;
    if (effectSlotCount > 0)
      for (int i = 0; i < 5; i++)
        if (effectSlotActive[i])
          Screen.getSprite(4).drawPart(graphics, effectSlotAnimation[i], effectSlotAge[i], effectSlotX[i], effectSlotY[i], 0, 0, 0);
  }
}
