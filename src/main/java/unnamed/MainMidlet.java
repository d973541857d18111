/*
 * Serves as the MIDlet entry point and keeps the game's global state in static fields. On the
 * first startApp, _init loads the bitmap font and builds the character lookup from the alphabet
 * text; Start then creates the GameCanvas, loads saved progress from the record store and starts
 * the frame thread, while later startApp calls only set the pause flag. The helpers read
 * length-prefixed byte blocks, integer lists and ';'-separated text from resources, draw and
 * measure strings in the bitmap font, and wrap text into lines. Parallel arrays map a name and
 * flags to a cached sprite sheet, and FlushCache empties them on each screen switch. Progress is
 * stored as three ints followed by the best times in a single record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet {
    /**
     * The TEXT_ constants are entry indexes into the ';'-separated text resource that
     * ReadText(int) reads.
     */
    public static final int TEXT_START = 0;
    public static final int TEXT_CONTINUE = 5;
    public static final int TEXT_END_GAME = 15;
    public static final int TEXT_YES = 16;
    public static final int TEXT_NO = 17;
    public static final int TEXT_ARE_YOU_SURE = 18;
    public static final String FILE_LEVEL = "rms_data";
    /**
     * Of the four screen flags only cScreen2X is true; GameCanvas.run checks it before its
     * suspension test.
     */
    public static final boolean cScreen1X = false;
    public static final boolean cScreen2X = true;
    public static final boolean cScreen3X = false;
    public static final boolean cScreen4X = false;
    /**
     * GetScreenWidth and GetScreenHeight fall back to these when the application properties are
     * missing or not numbers.
     */
    public static final int DEBUG_PHONE_SCREEN_WIDTH = 180;
    public static final int DEBUG_PHONE_SCREEN_HEIGHT = 240;
    public static final int TEXT_NEW_GAME = 1;
    public static final int TEXT_SLIDE_SHOW = 2;
    public static final int TEXT_INSTRUCTION = 3;
    public static final int TEXT_QUIT = 4;
    public static final int TEXT_LEVEL = 6;
    /**
     * Passing this value as x to PaintString centers the string on GetScreenWidth.
     */
    public static final int cPaintStringCenter = 10000;
    public static final int TEXT_PRESS_FIRE = 7;
    public static final int TEXT_WELLDONE = 8;
    public static final int TEXT_GAME_OVER = 9;
    public static final int TEXT_LOADING = 10;
    public static final int TEXT_HISCORE = 11;
    public static final int TEXT_SCORE = 12;
    public static final int TEXT_NEXT = 14;
    /**
     * A space has no glyph and instead moves the pen this many pixels.
     */
    public static final int sSpaceSize = 6;
    public static final int TEXT_MENU = 13;
    public static final int TEXT_ALPHABET = 19;
    public static final int TEXT_INSTRUCTIONS_TEXT = 20;
    public static final int TEXT_GOALS = 21;
    public static final int TEXT_TIMES = 22;
    /**
     * This margin widens the soft-key touch rectangles.
     */
    public static final int cTouchSoftkeyMargin = 20;
    public static Random sRandom = new Random();
    public static SpriteSheet sPictureFont;
    /**
     * Maps a character code from 0 to 127 to a font frame. _init fills it, and characters missing
     * from the alphabet map to frame 0.
     */
    public static byte[] sCharacterLookup = new byte[128];
    /**
     * Index i in sFlags, sImage and sName describes one cached sheet; IncreaseGraphicsCache and
     * FlushCache keep the three arrays the same length.
     */
    public static int sFlags[] = new int[0];
    public static SpriteSheet[] sImage = new SpriteSheet[0];
    public static MainMidlet sMain;
    public static String[] sName = new String[0];
    public static GameCanvas sPanel;
    public static boolean sPaused = false;
    public static SpriteSheet sPictureFontDisabled;
    public static SpriteSheet sPictureFontEnabled;
    public static int sScreenHeight = 0;
    public static int sScreenWidth = 0;
    /**
     * Stays true until the first call to Start.
     */
    public static boolean sSetDisplay = true;
    public static int sHiscore = 0;
    public static int sLevel = 1;
    public static int sSlideLevel = 1;
    /**
     * A side output of ReduceString that ConvertText reads; it is true when the returned line
     * stopped at a newline.
     */
    public static boolean sCutAtNewline;
    /**
     * When this is null, ReadText(int) uses /k44.hex.
     */
    public static String sLanguageFile = null;
    public static int sLanguages = 1;
    // Cuts the string at the first newline and then back to a word boundary until it fits the width
    public static String ReduceString(String string, int width) {
        int newLine = string.indexOf("\n");
        if (newLine >= 0) {
            sCutAtNewline = true;
            string = string.substring(0, newLine);
        }
        // While the string is too wide, characters are dropped until it ends with a space, is one
        // character long, or has no space after index 0. "ab cd" backs off to "ab ", and a single
        // word shrinks one character per pass.
        while (PaintString(null, string, 0, 0) > width) {
            do {
                // The line now ends before the newline, so ConvertText must not skip an extra
                // character.
                sCutAtNewline = false;
                string = string.substring(0, string.length() - 1);
            } while (!string.endsWith(" ") && string.length() > 1 && string.indexOf(" ") > 0);
        }
        return string;
    }
    // Splits the text into lines that fit the given width
    public static Vector ConvertText(Vector vector, String parse_text, int width) {
        int pos = 0;
        do {
            // Leading spaces are skipped before the next line is measured.
            while (pos < parse_text.length() && parse_text.charAt(pos) == ' ')
                pos++;
            // At most 30 characters are considered per line, so a line may be split even when the
            // rest would fit.
            int j = Math.min(parse_text.length(), pos + 30);
            sCutAtNewline = false;
            String line = ReduceString(parse_text.substring(pos, j), width);
            // The extra 1 skips the '\n'. For "Hi\nthere" the first line is "Hi", and pos becomes
            // 0 + 1 + 2 = 3, which points at 't'.
            pos += (!sCutAtNewline ? 0 : 1) + line.length();
            // trim removes the trailing space left by a word-boundary cut; pos was advanced by the
            // untrimmed length, so it stays aligned. An empty parse_text still yields one empty
            // line.
            vector.addElement(line.trim());
        } while (pos < parse_text.length());
        return vector;
    }
    public static String[] ConvertText(String parse_text, int width) {
        Vector vector = ConvertText(new Vector(), parse_text, width);
        String[] returnstr = new String[vector.size()];
        for (int i = 0; i < returnstr.length; i++) {
            returnstr[i] = (String) vector.elementAt(i);
        }
        return returnstr;
    }
    /**
     * Loads the font and a second copy with flag 512, used for pressed soft keys, then maps each
     * alphabet character to its index; if a character repeats, its last index wins.
     */
    public void _init() {
        sMain = this;
        sPictureFont = SpriteSheet.loadCached("/k13.hex");
        MainMidlet.sPictureFontEnabled = sPictureFont;
        MainMidlet.sPictureFontDisabled = SpriteSheet.loadCached("/k13.hex", 512);
        String alphabetText = ReadText(TEXT_ALPHABET);
        for (int i = 0; i < alphabetText.length(); i++) {
            byte c = (byte) alphabetText.charAt(i);
            sCharacterLookup[c] = (byte) i;
        }
    }
    public void destroyApp(boolean unconditional) {
        Exit();
    }
    /**
     * Stops the canvas thread and drops sPanel before WrapperMIDlet.notifyEndApplication. It is
     * also reached from GameCanvas.run when the frame loop ends.
     */
    public void Exit() {
        if (sPanel != null)
            sPanel.stopThread();
        sPanel = null;
        Display.getDisplay(sMain).setCurrent(sPanel);
        WrapperMIDlet.notifyEndApplication();
    }
    /**
     * Replaces the arrays with empty ones so the collector can reclaim the sheets;
     * GameCanvas.switchScreen calls this on every screen switch.
     */
    public static void FlushCache() {
        sName = new String[0];
        sImage = new SpriteSheet[0];
        sFlags = new int[0];
        System.gc();
    }
    /**
     * A linear search that compares flags before names and returns null when no entry matches.
     */
    public static SpriteSheet GetGraphicsObject(String string, int flags) {
        for (int i = 0; i < sName.length; i++) {
            if (flags == sFlags[i])
                if (0 == string.compareTo(sName[i]))
                    return sImage[i];
        }
        return null;
    }
    /**
     * Builds a new SpriteSheet on each call without using the cache.
     */
    public static Image GetImage(String string, int flags, int anim) {
        return new SpriteSheet(flags, string).getFrame(anim);
    }
    /**
     * Reads an application property; a missing, empty or non-numeric value gives default_value.
     */
    public static int GetMidletParameter(String key, int default_value) {
        int val = 0;
        try {
            String parameter = sMain.getAppProperty(key);
            if (parameter != null && parameter.length() > 0) {
                val = Integer.parseInt(parameter);
            } else {
                val = default_value;
            }
        } catch (Exception ex) {
            val = default_value;
        }
        return val;
    }
    public static int GetRandom(int rand_max) {
        // Gives 0 when rand_max is 0. For example, nextInt -7 with rand_max 5 gives 7 % 5 = 2.
        return (rand_max == 0) ? 0 : Math.abs(sRandom.nextInt()) % rand_max;
    }
    public static InputStream GetResourceStream(String source) {
        return sMain.getClass().getResourceAsStream(source);
    }
    public static int GetScreenHeight() {
        // The value is cached after the first read, but a stored 0 causes it to be read again.
        if (sScreenHeight == 0) {
            sScreenHeight = GetMidletParameter("Device-Display-Height", DEBUG_PHONE_SCREEN_HEIGHT);
        }
        return sScreenHeight;
    }
    public static int GetScreenWidth() {
        if (sScreenWidth == 0) {
            sScreenWidth = GetMidletParameter("Device-Display-Width", DEBUG_PHONE_SCREEN_WIDTH);
        }
        return sScreenWidth;
    }
    /**
     * Grows each array by one slot and copies old_size entries, leaving index old_size empty.
     */
    public static void IncreaseGraphicsCache(int old_size) {
        SpriteSheet[] images = new SpriteSheet[old_size + 1];
        String[] strings = new String[old_size + 1];
        System.arraycopy(sName, 0, strings, 0, old_size);
        System.arraycopy(sImage, 0, images, 0, old_size);
        int[] flags = new int[old_size + 1];
        System.arraycopy(sFlags, 0, flags, 0, old_size);
        sName = strings;
        sImage = images;
        sFlags = flags;
    }
    public static void LoadParameters() {
        // ReadFile returns an empty array when there is no store. readInt then throws
        // EOFException, and the catch restores every default, including the best times.
        byte bytes[] = ReadFile(FILE_LEVEL);
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
            sLevel = dataIn.readInt();
            sHiscore = dataIn.readInt();
            sSlideLevel = dataIn.readInt();
            GameScreen.loadBestTimes(dataIn);
        } catch (Exception ex) {
            sLevel = 1;
            sHiscore = 0;
            sSlideLevel = 1;
            GameScreen.initBestTimes();
        }
    }
    public static void PaintLeftSoftKey(Graphics g, String text, int x, int y) {
        // While the pointer is held on the key, the label is drawn with the disabled font.
        if (sPanel.pointerDown && sPanel.leftSoftKeyHit) {
            MainMidlet.sPictureFont = MainMidlet.sPictureFontDisabled;
        }
        // The touch rectangle reaches the margin above and to the right of the text. Text 40 wide
        // at (10, 600) gives x 10, y 580 and width 60.
        sPanel.setLeftKeyRect(x, y - cTouchSoftkeyMargin, PaintString(g, text, x, y) + cTouchSoftkeyMargin, MenuScreen.itemHeight + cTouchSoftkeyMargin + 1);
        // Restores the enabled font so that other text is not drawn with the disabled one.
        MainMidlet.sPictureFont = MainMidlet.sPictureFontEnabled;
    }
    public static void PaintRightSoftKey(Graphics g, String text, int x, int y) {
        if (sPanel.pointerDown && sPanel.rightSoftKeyHit) {
            MainMidlet.sPictureFont = MainMidlet.sPictureFontDisabled;
        }
        // Unlike the left key, this rectangle reaches the margin to the left of the text.
        sPanel.setRightKeyRect(x - cTouchSoftkeyMargin, y - cTouchSoftkeyMargin, PaintString(g, text, x, y) + cTouchSoftkeyMargin, MenuScreen.itemHeight + cTouchSoftkeyMargin + 1);
        MainMidlet.sPictureFont = MainMidlet.sPictureFontEnabled;
    }
    // Draws the string with the bitmap font (or only measures it when g is null) and returns its width
    public static int PaintString(Graphics g, String string, int x, int y) {
        byte[] bytes = string.getBytes();
        int base_x = x;
        if (x == cPaintStringCenter) {
            // Centers by first measuring with a null Graphics; a screen width of 180 and a text
            // width of 60 give x 60.
            base_x = (GetScreenWidth() - PaintString(null, string, 0, 0)) >> 1;
        }
        int paint_x = base_x;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 32) {
                byte charLookup = sCharacterLookup[bytes[i]];
                if (g != null)
                    sPictureFont.draw(g, charLookup, paint_x, y);
                // The pen moves by the frame's x offset plus its width.
                paint_x = paint_x + sPictureFont.frameX[charLookup] + sPictureFont.getFrameWidth(charLookup);
            } else {
                paint_x += sSpaceSize;
            }
        }
        return paint_x - base_x;
    }
    /**
     * Any exception returns null.
     */
    public static byte[] ReadByteBlock(String fileName, int sampleSize, int offset) {
        try {
            byte buffer[] = new byte[sampleSize];
            InputStream in = GetResourceStream(fileName);
            // Skips to block number offset by reading, as skip may stop short. With sampleSize 100
            // and offset 2, the result holds bytes 200–299.
            while (offset-- > 0) {
                SpriteSheet.readFully(in, new byte[sampleSize]);
            }
            SpriteSheet.readFully(in, buffer);
            in.close();
            return buffer;
        } catch (Exception ex) {
            return null;
        }
    }
    public static byte[] ReadBytes(String key, boolean get_larger_length) {
        try {
            InputStream in = GetResourceStream(key);
            int len = 0;
            // In the short form, the size is one byte times 3, with 0 meaning 768; a first byte of
            // 10 gives 30 bytes.
            if (get_larger_length) {
                int v = in.read();
                len = 3 * v;
                if (len == 0) {
                    len = 768;
                }
            } else {
                // Otherwise the size is two bytes little-endian; 0x10 then 0x02 gives 0x0210,
                // which is 528.
                len = (in.read() & 0x000000FF);
                len |= in.read() << 8;
            }
            byte bytes[] = new byte[len];
            SpriteSheet.readFully(in, bytes);
            in.close();
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }
    public static byte[] ReadBytes(String key) {
        return ReadBytes(key, true);
    }
    public static byte[] ReadBytesExtended(String key) {
        try {
            InputStream in = GetResourceStream(key);
            // The size is three bytes little-endian; 0x00, 0x00, 0x01 gives 65536.
            int len = (in.read() & 0x000000FF);
            len |= in.read() << 8;
            len |= in.read() << 16;
            byte bytes[] = new byte[len];
            SpriteSheet.readFully(in, bytes);
            in.close();
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }
    public static byte[] ReadFile(String file_name) {
        byte[] bytes = new byte[0];
        try {
            // Only the first record from the enumeration is returned. A missing store throws,
            // because create is false, and the method then returns an empty array.
            RecordStore recordStore = RecordStore.openRecordStore(file_name, false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                bytes = recordStore.getRecord(enumeration.nextRecordId());
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return bytes;
    }
    public static int ReadInteger(int index, String key) {
        try {
            // An entry that is missing or not a number gives 0.
            return Integer.parseInt(ReadText(index, key));
        } catch (Exception ex) {
            return 0;
        }
    }
    public static int[] ReadIntegers(String key) {
        try {
            DataInputStream in = new DataInputStream(GetResourceStream(key));
            // DataInputStream reads a big-endian short count followed by that many big-endian
            // ints; a negative count or a read failure returns null.
            int index = in.readShort();
            int[] list = new int[index];
            for (int i = 0; i < index; i++)
                list[i] = in.readInt();
            in.close();
            return list;
        } catch (Exception ex) {
            return null;
        }
    }
    public static byte[] ReadParameters() {
        try {
            InputStream in = GetResourceStream("/k45.hex");
            // The first byte holds the length, from 0 to 255, and the parameter bytes follow it.
            byte shorts[] = new byte[in.read()];
            SpriteSheet.readFully(in, shorts);
            in.close();
            return shorts;
        } catch (Exception ex) {
            return null;
        }
    }
    // Returns the entry with the given index from a ';'-separated text resource
    public static String ReadText(int index, String key) {
        try {
            InputStream in = GetResourceStream(key);
            String string = "";
            // index drops by one at each ';', and characters are kept only while it is 0, with
            // '\r' skipped. For "A;BC;D" with index 1, 'A' is skipped, 'B' and 'C' are kept, and
            // the second ';' breaks, giving "BC". Each byte becomes one char, and an index that is
            // out of range gives "".
            for (int i = in.read(); i >= 0; i = in.read()) {
                char c = (char) i;
                if (c == ';') {
                    index--;
                    if (index < 0)
                        break;
                } else {
                    if (index != 0 || c == '\r')
                        continue;
                    string += c;
                }
            }
            in.close();
            System.gc();
            return string;
        } catch (Exception ex) {
            return null;
        }
    }
    public static String ReadText(int index) {
        String filename = "/k44.hex";
        if (sLanguageFile != null)
            filename = sLanguageFile;
        return ReadText(index, filename);
    }
    public static void SaveParameters() {
        // For example, sLevel 7, sSlideLevel 3 and LEVEL_COUNT 5 give max 7 and then min 6, so
        // sSlideLevel becomes 6.
        sSlideLevel = Math.max(sSlideLevel, sLevel);
        sSlideLevel = Math.min(sSlideLevel, GameCanvas.LEVEL_COUNT + 1);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            // The write order must match the read order in LoadParameters. Failures are swallowed,
            // so the save is simply lost.
            dataOut.writeInt(sLevel);
            dataOut.writeInt(sHiscore);
            dataOut.writeInt(sSlideLevel);
            GameScreen.saveBestTimes(dataOut);
            WriteFile(FILE_LEVEL, out.toByteArray());
        } catch (Exception e) {
        }
    }
    public static void SetPaused() {
        sPaused = true;
        if (sPanel != null)
            sPanel.redrawCount = 3;
    }
    public void pauseApp() {
        SetPaused();
    }
    public void startApp() {
        // The platform calls startApp at launch and on resume; _init runs only the first time.
        if (sSetDisplay)
            _init();
        Start();
    }
    public static void Start() {
        if (sSetDisplay) {
            sSetDisplay = false;
            sPanel = new GameCanvas(1);
            // Saved progress is loaded before the frame thread starts, so the first frame already
            // sees it.
            LoadParameters();
            sPanel.startThread();
            Display.getDisplay(sMain).setCurrent(sPanel);
        } else {
            SetPaused();
        }
    }
    public static void WriteFile(String key, byte[] data) {
        try {
            // The old store is deleted first, and a missing store is ignored, so the store ends up
            // holding only this record, which ReadFile reads as the first one.
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(key, true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
