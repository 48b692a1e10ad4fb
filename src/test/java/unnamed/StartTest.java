/*
 * Starts the game MIDlet, waits up to 3 s for a BattleCanvas, then for the Game screen, and
 * asserts both checksum checks return false.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashHandsOverToTheGameWithTheChecksumsPassing() {
        EmulatorHarness.start("com.mobai.client.GameMidlet");
        EmulatorHarness.waitUntil(() -> EmulatorHarness.current() instanceof BattleCanvas, 3000);
        // A second start call launches nothing and only waits, since the emulator is already
        // running.
        Play.boot();
        assertFalse(BattleCanvas.verifyChecksumA());
        assertFalse(BattleCanvas.verifyChecksumB());
    }
}
