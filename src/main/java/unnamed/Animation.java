package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frame sequences cut from image strips. /name.ani holds numbers separated by white space ('#'
 * starts a comment): frameWidth frameHeight, optionally anchorX anchorY (the pixel of the frame
 * that is drawn at the given point; 0 0 by default), then three per sequence, "count first
 * cells": count frames that show the cells first to first + cells - 1 in turn. Cells are numbered
 * left to right through the strips, in the order of imageNames.
 */
public class Animation
{
    public static final class Seq
    {
        public int count;
        // The absolute number of the first frame, and the cells that the frames cycle through.
        int start, first, cells;
    }

    public Seq[] frames;
    public Effect owner;
    public int frameCount;
    public int frameWidth;
    int frameHeight;
    int anchorX, anchorY;
    Image[] images;

    public Animation(String name, String[] imageNames)
    {
        images = new Image[imageNames.length];

        for(int i = 0; i < images.length; i++)
            images[i] = Game.loadImage(imageNames[i], 0);

        int[] v = readNumbers(BattleCanvas.loadResource(Animation.class, "/" + name + ".ani"));

        // Without data every sequence index a caller may use gets one frame showing cell 0, cut
        // square from the first image.
        if(v == null || v.length < 5)
        {
            v = new int[2 + 16 * 3];
            v[0] = v[1] = images[0] != null ? images[0].getHeight() : 1;

            for(int i = 2; i < v.length; i += 3)
                v[i] = v[i + 2] = 1;
        }

        frameWidth = v[0];
        frameHeight = v[1];
        // Two numbers left over after the sequences are the anchor.
        int head = (v.length - 2) % 3 == 2 ? 4 : 2;

        if(head == 4)
        {
            anchorX = v[2];
            anchorY = v[3];
        }

        frames = new Seq[(v.length - head) / 3];

        for(int i = 0; i < frames.length; i++)
        {
            Seq seq = frames[i] = new Seq();
            seq.count = v[head + i * 3];
            seq.first = v[head + 1 + i * 3];
            seq.cells = v[head + 2 + i * 3] > 0 ? v[head + 2 + i * 3] : 1;
            seq.start = frameCount;
            frameCount += seq.count;
        }
    }

    /**
     * Draws the absolute frame (the sequences one after another) with its anchor at (x, y).
     */
    public void draw(Graphics g, int frame, int x, int y)
    {
        paint(g, frame, x, y, false);
    }

    final void paint(Graphics g, int frame, int x, int y, boolean mirror)
    {
        if(frames == null || images == null || frameCount == 0)
            return;

        frame %= frameCount;
        int i = 0;

        while(frame >= frames[i].start + frames[i].count)
            i++;

        int cell = frames[i].first + (frame - frames[i].start) % frames[i].cells;

        for(int k = 0; k < images.length; k++)
        {
            if(images[k] == null || images[k].getHeight() < frameHeight)
                continue;

            int n = images[k].getWidth() / frameWidth;

            if(cell < n)
            {
                g.drawRegion(images[k], cell * frameWidth, 0, frameWidth, frameHeight,
                        mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x - anchorX, y - anchorY,
                        Graphics.TOP | Graphics.LEFT);
                return;
            }

            cell -= n;
        }
    }

    /**
     * The numbers of the data file, at most 128 (42 sequences); null when there is no file.
     */
    private static int[] readNumbers(InputStream in)
    {
        if(in == null)
            return null;

        int[] v = new int[128];
        int n = 0;

        try
        {
            for(int c = in.read(); c >= 0; )
            {
                if(c >= '0' && c <= '9')
                {
                    for(v[n] = 0; c >= '0' && c <= '9'; c = in.read())
                        v[n] = v[n] * 10 + c - '0';

                    n++;
                }
                else if(c == '#')
                {
                    while(c >= 0 && c != '\n')
                        c = in.read();
                }
                else
                    c = in.read();
            }

            in.close();
        }
        catch(IOException e)
        {
            return null;
        }

        int[] result = new int[n];
        System.arraycopy(v, 0, result, 0, n);

        return result;
    }
}
