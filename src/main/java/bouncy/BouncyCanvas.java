/*
 * A full-screen canvas that sends painting and key presses to either the game or the menu,
 * depending on BouncyMIDlet.inGame, and holds a static sound system built on Player objects. The
 * constructor records the screen size, centres a 176x208 view and loads eight MIDI players when
 * soundOn is true. A sound is queued by selectSound into pendingSound and started only when
 * playPending runs, which first stops every player. While the star loop in slot 7 is current, it
 * blocks new sounds and vibration. The sound methods index sounds directly, so loadSounds has to
 * run before them.
 */
package bouncy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class BouncyCanvas extends Canvas
{
    private BouncyMIDlet midlet = null;
    public static final boolean debugFlag = false;
    public static final boolean enabledFlag = true;
    public static final boolean soundFlag = true;
    /**
     * Holds the volume control of the player most recently started, and is reassigned on each
     * playSound call.
     */
    private static VolumeControl volumeControl;
    private static Display display;
    public static final String keysGroupOne = "1,4,7";
    public static final String keysGroupTwo = "3,6,9";
    public static final int backgroundColor = 0x99BBFF;
    public static final int maxPoints = 14934;
    /**
     * Each sound method returns at once when this is false, and the constructor loads sounds only
     * when it is true.
     */
    static boolean soundOn = true;
    /**
     * Slots 0 to 7 are filled in loadSounds, and a slot stays null when its player could not be
     * created.
     */
    static Player sounds[];
    /**
     * Set by playPending to the player it started, and cleared by stopSound when that player is
     * stopped.
     */
    static Player currentSound;
    /**
     * Queued by selectSound and consumed (set back to null) by playPending.
     */
    static Player pendingSound;
    static Thread soundThread;
    static final byte ACTION_NONE = 0;
    static final byte ACTION_LEFT = 1;
    static final byte ACTION_UP = 2;
    static final byte ACTION_RIGHT = 3;
    static final byte ACTION_DOWN = 4;
    static final byte ACTION_FIRE = 5;
    static final byte ACTION_A = 6;
    static final byte ACTION_B = 7;

    public BouncyCanvas(BouncyMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        display = Display.getDisplay(midlet);
        BouncyMIDlet.screenWidth = getWidth();
        BouncyMIDlet.screenHeight = getHeight();
        BouncyMIDlet.viewWidth = 176;
        BouncyMIDlet.viewHeight = 208;
        // centre the fixed-size view horizontally
        BouncyMIDlet.viewOffsetX = BouncyMIDlet.screenWidth - BouncyMIDlet.viewWidth >> 1;
        BouncyMIDlet.viewOffsetY = 0;
        BouncyMIDlet.contentOffsetY = BouncyMIDlet.viewOffsetY;
        BouncyMIDlet.lowerPanelY = BouncyMIDlet.viewOffsetY + 117;
        if(soundOn)
            loadSounds();
    }

    public static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Exception e1)
        {
            return null;
        }
    }

    /**
     * Specific raw codes are checked first, then keys 7 and 9, then the game action, and for keys
     * with no game action the numeric key itself. A key with no match yields -1. For example,
     * KEY_NUM4 gives 4 whether the device maps it to LEFT or to nothing.
     */
    public static int mapKeyToAction(int keyCode, int gameAction)
    {
        if(keyCode == -20 || keyCode == 21)
            return 1;
        if(keyCode == -21 || keyCode == 22)
            return 0;
        if(keyCode == KEY_NUM7)
            return 4;
        if(keyCode == KEY_NUM9)
            return 5;
        switch(gameAction)
        {
        case UP:
            return 2;

        case DOWN:
            return 3;

        case GAME_A:
            return 4;

        case RIGHT:
            return 5;

        case LEFT:
            return 4;

        case GAME_B:
            return 5;

        case FIRE:
            return 0;

        // A game action of 0 means the device assigns none to this key; a number key not listed
        // here falls through to -1.
        case 0:
            switch(keyCode)
            {
            case KEY_NUM2:
                return 2;

            case KEY_NUM4:
                return 4;

            case KEY_NUM7:
                return 4;

            case KEY_NUM8:
                return 3;

            case KEY_NUM6:
                return 5;

            case KEY_NUM5:
                return 0;

            case KEY_NUM9:
                return 5;

            case KEY_NUM1:
                return 4;

            case KEY_NUM3:
                return 5;
            }
            // fall through

        default:
            return -1;
        }
    }

    public void hideNotify()
    {
        BouncyMIDlet.pauseGame();
    }

    public void showNotify()
    {
        BouncyMIDlet.canvasVisible = true;
    }

    /**
     * Chooses the game or the menu renderer from the same flag that keyPressed uses, and sets the
     * menu font before the menu is drawn.
     */
    protected synchronized void paint(Graphics g)
    {
        if(BouncyMIDlet.inGame)
            midlet.paintGame(g);
        else
        {
            g.setFont(BouncyMIDlet.font);
            BouncyMIDlet.paintMenu(g);
        }
    }

    /**
     * Presses are translated into action codes before dispatch, while keyReleased passes on the
     * raw key code.
     */
    protected void keyPressed(int keyCode)
    {
        keyCode = mapKeyToAction(keyCode, getGameAction(keyCode));
        if(BouncyMIDlet.inGame)
            BouncyMIDlet.gameKeyPressed(keyCode);
        else
            midlet.menuKeyPressed(keyCode);
    }

    /**
     * Releases reach only the game; the menu never sees them.
     */
    protected void keyReleased(int keyCode)
    {
        if(BouncyMIDlet.inGame)
            BouncyMIDlet.gameKeyReleased(keyCode);
    }

    protected static void vibrate()
    {
        try
        {
            // no vibration while the star loop is playing
            if(currentSound == sounds[7])
                return;
            // Display.vibrate returns false when the device cannot vibrate, and that turns
            // vibration off for the rest of the session.
            if(!display.vibrate(300))
                BouncyMIDlet.vibrationEnabled = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BouncyMIDlet.vibrationEnabled = false;
        }
    }

    /**
     * Returns null for a null stream; otherwise reads 512-byte chunks until read reports -1, and
     * ignores failures while closing.
     */
    static byte[] readStream(InputStream stream)
        throws Exception
    {
        byte buffer[] = new byte[512];
        if(stream == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(stream);
        int bytesread = 0;
        while((bytesread = in.read(buffer, 0, buffer.length)) != -1) 
            out.write(buffer, 0, bytesread);
        byte ba[] = out.toByteArray();
        try
        {
            out.close();
            in.close();
        }
        catch(IOException ie) { }
        return ba;
    }

    static byte[] readResource(String filename)
        throws Exception
    {
        // Looks the resource up through the class of the sounds array, so the array must already
        // exist and the paths are absolute with a leading slash.
        InputStream is = sounds.getClass().getResourceAsStream(filename);
        // A missing resource only logs a warning here; the null then passes on to readStream.
        if(is == null)
            System.err.println("WARNING:" + filename + " is null");
        return readStream(is);
    }

    /**
     * Picks the MIDI MIME type by file suffix (WAV otherwise) and realizes the player at once; any
     * failure is logged and the method returns null.
     */
    static Player createSound(String f)
    {
        Player p = null;
        try
        {
            String mimetype = "audio/x-wav";
            if(f.endsWith("mid"))
                mimetype = "audio/midi";
            p = Manager.createPlayer(openSoundStream(f), mimetype);
            p.realize();
        }
        catch(Exception e)
        {
            System.out.println("init error:" + f);
            System.out.println("error:" + e);
            e.printStackTrace();
        }
        if(p == null)
            System.err.println("null:" + f);
        return p;
    }

    /**
     * Buffers the whole resource in memory; any exception while reading makes this return null.
     */
    static DataInputStream openSoundStream(String res)
    {
        try
        {
            return new DataInputStream(new ByteArrayInputStream(readResource(res)));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    static void loadSounds()
    {
        try
        {
            // The array is assigned before any createSound call because readResource reaches the
            // resource loader through it.
            sounds = new Player[8];
            sounds[0] = createSound("/sfx/bouncy_apple_pick_up.mid");
            sounds[1] = createSound("/sfx/bouncy_explosion.mid");
            sounds[2] = createSound("/sfx/bouncy_game_over.mid");
            sounds[3] = createSound("/sfx/bouncy_high_score.mid");
            sounds[4] = createSound("/sfx/bouncy_pick_up_coin.mid");
            sounds[5] = createSound("/sfx/bouncy_power_down.mid");
            sounds[6] = createSound("/sfx/bouncy_power_down_ice.mid");
            sounds[7] = createSound("/sfx/bouncy_star_loop.mid");
            // The star loop repeats 20 times. If its player is null this throws, and the catch
            // below logs it while the earlier slots stay filled.
            sounds[7].setLoopCount(20);
        }
        catch(Exception ex)
        {
            System.out.println("loading:" + ex.getMessage());
        }
    }

    /**
     * Only queues the player. A second call before playPending replaces the first, and a null slot
     * leaves the earlier choice in place.
     */
    static void selectSound(int soundID, boolean wait)
    {
        if(!soundOn)
            return;
        Player p = sounds[soundID];
        if(p != null)
            pendingSound = p;
    }

    /**
     * A failed prefetch is ignored and start is still tried; the level is set to 70 on the 0 to
     * 100 scale.
     */
    static void playSound(Player p)
    {
        if(!soundOn)
            return;
        if(p == null)
            return;
        try
        {
            p.prefetch();
        }
        catch(Exception e) { }
        try
        {
            volumeControl = (VolumeControl)p.getControl("VolumeControl");
            if(volumeControl != null)
                volumeControl.setLevel(70);
            p.start();
        }
        catch(Exception e) { }
    }

    /**
     * While the star loop is current, the pending sound is dropped, not delayed. A coin picked up
     * during the loop stays silent, and otherwise every player is stopped first, so only one sound
     * plays at a time.
     */
    static void playPending()
    {
        if(!soundOn)
            return;
        if(pendingSound != null)
        {
            // the star loop is not interrupted by other sounds
            if(currentSound != sounds[7])
            {
                stopAllSounds();
                playSound(pendingSound);
                currentSound = pendingSound;
            }
            pendingSound = null;
        }
    }

    /**
     * Stop and deallocate run in separate try blocks, so the player is released even when stop
     * throws.
     */
    static void stopSound(Player p)
    {
        if(!soundOn)
            return;
        if(p == null)
            return;
        try
        {
            p.stop();
        }
        catch(Exception ex)
        {
            System.out.println("error in method sound_stop(Player p)");
            ex.printStackTrace();
        }
        try
        {
            p.deallocate();
        }
        catch(Exception ex2)
        {
            System.out.println("error in method sound_stop(Player p)");
            ex2.printStackTrace();
        }
        if(currentSound == p)
            currentSound = null;
    }

    /**
     * Each non-null slot goes through stopSound, which also clears currentSound when it matches.
     */
    static void stopAllSounds()
    {
        if(!soundOn)
            return;
        for(int i = 0; i < sounds.length; i++)
            if(sounds[i] != null)
                stopSound(sounds[i]);

    }
}
