import javax.microedition.lcdui.Graphics;

/**
 * The layer of an actor's shots, drawn by BattleStage above every tank.
 */
public final class ShotLayer {
    private Actor owner;

    public ShotLayer(Actor actor) {
        this.owner = actor;
    }

    public final void draw(Graphics graphics) {
        this.owner.drawShots(graphics);
    }
}
