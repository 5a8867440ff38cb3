/*
 * Moves a shell in a straight line and decides when it should be removed. paint advances it speed
 * pixels in its direction, recomputes its 10×10 box and draws the next animation frame, while
 * update, called separately, returns true once the shell is dead, leaves the view on its leading
 * side, hits a player who is not invincible, or touches a blocking tile or object at any box
 * corner. Effects are spawned through the scene's effect sink, and loadAssets must fill the shared
 * frame tables before any shell is painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shell {
    int posX;
    int posY;
    static int width = 10;
    static int height = 10;
    private int[] center = new int[2];
    private int speed;
    int direction;
    private static short[][] frameSeq;
    private static short[][] frameTable;
    private static short[] frameInfo;
    private static Image[] frames;
    private static Image sheet;
    private int animIndex;
    private int frameIndex;
    boolean dead;
    private EffectSink sink;
    /**
     * Stage index taken at construction; selects this shell's threshold in
     * BattleState.blockingTile.
     */
    private int hitSlot;
    private int screenX;
    private int screenY;
    /**
     * Corner points of the box, the right and bottom ones lying one past its last pixel; each is
     * probed against the map in update.
     */
    int[] rectTopLeft = new int[2];
    private int[] rectTopRight = new int[2];
    private int[] rectBottomLeft = new int[2];
    private int[] rectBottomRight = new int[2];
    private boolean hitThisFrame;
    private int hitValue;
    private int hitStatus;

    public Shell(int x, int y, int dir, int kind, Scene scene) {
        this.hitSlot = GameUtil.stageIndex;
        this.posX = x;
        this.posY = y;
        this.direction = dir;
        this.speed = 8;
        // Kinds from 3 on have one animation per direction.
        if (kind < 3) {
            this.animIndex = kind;
        } else {
            // Four animations per kind from 3 on, one per direction: kind 4 moving in direction 2
            // uses 3 + (1 << 2) + 2 = 9. The shift binds looser than the subtraction.
            this.animIndex = 3 + (kind - 3 << 2) + dir;
        }
        this.sink = scene.effectLayer;
        int oldAnim = this.animIndex;
        if (this.animIndex != oldAnim) {
            this.animIndex = oldAnim;
            this.frameIndex = 0;
        }
        updateRects();
    }

    static void loadAssets() {
        // Slices the sheet into per-part images, then drops the sheet and requests collection so
        // only the slices stay in memory.
        sheet = GameUtil.loadImage("/bullet.io");
        frameSeq = Sprites.loadSequences("/bullet.mdat");
        frameTable = Sprites.loadFrames("/bullet.fdat");
        frameInfo = Sprites.loadParts("/bullet.pdat");
        frames = Sprites.sliceImage(sheet, frameInfo);
        sheet = null;
        System.gc();
    }

    private void updateRects() {
        // Offsetting by 5, half of width and height, keeps posX/posY at the box centre, which
        // center therefore repeats.
        this.rectTopLeft[0] = this.posX - 5;
        this.rectTopLeft[1] = this.posY - 5;
        this.rectTopRight[0] = this.rectTopLeft[0] + width;
        this.rectTopRight[1] = this.rectTopLeft[1];
        this.rectBottomLeft[0] = this.rectTopLeft[0];
        this.rectBottomLeft[1] = this.rectTopLeft[1] + height;
        this.rectBottomRight[0] = this.rectTopLeft[0] + width;
        this.rectBottomRight[1] = this.rectTopLeft[1] + height;
        this.center[0] = this.rectTopLeft[0] + width / 2;
        this.center[1] = this.rectTopLeft[1] + height / 2;
    }

    public final void paint(Graphics graphics) {
        // Direction 0 moves up, 1 down, 2 left, 3 right; any other value leaves the shell in
        // place. Moving happens before drawing, so each paint is one step.
        switch (this.direction) {
            case 0:
                this.move(0, -this.speed);
                break;
            case 1:
                this.move(0, this.speed);
                break;
            case 2:
                this.move(-this.speed, 0);
                break;
            case 3:
                this.move(this.speed, 0);
        }
        this.updateRects();
        Sprites.drawFrame(frames, graphics, frameTable[frameSeq[this.animIndex][this.frameIndex]], frameInfo, this.posX - BattleState.cameraX, this.posY - BattleState.cameraY, 0, false);
        // Wraps to the first frame after the last one of the current sequence.
        if (++this.frameIndex > frameSeq[this.animIndex].length - 1) {
            this.frameIndex = 0;
        }
        GameUtil.resetClip(graphics);
    }

    private void move(int dx, int dy) {
        this.posX = this.posX + dx;
        this.posY = this.posY + dy;
    }

    // Returns true when the shell is gone: off screen, hit the player or hit a tile.
    public final boolean update() {
        // A shell already marked dead spawns effect 0 at its centre and is reported gone.
        if (this.dead) {
            this.sink.spawn(this.center[0], this.center[1], 0);
            return true;
        }
        boolean outOfBounds;
        this.updateRects();
        this.screenX = this.rectTopLeft[0] - BattleState.cameraX;
        this.screenY = this.rectTopLeft[1] - BattleState.cameraY;
        // Only the edge the shell is heading toward is tested: moving up, it is gone once its top
        // reaches screen y 0 or above; moving right, once its right edge reaches viewWidth.
        switch (this.direction) {
            case 0:
                if (this.screenY <= 0) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 1:
                if (this.screenY + height >= BattleState.viewHeight) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 2:
                if (this.screenX <= 0) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 3:
                if (this.screenX + width >= BattleState.viewWidth) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            default:
                outOfBounds = false;
        }
        if (outOfBounds) {
            return true;
        }
        // The player test runs before the map test, so a shell hitting both reports only the
        // player. Against an invincible player the flag is cleared and the shell flies on.
        if (BattleState.hitsPlayer(this)) {
            if (!BattleStage.player.isInvincible()) {
                this.sink.spawn(BattleState.playerX(), BattleState.playerY(), 1);
                BattleState.hitFlags[2] = 1;
                return true;
            }
            BattleState.hitFlags[2] = 0;
        }
        this.hitThisFrame = false;
        this.hitValue = BattleState.tileAt(this.rectTopLeft);
        this.hitStatus = BattleState.objectAt(this.rectTopLeft);
        // A corner counts as a hit when its tile is at or above the stage's blocking value or any
        // object is there; an object below breakableLimit on a non-blocking tile is also
        // destroyed, with effect 2. All four corners are checked before returning, so one shell
        // can destroy up to four objects and spawn several effects in one frame.
        if (this.hitValue >= BattleState.blockingTile[this.hitSlot] || this.hitStatus != -1) {
            this.sink.spawn(this.center[0], this.center[1], 0);
            this.hitThisFrame = true;
            if (this.hitValue < BattleState.blockingTile[this.hitSlot] && this.hitStatus < BattleState.breakableLimit) {
                this.sink.spawn(this.center[0], this.center[1], 2);
                BattleState.destroyAt(this.rectTopLeft);
            }
        }
        this.hitValue = BattleState.tileAt(this.rectTopRight);
        this.hitStatus = BattleState.objectAt(this.rectTopRight);
        if (this.hitValue >= BattleState.blockingTile[this.hitSlot] || this.hitStatus != -1) {
            this.sink.spawn(this.center[0], this.center[1], 0);
            this.hitThisFrame = true;
            if (this.hitValue < BattleState.blockingTile[this.hitSlot] && this.hitStatus < BattleState.breakableLimit) {
                this.sink.spawn(this.center[0], this.center[1], 2);
                BattleState.destroyAt(this.rectTopRight);
            }
        }
        this.hitValue = BattleState.tileAt(this.rectBottomLeft);
        this.hitStatus = BattleState.objectAt(this.rectBottomLeft);
        if (this.hitValue >= BattleState.blockingTile[this.hitSlot] || this.hitStatus != -1) {
            this.sink.spawn(this.center[0], this.center[1], 0);
            this.hitThisFrame = true;
            if (this.hitValue < BattleState.blockingTile[this.hitSlot] && this.hitStatus < BattleState.breakableLimit) {
                this.sink.spawn(this.center[0], this.center[1], 2);
                BattleState.destroyAt(this.rectBottomLeft);
            }
        }
        this.hitValue = BattleState.tileAt(this.rectBottomRight);
        this.hitStatus = BattleState.objectAt(this.rectBottomRight);
        if (this.hitValue >= BattleState.blockingTile[this.hitSlot] || this.hitStatus != -1) {
            this.sink.spawn(this.center[0], this.center[1], 0);
            this.hitThisFrame = true;
            if (this.hitValue < BattleState.blockingTile[this.hitSlot] && this.hitStatus < BattleState.breakableLimit) {
                this.sink.spawn(this.center[0], this.center[1], 2);
                BattleState.destroyAt(this.rectBottomRight);
            }
        }
        if (this.hitThisFrame) {
            return true;
        }
        this.updateRects();
        this.screenX = this.rectTopLeft[0] - BattleState.cameraX;
        this.screenY = this.rectTopLeft[1] - BattleState.cameraY;
        switch (this.direction) {
            case 0:
                if (this.screenY <= 0) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 1:
                if (this.screenY + height >= BattleState.viewHeight) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 2:
                if (this.screenX <= 0) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            case 3:
                if (this.screenX + width >= BattleState.viewWidth) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                }
                break;
            default:
                outOfBounds = false;
        }
        if (outOfBounds) {
            return true;
        }
        return false;
    }
}
