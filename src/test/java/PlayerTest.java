/*
 * Drives the running game through GameHarness on level 0 and checks the player's tank: movement
 * and camera, shots against bricks and enemies, charging, the shop dropping a charge, destruction
 * and the two sub weapons. Each test starts a fresh game in play() with time stopped for the
 * enemies. Tests set fields such as position, health or hit flags directly, step frames and then
 * assert. letGo() releases the held keys and unequips items 5 and 6, so no test inherits a held
 * key or a sub weapon.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player's tank on level 0 of the running game: moving, firing, charging, dying, the shield. */
public class PlayerTest {
    /**
     * Key codes handed to the harness: the arrow and soft keys are negative codes, the digit keys
     * come from Canvas.
     */
    static final int UP = -1, RIGHT = -4, FIVE = Canvas.KEY_NUM5, ONE = Canvas.KEY_NUM1, RIGHT_SOFT = -7;
    Stage p;

    @Before
    public void play() {
        GameHarness.start();
        GameHarness.playLevel(0);
        // Read after playLevel, so it is the tank of the level just started.
        p = BattleStage.player;
        // the enemies stand still and hold their fire
        p.timeStopped = true;
    }

    @After
    public void letGo() {
        // A key left pressed would keep the next test's tank moving or charging.
        GameHarness.release(RIGHT);
        GameHarness.release(FIVE);
        Stage.itemLevels[5] = Stage.itemLevels[6] = 0;
        Stage.equipped[5] = Stage.equipped[6] = false;
        // Run after clearing the arrays so state derived from them, such as subWeapon, is
        // recomputed.
        Stage.refreshEquipment();
    }

    @Test
    public void movesUntilTheWallAndTheCameraFollows() {
        int x0 = p.x;
        GameHarness.press(RIGHT);
        GameHarness.step(2);
        assertEquals(3, p.facing);
        // Each frame moves the tank by stat 3, so with a stat of 2 the tank is at x0 + 4 after two
        // frames.
        assertEquals(x0 + 2 * p.getStat(3), p.x);
        GameHarness.step(100);
        // level 0's spawn row is open up to the map's right edge
        assertEquals(BattleState.mapColumns * BattleState.tileSize - p.width, p.x);
        assertEquals(BattleState.mapColumns * BattleState.tileSize - BattleState.viewWidth, BattleState.cameraX);
    }

    @Test
    public void shotsBreakBricksAndHurtEnemies() {
        // below the bricks at columns 2-3, rows 17-18 of level 0, facing up
        p.x = 36;
        p.y = 308;
        GameHarness.tap(FIVE);
        // The tap used one loaded shot, and that shot has already left shots after breaking the
        // brick just above.
        assertEquals(p.getBulletCount() - 1, p.loadedShots);
        assertEquals(0, p.shots.size());
        // objectAt takes pixel coordinates {x, y}; -1 is an empty tile and 0 a brick, as the
        // digger test also shows.
        assertEquals(-1, BattleState.objectAt(new int[] {48, 296}));

        // back on the spawn point, an enemy two rows up
        p.x = 80;
        p.y = 416;
        // A fresh enemy from the level's first template, 36 pixels above the tank in the same
        // column.
        Scene enemy = new Scene(BattleStage.instance.level.enemyTemplates[0]);
        enemy.x = 80;
        enemy.y = 380;
        BattleStage.actors.addElement(enemy);
        int health = enemy.health;
        GameHarness.tap(FIVE);
        GameHarness.step(5);
        // One hit takes away exactly the player's stat 1.
        assertEquals(health - p.getStat(1), enemy.health);
    }

