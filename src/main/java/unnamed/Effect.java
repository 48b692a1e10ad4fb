package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite played from an Animation and drawn with its bottom centre on the given point. A unit
 * (Character) picks its sequence with animIndex and Character.advanceFrame steps it. A one-shot
 * effect picks its sequence with type and steps itself in render; frameIndex = 0 rewinds it.
 */
public class Effect
{
    public int type;
    public boolean visible;
    public int posX, posY;
    public Animation animation;
    public int animIndex;
    public int frameIndex;
    public int delayCounter;
    public boolean finished;
    public String icon;
    /** The y last drawn at, so BattleCanvas.drawSprites draws lower sprites later. */
    public int depth;
    public String name;
    public boolean dying;

    private int facing = 1;

    /**
     * A unit of the given character id. All units share the sequences of "unit" and differ only
     * in their sheet.
     */
    public Effect(int type)
    {
        this.type = type;
        visible = true;
        animation = Game.loadAnimation("unit", new String[] { Character.icons[type] }, false);
        animation.owner = this;
    }

    /**
     * A one-shot effect; imageNames is a comma list of the strips that the sequences cut from.
     */
    public Effect(String animName, String imageNames)
    {
        String[] names = Tools.split(imageNames, ',');

        visible = true;
        animation = Game.loadAnimation(animName, names, false);
        animation.owner = this;
    }

    public void setText(String title, String subtitle)
    {
        name = title;
    }

    /**
     * Mirrors the sprite when dir is negative. The sheets face right, towards the party.
     */
    public void setFacing(int dir)
    {
        facing = dir;
    }

    /** Half the frame width: the distance from the sprite's centre to its side. */
    public int getAnchorOffset()
    {
        return animation != null ? animation.frameWidth / 2 : 0;
    }

    /**
     * Draws the current frame of sequence animIndex. It does not advance; advanceFrame does.
     */
    public void paintAt(Graphics g, int x, int y)
    {
        depth = y;

        if(!visible || animation == null || animation.frames == null)
            return;

        Animation.Seq seq = animation.frames[animIndex];
        int frame = frameIndex < seq.count ? frameIndex : seq.count - 1;

        animation.paint(g, seq.start + frame, x - animation.frameWidth / 2, y - animation.frameHeight, facing < 0);
    }

    public boolean render(Graphics g, int x, int y)
    {
        return render(g, x, y, true);
    }

    /**
     * Draws frame frameIndex of sequence type and, when last is true, moves to the next frame, so
     * one effect can be drawn at several targets in one frame. Returns false, drawing nothing,
     * once the sequence has played through; frameIndex then stays at the sequence length.
     */
    public boolean render(Graphics g, int x, int y, boolean last)
    {
        if(animation == null || animation.frames == null)
            return false;

        Animation.Seq seq = animation.frames[type];

        if(frameIndex >= seq.count)
            return false;

        animation.paint(g, seq.start + frameIndex, x - animation.frameWidth / 2, y - animation.frameHeight, false);

        if(last)
            frameIndex++;

        return true;
    }

    /**
     * Drops the animation and its images. Safe to call again; a released effect draws nothing.
     */
    public void release()
    {
        if(animation != null)
        {
            animation.owner = null;
            animation.images = null;
            animation = null;
        }
    }
}
