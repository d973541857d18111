package unnamed;

import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitStopsTheFrameLoopAndEndsTheMidlet() throws Exception {
        toMainMenu();
        for (int i = 0; i < 4; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the MIDlet to end", () -> MainMidlet.sPanel == null);
        waitFor("the phone to leave the game", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
    }
}