    @Test
    public void holdingChargesAndReleaseFiresTheChargedShot() {
        GameHarness.press(FIVE);
        GameHarness.step(Stage.CHARGE_FRAMES);
        // After CHARGE_FRAMES the power reads full, 1000 per mille.
        assertEquals(1000, p.getPowerPermille());
        assertEquals(1, p.chargeState);
        GameHarness.release(FIVE);
        // The charged shot appears on the frame after the release.
        GameHarness.step(1);
        assertTrue(((PlayerShot) p.shots.lastElement()).charged);
        assertEquals(0, p.chargeState);
        // the energy ring: for a while every press fires another charged shot
        GameHarness.tap(FIVE);
        assertTrue(((PlayerShot) p.shots.lastElement()).charged);
        GameHarness.step(Stage.BURST_FRAMES);
        GameHarness.tap(FIVE);
        assertFalse(((PlayerShot) p.shots.lastElement()).charged);
    }

    @Test
    public void enteringTheShopDropsTheCharge() {
        GameHarness.press(FIVE);
        GameHarness.step(5);
        assertTrue(p.getPowerPermille() > 0);
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(4, BattleStage.screenState);
        GameHarness.tap(RIGHT_SOFT);
        // FIVE is still held, yet after the shop the charge stays at 0, so it does not build again
        // by itself.
        GameHarness.step(Stage.CHARGE_FRAMES);
        assertEquals(0, p.getPowerPermille());
    }

    @Test
    public void destroyedTankOpensPrompt3() {
        // Hits during the spawn guard would not count.
        GameHarness.step(Stage.SPAWN_GUARD);
        // Exactly one shell's damage left, so this one hit destroys the tank.
        p.health = Stage.SHELL_DAMAGE;
        // an enemy shell hit the tank
        BattleState.hitFlags[2] = 1;
        // Bounded at 200 frames so that a failure ends the test instead of hanging it.
        for (int i = 0; i < 200 && BattleStage.screenState != 6; i++) {
            GameHarness.step(1);
        }
        assertTrue(p.dying);
        assertEquals(6, BattleStage.screenState);
        assertEquals(3, Sfx.promptId);
    }

    @Test
    public void fieldShieldAbsorbsOneHit() {
        Stage.itemLevels[6] = 1;
        Stage.equipped[6] = true;
        Stage.refreshEquipment();
        // Equipping item 6 selects sub weapon 1.
        assertEquals(1, Stage.subWeapon);
        GameHarness.step(Stage.SPAWN_GUARD);
        // ONE fires the equipped sub weapon.
        GameHarness.tap(ONE);
        assertTrue(Stage.isShieldActive());
        assertFalse(Stage.canEquip());
        // Using it starts a long cooldown.
        assertTrue(p.getSubWeaponCooldown() > 900);
        int health = p.health;
        p.hurt(Stage.SHELL_DAMAGE);
        assertEquals(health, p.health);
        assertEquals(2, BattleStage.instance.dundiState);
        // The shield runs out within 50 frames; the bound keeps a failing run finite.
        for (int i = 0; i < 50 && Stage.isShieldActive(); i++) {
            GameHarness.step(1);
        }
        assertFalse(Stage.isShieldActive());
        p.hurt(Stage.SHELL_DAMAGE);
        // With the shield gone the same hit now costs full damage.
        assertEquals(health - Stage.SHELL_DAMAGE, p.health);
    }

    @Test
    public void diggerClearsTheTwoTilesAhead() {
        Stage.itemLevels[5] = 1;
        Stage.equipped[5] = true;
        Stage.refreshEquipment();
        // below the bricks at columns 2-3, rows 17-18 of level 0, facing up
        p.x = 36;
        p.y = 308;
        GameHarness.tap(ONE);
        // Columns 2-3 and rows 17-18, at 16 pixels per tile, are the two tiles ahead that the
        // digger clears.
        for (int row = 17; row <= 18; row++) {
            for (int col = 2; col <= 3; col++) {
                assertEquals(-1, BattleState.objectAt(new int[] {col * 16, row * 16}));
            }
        }
        // out of reach: the next bricks up, rows 9-10
        assertEquals(0, BattleState.objectAt(new int[] {32, 160}));
    }
}
