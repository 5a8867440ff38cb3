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

    static void choose(int row) {
        toMainMenu();
        for (int i = 0; i < row; i++) {
            GameHarness.tap(DOWN);
        }
        GameHarness.tap(FIRE);
    }

    static short awaitLink() throws InterruptedException {
        for (int i = 0; i < 100 && ScrollList.getState() == DownloadRequest.CONNECTING; i++) {
            Thread.sleep(50);
        }
        GameHarness.step(1);
        return ScrollList.getState();
    }

    @Test
    public void startShowsTheLoadedGameFullScreen() {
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
        assertEquals(5, BattleStage.screenState);
    }

    @Test
    public void continueStartsTheSavedLevel() {
        choose(0);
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

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/LinkServer.java").redirectErrorStream(true).start();
        try {
            // it prints one line once it listens
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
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
                BattleStage.instance.playerTank.hit(1000, cause);
            }
            GameHarness.step(1);
        }
        assertEquals(3, BattleStage.screenState);
        GameHarness.step(100);
        GameHarness.tap(RIGHT_SOFT);
    }

    @Test
    public void worldClearLeadsOnAndTheLastWorldEnds() {
        choose(0);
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
