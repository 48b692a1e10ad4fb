package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    private static int[] enemyTypes() {
        Character[] enemies = Play.battle().enemies;
        int[] types = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            types[i] = enemies[i].type;
        }
        return types;
    }

    private static void assertBackOnMap() {
        EmulatorHarness.waitUntil(() -> !Game.mapCanvas.inBattle, 5000);
        assertTrue(Game.currentScreen == Game.mapScreen);
        assertNotNull(Game.mapScreen.title);
        assertNotNull(Game.mapScreen.fightEnemyIds);
    }

    @Test
    public void randomAndScriptedBattlesStartAndEndOnTheMap() {
        Play.boot();
        assertEquals("/nvwayiji.m", Game.mapCanvas.mapFile);

        // A random encounter on this map draws one to three enemies from its pool 3, 7, 10.
        Play.randomBattle();
        int[] types = enemyTypes();
        assertTrue(types.length >= 1 && types.length <= 3);
        for (int i = 0; i < types.length; i++) {
            assertTrue(types[i] == 3 || types[i] == 7 || types[i] == 10);
        }
        // Lost and declined: back on the map with its data loaded again.
        Play.loseBattle();
        Play.back();
        assertBackOnMap();

        // The 0 key starts the map's scripted fight, with exactly the ids of the map file.
        Play.digit(0);
        Play.waitEntry();
        assertArrayEquals(new int[] { 41, 42 }, enemyTypes());
        Play.winBattle();
        for (int i = 0; i < 4 && BattleCanvas.state != 0 && Game.mapCanvas.inBattle; i++) {
            Play.key(Play.FIRE);
        }
        assertBackOnMap();
    }
}
