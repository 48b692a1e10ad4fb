package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scrolled lists of the battle menus (skills in state 18, items in state 19) and the small
 * pieces drawn around them. A list shows at most 8 rows from (40, 56), each Game.fontHeight + 4
 * px high; scrollOffset + listCursor is the chosen entry.
 */
public final class Animator
{
    private static final int ROWS = 8;
    private static final int LIST_X = 40;
    private static final int LIST_Y = 56;

    static int scrollOffset;    // first visible entry
    static int listCursor;      // cursor row among the visible ones
    static int itemScrollOffset;      // first entry the item list draws (ItemMenu.drawList)
    static int visibleRows;             // rows the open list shows, 0 when none is open
    private static int blink;   // cursor blink ticks, restarted by refresh

    // The skill list, called each frame in state 18 with last = the index of its last entry.
    public static void updateSkillList(int last)
    {
        moveInList(last + 1);
    }

    // The item list of state 19 with n entries. itemScrollOffset is its own top, so clearing it and
    // listCursor opens the list at its first entry.
    public static void updateItemList(int n)
    {
        scrollOffset = itemScrollOffset;
        moveInList(n);
        itemScrollOffset = scrollOffset;
    }

    // Clamps the list to count entries and moves it by the up/down keys, as handleMenuKeys does.
    private static void moveInList(int count)
    {
        visibleRows = Math.max(0, Math.min(ROWS, count));

        if(visibleRows == 0)
        {
            scrollOffset = 0;
            listCursor = 0;
            return;
        }

        listCursor = Math.max(0, Math.min(listCursor, visibleRows - 1));
        scrollOffset = Math.max(0, Math.min(scrollOffset, count - visibleRows));

        if(Game.isUpKey())
        {
            if(listCursor > 0)
                listCursor--;
            else if(scrollOffset > 0)
                scrollOffset--;
            refresh();
        }
        else if(Game.isDownKey())
        {
            // The cursor stops at the last shown row, then the list scrolls up to the last entry.
            if(listCursor < visibleRows - 1)
                listCursor++;
            else if(scrollOffset + listCursor < count - 1)
                scrollOffset++;
            refresh();
        }
    }

    // After a confirm or a back-out: the next list opens at its top, and no cursor is drawn.
    public static void closeList()
    {
        scrollOffset = 0;
        listCursor = 0;
        visibleRows = 0;
    }

    // Restarts the cursor blink, so the cursor shows at once after a key.
    public static void refresh()
    {
        blink = 0;
    }

    // 8 rows of c's usable skills (the filter of countUsableSkills/findUsableSkill) from entry
    // top: the name and, with showCost, the MP cost, grey when c lacks the MP.
    public static void drawSkills(Graphics g, Character c, int y, int top, boolean includeAll, boolean showCost)
    {
        int count = c.countUsableSkills(includeAll);
        int rowH = Game.fontHeight + 4;
        g.setFont(Game.font);

        for(int i = 0; i < ROWS && top + i < count; i++)
        {
            short[] skill = c.skills[c.findUsableSkill(top + i, includeAll)];
            int mp = Calc.mpCost(skill);
            int yy = y + i * rowH;

            g.setColor(!showCost || c.stats[5] >= mp ? 0xffffff : 0x808080);
            DrawUtil.drawString(g, Calc.skillName(skill[0]), LIST_X, yy, 0);

            if(showCost)
                DrawUtil.drawTextAnchored(g, "\u6C14" + mp, 240 - LIST_X, yy, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // An up arrow at (x, y) while the list is scrolled down, and a down arrow 40 px to its right
    // (always: the shop's length is not known here).
    public static void drawArrows(Graphics g, int x, int y)
    {
        g.setColor(0xffffff);
        if(scrollOffset > 0)
            g.fillTriangle(x + 6, y, x, y + 8, x + 12, y + 8);
        g.fillTriangle(x + 40, y, x + 52, y, x + 46, y + 8);
    }

    // Frames the cursor row of the list of state 18 (skills) or 19 (items), with a blinking
    // marker. The shop's cursor is menuIndex, which ItemMenu.drawItems highlights.
    public static void drawCursor(Graphics g)
    {
        if((BattleCanvas.state != 18 && BattleCanvas.state != 19) || visibleRows == 0)
            return;

        int rowH = Game.fontHeight + 4;
        int y = LIST_Y + listCursor * rowH - 2;
        g.setColor(0xffff00);
        g.drawRect(LIST_X - 4, y, 240 - 2 * LIST_X + 8, rowH);

        if((blink++ & 8) == 0)
            g.fillTriangle(LIST_X - 14, y + 2, LIST_X - 14, y + rowH - 2, LIST_X - 7, y + rowH / 2);
    }

    public static void drawPortrait(Graphics g, int type, int x, int y)
    {
        if(Game.portraits != null && type >= 0 && type < Game.portraits.length)
            DrawUtil.drawImage(g, Game.portraits[type], x, y, 0);
    }

    // A centred panel with two centred lines, then the confirm/back labels that answer it.
    public static void drawDialog(Graphics g, String line1, String line2)
    {
        int rowH = Game.fontHeight + 4;
        DrawUtil.drawPanel(g, Game.frameSkin, Game.frameData, 32, 112, 11, 6);
        g.setFont(Game.font);
        g.setColor(0xffffff);
        DrawUtil.drawTextAnchored(g, line1, 120, 160 - rowH, 0, Graphics.HCENTER | Graphics.TOP);
        DrawUtil.drawTextAnchored(g, line2, 120, 160, 0, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(g);
    }

    // "确定" (confirm) at the bottom left and "返回" (back) at the bottom right.
    public static void drawSoftKeys(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(Game.font);
        g.setColor(0xffffff);
        g.drawString("\u786E\u5B9A", 4, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8FD4\u56DE", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // itemHp HP and itemMp MP. A revive item (itemType 11) raises a fallen target with that HP
    // (at least 1); other items do nothing to a fallen target.
    public static void applyItem(Character target, short itemId)
    {
        if(itemId < 0 || target == null)
            return;

        int hp = Tools.itemHp(itemId);

        if(!target.active)
        {
            if(Tools.itemType(itemId) != 11)
                return;

            target.active = true;
            target.setHp(Math.max(1, Math.min(hp, target.getMaxHp())));
        }
        else
            target.changeHp(hp);

        target.changeMp(Tools.itemMp(itemId));
    }
}
