/*
 * Runs the game on a GameCanvas: run loads the shared images behind a loading bar, creates the
 * battle stage, restores the saved progress, then loops, calling step once per frame and sleeping
 * out the rest of frameTime. step dispatches on the static screen value, and each screen moves
 * screen on by itself when its key is pressed. Key events arrive on the platform's thread and set
 * bits in heldKeys and pressedKeys; wasPressed reads and clears a pressed bit, so each press is
 * consumed by the first check that asks for it. Static helpers draw text, numbers, panels and bars
 * for the other screens, and saveProgress and loadProgress write and read the world, level and
 * Stage equipment as one record through Sfx.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The engine: the game loop, the keys, the drawing helpers shared by every screen, the menus and
 * the saved progress.
 */
public final class GameUtil extends GameCanvas implements Runnable {
    /**
     * Set by the constructor; setLoadProgress draws through it, so that helper needs the canvas to
     * exist first.
     */
    static GameUtil instance;
    // the loop runs until destroyApp (or a test) clears it
    static volatile boolean running = true;
    static Font font = Font.getFont(0, 0, 8);
    /**
     * Target length of a frame in milliseconds; run sleeps only the time a frame leaves over, so a
     * slow frame is followed at once by the next.
     */
    static int frameTime = 100;
    /**
     * World index, set by enterLevel as stageNumber / levelsPerWorld (stage 23 gives world 2);
     * isLastWorld, setWorldCleared and unlockLevel all compare against it.
     */
    static int stageIndex;
    static Image portraitLeft, portraitRight, shopBackground, shopTitleSheet, cursorBack, cursorFront, barSheet,
            leftKeyImage, rightKeyImage;
    /**
     * Shared screen state: menuIndex keeps the main menu's selection between frames, and
     * scrollOffset is advanced by each drawBuyHint call.
     */
    static int slideX, slideY, cursorOffset, scrollOffset, menuIndex;
    /**
     * Turns a world and level into a stage number and back: stage = world * 10 + level.
     */
    static int levelsPerWorld = 10;
    static boolean bonusEnabled, musicEnabled;

    // key bits for isHeld / wasPressed
    static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_LEFT_SOFT = 32,
            KEY_RIGHT_SOFT = 64, KEY_ONE = 128;

    // the screens step() runs
    static final int SCREEN_MENU = 0, SCREEN_PLAY = 1, SCREEN_PAUSE = 2, SCREEN_HELP = 3, SCREEN_ABOUT = 4,
            SCREEN_LINK = 5, SCREEN_WORLD_CLEAR = 6, SCREEN_ENDING = 7;
    static int screen = SCREEN_MENU;

    /**
     * The order of the items is the order of the cases in stepMainMenu; entry 5 is rewritten every
     * frame to show the music state.
     */
    static final String[] MENU_ITEMS = {"新游戏", "继续游戏", "帮助", "关于", "更多游戏", "音乐:关", "退出"};
    static final String[] PAUSE_ITEMS = {"继续游戏", "返回主菜单"};

    private static final String HELP_TEXT = "方向键移动坦克。按5键开火，长按5键蓄力，蓄力槽满100%后放开发射蓄力炮。"
            + "按1键使用副武器。左软键打开菜单，右软键打开升级系统。击毁所有敌人即可过关。";
    // The contact line at the end makes ScrollList page this text and draw the promo red.
    private static final String[][] ABOUT_TEXT = {{"游戏名称:坦克大战\n版本:1.0\n类型:射击\n"
            + "驾驶坦克穿过五个大关共五十个关卡，击毁敌方坦克，保护能量器。\n"
            + "操作:方向键移动，5键开火，1键使用副武器，左软键打开菜单，右软键升级坦克。\n"
            + "如有问题请咨询:010-55501234"}};
    private static String[][] helpGrid;

    /**
     * heldKeys mirrors the keys now down; pressedKeys latches each press until a wasPressed call
     * or resetKeys clears it, so a tap between two frames is still seen once.
     */
    private static int heldKeys, pressedKeys;
    private static int tick, pauseIndex;
    // saved progress: the world reached and the highest unlocked level index in it
    private static int progressWorld, unlockedLevel;
    private static Random random = new Random();
    // the game's tune (a blank placeholder), looped while the music option is on
    private static Player music;

