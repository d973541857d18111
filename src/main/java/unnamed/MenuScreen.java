/*
 * Runs the front-end screens as one class switched by mode: a splash image, an animated
 * logo-and-title intro, the main menu, a list read from /k60.hex whose choice sets
 * MainMidlet.sLanguageFile, a numbered-image slideshow, scrolling text and a two-choice prompt.
 * setMode loads a mode's images and text and sets its start positions. handleKey, handleKeyRelease
 * and the pointer fields of MainMidlet.sPanel change the selection, phase and held-key flags.
 * paint advances every animation by one step per call and, when a screen finishes, stores the
 * requested mode in nextState for the caller to read through getNextState. Positions are kept in
 * fixed point with 5 fractional bits and eased toward targets, and clip rectangles are doubled
 * before they reach Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One instance serves whichever mode is active; cheatDone, savedSelection and returning are static
 * and carry over between instances.
 */
public final class MenuScreen
{
    // Flag masks tested on parameter 31 when loading the title and logo images
    private static final int TITLE_STYLE_BIT = 1;
    private static final int LOGO_OFFSET_BIT = 4;
    private static final int TITLE_OFFSET_BIT= 2;

    /**
     * These values are fixed when the class is initialized, so GameCanvas parameters and
     * MainMidlet's screen size must be ready before MenuScreen is first used; later changes are
     * not seen.
     */
    public static final int screenWidth = MainMidlet.GetScreenWidth();
    public static final int screenHeight = MainMidlet.GetScreenHeight();
    /**
     * Shifted into the fixed-point scale used by the animated positions; it becomes the logo's
     * resting y in the intro unless initialScroll is nonzero.
     */
    public static final int hintDelay = GameCanvas.GetParameterByte(0) << 5;
    public static final int margin = GameCanvas.GetParameterByte(1);
    public static final int itemHeight = GameCanvas.GetParameterByte(2);
    public static final int rowSpacing = GameCanvas.GetParameterByte(3);
    public static final int softKeyGap = GameCanvas.GetParameterByte(4);
    public static final int indent = GameCanvas.GetParameterByte(5);
    public static final int pad = GameCanvas.GetParameterByte(6);
    public static final int indent2 = indent + indent;
    public static final int pad2 = pad + pad;
    public static final int bottomGap = GameCanvas.GetParameterByte(7);
    public static final int menuPad = GameCanvas.GetParameterByte(8);
    public static final int tabWidth = GameCanvas.GetParameterByte(9);
    public static final int lineOffset = GameCanvas.GetParameterByte(10);
    /**
     * tabWidth acts as a text line's height when lines above the view are skipped, and lineOffset
     * is the gap after it; lineStep32 is one line in fixed point, the distance a held up or down
     * key scrolls per paint.
     */
    public static final int lineStep = tabWidth + lineOffset;
    public static final int lineStep32 = lineStep << 5;
    public static final int slideMargin = GameCanvas.GetParameterByte(11);
    public static final int topMargin = GameCanvas.GetParameterByte(12);
    public static final int bottomMargin = GameCanvas.GetParameterByte(13);
    public static final int sideMargin = GameCanvas.GetParameterByte(14);
    /**
     * Packs parameters 15, 16 and 17 into 0xRRGGBB for Graphics.setColor, e.g. 0x10, 0x20 and 0x30
     * give 0x102030.
     */
    public static final int bgColor =
            (GameCanvas.GetParameterByte(15) << 16)
          + (GameCanvas.GetParameterByte(16) << 8)
          + GameCanvas.GetParameterByte(17);
    /**
     * Parameters count tenths of a second and fadeActive compares them with
     * System.currentTimeMillis, so a value of 25 gives 2500 ms.
     */
    public static final long splashDuration = GameCanvas.GetParameterByte(18) * 100;
    public static final long logoDuration = GameCanvas.GetParameterByte(19) * 100;
    public static final int initialScroll = GameCanvas.GetParameterByte(28) << 5;

    // Intersects the current clip with a rect scaled by 2.
    public static final void clipRect(Graphics graphics, int x, int y, int w, int h)
    {
        setClipScaled(graphics, x, y, w, h, false);
    }

    static
    {
        // Eight-step offset cycle for the pulsing highlight; paint reads it twice, a quarter cycle
        // apart, so width and height swell out of step.
        bounceTable = new int[] {1, 2, 2, 1, -1, -2, -2, -1};
        // Key codes that must arrive in this order in modes 3 or 12 to set cheatDone; any other
        // code resets the count to zero.
        cheatCode = new int[] {42, 54, 57, 54, 57, 42};
        // Built once from GameCanvas.levelNumber with a leading zero below 10, so level 7 gives
        // "/k07.hex" and level 12 gives "/k12.hex".
        levelFile = "/k" + (GameCanvas.levelNumber < 10 ? "0" : "") + GameCanvas.levelNumber + ".hex";
        // Corner order for the tap cheat in checkCheat's numbering: top-left 1, top-right 2,
        // bottom-right 3, bottom-left 4.
        cornerCode = new int[] {1, 3, 2, 4};
    }

