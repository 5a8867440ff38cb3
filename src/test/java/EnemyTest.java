/*
 * Plays level 1 of the running game through GameHarness and checks its enemies: spawning, time
 * stop, shells, kill scoring, armour and pickups. Most tests start from frozenLevel1 and set
 * fields on the live objects, reaching private BattleStage fields through field, then step frames
 * until the expected change shows. The player object is read once, and nothing here undoes the
 * changes a test makes to it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The enemy tanks of level 1 and the pickups they carry, through the running game. */
public class EnemyTest {
    static Stage player;

    @BeforeClass
    public static void boot() {
        GameHarness.start();
        player = BattleStage.player;
    }

    // Level 1 in play, its enemies held still and the player's spawn guard run out.
    static Scene[] frozenLevel1() {
        GameHarness.playLevel(1);
        player.timeStopped = true;
        GameHarness.step(25);
        // The copy keeps this frame's order, so field[0] stays the same tank while the live list
        // loses or gains members.
        Scene[] field = new Scene[BattleStage.actors.size()];
        BattleStage.actors.copyInto(field);
        return field;
    }

    static void stepUntilGone(Actor a) {
        for (int i = 0; i < 30 && BattleStage.actors.contains(a); i++) {
            GameHarness.step(1);
        }
    }

    @Test
    public void enemiesSpawnFromTemplatesAndABlockedSpawnWaits() throws Exception {
        Scene[] field = frozenLevel1();
        // no pickup, which the player would take where it stands, nor one on the waiting enemy
        field("pickup").set(BattleStage.instance, null);
        field("specialSpawnCount").setInt(BattleStage.instance, 99);
        int[][] templates = BattleStage.instance.level.enemyTemplates;
        assertEquals(templates.length, field.length);
        assertEquals(templates[0][0], field[0].x);
        assertEquals(templates[0][1], field[0].y);
        // the player stands on the first spawn point while its next enemy is due
        player.x = field[0].x;
        player.y = field[0].y;
        // The first enemy dies while the player covers its spawn point, and ten frames after it
        // leaves the list the count must still be one short, so the due spawn waits.
        field[0].damage(field[0].health);
        stepUntilGone(field[0]);
        GameHarness.step(10);
        assertEquals(templates.length - 1, BattleStage.actors.size());
        // Moving 100 pixels clears the point, and one frame later the replacement is expected at
        // the end of the list, on the first template's position.
        player.x += 100;
        GameHarness.step(1);
        Actor next = (Actor) BattleStage.actors.lastElement();
        assertEquals(templates.length, BattleStage.actors.size());
        assertEquals(templates[0][0], next.x);
        assertEquals(templates[0][1], next.y);
    }

    @Test
    public void timeStopFreezesEnemiesUntilItEnds() {
        Scene enemy = frozenLevel1()[0];
        int x = enemy.x, y = enemy.y;
        GameHarness.step(40);
        // Both coordinates are compared as one string, so a failure shows both.
        assertEquals(x + "," + y, enemy.x + "," + enemy.y);
        assertEquals(0, enemy.pendingShots.size());
        player.timeStopped = false;
        GameHarness.step(40);
        assertFalse((x + "," + y).equals(enemy.x + "," + enemy.y));
    }

    @Test
    public void aShellFiredAtThePlayerHurtsThePlayer() {
        Scene enemy = frozenLevel1()[0];
        int health = player.health;
        // The shell starts just above the player with the arguments shellAt calls downward, and
        // within five frames it must cost health and leave the queue.
        enemy.pendingShots.addElement(new Shell(player.x + 12, player.y - 20, 1, 0, enemy));
        GameHarness.step(5);
        assertTrue(player.health < health);
        assertEquals(0, enemy.pendingShots.size());
    }

    @Test
    public void aShotKillScoresWithAPopupAndTheLastKillOpensTheResult() throws Exception {
        Scene enemy = frozenLevel1()[0];
        enemy.x = player.x;
        enemy.y = player.y - 40;
        enemy.health = 1;
        GameHarness.tap(Canvas.KEY_NUM5);
        stepUntilGone(enemy);
        assertFalse(BattleStage.actors.contains(enemy));
        assertEquals(enemy.scoreValue, field("earnedScore").getInt(BattleStage.instance));
        assertEquals(1, ((java.util.Vector) field("popupTexts").get(null)).size());
        // Once the last enemy is gone, frames run with updateEnemies called before each, for at
        // most 300, until play state 1 ends; state 3 is expected.
        for (int i = 0; i < 300 && BattleStage.screenState == 1; i++) {
            BattleStage.updateEnemies();
            GameHarness.step(1);
        }
        assertEquals(3, BattleStage.screenState);
    }

    /**
     * getDeclaredField sees private fields but not inherited ones, so the name must be declared on
     * BattleStage itself; a wrong name throws and fails the test.
     */
    static Field field(String name) throws Exception {
        Field f = BattleStage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void kind2IsHurtOnlyByTheChargedShot() {
        // In the template, the first two entries are the position and the third is the kind; 100
        // from an uncharged shot leaves it alive, and 20 from a charged one kills it.
        Scene armoured = new Scene(new int[] {0, 0, 2, 20, 1, 100});
        armoured.hitByShot(100, false);
        assertTrue(armoured.isAlive());
        armoured.hitByShot(20, true);
        assertFalse(armoured.isAlive());
    }

    @Test
    public void aRusherChargesUnhurtWhileThePlayerIsInItsLine() {
        frozenLevel1();
        player.timeStopped = false;
        Scene rusher = new Scene(new int[] {player.x, player.y - 40, 3, 20, 2, 300});
        BattleStage.addActor(rusher);
        GameHarness.step(1);
        // In one frame the rusher has moved 4 of its 40 pixels toward the player, and a charged
        // hit leaves it alive until the player steps 60 pixels out of its line.
        assertEquals(player.y - 36, rusher.y);
        rusher.hitByShot(100, true);
        assertTrue(rusher.isAlive());
        player.x += 60;
        GameHarness.step(1);
        rusher.hitByShot(100, true);
        assertFalse(rusher.isAlive());
    }

    @Test
    public void aSelfDestructingTankHurtsThePlayerOnContact() {
        frozenLevel1();
        player.timeStopped = false;
        Scene crasher = new Scene(new int[] {player.x, player.y - 25, 4, 20, 2, 200});
        crasher.route = new int[] {1, 10};
        BattleStage.addActor(crasher);
        int health = player.health;
        GameHarness.step(1);
        // One frame after the kind 4 tank starts 25 pixels away, the player has lost exactly
        // CRASH_DAMAGE.
        assertEquals(health - Scene.CRASH_DAMAGE, player.health);
        assertTrue(crasher.dying);
    }

    @Test
    public void theAuraPickupDropsFromItsCarrierAndEndsAfter20Seconds() throws Exception {
        Scene carrier = frozenLevel1()[0];
        StatusBanner pickup = new StatusBanner(carrier, (byte) 2);
        field("pickup").set(BattleStage.instance, pickup);
        GameHarness.step(1);
        carrier.damage(carrier.health);
        stepUntilGone(carrier);
        assertFalse(carrier.pickupPending);
        player.x = pickup.drawX;
        player.y = pickup.drawY;
        // Standing on the pickup's drawn position is expected to set activeEffect to the pickup's
        // 2, and 200 frames later to set it back to -1.
        GameHarness.step(1);
        assertEquals(2, BattleStage.activeEffect);
        assertTrue(player.aura.active && player.isInvincible());
        GameHarness.step(200);
        assertEquals(-1, BattleStage.activeEffect);
        assertTrue(player.aura.isFinished());
    }
}
