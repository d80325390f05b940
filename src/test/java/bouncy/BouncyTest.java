/*
 * Boots the MIDlet in a headless MicroEmulator, waits until its canvas is shown, and then stops
 * the game loop so each test calls step itself. Tests drive the game through canvas key events and
 * check the static fields of BouncyMIDlet and BouncyCanvas. Before each test, menu and sound state
 * are reset, since the statics outlive each test.
 */
package bouncy;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator, as the phone would, and drives it through its canvas. */
public class BouncyTest
{
    static BouncyMIDlet midlet;
    static BouncyCanvas canvas;

    @BeforeClass
    public static void startInHost() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        // The MIDlet is loaded through the system class loader, which also loads this test, so
        // both see one set of static fields.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "bouncy.BouncyMIDlet"});
        // Polls up to 100 times at 100 ms, about ten seconds, for the MIDlet to display a
        // BouncyCanvas.
        for(int i = 0; i < 100 && canvas == null; i++)
        {
            Thread.sleep(100);
            midlet = (BouncyMIDlet)MIDletBridge.getCurrentMIDlet();
            if(midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BouncyCanvas)
                canvas = (BouncyCanvas)Display.getDisplay(midlet).getCurrent();
        }
        // the loop runs; the tests then stop it and take the steps themselves
        assertTrue(midlet.loopThread.isAlive());
        // Stopping and joining the loop keeps a background step from racing the tests.
        midlet.running = false;
        midlet.loopThread.join();
    }

    @Before
    public void backToMenu()
    {
        BouncyMIDlet.inGame = false;
        BouncyMIDlet.gamePaused = false;
        BouncyMIDlet.menuIndex = 0;
        // Clearing both sounds lets each sound assertion see only what this test queued or played.
        BouncyCanvas.pendingSound = null;
        BouncyCanvas.currentSound = null;
    }

    static int paintedPixel(int x, int y)
    {
        Image image = Image.createImage(BouncyMIDlet.screenWidth, BouncyMIDlet.screenHeight);
        canvas.paint(image.getGraphics());
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    static void placeItemOnBall(int kind)
    {
        BouncyMIDlet.itemKind = kind;
        // The item sits on the ball, so the overlap test in step catches it at once, before any
        // move.
        BouncyMIDlet.itemX = BouncyMIDlet.ballX;
        BouncyMIDlet.itemY = BouncyMIDlet.ballY;
        BouncyMIDlet.step();
    }

    @Test
    public void startShowsTheMenuOnTheFullScreenCanvas()
    {
        // 220 is the height of the emulated screen, so the canvas covers the full screen.
        assertEquals(220, canvas.getHeight());
        for(int i = 0; i < 8; i++)
            assertNotNull(BouncyCanvas.sounds[i]);
        Thread loop = midlet.loopThread;
        // A second startApp must reuse both the canvas and the loop thread.
        midlet.startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertSame(loop, midlet.loopThread);
        assertEquals(BouncyCanvas.backgroundColor, paintedPixel(1, 1));
    }

    @Test
    public void menuMovesTheMarkAndChooses()
    {
        // KEY_NUM8 moves the mark to Sound, and each KEY_NUM5 then toggles sound.
        canvas.keyPressed(Canvas.KEY_NUM8);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertFalse(BouncyCanvas.soundOn);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(BouncyCanvas.soundOn);
        // This key leaves the mark on 1 and starts nothing; KEY_NUM2 returns to Play.
        canvas.keyPressed(Canvas.KEY_NUM4);
        assertEquals(1, BouncyMIDlet.menuIndex);
        assertFalse(BouncyMIDlet.inGame);
        canvas.keyPressed(Canvas.KEY_NUM2);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(BouncyMIDlet.inGame);
        assertEquals(3, BouncyMIDlet.lives);
    }

    @Test
    public void pauseKeepsTheGameForContinue()
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        BouncyMIDlet.score = 30;
        // hiding the canvas pauses the game, and Continue keeps the score of 30.
        canvas.hideNotify();
        assertFalse(BouncyMIDlet.inGame);
        assertFalse(BouncyMIDlet.canvasVisible);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(BouncyMIDlet.inGame);
        assertEquals(30, BouncyMIDlet.score);
        // Key -20 maps to action 1, which pauses a running game.
        canvas.keyPressed(-20);
        assertFalse(BouncyMIDlet.inGame);
    }

    @Test
    public void keysMapToTheGameCodes()
    {
        assertEquals(2, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM2, 0));
        assertEquals(3, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM8, 0));
        assertEquals(4, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM1, 0));
        assertEquals(5, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM6, 0));
        assertEquals(0, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM5, 0));
        assertEquals(2, BouncyCanvas.mapKeyToAction(-1, Canvas.UP));
        assertEquals(4, BouncyCanvas.mapKeyToAction(-3, Canvas.GAME_A));
        assertEquals(5, BouncyCanvas.mapKeyToAction(-4, Canvas.RIGHT));
        assertEquals(0, BouncyCanvas.mapKeyToAction(-5, Canvas.FIRE));
        // A number key wins over the game action sent with it.
        assertEquals(4, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM7, Canvas.RIGHT));
        assertEquals(1, BouncyCanvas.mapKeyToAction(-20, 0));
        assertEquals(0, BouncyCanvas.mapKeyToAction(22, 0));
        // -1 marks a key with no action.
        assertEquals(-1, BouncyCanvas.mapKeyToAction(Canvas.KEY_NUM0, 0));
        assertEquals(-1, BouncyCanvas.mapKeyToAction(-9, Canvas.GAME_C));
    }

    @Test
    public void imagesLoadAndMissingOnesAreNull()
    {
        assertEquals(1, BouncyCanvas.loadImage("/bouncy/dot.png").getWidth());
        assertNull(BouncyCanvas.loadImage("/bouncy/missing.png"));
    }

    @Test
    public void steeringMovesTheBallUntilReleaseAndNotOnIce()
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        int x = BouncyMIDlet.ballX;
        canvas.keyPressed(Canvas.KEY_NUM4);
        BouncyMIDlet.step();
        assertEquals(x - BouncyMIDlet.BALL_STEP, BouncyMIDlet.ballX);
        canvas.keyReleased(Canvas.KEY_NUM4);
        BouncyMIDlet.step();
        assertEquals(x - BouncyMIDlet.BALL_STEP, BouncyMIDlet.ballX);
        // Catching ice sets the counter in that same step, so the later KEY_NUM6 press cannot move
        // the ball.
        placeItemOnBall(BouncyMIDlet.ITEM_ICE);
        assertSame(BouncyCanvas.sounds[6], BouncyCanvas.pendingSound);
        canvas.keyPressed(Canvas.KEY_NUM6);
        BouncyMIDlet.step();
        assertEquals(x - BouncyMIDlet.BALL_STEP, BouncyMIDlet.ballX);
    }

    @Test
    public void applesAndCoinsScoreUpToMaxPoints()
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        placeItemOnBall(BouncyMIDlet.ITEM_APPLE);
        assertEquals(10, BouncyMIDlet.score);
        assertSame(BouncyCanvas.sounds[0], BouncyCanvas.pendingSound);
        placeItemOnBall(BouncyMIDlet.ITEM_COIN);
        assertEquals(60, BouncyMIDlet.score);
        assertSame(BouncyCanvas.sounds[4], BouncyCanvas.pendingSound);
        // Five points below the cap, a 50-point coin lands exactly on maxPoints.
        BouncyMIDlet.score = BouncyCanvas.maxPoints - 5;
        placeItemOnBall(BouncyMIDlet.ITEM_COIN);
        assertEquals(BouncyCanvas.maxPoints, BouncyMIDlet.score);
        assertEquals(BouncyCanvas.backgroundColor, paintedPixel(BouncyMIDlet.viewOffsetX, BouncyMIDlet.viewHeight - 1));
    }

    @Test
    public void bombCostsALifeUnlessTheStarLoopPlays()
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        placeItemOnBall(BouncyMIDlet.ITEM_BOMB);
        assertEquals(2, BouncyMIDlet.lives);
        assertSame(BouncyCanvas.sounds[1], BouncyCanvas.pendingSound);
        // During the star, a bomb leaves lives at 2 and star sound 7 keeps playing.
        placeItemOnBall(BouncyMIDlet.ITEM_STAR);
        BouncyCanvas.playPending();
        placeItemOnBall(BouncyMIDlet.ITEM_BOMB);
        BouncyCanvas.playPending();
        assertEquals(2, BouncyMIDlet.lives);
        assertSame(BouncyCanvas.sounds[7], BouncyCanvas.currentSound);
        // With one step left, this step ends the star: its sound stops and sound 5 is queued.
        BouncyMIDlet.starSteps = 1;
        BouncyMIDlet.step();
        assertNull(BouncyCanvas.currentSound);
        assertSame(BouncyCanvas.sounds[5], BouncyCanvas.pendingSound);
    }

    @Test
    public void lastLifeEndsWithHighScoreOrGameOver()
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Beating the best score on the last life queues sound 3 and records the new best.
        BouncyMIDlet.score = BouncyMIDlet.bestScore + 10;
        BouncyMIDlet.lives = 1;
        placeItemOnBall(BouncyMIDlet.ITEM_BOMB);
        assertFalse(BouncyMIDlet.inGame);
        assertEquals(BouncyMIDlet.score, BouncyMIDlet.bestScore);
        assertSame(BouncyCanvas.sounds[3], BouncyCanvas.pendingSound);
        // After endGame, Play starts a new game with 3 lives, so lives is set to 1 again. The
        // score of 0 cannot beat the best, so sound 2 is queued.
        canvas.keyPressed(Canvas.KEY_NUM5);
        BouncyMIDlet.lives = 1;
        placeItemOnBall(BouncyMIDlet.ITEM_BOMB);
        assertFalse(BouncyMIDlet.inGame);
        assertSame(BouncyCanvas.sounds[2], BouncyCanvas.pendingSound);
    }
}
