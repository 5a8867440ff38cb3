import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The boss levels through the running game: the boss's phases, its bar, its slow shells. */
public class BossTest {
    static Sender boss;

    @BeforeClass
    public static void boot() {
        GameHarness.start();
        boss = BattleStage.instance.playerTank;
    }

    // Enters the level; the time stop keeps the boss and its escorts still while the test hits it.
    static void enterBossLevel(int stageNumber) {
        GameHarness.playLevel(stageNumber);
        assertEquals(1, BattleStage.screenState);
        BattleStage.player.timeStopped = true;
        GameHarness.step(1);
    }

    // The bar's health after a hit, as the HUD of the next frame refreshes it.
    static int permilleAfter(int n, int cause) {
        boss.hit(n, cause);
        GameHarness.step(1);
        return boss.getHealthPermille();
    }

    @Test
    public void level6BossIsHurtOnlyByCrashingEscortsAndDiesInPhase0() {
        enterBossLevel(6);
        assertTrue(BattleStage.actors.contains(boss));
        assertEquals(0, boss.phase);
        int full = boss.getHealthPermille();
        assertEquals(full, permilleAfter(Sender.MAX_HEALTH, 0));
        assertEquals(full, permilleAfter(Sender.MAX_HEALTH, 1));
        assertEquals(full - 200, permilleAfter(Sender.MAX_HEALTH / 5, 2));
        boss.hit(Sender.MAX_HEALTH, 2);
        assertTrue(boss.dying);
        assertEquals(0, boss.phase);
    }

    @Test
    public void level9BossShedsPhases0To2ThenItsDeathEndsTheLevel() {
        enterBossLevel(9);
        assertEquals(0, boss.phase);
        assertEquals(1000, permilleAfter(Sender.MAX_HEALTH, 2));
        assertEquals(1, boss.phase);
        assertEquals(1000, permilleAfter(Sender.MAX_HEALTH, 0));
        assertEquals(1000, permilleAfter(Sender.MAX_HEALTH, 1));
        assertEquals(2, boss.phase);
        assertEquals(1000, permilleAfter(Sender.MAX_HEALTH, 2));
        assertEquals(800, permilleAfter(Sender.MAX_HEALTH / 5, 0));
        assertEquals(600, permilleAfter(Sender.MAX_HEALTH / 5, 1));
        assertFalse(boss.dying);
        boss.hit(Sender.MAX_HEALTH, 0);
        assertTrue(boss.dying);
        for (int i = 0; i < 50 && BattleStage.screenState == 1; i++) {
            GameHarness.step(1);
        }
        assertFalse(BattleStage.actors.contains(boss));
        assertEquals(3, BattleStage.screenState);
    }

    @Test
    public void sparkBecomesSlowShellThatBurstsIntoFlyingSplinters() {
        enterBossLevel(7);
        int cx = BattleStage.getPlayerCenterX();
        int cy = BattleStage.getPlayerCenterY();
        BattleStage.addSpark(cx, cy - 40);
        Object spark = BattleStage.sparks.lastElement();
        for (int i = 0; i < 200 && BattleStage.sparks.contains(spark); i++) {
            GameHarness.step(1);
        }
        assertFalse(BattleStage.sparks.contains(spark));
        assertTrue(BattleStage.shells.isEmpty());
        // the slow shell now drifts to where the player was: step aside so the splinters fly free
        BattleStage.player.x -= 100;
        for (int i = 0; i < 100 && BattleStage.shells.isEmpty(); i++) {
            GameHarness.step(1);
        }
        assertFalse(BattleStage.shells.isEmpty());
        ShellCasing splinter = (ShellCasing) BattleStage.shells.firstElement();
        int x = splinter.x;
        int y = splinter.y;
        GameHarness.step(1);
        assertTrue(splinter.x != x || splinter.y != y);
    }
}
