import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase prompts (screen 6) and the saved purchases. A purchase is an SMS sent with the
 * WMA API; it is paid only when the message goes out.
 */
public final class Sfx {
    // energy packs of a new player, and what one paid prompt 23 adds
    static final int START_MONEY = 3;
    static final int PACKS_PER_PURCHASE = 5;
    // the first commit names no billing number: a placeholder
    static final String BILLING_ADDRESS = "sms://5550100";

    // null in the game, which opens BILLING_ADDRESS for each purchase; only tests set it
    static MessageConnection testConnection;

    // 23 buy energy packs, 3 revive the destroyed tank, 2 repair the destroyed base
    static short promptId;
    private static String[] promptLines;

    // b is false at every call
    static void show(short id, boolean b) {
        promptId = id;
        String text;
        if (id == 23) {
            // "Out of energy packs! Send an SMS to buy N energy packs?"
            text = "\u80fd\u6e90\u5b9d\u4e0d\u8db3\uff01\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u8d2d\u4e70"
                    + PACKS_PER_PURCHASE + "\u4e2a\u80fd\u6e90\u5b9d\uff1f";
        } else if (id == 3) {
            // "Your tank is destroyed! Send an SMS to revive it?"
            text = "\u5766\u514b\u88ab\u51fb\u6bc1\u4e86\uff01\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u590d\u6d3b\u5766\u514b\uff1f";
        } else {
            // "The energy device is destroyed! Send an SMS to repair it?"
            text = "\u80fd\u91cf\u5668\u88ab\u6467\u6bc1\u4e86\uff01\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u4fee\u590d\u80fd\u91cf\u5668\uff1f";
        }
        promptLines = GameUtil.wrapText(text, 180);
        // the press that led here must not answer the prompt
        GameUtil.resetKeys();
    }

    // The prompt over the last frame of play or of the shop.
    static void draw(Graphics g) {
        GameUtil.resetClip(g);
        GameUtil.fillPanel(g, 20, 110, 200, 100, 0x182030, 0xC0C0C0);
        g.setFont(GameUtil.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < promptLines.length; i++) {
            g.drawString(promptLines[i], 30, 122 + i * GameUtil.getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // soft key labels: buy on the left, give up on the right
        g.drawString("\u8d2d\u4e70", 28, 204, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u653e\u5f03", 212, 204, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Fire or the left soft key buys, the right soft key declines.
    static void update() {
        boolean buy = GameUtil.isFireKey() || GameUtil.isLeftSoftKey();
        if (!buy && !GameUtil.isRightSoftKey()) {
            return;
        }
        boolean paid = buy && sendPurchase();
        if (paid) {
            writeNumber("flags", readNumber("flags", 0) | 1 << promptId);
            if (promptId == 23) {
                BattleStage.addMoney(PACKS_PER_PURCHASE, true);
                saveMoney(BattleStage.money);
            } else if (promptId == 3) {
                // revived where it fell, whole
                Stage player = BattleStage.player;
                player.spawn(new int[] {player.x, player.y}, player.facing);
            } else {
                BattleState.repairBase();
            }
        }
        // The shop takes the player back either way; a lost level goes on only if paid.
        if (paid || promptId == 23) {
            BattleStage.setScreen(BattleStage.previousScreenState, false);
        } else {
            BattleStage.instance.startTransitionOut();
        }
    }

    private static boolean sendPurchase() {
        try {
            MessageConnection connection = testConnection;
            if (connection == null) {
                connection = (MessageConnection) Connector.open(BILLING_ADDRESS);
            }
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(String.valueOf(promptId));
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception e) {
            // no SMS on this device (MicroEmulator has none), refused or not sent: unpaid
            return false;
        }
    }

    static int loadMoney() {
        return readNumber("money", START_MONEY);
    }

    static void saveMoney(int n) {
        writeNumber("money", n);
    }

    // Flag i is set once a purchase of prompt i was paid.
    static boolean isFlagSet(int i) {
        return (readNumber("flags", 0) >> i & 1) == 1;
    }

    // Each of these stores keeps one number as text in its record.
    private static int readNumber(String store, int missing) {
        byte[] data = loadRecord(store);
        return data == null ? missing : Integer.parseInt(new String(data));
    }

    private static void writeNumber(String store, int value) {
        saveRecord(store, String.valueOf(value).getBytes());
    }

    // The saved record of a store (record 1), or null when there is none.
    static byte[] loadRecord(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            byte[] data = records.getNumRecords() == 0 ? null : records.getRecord(1);
            records.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static void saveRecord(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(1, data, 0, data.length);
            }
            records.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
