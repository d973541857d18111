/*
 * Opens the game from a saved level 2 and checks that it starts on the level info screen with
 * level 2's basket count and time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SavedLevelTest {
    @Test
    public void playOpensTheGameAtTheSavedLevel() throws Exception {
        toMainMenu(2, 1);
        action(Canvas.FIRE);
        waitFor("the game", () -> game() != null);
        GameScreen game = game();
        assertEquals(2, game.levelNumber);
        assertEquals(GameScreen.MODE_NEW_LEVEL_INFO, game.mode);
        // Level 2 of the level table: 2 baskets in 50 seconds.
        assertEquals(2, game.basketsLeft);
        // timeLeft is 16.16 fixed point, so the shift by 16 gives whole seconds.
        assertEquals(50, game.timeLeft >> 16);
    }
}
