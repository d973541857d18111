/*
 * Runs one level of a ball-throwing game in which the player aims and launches a ball at a hoop
 * that scrolls in from alternating sides, and must land a set number of baskets before a clock
 * runs out. paint, handleKeyPressed, handleKeyReleased and checkTouch are the entry points, and
 * all of them work on shared instance state: mode, the ball, the hoop cycle and the clock. paint
 * dispatches on mode. In play it calls updateGame, which advances the hoop cycle in updateLaunch,
 * steers the aim from held keys or a drag, and moves the ball with stepBall. Physics uses 16.16
 * fixed-point longs and frame times in 16.16 seconds. resetLevel, which the constructor calls,
 * must run before drawing, because it loads the sprites, builds the shared background buffer and
 * reads the level record from levelData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * These are frame delays passed to GameCanvas.setFrameDelay. The short one is used while
     * playing, the long one on static screens, where each paint also flips blinkOn.
     */
    private static final int FRAME_TICK_TARGET = 5;
    private static final int FRAME_TICK_PAUSED = 200;
    /**
     * Held LEFT or RIGHT ramps the turn speed up by this much per second of dt, capped at
     * MAX_ANGLE_RAMP. Held UP or DOWN ramps the power change by this much per frame.
     */
    private static final long RAMP_STEP = 52428; // 0.8 in 16.16
    /**
     * Equals 50 << 16, so the aim is kept within 50 of the 256 angle units per turn on either side
     * of zero.
     */
    private static final long LIMIT_ANGLE = 3276800;
    /**
     * Power is negative, and updateGame clamps it with max(power, MAX_POWER) and then min(power,
     * MIN_POWER). So -45.0 is the strongest throw and -10.0 the weakest.
     */
    private static final long MAX_POWER = -2949120; // -45.0 in 16.16
    private static final long MIN_POWER = -655360; // -10.0 in 16.16
    private static final long SPAWN_POWER = -1146880; // -17.5 in 16.16
    private static final long SPEED_DIV = 5242; // 0.08 in 16.16
    private static final long MAX_ANGLE_RAMP = 393216; // 6.0 in 16.16
    /**
     * Added as GRAVITY * slice to velY. A full 1966 slice adds 589800, the same constant
     * drawSparks uses.
     */
    private static final long GRAVITY = 300;
    /**
     * At a full 1966 slice the damping factor is 65536 - (3276 * 1966 >> 16) = 65536 - 98 = 65438,
     * the value drawSparks hard-codes.
     */
    private static final long VISCOSITY = 3276; // 0.05 in 16.16
    private static final long BOUNCE_DAMP = 52428; // 0.8 in 16.16
    private static final long FIXED_ONE = 1 << 16;
    private static final int DOUBLE_TAP_WINDOW_MS = 400;

    /**
     * Initialised in its declaration, so it is set before the static block reads it for maxX.
     */
    public static final int screenWidth = MainMidlet.GetScreenWidth();
    public static final int screenHeight;
    public static final int levelCount;
    public static final byte[] levelData;
    public static final int maxX;
    public static final byte[] sineTable;
    public static final int upperY;
    public static final int floorY;
    public static final int shadowY;
    public static final long[][] bumperOffsets;

    static {
        screenHeight = MainMidlet.GetScreenHeight();
        levelCount = GameCanvas.LEVEL_COUNT;
        levelData = MainMidlet.ReadBytes("/k30.hex", false);
        // Balls are drawn 15 px up and left of their centre, so stepBall uses 15 and maxX as the
        // side walls. floorY is the line the ball bounces and rests on.
        maxX = screenWidth - 15;
        sineTable = new byte[]{0, 3, 6, 9, 12, 15,
            18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48,
            51, 54, 57, 59, 62, 65, 67, 70, 73, 75, 78,
            80, 82, 85, 87, 89, 91, 94, 96, 98, 100,
            102, 103, 105, 107, 108, 110, 112, 113,
            114, 116, 117, 118, 119, 120, 121, 122,
            123, 123, 124, 125, 125, 126, 126, 126,
            126, 126};
        upperY = screenHeight - 58;
        floorY = screenHeight - 24;
        shadowY = floorY - 14;
        // x is measured from the hoop's outer edge (mirrored for side 1), y from hoopY.
        // bumperRadii is a parallel array of the same length.
        bumperOffsets = new long[][]{{2, 2},
            {10, 2},
            {42, 2},
            {10, 14},
            {10, 24},
            {42, 14},
            {42, 24}};
    }

    /**
     * Modes move as follows. FIRE takes NEW_LEVEL_INFO to START, and START becomes PLAY.
     * advanceLevel sets LEVEL_WON. FIRE then goes to SHOW_PICTURE and on to NEW_GAME, which
     * becomes CLEAN_UP, and CLEAN_UP calls resetLevel(false). FIRE on TIME_UP leads to
     * RESTART_LEVEL and resetLevel(true).
     */
    static final int MODE_NEW_LEVEL_INFO = 0;
    static final int MODE_START = 1;
    static final int MODE_PLAY = 2;
    static final int MODE_PAUSE = 3;
    static final int MODE_LEVEL_WON = 4;
    static final int MODE_SHOW_PICTURE = 5;
    static final int MODE_CLEAN_UP = 6;
    static final int MODE_NEW_GAME = 7;
    static final int MODE_TIME_UP = 8;
    static final int MODE_RESTART_LEVEL = 9;
    /**
     * FIRE in AIM sets LAUNCH. The next updateGame turns angle and power into a velocity and sets
     * FLIGHT. When stepBall reports the ball at rest, the phase returns to AIM.
     */
    private static final int PHASE_AIM = 0;
    private static final int PHASE_LAUNCH = 1;
    private static final int PHASE_FLIGHT = 2;

    public SpriteSheet ballSprite;
    public SpriteSheet[] hoopSprites = new SpriteSheet[2];
    public int rimCenterX;
    public int side;
    /**
     * Hoop cycle state advanced by updateLaunch. updateGame sets it to 2 on a rim hit, and paint
     * reads 9 as a new best time.
     */
    public int launchState;
    public int hoopWidth;
    public int hoopX;
    public int hoopY;
    public boolean downHeld;
    /**
     * Aim in 16.16 with 256 units per turn, clamped to within LIMIT_ANGLE of zero. It is passed to
     * sinFixed and cosFixed cast to int.
     */
    public long angle;
    /**
     * How far the hoop sits outside its resting place, in 16.16 pixels. 0 is fully in, and
     * scrollLimit (hoopWidth << 16) puts it wholly off screen.
     */
    public int scrollPos;
    public int scrollLimit;
    public long[][] bumperPos;
    /**
     * Ball centre in 16.16 pixels.
     */
    public long ballX;
    public long ballY;
    public long downRamp;
    public long leftRamp;
    public long rightRamp;
    /**
     * Velocity is in 16.16 pixels per second, because stepBall adds velX * slice >> 16 with slice
     * in 16.16 seconds.
     */
    public long velX;
    public long velY;
    /**
     * Remaining time in 16.16 seconds, lowered by each frame's dt.
     */
    public long timeLeft;
    public long savedAngle;
    public long savedPower;
    public long sparkTimer;
    public long upRamp;
    public long power;
    public byte phase;
    public SpriteSheet levelImage;
    public int basketsLeft;
    public boolean leftHeld;
    public int levelNumber = MainMidlet.sLevel;
    public int mode;
    public boolean blinkOn;
    public int savedFrameDelay;
    public int previousMode;
    public long lastFrameTime;
    public boolean needsRepaint = true;
    public boolean rightHeld;
    public int[] bumperRadii = {8, 8, 4, 8, 8, 4, 4};
    public String leftHint;
    public String timeUpText;
    public String bestTimeLabel;
    public String levelLabel;
    public String loadingText;
    public String pressStartText;
    public String rightHint;
    public String newRecordText;
    public String wellDoneText;
    public SpriteSheet shadowSprite;
    public int levelIndex;
    public SpriteSheet digitSprites;
    /**
     * Pointer start point, saved by recordHit together with the aim at that moment. While the
     * pointer is down, updateGame sets the aim relative to them.
     */
    public int hitX;
    public int hitY;
    public long lastTapTime = 0;
    public boolean touchFlag;
    public int bgColor;
    public int sparkCount;
    public boolean upHeld;
    public int resultCode = 0;
    /**
     * Static buffers shared by every instance. resetLevel creates them only while backImage is
     * null, and clearState drops them.
     */
    public static Graphics backGraphics;
    public static Graphics smallGraphics;
    public static Image smallImage;
    public static Image backImage;
    /**
     * Whole seconds left at each level's best finish, with 0 meaning none recorded. Levels beyond
     * its length share the last slot through levelIndex.
     */
    public static int[] bestTimes;

    public GameScreen() {
        // One row per bumper offset, each row an x and y in 16.16. updateBumpers fills them as the
        // hoop scrolls.
        bumperPos = new long[bumperOffsets.length][2];
        resetLevel(true);
        resetTouchState();
    }

    /**
     * Scroll speed grows with distance, because scrollPos >> 15 is twice the scroll in pixels. At
     * 32 px out the factor is 4 + 64 = 68, so a 0.1 s dt (6553) moves the hoop 6553 * 68 = 445604,
     * about 6.8 px.
     */
    public int getSpeedFactor() {
        return 4 + (scrollPos >> 15);
    }

    /**
     * Scales the whole velocity by one factor that depends on how squarely it meets a side wall
     * (sideWall true) or the floor. A 45-degree hit gives u and r near 0.707, so v is about 0.5
     * and s about 0.75.
     */
    public void dampVelocity(boolean sideWall) {
        long m = sqrtFixed(mulFixed(velX, velX) + mulFixed(velY, velY));
        if (m == 0) {
            m = 1;
        }
        long u = divFixed(velX, m);
        long r = divFixed(velY, m);
        // v is the squared share along the wall in the unit direction, clamped to 1.0. s runs
        // from 0.5 (straight on) to 1.0 (glancing). The guard above keeps m nonzero.
        long v = Math.min(Math.abs(u * (sideWall ? 0 : u) + r * (sideWall ? r : 0) >> 16), FIXED_ONE);
        long s = 32768 + mulFixed(v, 32768L);
        velX = mulFixed(velX, s);
        velY = mulFixed(velY, s);
    }

    /**
     * Reflects the velocity about the normal from bumper centre to ball when they overlap. It
     * removes twice the velocity's projection on that normal, then scales by BOUNCE_DAMP (0.8).
     */
    public void applyBumper(int i, int radius, Graphics g) {
        long dx = ballX - bumperPos[i][0];
        long dy = ballY - bumperPos[i][1];
        // The operator order makes this 32 * (radius + 2) square pixels in 16.16. Radius 8 gives
        // 320, which is a contact distance of about 17.9 px.
        if (mulFixed(dx, dx) + mulFixed(dy, dy) <= 32L * (radius + 2) << 16) {
            long s = sqrtFixed(mulFixed(dx, dx) + mulFixed(dy, dy));
            long nx = divFixed(dx, s);
            long ny = divFixed(dy, s);
            long r = mulFixed(velX, nx) + mulFixed(velY, ny);
            long x = mulFixed(nx, r);
            long y = mulFixed(ny, r);
            // reflect only when the ball moves towards the bumper
            if (mulFixed(0 - x, nx) >= 0) {
                velX -= x;
                velY -= y;
                velX -= x;
                velY -= y;
                velX = mulFixed(velX, BOUNCE_DAMP);
                velY = mulFixed(velY, BOUNCE_DAMP);
            }
        }
    }

    public void enterTimeUpMode() {
        mode = MODE_TIME_UP;
    }

    /**
     * The product of two 16.16 values shifted back by 16. For example, 2.0 times 0.5 is 131072 *
     * 32768 >> 16 = 65536, which is 1.0.
     */
    private static final long mulFixed(long a, long b) {
        return a * b >> 16;
    }

    /**
     * Shifts the dividend up before dividing so the quotient stays 16.16. For example, 1.0 over
     * 2.0 is (65536 << 16) / 131072 = 32768, which is 0.5. A zero divisor throws
     * ArithmeticException.
     */
    private static final long divFixed(long a, long b) {
        return (a << 16) / b;
    }

    /**
     * Builds the root bit by bit, testing one power of two per pass from 2^30 down to 2^8 while
     * shifting the remainder left. The final shift by 8 gives the value that dampVelocity and
     * applyBumper use as a 16.16 magnitude.
     */
    private static final long sqrtFixed(long x) {
        long rem = x;
        long root = 0;
        long ftp = 1073741824;

        while (ftp >= 256) {
            long temp = root + ftp;
            if (rem >= temp) {
                rem -= temp;
                root = temp + ftp;
            }
            rem <<= 1;
            ftp >>= 1;
        }
        return root >> 8;
    }

    // angle in 16.16 with 256 units per full turn
    public int sinFixed(int angle) {
        // The integer part masked to 0..255 picks one of four quadrants. Each quadrant reads the
        // 64-entry table forwards or mirrored, and the last two are negated.
        int i = (angle >> 16) & 255;
        if (i < 64) {
            return sineTable[i];
        }
        if (i < 128) {
            return sineTable[127 - i];
        }
        if (i < 192) {
            return 0 - sineTable[i - 128];
        }
        return 0 - sineTable[63 - (i - 192)];
    }

    public int cosFixed(int angle) {
        // shifted by a quarter turn
        return sinFixed(angle + 4194304);
    }

    /**
     * Called at pointer press. The saved values make a drag adjust the aim from where it stood
     * rather than jump to an absolute setting.
     */
    public boolean recordHit(int x, int y, boolean flag) {
        hitX = x;
        hitY = y;
        savedAngle = angle;
        savedPower = power;
        touchFlag = flag;
        return false;
    }

    public boolean checkTouch(int x, int y, boolean pressed) {
        if (mode != MODE_LEVEL_WON && mode != MODE_SHOW_PICTURE) {
            // A touch within 25 px of the ball centre (625 is 25 squared) acts as FIRE in any mode
            // except pause.
            int cx = ((int) ballX >> 16) - x, cy = ((int) ballY >> 16) - y;
            if (mode != MODE_PAUSE && cx * cx + cy * cy < 625) {
                handleKeyPressed(0, Canvas.FIRE);
                return true;
            }
            if (mode == MODE_PLAY) {
                long tc = System.currentTimeMillis();
                // Two taps in play less than DOWN_TAP_WINDOW_MS apart pause the game. The time is
                // stored after every play-mode tap, so three quick taps count as two pairs.
                if (tc - lastTapTime < DOUBLE_TAP_WINDOW_MS) {
                    pause(true);
                }
                lastTapTime = tc;
            }
            // Outside play, a touch arriving with pressed false acts as FIRE.
            if (mode != MODE_PLAY && !pressed) {
                handleKeyPressed(0, Canvas.FIRE);
                return true;
            }
            return false;
        }
        // On the well-done and picture screens any touch advances, whatever its position.
        handleKeyPressed(0, Canvas.FIRE);
        return true;
    }

    /**
     * previousMode and savedFrameDelay are stored only on entry, so pausing twice keeps the mode
     * from before the first pause for resumeMode.
     */
    public void pause(boolean wrap) {
        if (mode == MODE_SHOW_PICTURE) {
            return;
        }
        if (mode != MODE_PAUSE) {
            previousMode = mode;
            savedFrameDelay = GameCanvas.getFrameDelay();
        }
        mode = MODE_PAUSE;
    }

    public void handleKeyPressed(int keyCode, int action) {
        // Key A toggles the pause. Key B pauses, and when already paused it ends the game through
        // exitWithCode. Both are ignored on the well-done and picture screens.
        if (isLeftKey(keyCode)) {
            if (mode == MODE_LEVEL_WON || mode == MODE_SHOW_PICTURE) {
                return;
            }
            if (mode == MODE_PAUSE) {
                resumeMode();
                return;
            }
            pause(true);
            return;
        }
        if (isRightKey(keyCode)) {
            if (mode == MODE_LEVEL_WON || mode == MODE_SHOW_PICTURE) {
                return;
            }
            if (mode == MODE_PAUSE) {
                exitWithCode();
                return;
            }
            pause(false);
            return;
        }
        switch (keyCode) {
            // Skips the level only once MenuScreen.cheatDone is set.
            case '*':
                if (MenuScreen.cheatDone) {
                    advanceLevel();
                }
                break;
            default:
                switch (action) {
                    case Canvas.UP:
                        upHeld = true;
                        break;
                    case Canvas.LEFT:
                        leftHeld = true;
                        break;
                    case Canvas.RIGHT:
                        rightHeld = true;
                        break;
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                    // FIRE advances whichever screen is showing. In play it only launches from the
                    // aim phase, so presses during flight are ignored.
                    case Canvas.FIRE:
                        switch (mode) {
                            case MODE_NEW_LEVEL_INFO:
                                mode = MODE_START;
                                break;
                            case MODE_PLAY:
                                if (phase == PHASE_AIM) {
                                    phase = PHASE_LAUNCH;
                                }
                                break;
                            case MODE_LEVEL_WON:
                                levelImage = null;
                                System.gc();
                                MainMidlet.FlushCache();
                                // advanceLevel has already raised levelNumber, so levelNumber - 2
                                // selects the picture of the level just won. After winning level
                                // 2, levelNumber is 3, and with more than two levels this loads
                                // picture 2, the same one resetLevel computes for level 2.
                                levelImage = SpriteSheet.loadNumbered(1 + (levelNumber - 2) % levelCount, 64);
                                mode = MODE_SHOW_PICTURE;
                                break;
                            case MODE_SHOW_PICTURE:
                                mode = MODE_NEW_GAME;
                                break;
                            case MODE_TIME_UP:
                                mode = MODE_RESTART_LEVEL;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    public boolean isLeftKey(int keyCode) {
        return keyCode == GameCanvas.ACTION_KEY_A;
    }

    public boolean isRightKey(int keyCode) {
        return keyCode == GameCanvas.ACTION_KEY_B;
    }

    /**
     * Releasing a direction also zeroes its ramp, so the next press starts turning or changing
     * power slowly again.
     */
    public void handleKeyReleased(int keyCode, int action) {
        if (!isLeftKey(keyCode) && !isRightKey(keyCode)) {
            switch (action) {
                case Canvas.UP:
                    upHeld = false;
                    upRamp = 0;
                    break;
                case Canvas.LEFT:
                    leftHeld = false;
                    leftRamp = 0;
                    break;
                case Canvas.RIGHT:
                    rightHeld = false;
                    rightRamp = 0;
                    break;
                case Canvas.DOWN:
                    downHeld = false;
                    downRamp = 0;
                    break;
            }
        }
    }

    /**
     * Splits dt into slices of at most 1966 (about 0.03 s) so fast balls do not skip past bumpers.
     * A 0.1 s dt of 6553 runs as 1966, 1966, 1966 and 655. It returns true once the ball has come
     * to rest.
     */
    public boolean stepBall(Graphics g, long dt) {
        long accum = dt;
        while (accum > 0) {
            long slice = accum;
            final long MAX_SLICE = 1966;
            if (slice > MAX_SLICE) {
                slice = MAX_SLICE;
            }
            accum -= slice;
            ballX += velX * slice >> 16;
            ballY += velY * slice >> 16;
            long damp = FIXED_ONE - (VISCOSITY * slice >> 16);
            velX = mulFixed(velX, damp);
            velY = mulFixed(velY, damp);
            velY += GRAVITY * slice;
            // Only the first three bumpers are solid until a rim hit sets launchState 2, after
            // which all seven are.
            int bumpers = 3;
            if (launchState == 2) {
                bumpers = bumperPos.length;
            }
            for (int i = 0; i < bumpers; i++) {
                applyBumper(i, bumperRadii[i], g);
            }
            int sx = (int) (ballX >> 16);
            int sy = (int) (ballY >> 16);
            // Reverses only when moving outward, so a ball still past a wall after bouncing is not
            // flipped back again.
            if ((sx <= 15 && velX < 0) || (sx >= maxX && velX > 0)) {
                dampVelocity(true);
                velX = 0 - velX;
            }
            if (sy >= floorY && velY > 0) {
                dampVelocity(false);
                // Mirrors the overshoot about the floor. For example, a ball 4 px below floorY is
                // put 4 px above it, snapped to a whole pixel.
                sy = floorY - (sy - floorY);
                velY = 0 - velY;
                ballY = sy << 16;
                // The first floor bounce after a rim hit starts the hoop scrolling out, which
                // leads to the basket being counted.
                if (launchState == 2) {
                    launchState = 3;
                    scrollPos = 0;
                }
            }
            // The ball is at rest when both speeds are under 10.0 px/s (655360) and it is within 2
            // px of the floor. Velocity is then zeroed.
            if (Math.abs(velX) < 655360 && Math.abs(velY) < 655360 && (ballY >> 16) > floorY - 2) {
                velX = velY = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Places each bumper relative to the hoop. On side 0 x runs from the left edge and moves left
     * as scrollPos grows. On side 1 x is mirrored from the right edge and moves right.
     */
    public void updateBumpers() {
        for (int i = 0; i < bumperOffsets.length; i++) {
            if (side == 0) {
                bumperPos[i][0] = (bumperOffsets[i][0] << 16) - scrollPos;
            } else {
                bumperPos[i][0] = ((screenWidth - bumperOffsets[i][0]) << 16) + scrollPos;
            }
            bumperPos[i][1] = (bumperOffsets[i][1] + hoopY) << 16;
        }
    }

    public void updateLaunch(long dt) {
        // Launch cycle: 5 swaps side and picks a new hoopY, then 1 scrolls the hoop in to 0
        // (state 0, idle). A rim hit sets 2; the next floor bounce sets 3, which scrolls the hoop
        // out to scrollLimit. State 4 then counts the basket and returns to 5, or goes to 6 when
        // no baskets are left. States 6 and 7 only hold frames before 8 records the result.
        switch (launchState) {
            case 1:
                scrollPos = (int) (scrollPos - dt * getSpeedFactor());
                if (scrollPos < 0) {
                    scrollPos = 0;
                    launchState = 0;
                }
                // Bumpers are repositioned only while the hoop scrolls. State 5 moves the hoop
                // without this step, and the next state 1 frame corrects them.
                updateBumpers();
                break;
            case 3:
                scrollPos = (int) (scrollPos + dt * getSpeedFactor());
                if (scrollPos > scrollLimit) {
                    scrollPos = scrollLimit;
                    launchState = 4;
                }
                updateBumpers();
                break;
            case 4:
                launchState = 5;
                if (basketsLeft > 0) {
                    basketsLeft--;
                    drawBaskets();
                }
                if (basketsLeft == 0) {
                    launchState = 6;
                }
                break;
            case 5:
                // Both branches start the new hoop at scrollLimit, wholly off screen on its new
                // side, ready for state 1 to scroll it in.
                launchState = 1;
                if (side == 0) {
                    side = 1;
                    scrollPos = scrollLimit;
                } else {
                    side = 0;
                    scrollPos = scrollLimit;
                }
                // hoopY is the vertical position, from 20 up to just below upperY.
                hoopY = 20 + MainMidlet.GetRandom(upperY - 20);
                break;
            case 6:
                launchState = 7;
                break;
            case 7:
                launchState = 8;
                break;
            case 8:
                launchState = 0;
                // bestTimes holds whole seconds left. A larger value is a record, and state 9
                // makes the well-done screen show newRecordText.
                int lv = (int) (timeLeft >> 16);
                // Uses whole seconds, so finishing with 12.9 s left records 12, and a later 12.4 s
                // finish is not a new record.
                if (lv > bestTimes[levelIndex]) {
                    bestTimes[levelIndex] = lv;
                    launchState = 9;
                }
                // Ends the cycle by moving the mode to LEVEL_WON.
                advanceLevel();
                break;
        }
        if (side == 0) {
            // hoopX is the horizontal draw position. rimCenterX is the rim centre, 28 px in from
            // the hoop's outer edge.
            hoopX = (0 - scrollPos) >> 16;
            rimCenterX = hoopX + 28;
        } else {
            hoopX = screenWidth - hoopWidth + (scrollPos >> 16);
            rimCenterX = hoopX + hoopWidth - 28;
        }
    }

    public void updateGame(Graphics g) {
        // x and y keep the ball's position from before this frame's step, for the rim crossing
        // test below.
        long now = System.currentTimeMillis();
        long x = ballX;
        long y = ballY;
        if (mode != MODE_PLAY) {
            lastFrameTime = 0;
        }
        // dt is frame time in 16.16 seconds, capped at 6553 (about 0.1 s). A 50 ms gap gives 50 *
        // 65536 / 1000 = 3276. It is 0 on the first play frame because lastFrameTime is cleared in
        // every other mode.
        long dt = lastFrameTime == 0 ? 0 : Math.min((now - lastFrameTime << 16) / 1000L, 6553L);
        lastFrameTime = now;
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mode == MODE_PLAY) {
            updateLaunch(dt);
            switch (phase) {
                case PHASE_AIM:
                    if (leftHeld) {
                        // The turn speed builds with hold time up to MAX_ANGLE_RAMP, then the ramp
                        // is added to the angle every frame.
                        leftRamp = Math.min(leftRamp + ((dt * RAMP_STEP) >> 16), MAX_ANGLE_RAMP);
                        angle += leftRamp;
                    }
                    if (rightHeld) {
                        rightRamp = Math.min(rightRamp + ((dt * RAMP_STEP) >> 16), MAX_ANGLE_RAMP);
                        angle -= rightRamp;
                    }
                    if (upHeld) {
                        upRamp += RAMP_STEP;
                        power -= (dt * upRamp) >> 16;
                    }
                    if (downHeld) {
                        downRamp += RAMP_STEP;
                        power += (dt * downRamp) >> 16;
                    }
                    if (MainMidlet.sPanel.pointerDown && mode == MODE_PLAY) {
                        // Each pixel dragged left adds 0.25 angle units (<< 14). Each pixel
                        // dragged up lowers power by 0.125 (<< 13), which makes the throw
                        // stronger.
                        angle = savedAngle + (hitX - MainMidlet.sPanel.pointerX << 14);
                        power = savedPower + (MainMidlet.sPanel.pointerY - hitY << 13);
                    }
                    // Both clamps run after keys and drag alike, so neither input can push the aim
                    // out of range.
                    angle = Math.max(angle, -LIMIT_ANGLE);
                    angle = Math.min(angle, LIMIT_ANGLE);
                    power = Math.max(power, MAX_POWER);
                    power = Math.min(power, MIN_POWER);
                    break;
                case PHASE_LAUNCH:
                    phase = PHASE_FLIGHT;
                    // The velocity is power times the table sine or cosine, scaled by SPEED_DIV.
                    // Because power is negative, velY points up wherever cosFixed is positive.
                    velX = mulFixed(power * sinFixed((int) angle), SPEED_DIV);
                    velY = mulFixed(power * cosFixed((int) angle), SPEED_DIV);
                    break;
                case PHASE_FLIGHT:
                    if (stepBall(g, dt)) {
                        phase = PHASE_AIM;
                    }
                    break;
            }
        }
        timeLeft -= dt;
        // The clock is clamped at zero. With baskets left and the hoop idle, the game enters the
        // time-up screen; FIRE there restarts through resetLevel(true).
        if (timeLeft < 0) {
            timeLeft = 0;
            if (basketsLeft > 0 && launchState == 0) {
                enterTimeUpMode();
            }
        }
        int minutes = 0;
        // The clock is drawn after the icon at the top left. Frame 10 separates minutes from
        // seconds, and each frame overlaps the one before by 2 px.
        int digitX = 1 + shadowSprite.getWidth2() + 3;
        int seconds = (int) (timeLeft >> 16);
        while (seconds > 59) {
            seconds -= 60;
            minutes++;
        }
        digitSprites.draw(g, minutes, digitX, 1);
        digitX += digitSprites.getFrameWidth(minutes) - 2;
        digitSprites.draw(g, 10, digitX, 1);
        digitX += digitSprites.getFrameWidth(10) - 2;
        int tens = seconds / 10;
        digitSprites.draw(g, tens, digitX, 1);
        digitX += digitSprites.getFrameWidth(tens) - 2;
        digitSprites.draw(g, seconds - tens * 10, digitX, 1);
        int drawX = (int) ballX >> 16;
        int drawY = (int) ballY >> 16;
        // The aim marker and sparks show only while a throw is possible. They are hidden while a
        // basket is being counted (state 4), and while the hoop scrolls out (state 3) when it
        // takes the last basket.
        boolean showAim = mode == MODE_PLAY && phase == PHASE_AIM && basketsLeft > 0 && launchState != 4 && (basketsLeft > 1 || launchState != 3);
        // Draw order matters: shadow, hoop back (frame 1), ball, sparks, hoop front (frame 0)
        // over the ball, then the aim marker.
        ballSprite.draw(g, 3, drawX - 15, shadowY);
        hoopSprites[side].draw(g, 1, hoopX, hoopY);
        // When the ball's lower edge reaches the bottom 32 px strip, frame 1 is drawn unclipped
        // there. Frame 0 is then clipped to stay above that strip.
        if (drawY + 15 >= screenHeight - 32) {
            ballSprite.draw(g, 1, drawX - 15, drawY - 15);
        }
        setClipRect(g, 0, 0, screenWidth, screenHeight - 32);
        ballSprite.draw(g, 0, drawX - 15, drawY - 15);
        setClipRect(g, 0, 0, screenWidth, screenHeight);
        if (showAim && sparkCount > 0) {
            drawSparks(g, sparkCount, dt);
        }
        hoopSprites[side].draw(g, 0, hoopX, hoopY);
        if (showAim) {
            ballSprite.draw(g, 2, (int) (drawX + (power * sinFixed((int) angle) >> 22) - 2L),
                    (int) (drawY + (power * cosFixed((int) angle) >> 22) - 2L));
        }
        // The rim test runs only while the ball falls, so a ball rising through the rim does not
        // score.
        if (velY > 0) {
            int dist = (drawX - rimCenterX) * (drawX - rimCenterX) + (drawY - hoopY) * (drawY - hoopY);
            long moveX = ballX - x;
            long moveY = ballY - y;
            long rimX = rimCenterX - 10 << 16;
            long rimY = hoopY << 16;
            // The rim is a horizontal segment 20 px wide (20 << 16), starting 10 px left of
            // rimCenterX so that it is centred on it.
            long rimW = 1310720;
            long rimH = 0;
            // intersection of the ball's last step with the rim segment
            long num = -(x - rimX) * moveY + (y - rimY) * moveX >> 16;
            long den = -rimW * moveY + rimH * moveX >> 16;
            if (den == 0) {
                den = 1;
            }
            long t = (num << 16) / den;
            // t and u are the crossing's fractions along the two segments. Both must lie in
            // 0..FIXED_ONE for the step to cross the rim.
            if (t >= 0 && t <= FIXED_ONE) {
                long num2 = (rimX - x) * rimH - (rimY - y) * rimW >> 16;
                long den2 = moveX * rimH - moveY * rimW >> 16;
                if (den2 == 0) {
                    den2 = 1;
                }
                long u = (num2 << 16) / den2;
                if (u >= 0 && u <= FIXED_ONE) {
                    dist = 0;
                }
            }
            // Also counts a ball whose centre ends within about 2 px of the rim centre (squared
            // distance under 6).
            if (dist < 6) {
                launchState = 2;
            }
        }
    }

    /**
     * Draws dots along the path the current aim would give the ball, using the same full-slice
     * step, damping and gravity as stepBall but with no bumpers or walls. Drawing stops after
     * count dots or at the floor.
     */
    public void drawSparks(Graphics g, int count, long dt) {
        long x = ballX;
        long y = ballY;
        long vx = mulFixed(power * sinFixed((int) angle), SPEED_DIV);
        long vy = mulFixed(power * cosFixed((int) angle), SPEED_DIV);
        int step = 10;
        // The timer runs at twice real time and wraps every half second. It moves the first dot
        // from 10 to up to 15 slices out, so the dots appear to travel along the path.
        sparkTimer += dt << 1;
        if (sparkTimer >= FIXED_ONE) {
            sparkTimer = 0;
        }
        step += (int) (sparkTimer * 6L >> 16);
        while (count > 0) {
            x += vx * 1966L >> 16;
            y += vy * 1966L >> 16;
            long damp = 65438L;
            vx = vx * damp >> 16;
            vy = (vy * damp >> 16) + 589800L;
            if (--step == 0) {
                step = 6;
                count--;
                int py = (int) (y >> 16);
                if (py > floorY) {
                    return;
                }
                g.setColor(bgColor);
                fillScaledRect(g, (int) (x >> 16), py, 2, 2);
            }
        }
    }

    public void drawCenteredText(Graphics g, String title, String sub, boolean atBottom) {
        // Without a subtitle the line spacing halves, which pulls the title and the prompt closer
        // to the centre line.
        int lineHeight = (MenuScreen.itemHeight + MenuScreen.rowSpacing) / (sub == null ? 2 : 1);
        int baseY = screenHeight - MenuScreen.itemHeight >> 1;
        MainMidlet.PaintString(g, title, MainMidlet.cPaintStringCenter, baseY - lineHeight);
        if (sub != null) {
            MainMidlet.PaintString(g, sub, MainMidlet.cPaintStringCenter, baseY);
        }
        // The prompt appears only on frames where blinkOn is set, so it flashes as callers toggle
        // blinkOn.
        if (blinkOn) {
            int promptY = baseY + lineHeight;
            if (atBottom) {
                promptY = screenHeight - MenuScreen.itemHeight - 1;
            }
            MainMidlet.PaintString(g, pressStartText, MainMidlet.cPaintStringCenter, promptY);
        }
    }

    /**
     * Draws into backGraphics rather than the screen, so the icons stay in the background that
     * updateGame copies out each frame.
     */
    public void drawBaskets() {
        int x = screenWidth - 1;
        // Icons are drawn right to left from the screen edge, one per basket left.
        drawScaledImage(backGraphics, screenHeight, screenWidth - 48 - 1, 1, smallImage, digitSprites.getFrameHeight(11));
        for (int i = 0; i < basketsLeft; ++i) {
            x -= digitSprites.getFrameWidth(11);
            digitSprites.draw(backGraphics, 11, x, 1);
        }
    }

    public void paint(Graphics g) {
        // A press within 20 px of the top-left corner skips the level once MenuScreen.cheatDone is
        // set.
        if (MainMidlet.sPanel.pointerDown && MenuScreen.cheatDone && mode != MODE_LEVEL_WON && MainMidlet.sPanel.pointerX < 20 && MainMidlet.sPanel.pointerY < 20) {
            advanceLevel();
        }
        if (mode == MODE_NEW_GAME) {
            // This frame draws the loading text and switches to CLEAN_UP. The slow resetLevel then
            // runs in the next paint, after the text has been shown.
            levelImage.draw(g, 0, 0, 0);
            MainMidlet.PaintString(g, loadingText, MainMidlet.cPaintStringCenter, (screenHeight - MainMidlet.sPictureFont.getHeight2() >> 1) - (MenuScreen.itemHeight >> 1));
            mode = MODE_CLEAN_UP;
            return;
        }
        if (mode != MODE_CLEAN_UP) {
            if (mode == MODE_SHOW_PICTURE) {
                levelImage.draw(g, 0, 0, 0);
            } else {
                updateGame(g);
            }
        }
        switch (mode) {
            case MODE_NEW_LEVEL_INFO: {
                GameCanvas.setFrameDelay(FRAME_TICK_PAUSED);
                int bestTime = bestTimes[levelIndex];
                int minutes = bestTime / 60;
                int seconds = bestTime - minutes * 60;
                drawCenteredText(g, levelLabel + " " + levelNumber, bestTimes[levelIndex] == 0 ? null : (bestTimeLabel + " " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds), false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;
            }
            case MODE_START:
                GameCanvas.setFrameDelay(FRAME_TICK_TARGET);
                MainMidlet.sPaused = false;
                mode = MODE_PLAY;
                requestRepaint();
                break;
            case MODE_PLAY:
                // MainMidlet.sPaused is raised elsewhere. The pause here also drops every held key
                // and ramp, so no input carries over after resuming.
                if (MainMidlet.sPaused) {
                    MainMidlet.sPaused = false;
                    if (mode != MODE_PAUSE) {
                        previousMode = mode;
                        savedFrameDelay = GameCanvas.getFrameDelay();
                    }
                    mode = MODE_PAUSE;
                    leftHeld = false;
                    leftRamp = 0;
                    rightHeld = false;
                    rightRamp = 0;
                    upHeld = false;
                    upRamp = 0;
                    downHeld = false;
                    downRamp = 0;
                }
                break;
            case MODE_PAUSE: {
                GameCanvas.setFrameDelay(FRAME_TICK_PAUSED);
                if (MainMidlet.sPaused) {
                    MainMidlet.sPaused = false;
                }
                if (blinkOn) {
                    String left = leftHint;
                    String right = rightHint;
                    MainMidlet.PaintLeftSoftKey(g, left, 1, screenHeight - MenuScreen.itemHeight - 1);
                    // The right hint is placed flush with the right edge using the width
                    // PaintString returns when given a null Graphics.
                    MainMidlet.PaintRightSoftKey(g, right, screenWidth - MainMidlet.PaintString(null, right, 0, 0) - 1, screenHeight - MenuScreen.itemHeight - 1);
                }
                blinkOn = !blinkOn;
                requestRepaint();
                break;
            }
            case MODE_LEVEL_WON:
                GameCanvas.setFrameDelay(FRAME_TICK_PAUSED);
                drawCenteredText(g, wellDoneText, launchState == 9 ? newRecordText : null, false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;
            case MODE_SHOW_PICTURE:
                drawCenteredText(g, "", null, true);
                blinkOn = !blinkOn;
                break;
            // Both reset calls put the mode back to NEW_LEVEL_INFO. CLEAN_UP passes false after a
            // won level, and RESTART_LEVEL passes true after time ran out.
            case MODE_CLEAN_UP:
                resetLevel(false);
                break;
            case MODE_TIME_UP:
                GameCanvas.setFrameDelay(FRAME_TICK_PAUSED);
                drawCenteredText(g, timeUpText, null, false);
                blinkOn = !blinkOn;
                requestRepaint();
                break;
            case MODE_RESTART_LEVEL:
                resetLevel(true);
                break;
        }
    }

    /**
     * The new level number is saved before the well-done screen, so the progress is kept even if
     * the player quits there.
     */
    public void advanceLevel() {
        MainMidlet.sLevel++;
        levelNumber++;
        MainMidlet.SaveParameters();
        mode = MODE_LEVEL_WON;
    }

    public void resetLevel(boolean newGame) {
        mode = MODE_NEW_LEVEL_INFO;
        phase = PHASE_AIM;
        blinkOn = true;
        needsRepaint = true;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        leftRamp = 0;
        rightRamp = 0;
        upRamp = 0;
        downRamp = 0;
        // The ball starts horizontally centred (half the width in 16.16 is width << 15), resting
        // on the floor.
        ballX = (long) screenWidth << 15;
        ballY = (long) floorY << 16;
        velX = 0;
        velY = 0;
        // levelData starts with 4 tint bytes, then 3 bytes per level: baskets, seconds, spark count.
        // Offsets clamp to the last record: with 34 bytes, level 15 gives min(27, 42) = 27, so
        // offset 31.
        int offset = 4 + Math.min(levelData.length - 4 - 3, (levelNumber - 1) * 3);
        basketsLeft = levelData[offset];
        // Adds almost one second so the clock first shows the full count. A 60 s level gives (61
        // << 16) - 1, and 61 << 16 - 1 shifted down by 16 gives 60.
        timeLeft = (FIXED_ONE + (levelData[offset + 1] << 16)) - 1;
        sparkCount = levelData[offset + 2];
        // Levels with sparks start slightly turned (6 units). Others start at zero.
        angle = sparkCount == 0 ? 0 : -393216;
        power = SPAWN_POWER;
        levelIndex = Math.min(bestTimes.length - 1, levelNumber - 1);
        // Sprites load once per instance. shadowSprite is the marker for that.
        if (shadowSprite == null) {
            ballSprite = SpriteSheet.loadCached("/k20.hex", 0);
            hoopSprites[0] = SpriteSheet.loadCached("/k21.hex", 0);
            hoopSprites[1] = SpriteSheet.loadCached("/k21.hex", 32);
            digitSprites = SpriteSheet.loadCached("/k22.hex", 0);
            shadowSprite = SpriteSheet.loadCached("/k23.hex", 0);
        }
        // Starting at state 5 on side 1 makes the updateLaunch(0) call below flip to side 0 and
        // begin scrolling the first hoop in from off screen.
        launchState = 5;
        side = 1;
        hoopWidth = hoopSprites[0].getWidth2();
        scrollLimit = hoopWidth << 16;
        levelImage = null;
        System.gc();
        MainMidlet.FlushCache();
        if (backImage == null) {
            backImage = createScaledImage(screenWidth, screenHeight);
            smallImage = createScaledImage(48, digitSprites.getFrameHeight(11));
            backGraphics = backImage.getGraphics();
            smallGraphics = smallImage.getGraphics();
        }
        int picture = 1 + (levelNumber - 1) % levelCount;
        SpriteSheet.tintLevel = levelData[0];
        SpriteSheet.tintOffset = 0;
        // The background is layered. The full picture is drawn with the first tint, then the top
        // 12 px strip with the second, then the bottom 32 px strip from a second resource with the
        // third tint and an offset. Each layer is cleared and collected before the next loads.
        new SpriteSheet(4160, picture).draw(backGraphics, 0, 0, 0);
        SpriteSheet layer = null;
        System.gc();
        SpriteSheet.tintLevel = levelData[1];
        layer = new SpriteSheet(4160, picture);
        setClipRect(backGraphics, 0, 0, screenWidth, 12);
        layer.draw(backGraphics, 0, 0, 0);
        setClipRect(backGraphics, 0, 0, screenWidth, screenHeight);
        layer = null;
        System.gc();
        SpriteSheet.tintLevel = levelData[2];
        SpriteSheet.tintOffset = levelData[3];
        layer = new SpriteSheet(5184, picture);
        setClipRect(backGraphics, 0, screenHeight - 32, screenWidth, 32);
        layer.draw(backGraphics, 0, 0, (screenHeight - 32 - 32) << 1);
        setClipRect(backGraphics, 0, 0, screenWidth, screenHeight);
        layer = null;
        System.gc();
        shadowSprite.draw(backGraphics, 0, 1, 1);
        // smallImage keeps a copy of the background's top-right 48 px strip. drawBaskets pastes it
        // back to erase old icons before redrawing them.
        drawScaledImage(smallGraphics, digitSprites.getFrameHeight(11), 49 - screenWidth, -1, backImage, screenHeight);
        drawBaskets();
        try {
            // Any exception while reading or parsing the colour text falls back to a fixed colour.
            bgColor = Integer.parseInt(MainMidlet.ReadText(0, "/k24.hex"));
        } catch (Exception e) {
            bgColor = 12632256;
        }
        updateLaunch(0);
        // Texts are read once per instance. The null checks keep a later reset from reading them
        // again.
        if (pressStartText == null) {
            loadingText = MainMidlet.ReadText(MainMidlet.TEXT_LOADING);
            leftHint = MainMidlet.ReadText(MainMidlet.TEXT_CONTINUE);
            rightHint = MainMidlet.ReadText(MainMidlet.TEXT_END_GAME);
            pressStartText = MainMidlet.ReadText(MainMidlet.TEXT_PRESS_FIRE);
        }
        if (bestTimeLabel == null) {
            levelLabel = MainMidlet.ReadText(MainMidlet.TEXT_LEVEL);
            wellDoneText = MainMidlet.ReadText(MainMidlet.TEXT_WELLDONE);
            timeUpText = MainMidlet.ReadText(MainMidlet.TEXT_GAME_OVER);
            newRecordText = MainMidlet.ReadText(MainMidlet.TEXT_SCORE);
            bestTimeLabel = MainMidlet.ReadText(MainMidlet.TEXT_HISCORE);
        }
        GameCanvas.setFrameDelay(FRAME_TICK_TARGET);
    }

    public static void initBestTimes() {
        // Every slot starts at 0, which means no best time. The info screen then omits the
        // best-time line.
        bestTimes = new int[(levelData.length - 4) >> 1];
        for (int i = 0; i < bestTimes.length; ++i) {
            bestTimes[i] = 0;
        }
    }

    /**
     * Reads the count and then that many ints, the format saveBestTimes writes.
     */
    public static void loadBestTimes(DataInputStream data) throws Exception {
        bestTimes = new int[data.readInt()];
        for (int i = 0; i < bestTimes.length; ++i) {
            bestTimes[i] = data.readInt();
        }
    }

    public static void saveBestTimes(DataOutputStream data) throws Exception {
        data.writeInt(bestTimes.length);
        for (int i = 0; i < bestTimes.length; ++i) {
            data.writeInt(bestTimes[i]);
        }
    }

    public void resetTouchState() {
        MainMidlet.sPanel.setLeftKeyRect(0, 0, 0, 0);
        MainMidlet.sPanel.setRightKeyRect(0, 0, 0, 0);
    }

    public void requestRepaint() {
        needsRepaint = true;
    }

    public void clearState() {
        // The screen is dropped after this, so only the shared buffers are left to release;
        // resetLevel makes them again for the next game.
        backImage = null;
        smallImage = null;
        backGraphics = null;
        smallGraphics = null;
        System.gc();
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Restores the delay from before the pause and frees the buffers. resultCode 3 is then
     * returned by getResultCode.
     */
    public void exitWithCode() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        clearState();
        resultCode = 3;
    }

    /**
     * Returns to the mode and frame delay stored when the pause began.
     */
    public void resumeMode() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        mode = previousMode;
        resetTouchState();
        requestRepaint();
    }

    // all drawing is done at twice the logical resolution
    public static final Image createScaledImage(int w, int h) {
        return Image.createImage(w << 1, h << 1);
    }

    /**
     * Only the image position is scaled. The image itself is drawn at its own size.
     */
    public static final void drawScaledImage(Graphics g, int s, int x, int y, Image img, int p) {
        g.drawImage(img, x << 1, y << 1, Graphics.TOP | Graphics.LEFT);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x << 1, y << 1, w << 1, h << 1);
    }

    public static final void fillScaledRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x << 1, y << 1, w << 1, h << 1);
    }
}
