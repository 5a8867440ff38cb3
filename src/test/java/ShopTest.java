/*
 * Drives the shop, the purchase prompts and saving on level 1 with all ten item slots reset before
 * the level starts. Sfx.testConnection takes the place of the SMS connection: plugInSms installs a
 * proxy that counts send calls, and unplug clears it so each test starts unpaid. Tests move
 * between screen states with taps and steps, then check money in packs, prompt ids, the player and
 * base state, and what Sfx.loadMoney and GameUtil.loadProgress read back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shop, the purchase prompts (Sfx) and the saved purchases on level 1 (it has a base). */
public class ShopTest {
    static final int DOWN = -2, FIVE = Canvas.KEY_NUM5, RIGHT_SOFT = -7;
    /**
     * A one-element array so the anonymous handler can increment it.
     */
    int[] sent = new int[1];

    @Before
    public void play() {
        GameHarness.start();
        for (int i = 0; i < 10; i++) {
            Stage.itemLevels[i] = 0;
            Stage.equipped[i] = false;
        }
        GameHarness.playLevel(1);
        // the enemies stand still and hold their fire
        BattleStage.player.timeStopped = true;
    }

    @After
    public void unplug() {
        Sfx.testConnection = null;
    }

    // Stands in for a phone's SMS: every message goes out (the game itself never sets one).
    void plugInSms() {
        // The proxy implements both interfaces, so newMessage returns the proxy itself and the
        // game can use it as a TextMessage; every other call returns null.
        Sfx.testConnection = (MessageConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MessageConnection.class, TextMessage.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("send")) {
                            sent[0]++;
                        }
                        return m.getName().equals("newMessage") ? proxy : null;
                    }
                });
    }

    void stepWhile(int screen) {
        // Steps until the screen changes, at most 300 frames so a failure cannot hang.
        for (int i = 0; i < 300 && BattleStage.screenState == screen; i++) {
            GameHarness.step(1);
        }
    }

    @Test
    public void buysWithPacksEquipsAndLeavesToPlay() {
        // Two packs pay for exactly the two purchases below, one pack each.
        BattleStage.money = 2;
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(4, BattleStage.screenState);
        GameHarness.tap(FIVE);
        assertEquals(1, Stage.itemLevels[0]);
        assertEquals(1, BattleStage.money);
        // row 5 (a sub weapon) is bought once, then fire equips it
        for (int i = 0; i < 5; i++) {
            GameHarness.tap(DOWN);
        }
        GameHarness.tap(FIVE);
        assertEquals(1, Stage.itemLevels[5]);
        assertEquals(0, BattleStage.money);
        // Firing on a bought sub weapon equips it and costs nothing.
        GameHarness.tap(FIVE);
        assertTrue(Stage.equipped[5]);
        assertEquals(0, Stage.subWeapon);
        // saved: the packs and the bought levels read back from RMS
        assertEquals(0, Sfx.loadMoney());
        // Zeroed in memory first, so the asserts after loadProgress prove the levels came from
        // storage.
        Stage.itemLevels[0] = Stage.itemLevels[5] = 0;
        GameUtil.loadProgress();
        assertEquals(1, Stage.itemLevels[0]);
        assertEquals(1, Stage.itemLevels[5]);
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(1, BattleStage.screenState);
    }

    @Test
    public void withoutPacksThePromptSellsPacksOnlyWhenTheSmsGoesOut() {
        BattleStage.money = 0;
        GameHarness.tap(RIGHT_SOFT);
        // With no packs, fire opens prompt 23 on the next frame instead of buying.
        GameHarness.tap(FIVE);
        GameHarness.step(1);
        assertEquals(6, BattleStage.screenState);
        assertEquals(23, Sfx.promptId);
        // MicroEmulator has no sms: connection: unpaid, back in the shop
        GameHarness.tap(FIVE);
        assertEquals(4, BattleStage.screenState);
        assertEquals(0, BattleStage.money);

        plugInSms();
        // Fire reopens the prompt, one step shows it, and the second fire pays: one send,
        // PACKS_PER_PURCHASE packs in memory and in storage, and flag 23 set.
        GameHarness.tap(FIVE);
        GameHarness.step(1);
        GameHarness.tap(FIVE);
        assertEquals(1, sent[0]);
        assertEquals(4, BattleStage.screenState);
        assertEquals(Sfx.PACKS_PER_PURCHASE, BattleStage.money);
        assertEquals(Sfx.PACKS_PER_PURCHASE, Sfx.loadMoney());
        assertTrue(Sfx.isFlagSet(23));
    }

    @Test
    public void aDestroyedTankUnpaidFailsTheMissionAndTheLevelStartsAgain() {
        // destroy then stepping out of screen 1 reaches prompt 3.
        BattleStage.player.destroy();
        stepWhile(1);
        assertEquals(6, BattleStage.screenState);
        assertEquals(3, Sfx.promptId);
        // Declining moves to screen 2, and stepping out of it restarts the level at screen 5.
        GameHarness.tap(RIGHT_SOFT);
        assertEquals(2, BattleStage.screenState);
        stepWhile(2);
        // level 1 starts again with its dialog
        assertEquals(5, BattleStage.screenState);
        assertFalse(BattleStage.player.dying);
    }

    @Test
    public void aPaidReviveGoesOnPlaying() {
        plugInSms();
        Stage p = BattleStage.player;
        // Moved 16 pixels off its start, so the assert shows the revive keeps the position instead
        // of respawning.
        p.x += 16;
        int x = p.x;
        p.destroy();
        stepWhile(1);
        GameHarness.tap(FIVE);
        assertEquals(1, BattleStage.screenState);
        assertFalse(p.dying);
        assertEquals(x, p.x);
        assertEquals(p.getMaxHealth(), p.health);
    }

    @Test
    public void aPaidRepairPutsTheBaseBackWhole() {
        // One pixel inside the base, so destroyAt hits the base and not a tile beside it.
        int[] base = {BattleState.getBaseX() + 1, BattleState.getBaseY() + 1};
        for (int i = 0; i < 3; i++) {
            BattleState.destroyAt(base);
        }
        // After three hits the next frame brings up prompt 2.
        GameHarness.step(1);
        assertEquals(2, Sfx.promptId);
        plugInSms();
        GameHarness.tap(FIVE);
        assertEquals(1, BattleStage.screenState);
        // A paid repair puts the base values back and its tile reads BASE again.
        assertEquals(0, BattleState.baseState[2]);
        assertEquals(3, BattleState.baseState[3]);
        assertEquals(BattleState.BASE, BattleState.objectAt(base));
    }
}
