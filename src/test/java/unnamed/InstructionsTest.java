/*
 * Opens the instructions text, menu mode 7, from the fourth main menu item. It checks that the
 * text slides in, that keys and a drag scroll it, and that a tap and then FIRE both return to the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InstructionsTest {
    @Test
    public void textSlidesInScrollsAndLeaves() throws Exception {
        toMainMenu();
        choose(3);
        waitForMenu(7);
        MenuScreen text = menu();
        // slideX is kept in 1/32 px steps, so the shift by 5 gives whole pixels, and 0 means the
        // text is fully in place.
        assertEquals(0, text.slideX >> 5);
        assertTrue(text.maxScroll > 0);

        hold(Canvas.DOWN, 300);
        int down = text.targetDrag;
        assertTrue(down < 0);
        hold(Canvas.UP, 100);
        assertTrue(text.targetDrag > down);

        int before = text.targetDrag;
        press(90, 150);
        Thread.sleep(100);
        drag(90, 130);
        Thread.sleep(100);
        release(90, 130);
        Thread.sleep(100);
        // A 20 px upward drag lowers targetDrag by 20 << 5 = 640, clamped at -maxScroll, so the
        // text cannot scroll past its end.
        assertEquals(Math.max(before - (20 << 5), -text.maxScroll), text.targetDrag);
        assertEquals(2, text.phase);

        tap(90, 150);
        waitForMenu(3);
        action(Canvas.FIRE);
        waitForMenu(7);
        action(Canvas.FIRE);
        waitForMenu(3);
    }
}