    public MenuScreen(int mode)
    {
        sprites = new SpriteSheet[2];
        firstTime = true;
        selection = 0;
        slideIndex = 0;
        scrollX = 0;
        // selectedTop is refreshed by the row loop in paint; until then 1000 keeps the highlight
        // test failing on screens shorter than that.
        selectedTop = 1000;
        startX = hintDelay;
        cheatProgress = 0;
        repaintNeeded = false;
        slideX = 0;
        dragOffset = 0;
        targetDrag = 0;
        // One pixel per paint in fixed point; it grows while the scrolling text slides out.
        speed = 32;
        upHeld = false;
        fadeStarted = false;
        downHeld = false;
        blink = false;
        cheatPos = 0;
        setMode(mode);
    }

    // Hidden cheat: tap the four screen corners in sequence.
    public void checkCheat()
    {
        if(cheatDone)
            return;
        // Only a tap within 20 pixels of a corner counts; anywhere else leaves corner at 0, which
        // never matches and restarts the sequence.
        int corner = 0;
        int x = MainMidlet.sPanel.pointerX;
        int y = MainMidlet.sPanel.pointerY;
        if(x < 20 && y < 20)
            corner = 1;
        if(x > screenWidth - 20 && y < 20)
            corner = 2;
        if(x > screenWidth - 20 && y > screenHeight - 20)
            corner = 3;
        if(x < 20 && y > screenHeight - 20)
            corner = 4;
        // A mismatched tap resets progress without being checked against the first corner, so it
        // does not begin a new attempt.
        if(cornerCode[cheatPos] == corner)
        {
            cheatPos++;
            if(cheatPos == cornerCode.length)
            {
                cheatDone = true;
                repaintNeeded = true;
            }
        } else
        {
            cheatPos = 0;
        }
    }

    // Starts a timer on the first call; returns true until it expires.
    public boolean fadeActive(long duration)
    {
        long now = System.currentTimeMillis();
        // The deadline is set only while fadeStarted is false, so a caller must clear fadeStarted
        // before starting a new timer; modes 1 and 2 share this timer.
        if(!fadeStarted)
        {
            fadeStarted = true;
            fadeDeadline = now + duration;
        }
        if(now < fadeDeadline)
            return true;
        return false;
    }

    /**
     * Lowest y the selected row may reach before paint scrolls the list up: the bottom of the band
     * between logo and title, less menuPad.
     */
    public int contentEnd()
    {
        return menuStart() + menuWidth() - menuPad;
    }

    /**
     * Fixed-point y just below the screen, where the title starts on a fresh menu and where FIRE
     * sends it; + binds tighter than <<, so the whole sum is shifted.
     */
    public int leftEdge()
    {
        return screenHeight + topMargin << 5;
    }

    /**
     * Fixed-point y that puts the logo wholly above the screen with topMargin to spare; it is the
     * logo's start and exit position in the menus.
     */
    public int rightEdge()
    {
        return 0 - logoImage.getFrameHeight(0) - topMargin << 5;
    }

    /**
     * Screen y of the title's top edge at rest, bottomMargin above the bottom.
     */
    public int titleTop()
    {
        return screenHeight - titleImage.getFrameHeight(0) - bottomMargin;
    }

    /**
     * Despite the name this is the height of the band between logo and title, e.g. screenHeight
     * 160, title 20 high, bottomMargin 4, margin 4, logo 30 high and sideMargin 6 give titleTop
     * 136, menuStart 40 and 136 - 40 - 6 = 90.
     */
    public int menuWidth()
    {
        return titleTop() - menuStart() - sideMargin;
    }

    /**
     * Top of the menu band, below the logo by sideMargin.
     */
    public int menuStart()
    {
        return margin + logoImage.getFrameHeight(0) + sideMargin;
    }

    /**
     * Top of the first row when the list fills the band; with contentEnd it bounds where phase 2
     * keeps the selected row.
     */
    public int computeFirstX()
    {
        return menuStart() + menuPad;
    }

    /**
     * All four values are doubled first, so callers pass half-scale coordinates; absolute replaces
     * the clip with setClip, otherwise clipRect intersects it.
     */
    public static final void setClipScaled(Graphics graphics, int x, int y, int w, int h, boolean absolute)
    {
        int sx = x << 1;
        int sy = y << 1;
        int sw = w << 1;
        int sh = h << 1;
        if(absolute)
            graphics.setClip(sx, sy, sw, sh);
        else
            graphics.clipRect(sx, sy, sw, sh);
    }

    /**
     * Stops the panel's thread; the last main-menu row exits through here.
     */
    public void quit()
    {
        if(MainMidlet.sPanel != null)
            MainMidlet.sPanel.stopThread();
    }

