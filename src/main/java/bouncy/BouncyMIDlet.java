/*
 * Runs a catch-the-falling-item game on a phone canvas. On the first start a background thread is
 * created; while a game is on it calls step, then plays any queued sound and repaints, sleeping 50
 * ms between passes. Game and menu state sit in static fields shared with BouncyCanvas.
 * menuKeyPressed and gameKeyPressed take key action codes, and paintMenu and paintGame draw the
 * two screens. newGame must run before step, which reads the ball and item it sets. endGame and
 * pauseGame both return to the menu, but only a pause lets Continue resume the same game.
 */
package bouncy;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class BouncyMIDlet extends MIDlet implements Runnable
{
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static int viewHeight;
    static int viewOffsetX;
    static int viewOffsetY;
    static int contentOffsetY;
    static int lowerPanelY;
    static boolean canvasVisible;
    static boolean inGame;
    static boolean vibrationEnabled = true;
    static Font font;
    static final int BALL_SIZE = 12;
    static final int BALL_STEP = 4;
    static final int BOUNCE_SPEED = 14;
    static final int ITEM_SIZE = 12;
    static final int ITEM_SPEED = 3;
    // 100 steps of the loop, about five seconds
    static final int POWER_STEPS = 100;
    static final int ITEM_APPLE = 0;
    static final int ITEM_COIN = 1;
    static final int ITEM_BOMB = 2;
    static final int ITEM_STAR = 3;
    static final int ITEM_ICE = 4;
    /**
     * Indexed by item kind, this gives the sound index passed to selectSound. Its length, five, is
     * also the number of kinds newItem draws from.
     */
    static final int itemSounds[] = {0, 4, 1, 7, 6};
    static final int itemColors[] = {0xDD0000, 0xFFCC00, 0x000000, 0xFFFFFF, 0x00DDDD};
    /**
     * Only apple and coin score, so catchItem reads this only for kinds up to ITEM_COIN.
     */
    static final int itemPoints[] = {10, 50};
    static Random random = new Random();
    static boolean gamePaused;
    static int menuIndex;
    static int bestScore;
    static int score;
    static int lives;
    static int ballX;
    static int ballY;
    static int ballSpeedY;
    /**
     * Takes -1, 0 or 1, and step multiplies it by BALL_STEP.
     */
    static int steer;
    static int itemKind;
    static int itemX;
    static int itemY;
    /**
     * Loop steps left of the star power and the ice power; zero means the power is off.
     */
    static int starSteps;
    static int iceSteps;
    BouncyCanvas canvas;
    Thread loopThread;
    /**
     * Cleared outside the loop thread, as destroyApp and the test do, so volatile makes the loop
     * see the change.
     */
    volatile boolean running;

    protected void startApp()
    {
        // Only the first call builds the canvas and thread. A later call after pauseApp just shows
        // the canvas again, so one loop thread ever runs.
        if(canvas == null)
        {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            canvas = new BouncyCanvas(this);
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        BouncyCanvas.stopAllSounds();
    }

    public void run()
    {
        while(running)
        {
            // step runs holding the canvas monitor, while sound and repaint run outside it.
            // Repaint continues out of a game, so the menu keeps being drawn.
            synchronized(canvas)
            {
                if(inGame)
                    step();
            }
            BouncyCanvas.playPending();
            canvas.repaint();
            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException e) { }
        }
    }

    static void pauseGame()
    {
        canvasVisible = false;
        BouncyCanvas.stopAllSounds();
        // Only a running game becomes paused. steer is cleared so a key held at the pause does not
        // move the ball after Continue.
        if(inGame)
        {
            inGame = false;
            gamePaused = true;
            steer = 0;
            menuIndex = 0;
        }
    }

    static void paintMenu(Graphics g)
    {
        g.setColor(BouncyCanvas.backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String items[] = {gamePaused ? "Continue" : "Play", BouncyCanvas.soundOn ? "Sound on" : "Sound off", "Exit"};
        int lineHeight = font.getHeight() + 4;
        for(int i = 0; i < items.length; i++)
        {
            // Rows start at lowerPanelY, each one font height plus 4 tall, and the Best line sits
            // below all three.
            int y = lowerPanelY + i * lineHeight;
            if(i == menuIndex)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(viewOffsetX + 32, y, viewWidth - 64, lineHeight);
            }
            g.setColor(0x000000);
            g.drawString(items[i], screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("Best " + bestScore, screenWidth / 2, lowerPanelY + 3 * lineHeight + 4, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("Bouncy", screenWidth / 2, lowerPanelY / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    void menuKeyPressed(int action)
    {
        // Action 2 moves up: adding 2 mod 3 steps back with wraparound, so 0 becomes 2. Action 3
        // moves down, so 2 becomes 0.
        if(action == 2)
            menuIndex = (menuIndex + 2) % 3;
        else if(action == 3)
            menuIndex = (menuIndex + 1) % 3;
        else if(action == 0 || action == 1)
            chooseMenuItem();
    }

    void chooseMenuItem()
    {
        if(menuIndex == 0)
        {
            // A paused game keeps its state for Continue; otherwise a fresh game starts.
            if(!gamePaused)
                newGame();
            gamePaused = false;
            inGame = true;
        }
        else if(menuIndex == 1)
        {
            // stopAllSounds does nothing once sound is off, so it comes first
            BouncyCanvas.stopAllSounds();
            BouncyCanvas.soundOn = !BouncyCanvas.soundOn;
        }
        else
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    static void newGame()
    {
        score = 0;
        lives = 3;
        steer = 0;
        starSteps = 0;
        iceSteps = 0;
        // The ball starts centred on the floor, already moving up.
        ballX = (viewWidth - BALL_SIZE) / 2;
        ballY = viewHeight - BALL_SIZE;
        ballSpeedY = -BOUNCE_SPEED;
        newItem();
    }

    static void newItem()
    {
        itemKind = random.nextInt(itemSounds.length);
        // x is a whole column of ITEM_SIZE; a viewWidth of 176 gives 14 columns, x from 0 to 156.
        // Below 12, nextInt(0) throws IllegalArgumentException.
        itemX = random.nextInt(viewWidth / ITEM_SIZE) * ITEM_SIZE;
        itemY = -ITEM_SIZE;
    }

    /** One step of the game loop: the catch of a touching item, then the moves and the timers. */
    static void step()
    {
        // Rectangle overlap of ball and item, tested before anything moves.
        if(ballX < itemX + ITEM_SIZE && itemX < ballX + BALL_SIZE && ballY < itemY + ITEM_SIZE && itemY < ballY + BALL_SIZE)
            catchItem();
        // While ice lasts, steering is ignored and only the counter runs down; otherwise x stays
        // within 0 to viewWidth - BALL_SIZE.
        if(iceSteps > 0)
            iceSteps--;
        else
            ballX = Math.max(0, Math.min(viewWidth - BALL_SIZE, ballX + steer * BALL_STEP));
        // Speed grows by one before it is added. From -14 the ball rises 13, 12, and so on down to
        // 1, a 91 px peak, then falls until the floor resets the speed.
        ballY += ++ballSpeedY;
        if(ballY >= viewHeight - BALL_SIZE)
        {
            ballY = viewHeight - BALL_SIZE;
            ballSpeedY = -BOUNCE_SPEED;
        }
        itemY += ITEM_SPEED;
        if(itemY >= viewHeight)
            newItem();
        // The counter is decremented only while the star is active. On reaching zero, star sound 7
        // stops and sound 5 is queued.
        if(starSteps > 0 && --starSteps == 0)
        {
            BouncyCanvas.stopSound(BouncyCanvas.sounds[7]);
            BouncyCanvas.selectSound(5, false);
        }
    }

    static void catchItem()
    {
        BouncyCanvas.selectSound(itemSounds[itemKind], false);
        // Scores are capped at maxPoints.
        if(itemKind <= ITEM_COIN)
            score = Math.min(score + itemPoints[itemKind], BouncyCanvas.maxPoints);
        else if(itemKind == ITEM_BOMB)
        {
            if(vibrationEnabled)
                BouncyCanvas.vibrate();
            // --lives is evaluated only when no star is active, so a star makes bombs cost
            // nothing, though vibration still happens.
            if(starSteps == 0 && --lives == 0)
                endGame();
        }
        else if(itemKind == ITEM_STAR)
            starSteps = POWER_STEPS;
        else
            iceSteps = POWER_STEPS;
        // A new item replaces the caught one so it cannot be caught again on the next step.
        newItem();
    }

    static void endGame()
    {
        if(score > bestScore)
        {
            bestScore = score;
            BouncyCanvas.selectSound(3, false);
        }
        else
            BouncyCanvas.selectSound(2, false);
        // gamePaused stays false, so Play on the menu starts a new game.
        inGame = false;
        menuIndex = 0;
    }

    void paintGame(Graphics g)
    {
        int x = viewOffsetX;
        int y = contentOffsetY;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The clip cuts an item still above the view at its top edge. It is reset before the text
        // is drawn.
        g.setClip(x, y, viewWidth, viewHeight);
        g.setColor(BouncyCanvas.backgroundColor);
        g.fillRect(x, y, viewWidth, viewHeight);
        g.setColor(itemColors[itemKind]);
        if(itemKind == ITEM_STAR)
            g.fillTriangle(x + itemX + ITEM_SIZE / 2, y + itemY, x + itemX, y + itemY + ITEM_SIZE, x + itemX + ITEM_SIZE, y + itemY + ITEM_SIZE);
        else if(itemKind == ITEM_ICE)
            g.fillRect(x + itemX, y + itemY, ITEM_SIZE, ITEM_SIZE);
        else
            g.fillArc(x + itemX, y + itemY, ITEM_SIZE, ITEM_SIZE, 0, 360);
        g.setColor(starSteps > 0 ? 0xFFFF00 : 0x2222AA);
        g.fillArc(x + ballX, y + ballY, BALL_SIZE, BALL_SIZE, 0, 360);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString("Score " + score, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lives " + lives, x + viewWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    static void gameKeyPressed(int action)
    {
        if(action == 4)
            steer = -1;
        else if(action == 5)
            steer = 1;
        else if(action == 1)
            pauseGame();
    }

    static void gameKeyReleased(int keyCode)
    {
        // Any release stops steering, whatever key it was.
        steer = 0;
    }
}
