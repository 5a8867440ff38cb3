import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture centred over the field. Made with a kind, it plays once (0 an enemy's explosion, 1
 * the bomber's blast) and BattleStage drops it when it is finished. start() holds it until
 * stop(): the player's aura (kind 5) follows the player, who is invincible while it is active.
 */
public final class Overlay {
    static final int AURA = 5;
    // frames a picture made with a kind plays
    private static final int PLAY_FRAMES = 6;
    private static Image explosion;
    private static Image blast;
    private static Image aura;

    private int x;
    private int y;
    private int kind;
    private int framesLeft = PLAY_FRAMES;
    // set by start(), cleared by stop()
    boolean active;
    private int frameCount;

    Overlay(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    static void loadImages() {
        explosion = GameUtil.loadImage("/explosion.io");
        blast = GameUtil.loadImage("/blast.io");
        aura = GameUtil.loadImage("/aura.io");
    }

    void start(int x, int y, int n) {
        this.x = x;
        this.y = y;
        this.kind = n;
        this.active = true;
    }

    void stop() {
        active = false;
        framesLeft = 0;
    }

    void draw(Graphics g) {
        if (active) {
            if (kind == AURA) {
                x = BattleStage.getPlayerCenterX();
                y = BattleStage.getPlayerCenterY();
                // shown every other frame, so the tank under it stays in sight
                if ((++frameCount & 1) == 0) {
                    return;
                }
            }
        } else if (framesLeft > 0) {
            framesLeft--;
        } else {
            return;
        }
        GameUtil.resetClip(g);
        g.drawImage(kind == AURA ? aura : kind == 1 ? blast : explosion, x - BattleState.cameraX,
                y - BattleState.cameraY, Graphics.HCENTER | Graphics.VCENTER);
    }

    boolean isFinished() {
        return !active && framesLeft == 0;
    }
}
