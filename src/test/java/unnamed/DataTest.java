package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    @Test
    public void costsSkillsItemsAndVictoryPayout() {
        Play.boot();
        Play.randomBattle();
        Character hero = Play.actor();

        // The attack's cost shown on the grid is what the action takes from the action points.
        Play.key(Play.FIRE);
        Play.waitState(1);
        int cost = hero.costOf(Play.getInt("commandCell"));
        int energy = hero.energy;
        Play.key(Play.FIRE);
        Play.waitState(2);
        Play.key(Play.FIRE);
        Play.waitState(0, 16);
        assertEquals(energy - cost, hero.energy);

        // The first listed skill of the first hero hits every enemy and spends its MP.
        Character[] enemies = Play.battle().enemies;
        int[] hp = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            hp[i] = enemies[i].stats[1];
        }
        int mp = hero.stats[5];
        Play.command(3);
        Play.waitState(18);
        Play.key(Play.FIRE);
        Play.waitState(5);
        int slot = Play.getInt("skillSlot");
        int[] damages = (int[]) Play.get(Play.battle(), "damages");
        assertEquals(mp - Calc.mpCost(hero.skills[slot]), hero.stats[5]);
        Play.waitState(0, 16);
        for (int i = 0; i < enemies.length; i++) {
            assertEquals(Math.max(0, hp[i] - damages[i]), enemies[i].stats[1]);
        }

        // An item on the hero: HP rises by the item's value and its stock falls by one.
        Play.standByAll();
        Play.waitState(0);
        hero = Play.actor();
        hero.stats[1] = 10;
        int potions = ItemMenu.stock(85);
        Play.command(1);
        Play.waitState(19);
        Play.key(Play.FIRE);
        Play.waitState(3);
        Play.key(Play.FIRE);
        Play.waitState(0, 12, 16, 17);
        assertEquals(10 + Tools.itemHp((short) 85), hero.stats[1]);
        assertEquals(potions - 1, ItemMenu.stock(85));

        // A won battle pays experience, gold and drops; a hero one point short of the threshold
        // levels up, and the panel shows the new stats.
        Play.waitState(0);
        hero = Game.party[0];
        hero.stats[18] = hero.stats[20] - 1;
        int level = hero.getLevel();
        int money = Tools.money;
        int items = 0;
        for (int i = 0; i < Tools.items.size(); i++) {
            items += ((short[]) Tools.items.elementAt(i))[1];
        }
        Play.winBattle();
        int gold = Play.getInt("goldGained");
        assertTrue(gold > 0);
        assertEquals(money + gold, Tools.money);
        short[] drops = (short[]) Play.get(Play.battle(), "droppedItems");
        for (int i = 0; i < drops.length; i++) {
            items += drops[i] >= 0 ? 1 : 0;
        }
        int now = 0;
        for (int i = 0; i < Tools.items.size(); i++) {
            now += ((short[]) Tools.items.elementAt(i))[1];
        }
        assertEquals(items, now);
        assertEquals(level + 1, hero.getLevel());
        Play.key(Play.FIRE);
        Play.waitState(30);
        int[][] after = (int[][]) Play.get(Play.battle(), "bonusStats");
        assertEquals(hero.getLevel(), after[0][0]);
        assertEquals(hero.getMaxHp(), after[0][1]);
    }
}
