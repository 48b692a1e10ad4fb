/*
 * Boots the game, starts a random battle through Play, then drives it by key presses and commands
 * and waits on battle states before reading the battle's private fields. It checks a plain
 * attack's damage, a second attack's damage under the undoubled formula, and the enemies' turn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    private static int partyHp() {
        int hp = 0;
        for (int i = 0; i < Game.partySize; i++) {
            hp += Game.party[i].stats[1];
        }
        return hp;
    }

    @Test
    public void entryAttackAndEnemyTurn() {
        Play.boot();
        Play.randomBattle();

        // A plain attack lowers the target's HP by the damage resolvePlayerAction computed, unless
        // the target evaded.
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        Play.waitState(2);
        Character target = Play.battle().enemies[Play.getInt("targetIndex")];
        int before = target.stats[1];
        Play.key(Play.FIRE);
        Play.waitState(5);
        int damage = ((int[]) Play.get(Play.battle(), "damages"))[Play.getInt("targetIndex")];
        boolean evaded = ((Boolean) Play.get(Play.battle(), "enemyEvaded")).booleanValue();
        Play.waitState(0, 12, 16);
        // HP stops at 0, so an overkill blow reads as 0 rather than before minus damage.
        assertEquals(evaded ? before : Math.max(0, before - damage), target.stats[1]);
        assertTrue(evaded || damage > 0);

        // An enemy's lucky roll on a dodged blow leaves the party's next attack undoubled.
        for (int i = 0; i < Game.partySize; i++) {
            Game.party[i].stats[15] += 1000;
        }
        for (int i = 0; i < Play.battle().enemies.length; i++) {
            Play.battle().enemies[i].stats[16] = 1000;
        }
        Play.standByAll();
        // The 1000 offsets hold only through this enemies' turn; the lines below take them back
        // out before the party acts.
        for (int i = 0; i < Play.battle().enemies.length; i++) {
            Play.battle().enemies[i].stats[16] = -1000;
            // Enemy HP 10000 keeps the target alive through the checked attack.
            Play.battle().enemies[i].stats[1] = 10000;
        }
        for (int i = 0; i < Game.partySize; i++) {
            Game.party[i].stats[15] -= 1000;
            Game.party[i].stats[16] = -1000;
        }
        Character actor = Play.actor();
        Play.command(0);
        Play.waitState(2);
        target = Play.battle().enemies[Play.getInt("targetIndex")];
        Play.key(Play.FIRE);
        Play.waitState(5);
        // With attack 300 and defense 1500 the expected damage is 300 * 1500 / 3000 = 150.
        assertEquals(actor.getAttack() * 1500 / (target.getDefense() + 1500),
                ((int[]) Play.get(Play.battle(), "damages"))[Play.getInt("targetIndex")]);
        Play.waitState(0, 12, 16);

        // The enemies' turn ends with a member hurt, or the last blow dodged.
        int hp = partyHp();
        Play.standByAll();
        Play.waitState(0, 17);
        assertTrue(partyHp() < hp || ((Boolean) Play.get(Play.battle(), "dodged")).booleanValue());
    }
}
