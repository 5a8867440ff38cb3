/*
 * Shows a pickup box over a scene for a limited time and draws related icons from a strip of
 * 14-pixel rows. The constructor flags the scene's pickupPending, and paintPhase only positions
 * the box until start records the start time; afterwards it draws the box for five seconds, blinks
 * it until eight seconds and then reports finished. The first banner created is kept in instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBanner {
    private Scene owner;
    static int width = 14;
    static int height = 14;
    private int frameTick;
    static StatusBanner instance;
    byte slot;
    int drawX;
    int drawY;
    private byte phase;
    private long startTime;
    private long elapsed;
    private boolean blinkOn;
    private static Image sprite;

    static {
        String[] text = {"修理器", "时空机", "超级盾", "稳固后防", "预设炸弹", "核能电池", "加速器"};
    }

    public StatusBanner(Scene scene, byte slot) {
        if (instance == null) {
            instance = this;
        }
        scene.pickupPending = true;
        this.slot = slot;
        this.phase = 0;
        this.owner = scene;
    }

    static void loadSprite() {
        sprite = GameUtil.loadImage("/pro.io");
    }

    public final boolean isFinished() {
        return this.phase == 3;
    }

    public final void start() {
        this.phase = 1;
        this.startTime = System.currentTimeMillis();
    }

    // Phase 1 shows the box, phase 2 (from 5 s) blinks it, phase 3 (from 8 s) ends it.
    public final void paintPhase(Graphics graphics) {
        if (this.phase == 0) {
            // Centres the box in the owner: x 100 and width 30 give drawX 100 + 8 = 108.
            this.drawX = this.owner.x + (this.owner.width - width) / 2;
            this.drawY = this.owner.y + (this.owner.height - height) / 2;
            return;
        }
        this.elapsed = System.currentTimeMillis() - this.startTime;
        switch (this.phase) {
            case 1:
                this.drawBox(graphics);
                break;
            case 2:
                // Visible in the first half of each second, hidden in the second half.
                if (this.elapsed % 1000 > 500) {
                    if (this.blinkOn) {
                        this.blinkOn = false;
                    }
                } else if (!this.blinkOn) {
                    this.blinkOn = true;
                }
                if (this.blinkOn) {
                    this.drawBox(graphics);
                }
                break;
        }
        // Phase changes are checked after drawing, so they take effect on the next call; a gap
        // past eight seconds goes straight from phase 1 to 3.
        if (this.elapsed >= 5000 && this.elapsed < 8000 && this.phase != 2) {
            this.phase = 2;
        }
        if (this.elapsed >= 8000 && this.phase != 3) {
            this.phase = 3;
        }
    }

    public final void paintIcon(Graphics graphics, int x, int y, int row) {
        // frameTick runs 1 to 9 then 0, and the icon shows for values 0 to 5, six calls in ten,
        // always at the fixed screen spot 121, 297.
        if (++this.frameTick == 10) {
            this.frameTick = 0;
        }
        if (this.frameTick <= 5) {
            graphics.setClip(121, 297, width, height);
            graphics.drawImage(sprite, 121, 297 - row * height, 0);
            GameUtil.resetClip(graphics);
        }
    }

    public static void drawIcon(Graphics graphics, int x, int y, int row) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(sprite, x, y - row * height, 0);
        GameUtil.resetClip(graphics);
    }

    private void drawBox(Graphics graphics) {
        GameUtil.resetClip(graphics);
        graphics.setClip(this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY, width, height);
        graphics.drawImage(sprite, this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY - this.slot * height, 0);
        GameUtil.resetClip(graphics);
        graphics.setColor(16711680);
        // The outline is one pixel smaller in each size so it lies on the box's own edge pixels.
        graphics.drawRect(this.drawX - BattleState.cameraX, this.drawY - BattleState.cameraY, width - 1, height - 1);
    }
}
