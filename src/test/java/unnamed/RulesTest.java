/*
 * Checks the game's helpers directly on one phone: text wrapping, sprite sheet loading, flipping
 * and recolouring, saving and loading progress, and looking up levels past the end of the level
 * table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked in a running phone (resources and images need it). */
public class RulesTest {
    /**
     * The phone starts once for the class, so every test here shares its static state, such as
     * sLevel, tintLevel and bestTimes.
     */
    @BeforeClass
    public static void phone() throws Exception {
        start();
    }

    @Test
    public void textWrapsAtSpacesNewlinesAndInsideLongWords() {
        // Each placeholder glyph and a space advance 6 px.
        assertArrayEquals(new String[] {"Throw the", "ball into", "the basket"},
                MainMidlet.ConvertText("Throw the ball into the basket", 60));
        // The newline forces a break even though the whole text would fit in 172 px.
        assertArrayEquals(new String[] {"Level", "Two"}, MainMidlet.ConvertText("Level\nTwo", 172));
        // With no space to break at, the word is cut after six glyphs: 6 × 6 = 36 px fits in 40,
        // and a seventh glyph would make 42.
        assertArrayEquals(new String[] {"Instru", "ctions"}, MainMidlet.ConvertText("Instructions", 40));
    }

    @Test
    public void spriteSheetsFlipHorizontallyAndMissingSheetsHaveNoFrames() {
        SpriteSheet hoop = new SpriteSheet(0, "/k21.hex");
        SpriteSheet flipped = new SpriteSheet(32, "/k21.hex");
        // Flag 32 flips the sheet, which moves the first frame's x offset from 10 to 2.
        assertEquals(10, hoop.frameX[0]);
        assertEquals(2, flipped.frameX[0]);
        // The net's sides stand in columns 7, 8, 28 and 29, mirrored 6, 7, 27 and 28 (drawn doubled).
        assertEquals(0xff, pixel(hoop.getFrame(0), 16, 20) >>> 24);
        assertEquals(0, pixel(hoop.getFrame(0), 12, 20) >>> 24);
        assertEquals(0, pixel(flipped.getFrame(0), 16, 20) >>> 24);
        assertEquals(0xff, pixel(flipped.getFrame(0), 12, 20) >>> 24);
        // The sheet builds without throwing and reports no frames.
        assertEquals(0, new SpriteSheet(0, "/k50.hex").getFrameCount());
    }

    @Test
    public void numberedSheetsLightenEvenPixelsOfOddSizedFrames() {
        // /k99.hex: a 3x3 frame then a 2x2 frame, both (40, 120, 60).
        SpriteSheet sheet = new SpriteSheet(0, 99);
        // In the 3x3 frame, pixel (2, 2) comes out lighter than the base colour while (1, 2) keeps
        // it; the 2x2 frame's (0, 0) is lightened as well.
        assertEquals(0xff68a076, pixel(sheet.getFrame(0), 2, 2));
        assertEquals(0xff28783c, pixel(sheet.getFrame(0), 1, 2));
        assertEquals(0xff68a076, pixel(sheet.getFrame(1), 0, 0));
    }

    @Test
    public void paletteModesRecolourThePicture() {
        // Picture 1 is (40, 120, 60); pixel (1, 0) is left alone by the dithering.
        assertEquals(0xff28783c, pixel(new SpriteSheet(64, 1).getFrame(0), 1, 0));
        // Against mode 64's plain colour, mode 320 gives a grey and mode 80 a lighter shade.
        assertEquals(0xff2c2c2c, pixel(new SpriteSheet(320, 1).getFrame(0), 1, 0));
        assertEquals(0xff78aa85, pixel(new SpriteSheet(80, 1).getFrame(0), 1, 0));
        // These fields are static, so they stay set for the tests that run after this one.
        SpriteSheet.tintLevel = 100;
        SpriteSheet.tintOffset = 0;
        assertEquals(0xffabcab2, pixel(new SpriteSheet(4160, 1).getFrame(0), 1, 0));
        // The pressed-key font takes its palette from /k42.hex.
        assertEquals(0xff808080, pixel(new SpriteSheet(512, "/k13.hex").getFrame(0), 1, 0));
    }

    @Test
    public void savingKeepsTheSlideLevelBetweenTheLevelAndTheLastPicture() throws Exception {
        MainMidlet.sLevel = 9;
        MainMidlet.sSlideLevel = 1;
        MainMidlet.SaveParameters();
        // Level 9 lies past the table, so the slide level is raised from 1 to LEVEL_COUNT + 1; at
        // level 2 it is raised to 2, the level itself.
        assertEquals(GameCanvas.LEVEL_COUNT + 1, record()[2]);
        MainMidlet.sLevel = 2;
        MainMidlet.sSlideLevel = 1;
        MainMidlet.SaveParameters();
        assertEquals(2, record()[2]);
    }

    @Test
    public void withoutASavedRecordTheGameStartsFresh() throws Exception {
        // Saving first makes the store exist, so deleting it cannot fail with a
        // record-store-not-found error.
        MainMidlet.SaveParameters();
        RecordStore.deleteRecordStore(MainMidlet.FILE_LEVEL);
        MainMidlet.sLevel = 5;
        GameScreen.bestTimes[0] = 30;
        // Level 5 and a best time of 30 are planted so that the asserts show loading overwrote
        // them.
        MainMidlet.LoadParameters();
        assertEquals(1, MainMidlet.sLevel);
        assertEquals(1, MainMidlet.sSlideLevel);
        assertArrayEquals(new int[4], GameScreen.bestTimes);
    }

    @Test
    public void levelsPastTheTablePlayItsLastRecord() throws Exception {
        // No other test here presses a key, so the phone is still at the language menu: FIRE opens
        // the main menu and FIRE again opens the game. Level 5 lies past the table, so the game
        // uses its last entry, index 3.
        MainMidlet.sLevel = 5;
        action(Canvas.FIRE);
        waitForMenu(3);
        action(Canvas.FIRE);
        waitFor("the game", () -> game() != null);
        GameScreen game = game();
        assertEquals(3, game.basketsLeft);
        assertEquals(45, game.timeLeft >> 16);
        assertEquals(0, game.sparkCount);
        assertEquals(3, game.levelIndex);
    }
}