    /**
     * Passing false keeps key events flowing to keyPressed and keyReleased, which is where every
     * key bit is set.
     */
    GameUtil() {
        super(false);
        instance = this;
    }

    /**
     * setLoadProgress scales its argument to 126, so the last call here shows 64 * 100 / 126 =
     * 50%.
     */
    public void run() {
        portraitLeft = loadImage("/portraitL.io");
        setLoadProgress(7);
        portraitRight = loadImage("/portraitR.io");
        setLoadProgress(14);
        shopBackground = loadImage("/shopBack.io");
        setLoadProgress(21);
        shopTitleSheet = loadImage("/shopTitle.io");
        setLoadProgress(28);
        cursorBack = loadImage("/cursorBack.io");
        setLoadProgress(35);
        cursorFront = loadImage("/cursorFront.io");
        setLoadProgress(42);
        barSheet = loadImage("/bar.io");
        setLoadProgress(49);
        leftKeyImage = loadImage("/leftKey.io");
        setLoadProgress(56);
        rightKeyImage = loadImage("/rightKey.io");
        setLoadProgress(64);
        // The stage is created before its images are loaded through BattleStage.instance.
        new BattleStage();
        BattleStage.instance.loadGameImages();
        // Restores equipment and progress before the menu appears; with no saved record the
        // defaults stay.
        loadProgress();
        screen = SCREEN_MENU;
        Graphics g = getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            step(g);
            flushGraphics();
            // Time left in the frame: with frameTime 100 and a step plus flush taking 30 ms, the
            // thread sleeps 70 ms; a negative value skips the sleep.
            long left = frameTime - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Runs one frame of the current screen. */
    public void step(Graphics g) {
        // Frame counter that drawTitleBar uses for its blinking.
        tick++;
        // Every frame starts with the full 240x320 clip, since helpers such as drawBuyHint narrow
        // it.
        resetClip(g);
        g.setFont(font);
        switch (screen) {
            case SCREEN_PLAY:
                BattleStage.instance.update();
                BattleStage.instance.render(g);
                break;
            case SCREEN_PAUSE:
                stepPauseMenu(g);
                break;
            case SCREEN_HELP:
                drawBackground(g);
                g.setColor(0xffffff);
                ScrollList.drawMenu(g, helpGrid(), 0, 0, 0);
                drawBackLabel(g);
                // isRightSoftKey consumes the press, so the menu does not see the same key on the
                // next frame.
                if (isRightSoftKey()) {
                    screen = SCREEN_MENU;
                }
                break;
            case SCREEN_ABOUT:
                drawBackground(g);
                // drawMenu consumes the back key itself (to rewind), so look at it first.
                boolean back = (pressedKeys & KEY_RIGHT_SOFT) != 0;
                ScrollList.drawMenu(g, ABOUT_TEXT, 0, 0, 0);
                drawBackLabel(g);
                if (back) {
                    screen = SCREEN_MENU;
                }
                break;
            case SCREEN_LINK:
                drawBackground(g);
                // indexed by the states of DownloadRequest
                String[] states = {"正在连接...", "连接成功", "连接失败"};
                g.setColor(0xffffff);
                // ScrollList's state is one of DownloadRequest's constants 0 to 2, which index
                // these labels.
                g.drawString(states[ScrollList.getState()], 120, 150, Graphics.TOP | Graphics.HCENTER);
                drawBackLabel(g);
                if (isRightSoftKey()) {
                    screen = SCREEN_MENU;
                }
                break;
            case SCREEN_WORLD_CLEAR:
                drawMessage(g, "恭喜通过第" + (stageIndex + 1) + "大关", "按5键进入下一大关");
                if (isFireKey()) {
                    // The first stage of the next world: clearing world 1 gives stage (1 + 1) * 10
                    // = 20.
                    BattleStage.stageNumber = (stageIndex + 1) * levelsPerWorld;
                    enterLevel();
                }
                break;
            case SCREEN_ENDING:
                drawMessage(g, "恭喜你通关了全部关卡", "按5键返回主菜单");
                if (isFireKey()) {
                    screen = SCREEN_MENU;
                }
                break;
            default:
                stepMainMenu(g);
        }
    }

    private static void stepMainMenu(Graphics g) {
        drawBackground(g);
        g.setColor(0xffff00);
        g.drawString("坦克大战", 120, 50, Graphics.TOP | Graphics.HCENTER);
        // Rewritten before drawing so the label follows the current music option.
        MENU_ITEMS[5] = musicEnabled ? "音乐:开" : "音乐:关";
        menuIndex = drawChoices(g, MENU_ITEMS, menuIndex, 90);
        // Either the fire key or the left soft key confirms; when fire was pressed, the left soft
        // key is not checked and its press stays latched.
        if (!isFireKey() && !isLeftSoftKey()) {
            return;
        }
        switch (menuIndex) {
            case 0:
                // A new game starts from the first level; the saved progress is overwritten once
                // a level is unlocked.
                progressWorld = 0;
                unlockedLevel = 0;
                // startGame also sets the score back to zero before entering the level.
                startGame(0);
                break;
            case 1:
                loadProgress();
                // Continues at the saved stage: world 2 with level 3 unlocked gives stage 23.
                startGame(progressWorld * levelsPerWorld + unlockedLevel);
                break;
            case 2:
                screen = SCREEN_HELP;
                break;
            case 3:
                // The about text starts again from its first page.
                ScrollList.selected = 0;
                screen = SCREEN_ABOUT;
                break;
            case 4:
                // The server info is loaded before launch, and the link screen then shows the
                // request's state each frame.
                ScrollList.loadServerInfo();
                ScrollList.launch();
                screen = SCREEN_LINK;
                break;
            case 5:
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    resumeMusic();
                } else {
                    pauseMusic();
                }
                break;
            default:
                // Clearing running ends run's loop after the current frame; notifyDestroyed then
                // ends the MIDlet.
                running = false;
                TankMIDlet.instance.notifyDestroyed();
        }
    }

