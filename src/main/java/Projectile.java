/*
 * Moves a large shot from a start point toward a target one pixel per render, then plays a short
 * explosion. While travelling it steps along whichever axis has the larger distance and computes
 * the other from the straight line in fixed point; once it reaches the target on that axis it
 * alternates two strip images for ten renders and sets expired. curX/curY is the sprite's top-left
 * corner and worldX/worldY its centre, twelve pixels in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {
    private static Image frameA;
    private static Image frameB;
    int curX;
    int curY;
    int worldY;
    int worldX;
    static int offsetY = 12;
    static int offsetX = 12;
    private int startY;
    private int startX;
    private int targetX;
    private int targetY;
    private boolean horizontal;
    private static int speed = 1;
    private int explodeTicks;
    boolean expired;
    private boolean arrived;
    private int animFrame;
    int damage;

    public Projectile(int startX, int startY, int targetX, int targetY, int damage) {
        this.worldX = startX;
        this.worldY = startY;
        this.curX = this.startX = startX - offsetX;
        this.curY = this.startY = startY - offsetY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.damage = damage;
        // A tie in distance picks the vertical branch; that branch divides by the y distance only
        // while curY differs from targetY, so a zero-length shot arrives on its first render
        // without dividing.
        this.horizontal = Math.abs(this.startX - targetX) > Math.abs(this.startY - targetY);
    }

    public static void loadImages() {
        frameA = GameUtil.loadImage("/bulletBig0.io");
        frameB = GameUtil.loadImage("/bulletBig00.io");
    }

    public final void render(Graphics graphics) {
        // Cycles 1, 2, 3, 0; the strip is shifted left 24 pixels per frame so the 24-pixel clip
        // shows one cell.
        if (++this.animFrame > 3) {
            this.animFrame = 0;
        }
        if (this.arrived) {
            graphics.setClip(this.curX - BattleState.cameraX, this.curY - BattleState.cameraY, 24, 24);
            if (this.explodeTicks % 2 == 0) {
                graphics.drawImage(frameA, this.curX - this.animFrame * 24 - BattleState.cameraX, this.curY - BattleState.cameraY, 0);
            } else {
                graphics.drawImage(frameB, this.curX - this.animFrame * 24 - BattleState.cameraX, this.curY - BattleState.cameraY, 0);
            }
            GameUtil.resetClip(graphics);
            this.explodeTicks++;
            if (this.explodeTicks == 10) {
                this.expired = true;
            }
            return;
        }
        graphics.setClip(this.curX - BattleState.cameraX, this.curY - BattleState.cameraY, 24, 24);
        graphics.drawImage(frameA, this.curX - this.animFrame * 24 - BattleState.cameraX, this.curY - BattleState.cameraY, 0);
        GameUtil.resetClip(graphics);
        // Step along the dominant axis and interpolate the other one.
        if (this.horizontal) {
            if (this.curX > this.targetX) {
                this.curX = this.curX - speed;
                // The slope is kept times 1000 and truncated: from (0,0) to (100,50) it is 500, so
                // curX 1 gives curY 0 and curX 2 gives curY 1.
                this.curY = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.curX - this.startX) / 1000 + this.startY;
            } else if (this.curX < this.targetX) {
                this.curX = this.curX + speed;
                this.curY = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.curX - this.startX) / 1000 + this.startY;
            } else {
                this.arrived = true;
            }
        } else if (this.curY > this.targetY) {
            this.curY = this.curY - speed;
            this.curX = (this.curY - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
        } else if (this.curY < this.targetY) {
            this.curY = this.curY + speed;
            this.curX = (this.curY - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
        } else {
            this.arrived = true;
        }
        // Updated after the step so worldX/worldY track the new centre; the explosion branch
        // returns earlier and leaves them at the arrival point.
        this.worldX = this.curX + offsetX;
        this.worldY = this.curY + offsetY;
    }
}
