/*
 * Moves through the main menu with keys and checks that UP stops at the first item and that FIRE
 * on a disabled item leaves the menu in place. It then opens and leaves the instructions and
 * starts the game with a tap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void keysMoveAndOpenTapsSelectAndOpenDisabledItemsIgnoreFire() throws Exception {
        toMainMenu();
        MenuScreen menu = menu();
        action(Canvas.UP);
        assertEquals(0, menu.selection);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        assertEquals(2, menu.selection);
        // At level 1 with no picture won, new game and slideshow are disabled.
        action(Canvas.FIRE);
        action(Canvas.UP);
        action(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals(2, menu.phase);
        assertEquals(3, mode());

        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitForMenu(7);
        action(Canvas.FIRE);
        waitForMenu(3);

        MenuScreen again = menu();
        assertEquals(3, again.selection);
        // Aims at the vertical middle of the first item, Play, allowing for the list's scroll
        // offset in 1/32 px, so that the tap alone starts the game.
        tap(90, again.firstItemY + (again.scrollX >> 5) + MenuScreen.itemHeight / 2);
        waitFor("the game", () -> game() != null);
    }
}
