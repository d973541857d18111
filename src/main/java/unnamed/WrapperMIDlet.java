package unnamed;

/**
 * Ends the running MIDlet when the game quits.
 */
public class WrapperMIDlet {
    public static void notifyEndApplication() {
        MainMidlet.sMain.notifyDestroyed();
    }
}
