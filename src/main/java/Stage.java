import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's tank: moves with the arrow keys, fires with 5 (hold to charge), uses the equipped
 * sub weapon with 1, and keeps the upgrades bought in the shop. Directions: 0 up, 1 down, 2 left,
 * 3 right.
 */
public final class Stage extends Actor {
    // frames of a full charge, of the charged-shot burst after a charged shot, of the death, of
    // the blinking after a spawn, before the bomb blasts
    static final int CHARGE_FRAMES = 15, BURST_FRAMES = 20, DEATH_FRAMES = 10, SPAWN_GUARD = 20, BOMB_DELAY = 10;
    static final int SHELL_DAMAGE = 10, SPLINTER_DAMAGE = 5, BOMB_DAMAGE = 60, BOMB_RANGE = 48;
    // shop rows 0..4: max health, shot damage, reload frames, speed, sub weapon cooldown frames
    private static final int[] STAT_BASE = {100, 10, 24, 0, 48};
    static long playTime;
    static int[] itemLevels = new int[10];
    static boolean[] equipped = new boolean[10];
    static int subWeapon = -1;
    private static boolean shieldActive;
    private static Image tankSheet;
    Vector shots = new Vector();
    boolean timeStopped, shieldHit, pickupFlash;
    int health, healthDrainStep = 2, fireLevel, chargeState, loadedShots, speed = 4, inputState;
    int[] statSteps = {25, 5, -3, 1, -6};
    Overlay aura = new Overlay(0, 0, 0);
    int facing, charge, reloadTimer, burstTimer, subCooldown, bombTimer, deathTimer, spawnGuard, flashTimer;

    Stage(BattleStage battleStage, BattleState battleState) {
        width = 24;
        height = 24;
    }

    // Puts the tank on the level's spawn point as good as new.
    void spawn(int[] point, int dir) {
        x = point[0];
        y = point[1];
        facing = dir;
        health = getMaxHealth();
        dying = false;
        shots.removeAllElements();
        loadedShots = getBulletCount();
        charge = chargeState = inputState = reloadTimer = burstTimer = subCooldown = bombTimer = deathTimer = 0;
        shieldActive = shieldHit = pickupFlash = false;
        speed = 4;
        aura.stop();
        spawnGuard = SPAWN_GUARD;
        BattleState.hitFlags[2] = 0;
        BattleState.follow(x + width / 2, y + height / 2);
    }

    void loadImages() {
        tankSheet = GameUtil.loadImage("/tank.io");
        PlayerShot.image = GameUtil.loadImage("/shot.io");
        PlayerShot.chargedImage = GameUtil.loadImage("/shotCharged.io");
    }

