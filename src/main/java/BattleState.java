import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: a map of tiles (0 ground, 1 trees drawn over the tanks, 2 water, 3 steel) and of
 * objects on them (-1 none, 0 brick, 1 the base), the player's spawn, the enemy templates, the
 * base and the camera. A level file holds: short columns, rows; a byte per tile; a byte per
 * object; short spawnX, spawnY; short baseCol, baseRow, baseHits (baseCol -1: no base); short
 * template count, then six shorts per template.
 */
public final class BattleState {
    static int cameraX, cameraY;
    static int viewWidth = 240, viewHeight = 320;
    static int mapColumns, mapRows;
    static int tileSize = 16;
    // {tileCol, tileRow, destroyed (0/1), hitsLeft}, null on levels without a base
    static int[] baseState;
    // water and steel stop tanks and shots in every world
    static int[] blockingTile = {2, 2, 2, 2, 2};
    // bricks and the base break; nothing at or above it does
    static int breakableLimit = 2;
    static int[] hitFlags = new int[4];
    static final int TREES = 1, OUTER_WALL = 3, BASE = 1;
    private static byte[] tiles;
    private static byte[] objects;
    private static boolean baseFortified;
    // hits of the level's base, for a paid repair
    private static int baseHits;
    private int[] playerSpawn = new int[2];
    private Image[] tileImages;
    private Image[] objectImages;
    // one row per enemy template; an enemy is new Scene(template)
    int[][] enemyTemplates = new int[0][];

    public void load(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            mapColumns = in.readShort();
            mapRows = in.readShort();
            tiles = new byte[mapColumns * mapRows];
            objects = new byte[tiles.length];
            in.readFully(tiles);
            in.readFully(objects);
            playerSpawn[0] = in.readShort();
            playerSpawn[1] = in.readShort();
            int baseCol = in.readShort();
            int baseRow = in.readShort();
            baseHits = in.readShort();
            baseState = baseCol < 0 ? null : new int[] {baseCol, baseRow, 0, baseHits};
            enemyTemplates = new int[in.readShort()][6];
            for (int i = 0; i < enemyTemplates.length; i++) {
                for (int j = 0; j < 6; j++) {
                    enemyTemplates[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        baseFortified = false;
        hitFlags = new int[4];
        follow(playerSpawn[0], playerSpawn[1]);
    }

    public int[] getPlayerSpawn() {
        return playerSpawn;
    }

    // Centres the camera on (cx, cy) without showing anything outside the map.
    static void follow(int cx, int cy) {
        cameraX = Math.max(0, Math.min(cx - viewWidth / 2, mapColumns * tileSize - viewWidth));
        cameraY = Math.max(0, Math.min(cy - viewHeight / 2, mapRows * tileSize - viewHeight));
    }

    public void loadImages() {
        tileImages = new Image[] {GameUtil.loadImage("/tileGround.io"), GameUtil.loadImage("/tileTree.io"),
                GameUtil.loadImage("/tileWater.io"), GameUtil.loadImage("/tileSteel.io")};
        objectImages = new Image[] {GameUtil.loadImage("/tileBrick.io"), GameUtil.loadImage("/tileBase.io")};
    }

    public void drawGround(Graphics g) {
        drawLayer(g, 0);
    }

    // Water and steel.
    public void drawTiles(Graphics g) {
        drawLayer(g, 1);
    }

    // The objects on the tiles: bricks and the base.
    public void drawDecorations(Graphics g) {
        drawLayer(g, 3);
    }

    // The treetops cover the tanks.
    public void drawForeground(Graphics g) {
        drawLayer(g, 2);
    }

    // Layer 0 ground everywhere, 1 blocking tiles, 2 trees, 3 objects; visible tiles only.
    private void drawLayer(Graphics g, int layer) {
        for (int row = cameraY / tileSize; row <= (cameraY + viewHeight - 1) / tileSize && row < mapRows; row++) {
            for (int col = cameraX / tileSize; col <= (cameraX + viewWidth - 1) / tileSize && col < mapColumns; col++) {
                int x = col * tileSize - cameraX;
                int y = row * tileSize - cameraY;
                int tile = tiles[row * mapColumns + col];
                int object = objects[row * mapColumns + col];
                if (layer == 0) {
                    g.drawImage(tileImages[0], x, y, 0);
                } else if (layer == 1 && tile >= blockingTile[GameUtil.stageIndex]) {
                    g.drawImage(tileImages[tile], x, y, 0);
                } else if (layer == 3 && object != -1) {
                    g.drawImage(objectImages[object], x, y, 0);
                } else if (layer == 2 && tile == TREES) {
                    g.drawImage(tileImages[TREES], x, y, 0);
                }
            }
        }
    }

    static boolean isOnScreen(int x, int y, int w, int h) {
        return x + w > 0 && x < viewWidth && y + h > 0 && y < viewHeight;
    }

    // Tile column or row of a map coordinate; -1 left of or above the map.
    private static int cell(int v) {
        return v < 0 ? -1 : v / tileSize;
    }

    private static int tile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapColumns || row >= mapRows) {
            return OUTER_WALL;
        }
        return tiles[row * mapColumns + col];
    }

    private static int object(int col, int row) {
        if (col < 0 || row < 0 || col >= mapColumns || row >= mapRows) {
            return -1;
        }
        return objects[row * mapColumns + col];
    }

    static int tileAt(int[] point) {
        return tile(cell(point[0]), cell(point[1]));
    }

    static int objectAt(int[] point) {
        return object(cell(point[0]), cell(point[1]));
    }

    // Removes a brick; the base only loses a hit, and none while fortified.
    static void destroyAt(int[] point) {
        int col = cell(point[0]);
        int row = cell(point[1]);
        int object = object(col, row);
        if (object == BASE) {
            if (baseFortified) {
                return;
            }
            if (--baseState[3] > 0) {
                return;
            }
            baseState[2] = 1;
        }
        if (object != -1) {
            objects[row * mapColumns + col] = -1;
        }
    }

    static boolean blocksTank(int x, int y, int w, int h) {
        for (int row = cell(y); row <= cell(y + h - 1); row++) {
            for (int col = cell(x); col <= cell(x + w - 1); col++) {
                if (tile(col, row) >= blockingTile[GameUtil.stageIndex] || object(col, row) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hitsPlayer(Shell shell) {
        Stage p = BattleStage.player;
        return GameUtil.intersects(shell.rectTopLeft[0], shell.rectTopLeft[1], Shell.width, Shell.height, p.x, p.y,
                p.width, p.height);
    }

    static int playerX() {
        return BattleStage.getPlayerCenterX();
    }

    static int playerY() {
        return BattleStage.getPlayerCenterY();
    }

    static int getBaseX() {
        return baseState[0] * tileSize;
    }

    static int getBaseY() {
        return baseState[1] * tileSize;
    }

    static void fortifyBase() {
        baseFortified = true;
    }

    static void unfortifyBase() {
        baseFortified = false;
    }

    // A paid repair (Sfx prompt 2) puts the base back whole.
    static void repairBase() {
        baseState[2] = 0;
        baseState[3] = baseHits;
        objects[baseState[1] * mapColumns + baseState[0]] = BASE;
    }
}
