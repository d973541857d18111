/*
 * Runs a full-screen canvas with its own frame thread, which calls repaint and serviceRepaints on
 * each pass and then waits out the rest of frameDelay. On each paint, the current menu or game
 * screen is asked for a next-state code, and switchScreen uses it to empty the resource cache and
 * build the next screen. Key events go through getGameAction to whichever screen exists. Pointer
 * events are shifted by the paint offset, halved, and tested against soft-key rectangles that
 * MainMidlet sets while painting, so a release over a soft key becomes a tap of ACTION_KEY_A or
 * ACTION_KEY_B. startThread must run before any frame is drawn, and stopThread ends the loop by
 * clearing gameThread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas driven by its own frame thread. After switchScreen, at most one of
 * gameScreen and menuScreen is set.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * These constants are read from the parameter table when the class loads, so
     * MainMidlet.ReadParameters runs as soon as this class initializes; an index past the end of
     * the table gives 0.
     */
    public static final int ACTION_KEY_A = GetParameterByte(20);
    public static final int ACTION_KEY_B = GetParameterByte(21);
    public static final int ACTION_KEY_C = GetParameterByte(29);
    /**
     * MainMidlet.SaveParameters caps sSlideLevel at LEVEL_COUNT + 1.
     */
    public static final int LEVEL_COUNT = GetParameterByte(30);
    /**
     * Number of the picture file (/kNN.hex) that the menus show behind them.
     */
    public static final int levelNumber = GetParameterByte(32);
    /**
     * pointerReleased sets this flag, but this class never clears it.
     */
    public boolean pointerWasReleased;
    public SpriteSheet bgSprite;
    /**
     * Counts the coming paints that redraw the background. switchScreen adds 2, sizeChanged adds
     * 3, MainMidlet.SetPaused sets it to 3, and each paint that draws the background takes 1 off.
     */
    public int redrawCount;
    public static byte[] paramData;
    public int pointerX;
    public int pointerY;
    public boolean pointerDown;
    public int offsetX;
    public int offsetY;
    /**
     * updateKeyHits recomputes this on press and drag only, so a release uses the value from the
     * last press or drag.
     */
    public boolean leftSoftKeyHit;
    /**
     * MainMidlet.PaintLeftSoftKey sets this rectangle during painting. Until then its size is
     * zero, so the strict tests in updateKeyHits can never report a hit.
     */
    public int leftKeyX;
    public int leftKeyY;
    public int leftKeyWidth;
    public int leftKeyHeight;
    public boolean rightSoftKeyHit;
    public int rightKeyX;
    public int rightKeyY;
    public int rightKeyWidth;
    public int rightKeyHeight;
    /**
     * Marked volatile because the frame thread compares against it on every loop, while
     * startThread and stopThread write it from other threads.
     */
    private volatile Thread gameThread;
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    private int level;
    private int screenHeight;
    private int screenWidth;
    private long lastFrameTime;
    /**
     * Holds the previous frame's start time and is used only for the suspension test in run; 0
     * means there has been no earlier frame.
     */
    private long previousFrameTime;
    private boolean firstPaint;
    /**
     * The target frame period in milliseconds. It is static, so all instances share it, and
     * switchScreen resets it to 25.
     */
    private static int frameDelay;
    static {
        frameDelay = 25;
    }
    /**
     * start_level is only stored here; the first paint passes it to switchScreen, and 0 would
     * leave both screens null.
     */
    public GameCanvas(int start_level) {
        gameThread = null;
        gameScreen = null;
        menuScreen = null;
        lastFrameTime = 0;
        previousFrameTime = 0;
        firstPaint = true;
        screenWidth = 0;
        screenHeight = 0;
        redrawCount = 1;
        needsClear = true;
        offsetX = 0;
        offsetY = 0;
        pointerX = 0;
        pointerY = 0;
        leftSoftKeyHit = false;
        leftKeyX = 0;
        leftKeyY = 0;
        leftKeyWidth = 0;
        leftKeyHeight = 0;
        rightSoftKeyHit = false;
        rightKeyX = 0;
        rightKeyY = 0;
        rightKeyWidth = 0;
        rightKeyHeight = 0;
        pointerDown = false;
        pointerWasReleased = false;
        level = start_level;
        this.setFullScreenMode(true);
    }
    /**
     * The bounds are strict, so points on an edge miss. With leftKeyX 10 and width 50, pointerX 10
     * and 60 miss, while 11 through 59 hit.
     */
    protected void updateKeyHits() {
        leftSoftKeyHit = (pointerX > leftKeyX) && (pointerY > leftKeyY) &&
                (pointerX < leftKeyX + leftKeyWidth) && (pointerY < leftKeyY + leftKeyHeight);
        rightSoftKeyHit = (pointerX > rightKeyX) && (pointerY > rightKeyY) &&
                (pointerX < rightKeyX + rightKeyWidth) && (pointerY < rightKeyY + rightKeyHeight);
    }
    /**
     * Both screens receive the event if both are set.
     */
    private void dispatchScreenKey(boolean pressed, int keyCode, int key) {
        if (gameScreen != null) {
            if (pressed) {
                gameScreen.handleKeyPressed(keyCode, key);
            } else {
                gameScreen.handleKeyReleased(keyCode, key);
            }
        }
        if (menuScreen != null) {
            if (pressed) {
                menuScreen.handleKey(keyCode, key);
            } else {
                menuScreen.handleKeyRelease(keyCode, key);
            }
        }
    }
    /**
     * Tests mask against the byte at index. For example, byte 0x05 with mask 0x04 gives true and
     * with mask 0x02 gives false; an index past the table gives false.
     */
    public static boolean GetParameterBit(int index, int mask) {
        if (paramData == null) {
            paramData = MainMidlet.ReadParameters();
        }
        if (index < paramData.length) {
            return (paramData[index] & mask) > 0;
        }
        return false;
    }
    public static int getFrameDelay() {
        return frameDelay;
    }
    /**
     * The byte is returned sign-extended, so 0xC8 comes back as -56; GetParameterShort masks to
     * undo this.
     */
    public static int GetParameterByte(int index) {
        if (paramData == null) {
            paramData = MainMidlet.ReadParameters();
        }
        if (index < paramData.length) {
            return paramData[index];
        }
        return 0;
    }
    private void handleKey(boolean pressed, int keyCode) {
        int keyAction = 0;
        try {
            // Canvas.getGameAction throws IllegalArgumentException for a key code the device does
            // not know, and the synthesized soft-key codes can be such codes; in that case the
            // action passed on is 0.
            keyAction = this.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        dispatchScreenKey(pressed, keyCode, keyAction);
    }
    // Draws the background frames in pairs down the left and right screen edges
    public void drawBackground(Graphics g) {
        // Nothing is drawn while the sheet has no frames.
        if (bgSprite.frames != null) {
            int i = 0;
            while (i < 8) {
                // Each pair shares a row at y = -112 + i*h/2. With a frame height of 100, the rows
                // are at -112, -12, 88 and 188. The -112 cancels the paint's offsetY, so the first
                // row starts at the top of the device.
                int offset = -112 + (i * bgSprite.getHeight2() >> 1);
                bgSprite.draw(g, i, 0, offset);
                // The odd frames are right-aligned against screenWidth.
                bgSprite.draw(g, 1 + i, screenWidth - bgSprite.getWidth2(), offset);
                i += 2;
            }
        }
    }
    public static void setFrameDelay(int delay) {
        frameDelay = delay;
    }
    protected void setLeftKeyRect(int x, int y, int width, int height) {
        leftKeyX = x;
        leftKeyY = y;
        leftKeyWidth = width;
        leftKeyHeight = height;
    }
    protected void setRightKeyRect(int x, int y, int width, int height) {
        rightKeyX = x;
        rightKeyY = y;
        rightKeyWidth = width;
        rightKeyHeight = height;
    }
    // Replaces the current screen; 5 is the game screen, any other non-zero value a menu screen
    protected void switchScreen(int nextLevel) {
        // A code of 0 keeps the current screen.
        if (nextLevel != 0) {
            // The cache and both screen references are dropped before the gc call, so the old
            // screen's sprites can be reclaimed before the new screen loads its own.
            MainMidlet.FlushCache();
            gameScreen = null;
            menuScreen = null;
            System.gc();
            setFrameDelay(25);
            level = nextLevel;
            if (level == 5) {
                gameScreen = new GameScreen();
            } else {
                menuScreen = new MenuScreen(level);
            }
            lastFrameTime = System.currentTimeMillis();
            // The next two paints redraw the background under the new screen.
            redrawCount += 2;
        }
    }
    protected void hideNotify() {
        MainMidlet.SetPaused();
    }
    protected void keyPressed(int keyCode) {
        handleKey(true, keyCode);
    }
    protected void keyReleased(int keyCode) {
        handleKey(false, keyCode);
    }
    private boolean needsClear = true;
    protected void paint(Graphics g) {
        // Fills a 1024 by 1024 area black once, on the first paint.
        if (needsClear) {
            needsClear = false;
            g.setColor(0x000000);
            g.fillRect(0, 0, 1024, 1024);
        }
        if (firstPaint) {
            firstPaint = false;
            screenWidth = GetParameterShort(36);
            screenHeight = GetParameterShort(38);
            if (screenWidth == 0) {
                screenWidth = this.getWidth();
                screenHeight = this.getHeight();
            }
            // From here on the canvas works in a fixed 360 by 640 area, which sets the background
            // clip and where the right column of frames sits.
            screenWidth = 360;
            screenHeight = 640;
            bgSprite = new SpriteSheet(1, "/k81.hex");
            // The first screen is built inside the first paint; MainMidlet.Start passes level 1.
            switchScreen(level);
            offsetX = 0;
            // All drawing is shifted down 112 pixels, and the pointer handlers subtract the same
            // offset.
            offsetY = 112;
        }
        g.translate(offsetX, offsetY);
        try {
            int nextLevel = 0;
            if (menuScreen != null) {
                // tick advances once per paint, before the menu is asked for its next state.
                menuScreen.tick++;
            }
            if (menuScreen != null) {
                nextLevel = menuScreen.getNextState();
            }
            if (gameScreen != null) {
                nextLevel = gameScreen.getResultCode();
            }
            // A non-zero code swaps the screen within this paint, so the new screen already draws
            // in this frame.
            switchScreen(nextLevel);
            if (redrawCount > 0) {
                redrawCount--;
                // The clip starts at (-offsetX, -offsetY), which is the device origin, and covers
                // the 360 by 640 area.
                g.setClip(-offsetX, -offsetY, screenWidth, screenHeight);
                drawBackground(g);
            }
            // Screen content is clipped to 360 by 480 from the shifted origin, which is device
            // rows 112 to 591.
            g.setClip(0, 0, 360, 480);
            if (menuScreen != null) {
                menuScreen.paint(g);
            }
            if (gameScreen != null) {
                gameScreen.paint(g);
            }
        } catch (Exception ex) {
        }
        g.translate(-offsetX, -offsetY);
    }
    // Pointer coordinates are halved to match the doubled screen
    protected void pointerDragged(int x, int y) {
        pointerX = x - offsetX;
        pointerY = y - offsetY;
        // For example, device point (300, 412) becomes (300, 300) after the offset and (150, 150)
        // after halving.
        pointerX >>= 1;
        pointerY >>= 1;
        updateKeyHits();
    }
    protected void pointerPressed(int x, int y) {
        pointerX = x - offsetX;
        pointerY = y - offsetY;
        pointerX >>= 1;
        pointerY >>= 1;
        updateKeyHits();
        if (gameScreen != null) {
            // The last flag tells the game screen whether the press began on a soft key.
            gameScreen.recordHit(pointerX, pointerY, (leftSoftKeyHit || rightSoftKeyHit));
        }
        pointerDown = true;
    }
    protected void pointerReleased(int x, int y) {
        // The hit flags are not recomputed here; they still describe the last press or drag.
        pointerX = x - offsetX;
        pointerY = y - offsetY;
        pointerX >>= 1;
        pointerY >>= 1;
        if (gameScreen != null) {
            // The game screen gets the touch first, and a soft-key hit becomes a key tap only when
            // checkTouch returns false. Menus always get the tap.
            if (!gameScreen.checkTouch(pointerX, pointerY, (leftSoftKeyHit || rightSoftKeyHit))) {
                if (leftSoftKeyHit) {
                    // Calling keyPressed and then keyReleased at once gives the screen a complete
                    // tap, in order, through handleKey.
                    keyPressed(ACTION_KEY_A);
                    keyReleased(ACTION_KEY_A);
                } else if (rightSoftKeyHit) {
                    keyPressed(ACTION_KEY_B);
                    keyReleased(ACTION_KEY_B);
                }
            }
        }
        if (menuScreen != null) {
            if (leftSoftKeyHit) {
                keyPressed(ACTION_KEY_A);
                keyReleased(ACTION_KEY_A);
            } else if (rightSoftKeyHit) {
                keyPressed(ACTION_KEY_B);
                keyReleased(ACTION_KEY_B);
            }
        }
        pointerDown = false;
        pointerWasReleased = true;
    }
    public static int GetParameterShort(int index) {
        // Combines two bytes big-endian, each masked to 0..255; bytes 0x01 and 0x68 give 256 + 104
        // = 360.
        return ((GetParameterByte(index) & 0xff) << 8) + (GetParameterByte(index + 1) & 0xff);
    }
    public void run() {
        boolean threadExited = false;
        try {
            Thread currentThread = Thread.currentThread();
            // The loop runs only while this thread is still gameThread, so stopThread or a new
            // startThread ends it.
            while (currentThread == gameThread) {
                // Set once the loop has run at least once. When the loop then ends, whether
                // through stopThread or an exception, MainMidlet.Exit is called below.
                threadExited = true;
                long currentTime = System.currentTimeMillis();
                lastFrameTime = currentTime;
                // A long gap between frames means the application was suspended
                if (MainMidlet.cScreen2X) {
                    // For example, a previous start of 1000 and a current one of 4000 is a gap of
                    // 3000, which is over 2500, so the game pauses.
                    if (previousFrameTime != 0 && lastFrameTime - previousFrameTime > 2500) {
                        MainMidlet.SetPaused();
                    }
                    previousFrameTime = lastFrameTime;
                }
                // Checked again because stopThread may have cleared gameThread during this pass.
                if (gameThread != null) {
                    this.repaint();
                    // serviceRepaints blocks until paint returns, so painting counts toward the
                    // frame period.
                    this.serviceRepaints();
                }
                // With lastFrameTime 1000, frameDelay 25 and the time now 1010, the sleep is 15;
                // if the time is already 1030, the value is -5 and becomes 2, so the thread always
                // yields.
                long sleepTime = lastFrameTime + frameDelay - System.currentTimeMillis();
                if (sleepTime <= 0) {
                    sleepTime = 2;
                }
                // Object.wait needs the monitor. This class never calls notify, so the wait acts
                // as a timed sleep unless something else notifies the canvas.
                synchronized (this) {
                    this.wait(sleepTime);
                }
            }
        } catch (Exception ex) {
        }
        if (threadExited && MainMidlet.sMain != null) {
            MainMidlet.sMain.Exit();
        }
    }
    /**
     * Forces three more background redraws and sets the pause flag.
     */
    protected void sizeChanged(int width, int height) {
        redrawCount += 3;
        MainMidlet.SetPaused();
    }
    public synchronized void startThread() {
        // Each call makes a new thread and replaces gameThread, which makes any earlier thread
        // leave its loop.
        gameThread = new Thread(this);
        gameThread.start();
    }
    /**
     * Clears the game state and then gameThread; the run loop sees the null at its next check and
     * leaves.
     */
    public synchronized void stopThread() {
        try {
            if (gameScreen != null) {
                gameScreen.clearState();
            }
        } catch (Exception ex) {
        }
        gameThread = null;
    }
}