    // Loads images/text for the requested menu mode.
    public void setMode(int mode)
    {
        this.mode = mode;
        // Cleared for every mode, so a menu list always opens unscrolled.
        scrollX = 0;
        switch(mode)
        {
        default:
            break;

        // Slideshow: slide 1 is drawn from sprites[0], and sprites[1] holds a newly loaded slide
        // until paint swaps it in.
        case 6: // '\006'
            GameCanvas.setFrameDelay(200);
            slideIndex = 1;
            sprites[0] = SpriteSheet.loadNumbered(1, 64);
            sprites[1] = null;
            leftSoftText = MainMidlet.ReadText(MainMidlet.TEXT_MENU);
            rightSoftText = MainMidlet.ReadText(MainMidlet.TEXT_NEXT);
            break;

        // Prompt: two soft-key labels and text wrapped to screenWidth - 8, with each line centred
        // by measuring it through PaintString on a null Graphics.
        case 9: // '\t'
            GameCanvas.setFrameDelay(200);
            sprites[1] = loadLevelSprite();
            labels = new String[2];
            labels[0] = MainMidlet.ReadText(MainMidlet.TEXT_YES);
            labels[1] = MainMidlet.ReadText(MainMidlet.TEXT_NO);
            switch(mode)
            {
            default:
                slideTexts = MainMidlet.ConvertText(MainMidlet.ReadText(MainMidlet.TEXT_ARE_YOU_SURE), screenWidth - 8);
                textX = new int[slideTexts.length];
                for(int j = 0; j < slideTexts.length; j++)
                    textX[j] = screenWidth - MainMidlet.PaintString(null, slideTexts[j], 0, 0) >> 1;

                break;
            }
            break;

        // Scrolling text: it is wrapped and measured the same way and starts off the right edge at
        // slideX = screenWidth << 5.
        case 7: // '\007'
            phase = 0;
            hintSprite = SpriteSheet.loadCached("/k15.hex");
            sprites[1] = loadLevelSprite();
            if(mode == 7)
                slideTexts = MainMidlet.ConvertText(MainMidlet.ReadText(MainMidlet.TEXT_INSTRUCTIONS_TEXT), screenWidth - 8);
            textX = new int[slideTexts.length];
            for(int j = 0; j < slideTexts.length; j++)
                textX[j] = (screenWidth - MainMidlet.PaintString(null, slideTexts[j], 0, 0)) / 2;

            // How far the text overflows the view, in fixed point: 20 lines with lineStep 12 and
            // lineOffset 2 are 238 tall, and with screenHeight 160 and slideMargin 10 the view is
            // 140, so maxScroll is 98 << 5.
            maxScroll = (slideTexts.length * lineStep - lineOffset) - (screenHeight - slideMargin - slideMargin) << 5;
            slideX = screenWidth << 5;
            // Text that fits gives a negative value; half its size becomes a downward offset that
            // centres the text and scrolling is disabled, e.g. 58 tall in 140 gives -82 << 5 and
            // dragOffset 41 << 5.
            if(maxScroll < 0)
            {
                dragOffset = 0 - (maxScroll >> 1);
                maxScroll = 0;
            } else
            {
                dragOffset = 0;
            }
            // Drops a release left from the previous screen so phase 2 does not later read it as a
            // tap that closes this text.
            MainMidlet.sPanel.pointerWasReleased = false;
            break;

        // Splash: TITLE_STYLE_BIT of parameter 31 chooses the 128 argument, and /k14.hex is shown
        // instead when /k50.hex has no frames.
        case 1: // '\001'
            titleImage = new SpriteSheet(GameCanvas.GetParameterBit(31, TITLE_STYLE_BIT) ? 128 : 0, "/k50.hex");
            if(titleImage.getFrameCount() == 0)
                titleImage = SpriteSheet.loadCached("/k14.hex");
            break;

        case 2: // '\002'
            // Intro: the l-prefixed logo and title are tried first and the k-prefixed files are
            // used when they have no frames; returning makes the next menu keep the positions
            // reached here.
            returning = true;
            logoImage = new SpriteSheet(GameCanvas.GetParameterBit(31, LOGO_OFFSET_BIT) ? 128 : 0, "/l16.hex");
            titleImage = new SpriteSheet(GameCanvas.GetParameterBit(31, TITLE_OFFSET_BIT) ? 128 : 0, "/l14.hex");
            if(logoImage.getFrameCount() == 0)
                logoImage = SpriteSheet.loadCached("/k16.hex", GameCanvas.GetParameterBit(31, LOGO_OFFSET_BIT) ? 128 : 0);
            if(titleImage.getFrameCount() == 0)
                titleImage = SpriteSheet.loadCached("/k14.hex", GameCanvas.GetParameterBit(31, TITLE_OFFSET_BIT) ? 128 : 0);
            bgImage = SpriteSheet.loadCached("/k12.hex");
            sprites[0] = new SpriteSheet(65600, levelFile);
            // Text 0 of /k60.hex, when present, sets how many entries mode 12 lists; with more
            // than one, the intro leads to mode 12 instead of mode 3.
            String countText = MainMidlet.ReadText(0, "/k60.hex");
            if(countText != null)
                MainMidlet.sLanguages = Integer.parseInt(countText);
            // The title starts just below the screen and eases up to titleTop; the logo starts at
            // the same off-screen y and eases to startX.
            curY = screenHeight << 5;
            targetY = titleTop() << 5;
            // The logo then rests with its bottom edge initialScroll above the title's top, e.g.
            // titleTop 136, a logo 30 high and initialScroll 8 << 5 give startX = 98 << 5.
            if(initialScroll != 0)
                startX = targetY - initialScroll - (logoImage.getFrameHeight(0) << 5);
            offsetX = screenHeight << 5;
            targetX = startX;
            break;

        case 3: // '\003'
        case 12: // '\f'
            // Modes 3 and 12 reuse sprites loaded by earlier modes when present, flush the cache
            // after each load and reload logo and title from the k-prefixed files.
            phase = 0;
            title = MainMidlet.ReadText(MainMidlet.TEXT_LOADING);
            if(sprites[0] == null)
            {
                sprites[0] = SpriteSheet.loadCached(levelFile, 80);
            }
            MainMidlet.FlushCache();
            if(sprites[1] == null)
                sprites[1] = loadLevelSprite();
            MainMidlet.FlushCache();
            enabledFont = MainMidlet.sPictureFontEnabled;
            disabledFont = MainMidlet.sPictureFontDisabled;
            logoImage = SpriteSheet.loadCached("/k16.hex", GameCanvas.GetParameterBit(31, LOGO_OFFSET_BIT) ? 128 : 0);
            titleImage = SpriteSheet.loadCached("/k14.hex", GameCanvas.GetParameterBit(31, TITLE_OFFSET_BIT) ? 128 : 0);
            if(this.mode == 3)
            {
                // Restores the static last selection and loads text ids 0 to 4; row 2 needs
                // sSlideLevel of at least 2 and row 1 needs sLevel of at least 2, or FIRE ignores
                // them.
                selection = savedSelection;
                int itemCount = 5;
                labels = new String[itemCount];
                labelWidths = new int[itemCount];
                enabledItems = new boolean[itemCount];
                for(int k = 0; k < itemCount; k++)
                    loadLabel(0 + k, k, null);

                if(mode == 3)
                {
                    if(MainMidlet.sSlideLevel < 2)
                        enabledItems[2] = false;
                    if(MainMidlet.sLevel < 2)
                        enabledItems[1] = false;
                }
            }
            if(this.mode == 12)
            {
                // Entries come from the odd text ids of /k60.hex (1, 3, 5, ...); the even id after
                // each is read when that entry is chosen.
                labels = new String[MainMidlet.sLanguages];
                labelWidths = new int[MainMidlet.sLanguages];
                enabledItems = new boolean[MainMidlet.sLanguages];
                for(int k = 0; k < MainMidlet.sLanguages; k++)
                    loadLabel(1 + (k << 1), k, "/k60.hex");

            }
            // List height with menuPad above and below: 5 rows, itemHeight 12, rowSpacing 4 and
            // menuPad 3 give 80 - 4 + 6 = 82, so in a 90-high band the first row moves down by (90
            // - 82) / 2 = 4.
            int menuHeight = labels.length * (itemHeight + rowSpacing) - rowSpacing + menuPad + menuPad;
            if(menuHeight < menuWidth())
                firstItemY = computeFirstX() + (menuWidth() - menuHeight) / 2;
            else
                firstItemY = computeFirstX();
            // This places row 0 at screenHeight + bottomGap, just below the screen; paint adds
            // scrollPos again for each row, so lower rows start further down and all close up as
            // it shrinks.
            scrollPos = screenHeight - firstItemY + bottomGap << 5;
            targetX = margin << 5;
            targetY = titleTop() << 5;
            // After the intro the logo and title stay where they stopped; otherwise both start off
            // screen and the logo settles one pixel lower (32 in fixed point).
            if(returning)
            {
                offsetX = startX;
                curY = titleTop() << 5;
            } else
            {
                offsetX = rightEdge();
                curY = leftEdge();
                targetX += 32;
            }
            // Cleared so only the first menu after the intro skips the fly-in.
            returning = false;
            break;
        }
    }

