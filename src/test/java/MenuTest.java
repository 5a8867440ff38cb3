/*
 * Drives the menus by tapping raw key codes through GameHarness; FIRE is the number-5 key, and the
 * arrows and soft keys are negative codes. All tests share one booted game and run in whatever
 * order JUnit picks, so each first reaches a known screen through toMainMenu, choose or playLevel.
 * Private BattleStage fields are read through EnemyTest.field, and the link test starts a stub
 * server as a child JVM.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's start, the main menu and its screens, the in-play menu and the world ends. */
public class MenuTest {
    static final int UP = -1, DOWN = -2, FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void boot() {
        GameHarness.start();
    }

    // From any screen: the in-play menu's second row leads to the main menu.
    static void toMainMenu() {
        GameUtil.openMenu();
        GameHarness.tap(DOWN);
        GameHarness.tap(FIRE);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);
    }

    /**
     * Rows count from the top as the tests use them: 0 new game, 1 continue, 2 help, 3 about, 4
     * link. This relies on the cursor resting on row 0 after toMainMenu.
     */
    static void choose(int row) {
        toMainMenu();
        for (int i = 0; i < row; i++) {
            GameHarness.tap(DOWN);
        }
        GameHarness.tap(FIRE);
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds, while connecting, then runs one
     * frame. A state still connecting after that is returned as it is and fails the caller's
     * check.
     */
    static short awaitLink() throws InterruptedException {
        for (int i = 0; i < 100 && ScrollList.getState() == DownloadRequest.CONNECTING; i++) {
            Thread.sleep(50);
        }
        GameHarness.step(1);
        return ScrollList.getState();
    }

    @Test
    public void startShowsTheLoadedGameFullScreen() {
        // This is the canvas that startApp made current, at the 240 by 320 size GameHarness gives
        // the device.
        assertSame(GameUtil.instance, Display.getDisplay(TankMIDlet.instance).getCurrent());
        assertEquals(240, GameUtil.instance.getWidth());
        assertEquals(320, GameUtil.instance.getHeight());
        // the loading ran through BattleStage's images up to the menu
        assertNotNull(BattleStage.instance);
        assertNotNull(GameUtil.barSheet);
        GameHarness.step(1);
    }

    @Test
    public void newGameOpensTheFirstDialog() {
        choose(0);
        assertEquals(GameUtil.SCREEN_PLAY, GameUtil.screen);
        assertEquals(0, BattleStage.stageNumber);
        // A new game enters level 0 in screen state 5, the dialog that playLevel skips.
        assertEquals(5, BattleStage.screenState);
    }

    @Test
    public void fireCompletesAndPagesALineLongerThanOnePageThenMovesToTheNextSpeaker() throws Exception {
        String[][] lines = (String[][]) EnemyTest.field("dialogLines").get(BattleStage.instance);
        String first = lines[0][0];
        // eight times the first line takes more than one page; the second line has the other speaker
        lines[0][0] = first + first + first + first + first + first + first + first;
        // The dialog array is changed in place, so finally restores the line even when an
        // assertion fails.
        try {
            choose(0);
            BattleStage.DialogScroller text = (BattleStage.DialogScroller) EnemyTest.field("dialogScroller").get(null);
            // Waits up to 60 frames for the typing to start.
            for (int i = 0; i < 60 && text.charIndex == 0; i++) {
                GameHarness.step(1);
            }
            assertTrue(text.pageCount > 1);
            for (int page = 0; page < text.pageCount; page++) {
                assertEquals(page, text.pageIndex);
                // the first press shows the rest of the page, the second turns it
                GameHarness.tap(FIRE);
                assertFalse(text.typing);
                GameHarness.tap(FIRE);
            }
            // After the last page the dialog is on its second line, in phase 3.
            assertEquals(1, EnemyTest.field("dialogIndex").getInt(BattleStage.instance));
            assertEquals(3, EnemyTest.field("dialogPhase").getInt(BattleStage.instance));
        } finally {
            lines[0][0] = first;
        }
    }

    @Test
    public void continueStartsTheSavedLevel() {
        choose(0);
        // The saved level 3 goes to the record stores under the test home folder that GameHarness
        // sets.
        GameUtil.unlockLevel(3);
        GameUtil.saveProgress();
        // a new game forgets it in memory; continue reads it back
        choose(0);
        assertEquals(0, GameUtil.getUnlockedLevel());
        choose(1);
        assertEquals(GameUtil.SCREEN_PLAY, GameUtil.screen);
        assertEquals(3, BattleStage.stageNumber);
    }

    @Test
    public void helpAndAboutPageAndGoBack() {
        choose(2);
        assertEquals(GameUtil.SCREEN_HELP, GameUtil.screen);
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);

        choose(3);
        assertEquals(GameUtil.SCREEN_ABOUT, GameUtil.screen);
        // One frame in, the about text scrolls; 20 presses of down reach its end, and both FIRE
        // and leaving keep selected at 0.
        GameHarness.step(1);
        assertTrue(ScrollList.scrolling);
        for (int i = 0; i < 20; i++) {
            GameHarness.tap(DOWN);
        }
        assertTrue(ScrollList.atEnd);
        GameHarness.tap(FIRE);
        assertEquals(0, ScrollList.selected);
        GameHarness.tap(DOWN);
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);
        assertEquals(0, ScrollList.selected);
    }

    @Test
    public void linkReportsFailureWithoutServerAndSuccessWithIt() throws Exception {
        choose(4);
        assertEquals(GameUtil.SCREEN_LINK, GameUtil.screen);
        assertEquals(DownloadRequest.FAILURE, awaitLink());

        // The running JVM's own launcher runs the stub straight from its source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/LinkServer.java").redirectErrorStream(true).start();
        try {
            // it prints one line once it listens
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // Reopening the link screen must now succeed, and finally stops the server even if it
            // does not.
            GameHarness.tap(RIGHT_SOFT);
            choose(4);
            assertEquals(DownloadRequest.SUCCESS, awaitLink());
        } finally {
            server.destroy();
        }
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);
    }

    @Test
    public void pauseMenuResumesOrLeaves() {
        toMainMenu();
        // Left soft pauses; FIRE on the first row resumes in play state 1, and the second row
        // leaves for the main menu.
        GameHarness.playLevel(11);
        GameHarness.tap(LEFT_SOFT);
        assertEquals(GameUtil.SCREEN_PAUSE, GameUtil.screen);
        GameHarness.tap(FIRE);
        assertEquals(GameUtil.SCREEN_PLAY, GameUtil.screen);
        assertEquals(1, BattleStage.screenState);
        GameHarness.tap(LEFT_SOFT);
        GameHarness.tap(DOWN);
        GameHarness.tap(FIRE);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);
    }

    // Kills the boss of the level through every phase, then leaves the result screen.
    static void winBossLevel(int stageNumber) {
        GameHarness.playLevel(stageNumber);
        for (int i = 0; i < 300 && BattleStage.screenState != 3; i++) {
            for (int cause = 0; cause < 3; cause++) {
                // Each frame hits the boss for all three causes, so whichever cause the current
                // phase takes lands; after the result state 3, it waits 100 frames before right
                // soft.
                BattleStage.instance.playerTank.hit(1000, cause);
            }
            GameHarness.step(1);
        }
        assertEquals(3, BattleStage.screenState);
        GameHarness.step(100);
        GameHarness.tap(RIGHT_SOFT);
    }

    @Test
    public void fireSkipsTheResultCountAndTheRightSoftKeyAddsNoMore() throws Exception {
        choose(0);
        GameHarness.playLevel(1);
        for (int i = 0; i < 300 && BattleStage.screenState == 1; i++) {
            BattleStage.updateEnemies();
            GameHarness.step(1);
        }
        // Both values are read when the result opens; tapping FIRE until resultFinished must add
        // exactly tally times 100, and right soft then moves to level 2 without adding more.
        int score = BattleStage.score;
        int tally = EnemyTest.field("resultTally").getInt(BattleStage.instance);
        assertTrue(tally > 0);
        for (int i = 0; i < 100 && !EnemyTest.field("resultFinished").getBoolean(BattleStage.instance); i++) {
            GameHarness.tap(FIRE);
        }
        assertEquals(score + tally * 100, BattleStage.score);
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(2, BattleStage.stageNumber);
        assertEquals(score + tally * 100, BattleStage.score);
    }

    @Test
    public void worldClearLeadsOnAndTheLastWorldEnds() {
        choose(0);
        // Level 9 ends world 0, and FIRE on its clear screen starts level 10 in stage index 1;
        // level 49 leads to the ending and back to the main menu.
        winBossLevel(9);
        assertEquals(GameUtil.SCREEN_WORLD_CLEAR, GameUtil.screen);
        GameHarness.tap(FIRE);
        assertEquals(GameUtil.SCREEN_PLAY, GameUtil.screen);
        assertEquals(10, BattleStage.stageNumber);
        assertEquals(1, GameUtil.stageIndex);

        winBossLevel(49);
        assertEquals(GameUtil.SCREEN_ENDING, GameUtil.screen);
        GameHarness.tap(FIRE);
        assertEquals(GameUtil.SCREEN_MENU, GameUtil.screen);
        // the saved progress moved on to the first level of world 1
        choose(1);
        assertEquals(10, BattleStage.stageNumber);
    }
}
