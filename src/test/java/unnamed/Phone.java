package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts unnamed.MainMidlet in MicroEmulator's headless phone and drives it through its canvas,
 * as a player's keys and touches do. Touch points are given on the 180x240 logical screen.
 */
final class Phone {
    interface Check {
        boolean holds() throws Exception;
    }

    static void boot() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet"});
    }

    /** Starts the game and waits for the language menu. */
    static void start() throws Exception {
        boot();
        waitFor("the language menu", () -> mode() == 12 && menu().phase == 2);
    }

    /** Starts the game and picks the first language, which opens the main menu. */
    static void toMainMenu() throws Exception {
        toMainMenu(1, 1);
    }

    /** The same, with the given level and slide level as the saved progress. */
    static void toMainMenu(int level, int slideLevel) throws Exception {
        start();
        MainMidlet.sLevel = level;
        MainMidlet.sSlideLevel = slideLevel;
        action(Canvas.FIRE);
        waitForMenu(3);
    }

    /** Moves down from the first main menu item to the given one and opens it with FIRE. */
    static void choose(int item) {
        for (int i = 0; i < item; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    static void waitForMenu(int mode) throws Exception {
        waitFor("menu " + mode, () -> mode() == mode && menu().phase == 2);
    }

    /** From the main menu: opens the game and leaves the level info, so that play runs. */
    static GameScreen play() throws Exception {
        action(Canvas.FIRE);
        waitFor("the game", () -> game() != null);
        action(Canvas.FIRE);
        waitFor("play with the hoop in", () -> game().mode == GameScreen.MODE_PLAY && game().launchState == 0);
        return game();
    }

    /** Drops the resting ball from (x, y) with no speed. */
    static void drop(GameScreen game, int x, int y) throws Exception {
        drop(game, x, y, 0, 0);
    }

    /** The same, with the given speed in pixels a second. */
    static void drop(GameScreen game, int x, int y, int velX, int velY) throws Exception {
        waitFor("the ball at rest and the hoop in", () -> game.phase == 0 && game.launchState == 0);
        game.ballX = (long) x << 16;
        game.ballY = (long) y << 16;
        game.velX = (long) velX << 16;
        game.velY = (long) velY << 16;
        game.phase = 2;
    }

    static Object canvasField(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return MainMidlet.sPanel == null ? null : f.get(MainMidlet.sPanel);
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) canvasField("menuScreen");
    }

    static GameScreen game() throws Exception {
        return (GameScreen) canvasField("gameScreen");
    }

    static String[] labels() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("labels");
        f.setAccessible(true);
        return (String[]) f.get(menu());
    }

    /** The menu mode on screen, 5 for the game, -1 for none. */
    static int mode() throws Exception {
        MenuScreen m = menu();
        return m != null ? m.mode : game() != null ? 5 : -1;
    }

    static void key(int code) {
        MainMidlet.sPanel.keyPressed(code);
        MainMidlet.sPanel.keyReleased(code);
    }

    static void action(int gameAction) {
        key(MainMidlet.sPanel.getKeyCode(gameAction));
    }

    /** Holds a game action for the given time. */
    static void hold(int gameAction, long ms) throws Exception {
        int code = MainMidlet.sPanel.getKeyCode(gameAction);
        MainMidlet.sPanel.keyPressed(code);
        Thread.sleep(ms);
        MainMidlet.sPanel.keyReleased(code);
    }

    static void press(int x, int y) {
        MainMidlet.sPanel.pointerPressed(x << 1, (y << 1) + 112);
    }

    static void drag(int x, int y) {
        MainMidlet.sPanel.pointerDragged(x << 1, (y << 1) + 112);
    }

    static void release(int x, int y) {
        MainMidlet.sPanel.pointerReleased(x << 1, (y << 1) + 112);
    }

    /** A touch held for a few frames, as a finger does. */
    static void tap(int x, int y) throws Exception {
        press(x, y);
        Thread.sleep(150);
        release(x, y);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (check.holds())
                return;
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /** The saved record: level, hiscore, slide level, best time count and times. */
    static int[] record() throws Exception {
        byte[] bytes = MainMidlet.ReadFile(MainMidlet.FILE_LEVEL);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int[] values = new int[bytes.length / 4];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        return values;
    }
}
