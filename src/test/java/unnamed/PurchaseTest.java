package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import billing.SmsBilling;

import org.junit.Test;

public class PurchaseTest {
    /** Test code only: a billing service that answers paid once group "2" is loaded. */
    private static void payEverything() {
        Game.app.loader = new SmsBilling() {
            public boolean pay(int id) {
                return "2".equals(group);
            }
        };
    }

    private static void toMap() {
        for (int i = 0; i < 6 && Game.mapCanvas.inBattle; i++) {
            Play.key(Play.FIRE);
        }
        EmulatorHarness.waitUntil(() -> !Game.mapCanvas.inBattle, 5000);
    }

    @Test
    public void shopPromptsAndRecords() {
        Play.boot();
        Play.randomBattle();

        // The item shown is the item bought, scrolled or not; money falls by its price.
        Play.command(2);
        Play.waitState(20);
        for (int i = 0; i < 10; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        Play.waitState(40);
        int money = Tools.money;
        int revives = ItemMenu.stock(95);
        Play.key(Play.FIRE);
        Play.waitState(20);
        assertEquals(money - Tools.price((short) 95), Tools.money);
        assertEquals(revives + 1, ItemMenu.stock(95));

        // Without the money: message 52, and the unpaid SMS leaves money, stock and state.
        Tools.money = 0;
        Play.key(Play.FIRE);
        Play.waitState(40);
        Play.key(Play.FIRE);
        Play.waitState(52);
        Play.key(Play.FIRE);
        Play.waitState(20);
        assertEquals(0, Tools.money);
        assertEquals(revives + 1, ItemMenu.stock(95));

        // Defeat: the unpaid revive leaves the party down; backing out returns to the map.
        Play.back();
        Play.back();
        Play.loseBattle();
        Play.key(Play.FIRE);
        Play.tick();
        assertEquals(17, BattleCanvas.state);
        for (int i = 0; i < Game.partySize; i++) {
            assertFalse(Game.party[i].active);
        }
        Play.back();
        EmulatorHarness.waitUntil(() -> !Game.mapCanvas.inBattle, 5000);

        // Paid: the revive brings the party back with full HP.
        payEverything();
        Play.randomBattle();
        Play.loseBattle();
        Play.key(Play.FIRE);
        Play.waitState(0);
        for (int i = 0; i < Game.partySize; i++) {
            assertTrue(Game.party[i].active);
            assertEquals(Game.party[i].stats[2], Game.party[i].stats[1]);
        }

        // Paid: the bomb ends the battle in victory. A hero held at the level cap is offered the
        // raise (58); paid, the cap goes up and the held experience gives the level.
        Character hero = Game.party[0];
        int cap = hero.getLevel();
        Level.finalLevel = cap;
        hero.stats[18] = hero.stats[20] - 1;
        Play.command(6);
        Play.waitState(60);
        assertEquals(cap, hero.getLevel());
        Play.key(Play.FIRE);
        Play.waitState(58);
        Play.key(Play.FIRE);
        Play.waitState(30);
        assertEquals(cap + 10, Level.finalLevel);
        assertEquals(cap + 1, hero.getLevel());
        toMap();

        // The scripted fight of the map files its record with status 4 when it ends.
        Play.digit(0);
        Play.waitEntry();
        Play.command(6);
        Play.waitState(60);
        toMap();
        ScoreRecord record = RecordManager.find("nvwayiji");
        assertEquals(4, record.status);
        assertSame(record, Game.pendingRecords.lastElement());
    }
}
