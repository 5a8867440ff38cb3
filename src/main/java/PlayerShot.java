import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot of the player's tank. Like Shell it moves when painted, then update tests where it was
 * drawn: enemies, boss splinters, walls and objects. Directions are 0 up, 1 down, 2 left, 3 right.
 */
final class PlayerShot {
    static final int SPEED = 12;
    static Image image, chargedImage;
    int x, y, dir, size, damage;
    boolean charged;
    // the world's blocking tile is fixed when the shot leaves, as for Shell
    private int world = GameUtil.stageIndex;

    // x, y: the centre
    PlayerShot(int x, int y, int dir, int damage, boolean charged) {
        this.x = x;
        this.y = y;
        this.dir = dir;
        this.damage = damage;
        this.charged = charged;
        size = charged ? 12 : 6;
    }

    void paint(Graphics g) {
        x += Actor.STEP_X[dir] * SPEED;
        y += Actor.STEP_Y[dir] * SPEED;
        g.drawImage(charged ? chargedImage : image, x - BattleState.cameraX, y - BattleState.cameraY, Graphics.HCENTER | Graphics.VCENTER);
    }

    // True when the shot is gone: off screen, or it hit a tank, a splinter, a wall or an object.
    boolean update(EffectSink sink) {
        int left = x - size / 2, top = y - size / 2;
        int sx = left - BattleState.cameraX, sy = top - BattleState.cameraY;
        if (sx < 0 || sy < 0 || sx + size > BattleState.viewWidth || sy + size > BattleState.viewHeight) {
            return true;
        }
        for (int i = 0; i < BattleStage.actors.size(); i++) {
            Actor a = (Actor) BattleStage.actors.elementAt(i);
            if (a.dying || !GameUtil.intersects(left, top, size, size, a.x, a.y, a.width, a.height)) {
                continue;
            }
            if (a instanceof Scene) {
                ((Scene) a).hitByShot(damage, charged);
            } else if (a instanceof Sender) {
                ((Sender) a).hit(damage, charged ? 1 : 0);
            }
            sink.spawn(x, y, 0);
            return true;
        }
        for (int i = 0; i < BattleStage.shells.size(); i++) {
            ShellCasing s = (ShellCasing) BattleStage.shells.elementAt(i);
            if (GameUtil.intersects(left, top, size, size, s.x, s.y, s.width, s.height)) {
                BattleStage.shells.removeElementAt(i);
                sink.spawn(x, y, 0);
                return true;
            }
        }
        // every corner is tested, as Shell does, so one shot may break several objects
        boolean hit = false;
        for (int c = 0; c < 4; c++) {
            int[] p = {left + (c % 2) * size, top + (c / 2) * size};
            int tile = BattleState.tileAt(p), object = BattleState.objectAt(p);
            if (tile >= BattleState.blockingTile[world] || object != -1) {
                sink.spawn(x, y, 0);
                hit = true;
                if (tile < BattleState.blockingTile[world] && object < BattleState.breakableLimit) {
                    sink.spawn(x, y, 2);
                    BattleState.destroyAt(p);
                }
            }
        }
        return hit;
    }
}
