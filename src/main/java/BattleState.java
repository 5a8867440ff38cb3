import javax.microedition.lcdui.Graphics;

/** SKELETON: the level; to be filled. */
public final class BattleState {
    static int cameraX, cameraY;
    static int viewWidth = 240, viewHeight = 320;
    static int mapColumns, mapRows;
    static int tileSize = 16;
    static int[] baseState;
    static int[] blockingTile = new int[5];
    static int breakableLimit;
    static int[] hitFlags = new int[4];
    // one row per enemy template; an enemy is new Scene(template)
    int[][] enemyTemplates = new int[0][];

    public void load(String path) {}
    public int[] getPlayerSpawn() { return new int[2]; }
    public void loadImages() {}
    public void drawGround(Graphics g) {}
    public void drawTiles(Graphics g) {}
    public void drawDecorations(Graphics g) {}
    public void drawForeground(Graphics g) {}
    static boolean isOnScreen(int x, int y, int w, int h) { return false; }
    static int tileAt(int[] point) { return 0; }
    static int objectAt(int[] point) { return -1; }
    static void destroyAt(int[] point) {}
    static boolean hitsPlayer(Shell shell) { return false; }
    static int playerX() { return 0; }
    static int playerY() { return 0; }
    static int getBaseX() { return 0; }
    static int getBaseY() { return 0; }
    static void fortifyBase() {}
    static void unfortifyBase() {}
}
