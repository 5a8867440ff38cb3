import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** SKELETON: the engine; to be filled. */
public final class GameUtil extends GameCanvas implements Runnable {
    static GameUtil instance;
    static Font font = Font.getFont(0, 0, 8);
    static int frameTime = 100;
    static int stageIndex;
    static Image portraitLeft, portraitRight, shopBackground, shopTitleSheet, cursorBack, cursorFront, barSheet,
            leftKeyImage, rightKeyImage;
    static int slideX, slideY, cursorOffset, scrollOffset, menuIndex;
    static int levelsPerWorld = 10;
    static boolean bonusEnabled, musicEnabled;

    // key bits for isHeld / wasPressed
    static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_LEFT_SOFT = 32,
            KEY_RIGHT_SOFT = 64, KEY_ONE = 128;

    GameUtil() { super(false); instance = this; }
    public void run() {}
    static Image loadImage(String path) { return null; }
    static void resetClip(Graphics g) { g.setClip(0, 0, 240, 320); }
    static int sin(int degrees) { return 0; }
    static int cos(int degrees) { return 0; }
    static int randomInt(int min, int max) { return min; }
    static boolean chance(int percent) { return false; }
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { return false; }
    static Image sliceImage(Image sheet, int w, int h, int i) { return sheet; }
    static String[] wrapText(String text, int width) { return new String[] {text}; }
    static int getLineHeight() { return font.getHeight(); }
    static boolean isHeld(int key) { return false; }
    static boolean wasPressed(int key) { return false; }
    static boolean isFireKey() { return false; }
    static boolean isUpKey() { return false; }
    static boolean isDownKey() { return false; }
    static boolean isLeftSoftKey() { return false; }
    static boolean isRightSoftKey() { return false; }
    static boolean isSkipKey() { return false; }
    static void resetKeys() {}
    static void setLoadProgress(int n) {}
    static void fillPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {}
    static void drawTransformed(Graphics g, Image img, int x, int y, int transform) {}
    static void drawBackground(Graphics g) {}
    static void drawSoftKeyBar(Graphics g, int y) {}
    static void drawBuyHint(Graphics g, int y) {}
    static void drawTitleBar(Graphics g, int x, int y, Image off, Image on) {}
    static void drawLeftPortraitFace(Graphics g, int x, int y) {}
    static void drawRightPortraitFace(Graphics g, int x, int y) {}
    static void drawMirroredPortraitFace(Graphics g, int x, int y) {}
    static void drawNumber(Graphics g, int x, int y, int value) {}
    static void drawScore(Graphics g, int x, int y, int value) {}
    static void drawMoney(Graphics g, int x, int y, int value) {}
    static void drawTime(Graphics g, int x, int y, int min, int sec) {}
    static void drawCountdown(Graphics g, int x, int y, int sec, int tenths) {}
    static void drawPercent(Graphics g, int x, int y, int value) {}
    static void drawHealthText(Graphics g, int x, int y, int value, int max) {}
    static void drawStatValue(Graphics g, int x, int y, int value, boolean isNew) {}
    static void drawPopupNumber(Graphics g, int x, int y, int value, boolean b) {}
    static void pauseMusic() {}
    static void resumeMusic() {}
    static void openMenu() {}
    static void enterLevel() {}
    static void showWorldClear() {}
    static void showEnding() {}
    static boolean isLastWorld() { return false; }
    static void setWorldCleared(boolean b) {}
    static void unlockLevel(int i) {}
    static int getUnlockedLevel() { return 0; }
    static void saveProgress() {}
    static void onPurchase() {}
}
