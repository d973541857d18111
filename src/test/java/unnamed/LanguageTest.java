/*
 * Picks the second entry of the language menu and checks that the main menu then loads that
 * language's file and shows the German labels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theSecondLanguageGivesTheMenuItsTexts() throws Exception {
        start();
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitForMenu(3);
        assertEquals("/k61.hex", MainMidlet.sLanguageFile);
        assertArrayEquals(new String[] {"Spielen", "Neues Spiel", "Bilder", "Anleitung", "Beenden"}, labels());
    }
}
