/*
 * Test helper: starts the real MIDlet in the headless emulator, waits out the splash, and plays
 * the game by its keys. Also reads the battle's private fields by reflection.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

final class Play {
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
            RIGHT = Canvas.RIGHT;

    private Play() {
    }

    /** Starts the game and waits until the splash has handed over to the map. */
    static void boot() {
        EmulatorHarness.start("com.mobai.client.GameMidlet");
        EmulatorHarness.waitUntil(() -> EmulatorHarness.current() instanceof Game, 20000);
    }

    static void key(int gameAction) {
        EmulatorHarness.press(EmulatorHarness.gameKey(gameAction));
        tick();
    }

    static void back() {
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        tick();
    }

    static void digit(int d) {
        EmulatorHarness.press('0' + d);
        tick();
    }

    /** Lets the game loop take the key that was just pressed. */
    static void tick() {
        sleep(120);
    }

    static void waitState(int... states) {
        EmulatorHarness.waitUntil(() -> {
            for (int s : states) {
                if (BattleCanvas.state == s) {
                    return true;
                }
            }
            return false;
        }, 20000);
    }

    static BattleCanvas battle() {
        return Game.battleScreen;
    }

    /** Starts a random encounter from the map and waits until the party can act. */
    static void randomBattle() {
        key(FIRE);
        waitEntry();
    }

    /**
     * Waits until the battle has loaded and its entry (state 25, which takes no keys) has ended.
     * A battle loads under the game's lock and leaves it in state 25 on the battle screen, so the
     * state is read under that lock: a stale 0 from before the battle never counts.
     */
    static void waitEntry() {
        EmulatorHarness.waitUntil(() -> {
            synchronized (lock()) {
                return Game.currentScreen == Game.battleScreen && BattleCanvas.state == 0;
            }
        }, 20000);
    }

    static Object lock() {
        try {
            Field f = Game.class.getDeclaredField("lock");
            f.setAccessible(true);
            return f.get(Game.mapCanvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Character[] units() {
        return (Character[]) get(battle(), "units");
    }

    static Object get(Object o, String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Integer) get(battle(), name)).intValue();
    }

    /** Grid cells: 0 attack, 1 items, 2 shop, 3 skills, 4 flee, 5 standby, 6 SMS. */
    private static final int[][] PATH = { {}, { UP }, { UP, RIGHT }, { LEFT }, { LEFT, DOWN }, { DOWN },
            { RIGHT } };

    /** From state 0: the acting member opens the grid and moves its cursor to the given cell. */
    static void select(int cell) {
        waitState(0);
        key(FIRE);
        waitState(1);
        for (int k : PATH[cell]) {
            key(k);
        }
    }

    /** From state 0: the acting member opens the grid and confirms the given cell. */
    static void command(int cell) {
        select(cell);
        key(FIRE);
    }

    static Character actor() {
        return units()[getInt("activeIndex")];
    }

    /** Every member with action points stands by, which hands the turn to the enemies. */
    static void standByAll() {
        waitState(0);
        for (int i = 0; i < 12 && BattleCanvas.state == 0; i++) {
            if (actor().energy != 0) {
                command(5);
            } else {
                key(DOWN);
            }
        }
        waitState(0, 16, 17);
    }

    /** The acting member attacks the first enemy target; returns when the action has played. */
    static void attack() {
        command(0);
        waitState(2);
        key(FIRE);
        waitState(0, 16, 17, 60);
    }

    /**
     * Enemies at 1 HP that cannot evade are attacked, by members who dodge every blow, until the
     * victory screen shows.
     */
    static void winBattle() {
        for (int i = 0; i < battle().enemies.length; i++) {
            battle().enemies[i].stats[1] = 1;
            battle().enemies[i].stats[16] = 0;
        }
        for (int i = 0; i < Game.partySize; i++) {
            Game.party[i].stats[15] = 100;
        }
        for (int i = 0; i < 40 && BattleCanvas.state == 0; i++) {
            Character c = actor();
            if (c.energy >= c.costOf(0)) {
                attack();
            } else if (c.energy > 0) {
                command(5);
                waitState(0, 16, 17, 60);
            } else {
                key(DOWN);
            }
        }
        waitState(60);
    }

    /** Members at 1 HP that cannot dodge stand by until the party has fallen (state 17). */
    static void loseBattle() {
        for (int i = 0; i < Game.partySize; i++) {
            Game.party[i].stats[1] = 1;
            Game.party[i].stats[15] = 0;
        }
        for (int i = 0; i < 10 && BattleCanvas.state == 0; i++) {
            standByAll();
        }
        waitState(17);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
