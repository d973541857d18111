/*
 * Answers the new-game question, menu mode 9, first with the B key, which keeps the saved level 3.
 * It then answers with the A key, which resets the saved record to level 1 and opens the game
 * there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void noReturnsToTheMenuAndYesRestartsAtLevelOne() throws Exception {
        toMainMenu(3, 1);
        choose(1);
        waitFor("the question", () -> mode() == 9);
        key(GameCanvas.ACTION_KEY_B);
        waitForMenu(3);
        assertEquals(3, MainMidlet.sLevel);

        action(Canvas.FIRE);
        waitFor("the question", () -> mode() == 9);
        key(GameCanvas.ACTION_KEY_A);
        waitFor("the game", () -> game() != null);
        assertEquals(1, MainMidlet.sLevel);
        assertEquals(1, record()[0]);
        assertEquals(1, game().levelNumber);
    }
}
