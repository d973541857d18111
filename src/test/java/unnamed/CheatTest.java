/*
 * Checks both ways of turning the cheat on from the main menu: the key sequence star, 6, 9, 6, 9,
 * star, and taps on the four corners of the 180x240 screen (top left, bottom right, top right,
 * bottom left). It then checks that the star key, and a corner press that is held down, each win a
 * level at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {
    @Test
    public void keysOrCornerTapsTurnTheCheatOnAndItWinsLevels() throws Exception {
        toMainMenu();
        for (int code : new int[] {'*', '6', '9', '6', '9', '*'})
            key(code);
        assertTrue(MenuScreen.cheatDone);

        // The flag is cleared so that the corner taps must set it again by themselves; otherwise
        // the second assert would still pass from the key sequence.
        MenuScreen.cheatDone = false;
        for (int[] corner : new int[][] {{5, 5}, {175, 235}, {175, 5}, {5, 235}}) {
            tap(corner[0], corner[1]);
            Thread.sleep(150);
        }
        assertTrue(MenuScreen.cheatDone);

        GameScreen game = play();
        key('*');
        waitFor("the level won", () -> game.mode == GameScreen.MODE_LEVEL_WON);
        // Winning level 1 moves the level on to 2 before FIRE leaves the well-done screen.
        assertEquals(2, MainMidlet.sLevel);
        action(Canvas.FIRE);
        waitFor("the picture", () -> game.mode == GameScreen.MODE_SHOW_PICTURE);
        action(Canvas.FIRE);
        waitFor("the next level", () -> game.mode == GameScreen.MODE_NEW_LEVEL_INFO);
        // The corner is pressed and held rather than tapped, and the win is awaited before the
        // release.
        press(5, 5);
        waitFor("the level won", () -> game.mode == GameScreen.MODE_LEVEL_WON);
        release(5, 5);
        assertEquals(3, MainMidlet.sLevel);
    }
}
