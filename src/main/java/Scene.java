import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An enemy tank made from a level template {spawnX, spawnY, kind, health, speed, scoreValue}.
 * Kinds: 0 plain, 1 durable (its template gives it high health), 2 hurt only by the charged
 * shot, 3 rushes while the player stands in its line, 4 self-destructs on contact. BattleStage
 * has no update call for actors, so drawBody moves and fires it once a frame.
 */
public final class Scene extends Actor {
    // what a self-destructing tank deals to the player or the boss it crashes into
    static final int CRASH_DAMAGE = 30;
    // the pictures face up; these turn them to directions 0 up, 1 down, 2 left, 3 right
    private static final int[] TURN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_ROT90};
    private static Image[] pictures = new Image[5];

    int health;
    // the wander route {direction, frames left}; null (BattleStage.clearActorBuffers) picks a new one
    int[] route;
    Vector pendingShots = new Vector();
    private int kind;
    private int speed;
    private int direction = 1;
    private int fireDelay = 20;
    private int frameCount;
    // a rusher charging at the player cannot be hurt
    private boolean rushing;
    private Overlay explosion;

    Scene(int[] template) {
        x = template[0];
        y = template[1];
        kind = template[2];
        health = template[3];
        speed = template[4];
        scoreValue = template[5];
        width = 24;
        height = 24;
    }

    static void loadImages() {
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = GameUtil.loadImage("/enemy" + i + ".io");
        }
    }

    // The spawn point is taken while the player or another tank on the field stands on it.
    boolean isBlocked() {
        return tankAt(x, y) != null;
    }

    boolean isAlive() {
        return !dying;
    }

    void damage(int n) {
        if (dying) {
            return;
        }
        health -= n;
        if (health <= 0) {
            die();
        }
    }

    // The player's shot: kind 2 is hurt only by the charged one, and a rushing tank by none.
    void hitByShot(int n, boolean charged) {
        if (!rushing && (charged || kind != 2)) {
            damage(n);
        }
    }

    private void die() {
        dying = true;
        explosion = new Overlay(x + width / 2, y + height / 2, 0);
        BattleStage.addOverlay(explosion);
    }

    // The player or a live tank other than this one whose box the box at (px, py) would enter; a
    // tank it already overlaps does not count, so two tanks pushed together can part.
    private Actor tankAt(int px, int py) {
        Stage player = BattleStage.player;
        if (enters(px, py, player)) {
            return player;
        }
        for (int i = 0; i < BattleStage.actors.size(); i++) {
            Actor a = (Actor) BattleStage.actors.elementAt(i);
            if (a != this && !a.dying && enters(px, py, a)) {
                return a;
            }
        }
        return null;
    }

    private boolean enters(int px, int py, Actor a) {
        return GameUtil.intersects(px, py, width, height, a.x, a.y, a.width, a.height)
                && (px == x && py == y || !GameUtil.intersects(x, y, width, height, a.x, a.y, a.width, a.height));
    }

    // The direction in which the player's centre lies within this tank's row or column, else -1.
    private int lineToPlayer() {
        int dx = BattleStage.getPlayerCenterX() - x - width / 2;
        int dy = BattleStage.getPlayerCenterY() - y - height / 2;
        if (Math.abs(dx) < width / 2) {
            return dy < 0 ? 0 : 1;
        }
        if (Math.abs(dy) < height / 2) {
            return dx < 0 ? 2 : 3;
        }
        return -1;
    }

    private void newRoute() {
        int dir = GameUtil.randomInt(0, 3);
        // a self-destructing tank heads for the player half the time
        if (kind == 4 && GameUtil.chance(50)) {
            int dx = BattleStage.getPlayerCenterX() - x - width / 2;
            int dy = BattleStage.getPlayerCenterY() - y - height / 2;
            dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
        }
        route = new int[] {dir, GameUtil.randomInt(10, 40)};
    }

    private void move(int line) {
        // a rusher charges at double speed at a player in its line, ahead or behind
        rushing = kind == 3 && line != -1 && (line < 2) == (direction < 2);
        if (rushing) {
            direction = line;
        } else {
            if (route == null || --route[1] < 0) {
                newRoute();
            }
            direction = route[0];
        }
        int step = rushing ? speed * 2 : speed;
        int nx = x + STEP_X[direction] * step;
        int ny = y + STEP_Y[direction] * step;
        Actor other = tankAt(nx, ny);
        if (kind == 4 && (other == BattleStage.player || other == BattleStage.instance.playerTank)) {
            if (other == BattleStage.player) {
                BattleStage.player.hurt(CRASH_DAMAGE);
            } else {
                BattleStage.instance.playerTank.hit(CRASH_DAMAGE, 2);
            }
            die();
        } else if (other != null || BattleState.blocksTank(nx, ny, width, height)) {
            // turn next frame; a blocked rusher stands still and can be hurt
            route = null;
            rushing = false;
        } else {
            x = nx;
            y = ny;
        }
    }

    public void drawBody(Graphics g) {
        if (dying) {
            return;
        }
        frameCount++;
        if (BattleStage.screenState == 1 && !BattleStage.player.timeStopped) {
            int line = lineToPlayer();
            move(line);
            // it fires three times as often while the player is in front of it
            fireDelay -= line == direction ? 3 : 1;
            if (!dying && fireDelay <= 0) {
                pendingShots.addElement(new Shell(x + width / 2 + STEP_X[direction] * width / 2,
                        y + height / 2 + STEP_Y[direction] * height / 2, direction, kind, this));
                fireDelay = GameUtil.randomInt(20, 40);
            }
        }
        // the carrier of a pickup blinks
        if (pickupPending && (frameCount & 2) != 0) {
            return;
        }
        GameUtil.resetClip(g);
        g.drawRegion(pictures[kind], 0, 0, width, height, TURN[direction], x - BattleState.cameraX,
                y - BattleState.cameraY, 0);
    }

    public void drawTop(Graphics g) {}

    // Paints and moves each shell, dropping the ones that are gone.
    void drawShots(Graphics g) {
        for (int i = 0; i < pendingShots.size(); i++) {
            Shell shell = (Shell) pendingShots.elementAt(i);
            shell.paint(g);
            if (shell.update()) {
                pendingShots.removeElementAt(i--);
            }
        }
    }

    public boolean isFinished() {
        return dying && explosion.isFinished();
    }
}