    // Key dispatch on menu mode.
    public void handleKey(int code, int action)
    {
        switch(mode)
        {
        case 3: // '\003'
        case 12: // '\f'
            // Every key in these modes advances or resets the static cheat counter, until
            // cheatDone is set, before it is handled as navigation.
            if(!cheatDone)
                if(cheatCode[cheatProgress] == code)
                {
                    cheatProgress++;
                    if(cheatProgress == cheatCode.length)
                    {
                        cheatDone = true;
                        repaintNeeded = true;
                    }
                } else
                {
                    cheatProgress = 0;
                }
            switch(action)
            {
            case Canvas.UP:
                // Moving works only while rows slide in (0) or sit idle (2), not after FIRE, and
                // selection is clamped to the first and last row.
                if(phase == 2 || phase == 0)
                    selection = Math.max(selection - 1, 0);
                break;

            case Canvas.DOWN:
                if(phase == 2 || phase == 0)
                    selection = Math.min(selection + 1, labels.length - 1);
                break;

            case Canvas.FIRE:
                // scrollPos is raised to 32 because phase 1 grows it by a quarter of itself each
                // paint and zero would never grow; logo and title are sent off screen at the same
                // time.
                if(enabledItems[selection])
                {
                    phase = 1;
                    if(scrollPos == 0)
                        scrollPos = 32;
                    targetX = rightEdge();
                    targetY = leftEdge();
                }
                break;
            }
            break;

        case 6: // '\006'
            // Confirm returns to the main menu; LEFT steps back and back steps forward, wrapping
            // within 1 to sSlideLevel - 1, e.g. with sSlideLevel 4, forward from 3 gives 1 and
            // back from 1 gives 3.
            if(isConfirm(code, action))
            {
                nextState = 3;
                break;
            }
            boolean changed = false;
            if(action == Canvas.LEFT)
            {
                changed = true;
                slideIndex--;
                if(slideIndex < 1)
                    slideIndex = MainMidlet.sSlideLevel - 1;
            }
            if(isBack(code, action))
            {
                changed = true;
                slideIndex++;
                if(slideIndex >= MainMidlet.sSlideLevel)
                    slideIndex = 1;
            }
            if(changed)
            {
                // The new slide waits in sprites[1] until paint moves it into sprites[0].
                sprites[1] = SpriteSheet.loadNumbered(slideIndex, 64);
                MainMidlet.FlushCache();
            }
            break;

        case 7: // '\007'
            // Confirm, back, LEFT or FIRE start the exit slide only once the text is idle; UP and
            // DOWN set flags that paint turns into scrolling until handleKeyRelease clears them.
            if(phase == 2 && (isConfirm(code, action) || isBack(code, action)))
                phase = 1;
            switch(action)
            {
            case Canvas.UP:
                upHeld = true;
                break;

            case Canvas.LEFT:
            case Canvas.FIRE:
                if(phase == 2)
                    phase = 1;
                break;

            case Canvas.DOWN:
                downHeld = true;
                break;
            }
            break;

        case 9: // '\t'
            // Confirm resets saved progress and asks for state 5, and back asks for state 3; a key
            // that is both (key A with RIGHT) does both, and state 3 wins.
            if(isConfirm(code, action))
            {
                resetLevelState();
                nextState = 5;
            }
            if(isBack(code, action))
                nextState = 3;
            break;
        }
    }

