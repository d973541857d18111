/*
 * Opens the picture slideshow, menu mode 6, at slide level 3. It checks the colour shown as LEFT
 * moves to the second picture and B moves back to the first, and that A returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SlideshowTest {
    /** The colour of the picture on screen: the level pictures are flat placeholders. */
    static int shown() throws Exception {
        // Masking with 0xffffff drops the alpha byte, so the result compares with plain RGB
        // values.
        return pixel(menu().sprites[0].getFrame(0), 0, 0) & 0xffffff;
    }

    @Test
    public void showsTheWonPicturesPagesAndReturns() throws Exception {
        toMainMenu(1, 3);
        choose(2);
        waitFor("the slideshow", () -> mode() == 6 && menu().sprites[0] != null);
        assertEquals(0x28783c, shown());
        action(Canvas.LEFT);
        waitFor("the second picture", () -> menu().sprites[1] == null && shown() == 0x3c5096);
        key(GameCanvas.ACTION_KEY_B);
        waitFor("the first picture again", () -> menu().sprites[1] == null && shown() == 0x28783c);
        key(GameCanvas.ACTION_KEY_A);
        waitForMenu(3);
    }
}
