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

    static int cultivationScale = 1, expScale = 1, goldScale = 1;

    static void play(byte id)
    {
        if(Game.app == null || id < 0 || id >= SOUNDS.length)
            return;

        SOUNDS[id].playSound(Display.getDisplay(Game.app));
    }

    /** The cultivation multiplier. */
    static int getCultivationScale()
    {
        return cultivationScale;
    }

    /** The experience multiplier. */
    static int getExpScale()
    {
        return expScale;
    }

    /** The gold multiplier. */
    static int getGoldScale()
    {
        return goldScale;
    }
}
