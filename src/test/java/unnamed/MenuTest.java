package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    private static void downTimes(int n) {
        for (int i = 0; i < n; i++) {
            Play.key(Play.DOWN);
        }
    }

    @Test
    public void listsScrollConfirmUnderTheCursorAndResetOnBack() {
        Play.boot();
        for (short id = 86; id <= 94; id++) {
            Tools.playSound(id, (short) 1);
        }
        Play.randomBattle();
        Character hero = Play.actor();

        // The skill under the cursor is the one confirmed; backing out of the target choice
        // refunds its MP, and backing out of the list resets it.
        int mp = hero.stats[5];
        Play.command(3);
        Play.waitState(18);
        downTimes(2);
        Play.key(Play.FIRE);
        Play.waitState(2);
        assertEquals(hero.findUsableSkill(2, false), Play.getInt("actionMode"));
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
        short id = Tools.pickTile(Tools.items, 10, 1, true, 0);
        Play.key(Play.FIRE);
        Play.waitState(3);
        Play.key(Play.FIRE);
        Play.waitState(0, 12, 16);
        // That was its only one, so its row is gone.
        assertEquals(-1, Tools.pickTile(Tools.items, 10, 1, true, 0));
        assertEquals(94, id);

        // Backing out of the item list returns to the grid with its cursors reset.
        Play.waitState(0);
        Play.command(1);
        Play.waitState(19);
        Play.key(Play.DOWN);
        Play.back();
        Play.waitState(1);
        assertEquals(0, Animator.listCursor);
        assertEquals(0, Animator.itemCursor);
    }
}
