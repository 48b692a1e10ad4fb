package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Sounds are MIDP's own alert sounds; the reward multipliers come from settings.txt.
 */
public final class SoundPlayer
{
    // Sound id -> alert sound.
    private static final AlertType[] SOUNDS = { AlertType.INFO, AlertType.CONFIRMATION,
        AlertType.WARNING, AlertType.ALARM, AlertType.ERROR };

    static int scaleA = 1, scaleB = 1, scaleC = 1;

    static void play(byte id)
    {
        if(Game.app == null || id < 0 || id >= SOUNDS.length)
            return;

        SOUNDS[id].playSound(Display.getDisplay(Game.app));
    }

    /** The cultivation multiplier. */
    static int getScaleA()
    {
        return scaleA;
    }

    /** The experience multiplier. */
    static int getScaleB()
    {
        return scaleB;
    }

    /** The gold multiplier. */
    static int getScaleC()
    {
        return scaleC;
    }
}
