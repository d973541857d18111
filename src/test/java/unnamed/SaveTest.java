/*
 * Starts a new game from level 3 with a best time planted, checks the record written then, and
 * reads it back after changing the values in memory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
    @Test
    public void progressIsWrittenToTheRecordStoreAndReadBackAtStart() throws Exception {
        toMainMenu(3, 3);
        GameScreen.bestTimes[1] = 42;
        choose(1);
        waitFor("the question", () -> mode() == 9);
        key(GameCanvas.ACTION_KEY_A);
        waitFor("the game", () -> game() != null);
        // The new game saves level 1 but keeps slide level 3 and the planted best time.
        assertArrayEquals(new int[] {1, 0, 3, 4, 0, 42, 0, 0}, record());

        MainMidlet.sLevel = 7;
        MainMidlet.sSlideLevel = 1;
        // An empty array shows that loading builds a new four-element bestTimes array rather than
        // filling the old one.
        GameScreen.bestTimes = new int[0];
        MainMidlet.LoadParameters();
        assertEquals(1, MainMidlet.sLevel);
        assertEquals(3, MainMidlet.sSlideLevel);
        assertArrayEquals(new int[] {0, 42, 0, 0}, GameScreen.bestTimes);
    }
}
