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

public class Main extends MIDlet {
    public static final String FILE_LEVEL = "rms_data";
    public static final int TEXT_ALPHABET = 19;
    public static final int TEXT_ARE_YOU_SURE = 18;
    public static final int TEXT_CONTINUE = 5;
    public static final int TEXT_END_GAME = 15;
    public static final int TEXT_GAME_OVER = 9;
    public static final int TEXT_GOALS = 21;
    public static final int TEXT_HISCORE = 11;
    public static final int TEXT_INSTRUCTION = 3;
    public static final int TEXT_INSTRUCTIONS_TEXT = 20;
    public static final int TEXT_LEVEL = 6;
    public static final int TEXT_LOADING = 10;
    public static final int TEXT_MENU = 13;
    public static final int TEXT_NEW_GAME = 1;
    public static final int TEXT_NEXT = 14;
    public static final int TEXT_NO = 17;
    public static final int TEXT_PRESS_FIRE = 7;
    public static final int TEXT_QUIT = 4;
    public static final int TEXT_SCORE = 12;
    public static final int TEXT_SLIDE_SHOW = 2;
    public static final int TEXT_START = 0;
    public static final int TEXT_TIMES = 22;
    public static final int TEXT_WELLDONE = 8;
    public static final int TEXT_YES = 16;
    /**
     * Passing this as x to PaintString centres the text on the screen width.
     */
    public static final int cPaintStringCenter = 10000;
    /**
     * Margin in pixels added around soft-key text to enlarge its touch zone.
     */
    public static final int cTouchSoftkeyMargin = 26;
    public static int sLanguages;
    public static String sLanguageFile;
    public static int sLevel;
    public static int sHiscore;
    public static int sSlideLevel;
    public static Main sMain;
    /**
     * Maps a character's byte value to its glyph index; with 128 entries only 7-bit characters are
     * covered, and characters missing from the alphabet read glyph 0.
     */
    public static byte[] sCharacterLookup;
    /**
     * The font PaintString uses; soft-key painting swaps it to sPictureFontDisabled while that key
     * is held.
     */
    public static I sPictureFontEnabled;
    public static I sPictureFontDisabled;
    public static I sPictureFont;
    public static final int sSpaceSize = 6;
    /**
     * Set by ReduceString when it cut at a newline, so ConvertText can step over that newline
     * character.
     */
    public static boolean sCutAtNewline;
    /**
     * Parallel cache arrays: entry i is sImage[i], stored under name sName[i] and mode sFlags[i].
     */
    public static String[] sName  =new String[0];
    public static I[] sImage = new I[0];
    public static int[] sFlags = new int[0];
    public static Random sRandom = new Random();
    public static boolean sPaused = false;
    public static GamePanel sPanel;
    public static int sScreenWidth = 0;
    public static int sScreenHeight = 0;
    /**
     * True until the first Start; later calls to Start only pause.
     */
    public static boolean sSetDisplay = true;
    /**
     * Logical play-area size; GamePanel centres it on the physical screen.
     */
    public static final int DEBUG_PHONE_SCREEN_WIDTH = 176;
    public static final int DEBUG_PHONE_SCREEN_HEIGHT = 208;


	static {
		sLanguages = 1;
        sLanguageFile = null;
        sLevel = 1;
        sHiscore = 0;
        sSlideLevel = 1;
        sCharacterLookup = new byte[128];
	}
	
    public void _init() {
        sMain = this;
        sPictureFont = I.I("/k13.hex");
        sPictureFontEnabled = sPictureFont;
        sPictureFontDisabled = I.I("/k13.hex", 512);
        // map each character of the font alphabet to its glyph index
        String chars = ReadText(19);
        // Position i in the alphabet becomes glyph i, so a character that appears twice maps to
        // its last position.
        for (int i = 0; i < chars.length(); i++) {
            byte chr = (byte) chars.charAt(i);
            sCharacterLookup[chr] = (byte) i;
        }
    }
    
    /**
     * Wraps text into lines no wider than width pixels and returns them as an array.
     */
    public static String[] ConvertText(String input, int width) {
        Vector lines = ConvertText(new Vector(), input, width);
        String[] list = new String[lines.size()];
        for (int t = 0; t < list.length; t++) {
            list[t] = (String) lines.elementAt(t);
        }
        return list;
    }