    public boolean isConfirm(int code, int action)
    {
        // Key A or FIRE, except that key B never confirms even when its action is FIRE.
        return (code == GameCanvas.ACTION_KEY_A || action == Canvas.FIRE) && code != GameCanvas.ACTION_KEY_B;
    }

    public boolean isBack(int code, int action)
    {
        // RIGHT also counts as back.
        return code == GameCanvas.ACTION_KEY_B || action == Canvas.RIGHT;
    }

    // Key-up dispatch (stops held scrolling).
    public void handleKeyRelease(int keyCode, int action)
    {
        switch(mode)
        {
        case 7: // '\007'
            switch(action)
            {
            case Canvas.UP:
                upHeld = false;
                break;

            case Canvas.DOWN:
                downHeld = false;
                break;
            }
            break;
        }
    }

    // Loads the current level's sprite with mode code 320.
    public SpriteSheet loadLevelSprite()
    {
        return SpriteSheet.loadCached(levelFile, 320);
    }

    // Main render tick.
    public void paint(Graphics graphics)
    {
        // Each call advances the current mode by one step, so animation speed follows how often
        // paint runs, and most modes set nextState here once their exit ends.
        switch(mode)
        {
        default:
            break;

        case 1: // '\001'
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth << 1, screenHeight << 1);
            titleImage.draw(graphics, 0, (screenWidth - titleImage.getFrameWidth(0)) / 2, (screenHeight - titleImage.getFrameHeight(0)) / 2);
            // The image stays for splashDuration, and after that paint keeps waiting while the
            // panel still has redraws pending.
            if(fadeActive(splashDuration))
                return;
            fadeStarted = false;
            if(MainMidlet.sPanel.redrawCount > 0)
                return;
            // The first time the second splash exists it replaces the image and the cleared timer
            // runs again; at the next expiry checkFirstTime returns false and the intro (2)
            // follows.
            if(!checkFirstTime())
                nextState = 2;
            return;

        case 6: // '\006'
            // A slide loaded by handleKey is swapped in here and the older one dropped.
            if(sprites[1] != null)
            {
                sprites[0] = sprites[1];
                sprites[1] = null;
            }
            sprites[0].draw(graphics, 0, 0, 0);
            // Soft keys show on odd ticks only, the right one only when there is more than one
            // slide (sSlideLevel above 2).
            if((tick & 1) == 1)
            {
                MainMidlet.PaintLeftSoftKey(graphics, leftSoftText, 1, screenHeight - itemHeight - 1);
                if(MainMidlet.sSlideLevel > 2)
                {
                    MainMidlet.PaintRightSoftKey(graphics, rightSoftText, screenWidth - MainMidlet.PaintString(null, rightSoftText, 0, 0) - 1, screenHeight - itemHeight - 1);
                    return;
                }
            }
            break;

        case 3: // '\003'
        case 12: // '\f'
            sprites[1].draw(graphics, 0, 0, 0);
            switch(phase)
            {
            default:
                break;

            case 0: // '\0'
                // Phase 0: scrollPos loses a quarter each paint, e.g. 3200, 2400, 1800, 1350; once
                // under 32 (one pixel) it snaps to 0 and the menu turns idle.
                if(scrollPos >> 5 > 0)
                {
                    scrollPos -= scrollPos / 4;
                } else
                {
                    scrollPos = 0;
                    phase = 2;
                }
                break;

            case 1: // '\001'
                // Phase 1: scrollPos grows by a quarter each paint, e.g. 32, 40, 50, 62, 77, until
                // row 0 is pushed past the bottom, and then phase 3 acts on the selection.
                int limit = screenHeight - firstItemY - (scrollX >> 5) + bottomGap;
                if(scrollPos >> 5 < limit)
                {
                    scrollPos += scrollPos / 4;
                } else
                {
                    phase = 3;
                }
                break;

            case 2: // '\002'
                // Phase 2: selectedTop and selectedLabelRight (the row's bottom) come from the
                // previous paint, and the list moves a fifth of the overshoot each paint until the
                // row lies between computeFirstX and contentEnd.
                if(selectedTop < computeFirstX())
                    scrollX += ((computeFirstX() - selectedTop) << 5) / 5;
                if(selectedLabelRight > contentEnd())
                    scrollX -= ((selectedLabelRight - contentEnd()) << 5) / 5;
                break;

            case 3: // '\003'
                // Phase 3 sets nextState on every paint until the caller switches screens;
                // main-menu rows 0 to 4 lead to states 5, 9, 6 and 7 and to quit, while title is
                // drawn centred.
                if(mode == 3)
                {
                    savedSelection = selection;
                    switch(selection)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        nextState = 5;
                        break;

                    case 1: // '\001'
                        nextState = 9;
                        break;

                    case 2: // '\002'
                        nextState = 6;
                        break;

                    case 3: // '\003'
                        nextState = 7;
                        break;

                    case 4: // '\004'
                        quit();
                        break;
                    }
                    int h = screenHeight - MainMidlet.sPictureFont.getHeight2() >> 1;
                    MainMidlet.PaintString(graphics, title, MainMidlet.cPaintStringCenter, h - (itemHeight >> 1));
                }
                if(mode == 12)
                {
                    nextState = 3;
                    // Text id 2 + 2 * selection of /k60.hex, the entry after the chosen label,
                    // becomes MainMidlet.sLanguageFile.
                    MainMidlet.sLanguageFile = MainMidlet.ReadText(2 + (selection << 1), "/k60.hex");
                }
                break;
            }
            // Fixed-point y of row 0; each later row adds scrollPos again plus one row pitch.
            int startY = scrollPos + (firstItemY << 5) + scrollX;
            setClipArea(graphics, 0, menuStart(), screenWidth, menuWidth());
            // A quarter cycle apart: at tick 0 xOff is 1 and yOff is 2, and at tick 2 xOff is 2
            // and yOff is -1.
            int xOff = bounceTable[tick % bounceTable.length];
            int yOff = bounceTable[(tick + bounceTable.length / 4) % bounceTable.length];
            // sprites[0] shows only inside a rectangle around the selected row, grown by the
            // offsets, and the menu clip is restored afterwards.
            int highlightY = selectedTop - pad - yOff;
            if(highlightY < screenHeight)
            {
                clipRect(graphics, indent - xOff, highlightY, screenWidth - indent2 + xOff + xOff, itemHeight + pad2 + yOff + yOff);
                sprites[0].draw(graphics, 0, 0, 0);
                setClipArea(graphics, 0, menuStart(), screenWidth, menuWidth());
            }
            for(int k = 0; k < labels.length; k++)
            {
                String label = labels[k];
                int drawY = startY >> 5;
                if(selection == k)
                {
                    selectedTop = drawY;
                    selectedLabelRight = drawY + itemHeight;
                }
                // Changes the shared MainMidlet.sPictureFont for each row, and it stays set to the
                // last row's font afterwards.
                MainMidlet.sPictureFont = enabledItems[k] ? enabledFont : disabledFont;
                MainMidlet.PaintString(graphics, label, (screenWidth - labelWidths[k]) / 2, drawY);
                // Tap box: the row's height extended halfway into rowSpacing above and below, and
                // 10 pixels wider than the label on each side; in phase 2 pressing selects and
                // releasing fires.
                int tapTop = drawY - (rowSpacing >> 1) - 1;
                int tapBottom = (tapTop + itemHeight) + rowSpacing;
                int tapLeft = (screenWidth - labelWidths[k] >> 1) - 10;
                int tapRight = (tapLeft + labelWidths[k]) + 20;
                if(phase == 2 && MainMidlet.sPanel.pointerX >= tapLeft && MainMidlet.sPanel.pointerY >= tapTop && MainMidlet.sPanel.pointerX <= tapRight && MainMidlet.sPanel.pointerY < tapBottom)
                {
                    if(MainMidlet.sPanel.pointerDown)
                        selection = k;
                    if(MainMidlet.sPanel.pointerWasReleased)
                        handleKey(0, Canvas.FIRE);
                }
                startY += scrollPos + (itemHeight + rowSpacing << 5);
            }

