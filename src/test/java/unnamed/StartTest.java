/*
 * Follows start-up from boot through the splash (mode 1) and the logo and title sliding into place
 * (mode 2). It continues to the language menu (mode 12) with its two entries, then the main menu
 * with five labels and the logo and title settling around it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLogoAndTitleSlideInThenLanguageMenuThenMainMenu() throws Exception {
        boot();
        waitFor("the splash", () -> mode() == 1);
        waitFor("the logo and title", () -> mode() == 2);
        MenuScreen slide = menu();
        // Read as soon as mode 2 appears and before the slide ends, so these are the starting
        // positions that the final assert compares with.
        int titleFrom = slide.curY >> 5;
        int logoFrom = slide.offsetX >> 5;
        waitFor("the logo and title in place",
                () -> slide.curY >> 5 == slide.titleTop() && slide.offsetX >> 5 == slide.startX >> 5);
        assertTrue(titleFrom > slide.titleTop() && logoFrom > slide.startX >> 5);

        waitFor("the language menu", () -> mode() == 12 && menu().phase == 2);
        assertArrayEquals(new String[] {"English", "Deutsch"}, labels());
        action(Canvas.FIRE);
        waitForMenu(3);
        assertEquals("Play", labels()[0]);
        assertEquals(5, labels().length);
        // The logo comes down from above the list, the title up from below it.
        MenuScreen menu = menu();
        // The positions are kept in 1/32 px, so a gap under 32 means less than one pixel from the
        // target.
        waitFor("the logo and title over the menu",
                () -> Math.abs(menu.offsetX - menu.targetX) < 32 && Math.abs(menu.curY - menu.targetY) < 32);
    }
}