    void update() {
        playTime += GameUtil.frameTime;
        if (dying) {
            deathTimer++;
            return;
        }
        if (spawnGuard > 0) {
            spawnGuard--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (pickupFlash) {
            pickupFlash = false;
            flashTimer = 6;
        }
        if (BattleState.hitFlags[2] == 1) {
            BattleState.hitFlags[2] = 0;
            hurt(SHELL_DAMAGE);
        }
        for (int i = BattleStage.shells.size() - 1; i >= 0; i--) {
            ShellCasing s = (ShellCasing) BattleStage.shells.elementAt(i);
            if (GameUtil.intersects(x, y, width, height, s.x, s.y, s.width, s.height)) {
                BattleStage.shells.removeElementAt(i);
                hurt(SPLINTER_DAMAGE);
            }
        }
        if (health > 0) {
            steer();
            updateFire();
            if (GameUtil.wasPressed(GameUtil.KEY_ONE) && subWeapon != -1 && subCooldown == 0 && canEquip()) {
                useSubWeapon();
            }
        }
        if (loadedShots < getBulletCount() && ++reloadTimer >= getStat(2)) {
            loadedShots++;
            reloadTimer = 0;
        }
        if (subCooldown > 0) {
            subCooldown--;
        }
        if (burstTimer > 0) {
            burstTimer--;
        }
        if (bombTimer > 0 && --bombTimer == 0) {
            blast();
        }
        BattleState.follow(x + width / 2, y + height / 2);
    }

    private void steer() {
        int dir = GameUtil.isHeld(GameUtil.KEY_UP) ? 0 : GameUtil.isHeld(GameUtil.KEY_DOWN) ? 1
                : GameUtil.isHeld(GameUtil.KEY_LEFT) ? 2 : GameUtil.isHeld(GameUtil.KEY_RIGHT) ? 3 : -1;
        if (dir == -1) {
            return;
        }
        facing = dir;
        int dx = STEP_X[dir], dy = STEP_Y[dir];
        // one pixel at a time, so the tank stops flush against what blocks it
        for (int i = getStat(3); i > 0 && !blocked(x + dx, y + dy); i--) {
            x += dx;
            y += dy;
        }
    }

    // Walls, objects and other tanks stop the tank; a tank it already overlaps does not hold it.
    private boolean blocked(int nx, int ny) {
        if (BattleState.blocksTank(nx, ny, width, height)) {
            return true;
        }
        for (int i = 0; i < BattleStage.actors.size(); i++) {
            Actor a = (Actor) BattleStage.actors.elementAt(i);
            if (!a.dying && GameUtil.intersects(nx, ny, width, height, a.x, a.y, a.width, a.height)
                    && !GameUtil.intersects(x, y, width, height, a.x, a.y, a.width, a.height)) {
                return true;
            }
        }
        return false;
    }

    // A press fires; holding charges; releasing with a full charge fires the charged shot. Entering
    // the shop sets inputState to 0, which drops the charge.
    private void updateFire() {
        if (GameUtil.wasPressed(GameUtil.KEY_FIRE)) {
            if (burstTimer > 0) {
                fire(true);
            } else if (loadedShots > 0) {
                loadedShots--;
                fire(false);
            }
            inputState = 1;
        }
        if (inputState == 1 && GameUtil.isHeld(GameUtil.KEY_FIRE)) {
            if (++charge >= CHARGE_FRAMES) {
                charge = CHARGE_FRAMES;
                chargeState = 1;
            }
            return;
        }
        if (inputState == 1 && chargeState == 1) {
            fire(true);
            // the energy ring: presses keep firing charged shots for a while
            burstTimer = BURST_FRAMES;
        }
        inputState = charge = chargeState = 0;
    }

    private void fire(boolean charged) {
        // the muzzle: the middle of the side the tank faces
        int mx = x + width / 2 + STEP_X[facing] * width / 2, my = y + height / 2 + STEP_Y[facing] * height / 2;
        shots.addElement(new PlayerShot(mx, my, facing, charged ? 3 * getStat(1) : getStat(1), charged));
        BattleStage.instance.addEffect(mx, my, facing);
    }

    private void useSubWeapon() {
        subCooldown = getStat(4);
        int cx = x + width / 2, cy = y + height / 2;
        int dx = STEP_X[facing], dy = STEP_Y[facing];
        if (subWeapon == 0) {
            // digger: breaks what breaks in the two tiles ahead, across the tank's width
            for (int d = 14; d <= 44; d += 10) {
                for (int s = -11; s <= 11; s += 11) {
                    int[] p = {cx + dx * d + dy * s, cy + dy * d + dx * s};
                    int o = BattleState.objectAt(p);
                    if (o != -1 && o < BattleState.breakableLimit) {
                        effectLayer.spawn(p[0], p[1], 2);
                        BattleState.destroyAt(p);
                    }
                }
            }
        } else if (subWeapon == 1) {
            shieldActive = true;
            BattleStage.instance.dundiState = 0;
        } else if (subWeapon == 2) {
            heal(getMaxHealth() / 2);
        } else if (subWeapon == 3) {
            BattleStage.instance.setAimPosition(cx + dx * BOMB_RANGE, cy + dy * BOMB_RANGE);
            bombTimer = BOMB_DELAY;
        } else {
            // row 9, the charger: a charged shot at once
            fire(true);
        }
    }

    // The bomb hurts every tank within BOMB_RANGE / 2 of the aim.
    private void blast() {
        BattleStage b = BattleStage.instance;
        int ax = b.aimX + b.aimWidth / 2, ay = b.aimY + b.aimHeight / 2, r = BOMB_RANGE / 2;
        for (int i = 0; i < BattleStage.actors.size(); i++) {
            Actor a = (Actor) BattleStage.actors.elementAt(i);
            if (a.dying || !GameUtil.intersects(ax - r, ay - r, 2 * r, 2 * r, a.x, a.y, a.width, a.height)) {
                continue;
            }
            if (a instanceof Scene) {
                ((Scene) a).hitByShot(BOMB_DAMAGE, false);
            } else if (a instanceof Sender) {
                ((Sender) a).hit(BOMB_DAMAGE, 0);
            }
        }
        BattleStage.addOverlay(new Overlay(ax, ay, 1));
        b.aimVisible = false;
    }

    static void refreshEquipment() {
        subWeapon = -1;
        for (int row = 5; row < 10; row++) {
            if (equipped[row] && itemLevels[row] == 1) {
                subWeapon = row - 5;
            }
        }
        // a running fire pickup keeps its level until it ends
        if (BattleStage.activeEffect != 5) {
            BattleStage.player.fireLevel = itemLevels[1] / 2;
        }
    }

    // Not while a sub weapon is at work: a shield up or a bomb about to blast.
    static boolean canEquip() {
        return !shieldActive && BattleStage.player.bombTimer == 0;
    }

    static boolean isShieldActive() {
        return shieldActive;
    }

    static void endShield() {
        shieldActive = false;
    }

    // A newly equipped sub weapon is ready only after a full cooldown, so swapping gains nothing.
    void equipSubWeapon() {
        subCooldown = getStat(4);
    }

    void applyHealthUpgrade() {
        heal(statSteps[0]);
    }

    int getStat(int row) {
        if (row == 1) {
            return STAT_BASE[1] + statSteps[1] * fireLevel;
        }
        if (row == 3) {
            return speed + statSteps[3] * itemLevels[3];
        }
        return STAT_BASE[row] + statSteps[row] * itemLevels[row];
    }

    int getMaxFireLevel() {
        return 2;
    }

    int healthPermille(int h) {
        return h * 1000 / getMaxHealth();
    }

    int getMaxHealth() {
        return getStat(0);
    }

    void heal(int n) {
        health = Math.min(health + n, getMaxHealth());
    }

    // A shield absorbs the hit and ends; otherwise the HUD drain starts before health drops.
    void hurt(int amount) {
        if (isInvincible() || health <= 0) {
            return;
        }
        if (shieldActive) {
            shieldHit = true;
            BattleStage.instance.dundiState = 2;
            return;
        }
        BattleStage.startHealthDrain();
        health = Math.max(health - amount, 0);
    }

    void destroy() {
        dying = true;
        deathTimer = 0;
        shieldActive = false;
        effectLayer.spawn(x + width / 2, y + height / 2, 2);
    }

    boolean isInvincible() {
        return dying || spawnGuard > 0 || !aura.isFinished();
    }

    int getPowerPermille() {
        return charge * 1000 / CHARGE_FRAMES;
    }

    int getSubWeaponCooldown() {
        return subCooldown * 1000 / getStat(4);
    }

    int getBulletCount() {
        return 3;
    }

    int getReloadPermille() {
        return loadedShots == getBulletCount() ? 1000 : reloadTimer * 1000 / getStat(2);
    }

    // The sheet holds one 24x24 frame per direction, top to bottom; the tank blinks while it
    // spawns and while it dies.
    public void drawBody(Graphics g) {
        if ((dying ? deathTimer : spawnGuard) % 2 == 1) {
            return;
        }
        int sx = x - BattleState.cameraX, sy = y - BattleState.cameraY;
        g.setClip(sx, sy, width, height);
        g.drawImage(tankSheet, sx, sy - facing * height, 0);
        GameUtil.resetClip(g);
    }

    // The barrel toward the facing, and a white frame while a pickup flash runs.
    public void drawTop(Graphics g) {
        if (dying) {
            return;
        }
        int sx = x - BattleState.cameraX, sy = y - BattleState.cameraY;
        g.setColor(0x004000);
        if (facing < 2) {
            g.fillRect(sx + width / 2 - 2, facing == 0 ? sy - 4 : sy + height / 2, 4, height / 2 + 4);
        } else {
            g.fillRect(facing == 2 ? sx - 4 : sx + width / 2, sy + height / 2 - 2, width / 2 + 4, 4);
        }
        if (flashTimer % 2 == 1) {
            g.setColor(0xFFFFFF);
            g.drawRect(sx, sy, width - 1, height - 1);
        }
    }

    void drawShots(Graphics g) {
        for (int i = shots.size() - 1; i >= 0; i--) {
            PlayerShot shot = (PlayerShot) shots.elementAt(i);
            shot.paint(g);
            if (shot.update(effectLayer)) {
                shots.removeElementAt(i);
            }
        }
    }

    public boolean isFinished() {
        return dying && deathTimer >= DEATH_FRAMES;
    }
}
