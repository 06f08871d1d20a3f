/*
 * Draws full-screen effects on a fixed 128×160 screen: snow, rain, letterbox transitions, flash
 * stripes, alpha fades, blinking backgrounds, a progress bar and up to six animated window frames.
 * The start and set methods only store parameters and switch an entry of effectSlots on;
 * drawEffects, called each frame, checks slots 2, 5, 6, 8, 10 and 14 and runs the matching draw
 * method. Flash, fade-out and transitions clear their own slot when they finish. Snow and rain
 * share the particle arrays and wind timer. Windows live in the windows table and advance one
 * animation step per drawWindows call, with repeatCount and fastMode setting the step count.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectManager {
  /**
   * Sizes the particle arrays below when the class is initialised; changing it later does not
   * resize them, so raising it makes the particle loops run past the arrays' ends.
   */
  public static int particleCount = 20;
  private static int[] particleX = new int[particleCount];
  private static int[] particleY = new int[particleCount];
  private static int[] particleDepth = new int[particleCount];
  private static int[] particleDrift = new int[particleCount];
  private static byte[] particleKind = new byte[particleCount];
  /**
   * Shared wind value: snow picks -1 or 1 and copies it into each flake's drift, rain stores 0..4
   * here.
   */
  private static int windDirection;
  /**
   * Frames left before the wind changes; drawSnow counts it down, and both effects reroll it once
   * it is 1 or less.
   */
  private static int windTimer;
  private static boolean snowReady;
  private static boolean rainReady;
  public static boolean effectsEnabled = true;
  public static int rainBaseSpeed = 10;
  public static int rainSpeedJitter = 3;
  public static int windBaseTime = 20;
  public static int rainDropCount = 20;
  public static int transitionStep;
  public static int transitionState;
  public static int transitionOffsetX;
  public static int transitionOffsetY;
  private static int shakeAmplitude;
  public static int shakeTimer;
  /**
   * Starts at -1 so that drawFlash, which increments before drawing, draws frame 0 first.
   */
  private static int flashFrame = -1;
  private static byte flashType;
  public static byte fadeDirection;
  public static int fadeStep;
  private static int fadeAlpha;
  private static int fadeColor;
  public static boolean blinkA;
  public static boolean blinkB;
  public static boolean blinkC;
  public static boolean blinkD;
  public static int blinkFrame = 0;
  public static int[] effectFlags;
  /**
   * On/off flags by effect index: 2 flash, 5 snow, 6 rain, 8 transition, 10 fade, 14 progress bar;
   * drawEffects reads no other index.
   */
  private static int[] effectSlots = new int[19];
  public static boolean suspended;
  public static int spareValue;
  public static int seedValue = -1440144343;
  /**
   * Animation steps per drawWindow call for opening and closing windows; the frame is drawn only
   * on the last of them, so larger values open and close windows faster.
   */
  public static int repeatCount = 1;
  public static boolean fastMode = false;
  public static int focusX = -1;
  public static int focusY = -1;
  public static int focusZ = -1;
  public static boolean windowsDirty = false;
  /**
   * Frames a fully open window has been shown; shared by all windows and reset whenever any window
   * is animating.
   */
  private static int windowTicks;
  // Per window: state, x, y, width, height, color, inset steps and extra data
  public static int[][] windows = new int[6][10];
  public static int barHeight;
  public static int barFill;
  public static int barWidth;
  // ids of the open windows, from addWindow
  public static int mainWindow = -1;
  public static int subWindow = -1;
  public static int popupWindow = -1;
  public static int windowColor = 0xffffff;
  // when the current frame started, in milliseconds
  public static long frameTime;

  public static final long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * The first call only scatters the flakes and returns without drawing; x, y is the view's world
   * origin and w, h its size. Because nextInt() % 100 lies in -99..99, start positions can fall up
   * to one view left of or above the origin, and drift and kind start as -1, 0 or 1.
   */
  private static final void drawSnow(Graphics g, int x, int y, int w, int h) {
    Random random = new Random();
    if(!snowReady) {
      for(int i = 0; i < particleCount; i++) {
        particleX[i] = (random.nextInt() % 100) * w / 100 + x;
        particleY[i] = (random.nextInt() % 100) * h / 100 + y;
        particleDrift[i] = random.nextInt() % 2;
        particleKind[i] = (byte) (random.nextInt() % 2);
      }
      snowReady = true;
      return;
    }
    g.setColor(255, 0, 0);
    if(effectsEnabled) {
      // While effects are disabled, flakes are drawn where they are and the wind is frozen.
      if(windTimer > 1) {
        windTimer--;
      } else {
        // A new gust lasts windBaseTime plus -7..7 frames; the loop rerolls until the direction is
        // -1 or 1, never 0.
        windTimer = windBaseTime + random.nextInt() % 8;
        windDirection = random.nextInt() % 2;
        while(windDirection == 0) {
          windDirection = random.nextInt() % 2;
        }
      }
    }
    for(int i = 0; i < particleCount; i++) {
      if(effectsEnabled) {
        particleX[i] += particleDrift[i];
        particleY[i]++;
        // Wraps a flake that left the view back in on the other side, in world coordinates: with x
        // = 0 and w = 128 a flake at 128 becomes (128 + 128) % 128 + 0 = 0.
        particleX[i] = (particleX[i] - x + w) % w + x;
        particleY[i] = (particleY[i] - y + h) % h + y;
        // Only on the frame the wind changes, each flake either takes a random -1 or 1 drift (when
        // the remainder is -9, -8 or -7) or follows windDirection.
        if(windTimer <= 1) {
          if((random.nextInt() % 10) < -6) {
            particleDrift[i] = random.nextInt() % 2;
            while(particleDrift[i] == 0) {
              particleDrift[i] = random.nextInt() % 2;
            }
          } else {
            particleDrift[i] = windDirection;
          }
        }
      }
      // Nonzero kind draws a single pixel, kind 0 a 2×2 square, both moved from world to screen by
      // subtracting the view origin.
      if(particleKind[i] != 0) {
        g.drawLine(particleX[i] - x, particleY[i] - y, particleX[i] - x, particleY[i] - y);
      } else {
        g.drawRect(particleX[i] - x, particleY[i] - y, 1, 1);
      }
    }
  }

  /**
   * As with snow, the first call only seeds the drops and returns. Drops start every 8 pixels
   * across, so 20 drops span x 0..152; rainDropCount must not exceed the particle arrays' length.
   */
  private static final void drawRain(Graphics g, int x, int y, int w, int h) {
    Random random = new Random();
    if(!rainReady) {
      for(int i = 0; i < rainDropCount; i++) {
        particleX[i] = i * 8;
        particleY[i] = (random.nextInt() % 100) * h / 100 + y;
        particleDepth[i] = rainBaseSpeed + random.nextInt() % 6;
        particleDrift[i] = Math.abs(rainSpeedJitter + random.nextInt() % 5);
        // Kind is -5..5; only 0 makes a short, slow drop, every other value a long, fast streak.
        particleKind[i] = (byte) (random.nextInt() % 6);
      }
      rainReady = true;
      return;
    }
    g.setColor(167, 167, 167);
    if(effectsEnabled) {
      // This method never counts windTimer down itself, so the wind rerolls only when the timer is
      // already 1 or below.
      if(windTimer <= 1) {
        windTimer = windBaseTime + random.nextInt() % 80;
        windDirection = Math.abs(random.nextInt() % 5);
      }
    }
    for(int i = 0; i < rainDropCount; i++) {
      if(effectsEnabled) {
        // Kind 0 moves 5 down and 3 left per frame, others 7 down and 5 left; both then wrap into
        // the view as snow does.
        if(particleKind[i] == 0) {
          particleY[i] += 5;
          particleX[i] -= 3;
        } else {
          particleY[i] += 7;
          particleX[i] -= 5;
        }
        particleY[i] = (particleY[i] - y + h) % h + y;
        particleX[i] = (particleX[i] - x + w) % w + x;
        // Random walk on the drift: a remainder of 9 raises it, remainders below 2 (negatives
        // included) lower it, then it is clamped, with values above 5 set to 4.
        int k = random.nextInt() % 10;
        if(k > 8) {
          particleDrift[i]++;
        }
        if(k < 2) {
          particleDrift[i]--;
        }
        if(particleDrift[i] < 0) {
          particleDrift[i] = 0;
        }
        if(particleDrift[i] > 5) {
          particleDrift[i] = 4;
        }
      }
      if(particleKind[i] == 0) {
        g.drawLine(particleX[i] - x, particleY[i] - y, particleX[i] - x - 1, particleY[i] - y + 1);
      } else {
        // Long streak: 13 pixels down and 7 left from the drop's screen position.
        g.drawLine(particleX[i] - x, particleY[i] - y, particleX[i] - x - 7, particleY[i] - y + 13);
      }
    }
  }

  /**
   * Sets the state, its starting step and, for some states, the bar offsets, and switches slot 8
   * on; state 3 switches slot 8 off, and state 6 paints a black band through Collision and leaves
   * the slot unchanged. Other values do nothing. States 1 and 2 keep whatever offsets an earlier
   * state left.
   */
  public static final void setTransition(int state) {
    if(state == 1) {
      transitionState = 1;
      transitionStep = 15;
      setSlot(1, 8);
    } else if(state == 2) {
      transitionState = 2;
      transitionStep = 0;
      setSlot(1, 8);
    } else if(state == 4) {
      transitionOffsetX = 0;
      transitionOffsetY = 0;
      transitionState = 4;
      transitionStep = 0;
      setSlot(1, 8);
    } else if(state == 5) {
      transitionOffsetX = 32;
      transitionOffsetY = 16;
      transitionState = 5;
      transitionStep = 15;
      setSlot(1, 8);
    } else if(state == 0) {
      transitionStep = 0;
      transitionOffsetX = 32;
      transitionOffsetY = 16;
      transitionState = 0;
      setSlot(1, 8);
    } else if(state == 3) {
      transitionState = 3;
      transitionOffsetX = 0;
      transitionOffsetY = 0;
      transitionStep = 0;
      setSlot(0, 8);
    } else if(state == 6) {
      Collision.fillBlackBand(GameCanvas.currentGraphics, 0, 0, 160);
      transitionState = 6;
    }
  }

  /**
   * Advances the state one step, then draws black bars of height j at the top and k at the bottom.
   * State 1 counts 15 down to 0 and ends in 3; 2 counts up to 15 and ends in 6; 4 counts up and
   * ends in 0; 5 counts down and ends in 3; 0 holds at step 0.
   */
  public static final void drawTransition(Graphics g) {
    if(transitionState == 1) {
      transitionStep--;
      if(transitionStep < 0) {
        transitionStep = 0;
        setTransition(3);
      }
    } else if(transitionState == 2) {
      transitionStep++;
      if(transitionStep > 15) {
        transitionStep = 15;
        setTransition(6);
      }
    } else if(transitionState == 4) {
      transitionStep++;
      if(transitionStep > 15) {
        transitionStep = 15;
        setTransition(0);
      }
    } else if(transitionState == 5) {
      transitionStep--;
      if(transitionStep < 0) {
        transitionStep = 0;
        setTransition(3);
      }
    } else if(transitionState == 0) {
      transitionStep = 0;
    }
    if(transitionState == 6) {
      Collision.fillBlackBand(GameCanvas.currentGraphics, 0, 0, 160);
    }
    int i = 0;
    int j;
    int k;
    if(transitionState == 2 || transitionState == 1 || transitionState == 0) {
      i = transitionStep;
      if(i > 15) {
        i = 15;
      }
      // Bars grow from the offsets to about 80 each: with offsets 32 and 16, step 0 gives j = 32
      // and k = 16, and step 15 gives j = 32 + 15*49/15 = 81 and k = 16 + 15*65/15 = 81, together
      // covering the 160-pixel height.
      j = transitionOffsetX + i * (80 - transitionOffsetX + 1) / 15;
      k = transitionOffsetY + i * (80 - transitionOffsetY + 1) / 15;
    } else if(transitionState == 4 || transitionState == 5) {
      i = transitionStep;
      // States 4 and 5 slide plain letterbox bars between 0 and 32 pixels at the top and 0 and 16
      // at the bottom; step 7 gives 14 and 7.
      j = i * 32 / 15;
      k = i * 16 / 15;
    } else {
      k = 0;
      j = 0;
    }
    g.setClip(0, 0, 128, 160);
    g.setColor(0);
    g.fillRect(0, 0, 128, j);
    g.fillRect(0, 160 - k, 128, k);
    // Unless fully closed, two grey lines just inside each bar's edge soften it.
    if(i != 15) {
      g.setColor(4276545);
      g.drawLine(0, j, 128, j);
      g.drawLine(0, 160 - k - 1, 128, 160 - k - 1);
      g.setColor(6974058);
      g.drawLine(0, j + 1, 128, j + 1);
      g.drawLine(0, 160 - k - 2, 128, 160 - k - 2);
    }
  }

  /**
   * A zero argument leaves that setting as it was. Duration is divided by 50 into a count of
   * updateShake calls, so 500 gives 10.
   */
  public static final void startShake(int amplitude, int duration) {
    if(amplitude != 0) {
      shakeAmplitude = amplitude;
    }
    if(duration != 0) {
      shakeTimer = duration / 50;
    }
  }

  public static final void updateShake() {
    if(shakeTimer > 0) {
      // Even counts push the camera by +amplitude on both axes and odd counts pull it back, so an
      // even count such as 10 ends with the camera where it started, while an odd count leaves it
      // one amplitude off.
      if((shakeTimer & 1) == 0) {
        Camera.cameraX += shakeAmplitude;
        Camera.cameraY += shakeAmplitude;
      } else {
        Camera.cameraX -= shakeAmplitude;
        Camera.cameraY -= shakeAmplitude;
      }
      shakeTimer--;
    }
  }

  /**
   * Arms an 11-frame stripe flash; type 0 makes the stripes narrow, any other type makes them
   * widen.
   */
  public static final void startFlash(byte type) {
    flashType = type;
    flashFrame = -1;
    setSlot(1, 2);
  }

  /**
   * Returns false and switches slot 2 off once frames 0..10 are done. Seven black stripes start
   * every 20 pixels and are 2w wide; at w = 10 they are 20 wide and cover the full 128-pixel
   * width, at w = 0 they draw nothing.
   */
  private static boolean drawFlash(Graphics g) {
    flashFrame++;
    if(flashFrame < 0 || flashFrame >= 11) {
      setSlot(0, 2);
      flashType = -1;
      return false;
    } else {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      int w = 0;
      if(flashType == 0) {
        w = 11 - flashFrame;
      } else {
        w = flashFrame;
      }
      for(int i = 0; i < 7; i++) {
        g.fillRect(i * 20, 0, w * 2, 160);
      }
      return true;
    }
  }

  /**
   * Direction 1 fades a cover in from transparent, any other value fades it out from opaque. The
   * per-frame alpha change is 12750 / frames, which is 255 * 50, so frames = 500 gives 25 per
   * frame and about 11 frames; frames must not be 0.
   */
  public static final void startFade(byte direction, int startAlpha, int frames) {
    if(direction == 1) {
      fadeAlpha = 0;
    } else {
      fadeAlpha = 255;
    }
    fadeDirection = direction;
    fadeStep = 12750 / frames;
    setSlot(1, 10);
  }

  public static final void drawFade(Graphics g) {
    if(fadeDirection == 1) {
      fadeAlpha += fadeStep;
      // Fading in stops at full alpha but leaves slot 10 on, so the opaque cover keeps being
      // drawn; fading out switches the slot off on reaching 0.
      if(fadeAlpha >= 255) {
        fadeAlpha = 255;
      }
    } else {
      fadeAlpha -= fadeStep;
      if(fadeAlpha <= 0) {
        fadeAlpha = 0;
        setSlot(0, 10);
      }
    }
    // Alpha must stay within 0..255 for the shift to fill only the top byte; fadeColor supplies
    // the RGB.
    int color = fadeAlpha << 24 | fadeColor;
    // A new 130×160 ARGB image is built each frame and clipped to the 128×160 screen.
    int[] shade = new int[130 * 160];
    for(int i = 0; i < shade.length; i++) {
      shade[i] = color;
    }
    g.setClip(0, 0, 128, 160);
    g.drawImage(Image.createRGBImage(shade, 130, 160, true), 0, 0, 20);
  }

  /**
   * Clears every blink flag and the suspended flag through setSuspended.
   */
  public static final void resetBlink() {
    blinkA = false;
    blinkB = false;
    blinkC = false;
    blinkD = false;
    setSuspended(false);
  }

  /**
   * For each enabled flag the background swaps between two colours each frame: B black and white,
   * C white and red, D black and red. When several are set, the later fill covers the earlier.
   * blinkFrame wraps to 0 after passing 101.
   */
  public static final void drawBlink(Graphics g) {
    if(blinkFrame > 101) {
      blinkFrame = 0;
    }
    blinkFrame++;
    if(blinkB) {
      if(blinkFrame % 2 == 0) {
        GameCanvas.fillBackground(g, 0);
      } else {
        GameCanvas.fillBackground(g, 16777215);
      }
    }
    if(blinkC) {
      if(blinkFrame % 2 == 0) {
        GameCanvas.fillBackground(g, 16777215);
      } else {
        GameCanvas.fillBackground(g, 0xff0000);
      }
    }
    if(blinkD) {
      if(blinkFrame % 2 == 0) {
        GameCanvas.fillBackground(g, 0);
      } else {
        GameCanvas.fillBackground(g, 0xff0000);
      }
    }
  }

  /**
   * Indices outside 0..18 are ignored without error; any positive flag counts as on in
   * drawEffects.
   */
  public static final void setSlot(int flag, int slot) {
    if(slot < 0 || slot >= 19) {
      return;
    }
    effectSlots[slot] = flag;
  }

  /**
   * Returns the live array, so writes through it change which effects run.
   */
  public static final int[] getSlots() {
    return effectSlots;
  }

  public static final void clearSlots() {
    for(int i = 0; i < effectSlots.length; i++) {
      effectSlots[i] = 0;
    }
  }

  /**
   * Call order sets layering: flash at the bottom, then snow, rain, transition bars, fade and the
   * progress bar on top. Snow and rain take the camera position as their view origin, so particle
   * positions are world coordinates.
   */
  public static final void drawEffects(Graphics g) {
    if(effectSlots[2] > 0) {
      drawFlash(g);
    }
    if(effectSlots[5] > 0) {
      drawSnow(g, Camera.cameraX, Camera.cameraY, 128, 160);
    }
    if(effectSlots[6] > 0) {
      drawRain(g, Camera.cameraX, Camera.cameraY, 128, 160);
    }
    if(effectSlots[8] > 0) {
      drawTransition(g);
    }
    if(effectSlots[10] > 0) {
      drawFade(g);
    }
    if(effectSlots[14] > 0) {
      drawProgressBar(g);
    }
  }

  public static final void setSuspended(boolean isSuspended) {
    if(suspended == isSuspended) {
      return;
    }
    suspended = isSuspended;
  }

  /**
   * Claims the first of six slots whose state is 0 and returns its index, or -1 when all are
   * taken; drawStyle becomes the slot's state, so style 0 leaves it free. Styles 2, 5 and 6 get
   * inset steps of size/2/6 - 1 on the axes they animate (width 120 and height 60 give 9 and 4,
   * that is 54 and 24 pixels in), style 4 gets size/4 - 1 pixel insets, and other styles keep the
   * slot's old insets. The anchor goes in entry 8, which style 4 uses as its phase.
   */
  public static final int addWindow(int windowX, int windowY, int width, int height, int drawStyle, int color, int anchor) {
    int index = -1;
    for(int i = 0; i < 6; i++) {
      if(windows[i][0] == 0) {
        windows[i][0] = drawStyle;
        windows[i][1] = windowX;
        windows[i][2] = windowY;
        windows[i][3] = width;
        windows[i][4] = height;
        windows[i][5] = color;
        if(windows[i][0] == 4) {
          windows[i][6] = width / 4 - 1;
          windows[i][7] = height / 4 - 1;
        } else if(windows[i][0] == 2) {
          windows[i][6] = width / 2 / 6 - 1;
          windows[i][7] = height / 2 / 6 - 1;
        } else if(windows[i][0] == 6) {
          windows[i][6] = 0;
          windows[i][7] = height / 2 / 6 - 1;
        } else if(windows[i][0] == 5) {
          windows[i][6] = width / 2 / 6 - 1;
          windows[i][7] = 0;
        }
        windows[i][8] = anchor;
        index = i;
        break;
      }
    }
    return index;
  }

  public static final void clearWindows() {
    if(windows == null) {
      return;
    }
    for(int i = 0; i < 6; i++) {
      windows[i][0] = 0;
    }
    windowsDirty = false;
  }

  /**
   * Frees the slot at once with no closing animation; negative ids such as -1 are ignored, ids
   * above 5 are not checked.
   */
  public static final void removeWindow(int windowID) {
    if(windows == null || windowID < 0) {
      return;
    }
    windows[windowID][0] = 0;
  }

  /**
   * Picks a closing animation from entry 9: 1 closes both axes (state 3), 5 horizontally (7), 6
   * vertically (8); other values leave the state unchanged.
   */
  public static final void resumeWindow(int windowID) {
    if(windows == null) {
      return;
    }
    if(windows[windowID][9] == 1) {
      windows[windowID][0] = 3;
    } else if(windows[windowID][9] == 5) {
      windows[windowID][0] = 7;
    } else if(windows[windowID][9] == 6) {
      windows[windowID][0] = 8;
    }
  }

  /**
   * Slots are drawn in order, so higher slots appear on top.
   */
  public static final void drawWindows(Graphics g) {
    g.setClip(0, 0, 128, 160);
    if(windows == null) {
      return;
    }
    for(int i = 0; i < 6; i++) {
      drawWindow(g, i);
    }
  }

  /**
   * Runs one draw and animation step for a slot by its state: 0 draws nothing, 1 is fully open, 2,
   * 5 and 6 are opening, 3, 7 and 8 closing, 4 pulsing.
   */
  public static final void drawWindow(Graphics g, int windowID) {
    if(windowID < 0) {
      DebugConfig.check(false, "windowID 不正确");
      return;
    }
    switch(windows[windowID][0]) {
      case 1:
        drawWindowFrame(g, windows[windowID][1], windows[windowID][2], windows[windowID][3], windows[windowID][4], windows[windowID][5], 0);
        // After more than three static frames the shared windowsDirty flag is raised; any
        // animating window clears it again.
        windowTicks++;
        if(windowTicks > 3) {
          windowsDirty = true;
        }
        return;
      case 2:
      case 5:
      case 6:
        windowTicks = 0;
        windowsDirty = false;
        // Fast mode runs five inset steps per call in place of repeatCount.
        int step = fastMode ? 5 : repeatCount;
        for(int i = 0; i < step; i++) {
          int dx;
          int dy;
          if(windows[windowID][0] == 2) {
            dx = windows[windowID][6] * 6;
            dy = windows[windowID][7] * 6;
          } else {
            dx = windows[windowID][6] * 6;
            dy = windows[windowID][7] * 6;
          }
          // The frame is drawn only on iteration repeatCount - 1, inset 6 pixels per remaining
          // step on each side.
          if(i == repeatCount - 1) {
            drawWindowFrame(g, windows[windowID][1] + dx, windows[windowID][2] + dy, windows[windowID][3] - 2 * dx, windows[windowID][4] - 2 * dy, windows[windowID][5], 0);
          }
          if(windows[windowID][0] == 2) {
            if(windows[windowID][6] > 0) {
              windows[windowID][6]--;
            }
            if(windows[windowID][7] > 0) {
              windows[windowID][7]--;
            }
          } else if(windows[windowID][0] == 5) {
            if(windows[windowID][6] > 0) {
              windows[windowID][6]--;
            }
          } else if(windows[windowID][0] == 6) {
            if(windows[windowID][7] > 0) {
              windows[windowID][7]--;
            }
          }
          // When both insets reach 0 the window is fully open: the opening style is kept in entry
          // 9 and the state becomes 1.
          if(windows[windowID][6] == 0 && windows[windowID][7] == 0) {
            windows[windowID][9] = windows[windowID][0];
            windows[windowID][0] = 1;
          }
        }
        return;
      case 3:
      case 7:
      case 8:
        windowTicks = 0;
        windowsDirty = false;
        for(int i = 0; i < repeatCount; i++) {
          int dx;
          int dy;
          int maxDx;
          int maxDy;
          if(windows[windowID][0] == 2) {
            dx = windows[windowID][6] * 6;
            dy = windows[windowID][7] * 6;
            // Closing runs the insets back up to the same size/2/6 - 1 limit used when opening;
            // width 120 stops at 9 steps, 54 pixels in, and the slot is then freed.
            maxDx = windows[windowID][3] / 2 / 6 - 1;
            maxDy = windows[windowID][4] / 2 / 6 - 1;
          } else {
            dx = windows[windowID][6] * 6;
            dy = windows[windowID][7] * 6;
            maxDx = windows[windowID][3] / 2 / 6 - 1;
            maxDy = windows[windowID][4] / 2 / 6 - 1;
          }
          if(i == repeatCount - 1) {
            drawWindowFrame(g, windows[windowID][1] + dx, windows[windowID][2] + dy, windows[windowID][3] - 2 * dx, windows[windowID][4] - 2 * dy, windows[windowID][5], 0);
          }
          if(windows[windowID][0] == 3) {
            if(windows[windowID][6] < maxDx) {
              windows[windowID][6]++;
            }
            if(windows[windowID][7] < maxDy) {
              windows[windowID][7]++;
            }
          } else if(windows[windowID][0] == 7) {
            if(windows[windowID][6] < maxDx) {
              windows[windowID][6]++;
            }
          } else if(windows[windowID][0] == 8) {
            if(windows[windowID][7] < maxDy) {
              windows[windowID][7]++;
            }
          }
          if(windows[windowID][0] == 3) {
            if(windows[windowID][6] == maxDx && windows[windowID][7] == maxDy) {
              windows[windowID][0] = 0;
            }
          } else if(windows[windowID][0] == 7) {
            if(windows[windowID][6] == maxDx) {
              windows[windowID][0] = 0;
            }
          } else if(windows[windowID][0] == 8) {
            if(windows[windowID][7] == maxDy) {
              windows[windowID][0] = 0;
            }
          }
        }
        return;
      case 4:
        windowTicks = 0;
        // Sets the shared repeatCount to 3, which also changes how many steps other windows take
        // per call.
        repeatCount = 3;
        // Entry 8 is the pulse phase: 0 grows the insets one pixel per step up to size/4 - 1, then
        // flips to 1 and shrinks them to 0, then flips back, so the frame keeps pulsing until
        // removed.
        if(windows[windowID][8] == 0) {
          for(int i = 0; i < repeatCount; i++) {
            int dx = windows[windowID][6];
            int dy = windows[windowID][7];
            if(i == repeatCount - 1) {
              drawWindowFrame(g, windows[windowID][1] + dx, windows[windowID][2] + dy, windows[windowID][3] - 2 * dx, windows[windowID][4] - 2 * dy, windows[windowID][5],
                              windows[windowID][0]);
            }
            if(windows[windowID][6] < windows[windowID][3] / 4 - 1) {
              windows[windowID][6]++;
            }
            if(windows[windowID][7] < windows[windowID][4] / 4 - 1) {
              windows[windowID][7]++;
            }
            if(windows[windowID][6] == windows[windowID][3] / 4 - 1 && windows[windowID][7] == windows[windowID][4] / 4 - 1) {
              windows[windowID][8] = 1;
            }
          }
        } else {
          for(int i = 0; i < repeatCount; i++) {
            int dx = windows[windowID][6];
            int dy = windows[windowID][7];
            if(i == repeatCount - 1) {
              drawWindowFrame(g, windows[windowID][1] + dx, windows[windowID][2] + dy, windows[windowID][3] - 2 * dx, windows[windowID][4] - 2 * dy, windows[windowID][5],
                              windows[windowID][0]);
            }
            if(windows[windowID][6] > 0) {
              windows[windowID][6]--;
            }
            if(windows[windowID][7] > 0) {
              windows[windowID][7]--;
            }
            if(windows[windowID][6] == 0 && windows[windowID][7] == 0) {
              windows[windowID][8] = 0;
            }
          }
        }
        return;
    }
  }

  /**
   * Style 4 skips the inner rectangle in the window colour, which is drawn with the old colour
   * restored afterwards. Three rings follow outside it: black at 1 pixel, a fixed colour at 2 and
   * black at 3, leaving the Graphics colour black.
   */
  public static final void drawWindowFrame(Graphics g, int x, int y, int width, int height, int color, int style) {
    if(style != 4) {
      int oldColor = g.getColor();
      g.setColor(color);
      g.drawRect(x, y, width, height);
      g.setColor(oldColor);
    }
    g.setColor(11265340);
    g.drawRect(x - 2, y - 2, width + 4, height + 4);
    g.setColor(0);
    g.drawRect(x - 3, y - 3, width + 6, height + 6);
    g.drawRect(x - 1, y - 1, width + 2, height + 2);
  }

  /**
   * Outline at (30, 114) is one pixel wider than barWidth; the red fill starts one pixel inside,
   * so barFill from 0 to barWidth stays within it, and barWidth 68 with barFill 34 fills half.
   */
  public static final void drawProgressBar(Graphics g) {
    g.setColor(0xffffff);
    g.drawRoundRect(30, 114, barWidth + 1, barHeight, 2, 2);
    g.setColor(0xff0000);
    g.fillRect(31, 115, barFill, barHeight - 1);
  }

}