    public static Vector ConvertText(Vector list, String input, int width) {
        // Skips leading spaces, takes at most 30 characters, lets ReduceString cut them to fit,
        // then recurses on the rest. Example: for "ab\ncd", ReduceString returns "ab" with
        // sCutAtNewline set, offset becomes 3, and the next call starts at "cd".
        int offset = 0;
        while (true) {
            if (offset >= input.length() || input.charAt(offset) != ' ') {
                break;
            }
            offset++;
        }
        int stop = Math.min(input.length(), 30 + offset);
        sCutAtNewline = false;
        String text = ReduceString(new String(input.substring(offset, stop)), width);
        offset += (sCutAtNewline ? 1 : 0) + text.length();
        list.addElement(text.trim());
        if (offset < input.length()) {
            return ConvertText(list, input.substring(offset), width);
        }
        return list;
    }
    
    /**
     * Stops the panel's thread, clears the current displayable, then calls
     * WrapperMIDlet.notifyEndApplication.
     */
    public void Exit() {
        if (sPanel != null) {
            sPanel.stop();
        }
        sPanel = null;
        Display.getDisplay(sMain).setCurrent(sPanel);
        WrapperMIDlet.notifyEndApplication();
    }

    /**
     * Replaces all three cache arrays together, so their lengths stay equal.
     */
    public static void FlushCache() {
        sName = new String[0];
        sImage = new I[0];
        sFlags = new int[0];
        System.gc();
    }

    /**
     * Linear search on both name and mode; a miss returns null, and the same name under another
     * mode is a separate entry.
     */
    public static I GetGraphicsObject(String file, int cacheMode) {
        for (int i = 0; i < sName.length; i++) {
            if (cacheMode == sFlags[i] && 0 == file.compareTo(sName[i])) {
                return sImage[i];
            }
        }
        return null;
    }

    public static Image GetImage(String file, int transparency, int option) {
        I image = new I(transparency, file);
        return image.Z(option);
    }

    /**
     * Reads an application property as an integer; the default is returned when the property is
     * missing, empty or not a number.
     */
    public static int GetMidletParameter(String name, int value) {
        try {
            String val = ((MIDlet) sMain).getAppProperty(name);
            if (val == null || val.length() <= 0) {
                return value;
            }
            return Integer.parseInt(val);
        } catch (Exception e) {
            return value;
        }
    }

    public static int GetRandom(int maximum) {
        // A zero maximum returns 0 instead of dividing by zero.
        return maximum == 0 ? 0 : Math.abs(sRandom.nextInt()) % maximum;
    }

    public static InputStream GetResourceStream(String file) {
        return sMain.getClass().getResourceAsStream(file);
    }

