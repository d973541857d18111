/*
 * Drops the ball into the level 1 hoop, where one basket wins, and follows the win. The best time
 * and progress are saved to the record store, the level's picture is shown, and then level 2's
 * info screen appears with two baskets to score.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelWonTest {
    @Test
    public void theLastBasketSavesTheLevelShowsItsPictureAndLoadsTheNext() throws Exception {
        toMainMenu();
        GameScreen game = play();
        drop(game, game.rimCenterX, game.hoopY - 30);
        waitFor("well done", () -> game.mode == GameScreen.MODE_LEVEL_WON);
        int best = GameScreen.bestTimes[0];
        assertTrue(best > 0 && best <= 60);
        // A better best time makes the well-done screen show the new record.
        assertEquals(9, game.launchState);
        assertEquals(2, MainMidlet.sLevel);
        // Laid out as Phone.record reads it: level 2, hiscore 0, slide level 2, four best times,
        // and level 1's time first among them.
        assertArrayEquals(new int[] {2, 0, 2, 4, best, 0, 0, 0}, record());

        action(Canvas.FIRE);
        waitFor("the level's picture", () -> game.mode == GameScreen.MODE_SHOW_PICTURE);
        assertEquals(0x28783c, pixel(game.levelImage.getFrame(0), 0, 0) & 0xffffff);

        action(Canvas.FIRE);
        waitFor("the next level", () -> game.mode == GameScreen.MODE_NEW_LEVEL_INFO);
        assertEquals(2, game.levelNumber);
        assertEquals(2, game.basketsLeft);
    }
}
