/*
 * A full-screen canvas that runs the game loop on its own thread, holds one active screen object
 * (a C for type 5, a B for any other non-zero type) and routes key and pointer input to it. run
 * keeps calling repaint and serviceRepaints. On its first call, paint sets up the screen size,
 * border images and drawing offsets. On every frame it asks the active screen for a next-screen
 * code and passes that code to setScreen. Pointer positions are shifted by offsetX/offsetY into
 * game coordinates and tested against two soft-key zones; a tap in a zone becomes a KEY_LEFT or
 * KEY_RIGHT press/release pair. Key codes, the level cap and layout values are read once from the
 * parameter block loaded through Main.ReadParameters.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GamePanel extends Canvas implements Runnable {
    /**
     * Filled from the parameter block by the static initializer; KEY_LEFT and KEY_RIGHT are the
     * codes generated when a soft-key zone is tapped.
     */
    public static final int KEY_LEFT;
    public static final int KEY_RIGHT;
    public static final int KEY_FIRE;
    /**
     * Parameter bytes 34 and 35, masked to 0..255; if either is non-zero, paint switches to the
     * custom layout and uses both as pivot and drawing offset.
     */
    public static final int paramX;
    public static final int paramY;
    public static final int LEVEL_MAX;
    public static boolean customLayout;
    /**
     * Defaults are 32 and 56 from the static initializer, replaced by paramX/paramY in the custom
     * layout; paintFrame subtracts them from the frame positions.
     */
    public static int pivotX;
    public static int pivotY;
    public I imageTopLeft;
    public I imageTopRight;
    public I imageBottomLeft;
    public I imageBottomRight;
    /**
     * Soft-key hit rectangles in game coordinates, rewritten by Main.PaintLeftSoftKey and
     * PaintRightSoftKey each time those keys are painted.
     */
    public int leftZoneX;
    public int leftZoneY;
    public int leftZoneW;
    public int leftZoneH;
    public int rightZoneX;
    public int rightZoneY;
    public int rightZoneW;
    public int rightZoneH;
    /**
     * Target milliseconds per frame for run; setScreen resets it to 25 on every screen switch.
     */
    private static int frameDelay;
    public int offsetX;
    public int offsetY;
    private long currentTime;
    private long previousTime;
    /**
     * The loop in run continues only while the running thread equals this field, so stop ends it
     * by writing null; volatile makes that write visible to the loop thread.
     */
    private volatile Thread gameThread;
    private boolean needsInit;
    private int screenWidth;
    private int screenHeight;
    /**
     * Passed to setScreen on the first paint; 5 builds a C screen, and any other non-zero value
     * builds a B.
     */
    private int screenType;
    public boolean pointerDown;
    public boolean released;
    public int pointerX;
    public int pointerY;
    private B gameScreen;
    private C specialScreen;
    /**
     * Number of upcoming frames on which paint redraws the border. setScreen adds 2, sizeChanged
     * adds 3 and Main.SetPaused sets it to 3.
     */
    public int redrawCount;
    private boolean clearScreen;
    public boolean inLeftButton;
    public boolean inRightButton;
    public static byte[] paramData;
    
    public GamePanel(int screenId) {
	    currentTime = 0L;
	    previousTime = 0L;
	    gameThread = null;
	    gameScreen = null;
	    specialScreen = null;
	    needsInit = true;
	    screenWidth = 0;
	    screenHeight = 0;
	    redrawCount = 1;
	    clearScreen = true;
	    inLeftButton = false;
	    inRightButton = false;
	    offsetX = 0;
	    offsetY = 0;
	    pointerX = 0;
	    pointerY = 0;
	    pointerDown = false;
	    released = false;
	    this.screenType = screenId;
	    setFullScreenMode(true);
	}
    
	/**
	 * All four bounds are exclusive, so a point on a zone edge is outside. Example: a zone at
	 * (10,20) of size 30x15 contains x 11..39 and y 21..34.
	 */
	protected void updateZoneHits() {
		this.inLeftButton = pointerX > leftZoneX
				&& pointerY > leftZoneY
				&& pointerX < leftZoneX + leftZoneW
				&& this.pointerY < leftZoneY + leftZoneH;
		
		this.inRightButton = this.pointerX > rightZoneX
				&& pointerY > rightZoneY
				&& pointerX < rightZoneX + rightZoneW
				&& pointerY < rightZoneY + rightZoneH;
	}
	
	private void dispatchKey(boolean isPress, int keyCode, int gameAction) {
		if (this.specialScreen != null) {
			if (isPress) {
				this.specialScreen.I(keyCode, gameAction);
			}
			else {
				this.specialScreen.Z(keyCode, gameAction);
			}
		}
		
		if (this.gameScreen != null) {
			if (isPress) {
				this.gameScreen.I(keyCode, gameAction);
			}
			else {
				this.gameScreen.Z(keyCode, gameAction);
			}
		}
	}
	
	public static int getFrameDelay() {
		return frameDelay;
	}
	
	/**
	 * Big-endian 16-bit value from two consecutive bytes; bytes 0x00 and 0xB0 give 176. Masking
	 * keeps a byte above 127 from sign-extending.
	 */
	public static int readShortParam(int offset) {
		return ((readParam(offset) & 0xFF) << 8)
                + (readParam(offset + 1) & 0xFF);
	}

	// the parameter block is loaded from resources on first access
	public static int readParam(int index) {
        if (paramData == null) {
            paramData = Main.ReadParameters();
        }
        // An index past the end of the block reads as 0. Values come back sign-extended, so a byte
        // above 127 is negative unless the caller masks it.
        if (index < paramData.length) {
            return paramData[index];
        }
        return 0;
    }
    
	private void handleKey(boolean isPress, int keyCode) {
		int gameAction = 0;
        try {
            // getGameAction may throw for codes it does not map; such keys are still dispatched,
            // with action 0.
            gameAction = getGameAction(keyCode);
        }
        catch (Exception e) {}
		
		dispatchKey(isPress, keyCode, gameAction);
	}
    
	public void paintFrame(Graphics g) {
		// Nothing is drawn while imageTopLeft.Z(0) returns null. The custom layout tiles the four
		// images at offsets from imageTopLeft's C() and Z(), shifted by the pivot. The default
		// layout draws each image with indices 0 and 1, placing the right pieces at x 88 and the
		// bottom pieces at y 104.
		if (this.imageTopLeft.Z(0) != null) {
			if (customLayout) {
				imageTopLeft.I(g, 0, 0 - pivotX, 0 - pivotY);
				imageTopRight.I(g, 0, imageTopLeft.C() - pivotX, 0 - pivotY);
				imageBottomLeft.I(g, 0, 0 - pivotX, imageTopLeft.Z() - pivotY);
				imageBottomRight.I(g, 0, imageTopLeft.C() - pivotX, imageTopLeft.Z() - pivotY);
			}
			else {
				imageTopLeft.I(g, 0, -pivotX, -pivotY);
				imageTopLeft.I(g, 1, -pivotX, -pivotY);
				
				imageTopRight.I(g, 0, 88, -pivotY);
				imageTopRight.I(g, 1, 88, -pivotY);
				imageBottomLeft.I(g, 0, -pivotX, 104);
				imageBottomLeft.I(g, 1, -pivotX, 104);
				imageBottomRight.I(g, 0, 88, 104);
				imageBottomRight.I(g, 1, 88, 104);
			}
		}
	}

	public static void setFrameDelay(int val) {
		frameDelay = val;
	}
    
    protected void setLeftZone(int x, int y, int w, int h) {
        leftZoneX = x;
        leftZoneY = y;
        this.leftZoneW = w;
        this.leftZoneH = h;
    }
    
	protected void setRightZone(int x, int y, int w, int h) {
		this.rightZoneX = x;
		this.rightZoneY = y;
		this.rightZoneW = w;
		this.rightZoneH = h;
	}
	
	protected void setScreen(int type) {
		// Type 0 keeps the current screen, which lets paint pass the screen's return value on
		// every frame. A non-zero type clears Main's cache and both screen references before
		// building the new screen, resets frameDelay to 25 and adds two border redraws.
		if (type != 0) {
			Main.FlushCache();
			this.specialScreen = null;
			this.gameScreen = null;
			System.gc();
			setFrameDelay(25);
			this.screenType = type;

			if (this.screenType == 5) {
	            this.specialScreen = new C();
		    }
		    else {
		    	this.gameScreen = new B(this.screenType);
		    }

		    this.currentTime = System.currentTimeMillis();
		    redrawCount += 2;
		}
	}

	/**
	 * Called when the canvas leaves the display; Main.SetPaused marks the game paused and
	 * schedules three border redraws.
	 */
	protected void hideNotify() {
        Main.SetPaused();
    }
	
	protected void keyPressed(int keyCode) {
        handleKey(true, keyCode);
    }
 	
	protected void keyReleased(int keyCode) {
        handleKey(false, keyCode);
    }
	
	protected void paint(Graphics g) {
        int options = 0;
        
		// The black fill runs only on the first paint and covers any screen up to 1024x1024.
		if (clearScreen) {
			clearScreen = false;
			g.setColor(0);
		    g.fillRect(0, 0, 1024, 1024);
		}

		if (needsInit) {
			needsInit = false;
			// Screen size comes from parameter bytes 36..39; a zero width falls back to the
			// canvas's own size.
			screenWidth = readShortParam(36);
			screenHeight = readShortParam(38);
			
			if (screenWidth == 0) {
				screenWidth = getWidth();
				screenHeight = getHeight();
			}
			
			// Since paramX and paramY are masked to 0..255, this branch runs only when both are 0.
			// It builds all four images from one resource with different first arguments; the
			// custom branch loads four separate resources.
			if (paramX <= 0 && paramY <= 0) {
				imageTopLeft = new I(0, "/k81.hex");
		        imageTopRight = new I(32, "/k81.hex");
		        imageBottomLeft = new I(1024, "/k81.hex");
		        imageBottomRight = new I(1056 , "/k81.hex");
			}
			else {
				customLayout = true;
		        pivotX = paramX;
		        pivotY = paramY;
		        imageTopLeft = new I(0, "/k78.hex");
		        imageTopRight = new I(0, "/k79.hex");
		        imageBottomLeft = new I(0, "/k80.hex");
		        imageBottomRight = new I(0, "/k81.hex");
			}
			
			setScreen(screenType);
			
			if (customLayout) {
				offsetX = paramX;
				offsetY = paramY;
			}
			else {
				// Centres the fixed 176x208 play area; a 240x320 screen gives offsets 32 and 56.
				offsetX = (screenWidth - Main.DEBUG_PHONE_SCREEN_WIDTH) >> 1;
				offsetY = (screenHeight - Main.DEBUG_PHONE_SCREEN_HEIGHT) >> 1;
			}
        }

		// Later drawing and clip rectangles use game coordinates. Exceptions from the screens are
		// caught inside, so the translate back at the end always runs.
		g.translate(offsetX, offsetY);
		
		try {
			options = 0;
			if (this.gameScreen != null) {
				this.gameScreen.R++;
			}
			
			if (this.gameScreen != null) {
				// The screen's return value is the next screen type, and setScreen replaces the
				// screen before this frame draws whenever the value is non-zero.
				options = this.gameScreen.I();
			}
			
			if (this.specialScreen != null) {
				options = this.specialScreen.B();
			}
			
			setScreen(options);
		    
		    // The border is repainted only while redrawCount is positive, with the clip widened to
		    // the whole physical screen; the clip then narrows to the 176x208 area for the
		    // screen's own drawing.
		    if (redrawCount > 0) {
			    redrawCount--;
			    g.setClip(-offsetX, -offsetY, screenWidth, screenHeight);
			    paintFrame(g);
		    }
		    
		    g.setClip(0, 0, Main.DEBUG_PHONE_SCREEN_WIDTH, Main.DEBUG_PHONE_SCREEN_HEIGHT);
		    
		    if (this.gameScreen != null) {
		    	this.gameScreen.I(g);
		    }
		    
		    if (this.specialScreen != null) {
		    	this.specialScreen.I(g);
		    }
		}
		catch (Exception e) {}

		g.translate(-offsetX, -offsetY);
	}
	
	/**
	 * Dragging only updates the position and the zone flags; taps are resolved on release.
	 */
	protected void pointerDragged(int x, int y) {
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		updateZoneHits();
	}
    
	protected void pointerPressed(int x, int y) {
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		updateZoneHits();
		
		if (this.specialScreen != null) {
			// The C screen receives the pressed point and whether that point lies in either
			// soft-key zone.
			this.specialScreen.I(this.pointerX, this.pointerY, this.inLeftButton || this.inRightButton);
		}
		
		this.pointerDown = true;
	}
	
	/**
	 * Zone flags are not recomputed here, so the release uses the flags from the last press or
	 * drag. With a C screen, a soft-key tap becomes a key pair only when Z returns false; with a B
	 * screen it always does.
	 */
	protected void pointerReleased(int x, int y) {
		this.pointerX = x - this.offsetX;
		this.pointerY = y - this.offsetY;
		
		if (this.specialScreen != null) {
			if (!this.specialScreen.Z(this.pointerX, this.pointerY, this.inLeftButton || this.inRightButton)) {
				if (this.inLeftButton) {
					keyPressed(KEY_LEFT);
        			keyReleased(KEY_LEFT);
				}
				else if (this.inRightButton) {
					keyPressed(KEY_RIGHT);
        			keyReleased(KEY_RIGHT);
				}
			}
		}
		
		if (this.gameScreen != null) {
			if (this.inLeftButton) {
				keyPressed(GamePanel.KEY_LEFT);
				keyReleased(GamePanel.KEY_LEFT);
			}
			else if (this.inRightButton) {
				keyPressed(GamePanel.KEY_RIGHT);
				keyReleased(GamePanel.KEY_RIGHT);
			}
		}
		
		this.pointerDown = false;
		this.released = true;
	}

	public void run() {
		boolean kill = false;
		try {
			while (Thread.currentThread() == this.gameThread) {
				// Set once the loop body has run, so a loop that ran and then ended, through stop
				// or an exception, calls Main.sMain.Exit.
				kill = true;
				currentTime = System.currentTimeMillis();

				// a long gap between frames means the application was suspended
				if ((this.previousTime != 0L)
						&& ((this.currentTime - this.previousTime) > 2500L)) {
					Main.SetPaused();
				}

				this.previousTime = this.currentTime;

				if (this.gameThread != null) {
					repaint();
					serviceRepaints();
				}

				// Sleeps the rest of frameDelay, measured from the frame's start. With a 25 ms
				// delay and 10 ms of work it waits 15 ms; an overrun still waits 2 ms.
				long sleepTime = ((this.currentTime + frameDelay) - System
						.currentTimeMillis());
				if (sleepTime <= 0L) {
					sleepTime = 2L;
				}

				// wait needs this object's monitor and releases it while sleeping, so the
				// synchronized start and stop are not blocked by the loop.
				synchronized (this) {
					wait(sleepTime);
				}
			}
		} catch (Exception exception) {
		}
		if (kill && Main.sMain != null) {
			Main.sMain.Exit();
		}
	}
    
    protected void sizeChanged(int w, int h) {
        redrawCount += 3;
        Main.SetPaused();
    }
    
	/**
	 * Each call installs a new thread as the current one; any earlier loop sees the mismatch at
	 * its next check and exits.
	 */
	public synchronized void start() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public synchronized void stop() {
		try {
			if (specialScreen != null) {
				// The C screen's C() runs before the loop is stopped, and any exception from it is
				// ignored.
				this.specialScreen.C();
			}
		}
		catch (Exception e) {}

		this.gameThread = null;
	}
	
	static {
        // Indices 20, 21 and 29 hold key codes, 30 the level cap, and 34 and 35 the layout
        // offsets. This first readParam loads the block through Main, so Main.sMain must already
        // be set when this class initializes.
        KEY_LEFT = readParam(20);
        KEY_RIGHT = readParam(21);
        KEY_FIRE = readParam(29);
        LEVEL_MAX = readParam(30);
        frameDelay = 25;
        paramX = readParam(34) & 255;
        paramY = readParam(35) & 255;
        pivotX = 32;
        pivotY = 56;
    }
}