    public static int GetScreenHeight() {
        // Computed on the first call; 208 is used when the Device-Display-Height property is
        // missing.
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
     * Builds arrays one longer than addition and copies the first addition entries into them, so
     * addition must not exceed the current length. The new last slot starts empty for the caller
     * to fill.
     */
    public static void IncreaseGraphicsCache(int addition) {
        I[] newcache = new I[addition + 1];
        String[] newtext = new String[addition + 1];
        System.arraycopy(sName, 0, newtext, 0, addition);
        System.arraycopy(sImage, 0, newcache, 0, addition);
        int[] newmode = new int[addition + 1];
        System.arraycopy(sFlags, 0, newmode, 0, addition);
        sName = newtext;
        sImage = newcache;
        sFlags = newmode;
    }

    /**
     * Reads fields in the order SaveParameters writes them. On any failure, including a missing
     * store (ReadFile then yields an empty array), it resets the three values and calls C.I() with
     * no stream.
     */
    public static void LoadParameters() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ReadFile(FILE_LEVEL)));
            sLevel = in.readInt();
            sHiscore = in.readInt();
            sSlideLevel = in.readInt();
            C.I(in);
        } catch (Exception e) {
            sLevel = 1;
            sHiscore = 0;
            sSlideLevel = 1;
            C.I();
        }
    }

    /**
     * The zone starts 26 pixels above the text, is 26 pixels wider than the text, and is B.I_2
     * plus 27 pixels tall, so the touch target is larger than the text.
     */
    public static void PaintLeftSoftKey(Graphics g, String text, int x, int y) {
        if (sPanel.pointerDown && sPanel.inLeftButton) {
            sPictureFont = sPictureFontDisabled;
        }
        int w = PaintString(g, text, x, y);
        sPanel.setLeftZone(x, y - 26, w + 26, B.I_2 + 26 + 1);
        sPictureFont = sPictureFontEnabled;
    }

    /**
     * Same as PaintLeftSoftKey, except the zone also extends 26 pixels to the left of the text.
     */
    public static void PaintRightSoftKey(Graphics g, String text, int x, int y) {
        if (sPanel.pointerDown && sPanel.inRightButton) {
            sPictureFont = sPictureFontDisabled;
        }
        int w = PaintString(g, text, x, y);
        sPanel.setRightZone(x - 26, y - 26, w + 26, B.I_2 + 26 + 1);
        sPictureFont = sPictureFontEnabled;
    }

    /**
     * With a null Graphics nothing is drawn and only the width is measured, which centring and
     * ReduceString rely on. Each glyph advances by sPictureFont.I[glyph] plus C(glyph), and each
     * space by 6 pixels.
     */
    public static int PaintString(Graphics g, String text, int x, int y) {
        byte[] buffer = text.getBytes();
        int startX = x;
        // centre the text horizontally on the screen
        if (x == 10000) {
            // Centring measures the text first: text 100 pixels wide on a 176-pixel screen starts
            // at x 38.
            startX = (GetScreenWidth() - PaintString(null, text, 0, 0)) >> 1;
        }
        int posX = startX;
        for (int pos = 0; pos < buffer.length; pos++) {
            if (buffer[pos] != 32) {
                byte glyph = sCharacterLookup[buffer[pos]];
                byte frame = sCharacterLookup[buffer[pos]];
                if (g != null) {
                    sPictureFont.I(g, frame, posX, y);
                }
                posX += sPictureFont.I[glyph] + sPictureFont.C(glyph);
            } else {
                posX += 6;
            }
        }
        return posX - startX;
    }

    /**
     * Returns the block at index count, where each block is length bytes, by reading and
     * discarding the count blocks before it. With length 16 and count 2 it returns bytes 32..47.
     * Any failure returns null.
     */
    public static byte[] ReadByteBlock(String file, int length, int count) {
        try {
            byte[] buffer = new byte[length];
            InputStream in = GetResourceStream(file);
            // Skips by reading, as skip may stop short.
            for (int t = count; t-- > 0;) {
                I.I(in, new byte[length]);
            }
            I.I(in, buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With color, the first byte times 3 gives the length, and 0 means 256 entries (768 bytes).
     * Otherwise a little-endian 16-bit length precedes the data.
     */
    public static byte[] ReadBytes(String file, boolean color) {
        try {
            InputStream in = GetResourceStream(file);
            int length = color
                ? in.read() * 3
                : (in.read() & 255) | (in.read() << 8);
            if (color && length == 0) {
                length = 256 * 3;
            }
            byte[] buffer = new byte[length];
            I.I(in, buffer);
            in.close();
            return buffer;
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] ReadBytes(String file) {
        return ReadBytes(file, true);
    }

    /**
     * Returns the first record the enumeration yields, or an empty array if the store is missing
     * or empty.
     */
    public static byte[] ReadFile(String file) {
        byte[] data = new byte[0];
        try {
            RecordStore storage = RecordStore.openRecordStore(file, false);
            RecordEnumeration records = storage.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                data = storage.getRecord(records.nextRecordId());
            }
            storage.closeRecordStore();
        } catch (Exception exception) {}
        return data;
    }

    /**
     * Returns 0 when the item is missing or not a number.
     */
    public static int ReadInteger(int item, String file) {
        try {
            return Integer.parseInt(ReadText(item, file));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Format: a 16-bit count, then that many 32-bit ints; any failure returns null.
     */
    public static int[] ReadIntegers(String file) {
        try {
            DataInputStream in = new DataInputStream(GetResourceStream(file));
            int[] data = new int[in.readShort()];
            for (int count = 0; count < data.length; count++) {
                data[count] = in.readInt();
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A single length byte precedes the parameters, so the block holds at most 255 bytes.
     */
    public static byte[] ReadParameters() {
        try {
            InputStream in = GetResourceStream("/k45.hex");
            byte[] buffer = new byte[in.read()];
            I.I(in, buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Items are separated by ';'. Characters are appended only while item is 0, each ';'
     * decrements it, and reading stops once the target item ends. Carriage returns are dropped.
     * For "a;bc;d", item 1 yields "bc"; an item past the end yields "".
     */
    public static String ReadText(int item, String file) {
        try {
            InputStream in = GetResourceStream(file);
            String text = new String("");
            for (int value = in.read(); value >= 0; value = in.read()) {
                if ((char) value != ';') {
                    if (item == 0 && (char) value != '\r') {
                        text += (char) value;
                    }
                    continue;
                }
                if (--item < 0) {
                    break;
                }
            }
            in.close();
            System.gc();
            return text;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String ReadText(int item) {
        // Uses sLanguageFile when it is set, otherwise the default text resource.
        return ReadText(item, sLanguageFile == null ? "/k44.hex" : sLanguageFile);
    }
    
    /**
     * Cuts at the first newline, then drops trailing characters until the text fits. Where a later
     * space exists, it trims back to a word boundary, so the result may end in a space. Any
     * trimming clears sCutAtNewline.
     */
    public static String ReduceString(String source, int width) {
        int carry = source.indexOf("\n");
        if (carry >= 0) {
            sCutAtNewline = true;
            source = source.substring(0, carry);
        }
        while (PaintString(null, source, 0, 0) > width) {
            // Example: when "ab cd" is too wide, one pass drops "d" and "c" and stops at "ab ",
            // whose trailing space ConvertText later trims.
            do {
                sCutAtNewline = false;
                source = source.substring(0, source.length() - 1);
            } while (!source.endsWith(" ") && source.length() > 1 && source.indexOf(" ") > 0);
        }
        return source;
    }

    public static void SaveParameters() {
        // With sLevel 4, sSlideLevel 2 and LEVEL_MAX 10, the clamps give 4. The capped value is
        // then written in the order LoadParameters reads.
        sSlideLevel = Math.max(sSlideLevel, sLevel);
        sSlideLevel = Math.min(sSlideLevel, GamePanel.LEVEL_MAX + 1);
        try {
            ByteArrayOutputStream storage = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(storage);
            out.writeInt(sLevel);
            out.writeInt(sHiscore);
            out.writeInt(sSlideLevel);
            C.I(out);
            WriteFile(FILE_LEVEL, storage.toByteArray());
        } catch (Exception ex) {}
    }

    /**
     * Also schedules three border redraws on the panel, if it exists.
     */
    public static void SetPaused() {
        sPaused = true;
        if (sPanel != null) {
            sPanel.redrawCount = 3;
        }
    }

    public static void Start() {
        // The first call creates the panel with screen type 1 and loads saved progress before
        // starting its thread and showing it.
        if (sSetDisplay) {
            sSetDisplay = false;
            sPanel = new GamePanel(1);
            LoadParameters();
            sPanel.start();
            Display.getDisplay(sMain).setCurrent(sPanel);
        } else {
            SetPaused();
        }
    }

    public static void WriteFile(String file, byte[] data) {
        try {
            // Deleting first leaves the store with just this one record, which ReadFile returns; a
            // failed delete, as for a missing store, is ignored.
            RecordStore.deleteRecordStore(file);
        } catch (Exception exception) {}
        try {
            RecordStore storage = RecordStore.openRecordStore(file, true);
            storage.addRecord(data, 0, data.length);
            storage.closeRecordStore();
        } catch (Exception exception) {}
    }


    public void destroyApp(boolean unconditional) {
        Exit();
    }

    public void pauseApp() {
        SetPaused();
    }

    public void startApp() {
        Start();
    }
}
