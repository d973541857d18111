/*
 * Pauses a running game with the A key, with two quick taps and with hideNotify, and resumes it
 * each time with A. It checks that the clock stands still while paused and that B from the pause
 * leaves to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import org.junit.Test;

public class PauseTest {
    /**
     * Shared wait used after each way of pausing.
     */
    static void paused(GameScreen game) throws Exception {
        waitFor("the pause", () -> game.mode == GameScreen.MODE_PAUSE);
    }

    static void resume(GameScreen game) throws Exception {
        key(GameCanvas.ACTION_KEY_A);
        waitFor("play again", () -> game.mode == GameScreen.MODE_PLAY);
    }

    @Test
    public void softKeyDoubleTapAndHidingPauseAndTheRightSoftKeyLeaves() throws Exception {
        toMainMenu();
        GameScreen game = play();
        key(GameCanvas.ACTION_KEY_A);
        paused(game);
        long clock = game.timeLeft;
        Thread.sleep(300);
        // timeLeft is unchanged after 300 ms, so the clock does not count down during the pause.
        assertEquals(clock, game.timeLeft);
        resume(game);

        tap(40, 60);
        tap(40, 60);
        paused(game);
        resume(game);

        MainMidlet.sPanel.hideNotify();
        paused(game);
        resume(game);

        key(GameCanvas.ACTION_KEY_A);
        paused(game);
        key(GameCanvas.ACTION_KEY_B);
        waitForMenu(3);
        // Leaving the game releases its screen buffers; the next game makes them again.
        assertNull(GameScreen.backImage);
        play();
    }
}
