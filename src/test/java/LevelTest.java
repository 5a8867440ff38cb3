/*
 * Loads every level file into the level object BattleStage holds and checks spawns, bases and boss
 * rooms; then checks camera clamping, shells against tiles and the base's hit steps up to the
 * prompt. That object keeps whichever file was loaded last, so each test loads or enters its own
 * level first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level files, the camera, shells against the map and the base, through the running game. */
public class LevelTest {
    static BattleState level;

    @BeforeClass
    public static void boot() {
        GameHarness.start();
        level = BattleStage.instance.level;
    }

    @Test
    public void everyLevelLoads() {
        int ts = BattleState.tileSize;
        for (int n = 0; n < 50; n++) {
            level.load("/" + n + ".bin");
            // Boss levels are 6 to 8 and every level ending in 9: 9, 19, 29, 39 and 49.
            boolean boss = n == 6 || n == 7 || n == 8 || n == 9 || n % 10 == 9;
            assertTrue("templates " + n, level.enemyTemplates.length >= 3);
            int[] spawn = level.getPlayerSpawn();
            // A free 32 by 32 box, the size the test checks for a tank, is required at every
            // spawn.
            assertFalse("spawn " + n, BattleState.blocksTank(spawn[0], spawn[1], 32, 32));
            for (int i = 0; i < level.enemyTemplates.length; i++) {
                int[] t = level.enemyTemplates[i];
                assertFalse("enemy spawn " + n, BattleState.blocksTank(t[0], t[1], 32, 32));
            }
            // the base: from level 1 on, except on the boss levels
            assertEquals("base " + n, n > 0 && !boss, BattleState.baseState != null);
            if (boss) {
                // The centre is in pixels, and an open 128 by 80 box at the top middle of the map
                // is required.
                int centre = BattleState.mapColumns * ts / 2;
                assertFalse("boss room " + n, BattleState.blocksTank(centre - 64, 0, 128, 80));
                boolean crasher = false;
                for (int i = 0; i < level.enemyTemplates.length; i++) {
                    // Template entry 2 is the kind, and each boss level needs at least one kind 4
                    // escort.
                    crasher |= level.enemyTemplates[i][2] == 4;
                }
                assertTrue("kind 4 escort " + n, crasher);
            }
        }
        // the map is larger than the screen, so the camera has room to move
        assertTrue(BattleState.mapColumns * ts > BattleState.viewWidth && BattleState.mapRows * ts > BattleState.viewHeight);
    }

    @Test
    public void cameraFollowsWithinTheMap() {
        level.load("/0.bin");
        int maxX = BattleState.mapColumns * BattleState.tileSize - BattleState.viewWidth;
        int maxY = BattleState.mapRows * BattleState.tileSize - BattleState.viewHeight;
        // The camera is expected at the point minus 120 and 160, so follow puts the point that far
        // in from the view's corner.
        BattleState.follow(maxX / 2 + 120, maxY / 2 + 160);
        assertEquals(maxX / 2, BattleState.cameraX);
        assertEquals(maxY / 2, BattleState.cameraY);
        // The sum is 0 only if both clamp to 0, since neither may go below it.
        BattleState.follow(-50, -50);
        assertEquals(0, BattleState.cameraX + BattleState.cameraY);
        BattleState.follow(5000, 5000);
        assertEquals(maxX, BattleState.cameraX);
        assertEquals(maxY, BattleState.cameraY);
    }

    // A shell filling the tile at (col, row), fired downward; true once it is gone.
    static boolean shellAt(int col, int row) {
        int ts = BattleState.tileSize;
        BattleState.follow(col * ts, row * ts);
        Shell shell = new Shell(col * ts + ts / 2, row * ts + ts / 2, 1, 0, new Scene(level.enemyTemplates[0]));
        return shell.update();
    }

    @Test
    public void shellsStopAtWallsAndBreakBricks() {
        level.load("/1.bin");
        // Puts the player's tank off the map, out of the shells' path.
        BattleStage.player.x = BattleStage.player.y = -100;
        int ts = BattleState.tileSize;
        int[] wall = null;
        int[] brick = null;
        // A row-major scan keeps the last tile at or above the stage's blocking tile as the wall
        // and the last one with object 0 as the brick.
        for (int p = 0; p < BattleState.mapColumns * BattleState.mapRows; p++) {
            int[] point = {p % BattleState.mapColumns * ts, p / BattleState.mapColumns * ts};
            if (BattleState.tileAt(point) >= BattleState.blockingTile[GameUtil.stageIndex]) {
                wall = point;
            } else if (BattleState.objectAt(point) == 0) {
                brick = point;
            }
        }
        // A shell at tile (0,0) survives its first update; the wall and the brick each stop one,
        // and the brick's object becomes -1.
        assertFalse(shellAt(0, 0));
        assertTrue(shellAt(wall[0] / ts, wall[1] / ts));
        assertTrue(shellAt(brick[0] / ts, brick[1] / ts));
        assertEquals(-1, BattleState.objectAt(brick));
    }

    @Test
    public void destroyedBaseHandsTheScreenToThePrompt() {
        BattleStage.stageNumber = 1;
        GameUtil.enterLevel();
        BattleStage.setScreen((byte) 1, false);
        int[] base = {BattleState.getBaseX(), BattleState.getBaseY()};
        // Fortified, one hit leaves entry 3 at 3; unfortified, two hits bring entry 2 to 0 and a
        // third hit to 1. The next frame then shows screen state 6 with prompt 2.
        BattleState.fortifyBase();
        BattleState.destroyAt(base);
        assertEquals(3, BattleState.baseState[3]);
        BattleState.unfortifyBase();
        BattleState.destroyAt(base);
        BattleState.destroyAt(base);
        assertEquals(0, BattleState.baseState[2]);
        BattleState.destroyAt(base);
        assertEquals(1, BattleState.baseState[2]);
        GameHarness.step(1);
        assertEquals(6, BattleStage.screenState);
        assertEquals(2, Sfx.promptId);
    }
}
