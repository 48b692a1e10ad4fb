package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle's entry transition (state 25): the offscreen image of the first frame opens from
 * the middle line over black, and once it is fully shown the battle moves to state 0.
 */
public final class Hud
{
    private static final int STEPS = 16;

    private Image image;
    private int step;

    public Hud(Image offscreen)
    {
        image = offscreen;
    }

    /**
     * Shows the image at (x, y), opened n steps further than on the previous call.
     */
    public void draw(Graphics g, int x, int y, int n)
    {
        int w = image.getWidth();
        int h = image.getHeight();

        step += n;

        if(step > STEPS)
            step = STEPS;

        int band = h * step / STEPS;

        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setClip(x, y + (h - band) / 2, w, band);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, w, h);

        if(step == STEPS)
            BattleCanvas.state = 0;
    }
}
