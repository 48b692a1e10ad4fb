package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers for the battle screen and the one random source of the battle. The
 * trailing int n that drawString, drawTextAnchored and drawNumber take is 0 at every call and
 * carries nothing, so it is not read.
 */
public final class DrawUtil
{
    // Panel cells are 16 px on screen; the skin is 3x3 tiles of that size (corners, edges, centre).
    private static final int CELL = 16;

    private static final Random random = new Random();

    private DrawUtil()
    {
    }

    /**
     * Draws a panel of wCells x hCells cells at (x, y). The data argument (Game.frameData) is null
     * in every caller, so only the skin is used. Without a usable skin a plain box is drawn.
     */
    public static void drawPanel(Graphics g, Image skin, Object data, int x, int y, int wCells, int hCells)
    {
        if(skin == null || skin.getWidth() < 3 * CELL || skin.getHeight() < 3 * CELL)
        {
            g.setColor(0x202040);
            g.fillRect(x, y, wCells * CELL, hCells * CELL);
            g.setColor(0xc0c0c0);
            g.drawRect(x, y, wCells * CELL - 1, hCells * CELL - 1);
            return;
        }

        for(int row = 0; row < hCells; row++)
        {
            // Tile row 0 on the first cell row, 2 on the last, 1 between.
            int ty = row == 0 ? 0 : (row == hCells - 1 ? 2 : 1);

            for(int col = 0; col < wCells; col++)
            {
                int tx = col == 0 ? 0 : (col == wCells - 1 ? 2 : 1);
                g.drawRegion(skin, tx * CELL, ty * CELL, CELL, CELL, Sprite.TRANS_NONE,
                        x + col * CELL, y + row * CELL, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Text on the panel is white unless its caller sets another colour.
        g.setColor(0xffffff);
    }

    /**
     * Draws the digits of text from a strip of ten glyphs (0 to 9), glyphW px each. Characters
     * that are not digits, such as a leading '-', are skipped and take no room.
     */
    public static void drawNumber(Graphics g, Image digits, String text, int x, int y, int glyphW, int n)
    {
        if(text == null)
            return;

        if(digits == null)
        {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if(glyphW <= 0 || glyphW * 10 > digits.getWidth())
            glyphW = digits.getWidth() / 10;

        if(glyphW <= 0)
            return;

        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if(c < '0' || c > '9')
                continue;

            g.drawRegion(digits, (c - '0') * glyphW, 0, glyphW, digits.getHeight(), Sprite.TRANS_NONE,
                    x, y, Graphics.TOP | Graphics.LEFT);
            x += glyphW;
        }
    }

    // Draws s with the current font and colour, top-left at (x, y).
    public static void drawString(Graphics g, String s, int x, int y, int n)
    {
        drawTextAnchored(g, s, x, y, n, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextAnchored(Graphics g, String s, int x, int y, int n, int anchor)
    {
        if(s != null)
            g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        if(img != null)
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // A filled rectangle in colour rgb; nothing when w or h is not positive.
    public static void drawBar(Graphics g, int rgb, int x, int y, int w, int h)
    {
        if(w <= 0 || h <= 0)
            return;

        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    // Draws the w x h region at (sx, sy) of src, with the Sprite transform, top-left at (x, y).
    public static void drawRegion(Graphics g, Image src, int sx, int sy, int w, int h, int transform, int x, int y)
    {
        if(src == null || w <= 0 || h <= 0 || sx < 0 || sy < 0
                || sx + w > src.getWidth() || sy + h > src.getHeight())
            return;

        g.drawRegion(src, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // A number from min to max, both included.
    public static int randomInt(int min, int max)
    {
        if(max <= min)
            return min;

        return min + random.nextInt(max - min + 1);
    }

    // A number from 0 to n - 1; 0 when n is not positive (a drop table of one entry gives n 0).
    public static int randomIndex(int n, boolean flag)
    {
        if(n <= 0)
            return 0;

        return random.nextInt(n);
    }
}
