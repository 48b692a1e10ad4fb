package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    private static void downTimes(int n) {
        for (int i = 0; i < n; i++) {
            Play.key(Play.DOWN);
        }
    }

    /** True if a pixel of the w x h area at (x, y) has one of the given colours. */
    private static boolean any(int[] rgb, int[] colours, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                for (int c : colours) {
                    if (rgb[j * 240 + i] == c) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void cursorsShowConfirmUnderThemAndResetOnBack() throws Exception {
        Play.boot();
        for (short id = 86; id <= 94; id++) {
            Tools.addItem(id, (short) 1);
        }
        Play.randomBattle();
        Character hero = Play.actor();

        // The grid's cursor, drawn under the seven cells, frames the selected one on every side.
        Method draw = BattleCanvas.class.getDeclaredMethod("drawCommandGrid", Graphics.class);
        draw.setAccessible(true);
        Image cursor = ((Animation) Play.get(Play.battle(), "cursorAnim")).images[0];
        int[] colours = new int[2];
        cursor.getRGB(colours, 0, 1, 0, 0, 1, 1);
        cursor.getRGB(colours, 1, 1, cursor.getWidth() - 1, 0, 1, 1);
        int[][] cells = { { 48, -3 }, { 0, 24 }, { 5, 72 }, { 50, 88 }, { 89, 68 }, { 91, 22 }, { 47, 40 } };
        for (int c = 0; c < cells.length; c++) {
            Play.select(c);
            Image screen = Image.createImage(240, 320);
            int[] rgb = new int[240 * 320];
            synchronized (Play.lock()) {
                draw.invoke(Play.battle(), screen.getGraphics());
            }
            screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            int x = Play.getInt("menuX") + cells[c][0], y = Play.getInt("frameY") + cells[c][1];
            assertTrue(any(rgb, colours, x - 8, y, 8, 28) && any(rgb, colours, x + 40, y, 8, 28)
                    && any(rgb, colours, x, y - 8, 40, 8) && any(rgb, colours, x, y + 28, 40, 8));
            Play.back();
        }

        // The skill under the cursor is the one confirmed; backing out of the target choice
        // refunds its MP, and backing out of the list resets it.
        int mp = hero.stats[5];
        Play.command(3);
        Play.waitState(18);
        downTimes(2);
        Play.key(Play.FIRE);
        Play.waitState(2);
        assertEquals(hero.findUsableSkill(2, false), Play.getInt("skillSlot"));
        Play.back();
        Play.waitState(1);
        assertEquals(mp, hero.stats[5]);
        Play.key(Play.FIRE);
        Play.waitState(18);
        Play.key(Play.DOWN);
        Play.back();
        Play.waitState(1);
        assertEquals(0, Animator.scrollOffset);
        assertEquals(0, Animator.listCursor);

        // Eleven usable rows: past the eighth the item list scrolls, and the item used is the
        // one under the cursor.
        Play.back();
        Play.command(1);
        Play.waitState(19);
        downTimes(10);
        assertEquals(7, Animator.listCursor);
        assertEquals(3, Animator.scrollOffset);
        short id = Tools.peekItem(Tools.items, 10, 1, true, 0);
        Play.key(Play.FIRE);
        Play.waitState(3);
        Play.key(Play.FIRE);
        Play.waitState(0, 12, 16);
        // That was its only one, so its row is gone.
        assertEquals(-1, Tools.peekItem(Tools.items, 10, 1, true, 0));
        assertEquals(94, id);

        // Backing out of the item list returns to the grid with its cursors reset.
        Play.waitState(0);
        Play.command(1);
        Play.waitState(19);
        Play.key(Play.DOWN);
        Play.back();
        Play.waitState(1);
        assertEquals(0, Animator.listCursor);
        assertEquals(0, Animator.itemScrollOffset);
    }
}
