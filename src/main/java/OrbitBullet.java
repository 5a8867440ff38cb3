/*
 * Keeps a small bullet circling its owning tower and draws it each frame. render recomputes the
 * position from the owner's current centre, advances the angle by 5 degrees and copies the owner's
 * firing flag; while firing it alternates two images and sets finished on the tenth such render,
 * otherwise it draws only the first image. drawX/drawY is the top-left corner, with
 * centerX/centerY eight pixels further in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OrbitBullet {
    int drawX;
    int drawY;
    int centerX;
    int centerY;
    private int angle;
    Tower owner;
    static int halfW = 8;
    static int halfH = 8;
    private static Image frameEven;
    private static Image frameOdd;
    int ownerLevel;
    private boolean firing;
    boolean finished;
    boolean hidden;
    private int animTick;

    public OrbitBullet(int centerX, int centerY, int angle, Tower tower) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.drawX = centerX - halfW;
        this.drawY = centerY - halfH;
        this.angle = angle;
        this.owner = tower;
        // Taken once here, while render reads the owner's live level on every frame.
        this.ownerLevel = tower.level;
    }

    public static void loadImages() {
        frameEven = GameUtil.loadImage("/bulletMid0.io");
        frameOdd = GameUtil.loadImage("/bulletMid00.io");
    }

    public final void render(Graphics graphics) {
        // Trig values are scaled by 1000.
        if (this.owner.level == 0) {
            // Level 0 orbits at Tower.orbitRadius and other levels at 8 pixels; y subtracts the
            // sine because screen y grows downward, so angle 90 puts the bullet radius pixels
            // above the owner.
            this.drawX = this.owner.centerX - halfW + Tower.orbitRadius * GameUtil.cos(this.angle) / 1000;
            this.drawY = this.owner.centerY - halfH - Tower.orbitRadius * GameUtil.sin(this.angle) / 1000;
        } else {
            this.drawX = this.owner.centerX - halfW + 8 * GameUtil.cos(this.angle) / 1000;
            this.drawY = this.owner.centerY - halfH - 8 * GameUtil.sin(this.angle) / 1000;
        }
        this.centerX = this.drawX + halfW;
        this.centerY = this.drawY + halfH;
        this.angle += 5;
        // Wraps only above 360: 365 becomes 5, while 360 itself is kept until the next step.
        if (this.angle > 360) {
            this.angle = this.angle % 360;
        }
        this.firing = this.owner.firing;
        if (this.firing) {
            if (this.animTick % 2 == 0) {
                graphics.drawImage(frameEven, this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY, 0);
            } else {
                graphics.drawImage(frameOdd, this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY, 0);
            }
            this.animTick++;
            // animTick counts only firing renders; if the owner stops firing early the count
            // pauses rather than resets.
            if (this.animTick == 10) {
                this.finished = true;
            }
            return;
        }
        graphics.drawImage(frameEven, this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY, 0);
    }
}
