/*
 * Runs one level of a tank battle on a 240 by 320 screen. startLevel loads the level file, places
 * the player, and then either queues the level's enemies or sets up a boss with escorts. After
 * that, render is called every frame and dispatches on screenState: the Sfx screen, the upgrade
 * shop, the pre-level dialog, or the shared play pass, which also drives the intro banner, the
 * result tally and the outro. The play pass draws its layers in a fixed order and, in the same
 * pass, spawns enemies, applies pickups, removes finished actors and detects the end of the level;
 * update handles player input and opening the shop. Static vectors hold the actors, effects,
 * popups and boss projectiles, and other classes reach them through the static add methods and the
 * static instance and player fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle screen: level setup, enemy spawning, pickups, HUD, the pre-level
// dialog, the level result tally and the upgrade shop. The most recently
// created instance is kept in a static field.
public final class BattleStage {
	/**
	 * Map and level data; it is handed to the Stage constructor, so it must be created before
	 * player.
	 */
	BattleState level;
	/**
	 * The player tank, created in the constructor; the static helpers that aim at or measure the
	 * player need a constructed BattleStage first.
	 */
	static Stage player;
	/**
	 * Assigned first thing in the constructor, so building another BattleStage replaces it.
	 */
	static BattleStage instance;

	// pickup currently lying on the field
	private StatusBanner pickup;
	// type of the pickup effect currently running, -1 for none
	static byte activeEffect;

	/**
	 * Bottom HUD frame; its height fixes hudY on the first HUD frame as 320 minus that height.
	 */
	private Image gameUiFrame;
	/**
	 * Power bar fill, clipped to 70 pixels times the power permille over 1000.
	 */
	private Image powerIcon;
	/**
	 * Current health fill, clipped the same way as the power bar.
	 */
	private Image bloodIcon;
	/**
	 * Strip of 22-pixel slot cells: drawn unshifted for an empty slot, and shifted left by 22 to
	 * show the loaded cell.
	 */
	private Image bulletUiImage;
	/**
	 * Drawn behind the health fill while the bar drains, so the lost part stays visible until
	 * displayedHealth catches up.
	 */
	private Image bloodIconAlt;
	/**
	 * Two 15-pixel aim frames side by side; bombFrame picks one through a 15 by 15 clip.
	 */
	private Image bombImage;
	/**
	 * The shop passes this and upgradeFrameOn to GameUtil.drawTitleBar.
	 */
	private Image upgradeFrameOff;
	private Image upgradeFrameOn;
	/**
	 * Cut into ten 118 by 11 icons while loading, then set to null.
	 */
	private Image upgradeSheet;
	/**
	 * Each shop icon is shown through a 59-pixel clip: the selected row shows the left half, and
	 * every other row is drawn 59 pixels left to show the right half.
	 */
	private Image[] upgradeIcons = new Image[10];
	/**
	 * Three 11-pixel rows: offset 0 for equipped while equipping is allowed, 11 up for not
	 * equipped, 22 up whenever Stage.canEquip() is false.
	 */
	private Image equipStatusImage;
	private Image refillImage;
	/**
	 * Two 5-pixel rows; the selected shop row shows the top one, the others the lower one.
	 */
	private Image upgradeArrow;
	/**
	 * One 14-pixel cell per shop row, drawn at rowY minus row times 14 so each row shows its own
	 * cell.
	 */
	private Image upgradeSign;
	/**
	 * Pip sheet of 7-pixel rows: offset 0 filled, 7 up empty, 14 up owned but not equipped.
	 */
	private Image barImage;
	private Image tipTopImage;
	/**
	 * Static so score popups and the HUD money field can share it.
	 */
	static Image moneySignImage;
	/**
	 * During the last 50 ticks of the fortify effect, the base alternates between this image and
	 * baseDamagedImage.
	 */
	private Image baseIntactImage;
	private Image baseDamagedImage;
	/**
	 * Edge line of the sliding banner, drawn once above and once below the opening.
	 */
	private Image lineImage;
	private Image xjtImage;

	private Image dialogBackImage;
	private Image dialogTitleImage;
	private static Image dialogBarImage;

	/**
	 * Labels of the four result rows; one more is drawn each time resultRevealCount grows.
	 */
	private Image[] titleFrames;
	/**
	 * Label drawn above the running total once every result row is shown.
	 */
	private Image titleImage;
	// vertical tank signs used by frame effects of style 2 and 3
	static Image[] tankSignsVertical = new Image[4];
	// horizontal tank signs used by frame effects of style 0 and 1
	static Image[] tankSignsHorizontal = new Image[4];

	// icon rows shown on the intro, result and outro banners
	private Image[] weaponIconsA;
	private Image[] weaponIconsB;
	private Image[] weaponIconsC;

	private Image timeSignImage;
	private Image bloodSignImage;
	private Image powerSignImage;
	private Image bloodBarImage;
	private Image namePanelImage;

	private Image leftSoftPanelImage;
	private Image leftSoftArrowImage;
	private Image fivePanelImage;
	private Image fiveArrowImage;

	private Image btnImage;
	// energy pack icon shown next to the money count
	private Image energyPackImage;

	/**
	 * Pip of the boss health bar in phase 0; the blue and purple pips are used in phases 1 and 2.
	 */
	private static Image bloodRectGreen;
	private static Image bloodRectBlue;
	private static Image bloodRectPurple;

	private static Image panelIconLeft;
	private static Image panelIconRight;

	// all enemies of a normal level, spawned in order
	private static Scene[] enemies;

	/**
	 * ScorePopup objects; render draws them and then removes the finished ones in a separate pass.
	 */
	private static Vector popupTexts;

	// every live actor of the level
	static Vector actors;

	/**
	 * Overlay objects drawn each play frame and dropped once isFinished() reports true.
	 */
	private static Vector overlays;

	/**
	 * FrameEffect objects, each drawn for four frames.
	 */
	private static Vector effects;

	/**
	 * Boss sparks aimed at the player; render turns an expired spark into a Tower.
	 */
	static Vector sparks;
	/**
	 * Towers updated each boss frame; a tower is removed when its orbit bullet bursts.
	 */
	private static Vector towers;
	/**
	 * ShellCasing objects moved in render and dropped once they leave the screen.
	 */
	static Vector shells;
	/**
	 * Orbit bullets; a finished one bursts into shells and is removed together with its owner
	 * tower.
	 */
	static Vector orbitBullets;

	// pickup limit per level
	private static int[] maxSpecialSpawns;
	// number of enemies per level
	private static int[] enemyCountPerLevel;

	// next slot in enemies[] to spawn from
	private int nextSpawnIndex;
	// pickups spawned this level
	private int specialSpawnCount;

	/**
	 * Index into the 50-entry per-level tables and into the dialog tables; it also names the level
	 * file, so stage 12 loads "/12.bin". Its value modulo 10 is used as the position within a
	 * world.
	 */
	static int stageNumber = 0;
	/**
	 * Running total; the result screen adds to it in steps of 100.
	 */
	static int score = 0;

	/**
	 * Enemy waiting for its spawn point to clear. On normal levels it is null when nothing is
	 * waiting; on boss levels spawnFirstWave leaves the next escort here.
	 */
	private Scene currentEnemy;

	// Screen state:
	//   0  intro banner
	//   1  live play
	//   2  outro banner
	//   3  level result
	//   4  upgrade shop
	//   5  pre-level dialog
	//   6  shown by Sfx
	static byte screenState;
	/**
	 * Written by setScreen only when the caller asks for it.
	 */
	static byte previousScreenState;

	// 2 once the shop asked for more money
	private byte menuAction;

	// boss of the special levels
	Sender playerTank;
	/**
	 * Boss kind passed to Sender.setup; type 0 also gets an escort wave.
	 */
	private int tankType;

	private boolean isSpecialTank;

	// shield animation sheet and data
	private Image dundiSheet;
	/**
	 * Per shield state, the sequence of entries into dundiFrameIds; dundiState selects the row and
	 * dundiFrameCursor the position in it.
	 */
	private short[][] dundiFrames;
	private short[][] dundiFrameIds;
	private short[] dundiParams;
	/**
	 * Energy packs, loaded from Sfx at construction; each shop purchase subtracts one and saves
	 * the balance.
	 */
	public static int money;

	// speaker side (0 left, 1 right) of every dialog line, one row per level
	private int[][] levelSpawnPattern = {{0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1},
			{1, 0, 1, 0, 1, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 0, 0, 1},
			{1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 1, 0, 1}, {0, 1, 0, 1}, {0, 1}};

	/**
	 * One row per level, indexed by stageNumber, so loadDialog needs stageNumber below 10. Each
	 * row must keep as many lines as the matching row of levelSpawnPattern, because both are read
	 * with the same dialogIndex.
	 */
	private String[][] dialogLines = {{"\u514b\u4e3d\u4e1d\uff0c\u6211\u4eec\u7684\u7b2c\u4e00\u4e2a\u8bad\u7ec3\u662f\u84c4\u529b\u70ae\u7684\u4f7f\u7528\u3002",
			"\u84c4\u529b\u70ae\u554a\uff1f\u90a3\u79cd\u4f20\u8bf4\u4e2d\u5a01\u529b\u6781\u5927\u7684\u80fd\u91cf\u70ae\uff1f",
			"\u662f\u554a\uff0c\u957f\u6309\u201c5\u201d\u952e\u84c4\u529b\u2026\u2026",
			"\u7b49\u5f85\u84c4\u529b\u69fd\u5347\u4e3a100%\u540e\u653e\u5f00\u5bf9\u5427\uff1f",
			"\u6ca1\u9519\uff01\u4e0d\u8fc7\u6211\u8fd8\u7279\u522b\u6dfb\u52a0\u4e86\u80fd\u91cf\u5bfc\u6d41\u73af\u3002",
			"\u7b2c\u4e00\u53d1\u51fa\u819b\u7684\u65f6\u5019\uff0c\u53ea\u8981\u8fde\u7eed\u6309\u952e\uff0c\u4f1a\u5728\u4e00\u5c0f\u6bb5\u65f6\u95f4\u6301\u7eed\u5c04\u51fa\u84c4\u529b\u70ae\u54e6~\uff01",
			"\u70ae\u7ba1\u4e0d\u4f1a\u56e0\u4e3a\u8fc7\u70ed\u70e7\u6bc1\u5427\uff1f",
			"\u54ce\uff1f\u8fd9\u4e2a\u561b\u2026\u2026\u53ea\u6709\u8bd5\u8bd5\u624d\u77e5\u9053\u5566\uff01",
			"\u8fd9\u5c31\u662f\u80cc\u9ed1\u9505\u4f60\u6765\uff0c\u9001\u6b7b\u6211\u53bb\u5bf9\u5427\u2026\u2026"},
			{"\u54b1\u4eec\u7684\u5766\u514b\u53ef\u4ee5\u52a0\u8f7d\u526f\u6b66\u5668\u7cfb\u7edf\u3002",
			"\u662f\u4e0d\u662f\u5728\u5de6\u8fb9\u7684\u5e73\u53f0\u4e0a\u52a0\u8f7d\u554a\uff1f",
			"\u5bf9\uff0c\u52a0\u8f7d\u4e0a\u4e86\u4ee5\u540e\uff0c\u6309\u201c1\u201d\u952e\u5c31\u80fd\u4f7f\u7528\u4e86\u3002",
			"\u526f\u6b66\u5668\u90fd\u6709\u54ea\u51e0\u79cd\u5462\uff1f",
			"\u5f88\u591a\u79cd\uff0c\u5177\u4f53\u4fe1\u606f\u53ef\u4ee5\u5728\u7cfb\u7edf\u4e2d\u7684\u5e2e\u52a9\u83dc\u5355\u67e5\u770b\u3002",
			"\u90a3\u4e48\u54ea\u4e00\u79cd\u6700\u5389\u5bb3\u5462\uff1f",
			"\u5404\u6709\u5404\u7684\u7528\u5904\u5566~\u5148\u8bd5\u8bd5\u9632\u5fa1\u76fe\uff0c\u53ef\u4ee5\u62b5\u6d88\u4e00\u6b21\u653b\u51fb\u3002",
			"\u4e0d\u8981\u5566\uff0c\u6211\u60f3\u8981\u5389\u5bb3\u7684\u2026\u2026",
			"\u7528\u53f3\u8f6f\u952e\u5347\u7ea7\u7cfb\u7edf\u53ef\u4ee5\u88c5\u5907\u5176\u4ed6\u79cd\u7c7b\u7684\u526f\u6b66\u5668\uff0c\u5230\u65f6\u4e0a\u53bb\u66f4\u6362\u5c31\u884c\u5566\u3002",
			"\u8fd8\u6709\uff01\u4e00\u5b9a\u8981\u786e\u4fdd\u201c\u80fd\u91cf\u5668\u201d\u7684\u5b89\u5168\u54e6~",
			"\u77e5~~~\u9053~~~\u90a3\u4e1c\u897f\u88ab\u6467\u6bc1\u7684\u8bdd\u53ef\u4e0d\u662f\u95f9\u7740\u73a9\u7684\uff01"},
			{"\u67ef\u6797\uff0c\u6709\u4e9b\u5766\u514b\u4e3a\u4ec0\u4e48\u4e00\u95ea\u4e00\u95ea\u7684\uff1f",
			"\u4f60\u4e5f\u53d1\u73b0\u4e86\u4e48\uff1f\u90a3\u662f\u4ed6\u4eec\u80fd\u91cf\u8fc7\u5269\u7684\u6807\u5fd7\u3002",
			"\u54ce\uff1f\u80fd\u91cf\u8fc7\u5269\uff1f",
			"\u5bf9\uff0c\u51fb\u6bc1\u4ed6\u4eec\u4ee5\u540e\u53ef\u4ee5\u51fa\u73b0\u5404\u79cd\u9053\u5177\u5956\u52b1\u3002",
			"\u539f\u6765\u5982\u6b64\u554a\u2026\u2026\u597d\u50cf\u83b7\u5f97\u9053\u5177\u7684\u540c\u65f6\u9053\u5177\u5c31\u751f\u6548\u4e86\u3002",
			"\u6ca1\u9519\uff01\u4f46\u662f\u9053\u5177\u90fd\u6709\u65f6\u95f4\u9650\u5236\uff0c\u6240\u4ee5\u6293\u7d27\u4f7f\u7528\u5427~",
			"\u4f46\u662f\u9053\u5177\u90fd\u662f\u505a\u4ec0\u4e48\u7528\u7684\u5462\uff1f",
			"\u5443\uff0c\u4f5c\u7528\u7684\u8bdd\u6211\u4e5f\u4e0d\u662f\u5f88\u6e05\u695a\u5566\u2026\u2026",
			"\u54ce\uff1f"},
			{"\u57fa\u672c\u64cd\u4f5c\u719f\u6089\u4ee5\u540e\uff0c\u9488\u5bf9\u654c\u65b9\u7279\u70b9\u5236\u5b9a\u6218\u672f\u624d\u662f\u5173\u952e\uff01",
			"\u55ef\uff1f\u654c\u65b9\u5766\u514b\u6709\u4ec0\u4e48\u4e0d\u540c\u4e48\uff1f",
			"\u521a\u624d\u4f60\u9047\u5230\u7684\u90a3\u79cd\u5c31\u975e\u5e38\u8010\u6253\u3002",
			"\u8bdd\u867d\u5982\u6b64\uff0c\u7528\u53f3\u8f6f\u952e\u7684\u5347\u7ea7\u7cfb\u7edf\u5f3a\u5316\u5766\u514b\u4ee5\u540e\uff0c\u4e0d\u662f\u53d8\u5f97\u5f88\u7b80\u5355\u4e86\u4e48\uff1f",
			"\u554a\uff01\u4f60\u5df2\u7ecf\u77e5\u9053\u4e86\uff1f\u5347\u7ea7\u7cfb\u7edf\u7684\u4e8b\uff1f",
			"\u5bf9\u554a\uff0c\u5229\u7528\u53d1\u9001\u77ed\u4fe1\u83b7\u5f97\u80fd\u6e90\u5b9d\u8fdb\u884c\u5766\u514b\u5347\u7ea7\uff0c\u5f88\u7b80\u5355\u7684\u3002",
			"\u90a3\u8bd5\u8bd5\u8fd9\u79cd\u654c\u4eba\uff0c\u53ea\u6709\u84c4\u529b\u70ae\u624d\u80fd\u6d88\u706d\u4ed6\u4eec\uff0c\u5c0f\u5fc3\u54e6\u3002"},
			{"\u63a5\u4e0b\u6765\u6211\u4eec\u8981\u9762\u5bf9\u4e00\u79cd\u53d8\u6001\u7684\u654c\u4eba\uff01",
			"\u5176\u5b9e\u662f\u6211\u8981\u9762\u5bf9\u5427\uff1f",
			"\u5f53\u4f60\u7ad9\u5728\u8fd9\u79cd\u654c\u4eba\u9762\u524d\u6216\u80cc\u540e\u7684\u65f6\u5019\uff0c\u4ed6\u4eec\u4f1a\u731b\u51b2\u8fc7\u6765\uff01",
			"\u5c31\u8fd9\u6837\uff1f\u8d81\u4ed6\u4eec\u649e\u5230\u81ea\u5df1\u4e4b\u524d\u6d88\u706d\u6389\u5427\uff01",
			"\u54fc\u54fc\uff0c\u63a5\u4e0b\u6765\u624d\u662f\u91cd\u70b9\uff01\u5b83\u4eec\u51b2\u8d77\u6765\u7684\u65f6\u5019\uff0c\u4fbf\u6210\u4e3a\u65e0\u654c\u7684\u4e86\u2026\u2026",
			"\u6240\u4ee5\u4e00\u5b9a\u8981\u4ece\u4fa7\u9762\u7a81\u7834\u554a\uff01",
			"\u7b49\u7b49\uff0c\u5982\u679c\u4e24\u4e2a\u654c\u4eba\u56e0\u6b64\u649e\u5728\u4e86\u4e00\u8d77\uff1f",
			"\u4e5f\u8bb8\uff0c\u4f1a\u5408\u4f53\u5427\u2026\u2026",
			"\u5582\u2026\u2026\u4e0d\u662f\u5728\u5f00\u73a9\u7b11\u5427\uff1f"},
			{"\u53e6\u6709\u4e00\u79cd\u5f88\u96be\u5bf9\u4ed8\u7684\u654c\u4eba\u2026\u2026",
			"\u600e\u4e48\u96be\u5bf9\u4ed8\u5462\uff1f", "\u4f60\u4e00\u770b\u5c31\u77e5\u9053\u4e86\u3002",
			"\u55ef\uff0c\u5c24\u5176\u662f\u4e00\u65e6\u6709\u5f88\u591a\u7684\u8bdd\u2026\u2026",
			"\u771f\u5f97\u5f88\u8ba9\u4eba\u5934\u75bc\u5566\u2026\u2026",
			"\u867d\u7136\u8fd9\u79cd\u654c\u4eba\u4e5f\u5f88\u5c11\u89c1\u2026\u2026",
			"\u67ef\u6797\uff01\u522b\u5e9f\u8bdd\u5566\uff01\u5f00\u59cb\u5427\uff01"},
			{"\u8bd5\u9a8c\u573a\u6700\u6df1\u5904\u600e\u4e48\u6709\u4e2a\u5947\u602a\u7684\u654c\u4eba\uff1f",
			"\u6700\u6df1\u5904\uff1f\u90a3\u91cc\u600e\u4e48\u4f1a\u6709\u4e1c\u897f\u561b\u2026\u2026\u4e0d\u7ba1\u4ed6\uff0c\u6253\u4e00\u6253\u770b\u3002",
			"\u8fd9\u662f\u4ec0\u4e48\u88c5\u7532\u554a\uff0c\u5e38\u89c4\u70ae\u548c\u84c4\u529b\u70ae\u90fd\u62ff\u5b83\u6ca1\u529e\u6cd5\u2026\u2026",
			"\u554a\uff1f\u602a\u54ce\u2026\u2026",
			"\u6211\u5c1d\u8bd5\u4e00\u4e0b\u5f15\u8bf1\u9644\u8fd1\u4f1a\u81ea\u7206\u7684\u654c\u4eba\u649e\u5b83\uff01",
			"\u2026\u2026\u52a0\u6cb9\u554a\u3002"},
			{"\u5e72\u6389\u4e86\uff01\u8fd8\u771f\u662f\u4ee5\u5f7c\u4e4b\u9053\u8fd8\u65bd\u5f7c\u8eab\u554a\uff01",
			"\u54c8\u54c8\uff01\u54ce\uff1f\u600e\u4e48\u5b83\u52a8\u8d77\u6765\u4e86\uff1f",
			"\u96be\u9053\u54b1\u4eec\u53ea\u6253\u6389\u4e86\u5b83\u7684\u5916\u58f3\u4e48\uff1f",
			"\u55ef\u2026\u2026\u4e0d\u8fc7\u8fd9\u6b21\u597d\u50cf\u80fd\u7528\u84c4\u529b\u70ae\u6253\u4e86\u5462\uff01",
			"\u5b83\u53d1\u5c04\u4e86\u4e00\u79cd\u5f88\u6162\u7684\u84dd\u8272\u70ae\u5f39\uff0c\u6839\u672c\u6d88\u706d\u4e0d\u4e86\u3002",
			"\u554a\uff0c\u5206\u88c2\u6210\u7d2b\u8272\u7684\u5c0f\u70ae\u5f39\u4e86\uff01",
			"\u73b0\u5728\u5c31\u80fd\u6e05\u9664\u8fd9\u4e9b\u70ae\u5f39\u4e86\u3002"},
			{"\u53c8\u53d8\u5f62\u4e86\u5462\uff01", "\u8fd9\u5c31\u662f\u672c\u4f53\u4e48\uff01",
			"\u597d\u96be\u770b\u2026\u2026\u800c\u4e14\u8fd9\u79cd\u88c5\u7532\uff0c\u7528\u5e38\u89c4\u70ae\u5f39\u5c31\u80fd\u5bf9\u4ed8\u3002",
			"\u5e0c\u671b\u6d88\u706d\u8fd9\u4e2a\u4ee5\u540e\u4e0d\u4f1a\u518d\u722c\u51fa\u4ec0\u4e48\u4e86\u3002"},
			{"\u8fd9\u4e2a\u5bb6\u4f19\u8fd8\u771f\u662f\u4e00\u5c42\u5c42\u8715\u58f3\u554a\uff01",
			"\u55ef\uff0c\u8fd8\u597d\u54b1\u4eec\u77e5\u9053\u4ed6\u7684\u5f31\u70b9\u4e86\u3002"}};

	// speaker side of every line of the current dialog
	private int[] dialogSides;

	// wrapped text of every line of the current dialog
	private String[][] dialogPages;

	/**
	 * Current line, used for both dialogPages and dialogSides.
	 */
	private int dialogIndex;
	// slide offset of the speaker portrait
	private int dialogSlide;
	// index into bobOffsets for the soft key arrows
	private int softKeyAnimIndex;
	// bobbing offsets of the soft key arrows
	static int[] bobOffsets;

	// 0 slide in, 1 wait, 2 show line, 3 portrait slide out, 4 fade out
	private byte dialogPhase;
	/**
	 * Grows from 0 to 91 in steps of 10; the title is drawn at minus 91 plus this, so it slides in
	 * from the left in 10 frames.
	 */
	private int dialogTitleOffset;
	/**
	 * Grows from 0 to 83 in steps of 10; the text panel is drawn at 332 minus this and comes to
	 * rest at 249 after 9 frames.
	 */
	private int dialogBarOffset;
	/**
	 * Set the first time the last line is confirmed. It makes the portrait slide-out end in the
	 * fade (phase 4) instead of going back to phase 2.
	 */
	private boolean dialogLooped;

	// top of the dialog text box
	private int dialogBaseY = 249;
	// slide distance of the portrait per side
	private int[] dialogSlideTarget = {123, 87};

	/**
	 * Speaker names, indexed by the side value of the line.
	 */
	private String[] dialogSpeakers = {"\u67ef\u6797", "\u514b\u4e3d\u4e1d"};

	// height of the black stripes of the fade (0..16)
	private int fadeStep;
	// true while the screen is covered by the fade
	boolean fadeActive;

	/**
	 * Top-left corner of the aim marker in world pixels; setAimPosition centers it on a point.
	 */
	int aimX;
	int aimY;
	int aimWidth = 15;
	int aimHeight = 15;
	boolean aimVisible;
	// two-frame animation of the aim marker
	private int bombFrame;

	// frame cursor of the shield animation
	private int dundiFrameCursor;
	/**
	 * 0 plays the opening sequence once and then switches to 1, which loops; after state 2 has
	 * played through, the shield ends and the state returns to 0.
	 */
	int dundiState;
	// icon row shown on the current banner
	private Image[] currentWeaponIcons;
	private int[] weaponIconOffsets = new int[4];
	/**
	 * Left edges of the four banner icons, 34 pixels apart.
	 */
	private int[] weaponIconX = {52, 86, 120, 154};
	private int weaponIconY = 142;

	// score, kills, health and time shown on the result screen
	private int[] resultValues = new int[4];
	// how many result rows are shown
	private int resultRevealCount;
	/**
	 * Sum of scoreValue of every finished actor this level; shown on the HUD and as the first
	 * result row.
	 */
	private int earnedScore;
	/**
	 * Counts every finished actor, the boss included.
	 */
	private int killCount;
	/**
	 * Set in prepareResults from elapsedTicks; it can be negative once more than 300 ticks have
	 * passed.
	 */
	private int timeBonus;
	/**
	 * True once the whole tally has been moved into score, either by counting or by the skip.
	 */
	private boolean resultFinished;
	/**
	 * True once the portrait and soft key bar have reached x 9 and y 240.
	 */
	private boolean resultFadedIn;
	// hundreds still to be added to the score
	private int resultTally;

	/**
	 * Shared by the banner hold, dialog phase 1 and the result reveal; each user resets it before
	 * starting.
	 */
	private int animTimer;
	// 0 slide in, 1 hold, 2 slide out, 3 fade
	private int animPhase;
	/**
	 * 160 closes the banner and 130 opens it fully; the visible strip is 320 minus twice this
	 * value, so 60 pixels when open.
	 */
	private int slideOffsetY;

	private Image pullPanelImage;

	// HUD origin, set on the first HUD frame
	private int hudX = -1;
	private int hudY = -1;
	private int hudBarX;
	private int hudBarY;
	// true while the health bar counts down to the new health
	private static boolean healthDrainActive;
	/**
	 * Health shown while the bar drains; it drops by player.healthDrainStep per frame and is
	 * clamped to player.health.
	 */
	private static int displayedHealth;

	private Image smallSignImage;

	/**
	 * Derived from elapsedTicks, counting 10 ticks as one second: 735 ticks gives 73 seconds,
	 * which is 1 minute 13 seconds.
	 */
	private int minutes;
	private int seconds, elapsedTicks = 0;
	// remaining time of the active pickup effect, in ticks
	private long timerMillis;
	/**
	 * Split of timerMillis for the HUD: 137 ticks gives 13 seconds, and 7 times 10 gives 70 for
	 * the tenths field.
	 */
	private int countdownSeconds;
	private int countdownTenths;

	/**
	 * Selected shop row; it wraps at both ends. Rows 0 to 4 are stats with four levels, later rows
	 * are sub weapons.
	 */
	private int shopIndex;

	// level of the shop row being drawn
	private int currentBulletCount;
	/**
	 * Cleared when the shop opens; in the preview, each entry multiplies that row's statSteps.
	 */
	private int[] upgradeLevels = new int[10];

	/**
	 * The current stat value and the previewed value of the row being drawn, after the cost
	 * mapping of rows 2 and 4.
	 */
	private int rowValueLeft;
	private int rowValueRight;

	/**
	 * One scroller shared by every dialog page; startPage resets it for each new line.
	 */
	private static DialogScroller dialogScroller;

	// vertical offsets of a score popup per frame
	static int[] popupFrameOffsets;

	// shells thrown by an orbit bullet of level 0 and of other levels
	private static int burstCountA;
	private static int burstCountB;

	/**
	 * The order matters: instance is set first, level exists before Stage receives it, and
	 * playerTank must exist before loadGameImages calls its loadImages. The shield frame data is
	 * read here, and its sheet later in loadGameImages.
	 */
	public BattleStage() {
		instance = this;

		this.level = new BattleState();
		player = new Stage(this, this.level);
		new ArmsIndicator(this, player);
		dialogScroller = new DialogScroller();

		playerTank = new Sender();
		dundiFrames = Sprites.loadSequences("/dundi.mdat");
		dundiFrameIds = Sprites.loadFrames("/dundi.fdat");
		dundiParams = Sprites.loadParts("/dundi.pdat");
		// The energy pack balance persists between sessions through Sfx.
		money = Sfx.loadMoney();
	}

	// Loads the current level, resets the counters, sets up the enemies or
	// the boss, and starts the dialog or the intro banner.
	public final void startLevel() {
		// The counters are reset before the level loads, so the pickup limit, score, kills and
		// time bonus start from zero; activeEffect at minus 1 means no effect is running.
		this.nextSpawnIndex = 0;
		this.specialSpawnCount = 0;
		this.earnedScore = 0;
		this.killCount = 0;
		this.timeBonus = 0;
		activeEffect = -1;
		this.pickup = null;
		aimVisible = false;
		// Effects, overlays and actors from the previous level are cleared; the boss projectile
		// lists are cleared only on the boss path and at the end of a level.
		BattleStage.effects.removeAllElements();
		BattleStage.overlays.removeAllElements();
		BattleStage.actors.removeAllElements();

		this.level.load("/" + stageNumber + ".bin");
		// Places the player at the level's spawn point, then refreshes equipment and clears
		// leftover player shots.
		player.spawn(this.level.getPlayerSpawn(), 0);
		Stage.refreshEquipment();
		player.shots.removeAllElements();
		this.elapsedTicks = 0;

		// Past stage 34 the bonus is always off; otherwise saved flag 4 decides.
		if (stageNumber > 34) {
			GameUtil.bonusEnabled = false;
		} else {
			GameUtil.bonusEnabled = Sfx.isFlagSet(4);
		}

		// Normal levels queue their enemy list. Boss levels first clear the boss projectile lists,
		// then configure the Sender.
		if (!isTutorialStage()) {
			this.spawnInitialEnemies();
		} else {
			BattleStage.clearLists();

			// The boss kind per stage. Stage 49 matches no case, so it keeps tankType and
			// isSpecialTank from the last level that set them.
			switch (stageNumber) {
			case 6:
				this.tankType = 0;
				this.isSpecialTank = false;
				break;

			case 7:
				this.tankType = 1;
				this.isSpecialTank = false;
				break;

			case 8:
				this.tankType = 2;
				this.isSpecialTank = false;
				break;

			case 9:
				this.tankType = 0;
				this.isSpecialTank = true;
				break;

			case 19:
				this.tankType = 2;
				this.isSpecialTank = false;
				break;

			case 29:
				this.tankType = 1;
				this.isSpecialTank = false;
				break;

			case 39:
				this.tankType = 0;
				this.isSpecialTank = true;
				break;

			default:
				break;
			}

			// Places the boss at half the map width in pixels, 15 pixels from the top.
			this.playerTank.setup(this.tankType, player, BattleState.mapColumns * BattleState.tileSize / 2, 15,
					this.isSpecialTank);

			// Only type 0 starts with one escort per template plus a queued escort in
			// currentEnemy.
			if (this.tankType == 0) {
				this.spawnFirstWave();
			}
			BattleStage.addActor(this.playerTank);
		}

		this.animTimer = 0;
		this.animPhase = 0;
		this.slideOffsetY = 160;
		// Early levels open with the dialog (state 5), whose fade leads into the intro banner;
		// later levels go straight to the intro (state 0).
		if (stageNumber < GameUtil.levelsPerWorld) {
			this.loadDialog();
			screenState = 5;
		} else {
			screenState = 0;
		}
		// Row 0 gives the intro icons; the icon row is also reset when the result and outro start.
		this.setWeaponIcons((byte) 0);
		// Clears pending input so a key still held from the menu does not act on the new level.
		GameUtil.resetKeys();
	}

	// Switches the screen state, optionally remembering the old one.
	public static void setScreen(byte screen, boolean savePrevious) {
		// When savePrevious is false, previousScreenState keeps its old value.
		if (savePrevious) {
			previousScreenState = screenState;
		}
		screenState = screen;
	}

	/**
	 * Clears only the four boss projectile lists; actors, effects and popups are left as they are.
	 */
	private static void clearLists() {
		BattleStage.sparks.removeAllElements();
		BattleStage.towers.removeAllElements();
		BattleStage.shells.removeAllElements();
		BattleStage.orbitBullets.removeAllElements();
	}

	/**
	 * For example, x 100 with width 20 gives 110.
	 */
	public static int getPlayerCenterX() {
		return player.x + player.width / 2;
	}

	public static int getPlayerCenterY() {
		return player.y + player.height / 2;
	}

	// Sometimes attaches a pickup to the given enemy. Never on level 0,
	// never while another pickup or effect is active.
	private void maybeSpawnPickup(Scene carrier) {
		if (BattleStage.stageNumber != 0) {
			if (this.pickup == null && activeEffect == -1) {
				// The limit is one less than the table entry, so with the value 5 used for every
				// level at most four pickups appear per level, each with a 50 percent roll per
				// spawned enemy.
				if (this.specialSpawnCount < maxSpecialSpawns[BattleStage.stageNumber] - 1 && GameUtil.chance(50)) {
					byte typeIdx = (byte) GameUtil.randomInt(0, 6);

					// the base pickup needs a base
					if (typeIdx == 3 && BattleState.baseState == null) {
						typeIdx = 2;
					}
					// The pickup rides on its carrier; render starts it when the carrier is dying
					// with pickupPending set, and collects it on overlap with the player.
					this.pickup = new StatusBanner(carrier, typeIdx);

					this.specialSpawnCount++;
				}
			}
		}
	}

	// Brings the next queued enemy into the level once its spawn point is free.
	public final void spawnNextEnemy() {
		// At most as many enemies are on the field as there are templates: with 4 templates and 20
		// enemies, a new one enters only after one is removed.
		if (this.currentEnemy == null) {
			if (this.nextSpawnIndex < enemyCountPerLevel[BattleStage.stageNumber]
					&& BattleStage.actors.size() < this.level.enemyTemplates.length) {
				// The index advances and the pickup roll happens before placement, so a blocked
				// enemy waits in currentEnemy and is retried on later frames without a second
				// roll.
				this.currentEnemy = enemies[this.nextSpawnIndex];
				this.maybeSpawnPickup(this.currentEnemy);
				this.nextSpawnIndex++;

				if (!this.currentEnemy.isBlocked()) {
					BattleStage.actors.addElement(this.currentEnemy);
					this.currentEnemy = null;
				}
			}
		} else if (!this.currentEnemy.isBlocked()) {
			BattleStage.actors.addElement(this.currentEnemy);
			this.currentEnemy = null;
		}
	}

	// Creates all enemies of the level and puts the first ones on the field.
	private void spawnInitialEnemies() {
		this.currentEnemy = null;
		enemies = null;
		// Builds the whole queue by cycling through the templates: 3 templates and 8 enemies give
		// templates 0, 1, 2, 0, 1, 2, 0, 1.
		enemies = new Scene[enemyCountPerLevel[BattleStage.stageNumber]];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Scene(this.level.enemyTemplates[i % this.level.enemyTemplates.length]);
		}
		// Puts one enemy per template on the field at once, stopping early when the level has
		// fewer enemies than templates; it relies on nextSpawnIndex starting at 0.
		for (int i = 0; i < this.level.enemyTemplates.length; i++) {
			this.maybeSpawnPickup(enemies[this.nextSpawnIndex]);
			BattleStage.actors.addElement(enemies[this.nextSpawnIndex]);
			this.nextSpawnIndex++;
			if (this.nextSpawnIndex == enemyCountPerLevel[BattleStage.stageNumber]) {
				return;
			}
		}
	}

	/**
	 * Fresh escorts are built directly from the templates, and one more random escort waits in
	 * currentEnemy for render to release.
	 */
	private void spawnFirstWave() {
		for (int i = 0; i < this.level.enemyTemplates.length; i++) {
			BattleStage.actors.addElement(new Scene(this.level.enemyTemplates[i]));
		}
		this.currentEnemy = new Scene(
				this.level.enemyTemplates[GameUtil.randomInt(0, this.level.enemyTemplates.length - 1)]);
	}

	public static void addActor(Actor npc) {
		BattleStage.actors.addElement(npc);
	}

	// true for the boss levels 6, 7, 8, 9, 19, 29, 39 and 49
	public static boolean isTutorialStage() {
		// These stages take the boss path in startLevel and render, and on the HUD they show the
		// boss bar instead of the enemy signs.
		if (stageNumber != 6 && stageNumber != 7 && stageNumber != 8
				&& stageNumber != 9 && stageNumber != 19 && stageNumber != 29
				&& stageNumber != 39 && stageNumber != 49) {
			return false;
		}
		return true;
	}

	// Resets the dialog state, wraps every line of this level's dialog and
	// starts the first one.
	private void loadDialog() {
		this.dialogIndex = 0;
		this.dialogSlide = 0;
		this.softKeyAnimIndex = 0;
		this.dialogPhase = 0;
		this.animTimer = 0;
		this.dialogTitleOffset = 0;
		this.dialogBarOffset = 0;
		// Shares the row array of levelSpawnPattern; the array is not copied.
		this.dialogSides = this.levelSpawnPattern[BattleStage.stageNumber];

		this.dialogPages = null;
		this.dialogLooped = false;

		this.dialogPages = new String[this.dialogLines[BattleStage.stageNumber].length][];
		for (int i = 0; i < this.dialogLines[BattleStage.stageNumber].length; i++) {
			// Wraps each line to 220 pixels, giving the display lines that DialogScroller pages
			// through.
			this.dialogPages[i] = GameUtil.wrapText(this.dialogLines[BattleStage.stageNumber][i], 220);
		}
		// Text starts 5 pixels from the left at dialogBaseY plus 6, which is 255, with a 45-pixel
		// page.
		dialogScroller.startPage(5, this.dialogBaseY + 6, 45, this.dialogPages[this.dialogIndex]);
	}

	// Grows black stripes over the screen; true once it is fully covered.
	private boolean fadeToBlack(Graphics g) {
		GameUtil.resetClip(g);
		g.setColor(0);
		// Twenty stripes 16 pixels apart cover all 320 rows; each call grows them by one pixel.
		// Starting from 0, the 17th call draws full 16-pixel stripes and returns true.
		for (int i = 0; i < 20; i++) {
			g.fillRect(0, i << 4, 240, this.fadeStep);
		}
		if (this.fadeStep == 16) {
			this.fadeActive = true;
			return true;
		}
		if (this.fadeStep < 16) {
			this.fadeStep += 1;
			if (this.fadeStep > 16) {
				this.fadeStep = 16;
			}
		}
		return false;
	}

	// Shrinks the stripes again; true once the screen is fully visible.
	public final boolean fadeFromBlack(Graphics g) {
		// Does nothing unless a fade-to-black finished earlier. Render calls this on every play
		// frame, so the black left by the dialog clears during the intro, which waits on
		// fadeActive.
		if (!this.fadeActive) {
			return true;
		}
		GameUtil.resetClip(g);
		g.setColor(0);
		for (int i = 0; i < 20; i++) {
			g.fillRect(0, i << 4, 240, this.fadeStep);
		}
		// Reports true only on the frame drawn with height 0, which also clears fadeActive for
		// drawIntro.
		if (this.fadeStep == 0) {
			this.fadeActive = false;
			return true;
		}
		if (this.fadeStep > 0) {
			this.fadeStep -= 1;
			if (this.fadeStep < 0) {
				this.fadeStep = 0;
			}
		}
		return false;
	}

	public static void addOverlay(Overlay overlay) {
		BattleStage.overlays.addElement(overlay);
	}

	/**
	 * Each step reports progress from 65 to 126 to GameUtil in a fixed order.
	 */
	public final void loadGameImages() {
		this.gameUiFrame = GameUtil.loadImage("/gameUi.io");
		GameUtil.setLoadProgress(65);
		this.powerIcon = GameUtil.loadImage("/power.io");
		GameUtil.setLoadProgress(66);
		this.bloodIcon = GameUtil.loadImage("/blood.io");
		GameUtil.setLoadProgress(67);
		this.bloodIconAlt = GameUtil.loadImage("/blood2.io");
		GameUtil.setLoadProgress(68);
		this.bulletUiImage = GameUtil.loadImage("/bulletUi.io");
		GameUtil.setLoadProgress(69);
		GameUtil.loadImage("/loss.io");
		GameUtil.setLoadProgress(70);
		GameUtil.loadImage("/win.io");
		GameUtil.setLoadProgress(71);
		this.bombImage = GameUtil.loadImage("/bomb.io");
		GameUtil.setLoadProgress(72);
		this.baseIntactImage = GameUtil.loadImage("/base0.io");
		GameUtil.setLoadProgress(73);
		this.baseDamagedImage = GameUtil.loadImage("/base1.io");
		GameUtil.setLoadProgress(74);
		this.xjtImage = GameUtil.loadImage("/xjt.io");
		GameUtil.setLoadProgress(75);
		this.lineImage = GameUtil.loadImage("/line.io");
		GameUtil.setLoadProgress(76);
		this.upgradeFrameOff = GameUtil.loadImage("/update0.io");
		GameUtil.setLoadProgress(77);
		this.upgradeFrameOn = GameUtil.loadImage("/update1.io");
		GameUtil.setLoadProgress(78);
		this.upgradeSheet = GameUtil.loadImage("/update.io");
		GameUtil.setLoadProgress(79);
		for (int i = 0; i < this.upgradeIcons.length; i++) {
			// Slices the upgrade sheet into ten 118 by 11 cells, one per shop row.
			this.upgradeIcons[i] = GameUtil.sliceImage(this.upgradeSheet, 118, 11, i);
		}
		this.equipStatusImage = GameUtil.loadImage("/zhuangbeizhuangtai.io");
		this.refillImage = GameUtil.loadImage("/huafei.io");
		GameUtil.setLoadProgress(80);
		this.upgradeSign = GameUtil.loadImage("/updateSign.io");
		GameUtil.setLoadProgress(81);
		this.barImage = GameUtil.barSheet;
		GameUtil.setLoadProgress(82);
		GameUtil.loadImage("/updateIntro.io");
		GameUtil.setLoadProgress(83);
		this.upgradeArrow = GameUtil.loadImage("/updateJT.io");
		GameUtil.setLoadProgress(84);
		GameUtil.loadImage("/updateMoney.io");
		GameUtil.setLoadProgress(85);
		this.tipTopImage = GameUtil.loadImage("/tipTop.io");
		GameUtil.setLoadProgress(86);
		GameUtil.loadImage("/totalMoney.io");
		GameUtil.setLoadProgress(87);
		BattleStage.moneySignImage = GameUtil.loadImage("/moneySign.io");
		GameUtil.setLoadProgress(88);
		this.timeSignImage = GameUtil.loadImage("/timeSign.io");
		GameUtil.setLoadProgress(89);
		GameUtil.loadImage("/updateAsk.io");
		GameUtil.setLoadProgress(90);
		GameUtil.setLoadProgress(91);
		this.bloodSignImage = GameUtil.loadImage("/bloodSign.io");
		GameUtil.setLoadProgress(92);
		this.powerSignImage = GameUtil.loadImage("/powerSign.io");
		GameUtil.setLoadProgress(93);
		this.bloodBarImage = GameUtil.loadImage("/bloodBar.io");
		GameUtil.setLoadProgress(94);
		GameUtil.loadImage("/moneyLack.io");
		GameUtil.setLoadProgress(95);
		this.dialogBackImage = GameUtil.loadImage("/dialogBack.io");
		GameUtil.setLoadProgress(96);
		this.dialogTitleImage = GameUtil.loadImage("/dialogTitle.io");
		GameUtil.setLoadProgress(97);
		BattleStage.dialogBarImage = GameUtil.loadImage("/dialogBar.io");
		GameUtil.setLoadProgress(98);
		this.namePanelImage = GameUtil.loadImage("/namePanel.io");
		GameUtil.setLoadProgress(99);
		BattleStage.panelIconLeft = GameUtil.leftKeyImage;
		GameUtil.setLoadProgress(100);
		this.fivePanelImage = GameUtil.loadImage("/fivePanel.io");
		GameUtil.setLoadProgress(101);
		this.leftSoftPanelImage = GameUtil.loadImage("/leftSoftPanel.io");
		GameUtil.setLoadProgress(102);
		this.btnImage = GameUtil.loadImage("/bt.io");
		GameUtil.setLoadProgress(103);
		this.leftSoftArrowImage = GameUtil.loadImage("/leftSoftSJ.io");
		GameUtil.setLoadProgress(104);
		this.fiveArrowImage = GameUtil.loadImage("/fiveSJ.io");
		GameUtil.setLoadProgress(105);
		BattleStage.panelIconRight = GameUtil.rightKeyImage;
		GameUtil.setLoadProgress(106);
		this.smallSignImage = GameUtil.loadImage("/smallSign.io");
		GameUtil.setLoadProgress(107);
		this.pullPanelImage = GameUtil.loadImage("/pullPanel.io");
		GameUtil.setLoadProgress(108);
		this.titleFrames = new Image[] {GameUtil.loadImage("/t0.io"), GameUtil.loadImage("/t1.io"),
				GameUtil.loadImage("/t2.io"), GameUtil.loadImage("/t3.io")};
		GameUtil.setLoadProgress(109);
		this.titleImage = GameUtil.loadImage("/t4.io");
		GameUtil.setLoadProgress(110);
		this.weaponIconsA = new Image[] {GameUtil.loadImage("/ren.io"), GameUtil.loadImage("/wu.io"),
				GameUtil.loadImage("/kai.io"), GameUtil.loadImage("/shi.io")};
		GameUtil.setLoadProgress(111);
		this.weaponIconsB = new Image[] {GameUtil.loadImage("/ren.io"), GameUtil.loadImage("/wu.io"),
				GameUtil.loadImage("/wan.io"), GameUtil.loadImage("/cheng.io")};
		GameUtil.setLoadProgress(112);
		this.weaponIconsC = new Image[] {GameUtil.loadImage("/ren1.io"), GameUtil.loadImage("/wu1.io"),
				GameUtil.loadImage("/shi1.io"), GameUtil.loadImage("/bai1.io")};
		GameUtil.setLoadProgress(113);
		BattleStage.bloodRectGreen = GameUtil.loadImage("/bloodRect0.io");
		GameUtil.setLoadProgress(114);
		BattleStage.bloodRectBlue = GameUtil.loadImage("/bloodRect1.io");
		GameUtil.setLoadProgress(115);
		BattleStage.bloodRectPurple = GameUtil.loadImage("/bloodRect2.io");
		GameUtil.setLoadProgress(116);
		this.dundiSheet = GameUtil.loadImage("/dundi.io");
		GameUtil.setLoadProgress(117);
		for (int i = 0; i < BattleStage.tankSignsHorizontal.length; i++) {
			BattleStage.tankSignsHorizontal[i] = GameUtil.loadImage("/tankSignH_" + i + ".io");
		}
		GameUtil.setLoadProgress(118);
		for (int i = 0; i < BattleStage.tankSignsVertical.length; i++) {
			BattleStage.tankSignsVertical[i] = GameUtil.loadImage("/tankSignV_" + i + ".io");
		}
		GameUtil.setLoadProgress(119);

		// The whole sheet is no longer needed once sliced; the same is done with the effect sheet,
		// and System.gc follows so memory can be reclaimed before play.
		this.upgradeSheet = null;
		this.playerTank.loadImages();

		this.energyPackImage = GameUtil.loadImage("/nengyuanbao.io");
		GameUtil.setLoadProgress(120);

		this.level.loadImages();
		GameUtil.setLoadProgress(121);
		player.loadImages();
		GameUtil.setLoadProgress(122);
		Scene.loadImages();
		GameUtil.setLoadProgress(123);
		Sprites.loadImages();
		GameUtil.setLoadProgress(124);
		Shell.loadAssets();
		GameUtil.setLoadProgress(125);

		// The effect sheet is cut into images using the part data before the sheet reference is
		// dropped.
		EffectSink.sheet = GameUtil.loadImage("/specific.io");
		EffectSink.modules = Sprites.loadSequences("/specific.mdat");
		EffectSink.frames = Sprites.loadFrames("/specific.fdat");
		EffectSink.params = Sprites.loadParts("/specific.pdat");
		EffectSink.images = Sprites.sliceImage(EffectSink.sheet, EffectSink.params);
		EffectSink.sheet = null;
		System.gc();
		GameUtil.setLoadProgress(126);
		Overlay.loadImages();
		System.gc();
	}

	// Centers the aim marker on the given world position and shows it.
	public final void setAimPosition(int x, int y) {
		// Integer halving of 15 gives 7, so x 100 puts the marker's left edge at 93.
		this.aimX = x - this.aimWidth / 2;
		this.aimY = y - this.aimHeight / 2;
		this.aimVisible = true;
	}

	// Intro banner: opens, holds, closes, then starts play.
	private void drawIntro(Graphics g) {
		// Waits while the dialog fade is still active, so the banner opens on a visible field.
		if (screenState == 0 && !this.fadeActive) {
			// Anchor 36 is BOTTOM|LEFT, so the top line sits just above the opening and the bottom
			// line starts at 320 minus slideOffsetY.
			g.drawImage(this.lineImage, 0, this.slideOffsetY, 36);
			g.drawImage(this.lineImage, 0, 320 - this.slideOffsetY, 0);

			g.setClip(0, this.slideOffsetY, 240, 320 - (this.slideOffsetY << 1));
			g.drawImage(this.pullPanelImage, 0, this.slideOffsetY, 0);
			this.drawWeaponIcons(g);

			GameUtil.resetClip(g);
			// Opening goes 160, 150, 140, 130 and then clamps to 130 on the next step, 4 frames in
			// all. It holds for 20 frames, then closes in 4 frames the same way.
			if (this.animPhase == 0) {
				this.slideOffsetY -= 10;
				if (this.slideOffsetY < 130) {
					this.slideOffsetY = 130;
					this.animPhase = 1;
				}
			} else if (this.animPhase == 1) {
				this.animTimer++;
				if (this.animTimer >= 20) {
					this.animTimer = 0;
					this.animPhase = 2;
				}
			} else if (this.animPhase == 2) {
				this.slideOffsetY += 10;
				if (this.slideOffsetY > 160) {
					this.slideOffsetY = 160;
					screenState = 1;
					// Play begins here and the player's time stop is lifted.
					player.timeStopped = false;
				}
			}
		}
	}

	// row 0 = intro, row 1 = result, row 2 = outro
	private void setWeaponIcons(byte tankConfig) {
		// Any other value leaves the previous row in place.
		if (tankConfig == 0) {
			this.currentWeaponIcons = this.weaponIconsA;
		} else if (tankConfig == 1) {
			this.currentWeaponIcons = this.weaponIconsB;
		} else if (tankConfig == 2) {
			this.currentWeaponIcons = this.weaponIconsC;
		}
		for (int i = 0; i < this.weaponIconOffsets.length; i++) {
			this.weaponIconOffsets[i] = -34;
		}
	}

	private void drawWeaponIcons(Graphics g) {
		for (int i = 0; i < this.currentWeaponIcons.length; i++) {
			g.drawImage(this.currentWeaponIcons[i], this.weaponIconX[i], this.weaponIconY, 0);
		}
	}

	private void prepareResults() {
		this.resultRevealCount = 0;
		this.animTimer = 0;
		this.animPhase = 0;
		this.slideOffsetY = 160;
		this.resultFinished = false;
		this.resultFadedIn = false;

		// The portrait starts fully off the left edge and the soft key bar at 308; both slide in
		// after the fade.
		GameUtil.slideX = -GameUtil.portraitRight.getWidth();
		GameUtil.slideY = 308;
		screenState = 3;

		// Rounds the remaining time down to tens: 173 ticks gives 127, then 12, then 120. Java
		// division truncates toward zero, so 455 ticks gives minus 150.
		this.timeBonus = (300 - this.elapsedTicks) / 10 * 10;
		this.resultValues[0] = this.earnedScore;
		this.resultValues[1] = this.killCount;
		this.resultValues[2] = player.health;
		this.resultValues[3] = this.elapsedTicks;
		// The tally counts units of 100: score 1200, 6 kills (1200), health 80 and bonus 120 make
		// 2600, so 26 units. Any remainder below 100 is dropped.
		this.resultTally = (this.resultValues[0] + this.resultValues[1] * 200
				+ this.resultValues[2] + this.timeBonus) / 100;
		this.setWeaponIcons((byte) 1);
	}

	/**
	 * The outro uses icon row 2; render calls enterLevel once drawSlideIn reaches phase 4.
	 */
	public final void startTransitionOut() {
		this.animTimer = 0;
		this.animPhase = 0;
		this.slideOffsetY = 160;
		screenState = 2;
		this.setWeaponIcons((byte) 2);
	}

	private void drawSlideIn(Graphics g) {
		// In phase 3 the banner is no longer drawn while the screen fades to black; phase 4 ends
		// the animation, and callers test for it.
		if (this.animPhase != 3) {
			g.drawImage(this.lineImage, 0, this.slideOffsetY, 36);
			g.drawImage(this.lineImage, 0, 320 - this.slideOffsetY, 0);

			g.setClip(0, this.slideOffsetY, 240, 320 - (this.slideOffsetY << 1));
			g.drawImage(this.pullPanelImage, 0, this.slideOffsetY, 0);
			this.drawWeaponIcons(g);

			GameUtil.resetClip(g);
		}

		if (this.animPhase == 0) {
			this.slideOffsetY -= 10;
			if (this.slideOffsetY < 130) {
				this.slideOffsetY = 130;
				this.animPhase = 1;
			}
		} else if (this.animPhase == 1) {
			this.animTimer++;
			if (this.animTimer >= 20) {
				this.animTimer = 0;
				this.animPhase = 2;
			}
		} else if (this.animPhase == 2) {
			this.slideOffsetY += 10;
			if (this.slideOffsetY > 160) {
				this.slideOffsetY = 160;
				this.animPhase = 3;
			}
		} else if (this.animPhase == 3 && this.fadeToBlack(g)) {
			this.animPhase = 4;
		}
	}

	// Result screen: banner, fade, then the score rows counting up.
	private void updateResults(Graphics g) {
		if (screenState != 3) {
			return;
		}

		// Until the fade has covered the screen, only the banner runs.
		if (this.animPhase < 4) {
			this.drawSlideIn(g);
			return;
		}

		GameUtil.drawBackground(g);
		// While the screen clears, only the background is drawn and no input is read.
		if (!this.fadeFromBlack(g)) {
			return;
		}

		// The right soft key commits the result: any tally not yet counted is added to score, then
		// the game either finishes the world or moves to the next level.
		if (GameUtil.isRightSoftKey()) {
			for (int i = 0; i < this.resultTally; i++) {
				score += 100;
			}
			// On the last level of a world, the world is marked cleared and progress saved, then
			// either the ending or the world-clear screen follows.
			if (stageNumber % 10 == GameUtil.levelsPerWorld - 1) {
				GameUtil.setWorldCleared(true);
				GameUtil.unlockLevel(stageNumber % 10);
				GameUtil.saveProgress();
				GameUtil.menuIndex = 0;
				if (GameUtil.isLastWorld()) {
					GameUtil.showEnding();
				} else {
					GameUtil.showWorldClear();
				}
			} else {
				// Otherwise stageNumber advances within the world, and a level beyond the unlocked
				// one is unlocked and saved before the next level is entered.
				if (stageNumber % 10 < GameUtil.levelsPerWorld - 1) {
					stageNumber++;
				}
				if (stageNumber % 10 > GameUtil.getUnlockedLevel()) {
					GameUtil.unlockLevel(stageNumber % GameUtil.levelsPerWorld);
					GameUtil.saveProgress();
				}
				GameUtil.menuIndex = 0;
				GameUtil.enterLevel();
			}
			return;
		}

		// skip the animation and add the whole tally at once
		if (!this.resultFinished && GameUtil.isFireKey()) {
			this.resultRevealCount = 4;
			this.resultFinished = true;
			this.resultFadedIn = true;
			GameUtil.slideX = 9;
			GameUtil.slideY = 240;
			this.animTimer = 25;
			for (int i = 0; i < this.resultTally; i++) {
				score += 100;
			}
			this.resultTally = 0;
			GameUtil.resetKeys();
		}

		// Moves 20 pixels per frame; y goes 308, 288, 268, 248 and clamps to 240 on the fourth
		// frame, the same frame x reaches 9 when it starts at most 80 pixels left of it.
		if (!this.resultFadedIn) {
			GameUtil.slideX += 20;
			if (GameUtil.slideX > 9) {
				GameUtil.slideX = 9;
			}
			GameUtil.slideY -= 20;
			if (GameUtil.slideY < 240) {
				GameUtil.slideY = 240;
			}
			if (GameUtil.slideX == 9 && GameUtil.slideY == 240) {
				this.resultFadedIn = true;
			}
		}
		GameUtil.drawTransformed(g, GameUtil.portraitRight, GameUtil.slideX, 16, 8192);
		GameUtil.drawMirroredPortraitFace(g, GameUtil.slideX, 16);
		GameUtil.drawSoftKeyBar(g, GameUtil.slideY);
		if (!this.resultFadedIn) {
			return;
		}

		GameUtil.fillPanel(g, 99, 35, 128, 234, 2117243, 4815243);

		g.drawImage(this.xjtImage, 84, 69, 0);
		// Row labels sit 42 pixels apart from y 45, and their values 26 pixels below each label.
		for (int i = 0; i < this.resultRevealCount; i++) {
			g.drawImage(this.titleFrames[i], 163, 45 + i * 42, 17);
		}
		for (int i = 0; i < this.resultRevealCount; i++) {
			// The fourth row shows the play time as minutes and seconds instead of a number.
			if (i == 3) {
				int y = 71 + i * 42;
				Graphics timeGfx = g;
				GameUtil.resetClip(timeGfx);
				this.seconds = this.elapsedTicks / 10 % 60;
				this.minutes = this.elapsedTicks / 10 / 60;
				GameUtil.drawTime(timeGfx, 160, y, this.minutes, this.seconds);
			} else {
				GameUtil.drawNumber(g, 160, 71 + i * 42, this.resultValues[i]);
			}
		}

		// Counts up to 25 and stops there. Rows appear at 5, 10, 15 and 20; at 25 the total is
		// drawn and moves one 100 from the tally into score per frame.
		if (this.animTimer != 25) { this.animTimer++; }
		if (this.animTimer == 5) {
			this.resultRevealCount = 1;
		} else if (this.animTimer == 10) {
			this.resultRevealCount = 2;
		} else if (this.animTimer == 15) {
			this.resultRevealCount = 3;
		} else if (this.animTimer == 20) {
			this.resultRevealCount = 4;
		} else {
			// Frames between the milestones return before the total, so it first appears at 25.
			if (this.animTimer != 25) {
				return;
			}
			g.drawImage(this.titleImage, 163, 213, 17);
			GameUtil.drawScore(g, 181, 239, score);
			if (!this.resultFinished) {
				if (this.resultTally > 0) {
					this.resultTally--;
					score += 100;
				}
				if (this.resultTally == 0) {
					this.resultFinished = true;
				}
			}
		}
	}

	public static void startHealthDrain() {
		// displayedHealth starts at player.health at the time of the call, and the HUD lowers it
		// toward the current health. Death is triggered only when that drain ends with health at
		// or below zero.
		healthDrainActive = true;
		displayedHealth = player.health;
	}

	private void drawEnergyIcon(Graphics g, int x, int y) {
		g.drawImage(this.energyPackImage, x, y, 0);

		GameUtil.drawMoney(g, x + 30, y + 1, money);
	}

	// Deals every live enemy its remaining health.
	public static void updateEnemies() {
		// Each alive entry is dealt damage equal to its own health. Every entry is cast to Scene,
		// and the catch ends the pass on any exception.
		try {
			for (int i = 0; i < BattleStage.actors.size(); i++) {
				Scene enemy = (Scene) BattleStage.actors.elementAt(i);
				if (enemy.isAlive()) {
					enemy.damage(enemy.health);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void setTimerSeconds(int seconds) {
		// Ten ticks per second, matching the HUD countdown: 20 seconds becomes 200.
		this.timerMillis = seconds * 10;
	}

	public final void render(Graphics g) {
		// State 6 gives the whole frame to Sfx.
		if (screenState == 6) {
			Sfx.draw(g);
			Sfx.update();
			return;
		}

		if (screenState == 4) {
			// Play time keeps counting while the shop is open.
			Stage.playTime += GameUtil.frameTime;

			Graphics gfx = g;
			BattleStage self = this;

			GameUtil.drawBackground(gfx);
			// The soft key bar rises 20 pixels per frame from where update left it, then stays at
			// 240.
			if (GameUtil.slideY != 240 && (GameUtil.slideY -= 20) < 240) {
				GameUtil.slideY = 240;
			}

			gfx.drawImage(GameUtil.shopBackground, 120, 160, 3);

			// the title is cut from two parts of the title sheet
			int w = GameUtil.shopTitleSheet.getWidth() / 5;
			int height = GameUtil.shopTitleSheet.getHeight();
			gfx.setClip(32, 57, w, height);
			gfx.drawImage(GameUtil.shopTitleSheet, 32, 57, 0);

			gfx.setClip(15 + w * 3, 57, (w << 1) + 1, height);
			gfx.drawImage(GameUtil.shopTitleSheet, 12, 57, 0);

			gfx.setClip(0, 0, 240, 320);
			gfx.drawImage(self.refillImage, 200, 57, 24);

			// row separator lines
			for (int line = 0; line < 11; line++) {
				gfx.setColor(0);
				gfx.drawLine(39, 72 + line * 18, 200, 72 + line * 18);
				gfx.setColor(4809072);
				gfx.drawLine(39, 73 + line * 18, 200, 73 + line * 18);
			}

			// A purchase without money sets menuAction to 2 on one frame; on the next frame Sfx
			// message 23 opens in state 6, remembering the shop state.
			if (self.menuAction == 2) {
				self.menuAction = 0;
				Sfx.show((short) 23, false);
				BattleStage.setScreen((byte) 6, true);

			}
			else if (GameUtil.isUpKey()) {
				// Resetting cursorOffset restarts the lift animation of the newly selected row.
				GameUtil.cursorOffset = 0;
				self.shopIndex -= 1;
				if (self.shopIndex < 0) {
					self.shopIndex = Stage.itemLevels.length - 1;
				}

			}
			else if (GameUtil.isDownKey()) {
				GameUtil.cursorOffset = 0;
				self.shopIndex += 1;
				if (self.shopIndex >= Stage.itemLevels.length) {
					self.shopIndex = 0;
				}

			}
			else if (GameUtil.isFireKey() || GameUtil.isLeftSoftKey()) {
				int action;
				// Buying raises the row's level by one for one energy pack, then saves both money
				// and progress.
				if ((action = self.getShopAction()) == 0) {
					Stage.itemLevels[self.shopIndex]++;
					BattleStage.addMoney(-1, true);

					Sfx.saveMoney(money);
					GameUtil.onPurchase();
					GameUtil.saveProgress();

					// Row 0 applies the health upgrade at once; row 1 sets fireLevel to half the
					// level, so level 3 gives 1.
					if (self.shopIndex == 0) {
						player.applyHealthUpgrade();
					}else{
						if (self.shopIndex == 1) {
							player.fireLevel = Stage.itemLevels[1] / 2;
						}
					}

				}
				else if (action == 1) {
					// Only one sub weapon is equipped at a time: all flags are cleared, this row
					// is set, and the sub weapon index becomes the row minus 5, so row 7 gives 2.
					for (int n1 = 0; n1 < Stage.equipped.length; n1++) {
						Stage.equipped[n1] = false;
					}
					Stage.equipped[self.shopIndex] = true;
					player.equipSubWeapon();
					for (int i = 0; i < Stage.equipped.length; i++) {
						if (Stage.equipped[i]) {
							Stage.subWeapon = self.shopIndex - 5;
						}
					}
					System.currentTimeMillis();
					Stage.refreshEquipment();

				}
				else if (action == 2) {
					self.menuAction = 2;
				}

			}
			else if (GameUtil.isRightSoftKey()) {
				// Back to play; the effect timer decides whether the time stop is lifted, and
				// music resumes if enabled.
				screenState = 1;
				self.resetBoostFlag(false);
				if (GameUtil.musicEnabled) {
					GameUtil.resumeMusic();
				}
				return;
			}

			int action;
			// The buy hint shows only when the selected row can be bought or equipped.
			if ((action = self.getShopAction()) == 0 || action == 1) {
				GameUtil.drawBuyHint(gfx, GameUtil.slideY);
			}
			GameUtil.drawSoftKeyBar(g, GameUtil.slideY);
			GameUtil.drawTitleBar(g, 6, 19, self.upgradeFrameOff, self.upgradeFrameOn);
			gfx.drawImage(GameUtil.cursorBack, 120, 75 + 18 * self.shopIndex, 17);

			// The front cursor is shifted up and left by cursorOffset over the back one, which
			// gives the lifted look.
			gfx.drawImage(GameUtil.cursorFront, 120 - GameUtil.cursorOffset,
					75 + 18 * self.shopIndex - GameUtil.cursorOffset, 17);
			self.drawEnergyIcon(gfx, 170, 255);

			for (int j = 0; j < Stage.itemLevels.length; j++) {
				int selected = self.shopIndex;
				int row = j;
				int y = 75 + j * 18;
				Graphics rowGfx = gfx;

				int x = 40;
				int rowY = y;

				// The selected row moves up and left by cursorOffset along with the cursor.
				if (row == selected) {
					x = 40 - GameUtil.cursorOffset;
					rowY -= GameUtil.cursorOffset;
				}

				rowGfx.setClip(x, rowY, 14, 14);
				rowGfx.drawImage(self.upgradeSign, x, rowY - row * 14, 0);
				self.currentBulletCount = Stage.itemLevels[row];

				x += 18;
				rowY++;
				rowGfx.setClip(x, rowY, 59, 11);
				if (row == selected) {
					rowGfx.drawImage(self.upgradeIcons[row], x, rowY, 0);
				} else {
					rowGfx.drawImage(self.upgradeIcons[row], x - 59, rowY, 0);
				}

				x += 92;
				rowY += 2;

				// Stat rows draw four pips 13 pixels apart, filled while n is below the level. Sub
				// weapon rows force n to 3 and draw a single pip with three looks: equipped,
				// owned, or not owned.
				for (int n = 0; n < 4; n++) {
					// equipment rows only have a single slot
					if (row > 4) {
						n = 3;
					}
					if (row < 5) {
						rowGfx.setClip(x + n * 13, rowY, 12, 7);
						if (n < self.currentBulletCount) {
							rowGfx.drawImage(self.barImage, x + n * 13, rowY, 0);
						} else {
							rowGfx.drawImage(self.barImage, x + n * 13, rowY - 7, 0);
						}
					} else {
						rowGfx.setClip(x + 39, rowY, 12, 7);
						if (self.currentBulletCount == 1 && Stage.equipped[row]) {
							rowGfx.drawImage(self.barImage, x + 39, rowY, 0);
						} else {
							if (self.currentBulletCount == 1 && !Stage.equipped[row]) {
								rowGfx.drawImage(self.barImage, x + 39, rowY - 14, 0);
							} else {
								rowGfx.drawImage(self.barImage, x + 39, rowY - 7, 0);
							}
						}
					}
					// For sub weapon rows, the status label sits 40 pixels left of the pip and
					// shows equipped, not equipped, or unavailable whenever Stage.canEquip() is
					// false.
					rowGfx.setClip(x + n * 13 - 40, rowY - 2, 35, 11);
					if (row > 4) {
						if (self.currentBulletCount == 1 && Stage.equipped[row]) {
							if (Stage.canEquip()) {
								rowGfx.drawImage(self.equipStatusImage, x + n * 13 - 40, rowY - 2, 0);
							} else {
								rowGfx.drawImage(this.equipStatusImage, x + n * 13 - 40, rowY - 2 - 22, 0);
							}
						} else {
							if (Stage.canEquip()) {
								rowGfx.drawImage(this.equipStatusImage, x + n * 13 - 40, rowY - 2 - 11, 0);
							} else {
								rowGfx.drawImage(this.equipStatusImage, x + n * 13 - 40, rowY - 2 - 22, 0);
							}
						}
					}
				}

				// Stat rows also draw the arrow and the pair of values, old on the left and
				// previewed on the right.
				if (row < 5) {
					x -= 24;
					rowY++;
					rowGfx.setClip(x, rowY, 7, 5);
					if (row == selected) {
						rowGfx.drawImage(self.upgradeArrow, x, rowY, 0);
					} else {
						rowGfx.drawImage(self.upgradeArrow, x, rowY - 5, 0);
					}

					rowY--;
					self.rowValueLeft = player.getStat(row);
					if (row == selected) {
						// The preview adds the row's step once per pending level in upgradeLevels;
						// other rows show the same value twice.
						self.rowValueRight = player.getStat(row) + player.statSteps[row] * self.upgradeLevels[row];
					} else {
						self.rowValueRight = player.getStat(row);
					}

					// Rows 2 and 4 show values through the mapping tables below, so a raw 18 in
					// row 2 is shown as 150.
					if (row == 2) {
						self.rowValueLeft = getUpgradeCostA(self.rowValueLeft);
						self.rowValueRight = getUpgradeCostA(self.rowValueRight);
					}else{
						if (row == 4) {
							self.rowValueLeft = getUpgradeCostB(self.rowValueLeft);
							self.rowValueRight = getUpgradeCostB(self.rowValueRight);
						}
					}

					GameUtil.drawStatValue(rowGfx, x - 1, rowY, self.rowValueLeft, false);
					GameUtil.drawStatValue(rowGfx, x + 7 + 1, rowY, self.rowValueRight, true);
				}

				if (row == selected) {
					// The lift grows by one pixel per frame up to 2.
					if (GameUtil.cursorOffset < 2) {
						GameUtil.cursorOffset++;
					}
				} else {
					GameUtil.resetClip(rowGfx);
					// The top tip appears when the selected row is at level 4, the highest stat
					// level.
					if (Stage.itemLevels[selected] == 4) {
						rowGfx.drawImage(this.tipTopImage, 36, 256, 0);
					}
				}
			}
		}
		else if (screenState == 5) {
			Graphics g_1 = g;
			BattleStage self = this;

			if (GameUtil.isFireKey()) {
				// Fire while typing fills the page: currentLine jumps to the page's last line. On
				// the last page that is the total lines minus one minus the lines on earlier
				// pages, so 7 lines at 3 per page on page 2 give 0.
				if (dialogScroller.typing) {
					// show the rest of the page at once
					if (dialogScroller.pageIndex == dialogScroller.pageCount - 1) {
						dialogScroller.currentLine = dialogScroller.lines.length - 1
								- dialogScroller.pageIndex * dialogScroller.linesPerPage;
					} else {
						dialogScroller.currentLine = dialogScroller.linesPerPage - 1;
					}
					dialogScroller.typing = false;

				} else if (self.dialogIndex == self.dialogPages.length - 1) {
					if (!self.dialogLooped) {
						self.dialogPhase = 3;
						self.dialogLooped = true;
					} else {
						self.dialogPhase = 4;
					}

				} else if (self.dialogSides[self.dialogIndex] != self.dialogSides[self.dialogIndex + 1]) {
					if (!advanceDialogPage()) {
						self.dialogPhase = 3;
						self.dialogIndex++;
						dialogScroller.startPage(5, self.dialogBaseY + 6, 45, self.dialogPages[self.dialogIndex]);
					}

				} else if (!advanceDialogPage()) {
					self.dialogIndex++;
					dialogScroller.startPage(5, self.dialogBaseY + 6, 45, self.dialogPages[self.dialogIndex]);
				}

			} else if (GameUtil.isSkipKey()) {
				// The skip key fades out at once; the left soft key opens the menu.
				self.dialogPhase = 4;
				return;
			} else if (GameUtil.isLeftSoftKey()) {
				closePanel();
				return;
			}

			g_1.drawImage(self.dialogBackImage, 0, 0, 0);
			// Phase 0 slides the title and text panel in; it moves on when both have reached their
			// end positions, after 10 frames.
			if (self.dialogPhase == 0) {
				g_1.drawImage(self.dialogTitleImage,  -91 + self.dialogTitleOffset, 8, 0);
				GameUtil.fillPanel(g_1, 0, 83 - self.dialogBarOffset + 249, 240, 59, 3822194, 4880010);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 83 - self.dialogBarOffset + 249, 36);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 320, 36);
				g_1.drawImage(self.leftSoftPanelImage, 12, 318, 36);

				g_1.drawImage(self.leftSoftArrowImage, 13, 315 + BattleStage.bobOffsets[self.softKeyAnimIndex], 36);
				g_1.drawImage(BattleStage.panelIconLeft, 197, 318, 36);

				g_1.drawImage(BattleStage.panelIconRight, 205 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				g_1.drawImage(self.fivePanelImage, 220, 318, 36);

				g_1.drawImage(self.fiveArrowImage, 228 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				if (self.dialogTitleOffset < 91) {
					self.dialogTitleOffset += 10;
					if (self.dialogTitleOffset > 91) {
						self.dialogTitleOffset = 91;
					}
				}
				if (self.dialogBarOffset < 83) {
					self.dialogBarOffset += 10;
					if (self.dialogBarOffset > 83) {
						self.dialogBarOffset = 83;
					}
				}
				if (self.dialogTitleOffset == 91 && self.dialogBarOffset == 83) {
					self.dialogPhase = 1;
				}

			} else if (self.dialogPhase == 1) {
				// Phase 1 holds the panel for 10 frames before any text appears.
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);
				GameUtil.fillPanel(g_1, 0, 249, 240, 59, 3822194, 4880010);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 249, 36);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 320, 36);
				g_1.drawImage(self.leftSoftPanelImage, 12, 318, 36);
				g_1.drawImage(self.leftSoftArrowImage, 13, 315 + BattleStage.bobOffsets[self.softKeyAnimIndex], 36);

				g_1.drawImage(BattleStage.panelIconLeft, 197, 318, 36);
				g_1.drawImage(BattleStage.panelIconRight, 205 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);

				g_1.drawImage(self.fivePanelImage, 220, 318, 36);
				g_1.drawImage(self.fiveArrowImage, 228 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				self.animTimer++;
				if (self.animTimer == 10) {
					self.animTimer = 0;
					self.dialogPhase = 2;
				}

			} else if (self.dialogPhase == 2) {
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);
				// The soft key arrows bob through the six bobOffsets values, one per frame.
				self.softKeyAnimIndex++;
				if (self.softKeyAnimIndex == BattleStage.bobOffsets.length) {
					self.softKeyAnimIndex = 0;
				}

				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);

				g_1.drawImage(BattleStage.dialogBarImage, 0, 320, 36);
				g_1.drawImage(self.leftSoftPanelImage, 12, 318, 36);
				g_1.drawImage(self.leftSoftArrowImage, 13, 315 + BattleStage.bobOffsets[self.softKeyAnimIndex], 36);
				g_1.drawImage(BattleStage.panelIconLeft, 197, 318, 36);
				g_1.drawImage(BattleStage.panelIconRight, 205 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				g_1.drawImage(self.fivePanelImage, 220, 318, 36);

				g_1.drawImage(self.fiveArrowImage, 228 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				GameUtil.fillPanel(g_1, 0, 249, 240, 59, 3822194, 4880010);

				g_1.drawImage(BattleStage.dialogBarImage, 0, 249, 36);

				Graphics textGfx = g_1;
				int side;
				// A side value of 2 skips the portrait and name plate; the shown patterns use only
				// 0 and 1.
				if ((side = self.dialogSides[self.dialogIndex]) != 2) {
					// Portraits are clipped to the area above the text box, which is 237 pixels
					// high.
					textGfx.setClip(0, 0, 240, self.dialogBaseY - 12);
					textGfx.setColor(16777215);

					if (side == 0) {
						textGfx.drawImage(GameUtil.portraitLeft, -123 + self.dialogSlide, 54, 0);
						GameUtil.drawLeftPortraitFace(textGfx, -123 + self.dialogSlide, 54);
					} else {
						textGfx.drawImage(GameUtil.portraitRight, 240 - self.dialogSlide, 54, 0);
						GameUtil.drawRightPortraitFace(textGfx, 240 - self.dialogSlide, 54);
					}

					GameUtil.resetClip(textGfx);
					int speaker = side;
					Graphics nameGfx = textGfx;

					// The name plate sits 22 pixels above the box: for the right speaker,
					// drawImage draws a transformed plate at x 158, for the left speaker a plain
					// one at x 0.
					int nameY = self.dialogBaseY - 22;
					if (speaker == 1) {
						GameUtil.drawTransformed(nameGfx, self.namePanelImage, 158, nameY, 8192);
						nameGfx.setColor(16776960);
						nameGfx.drawString(self.dialogSpeakers[speaker], 209, nameY + 2, 17);
					} else {
						nameGfx.drawImage(self.namePanelImage, 0, nameY, 0);
						nameGfx.setColor(16776960);
						nameGfx.drawString(self.dialogSpeakers[speaker], 31, nameY + 2, 17);
					}

					// the text starts once the portrait has slid in
					if (self.dialogSlide < self.dialogSlideTarget[side]) {
						// At 25 pixels per frame, the left portrait needs 5 frames to reach 123
						// (clamped from 125) and the right one 4 frames to reach 87 (clamped from
						// 100).
						self.dialogSlide += 25;
						if (self.dialogSlide > self.dialogSlideTarget[side]) {
							self.dialogSlide = self.dialogSlideTarget[side];
						}
						return;
					}
				}

				DialogScroller scroller = BattleStage.dialogScroller;
				int white = 16777215;

				Graphics g3 = textGfx;
				textGfx.setColor(white);
				// While typing, only the finished lines are drawn in full; once the page is
				// complete, every line up to currentLine is drawn.
				if (scroller.typing) {
					for (int k = 0; k < scroller.currentLine; k++) {
						g3.drawString(scroller.lines[scroller.pageIndex * scroller.linesPerPage + k],
								scroller.textX, scroller.textY + k * GameUtil.getLineHeight(), 0);
					}

				} else {
					for (int k = 0; k <= scroller.currentLine; k++) {
						g3.drawString(scroller.lines[scroller.pageIndex * scroller.linesPerPage + k],
								scroller.textX, scroller.textY + k * GameUtil.getLineHeight(), 0);
					}
				}

				if (!scroller.typing) { return; }

				// typewriter: the current line grows by one character per frame
				for (int k = 0; k < scroller.lines[scroller.pageIndex * scroller.linesPerPage + scroller.currentLine].length(); k++) {
					g3.drawString(
							scroller.lines[scroller.pageIndex * scroller.linesPerPage + scroller.currentLine].substring(0,
									scroller.charIndex),
							scroller.textX, scroller.textY + scroller.currentLine * GameUtil.getLineHeight(), 0);
				}
				// One more character per frame. Because of the check below, charIndex never
				// exceeds the line length when substring runs.
				scroller.charIndex += 1;
				if (scroller.charIndex <= scroller.lines[scroller.pageIndex * scroller.linesPerPage + scroller.currentLine].length()) {
					return;
				}

				// A finished line ends the page if it is the last text line or the last line on
				// the page; otherwise typing moves on to the next line.
				int pageStart = scroller.pageIndex * scroller.linesPerPage;
				if (scroller.currentLine + pageStart == scroller.lines.length - 1 || scroller.currentLine >= scroller.linesPerPage - 1) {
					scroller.typing = false;
				} else {
					scroller.charIndex = 0;
					scroller.currentLine += 1;
				}
				return;

			} else if (self.dialogPhase == 4) {
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);

				g_1.drawImage(BattleStage.dialogBarImage, 0, 320, 36);
				g_1.drawImage(self.leftSoftPanelImage, 12, 318, 36);
				g_1.drawImage(self.leftSoftArrowImage, 13, 315 + BattleStage.bobOffsets[self.softKeyAnimIndex], 36);
				g_1.drawImage(BattleStage.panelIconLeft, 197, 318, 36);
				g_1.drawImage(BattleStage.panelIconRight, 205 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				g_1.drawImage(self.fivePanelImage, 220, 318, 36);
				g_1.drawImage(self.fiveArrowImage, 228 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				GameUtil.fillPanel(g_1, 0, 249, 240, 59, 3822194, 4880010);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 249, 36);
				// Phase 4 fades to black and then hands over to the intro. The intro waits until
				// the play pass has cleared the fade again.
				if (self.fadeToBlack(g_1)) {
					screenState = 0;
				}
				return;

			} else {
				// phase 3: the speaker portrait slides out
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);
				self.softKeyAnimIndex++;
				if (self.softKeyAnimIndex == BattleStage.bobOffsets.length) {
					self.softKeyAnimIndex = 0;
				}
				g_1.drawImage(self.dialogTitleImage, 0, 8, 0);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 320, 36);
				g_1.drawImage(self.leftSoftPanelImage, 12, 318, 36);
				g_1.drawImage(self.leftSoftArrowImage, 13, 315 + BattleStage.bobOffsets[self.softKeyAnimIndex], 36);
				g_1.drawImage(BattleStage.panelIconLeft, 197, 318, 36);
				g_1.drawImage(BattleStage.panelIconRight, 205 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				g_1.drawImage(self.fivePanelImage, 220, 318, 36);
				g_1.drawImage(self.fiveArrowImage, 228 + BattleStage.bobOffsets[self.softKeyAnimIndex], 317, 36);
				GameUtil.fillPanel(g_1, 0, 249, 240, 59, 3822194, 4880010);
				g_1.drawImage(BattleStage.dialogBarImage, 0, 249, 36);

				Graphics slideGfx = g_1;
				// A portrait already at 0 goes straight back to phase 2.
				if (self.dialogSlide <= 0) {
					self.dialogSlide = 0;
					self.dialogPhase = 2;
				}
				slideGfx.setClip(0, 0, 240, self.dialogBaseY - 12);
				slideGfx.setColor(16777215);
				// The outgoing portrait belongs to the previous line, or to the last line once the
				// dialog has looped.
				int side = self.dialogSides[self.dialogIndex - 1];
				if (self.dialogLooped) {
					side = self.dialogSides[self.dialogSides.length - 1];
				}
				if (side == 0) {
					slideGfx.drawImage(GameUtil.portraitLeft, -123 + self.dialogSlide, 54, 0);
					GameUtil.drawLeftPortraitFace(slideGfx, -123 + self.dialogSlide, 54);
				} else {
					slideGfx.drawImage(GameUtil.portraitRight, 240 - self.dialogSlide, 54, 0);
					GameUtil.drawRightPortraitFace(slideGfx, 240 - self.dialogSlide, 54);
				}
				GameUtil.resetClip(slideGfx);
				if (self.dialogSlide > 0) {
					// Slides out 25 pixels per frame. Reaching 0 either shows the next line (phase
					// 2) or, after the last line, starts the fade.
					self.dialogSlide -= 25;
					if (self.dialogSlide < 0) {
						self.dialogSlide = 0;
						if (self.dialogLooped) {
							self.dialogPhase = 4;
							return;
						}
						self.dialogPhase = 2;
					}
				}
			}
		}else{
			// Draw order: map layers, frame effects, overlays, aim marker, base, player body,
			// shield, actors, pickup, top layers, boss projectiles, shot layers, popups,
			// foreground, fade, then the HUD and banners.
			this.level.drawGround(g);
			this.level.drawTiles(g);

			this.level.drawDecorations(g);

			Graphics effectGfx = g;
			for (int i = 0; i < BattleStage.effects.size(); i++) {
				FrameEffect effect = (FrameEffect) BattleStage.effects.elementAt(i);
				if (!effect.finished) {
					GameUtil.resetClip(effectGfx);

					int style;
					// The style picks the anchor: 33 is BOTTOM|HCENTER, 17 TOP|HCENTER, 10
					// VCENTER|RIGHT and 6 VCENTER|LEFT.
					if ((style = effect.style) == 0) {
						effectGfx.drawImage(effect.frames[effect.frameIndex],
								effect.posX - BattleState.cameraX, effect.posY - BattleState.cameraY, 33);
					} else if (style == 1) {
						effectGfx.drawImage(effect.frames[effect.frameIndex],
								effect.posX - BattleState.cameraX, effect.posY - BattleState.cameraY, 17);
					} else if (style == 2) {
						effectGfx.drawImage(effect.frames[effect.frameIndex],
								effect.posX - BattleState.cameraX, effect.posY - BattleState.cameraY, 10);
					} else if (style == 3) {
						effectGfx.drawImage(effect.frames[effect.frameIndex],
								effect.posX - BattleState.cameraX, effect.posY - BattleState.cameraY, 6);
					}

					// Each effect shows its four frames once; finished effects are removed in a
					// second pass so the drawing loop is not disturbed.
					effect.frameIndex++;
					if (effect.frameIndex == 4) {
						effect.finished = true;
					}
				}
			}

			for (int j = 0; j < BattleStage.effects.size(); j++) {
				FrameEffect effect;
				if ((effect = (FrameEffect) BattleStage.effects.elementAt(j)).finished) {
					BattleStage.effects.removeElement(effect);
				}
			}

			Graphics overlayGfx = g;
			for (int i = 0; i < BattleStage.overlays.size(); i++) {
				((Overlay) BattleStage.overlays.elementAt(i)).draw(overlayGfx);
			}

			Graphics aimGfx = g;
			if (this.aimVisible) {
				// The 15 by 15 clip shows one frame; frame 1 is drawn 15 pixels to the left.
				aimGfx.setClip(this.aimX - BattleState.cameraX, this.aimY - BattleState.cameraY, 15, 15);
				aimGfx.drawImage(this.bombImage, this.aimX - BattleState.cameraX - this.bombFrame * 15,
						this.aimY - BattleState.cameraY, 0);
				GameUtil.resetClip(aimGfx);

				this.bombFrame++;
				if (this.bombFrame > 1) {
					this.bombFrame = 0;
				}
			}

			// fortified base, blinking during its last 50 ticks
			Graphics baseGfx = g;
			// The fortified base shows intact while more than 50 ticks remain; after that it
			// switches between intact and damaged every 5 ticks.
			if (activeEffect == 3) {
				GameUtil.resetClip(baseGfx);
				if (this.timerMillis > 50) {
					baseGfx.drawImage(this.baseIntactImage,
							BattleState.getBaseX() - BattleState.cameraX, BattleState.getBaseY() - BattleState.cameraY, 0);
				} else {
					if (this.timerMillis % 10 < 5) {
						baseGfx.drawImage(this.baseIntactImage,
								BattleState.getBaseX() - BattleState.cameraX, BattleState.getBaseY() - BattleState.cameraY, 0);
					} else {
						baseGfx.drawImage(this.baseDamagedImage,
								BattleState.getBaseX() - BattleState.cameraX, BattleState.getBaseY() - BattleState.cameraY, 0);
					}
				}
			}

			player.drawBody(g);

			Graphics shieldGfx = g;
			// Only while the shield is up: the frame index is looked up through dundiFrames and
			// dundiFrameIds, and the frame is drawn at the player's center.
			if (Stage.isShieldActive()) {
				// shield animation centered on the player
				Sprites.drawFrame(shieldGfx, this.dundiSheet,
						this.dundiFrameIds[this.dundiFrames[this.dundiState][this.dundiFrameCursor]],
						this.dundiParams,
						player.x + player.width / 2 - BattleState.cameraX,
						player.y + player.height / 2 - BattleState.cameraY, 0, false);

				this.dundiFrameCursor += 1;

				if (this.dundiFrameCursor > this.dundiFrames[this.dundiState].length - 1) {
					this.dundiFrameCursor = 0;
					if (this.dundiState == 0) {
						this.dundiState = 1;
					}

					if (this.dundiState == 2) {
						Stage.endShield();
						this.dundiState = 0;
					}
				}

				if (player.shieldHit) {
					player.shieldHit = false;
				}
			}

			Graphics actorGfx = g;
			// Normal levels spawn through spawnNextEnemy. In boss phase 0, a queued escort enters
			// when its point is free and fewer than five actors, boss included, are on the field.
			if (!BattleStage.isTutorialStage()) {
				this.spawnNextEnemy();
			} else if (this.playerTank.phase == 0) {
				// boss levels keep up to five escorts on the field
				if (!this.currentEnemy.isBlocked() && BattleStage.actors.size() < 5) {
					BattleStage.addActor(this.currentEnemy);
					this.currentEnemy = new Scene(
							this.level.enemyTemplates[GameUtil.randomInt(0, this.level.enemyTemplates.length - 1)]);
				}
			}

			for (int i = 0; i < BattleStage.actors.size(); i++) {
				Actor npc = (Actor) BattleStage.actors.elementAt(i);
				npc.drawBody(actorGfx);
			}

			Graphics pickupGfx = g;
			// A pickup is collected by overlap, but not while the player is dying or shielded.
			// Types 0 (heal 100) and 4 (destroy every enemy) take effect at once and reset
			// activeEffect; the others run for 10, 20 or 30 seconds.
			if (this.pickup != null && !player.dying && !Stage.isShieldActive()) {

				if (GameUtil.intersects(player.x, player.y, player.width,
						player.height, this.pickup.drawX,
						this.pickup.drawY, StatusBanner.width, StatusBanner.height)) {
					player.pickupFlash = true;
					if ((activeEffect = this.pickup.slot) == 0) {
						activeEffect = -1;
						player.heal(100);

					} else if (activeEffect == 1) {
						player.timeStopped = true;
						this.setTimerSeconds(10);

					} else if (activeEffect == 2) {
						player.aura.start(player.x + player.width / 2,
								player.y + player.height / 2, 5);
						this.setTimerSeconds(20);

					} else if (activeEffect == 3) {
						BattleState.fortifyBase();
						this.setTimerSeconds(30);

					} else if (activeEffect == 4) {
						activeEffect = -1;
						updateEnemies();
						this.spawnNextEnemy();

					} else if (activeEffect == 5) {
						player.fireLevel = player.getMaxFireLevel();
						this.setTimerSeconds(20);

					} else if (activeEffect == 6) {
						player.speed += 2;
						this.setTimerSeconds(20);

					}
					this.pickup = null;
				}
			}
			// Uncollected pickups are drawn until they finish on their own and are then dropped.
			if (this.pickup != null) {
				this.pickup.paintPhase(pickupGfx);
				if (this.pickup.isFinished()) {
					this.pickup = null;
				}
			}

			Graphics topGfx = g;
			player.drawTop(topGfx);
			for (int i = 0; i < BattleStage.actors.size(); i++) {
				Actor npc = (Actor) BattleStage.actors.elementAt(i);
				npc.drawTop(topGfx);
			}

			// Boss projectiles run only after the boss has left phase 0.
			if (BattleStage.isTutorialStage() && this.playerTank.phase > 0) {
				Graphics sparkGfx = topGfx;
				for (int i = 0; i < BattleStage.sparks.size(); i++) {
					((Projectile) BattleStage.sparks.elementAt(i)).render(sparkGfx);
				}
				int shotIdx = 0;
				// an expired spark turns into a tower aimed at the player
				while (shotIdx < BattleStage.sparks.size()) {
					// Each expired spark becomes a tower aimed at the player's center at that
					// moment, carrying the spark's damage.
					if (((Projectile) BattleStage.sparks.elementAt(shotIdx)).expired) {
						BattleStage.addTower(new Tower(
										((Projectile) BattleStage.sparks.elementAt(shotIdx)).worldX,
										((Projectile) BattleStage.sparks.elementAt(shotIdx)).worldY,
										player.x + player.width / 2,
										player.y + player.height / 2,
										((Projectile) BattleStage.sparks.elementAt(shotIdx)).damage));
								BattleStage.sparks.removeElement(
										BattleStage.sparks.elementAt(shotIdx));
					}
					shotIdx += 1;
				}

				for (int i = 0; i < BattleStage.towers.size(); i++) {
					((Tower) BattleStage.towers.elementAt(i)).update();
				}

				Graphics orbitGfx = topGfx;
				for (int i = 0; i < BattleStage.orbitBullets.size(); i++) {
					((OrbitBullet) BattleStage.orbitBullets.elementAt(i)).render(orbitGfx);
				}

				// a finished orbit bullet bursts into shells in all directions
				for (int i = 0; i < BattleStage.orbitBullets.size(); i++) {
					OrbitBullet orbitBullet = (OrbitBullet) BattleStage.orbitBullets.elementAt(i);
					if (orbitBullet.finished) {
						int count = orbitBullet.ownerLevel == 0 ? BattleStage.burstCountA
								: BattleStage.burstCountB;

						// Shells are spread evenly around the circle: 8 shells 45 degrees apart
						// for owner level 0, otherwise 6 shells 60 degrees apart.
						int step360 = 360 / count;
						for (int k = 0; k < count; k++) {
							BattleStage.addShell(new ShellCasing(
											orbitBullet.centerX, orbitBullet.centerY,
											step360 * k, orbitBullet.ownerLevel));
						}
						BattleStage.orbitBullets.removeElement(orbitBullet);
						BattleStage.towers.removeElement(orbitBullet.owner);
					}
				}

				Graphics shellGfx = topGfx;
				for (int i = 0; i < BattleStage.shells.size(); i++) {
					ShellCasing shell = (ShellCasing) BattleStage.shells.elementAt(i);

					// move along the angle, then accelerate
					shell.x += shell.speed * GameUtil.cos(shell.angle) / 1000;
					shell.y -= shell.speed * GameUtil.sin(shell.angle) / 1000;
					shell.speed += shell.acceleration;
					shellGfx.drawImage(ShellCasing.image,
							shell.x - BattleState.cameraX,
							shell.y - BattleState.cameraY, 0);
				}

				for (int i = 0; i < BattleStage.shells.size(); i++) {
					ShellCasing shell = (ShellCasing) BattleStage.shells.elementAt(i);
					// Shells that leave the visible area are removed.
					if (!BattleState.isOnScreen(shell.x - BattleState.cameraX,
							shell.y - BattleState.cameraY, shell.width, shell.height)) {
						BattleStage.shells.removeElementAt(i);
					}
				}
			}

			Graphics layerGfx = g;
			player.shotLayer.draw(layerGfx);

			player.effectLayer.draw(layerGfx);
			player.aura.draw(layerGfx);
			for (int i = 0; i < BattleStage.actors.size(); i++) {
				Actor npc = (Actor) BattleStage.actors.elementAt(i);
				npc.shotLayer.draw(layerGfx);
				npc.effectLayer.draw(layerGfx);
			}

			Graphics popupGfx = g;
			for (int i = 0; i < BattleStage.popupTexts.size(); i++) {
				ScorePopup popup = (ScorePopup) BattleStage.popupTexts.elementAt(i);
				if (!popup.finished) {
					GameUtil.resetClip(popupGfx);
					popupGfx.drawImage(BattleStage.moneySignImage,
							popup.posX - BattleState.cameraX, popup.posY - BattleState.cameraY, 0);
					// The value rises and falls through popupFrameOffsets, one entry per frame, 12
					// pixels right of the money sign; the popup ends after the last entry.
					GameUtil.drawPopupNumber(popupGfx, popup.posX + 12 - BattleState.cameraX,
							popup.posY - BattleStage.popupFrameOffsets[popup.frameIndex]
									- BattleState.cameraY,
							popup.value, true);
					popup.frameIndex += 1;
					if (popup.frameIndex == BattleStage.popupFrameOffsets.length) {
						popup.finished = true;
					}
				}
			}

			for (int i = 0; i < BattleStage.popupTexts.size(); i++) {
				ScorePopup tsFinal =
						(ScorePopup) BattleStage.popupTexts.elementAt(i);
				if (tsFinal.finished) {
					BattleStage.popupTexts.removeElement(tsFinal);
				}
			}

			for (int i = 0; i < BattleStage.overlays.size(); i++) {
				Overlay overlay = (Overlay) BattleStage.overlays.elementAt(i);
				if (overlay.isFinished()) {
					BattleStage.overlays.removeElement(overlay);
				}
			}

			// remove destroyed actors, score them and check for the level end
			for (int i = 0; i < BattleStage.actors.size(); i++) {
				Actor npc = (Actor) BattleStage.actors.elementAt(i);
				if (npc.dying) {
					// A dying carrier starts its pickup once and then clears its pickupPending
					// flag.
					if (npc.pickupPending) {
						if (this.pickup != null) {
							this.pickup.start();
						}
						npc.pickupPending = false;
					}
				}
				if (npc.isFinished()) {
					// Each finished actor adds a kill, its score and a popup centered vertically
					// for an 11-pixel-high number before it leaves the list.
					this.killCount += 1;
					this.earnedScore += npc.scoreValue;

					BattleStage.popupTexts.addElement(this.new ScorePopup(npc.x,
									npc.y + (npc.height - 11) / 2,
									npc.scoreValue));

					BattleStage.actors.removeElement(npc);
					// The level ends when the field is empty and the whole queue has been spawned.
					// A finished boss also ends it: the remaining enemies are destroyed, time
					// stops, and the boss projectiles are cleared.
					if (BattleStage.actors.size() == 0
							&& this.nextSpawnIndex == enemyCountPerLevel[BattleStage.stageNumber]) {
						this.prepareResults();
						BattleStage.clearLists();
					} else if (npc == this.playerTank) {
						BattleStage.updateEnemies();
						this.prepareResults();
						player.timeStopped = true;
						BattleStage.clearLists();
					}
				}
			}

			this.level.drawForeground(g);

			this.fadeFromBlack(g);

			Graphics g_2 = g;

			if (BattleStage.screenState == 1) {
				GameUtil.resetClip(g_2);

				// The HUD origin is computed once, against the bottom edge.
				if (this.hudX == -1) {
					this.hudX = 0;
					this.hudY = 320 - this.gameUiFrame.getHeight();
				}

				// countdown of the running pickup effect
				if (activeEffect != -1 && activeEffect != 0 && activeEffect != 4) {
					this.timerMillis -= 1;
					if (this.timerMillis < 0) {
						this.timerMillis = 0;
					}
					this.countdownSeconds = (int)(this.timerMillis / 10);
					this.countdownTenths = (int)(this.timerMillis % 10 * 10);
					GameUtil.drawCountdown(g_2, 56, 2, this.countdownSeconds,
							this.countdownTenths);
					if (this.timerMillis == 0) {
						int effectType;
						if ((effectType = activeEffect) == 1) {
							player.timeStopped = false;

						} else if (effectType == 2) {
							player.aura.stop();

						} else if (effectType == 3) {
							BattleState.unfortifyBase();

						} else if (effectType == 5) {
							// The fire level goes back to what row 1 of the shop grants.
							player.fireLevel = Stage.itemLevels[1] / 2;

						} else if (effectType == 6) {
							player.speed -= 2;

						}

						activeEffect = -1;
					}

				}

				g_2.drawImage(this.gameUiFrame, this.hudX, this.hudY, 0);
				Graphics healthGfx = g_2;

				this.hudBarX = this.hudX + 34;
				this.hudBarY = this.hudY + 6;

				if (BattleStage.healthDrainActive) {
					// old health behind the new one while it counts down
					healthGfx.setClip(this.hudBarX, this.hudBarY,
							70 * player.healthPermille(BattleStage.displayedHealth) / 1000, 8);
					healthGfx.drawImage(this.bloodIconAlt,
							this.hudBarX, this.hudBarY, 0);

					GameUtil.resetClip(healthGfx);
					healthGfx.setClip(this.hudBarX, this.hudBarY,
							70 * player.healthPermille(player.health) / 1000, 8);
					healthGfx.drawImage(this.bloodIcon,
							this.hudBarX, this.hudBarY, 0);

					GameUtil.resetClip(healthGfx);
					GameUtil.drawHealthText(healthGfx, 60, this.hudBarY - 4,
							BattleStage.displayedHealth, player.getMaxHealth());

					// The displayed health drops by the drain step each frame; when it reaches the
					// real value the drain stops, and a dead player is destroyed then.
					BattleStage.displayedHealth -= player.healthDrainStep;
					if (BattleStage.displayedHealth < player.health) {
						BattleStage.displayedHealth = player.health;
						BattleStage.healthDrainActive = false;
						if (player.health <= 0) {
							player.destroy();
						}
					}
				} else {
					healthGfx.setClip(this.hudBarX, this.hudBarY,
							70 * player.healthPermille(player.health) / 1000, 8);
					healthGfx.drawImage(this.bloodIcon,
							this.hudBarX, this.hudBarY, 0);

					GameUtil.resetClip(healthGfx);
					GameUtil.drawHealthText(healthGfx, 60, this.hudBarY - 4, player.health,
							player.getMaxHealth());
				}
				healthGfx.drawImage(this.bloodSignImage,
						this.hudBarX, this.hudBarY - 4, 0);

				Graphics powerGfx = g_2;

				// The power bar sits 102 pixels to the right of the health bar.
				this.hudBarX += 102;
				this.hudBarY = this.hudY + 6;
				powerGfx.setClip(this.hudBarX, this.hudBarY, 70 * player.getPowerPermille() / 1000, 8);

				powerGfx.drawImage(this.powerIcon, this.hudBarX, this.hudBarY, 0);
				GameUtil.drawPercent(powerGfx, this.hudBarX + 59, this.hudBarY - 4,
						player.getPowerPermille() / 10);

				GameUtil.resetClip(powerGfx);
				powerGfx.drawImage(this.powerSignImage, this.hudBarX + 70, this.hudBarY - 4,
						24);

				// sub weapon icon with its cooldown
				Graphics weaponGfx = g_2;

				if (Stage.subWeapon != -1) {
					ArmsIndicator.draw(weaponGfx, 105, 297, Stage.subWeapon);
					if (Stage.subWeapon != 3) {
						// The cooldown mask height is 14 minus 14 times the cooldown over 1000, so
						// 500 gives 7 pixels; sub weapon 3 is drawn without a mask.
						weaponGfx.setClip(105, 297, 14, 14 - 14 * player.getSubWeaponCooldown() / 1000);
						weaponGfx.drawImage(this.btnImage, 106, 297, 0);
						GameUtil.resetClip(weaponGfx);
					}
				}

				Graphics g_3 = g_2;
				if (activeEffect != -1 && (activeEffect != 0 && activeEffect != 4)) {
					StatusBanner.instance.paintIcon(g_3, 121, 297, activeEffect);
				}

				// bullet slots
				Graphics g4 = g_2;
				int i = 0;

				// One empty frame per slot, 29 pixels apart. Slot 0 shows the loaded cell while
				// chargeState is 1, and slots 1 to loadedShots show loaded cells.
				while (i < player.getBulletCount() + 1) {
					g4.setClip(35 + i * 29, 313, 22, 6);
					g4.drawImage(this.bulletUiImage, 35 + i * 29, 313, 0);
					i += 1;
				}

				if (!player.dying) {
					if (player.chargeState == 1) {
						g4.setClip(35, 313, 22, 6);
						g4.drawImage(this.bulletUiImage, 13,
								313, 0);
					}
					int j = 1;
					while (j < player.loadedShots + 1) {
						g4.setClip(35 + j * 29, 313, 22, 6);
						g4.drawImage(this.bulletUiImage,
								35 + j * 29 - 22,
								313, 0);
						j += 1;
					}

					// The reload bar is up to 170 pixels wide.
					g4.setClip(35, 310, 170 * player.getReloadPermille() / 1000, 4);
					g4.drawImage(this.bloodBarImage, 35, 310, 0);
					GameUtil.resetClip(g4);
				}

				// play time
				Graphics timeGfx = g_2;
				// Time counts only frames drawn in play state, not the banners, dialog or shop.
				this.elapsedTicks += 1;

				GameUtil.resetClip(timeGfx);
				this.seconds = this.elapsedTicks / 10 % 60;
				this.minutes = this.elapsedTicks / 10 / 60;
				timeGfx.drawImage(this.timeSignImage, 139, 2, 0);
				GameUtil.drawTime(timeGfx, 165, 2, this.minutes,
						this.seconds);

				Graphics scoreGfx = g_2;
				scoreGfx.drawImage(BattleStage.moneySignImage, 189, 2, 0);

				GameUtil.drawScore(scoreGfx, 239, 2, this.earnedScore);

				Graphics energyGfx = g_2;
				this.drawEnergyIcon(energyGfx, 105, 1);

				if (!BattleStage.isTutorialStage()) {
					// one small sign per enemy not yet destroyed
					Graphics g01 = g_2;

					// Remaining enemies are those not yet spawned plus those on the field. With 20
					// total, 12 spawned and 5 alive, 13 signs are drawn in two columns of 8-pixel
					// cells, 7 rows high.
					int remaining =
							enemyCountPerLevel[BattleStage.stageNumber]
									- this.nextSpawnIndex + BattleStage.actors.size();
					for (int n = 0; n < remaining; n++) {
						g01.drawImage(this.smallSignImage,
								223 + (n % 2 << 3), 15 + (n / 2 << 3),
								0);
					}
				} else {
					// boss health bar, colored by the boss phase
					Graphics g02 = g_2;

					this.playerTank.refreshHealth();

					GameUtil.resetClip(g02);

					// Forty 4-pixel pips filled from the bottom: 500 permille gives 20 filled
					// pips, and the first is drawn at 16 plus 80.
					int filledCount = this.playerTank.getHealthPermille() * 40 / 1000;
					int emptyCount = 40 - filledCount;

					// The phase picks the tick color and pip image; any other phase draws no bar.
					if (this.playerTank.phase == 0) {
						g02.setColor(0);
						g02.fillRect(229, 15, 10, 161);
						g02.setColor(12529674);
						for (int n = 0; n < 40; n++) {
							g02.drawLine(233, 17 + (n << 2),
									235, 17 + (n << 2));
						}
						for (int n = 0; n < filledCount; n++) {
							g02.drawImage(BattleStage.bloodRectGreen,
									230, 16 + (n + emptyCount << 2), 0);
						}
					} else if (this.playerTank.phase == 1) {
						g02.setColor(0);
						g02.fillRect(229, 15, 10, 161);
						g02.setColor(10514687);
						for (int n = 0; n < 40; n++) {
							g02.drawLine(233, 17 + (n << 2),
									235, 17 + (n << 2));
						}
						for (int n = 0; n < filledCount; n++) {
							g02.drawImage(BattleStage.bloodRectBlue,
									230, 16 + (n + emptyCount << 2), 0);
						}
					} else if (this.playerTank.phase == 2) {
						g02.setColor(0);
						g02.fillRect(229, 15, 10, 161);
						g02.setColor(8947712);
						for (int n = 0; n < 40; n++) {
							g02.drawLine(233, 17 + (n << 2),
									235, 17 + (n << 2));
						}
						for (int n = 0; n < filledCount; n++) {
							g02.drawImage(BattleStage.bloodRectPurple,
									230, 16 + (n + emptyCount << 2), 0);
						}
					}
				}
			}

			// The banner is drawn after the HUD so it covers it.
			drawIntro(g);
			if (BattleStage.screenState == 1) {
				// A destroyed player opens Sfx message 3, and a destroyed base (baseState[2] equal
				// to 1) opens message 2, each remembering the play state.
				if (player.isFinished()) {
					BattleStage.setScreen((byte) 6, true);
					Sfx.show((short) 3, false);
				}

				if (BattleState.baseState != null) {
					if (BattleState.baseState[2] == 1) {
						BattleStage.setScreen((byte) 6, true);
						Sfx.show((short) 2, false);
					}
				}
			}

			updateResults(g);

			Graphics outroGfx = g;

			// The outro runs the banner and fade, then enterLevel loads the next level.
			if (BattleStage.screenState == 2) {
				if (this.animPhase < 4) {
					this.drawSlideIn(outroGfx);
					return;
				}

				GameUtil.enterLevel();
			}
		}

	}

	// 0 buy, 1 equip, 2 not enough money, 3 nothing to do
	private int getShopAction() {
		// Stat rows can be bought while below level 4 and money is above 0. Sub weapons are bought
		// once, then offered for equipping if owned, allowed and not already equipped. Code 2
		// means no money; 3 covers maxed or already equipped rows.
		if (this.shopIndex < 5) {
			if (Stage.itemLevels[this.shopIndex] < 4) {
				if (BattleStage.money > 0) {
					return 0;
				}
				return 2;
			}

		} else {
			if (Stage.itemLevels[this.shopIndex] == 0) {
				if (BattleStage.money > 0) {
					return 0;
				}
				return 2;
			}else{
				if (Stage.itemLevels[this.shopIndex] == 1 && Stage.canEquip()) {
					if (!Stage.equipped[this.shopIndex]) {
						return 1;
					}
				}
			}
		}
		return 3;
	}

	/**
	 * Maps the row 2 stat values, which step by 3, to displayed values: 24 gives 100 and 12 gives
	 * 200. Any other value gives 0.
	 */
	private static int getUpgradeCostA(int value) {
		if (value == 24) { return 100; }
		if (value == 21) { return 125; }
		if (value == 18) { return 150; }
		if (value == 15) { return 175; }
		if (value == 12) {
			return 200;
		}
		return 0;
	}

	/**
	 * The same mapping for row 4, whose values step by 6: 48 gives 100 and 24 gives 200.
	 */
	private static int getUpgradeCostB(int value) {
		if (value == 48) { return 100; }
		if (value == 42) { return 125; }
		if (value == 36) { return 150; }
		if (value == 30) { return 175; }
		if (value == 24) {
			return 200;
		}
		return 0;
	}

	static void closePanel() {
		GameUtil.openMenu();
	}

	static boolean isInGameplay() {
		// True for live play and the pre-level dialog only.
		if (screenState != 1 && screenState != 5) { return false; }
		return true;
	}

	public final void update() {
		// Input is read only during live play.
		if (screenState != 1) {
			return;
		}

		player.update();

		if (GameUtil.isLeftSoftKey()) {
			GameUtil.openMenu();
		}
		if (GameUtil.isRightSoftKey()) {
			// open the upgrade shop
			Stage stage = player;
			stage.inputState = 0;
			screenState = 4;
			GameUtil.slideY = 308;

			this.menuAction = 0;
			this.shopIndex = 0;
			for (int i = 0; i < this.upgradeLevels.length; i++) {
				this.upgradeLevels[i] = 0;
			}

			GameUtil.cursorOffset = 0;
			GameUtil.scrollOffset = 0;
			GameUtil.resetKeys();
			if (GameUtil.musicEnabled) {
				GameUtil.pauseMusic();
			}
		}
	}

	// Moves to the next page of the current line; false if there is none.
	private static boolean advanceDialogPage() {
		// A line longer than one page moves to its next page and restarts typing at its first
		// character.
		if (dialogScroller.pageIndex < dialogScroller.pageCount - 1) {
			dialogScroller.charIndex = 0;
			dialogScroller.currentLine = 0;
			dialogScroller.pageIndex++;
			dialogScroller.typing = true;
			return true;
		}
		return false;
	}

	public final void addEffect(int x, int y, int style) {
		BattleStage.effects.addElement(new FrameEffect(x, y, style));
	}

	public static void addShell(ShellCasing shell) {
		BattleStage.shells.addElement(shell);
	}

	public static void addOrbitBullet(OrbitBullet orbitBullet) {
		BattleStage.orbitBullets.addElement(orbitBullet);
	}

	public static void addTower(Tower tower) {
		BattleStage.towers.addElement(tower);
	}

	// Adds a spark from the given point aimed at the player's center.
	public static void addSpark(int originX, int originY) {
		// Each spark is aimed at the player's center as it is at creation; the last argument is a
		// random 0 or 1.
		Projectile spark = new Projectile(originX, originY,
				player.x + player.width / 2,
				player.y + player.height / 2,
				GameUtil.randomInt(0, 1));
		BattleStage.sparks.addElement(spark);
	}

	// Ends the time stop once no effect time is left.
	public final void resetBoostFlag(boolean reset) {
		// Lifts the time stop only when no effect time remains, so a time pickup still running
		// survives a visit to the shop.
		if (this.timerMillis <= 0) {
			player.timeStopped = false;
		}
	}

	public static void addMoney(int amount, boolean save) {
		// A negative amount spends money; the shop subtracts 1 per purchase.
		BattleStage.money = BattleStage.money + amount;
	}

	// Drops the references and lists held by every live actor.
	public static void clearActorBuffers() {
		// Enemies drop their route and pending shots; a boss empties its shot, orb, spawn and
		// effect lists.
		for (int i = 0; i < BattleStage.actors.size(); i++) {
			if (BattleStage.actors.elementAt(i) instanceof Scene) {
				Scene enemy;
				if ((enemy = (Scene) BattleStage.actors.elementAt(i)).route != null) {
					enemy.route = null;
				}
				if (enemy.pendingShots != null) {
					enemy.pendingShots.removeAllElements();
				}
			} else if (BattleStage.actors.elementAt(i) instanceof Sender) {
				Sender boss;
				if ((boss = (Sender) BattleStage.actors.elementAt(i)).shotList != null) {
					boss.shotList.removeAllElements();
				}
				if (boss.orbList != null) {
					boss.orbList.removeAllElements();
				}
				if (boss.spawnList != null) {
					boss.spawnList.removeAllElements();
				}
				if (boss.effectList != null) {
					boss.effectList.removeAllElements();
				}
			}
		}
	}

	// One-shot effect: four frames of a tank sign at the given position.
	final class FrameEffect {
		int style;
		int posX;
		int posY;
		int frameIndex;
		Image[] frames;
		boolean finished;

		FrameEffect(int posX, int posY, int style) {
			this.posX = posX;
			this.posY = posY;
			this.style = style;
			// Styles 2 and 3 use the vertical signs, and styles 0 and 1 the horizontal ones.
			if (style > 1) {
				this.frames = BattleStage.tankSignsVertical;
				return;
			}
			this.frames = BattleStage.tankSignsHorizontal;
		}
	}

	// Score popup that bobs above a destroyed enemy.
	final class ScorePopup {
		int posX;
		int posY;
		int value;
		/**
		 * Index into popupFrameOffsets; the popup is finished once it reaches the end of that
		 * table.
		 */
		int frameIndex;
		boolean finished;

		ScorePopup(int posX, int posY, int value) {
			this.posX = posX;
			this.posY = posY;
			this.value = value;
		}
	}

	// Dialog text split into pages that fit the 45 pixel high text box,
	// shown with a typewriter effect.
	final class DialogScroller {
		int textX;
		int textY;
		// line of the page being typed
		int currentLine;
		// characters shown of the current line
		int charIndex;
		int pageIndex;
		int linesPerPage;
		int pageCount;
		boolean typing;
		String[] lines;

		public final void startPage(int x, int y, int pageH, String[] lines) {
			this.textX = 5;
			this.textY = y;
			this.charIndex = 0;
			this.currentLine = 0;
			this.pageIndex = 0;
			// Lines per page come from the 45-pixel box: with 15-pixel lines, 3 fit. pageCount
			// rounds up, so 7 lines give 2 plus 1, which is 3 pages. The text always starts at x
			// 5.
			this.linesPerPage = 45 / GameUtil.getLineHeight();
			this.pageCount = lines.length / this.linesPerPage
					+ (lines.length % this.linesPerPage == 0 ? 0 : 1);
			this.lines = lines;
			this.typing = true;
		}
	}

	static {
		BattleStage.popupTexts = new Vector();
		BattleStage.actors = new Vector();
		BattleStage.overlays = new Vector();
		BattleStage.effects = new Vector();
		BattleStage.sparks = new Vector();
		BattleStage.towers = new Vector();
		BattleStage.shells = new Vector();
		BattleStage.orbitBullets = new Vector();
		// Every level allows 5 here, which maybePickup reduces to at most four pickups.
		BattleStage.maxSpecialSpawns = new int[] {
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5
		};
		// Fifty levels in rows of ten; each row's last entry is 0 for its boss level.
		BattleStage.enemyCountPerLevel = new int[] {
				4, 6, 8, 4, 6, 8, 20, 20, 20, 0,
				20, 14, 12, 14, 16, 18, 20, 20, 20, 0,
				20, 20, 14, 12, 14, 16, 18, 20, 20, 0,
				20, 20, 20, 14, 12, 14, 16, 18, 20, 0,
				20, 20, 20, 20, 14, 12, 14, 16, 18, 0
		};
		// A six-frame bounce of 0 to 3 pixels and back, used for the soft key arrows.
		BattleStage.bobOffsets = new int[] {
				0, 1, 2, 3, 2, 1
		};
		// Eight frames of rise and fall for each score popup.
		BattleStage.popupFrameOffsets = new int[] { 3, 2, 1, 0, 1, 0, 1, 0 };
		BattleStage.burstCountA = 8;
		BattleStage.burstCountB = 6;
	}
}
