package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aimThrowBounceScoreAndTheClockRuns() throws Exception {
        toMainMenu(3, 1);
        GameScreen game = play();
        long clock = game.timeLeft;

        long angle = game.angle;
        hold(Canvas.LEFT, 100);
        assertTrue(game.angle > angle);
        angle = game.angle;
        hold(Canvas.RIGHT, 50);
        assertTrue(game.angle < angle);
        long power = game.power;
        hold(Canvas.UP, 100);
        assertTrue(game.power < power);
        power = game.power;
        hold(Canvas.DOWN, 50);
        assertTrue(game.power > power);

        // A drag 10 px left and down turns the aim left and weakens the throw.
        angle = game.angle;
        power = game.power;
        press(40, 100);
        drag(30, 110);
        Thread.sleep(100);
        release(30, 110);
        assertEquals(angle + (10 << 14), game.angle);
        assertEquals(power + (10 << 13), game.power);
        Thread.sleep(450);

        // Far right at full power, away from the hoop: the ball flies right, bounces off the
        // wall, then off the floor.
        hold(Canvas.RIGHT, 400);
        hold(Canvas.UP, 400);
        action(Canvas.FIRE);
        waitFor("the flight to the right", () -> game.velX > 0);
        waitFor("the wall", () -> game.velX < 0 && game.ballX >> 16 > GameScreen.maxX - 10);
        waitFor("the fall", () -> game.velY > 0);
        waitFor("the floor", () -> game.velY < 0 || game.phase == 0);

        // A tap on the ball throws it too.
        waitFor("the ball at rest", () -> game.phase == 0);
        tap((int) (game.ballX >> 16), (int) (game.ballY >> 16));
        waitFor("the throw", () -> game.phase == 2);

        // Skimming the floor, the ball keeps nearly all of its speed.
        drop(game, GameScreen.screenWidth / 2, GameScreen.floorY + 1, 60, 5);
        waitFor("the skim", () -> game.velY < 0);
        assertTrue(game.velX > 54 << 16);

        // Dropped just right of the rim's far bumper, the ball is pushed right.
        drop(game, (int) (game.bumperPos[2][0] >> 16) + 3, game.hoopY - 30);
        waitFor("the bumper", () -> game.velX > 0);
        assertTrue(game.ballY >> 16 < GameScreen.floorY);

        // Throws above may have scored already: the hoop moves on each basket.
        int side = game.side;
        int baskets = game.basketsLeft;
        drop(game, game.rimCenterX, game.hoopY - 30);
        waitFor("the basket", () -> game.launchState == 2);
        waitFor("the hoop on the other side", () -> game.side != side && game.launchState == 0);
        assertEquals(baskets - 1, game.basketsLeft);
        assertTrue(game.timeLeft < clock);
    }
}
