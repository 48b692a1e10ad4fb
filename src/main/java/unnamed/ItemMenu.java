/*
 * The in-battle shop dialog (game.itemMenu) and the drawing of the item lists. start remembers
 * the item under the shop cursor, counting the list's scroll offset, so the item bought is the
 * item shown; buy pays its price from the party's money and puts one into the inventory.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemMenu {
    private short item = -1;
    private boolean affordable;

    void start(short[][] list, int row) {
        item = list[row + Animator.scrollOffset][0];
    }

    void update() {
        affordable = Tools.money >= Tools.price(item);
    }

    boolean canAfford() {
        return affordable;
    }

    void buy(short[][] list, int row) {
        Tools.money -= Tools.price(item);
        give();
    }

    /**
     * Puts one of the chosen item into the inventory.
     */
    void give() {
        Tools.addItem(item, (short) 1);
    }

    /**
     * The buy dialog for list[index]: name, price, stock and the party's money.
     */
    void draw(Graphics g, short[][] list, int index, int x, int y) {
        short id = list[index][0];
        int h = Game.fontHeight + 4;
        g.setColor(0x203050);
        g.fillRect(x, y, 240 - 2 * x, 4 * h + 8);
        g.setColor(0xffffff);
        g.drawRect(x, y, 240 - 2 * x, 4 * h + 8);
        DrawUtil.drawString(g, Tools.itemName(id), x + 8, y + 4, 0);
        DrawUtil.drawString(g, "价格 " + Tools.price(id), x + 8, y + 4 + h, 0);
        DrawUtil.drawString(g, "拥有 " + stock(id), x + 8, y + 4 + 2 * h, 0);
        DrawUtil.drawString(g, "金钱 " + Tools.money, x + 8, y + 4 + 3 * h, 0);
    }

    /**
     * The inventory rows of the given kind, eight from row top, with their counts.
     */
    void drawList(Graphics g, int x, int y, int kind, int top) {
        int h = Game.fontHeight + 4;
        g.setColor(0xffffff);
        int row = 0;
        for (int i = 0; i < Tools.items.size() && row < top + 8; i++) {
            short[] entry = (short[]) Tools.items.elementAt(i);
            if (Tools.kind(entry[0]) != kind) {
                continue;
            }
            if (row >= top) {
                int rowY = y + (row - top) * h;
                DrawUtil.drawString(g, Tools.itemName(entry[0]), x, rowY, 0);
                DrawUtil.drawString(g, "x" + entry[1], x + 130, rowY, 0);
            }
            row++;
        }
    }

    /**
     * The shop rows, eight from the scroll offset, with prices when withPrice is set; the row
     * under the cursor (selected) is highlighted.
     */
    void drawItems(Graphics g, String[] names, short[][] list, int first, int kind, boolean withPrice,
            int columns, int x, int w, int y, int selected) {
        int h = Game.fontHeight + 4;
        for (int r = 0; r < 8 && first + r + Animator.scrollOffset < list.length; r++) {
            short id = list[first + r + Animator.scrollOffset][0];
            if (r == selected) {
                g.setColor(0x406080);
                g.fillRect(x - 2, y + r * h, w, h);
            }
            g.setColor(0xffffff);
            DrawUtil.drawString(g, names[id], x, y + r * h, 0);
            if (withPrice) {
                DrawUtil.drawString(g, "" + Tools.price(id), x + w - 40, y + r * h, 0);
            }
        }
    }

    static int stock(int id) {
        for (int i = 0; i < Tools.items.size(); i++) {
            short[] entry = (short[]) Tools.items.elementAt(i);
            if (entry[0] == id) {
                return entry[1];
            }
        }
        return 0;
    }
}
