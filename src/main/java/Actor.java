import javax.microedition.lcdui.Graphics;

/**
 * Base of every tank on the field: the player, the enemies and the boss. BattleStage draws the
 * body, then the top, then the shot and effect layers, and removes an actor once isFinished.
 */
public abstract class Actor {
    // one step in each direction: 0 up, 1 down, 2 left, 3 right
    static final int[] STEP_X = {0, 0, -1, 1};
    static final int[] STEP_Y = {-1, 1, 0, 0};
    int x;
    int y;
    int width;
    int height;
    boolean dying;
    // the carrier of a pickup: it blinks, and its pickup starts when it dies
    boolean pickupPending;
    int scoreValue;
    ShotLayer shotLayer = new ShotLayer(this);
    EffectSink effectLayer = new EffectSink();

    public abstract void drawBody(Graphics graphics);

    public abstract void drawTop(Graphics graphics);

    // Paints and moves the shots this actor has fired.
    abstract void drawShots(Graphics graphics);

    public abstract boolean isFinished();
}
