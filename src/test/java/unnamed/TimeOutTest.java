/*
 * Runs level 1's clock out while its one basket is still left and checks for the time-up prompt.
 * FIRE then replays level 1 with the full 60 seconds, and the saved level stays 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TimeOutTest {
    @Test
    public void timeOutWithBasketsLeftPromptsAndFireRestartsTheLevel() throws Exception {
        toMainMenu();
        GameScreen game = play();
        // Half a second left on the clock (the frame loop also writes it, so until it holds).
        waitFor("the clock set", () -> {
            // 1 << 15 is half of 1 << 16, one second in 16.16 fixed point; the value is written
            // again until the frame loop no longer replaces it with a larger one.
            if (game.timeLeft > 1 << 15)
                game.timeLeft = 1 << 15;
            return game.timeLeft <= 1 << 15;
        });
        waitFor("the time-out prompt", () -> game.mode == GameScreen.MODE_TIME_UP);
        assertEquals(0, game.timeLeft);
        assertEquals(1, game.basketsLeft);

        action(Canvas.FIRE);
        waitFor("the level again", () -> game.mode == GameScreen.MODE_NEW_LEVEL_INFO);
        assertEquals(60, game.timeLeft >> 16);
        assertEquals(1, game.levelNumber);
        assertEquals(1, MainMidlet.sLevel);
    }
}
