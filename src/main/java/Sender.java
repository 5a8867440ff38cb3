import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The boss tank of levels 6..9, 19, 29, 39 and 49. Its phase decides what hurts it: in phase 0
 * only an escort that crashes into it, in phase 1 only the charged shot, in phase 2 any shot of
 * the player. A special boss goes through phases 0, 1 and 2 in one fight; any other one fights
 * in its own phase only. From phase 1 on it fires sparks that BattleStage turns into Towers.
 */
public final class Sender extends Actor {
    static final int SIZE = 48;
    static final int MAX_HEALTH = 150;
    // frames between two sparks, and the frames its death plays
    static final int SPARK_INTERVAL = 30;
    static final int DEATH_FRAMES = 20;
    static final int SPEED = 2;

    int phase;
    // cleared by BattleStage.clearActorBuffers; the boss's own fire goes through BattleStage.sparks
    Vector shotList = new Vector(), orbList = new Vector(), spawnList = new Vector(), effectList = new Vector();
    private Image[] phaseImages;
    private Stage player;
    private boolean special;
    private int health, healthPermille, direction, fireTicks, deathTicks;

    Sender() {}

    // x is the map's centre, where the boss is placed centred; y its top.
    void setup(int type, Stage player, int x, int y, boolean special) {
        this.player = player;
        this.special = special;
        this.phase = type;
        this.width = SIZE;
        this.height = SIZE;
        this.x = x - SIZE / 2;
        this.y = y;
        this.health = MAX_HEALTH;
        this.healthPermille = 1000;
        this.direction = 1;
        this.fireTicks = 0;
        this.deathTicks = 0;
        this.dying = false;
        this.scoreValue = 1000;
    }

    // cause: 0 ordinary shot, 1 charged shot, 2 a self-destructing escort crashing into it
    void hit(int n, int cause) {
        // phase 0: only a crash; phase 1: only the charged shot; phase 2: either shot
        boolean hurts = this.phase == 0 ? cause == 2 : this.phase == 1 ? cause == 1 : cause != 2;
        if (this.dying || !hurts) {
            return;
        }
        this.health -= n;
        if (this.health > 0) {
            return;
        }
        if (this.special && this.phase < 2) {
            // it sheds a shell: the next phase starts with full health
            this.phase++;
            this.health = MAX_HEALTH;
        } else {
            this.health = 0;
            this.dying = true;
        }
    }

    void refreshHealth() {
        this.healthPermille = this.health * 1000 / MAX_HEALTH;
    }

    int getHealthPermille() {
        return this.healthPermille;
    }

    void loadImages() {
        this.phaseImages = new Image[] {GameUtil.loadImage("/boss0.io"), GameUtil.loadImage("/boss1.io"),
                GameUtil.loadImage("/boss2.io")};
    }

    // BattleStage calls this once a frame: the boss moves, fires and dies here.
    public void drawBody(Graphics g) {
        if (this.dying) {
            this.deathTicks++;
            if (this.deathTicks % 4 == 1) {
                this.effectLayer.spawn(this.x + GameUtil.randomInt(0, SIZE), this.y + GameUtil.randomInt(0, SIZE), 2);
            }
            if (this.deathTicks % 2 == 1) {
                return;
            }
        } else if (BattleStage.screenState == 1 && !this.player.timeStopped) {
            this.move();
            if (this.phase > 0 && ++this.fireTicks % SPARK_INTERVAL == 0) {
                BattleStage.addSpark(this.x + SIZE / 2, this.y + SIZE);
            }
        }
        g.drawImage(this.phaseImages[this.phase], this.x - BattleState.cameraX, this.y - BattleState.cameraY, 0);
    }

    // Left and right along the top; it turns at anything a tank cannot cross and at the player.
    private void move() {
        int nextX = this.x + this.direction * SPEED;
        if (BattleState.blocksTank(nextX, this.y, SIZE, SIZE) || GameUtil.intersects(nextX, this.y, SIZE, SIZE,
                this.player.x, this.player.y, this.player.width, this.player.height)) {
            this.direction = -this.direction;
        } else {
            this.x = nextX;
        }
    }

    public void drawTop(Graphics g) {}

    void drawShots(Graphics g) {}

    public boolean isFinished() {
        return this.deathTicks >= DEATH_FRAMES;
    }
}