            // The release is consumed once per paint after all rows have seen it, then tested
            // against the corner cheat.
            if(MainMidlet.sPanel.pointerWasReleased)
            {
                MainMidlet.sPanel.pointerWasReleased = false;
                checkCheat();
            }
            setClipArea(graphics, 0, 0, screenWidth, screenHeight);
            // The menus go on to draw the logo and title over the list.
        case 2: // '\002'
            if(mode == 2)
            {
                sprites[0].draw(graphics, 0, 0, 0);
                if(bgImage.getFrameCount() > 0)
                    bgImage.draw(graphics, 0, 0, 0);
            }
            // Logo (offsetX) and title (curY) close a fifth of the gap to their targets each
            // paint; the intro waits until both whole-pixel positions match and then holds for
            // logoDuration.
            offsetX += (targetX - offsetX) / 5;
            curY += (targetY - curY) / 5;
            logoImage.draw(graphics, 0, (screenWidth - logoImage.getFrameWidth(0)) / 2, offsetX >> 5);
            titleImage.draw(graphics, 0, (screenWidth - titleImage.getFrameWidth(0)) / 2, curY >> 5);
            if(mode == 2 && offsetX >> 5 == targetX >> 5 && curY >> 5 == targetY >> 5)
            {
                if(fadeActive(logoDuration))
                    return;
                if(MainMidlet.sLanguages > 1)
                    nextState = 12;
                else
                    nextState = 3;
            }
            // Set by either cheat, this fills white for one frame over what was drawn.
            if(repaintNeeded)
            {
                repaintNeeded = false;
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            break;

        case 7: // '\007'
            sprites[1].draw(graphics, 0, 0, 0);
            // A set sPaused is consumed here and both held-key flags drop, so scrolling stops.
            if(MainMidlet.sPaused)
            {
                MainMidlet.sPaused = false;
                upHeld = false;
                downHeld = false;
            }
            switch(phase)
            {
            default:
                break;

            case 0: // '\0'
                // Phase 0 slides the text in from the right, losing a fifth of slideX each paint;
                // phase 1 slides it out with speed rising by 33 each paint, then returns to the
                // main menu.
                if(slideX >> 5 > 0)
                {
                    slideX -= slideX / 5;
                } else
                {
                    phase = 2;
                }
                break;

            case 1: // '\001'
                if(slideX < screenWidth << 5)
                {
                    slideX += speed;
                    speed += 33;
                } else
                {
                    nextState = 3;
                }
                break;

            case 2: // '\002'
                // Phase 2 eases dragOffset a quarter of the way to targetDrag, rounded up by +3 so
                // it moves at least one unit and lands exactly, e.g. a gap of 10 goes in steps of
                // 3, 2, 2, 1, 1, 1.
                if(maxScroll > 0)
                {
                    if(dragOffset < targetDrag)
                        dragOffset += (targetDrag - dragOffset + 3) / 4;
                    if(dragOffset > targetDrag)
                        dragOffset -= (dragOffset - targetDrag + 3) / 4;
                }
                break;
            }
            setClipArea(graphics, 0, slideMargin, screenWidth, screenHeight - slideMargin * 2);
            int i = 0;
            int y = dragOffset >> 5;
            int xLocal = slideX >> 5;
            // Draws only lines inside the view, stopping at its bottom and skipping any line whose
            // bottom (y + tabWidth) is above its top.
            while(y < screenHeight - slideMargin - slideMargin && i < slideTexts.length) 
            {
                if(y + tabWidth >= 0)
                    MainMidlet.PaintString(graphics, slideTexts[i], textX[i] + xLocal, slideMargin + y);
                y += lineStep;
                i++;
            }
            setClipArea(graphics, 0, 0, screenWidth, screenHeight);
            if(phase == 2)
            {
                // pointerDown is cleared once it starts a drag, so the start point is recorded
                // once per press.
                if(MainMidlet.sPanel.pointerDown)
                {
                    dragging = true;
                    moved = false;
                    dragStartX = MainMidlet.sPanel.pointerX;
                    dragStartY = MainMidlet.sPanel.pointerY;
                    lastY = dragStartY;
                    MainMidlet.sPanel.pointerDown = false;
                }
                if(MainMidlet.sPanel.pointerWasReleased)
                {
                    dragging = false;
                    // A release that never moved more than 10 pixels from the start counts as a
                    // tap and closes the text as LEFT does.
                    if(!moved)
                        handleKey(0, Canvas.LEFT);
                    MainMidlet.sPanel.pointerWasReleased = false;
                }
                if(dragging)
                {
                    if(Math.abs(dragStartX - MainMidlet.sPanel.pointerX) > 10 || Math.abs(dragStartY - MainMidlet.sPanel.pointerY) > 10)
                        moved = true;
                    int yHeld = MainMidlet.sPanel.pointerY;
                    // Adds the finger movement since the last paint in fixed point, clamped
                    // between 0 (top) and -maxScroll (bottom), so with no overflow it stays at 0.
                    targetDrag = Math.max(Math.min(targetDrag + (yHeld - lastY << 5), 0), -maxScroll);
                    lastY = yHeld;
                }
                // Held keys and arrows apply only when the text overflows; each paint with a key
                // held moves one line.
                if(maxScroll <= 0)
                    break;
                if(upHeld)
                    targetDrag = Math.min(targetDrag + lineStep32, 0);
                if(downHeld)
                    targetDrag = Math.max(targetDrag - lineStep32, -maxScroll);
                // Arrows blink on ticks whose low three bits are 4 to 7: frame 0 at the top while
                // text lies above, frame 1 at the bottom while more lies below.
                if((tick & 7) <= 3)
                    break;
                if(targetDrag >> 5 < 0)
                    hintSprite.draw(graphics, 0, screenWidth - hintSprite.getWidth2() >> 1, 3);
                if(targetDrag > -maxScroll)
                    hintSprite.draw(graphics, 1, screenWidth - hintSprite.getWidth2() >> 1, screenHeight - 3 - hintSprite.getHeight2());
            }
            break;

        case 9: // '\t'
            sprites[1].draw(graphics, 0, 0, 0);
            // Centres the block vertically, e.g. screenHeight 160 and 3 lines of 12 give (160 -
            // 36) >> 1 = 62.
            int ty = screenHeight - lineStep * slideTexts.length >> 1;
            for(int j = 0; j < slideTexts.length; j++)
            {
                MainMidlet.PaintString(graphics, slideTexts[j], textX[j], ty);
                ty += lineStep;
            }

            // blink flips on each paint, so the soft keys show every other frame.
            if(blink)
            {
                MainMidlet.PaintLeftSoftKey(graphics, labels[0], 1, screenHeight - itemHeight - 1);
                MainMidlet.PaintRightSoftKey(graphics, labels[1], screenWidth - MainMidlet.PaintString(null, labels[1], 0, 0) - 1, screenHeight - itemHeight - 1);
            }
            blink = !blink;
            break;
        }
    }

    // Resets progress to level 1 and saves it.
    public void resetLevelState()
    {
        MainMidlet.sLevel = 1;
        MainMidlet.SaveParameters();
    }

    // Loads the second splash image; true only the first time it has frames.
    public boolean checkFirstTime()
    {
        // titleImage is replaced on every call, even by a sheet with no frames, so mode 1 then
        // draws whatever was loaded last.
        titleImage = new SpriteSheet(GameCanvas.GetParameterBit(31, TITLE_STYLE_BIT) ? 128 : 0, "/k51.hex");
        if(firstTime && titleImage.getFrameCount() > 0)
        {
            firstTime = false;
            return true;
        }
        return false;
    }

    public static final void setClipArea(Graphics graphics, int x, int y, int w, int h)
    {
        setClipScaled(graphics, x, y, w, h, true);
    }

    // Pulls a string from text resources (optionally from a specific file).
    public void loadLabel(int textId, int index, String altFile)
    {
        // PaintString with a null Graphics serves as a measure; its result is kept as the label
        // width for centring and tap boxes, and each loaded label starts enabled.
        labels[index] = altFile == null ? MainMidlet.ReadText(textId) : MainMidlet.ReadText(textId, altFile);
        labelWidths[index] = MainMidlet.PaintString(null, labels[index], 0, 0);
        enabledItems[index] = true;
    }

    public int getNextState()
    {
        return nextState;
    }

    /**
     * Mode requested by a finished screen; it keeps its default 0 until one is set.
     */
    public int nextState;
    private String labels[];
    private int labelWidths[];
    private boolean enabledItems[];
    public String title;
    public int selection;
    public int slideIndex;
    public int scrollX;
    public int selectedTop;
    public int selectedLabelRight;
    public SpriteSheet logoImage;
    public SpriteSheet titleImage;
    public SpriteSheet sprites[];
    public SpriteSheet enabledFont;
    public SpriteSheet disabledFont;
    public SpriteSheet bgImage;
    public int curY;
    public int targetY;
    public int offsetX;
    public int targetX;
    public int startX;
    public int firstItemY;
    /**
     * Fixed-point extra spacing added per row in modes 3 and 12: large while rows slide in or out,
     * 0 when idle.
     */
    public int scrollPos;
    public int cheatProgress;
    public int cheatPos;
    public boolean repaintNeeded;
    public String slideTexts[];
    public int textX[];
    public int slideX;
    public int dragOffset;
    public int maxScroll;
    public int targetDrag;
    public int speed;
    public boolean dragging;
    public int dragStartX;
    public int dragStartY;
    public int lastY;
    public boolean moved;
    public boolean downHeld;
    public boolean upHeld;
    public String leftSoftText;
    public String rightSoftText;
    public boolean blink;
    public SpriteSheet hintSprite;
    public boolean firstTime;
    /**
     * Step within a mode: 0 entering, 1 leaving, 2 idle and taking input, and in the menus 3
     * acting on the choice.
     */
    public int phase;
    public int mode;
    public long fadeDeadline;
    public boolean fadeStarted;
    /**
     * Counter read for the bouncing highlight, blinking soft keys and arrows.
     */
    public int tick;
    public static final int bounceTable[];
    public static final int cornerCode[];
    public static final String levelFile;
    public static final int cheatCode[];
    /**
     * Static, so once either cheat succeeds it stays set for later instances and further cheat
     * input is ignored.
     */
    public static boolean cheatDone;
    public static int savedSelection;
    public static boolean returning;
}