    private static void startGame(int stageNumber) {
        BattleStage.score = 0;
        BattleStage.stageNumber = stageNumber;
        enterLevel();
    }

    /**
     * Draws over whatever is already in the buffer; fire or the left soft key picks between
     * resuming play and going back to the main menu.
     */
    private static void stepPauseMenu(Graphics g) {
        // The last game frame stays in the buffer behind the panel.
        fillPanel(g, 50, 110, 140, 90, 0x203040, 0x8090a0);
        pauseIndex = drawChoices(g, PAUSE_ITEMS, pauseIndex, 135);
        if (isFireKey() || isLeftSoftKey()) {
            if (pauseIndex == 0) {
                screen = SCREEN_PLAY;
            } else {
                // Leaving the battle for the main menu clears the actors' buffers, and the menu
                // selection starts again at the first item.
                BattleStage.clearActorBuffers();
                menuIndex = 0;
                screen = SCREEN_MENU;
            }
            // Drops every other latched press so it does not act on the screen just entered.
            resetKeys();
        }
    }

    // Draws a vertical list with the selected row marked; up/down move the selection.
    private static int drawChoices(Graphics g, String[] items, int selected, int top) {
        // Up and down wrap around: with seven items, up from 0 gives (0 + 7 - 1) % 7 = 6 and down
        // from 6 gives 0.
        if (isUpKey()) {
            selected = (selected + items.length - 1) % items.length;
        }
        if (isDownKey()) {
            selected = (selected + 1) % items.length;
        }
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                // Rows are 26 px apart; the highlight starts 3 px above the text and is 6 px
                // taller than a line.
                fillPanel(g, 60, top + i * 26 - 3, 120, getLineHeight() + 6, 0x406080, 0xffffff);
            }
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(items[i], 120, top + i * 26, Graphics.TOP | Graphics.HCENTER);
        }
        return selected;
    }

    private static void drawMessage(Graphics g, String title, String hint) {
        drawBackground(g);
        g.setColor(0xffff00);
        g.drawString(title, 120, 130, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(hint, 120, 170, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawBackLabel(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("返回", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // The help text as the ten-column character grid ScrollList draws.
    private static String[][] helpGrid() {
        // Built on first use and then reused for every frame of the help screen.
        if (helpGrid == null) {
            // Ten characters per row, and each character becomes its own one-letter cell.
            String[] rows = ScrollList.splitChunks(HELP_TEXT, 10);
            helpGrid = new String[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                helpGrid[i] = new String[rows[i].length()];
                for (int j = 0; j < rows[i].length(); j++) {
                    helpGrid[i][j] = rows[i].substring(j, j + 1);
                }
            }
        }
        return helpGrid;
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        setKey(keyBit(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyBit(keyCode), false);
    }

    /**
     * Key codes with no mapping return 0, so setKey then changes no bit.
     */
    private int keyBit(int keyCode) {
        // -6 and -7 are the soft keys on MicroEmulator and most handsets.
        if (keyCode == -6) {
            return KEY_LEFT_SOFT;
        }
        if (keyCode == -7) {
            return KEY_RIGHT_SOFT;
        }
        // The 1 and 5 keys are matched by key code before the game-action mapping is consulted.
        if (keyCode == KEY_NUM1) {
            return KEY_ONE;
        }
        if (keyCode == KEY_NUM5) {
            return KEY_FIRE;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    /**
     * Synchronized with wasPressed and resetKeys so a press arriving while a bit is read and
     * cleared is not lost; a release clears only the held bit, so the latched press survives a
     * short tap.
     */
    private static synchronized void setKey(int bit, boolean down) {
        if (down) {
            heldKeys |= bit;
            pressedKeys |= bit;
        } else {
            heldKeys &= ~bit;
        }
    }

    /**
     * Reads the held state without consuming anything; movement can poll it every frame.
     */
    static boolean isHeld(int key) {
        return (heldKeys & key) != 0;
    }

    /**
     * Reads and clears the bit together, so only the first caller in a frame sees a given press.
     */
    static synchronized boolean wasPressed(int key) {
        boolean pressed = (pressedKeys & key) != 0;
        pressedKeys &= ~key;
        return pressed;
    }

    static boolean isFireKey() {
        return wasPressed(KEY_FIRE);
    }

    static boolean isUpKey() {
        return wasPressed(KEY_UP);
    }

    static boolean isDownKey() {
        return wasPressed(KEY_DOWN);
    }

    static boolean isLeftSoftKey() {
        return wasPressed(KEY_LEFT_SOFT);
    }

    static boolean isRightSoftKey() {
        return wasPressed(KEY_RIGHT_SOFT);
    }

    /**
     * Uses the same latch as isRightSoftKey; whichever of the two is called first in a frame takes
     * the press.
     */
    static boolean isSkipKey() {
        return wasPressed(KEY_RIGHT_SOFT);
    }

    static synchronized void resetKeys() {
        pressedKeys = 0;
    }

    // ---- helpers ----

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException("cannot load " + path);
        }
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Returns the value scaled by 1000 and rounded to the nearest whole: sin(30) gives 500,
     * sin(90) gives 1000.
     */
    static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1000 + 0.5);
    }

    static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 1000 + 0.5);
    }

    /**
     * Both bounds are included: randomInt(2, 5) yields 2 to 5; max must not be below min, or
     * nextInt gets a bound of zero or less and throws.
     */
    static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * chance(30) is true about 30 times in 100; chance(0) is never true and chance(100) always is.
     */
    static boolean chance(int percent) {
        return random.nextInt(100) < percent;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not meet: x1 0, w1 10 and x2 10
     * give false.
     */
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Frames are stacked vertically in the sheet, frame i starting at y = i * h.
     */
    static Image sliceImage(Image sheet, int w, int h, int i) {
        return Image.createImage(sheet, 0, i * h, w, h, 0);
    }

    // The dialog's and the prompts' lines, broken as ScrollList breaks its own.
    static String[] wrapText(String text, int width) {
        return ScrollList.wrapText(text, width);
    }

    static int getLineHeight() {
        return font.getHeight();
    }

    /**
     * Draws and flushes directly, so it works during loading before the game loop exists.
     */
    static void setLoadProgress(int n) {
        Graphics g = instance.getGraphics();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        // The bar is scaled to 126: n = 64 shows 50% and fills 197 * 64 / 126 = 100 px of the bar.
        g.drawString("载入中 " + n * 100 / 126 + "%", 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(20, 160, 200, 10);
        g.fillRect(22, 162, 197 * n / 126, 7);
        instance.flushGraphics();
    }

    static void fillPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 8192 is FLIP_HORIZONTAL of Nokia's DirectGraphics: a left-right mirror.
    static void drawTransformed(Graphics g, Image img, int x, int y, int transform) {
        // Any other transform value is drawn as is.
        int trans = transform == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawBackground(Graphics g) {
        g.setColor(0x102030);
        g.fillRect(0, 0, 240, 320);
    }

    // The bar's key row sits 62 px below y: it is off screen at 308 and at the bottom at 240.
    static void drawSoftKeyBar(Graphics g, int y) {
        // With y at 240 the bar's top lands at 302 and its 18 px end at the screen's bottom edge.
        fillPanel(g, 0, y + 62, 240, 18, 0x203040, 0x8090a0);
        g.drawImage(leftKeyImage, 4, y + 71, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(rightKeyImage, 236, y + 71, Graphics.VCENTER | Graphics.RIGHT);
    }

    // The hint runs right to left across the shop; opening the shop starts it again at the right.
    static void drawBuyHint(Graphics g, int y) {
        String hint = "按5键购买";
        // A 160 px window from x 40 to 200; the text enters at the right edge when scrollOffset is
        // 0.
        g.setClip(40, y + 44, 160, getLineHeight());
        g.setColor(0xffff00);
        g.drawString(hint, 200 - scrollOffset, y + 44, Graphics.TOP | Graphics.LEFT);
        resetClip(g);
        // The offset wraps only after the text has passed the whole window plus its own width, so
        // it leaves fully at the left before starting again.
        scrollOffset = (scrollOffset + 2) % (160 + font.stringWidth(hint));
    }

    // The title blinks between its two images.
    static void drawTitleBar(Graphics g, int x, int y, Image off, Image on) {
        // Swaps every five frames: ticks 0 to 4 show on, 5 to 9 off.
        g.drawImage(tick / 5 % 2 == 0 ? on : off, x, y, 0);
    }

    // The placeholder portraits carry the whole figure; there is no separate face to draw.
    static void drawLeftPortraitFace(Graphics g, int x, int y) {}

    static void drawRightPortraitFace(Graphics g, int x, int y) {}

    static void drawMirroredPortraitFace(Graphics g, int x, int y) {}

    // Numbers ignore the caller's clip (the shop and the HUD leave a bar's clip set), as digit
    // images clipped one by one would.
    private static void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
        // The clip is left full afterwards, not restored to the caller's.
        resetClip(g);
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | anchor);
    }

    static void drawNumber(Graphics g, int x, int y, int value) {
        drawText(g, "" + value, x, y, 0xffffff, Graphics.HCENTER);
    }

    static void drawScore(Graphics g, int x, int y, int value) {
        drawText(g, "" + value, x, y, 0xffffff, Graphics.RIGHT);
    }

    static void drawMoney(Graphics g, int x, int y, int value) {
        drawText(g, "" + value, x, y, 0xffffff, Graphics.LEFT);
    }

    static void drawTime(Graphics g, int x, int y, int min, int sec) {
        // Seconds under ten get a leading zero: 3 minutes 7 seconds draws 3:07.
        drawText(g, min + (sec < 10 ? ":0" : ":") + sec, x, y, 0xffffff, Graphics.LEFT);
    }

    // tenths comes in hundredths steps (70 for .7)
    static void drawCountdown(Graphics g, int x, int y, int sec, int tenths) {
        // Integer division keeps one digit: sec 4 and tenths 35 draw 4.3.
        drawText(g, sec + "." + tenths / 10, x, y, 0xffff00, Graphics.LEFT);
    }

    static void drawPercent(Graphics g, int x, int y, int value) {
        drawText(g, value + "%", x, y, 0xffffff, Graphics.RIGHT);
    }

    static void drawHealthText(Graphics g, int x, int y, int value, int max) {
        drawText(g, value + "/" + max, x, y, 0xffffff, Graphics.LEFT);
    }

    // The current value ends at x; the value after the upgrade starts at x, in green.
    static void drawStatValue(Graphics g, int x, int y, int value, boolean isNew) {
        drawText(g, "" + value, x, y, isNew ? 0x00ff00 : 0xffffff, isNew ? Graphics.LEFT : Graphics.RIGHT);
    }

    static void drawPopupNumber(Graphics g, int x, int y, int value, boolean b) {
        drawText(g, "" + value, x, y, 0xffff00, Graphics.LEFT);
    }

    // ---- music ----

    static void pauseMusic() {
        try {
            // Nothing to stop while no player has been created.
            if (music != null) {
                music.stop();
            }
        } catch (MediaException e) {
        }
    }

    static void resumeMusic() {
        try {
            if (music == null) {
                // Created on the first resume and reused; a loop count of -1 repeats the tune
                // until stopped.
                music = Manager.createPlayer(GameUtil.class.getResourceAsStream("/music.mid"), "audio/midi");
                music.setLoopCount(-1);
            }
            music.start();
        } catch (Exception e) {
            // Without a sound device (MicroEmulator's MIDI player needs one) the game plays silent.
            music = null;
        }
    }

    // ---- screens and progress ----

    static void openMenu() {
        // The pause menu opens on its first item, and earlier presses are dropped.
        pauseIndex = 0;
        screen = SCREEN_PAUSE;
        resetKeys();
    }

    static void enterLevel() {
        // The world comes from the stage number: stage 37 gives world 3.
        stageIndex = BattleStage.stageNumber / levelsPerWorld;
        BattleStage.instance.startLevel();
        screen = SCREEN_PLAY;
    }

    static void showWorldClear() {
        screen = SCREEN_WORLD_CLEAR;
        resetKeys();
    }

    static void showEnding() {
        screen = SCREEN_ENDING;
        resetKeys();
    }

    // five worlds of ten levels
    static boolean isLastWorld() {
        // Worlds are numbered from 0, so 4 is the fifth.
        return stageIndex == 4;
    }

    // The saved progress moves on to the next world; the last world has none.
    static void setWorldCleared(boolean b) {
        // Clearing world 1 sets the progress to world 2, level 0; clearing world 4 leaves it as it
        // was.
        if (b && stageIndex < 4) {
            progressWorld = stageIndex + 1;
            unlockedLevel = 0;
        }
    }

    // Only a level of the world the progress stands in counts (not the world just cleared).
    static void unlockLevel(int i) {
        // Raises the level only: with level 3 unlocked, unlockLevel(2) changes nothing.
        if (stageIndex == progressWorld && i > unlockedLevel) {
            unlockedLevel = i;
        }
    }

    static int getUnlockedLevel() {
        return unlockedLevel;
    }

    /**
     * Record layout: world, level, then per item an int level and a boolean equipped, then the sub
     * weapon; loadProgress reads the same order, so both must change together.
     */
    static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(progressWorld);
            out.writeInt(unlockedLevel);
            for (int i = 0; i < Stage.itemLevels.length; i++) {
                out.writeInt(Stage.itemLevels[i]);
                out.writeBoolean(Stage.equipped[i]);
            }
            out.writeInt(Stage.subWeapon);
            Sfx.saveRecord("progress", bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void loadProgress() {
        // Without a saved record the current values are kept.
        byte[] data = Sfx.loadRecord("progress");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            progressWorld = in.readInt();
            unlockedLevel = in.readInt();
            for (int i = 0; i < Stage.itemLevels.length; i++) {
                Stage.itemLevels[i] = in.readInt();
                Stage.equipped[i] = in.readBoolean();
            }
            Stage.subWeapon = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void onPurchase() {
        Stage.refreshEquipment();
    }
}
