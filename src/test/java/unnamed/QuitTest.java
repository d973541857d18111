/*
 * Opens the last main menu item and checks that the canvas reference is cleared and that the
 * emulator no longer runs this MIDlet.
 */
package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitStopsTheFrameLoopAndEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(4);
        waitFor("the MIDlet to end", () -> MainMidlet.sPanel == null);
        waitFor("the phone to leave the game", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
    }
}
