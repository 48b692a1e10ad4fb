package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of the battle: bonuses, the party cursor, the depth sort, refusals, revives. */
public class RulesTest {
    @Test
    public void rulesOfTheBattle() throws Exception {
        Play.boot();
        Play.randomBattle();
        Character[] party = Play.units();

        // Only the attack bonus doubles attack; the defence bonus doubles defence alone.
        Character hero = party[0];
        int attack = hero.getAttack();
        int defense = hero.getDefense();
        hero.setDefenseBonus(1);
        assertEquals(attack, hero.getAttack());
        assertEquals(2 * defense, hero.getDefense());
        hero.setAttackBonus(1);
        assertEquals(2 * attack, hero.getAttack());
        hero.resetFlags();

        // The party cursor skips a fallen member, also with one enemy left.
        Character[] enemies = Play.battle().enemies;
        for (int i = 1; i < enemies.length; i++) {
            enemies[i].active = false;
        }
        party[1].active = false;
        Play.key(Play.DOWN);
        assertEquals(2, Play.getInt("activeIndex"));
        Play.key(Play.UP);
        assertEquals(0, Play.getInt("activeIndex"));
        party[1].active = true;

        // One pass of the depth sort orders every sprite, as the entry image is drawn from one.
        synchronized (Play.lock()) {
            Vector sprites = (Vector) Play.get(Play.battle(), "actors");
            for (int i = 0; i < sprites.size(); i++) {
                Character c = (Character) sprites.elementAt(i);
                c.depth = c.posY = 300 - 10 * i - (i % 2) * 25;
            }
            Method draw = BattleCanvas.class.getDeclaredMethod("drawSprites",
                    javax.microedition.lcdui.Graphics.class);
            draw.setAccessible(true);
            draw.invoke(Play.battle(), Image.createImage(240, 320).getGraphics());
            for (int i = 1; i < sprites.size(); i++) {
                assertTrue(((Character) sprites.elementAt(i - 1)).depth
                        <= ((Character) sprites.elementAt(i)).depth);
            }
        }

        // A skill without the MP for it is refused with message 53, and nothing is spent.
        hero.stats[5] = 0;
        int energy = hero.energy;
        Play.command(3);
        Play.waitState(18);
        Play.key(Play.FIRE);
        Play.waitState(53);
        assertEquals(energy, hero.energy);
        Play.key(Play.FIRE);
        Play.waitState(0, 12);
        Play.waitState(0);

        // A revive item may target a fallen ally and brings it back.
        party[1].active = false;
        party[1].stats[1] = 0;
        Play.command(1);
        Play.waitState(19);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        assertEquals(11, Tools.itemType(Tools.peekItem(Tools.items, 2, 1, true, 0)));
        Play.key(Play.FIRE);
        Play.waitState(3);
        Play.key(Play.DOWN);
        assertEquals(1, Play.getInt("targetIndex"));
        Play.key(Play.FIRE);
        Play.waitState(0, 12, 16);
        assertTrue(party[1].active);
        assertEquals(Tools.itemHp((short) 95), party[1].stats[1]);
    }
}
