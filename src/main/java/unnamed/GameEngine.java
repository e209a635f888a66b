/*
 * Runs the whole game from one object. handleInput and update are called every frame and switch on
 * state to pick a screen handler. State 3 is a loader that performs one step of the task chosen by
 * nextAction on each tick. The stage screen (state 11) has its own subState machine for play,
 * skill casts, clear, exit and failure. It hands off to the catch-result, submenu, shop,
 * difficulty and purchase screens, which come back through returnState, pendingReturn or
 * buyReturnState. Progress lives in plain arrays and counters: resetProgress fills them, loadGame
 * restores them and saveGame writes them, one record each, to a store opened through ImageLoader.
 */
package unnamed;

/**
 * Central game state machine. `state` picks the handler in handleInput and update; state 3 is a
 * loader that does one step per tick for the task named by nextAction, then switches to the target
 * state.
 */
public final class GameEngine {
	public RoleFactory roles;
	public Hud hud = new Hud(this);
	public ScriptController scripts;
	public GameCanvas canvas;
	/**
	 * Screen id that handleInput and update switch on. The cases shown run from 0 to 17, for
	 * example 3 loader, 7 main menu, 11 stage, 12 difficulty, 13 rod shop, 14 submenu, 15 catch
	 * result, 16 role scene and 17 purchase.
	 */
	public byte state;
	public byte returnState;
	/**
	 * Stage phase while state is 11: 0 free play, 1 skill cast, 2 clear sequence, 3 exit glide, 4
	 * wait for drops then leave, 5 fail or retry prompt, 6 out of stamina, 7 script running.
	 */
	public byte subState;
	public byte prevSubState;
	public byte subPhase;
	public int phaseTicks;
	public byte skillType;
	/**
	 * setState sets this back to 0, and the tick handlers count their steps on it. The loader's
	 * step numbers are therefore ticks since state 3 was entered.
	 */
	public short stateTicks;
	public int frameCounter;
	public BattleScene battle;
	public MapLayer mapLayer;
	public byte actionTicks;
	public byte selectedIndex;
	public byte tierIndex;
	/**
	 * Per-stage progress: 0 locked, 1 open, 2 to 4 cleared at tier 0 to 2, as checkBattleEnd
	 * raises it. Its 24 entries line up with stageMaps and stageRods.
	 */
	public byte[] slotLevels = new byte[24];
	public byte[] achievements = new byte[20];
	/**
	 * Owned flag for each rod id 0 to 10. A new game owns rod 9. Bonus 0 and purchase item 7 grant
	 * rod 10.
	 */
	public byte[] ownedFlags = new byte[11];
	/**
	 * Fish ids that count toward the collection. collected keeps one flag for each entry, in the
	 * same order, and indexOfCollection maps a fish id back to its position.
	 */
	public final byte[] collectionFish = new byte[] { 2, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 44, 47, 50,
			53, 56, 59, 62, 63, 64, 65, 66, 67, 68, 69 };
	public byte[] collected = new byte[collectionFish.length];
	/**
	 * Rod ids sold in the rod shop. shopUnlocked and shopCursor index positions in this array, not
	 * rod ids, so indexOfShopRod converts between the two.
	 */
	public final byte[] shopRods = new byte[] { 2, 3, 4, 5, 6, 7, 8, 9 };
	public byte revives;
	public byte[] shopUnlocked = new byte[shopRods.length];
	public byte currentRod;
	public int gold;
	/**
	 * Saved player stats: [0] level, [1] experience, [2] extra stamina from achievements that
	 * maxStamina adds on top of the base.
	 */
	public int[] stats = new int[] { 1, 0, 0 };
	public int fishCaught;
	public int bossCaught;
	/**
	 * [0] stored casts of skill 0, capped at 99. [1] experience banked toward the next cast.
	 * addExp turns [1] into [0].
	 */
	public int[] skillInfo = new int[] { 0, 0 };
	public byte[] tutorialDone;
	public byte[] eventDone;
	/**
	 * 0 means no notice, 1 means new shop rods are waiting to be announced, 2 means announced.
	 * refreshUnlocks sets 1, handleInput or updateTutorial move it to 2, and opening the rod shop
	 * clears it.
	 */
	public byte newRodsNotice;
	public byte hoverIndex;
	/**
	 * Index into chargeDurations and into the reward table in getChargeReward. Each collected
	 * reward raises it, and setChargeLevel keeps it within 0 to 4.
	 */
	private int chargeLevel;
	/**
	 * Ticks gathered toward getChargeDuration(). advanceCharge stops adding once the duration is
	 * reached, and buyShopItem pays out only at that point.
	 */
	public int chargeTicks;
	/**
	 * Running total of the amounts recorded by recordPayment. Shop item 7 is granted only once it
	 * reaches 12.
	 */
	public int shopSpent;
	/**
	 * Ticks needed to fill the charged reward at each chargeLevel; every lookup clamps chargeLevel
	 * into 0..4.
	 */
	private final int[] chargeDurations = new int[] {
			3000, 9000, 18000, 36000, 72000
	};
	public byte menuIndex;
	public byte menuTab;
	/**
	 * Main-menu entries for menuTab 0 (no save) and menuTab 1 (save present). handleMenu's switch
	 * maps each value to an action, and only tab 1 contains entry 1.
	 */
	public byte[][] menuLayout = new byte[][] {
			new byte[] { 0, 3, 4, 6, 5 },
			new byte[] { 0, 1, 3, 4, 6, 5 }
	};
	public byte savedSubState;
	public byte savedSubPhase;
	public int savedTicks;
	public byte introPhase;
	/**
	 * Pool of 100 ambient sparks. Each row holds [0] alive flag, [1] type, [2] x, [3] y, [4]
	 * animation frame, [5] x speed, [6] y speed, [7] step counter and [8] the value [7] is
	 * compared with before new speeds are drawn.
	 */
	public short[][] particles = new short[100][9];
	private short spawnTimer = 15;
	private byte[] spawnTypes = new byte[] { 0, 1, 2 };
	public boolean stageOver;
	public byte caughtCount;
	public int skillDuration;
	public int skillTicks;
	private boolean scriptedSkill;
	public byte skillStep;
	public int skillTick;
	/**
	 * Burst particles used by skill 0. The layout matches particles, plus [9], the direction: 0
	 * moves right and anything else moves left.
	 */
	public short[][] bgParticles = new short[100][10];
	private short bgSpawnTimer;
	private byte[] bgTypes = new byte[] { 5, 6, 7, 8 };
	private byte bgSpawnType = 1;
	/**
	 * Loader task run in state 3: 0 boot load, 1 enter the selected stage, 2 leave the stage for
	 * the menu, 3 restart the same stage, 4 load a role scene.
	 */
	public byte nextAction;
	/**
	 * Set by exitToMenu. When it is 1, the leave-stage load ends in the stage-list submenu instead
	 * of the plain main menu.
	 */
	private byte pendingAction;
	private byte pendingRole;
	/**
	 * Map id that loadMapFor passes to mapLayer for each stage index.
	 */
	public byte[] stageMaps = { 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 0, 0, 0, 0, 3, 4 };
	/**
	 * Submenu tab lists: [0] when opened from the main menu, [1] when opened inside a stage.
	 * openSubMenu and handleSubMenu switch on the values: 5 achievements, 6 pause options, 7
	 * collection, 8 item shop, 9 stage select, 10 rod select.
	 */
	public final byte[][] menuChoices = new byte[][] {
			new byte[] { 9, 10, 5, 6, 7, 8 },
			new byte[] { 3, 4, 5, 6, 7, 8 }
	};
	/**
	 * True while left and right move between submenu tabs. False hands input to the handler of the
	 * selected tab.
	 */
	public boolean cursorOnList;
	/**
	 * State the submenu was opened from. selectPauseOption uses it to decide on the leave overlay,
	 * and the shop purchase flows use it as their return menu.
	 */
	public byte menuReturn;
	/**
	 * State restored when backing out of the submenu or choosing pause option 0.
	 */
	public byte pendingReturn;
	public byte listPos;
	public byte[] currentChoices;
	public byte cursor;
	public byte popupStep;
	/**
	 * Set back to canvas.height whenever the shown description text changes.
	 */
	public int listScroll;
	private int[] pauseOptionRect = new int[4];
	private int[] rodSlotRect = new int[4];
	public byte shopCursor;
	public byte shopStep;
	private int[] tierButtonRect = new int[4];
	public int fishCount;
	public int bossTimer;
	public boolean bossActive;
	public boolean bossEnraged;
	public byte[] bossIds;
	public int[][] drops;
	public byte[][] dropFlags;
	/**
	 * Flat [fishId, target] pairs holding the stage goals. rewardCounts uses the same layout with
	 * [fishId, caught so far], so index i + 1 is the count for the fish at index i.
	 */
	public int[] rewardPairs;
	public int[] rewardCounts;
	/**
	 * Gold and experience paid once, when the clear sequence reaches subPhase 2. setupStage
	 * computes both.
	 */
	public int clearGold;
	public int clearExp;
	/**
	 * -1 when the clear raised no tier mark. 1 or 2 when tier 0 or tier 1 was cleared for the
	 * first time.
	 */
	public byte stageResult;
	public byte bossValue;
	public int elapsed;
	public byte[] slotRewards = new byte[] { 1, 2, 7, 12, 17, 21, 22, 23 };

	/**
	 * Rod id named in each stage description by describeStage, through getRodForStage.
	 */
	public final byte[] stageRods = new byte[] { 0, 0, 1, 2, 2, 2, 2, 3, 4, 4, 4, 4, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 9,
			10 };

	/**
	 * Inclusive stage-index ranges per group: 0-2, 3-7, 8-12, 13-17, 18-21, then 22 and 23 on
	 * their own. The group drives rank, required level and target counts, and group 6 is the
	 * special stage setupStage builds from fixed tables.
	 */
	public final byte[][] stageGroups = new byte[][] { { 0, 2 }, { 3, 7 }, { 8, 12 }, { 13, 17 },
			{ 18, 21 }, { 22, 22 }, { 23, 23 } };

	/**
	 * Per rod id: [0] the name shown in stage and shop text, [1] a description string.
	 */
	public String[][] rodNames = new String[][] {
			{ "Th\u01b0\u01a1ng Ng\u1ecdc C\u1ea7n",
					"C\u00f4n Lu\u00e2n Th\u01b0\u01a1ng Ng\u1ecdc ch\u1ebf t\u1ea1o, r\u1ea5t c\u00f3 ph\u00e1p l\u1ef1c." },
			{ "H\u1eafc Thi\u1ebft C\u1ea7n",
					"Th\u00e2n l\u00e0 h\u1eafc thi\u1ebft ch\u1ebf th\u00e0nh, ch\u1eafc ch\u1eafn v\u00f4 c\u00f9ng." },
			{ "Huy\u1ec1n H\u1ecfa C\u1ea7n", "Uy l\u1ef1c kinh ng\u01b0\u1eddi, tr\u00ed m\u1ea1ng hung kh\u00ed." },
			{ "Nh\u01b0 \u00dd C\u1ea7n",
					"C\u1ea7n c\u00e2u k\u00fd l\u1ea1, c\u00f3 th\u1ec3 c\u00f9ng t\u00e2m \u00fd bi\u1ebfn h\u00f3a." },
			{ "C\u1eedu U C\u1ea7n",
					"\u0110\u1ea7u kh\u1ea3m m\u1ed9t kh\u1ed1i Th\u00e1i T\u1ef1 C\u1eedu U K\u1ef3 Th\u1ea1ch." },
			{ "C\u00e0n Kh\u00f4n C\u1ea7n",
					"Nghe n\u00f3i c\u00f3 th\u1ec3 \u0111\u1ecbnh c\u00e0n kh\u00f4n, ph\u00e1p l\u1ef1c v\u00f4 h\u1ea1n." },
			{ "Huy\u1ec1n Thi\u1ebft C\u1ea7n", "Huy\u1ec1n thi\u1ebft ch\u1ebf t\u1ea1o th\u00e0nh." },
			{ "Th\u1ea7n Long C\u1ea7n",
					"Long gi\u00e1c, long c\u1ed1t ch\u1ebf th\u00e0nh, c\u00f4ng k\u00edch kh\u00f4ng th\u1ec3 ng\u0103n c\u1ea3n." },
			{ "Qu\u00e1 \u1ea4t Ti\u00ean Can",
					"Qu\u00e1 \u1ea4t Kim Tinh ch\u1ebf t\u1ea1o ra, ch\u00ednh l\u00e0 ti\u00ean gia b\u1ea3o v\u1eadt." },
			{ "Vi\u00eam Ph\u1ee5ng Ti\u00ean Can",
					"C\u00f3 ph\u01b0\u1ee3ng ho\u00e0ng chi l\u1ef1c, ph\u00e1p l\u1ef1c m\u1ea1nh m\u1ebd." },
			{ "Hi\u00ean Vi\u00ean Ti\u00ean Can",
					"Th\u01b0\u1ee3ng c\u1ed5 Hi\u00ean Vi\u00ean b\u1ea3o v\u1eadt, \u1ea9n ch\u1ee9a uy l\u1ef1c gi\u1ed1ng Hi\u00ean Vi\u00ean Ki\u1ebfm" }
	};
	/**
	 * Per rod id: [0] level, [1] load, [2] price, [3] speed, [4] power, [5] tier, [6] the value
	 * getRodColor returns. The getRod* accessors read these columns directly and do not check the
	 * range.
	 */
	public int[][] rodStats = new int[][] {
			{ 1, 120, 0, 5, 80, 0, 4652800 },
			{ 5, 200, 1500, 7, 200, 1, 4652800 },
			{ 10, 320, 3000, 9, 400, 1, 4652800 },
			{ 15, 440, 4500, 11, 800, 2, 21474 },
			{ 20, 560, 6000, 13, 1200, 2, 21474 },
			{ 25, 680, 10000, 15, 1600, 2, 21474 },
			{ 30, 800, 20000, 17, 2000, 3, 8591103 },
			{ 35, 920, 40000, 19, 2500, 3, 8591103 },
			{ 40, 1040, 50000, 21, 4000, 4, 16714496 },
			{ 45, 1160, 80000, 23, 6000, 4, 16714496 },
			{ 50, 2000, 100000, 25, 16000, 5, 16714496 }
	};
	public byte hasSave;
	/**
	 * Per achievement: [0] the condition, its kind first, then a threshold or index where the kind
	 * needs one. [1] holds the rewards [gold, experience, extra stamina] that grantAchievement
	 * pays and describeAchievement lists.
	 */
	private int[][][] achievementRules = new int[][][] {
			{ { 0, 20 }, { 100, 200, 0 } },
			{ { 0, 1000 }, { 500, 2000, 0 } },
			{ { 0, 10000 }, { 2000, 4000, 50 } },
			{ { 0, 50000 }, { 10000, 20000, 100 } },
			{ { 1, 10000 }, { 0, 2000, 0 } },
			{ { 1, 100000 }, { 0, 10000, 0 } },
			{ { 2 }, { 0, 1000, 0 } },
			{ { 3 }, { 0, 10000, 0 } },
			{ { 4, 0 }, { 100, 200, 0 } },
			{ { 5 }, { 1000, 10000, 0 } },
			{ { 6 }, { 2000, 20000, 5 } },
			{ { 7 }, { 5000, 50000, 10 } },
			{ { 8 }, { 100, 200, 0 } },
			{ { 9 }, { 2000, 10000, 20 } },
			{ { 10 }, { 0, 0, 20 } },
			{ { 11 }, { 0, 100000, 50 } },
			{ { 12, 1 }, { 100, 500, 5 } },
			{ { 12, 50 }, { 1000, 5000, 10 } },
			{ { 13 }, { 1000, 10000, 10 } },
			{ { 14 }, { 10000, 20000, 100 } }
	};
	/**
	 * describeAchievement starts each text from entry [1], then appends remaining counts and
	 * rewards.
	 */
	public String[][] achievementNames = new String[][] {
			{ "Ng\u00f4i Sao M\u1edbi", "C\u00e2u 20 con c\u00e1" },
			{ "Chuy\u00ean Gia", "C\u00e2u 1000 con c\u00e1" },
			{ "Ph\u00f3ng Kho\u00e1ng", "C\u00e2u 10000 con c\u00e1" },
			{ "T\u00f4ng S\u01b0", "C\u00e2u 50000 con c\u00e1" },
			{ "T\u00edch Ti\u1ec3u Th\u00e0nh \u0110\u1ea1i", "Ti\u1ec1n v\u00e0ng \u0111\u1ea1t 1 v\u1ea1n" },
			{ "Ph\u00fa Gi\u00e1p Thi\u00ean H\u1ea1", "Ti\u1ec1n v\u00e0ng \u0111\u1ea1t 10 v\u1ea1n" },
			{ "L\u1ea7n \u0111\u1ea7u mua b\u00e1n", "Mua m\u1ed9t c\u1ea7n c\u00e2u m\u1edbi" },
			{ "Ph\u00f3ng kho\u00e1ng l\u1ea1c quan", "Mua to\u00e0n b\u1ed9 c\u1ea7n c\u00e2u" },
			{ "L\u1ea7n \u0111\u1ea7u v\u01b0\u1ee3t qua ki\u1ec3m tra",
					"Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 c\u1eeda th\u1ee9 nh\u1ea5t" },
			{ "B\u0103ng M\u00f4n Chi V\u01b0\u01a1ng",
					"To\u00e0n b\u1ed9 nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh (B\u00ecnh th\u01b0\u1eddng)" },
			{ "Ng\u00e2n Quan Chi V\u01b0\u01a1ng",
					"To\u00e0n b\u1ed9 nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh (Chuy\u00ean gia)" },
			{ "Kim Quan Chi V\u01b0\u01a1ng",
					"To\u00e0n b\u1ed9 nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh (\u0110\u1ea1i s\u01b0)" },
			{ "S\u01b0u t\u1eadp \u0111\u00e3 m\u1edf", "Thu th\u1eadp m\u1ed9t lo\u1ea1i c\u00e1" },
			{ "S\u01b0u t\u1eadp to\u00e0n b\u1ed9 c\u00e1", "S\u01b0u t\u1eadp ho\u00e0n th\u00e0nh" },
			{ "C\u1eedu Chuy\u1ec3n Kim L\u00e2n", "M\u1edf H\u1ed3 T\u1ef3 B\u00e0" },
			{ "Hi\u00ean Vi\u00ean Truy\u1ec1n Nh\u00e2n",
					"\u0110\u1ea1t \u0111\u01b0\u1ee3c Hi\u00ean Vi\u00ean Ti\u00ean Can" },
			{ "Ti\u00eau di\u1ec7t Boss", "L\u1ea7n \u0111\u1ea7u ti\u00ean b\u1eaft Boss" },
			{ "V\u01b0\u01a1ng Gi\u1ea3", "50 l\u1ea7n c\u00e2u Boss" },
			{ "Gi\u1ebft ngay l\u1eadp t\u1ee9c Boss",
					"B\u1ea5t k\u00ec Boss \u0111\u1ea7y m\u00e1u c\u0169ng c\u00e2u \u0111\u01b0\u1ee3c" },
			{ "Tung Ho\u00e0nh T\u1ee9 H\u1ea3i", "Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 H\u1ed3 T\u1ef3 B\u00e0" }
	};
	public boolean instantBossKill;
	/**
	 * Pairs of [type, level] waiting to be shown as catch results. addDrop appends to it,
	 * processDropQueue consumes it and resetBonuses empties it at every load.
	 */
	private byte[] dropQueue;
	private int reviveCount;
	/**
	 * Ticks left on the power-up that gives the hook rod 10's stats. updatePowerUp counts it down
	 * during free play.
	 */
	private long powerUpTimer;
	/**
	 * The gold, experience and luck boosts are each set to 1 by bonuses 6, 5 and 7 and cleared by
	 * resetBonuses. Every formula multiplies by 2 × boost, so a boost of 1 doubles the amount.
	 */
	private int goldBoost;
	private int expBoost;
	private int luckBoost;
	public byte fishMode;
	public int catchGold;
	public int catchExp;
	public byte bonusId;
	public boolean bonusApplied;
	public boolean hasBonus;
	/**
	 * Player level a bonus id needs before applyBonus grants it. -1 means no limit.
	 */
	public byte[] bonusMinLevel = new byte[] { 80, 70, 60, 50, -1, -1, -1, -1 };
	/**
	 * Selection weights of bonus ids 0 to 7 in rollBonus. They add up to 100, so bonus 7 is picked
	 * 30 times in 100 and bonus 0 once.
	 */
	private int[] bonusWeights = new int[] { 1, 2, 3, 5, 9, 25, 25, 30 };
	public byte resultPage;
	public byte resultTimer;
	/**
	 * Rod unlock rules for refreshUnlocks. A row starting with -1 means clearing stage [1] unlocks
	 * the rods after it. Any other row names a stage group that must be fully cleared to unlock
	 * the rods that follow.
	 */
	private byte[][] unlockGroups = new byte[][] {
			{ -1, 1, 2 },
			{ 0, 3 },
			{ 1, 4, 5 },
			{ 2, 6, 7 },
			{ 3, 8, 9 }
	};
	public boolean tutorialActive;
	public boolean tutorialBlocking;
	public byte tutorialId;
	public byte tutorialStep;
	public boolean tutorialShown;
	public byte tutorialHint;
	private boolean inputAllowed;
	/**
	 * Story events, fired strictly in order. [1] is the trigger kind that triggerEvent compares
	 * with its argument. [2] is usually a stage index, but a role id for kind 0 and a dialog id
	 * for kind 1. [0] and [3] choose between dialog and script and give its id.
	 */
	public byte[][] eventRules = new byte[][] {
			{ 0, 2, 0, 0 },
			{ 1, 0, 0 },
			{ 0, 2, 1, 10 },
			{ 0, 5, 1, 23 },
			{ 0, 3, 1, 11 },
			{ 2, 4, 1, 0 },
			{ 0, 1, 9 },
			{ 2, 4, 2, 1 },
			{ 2, 4, 7, 2 },
			{ 2, 4, 12, 3 },
			{ 2, 4, 17, 4 },
			{ 2, 4, 21, 5 },
			{ 2, 4, 22, 6 },
			{ 0, 3, 23, 19 },
			{ 2, 4, 23, 7 }
	};
	/**
	 * Dialog index opened when a scripted skill-1 cast finishes its wind-up. Stays -1 until a
	 * kind-5 event sets it.
	 */
	public byte pendingDialogue = -1;
	/**
	 * Maps item-shop slots to item ids. Item 0 is the charged gold reward, items 5 to 7 are
	 * confirmed inside the game, and all others go through startPurchase.
	 */
	public byte[] shopOrder = new byte[] { 0, 1, 5, 2, 6, 3, 7, 4 };
	public RequestBuilder request;
	private SmsSender sender = null;
	public byte buyReturnState;
	public byte buyReturnMenu;
	public byte buyProgress;
	public byte buyRequired;
	public byte buyItem;
	/**
	 * One flag per item, set to 1 when its purchase completes. buyCounts[0] also gates stage
	 * targets and weights, revive offers and other shop entries, and it survives resetProgress.
	 */
	public byte[] buyCounts = new byte[8];
	/**
	 * Paid parts of an unfinished multi-part purchase, per item. startPurchase resumes buyProgress
	 * from here, and finishBuy sets it back to 0.
	 */
	private byte[] buyPrevCounts = new byte[buyCounts.length];

	/**
	 * In request mode 0 an item needs buyPrices / buyUnitPrices successful requests. Item 0 needs
	 * 4 / 2 = 2, every other item needs 1.
	 */
	public final byte[] buyPrices = new byte[] { 4, 1, 2, 2, 2, 1, 1, 1 };

	public final byte[] buyUnitPrices = new byte[] { 2, 1, 2, 2, 2, 1, 1, 1 };

	public final int[] buyPriceCodes = new int[] { 2, 3, 1, 1, 1, 1, 1, 1 };

	public final int[] buyItemCodes = new int[] { 1, 6, 10, 3, 2, 15, 13, 4 };
	public byte buyStep;
	private boolean buyDone;

	/**
	 * If a request helper cannot be created, the constructor returns before canvas is stored or
	 * any state is set.
	 */
	public GameEngine(GameCanvas canvas) {
		try {
			request = new RequestBuilder(canvas.midlet);
			sender = new SmsSender(this);
			sender.address = "sms://";
		} catch (ClassNotFoundException error) {
			return;
		}
		this.canvas = canvas;
		this.canvas.loadLogo();
		this.canvas.startSlide();
		setState((byte) 0);
	}

	/**
	 * Resets the camera to a 240x320 view at 0,0 inside a world of w x h (the map size).
	 */
	public final void setupCamera(int w, int h) {
		canvas.camera.setBounds(0, 0, w, h);
		canvas.camera.setSize(240, 320);
		canvas.camera.setPosition(0, 0);
		canvas.camera.setOffset(0, 0);
	}

	/**
	 * Builds a new-game profile: stage 0 open, rod 9 owned and equipped, tutorial 5 already done,
	 * level 1, one revive and charge level 0. Anything a saved game holds is overwritten later if
	 * loadGame runs after it.
	 */
	private void resetProgress() {
		slotLevels = new byte[24];
		slotLevels[0] = 1;

		ownedFlags = new byte[11];
		ownedFlags[9] = 1;
		currentRod = 9;

		shopUnlocked = new byte[shopRods.length];

		achievements = new byte[20];

		collected = new byte[collectionFish.length];

		stats = new int[] { 1, 0, 0 };
		skillInfo = new int[] { 0, 0 };

		// One done-flag per tip text on the canvas, so the array length follows that list.
		tutorialDone = new byte[canvas.tipTexts.length];
		tutorialDone[5] = 1;
		eventDone = new byte[eventRules.length];

		gold = 0;
		fishCaught = 0;
		bossCaught = 0;
		newRodsNotice = 0;

		setChargeLevel(0);

		revives = 1;
		// The first purchase survives a new game
		byte firstPurchase = buyCounts[0];
		buyCounts = new byte[buyCounts.length];
		buyCounts[0] = firstPurchase;
	}

	/**
	 * Every state change restarts stateTicks, which the tick handlers use as their step counter;
	 * entering the loader also picks a random tip.
	 */
	public final void setState(byte s) {
		state = s;
		stateTicks = 0;

		if (state == 3) {
			canvas.loadingTip = canvas.loadingTips[ImageLoader.pick(canvas.loadingTips.length)];
		}
		ImageLoader.reseed();
	}

	/**
	 * Clamps a chargeLevel read from a save into the table's range. Any value above 4 still yields
	 * 72000 ticks, and any value below 0 yields 3000.
	 */
	public final int getChargeDuration() {
		int idx = chargeLevel;
		if (idx > chargeDurations.length - 1) {
			idx = chargeDurations.length - 1;
		} else if (idx < 0) {
			idx = 0;
		}
		return chargeDurations[idx];
	}

	/**
	 * Clamps to 0..4 and restarts the count. Collecting at level 4 therefore keeps level 4 and
	 * starts another 72000-tick wait.
	 */
	private void setChargeLevel(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > chargeDurations.length - 1) {
			value = chargeDurations.length - 1;
		}
		chargeLevel = value;
		chargeTicks = 0;
	}

	/**
	 * Adds one tick until the duration is reached, then pins chargeTicks to it. At level 0 it
	 * stops at 3000.
	 */
	public final void advanceCharge() {
		int duration = getChargeDuration();
		if (chargeTicks >= duration) {
			chargeTicks = duration;
			return;
		}
		chargeTicks++;
	}

	/**
	 * Charged reward = base + multiplier * level / 10; at chargeLevel 2 and level 30 it is 200 +
	 * 100 * 30 / 10 = 500. The live player's level is used during a stage, the saved level
	 * otherwise.
	 */
	public final int getChargeReward() {
		short[][] rewardTable = new short[][] {
				{ 50, 100 },
				{ 100, 100 },
				{ 200, 100 },
				{ 300, 200 },
				{ 500, 200 }
		};

		int i;

		int level;

		if (battle != null && battle.player != null) {
			level = Math.abs(battle.player.level);
		} else {
			level = stats[0];
		}

		// Uses the same clamp as getChargeDuration, so the duration and reward tables always pick
		// the same row.
		i = chargeLevel;
		if (i > rewardTable.length - 1) {
			i = rewardTable.length - 1;
		} else if (i < 0) {
			i = 0;
		}
		return rewardTable[i][0] + rewardTable[i][1] * level / 10;
	}

	/**
	 * Order matters: open menus and dialogs swallow input first, then pending story events, then
	 * the tutorial gate, then the new-rods notice; only after all of them does the current state see
	 * input.
	 */
	public final void handleInput() {
		// Input is polled once per frame here. While input is disabled, only the previous-key
		// state is cleared.
		if (InputHandler.enabled) {
			InputHandler.tick();
		} else {
			InputHandler.clearPrevKeys();
		}

		// While paused, only the resume key or the resume rectangle is checked; everything else is
		// ignored.
		if (!canvas.paused) {
			if (canvas.menuOpen) {
				return;
			}

			if (canvas.dialogActive) {
				canvas.updateDialog();
				return;
			}

			// Event kinds 2 and 5 can fire only during free stage play, and kind 1 only while the
			// rod shop is idle. A fired event consumes the frame's input.
			if (state == 11 && subState == 0) {
				if (triggerEvent((byte) 2) || triggerEvent((byte) 5)) {
					return;
				}
			} else if (state == 13 && !canvas.needsRedraw && shopStep == 0 && triggerEvent((byte) 1)) {
				return;
			}

			// checkTutorial returns false while a tutorial waits for its own input, which keeps
			// the screen handler from running.
			if (!checkTutorial()) {
				return;
			}

			// Announces new rods once, on entering the submenu idle, by moving newRodsNotice from
			// 1 to 2.
			if (state == 14 && !canvas.needsRedraw && popupStep == 0 && newRodsNotice == 1) {
				newRodsNotice = 2;
				canvas.setDialog((byte) 0, canvas.newRodsText);
				return;
			}

			switch (state) {
				case 2:
					handleSoundPrompt();
					break;
				case 4:
					handleIntro();
					break;
				case 6:
					handleTitle();
					break;
				case 7:
					handleMenu();
					break;
				case 8:
					handleInfo();
					break;
				case 9:
					handleHelp();
					break;
				case 10:
					handleAbout();
					break;
				case 11:
					handleStage();
					break;
				case 12:
					handleDifficulty();
					break;
				case 13:
					handleShop();
					break;
				case 14:
					handleSubMenu();
					break;
				case 15:
					handleResult();
					break;
				case 17:
					handleBuy();
					break;
			}
		} else {
			if (InputHandler.pressKey(131072)
					|| InputHandler.isTouchInRect(canvas.resumeRect)) {
				canvas.paused = false;
			}
		}
	}

	/**
	 * Both choices start the same boot load (nextAction 0). The touch areas are the bottom-left
	 * and bottom-right corners, sized by canvas.width and canvas.height.
	 */
	private void handleSoundPrompt() {
		if (InputHandler.pressKey(65536)
				|| InputHandler.isTouchInRect(new int[] {
						10,
						310 - canvas.height,
						canvas.width,
						canvas.height
				})) {
			nextAction = 0;
			setState((byte) 3);
		} else if (InputHandler.pressKey(131072)
				|| InputHandler.isTouchInRect(new int[] {
						230 - canvas.width,
						310 - canvas.height,
						canvas.width,
						canvas.height
				})) {
			nextAction = 0;
			setState((byte) 3);
		}
	}

	/**
	 * Any key in this mask, or a finished gesture, moves from the title to the main menu.
	 */
	private void handleTitle() {
		if (InputHandler.pressKey(262176) || InputHandler.isGestureDone()) {
			setState((byte) 7);
		}
	}

	/**
	 * canvas.popup selects what takes input: 0 the menu row, 1 the confirmation for starting over,
	 * 2 the confirmation for canvas.restart, 3 the confirmation for canvas.requestStop.
	 */
	private void handleMenu() {
		if (canvas.popup == 0) {
			if (InputHandler.pressKey(16400) || InputHandler.isTouchInRect(GameCanvas.MENU_LEFT)) {
				menuIndex--;
			} else if (InputHandler.pressKey(32832) || InputHandler.isTouchInRect(GameCanvas.MENU_RIGHT)) {
				menuIndex++;
			} else if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(GameCanvas.MENU_LABEL)) {
				// menuIndex picks a slot in the current tab, and the value stored there chooses
				// the action.
				switch (menuLayout[menuTab][menuIndex]) {
					case 0:
						// Tab 1 means a save exists, so starting over asks for confirmation first.
						if (menuTab == 1) {
							canvas.popup = 1;
							break;
						}
						resetProgress();
						canvas.popup = 0;
						selectedIndex = 0;
						tierIndex = 0;
						nextAction = 1;
						setState((byte) 3);
						break;
					case 1:
						// Until stage 0 is cleared, this entry goes straight into stage 0 instead
						// of opening the stage list.
						if (slotLevels[0] < 2) {
							selectedIndex = 0;
							tierIndex = 0;
							nextAction = 1;
							setState((byte) 3);
							break;
						}
						canvas.startSlide();
						menuReturn = 7;
						pendingReturn = state;
						currentChoices = menuChoices[0];
						listPos = 0;
						openSubMenu(currentChoices[listPos]);
						cursorOnList = true;
						setState((byte) 14);
						break;
					case 2:
						canvas.startSlide();
						menuReturn = 7;
						returnState = 7;
						setState((byte) 8);
						break;
					case 3:
						canvas.startSlide();
						menuReturn = 7;
						returnState = 7;
						setState((byte) 9);
						break;
					case 4:
						canvas.startSlide();
						menuReturn = 7;
						returnState = 7;
						setState((byte) 10);
						break;
					case 5:
						canvas.popup = 3;
						break;
					case 6:
						// Pauses the game and hands the string from request.getSessionId to the
						// platform. Any exception is swallowed.
						if (request != null) {
							try {
								canvas.paused = true;
								canvas.midlet.platformRequest(request.getSessionId());
							} catch (Exception error) {
							}
						}
						break;
				}
			}

			// Wraps the index in both directions. With 5 entries, -1 becomes (-1 + 5) % 5 = 4 and
			// 5 becomes 0.
			menuIndex = (byte) ((menuIndex + menuLayout[menuTab].length) % menuLayout[menuTab].length);
		} else if (canvas.popup == 1) {
			if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
				resetProgress();
				canvas.popup = 0;
				selectedIndex = 0;
				tierIndex = 0;
				nextAction = 1;
				setState((byte) 3);
			} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
				canvas.popup = 0;
			}
		} else if (canvas.popup == 2) {
			if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
				canvas.popup = 0;
				canvas.restart();
			} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
				canvas.popup = 0;
			}
		} else if (canvas.popup == 3) {
			if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
				canvas.popup = 0;
				canvas.requestStop();
			} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
				canvas.popup = 0;
			}
		}
	}

	private void handleInfo() {
		if (!canvas.needsRedraw) {
			if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
				setState(returnState);
			}
		}
	}

	private void handleHelp() {
		if (!canvas.needsRedraw) {
			if (InputHandler.pressKey(16400)) {
				canvas.helpPage--;
			} else if (InputHandler.pressKey(32832)) {
				canvas.helpPage++;
			} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
				canvas.helpPage = 0;
				setState(returnState);
			}
		}

		// Wraps helpPage on every frame, so paging past either end cycles around.
		canvas.helpPage = (byte) ((canvas.helpPage + canvas.helpPages.length) % canvas.helpPages.length);
	}

	private void handleAbout() {
		if (!canvas.needsRedraw) {
			if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
				setState(returnState);
			}
		}
	}

	/**
	 * Tier preselected for a stage: level 0 or 1 gives tier 0, level 2 gives tier 1, level 3 and
	 * above give tier 2.
	 */
	private byte maxTierOf(byte slot) {
		switch (slotLevels[slot]) {
			case 0:
			case 1:
				return 0;
			case 2:
				return 1;
			default:
				return 2;
		}
	}

	/**
	 * Level 2 clears tier 0, level 3 clears tiers 0 and 1, level 4 clears all three. Any other
	 * level clears none.
	 */
	public final boolean isTierCleared(byte slot, byte tier) {
		byte[] list = new byte[0];
		switch (slotLevels[slot]) {
			case 2:
				list = new byte[] { 0 };
				break;
			case 3:
				list = new byte[] { 0, 1 };
				break;
			case 4:
				list = new byte[] { 0, 1, 2 };
				break;
		}

		for (byte i = 0; i < list.length; i++) {
			if (list[i] == tier) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Level 1 opens tier 0, level 2 opens tiers 0 and 1, levels 3 and 4 open all three. A locked
	 * stage (level 0) opens none.
	 */
	private boolean isTierPlayable(byte slot, byte tier) {
		byte[] list = new byte[0];
		switch (slotLevels[slot]) {
			case 1:
				list = new byte[] { 0 };
				break;
			case 2:
				list = new byte[] { 0, 1 };
				break;
			case 3:
			case 4:
				list = new byte[] { 0, 1, 2 };
				break;
		}

		for (byte i = 0; i < list.length; i++) {
			if (list[i] == tier) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Input side of the stage phases. tickStage does the per-tick work for the same subState
	 * values.
	 */
	private void handleStage() {
		switch (subState) {
			case 0:
				battle.update();
				// Both buttons open the in-stage submenu. The first starts on the first tab with
				// focus on the tab row, the second starts on the last tab with focus inside it.
				if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.buttonRects[2])) {
					canvas.startSlide();
					menuReturn = state;
					pendingReturn = state;
					currentChoices = menuChoices[1];
					listPos = 0;
					openSubMenu(currentChoices[listPos]);
					cursorOnList = true;
					setState((byte) 14);
				} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.buttonRects[3])) {
					canvas.startSlide();
					menuReturn = state;
					pendingReturn = state;
					currentChoices = menuChoices[1];
					listPos = (byte) (currentChoices.length - 1);
					openSubMenu(currentChoices[listPos]);
					cursorOnList = false;
					setState((byte) 14);
				}
				break;
			case 1:
				// Only the aiming step of skill 1 takes input. A finished gesture casts at the
				// touch point, and the fire key casts at a target from pickAimTarget.
				if (skillType == 1 && skillStep == 1) {
					if (InputHandler.isGestureDone()) {
						castAt(InputHandler.touchX(), InputHandler.touchY());
						return;
					}
					int[] p;
					if (InputHandler.pressKey(262176) && (p = pickAimTarget()) != null && p.length >= 2) {
						castAt(p[0], p[1]);
					}
				}
				break;
			case 2:
				if (!canvas.needsRedraw && subPhase == 2) {
					// Leaving the clear screen starts the exit glide. tickStage counts the 59 down
					// in subState 3.
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						subState = 3;
						subPhase = 0;
						phaseTicks = 59;
					}
				}
				break;
			case 3:
				battle.update();
				break;
			case 5:
				if (!canvas.needsRedraw) {
					if (subPhase == 2) {
						if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
							// A pending kind-0 event takes over here. Otherwise the retry-or-leave
							// prompt (subPhase 3) opens.
							if (triggerEvent((byte) 0)) {
								subPhase = 0;
								phaseTicks = 0;
							} else {
								subPhase = 3;
								phaseTicks = 0;
							}
						}
					} else if (subPhase == 3) {
						if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
							subPhase = 0;
							phaseTicks = 0;
							nextAction = 3;
							setState((byte) 3);
						} else if (InputHandler.pressKey(131072)
								|| InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
							subPhase = 0;
							phaseTicks = 0;
							// Returns to the stage list once both of the first two stages are
							// cleared, otherwise to the plain main menu.
							if (slotLevels[0] >= 2 && slotLevels[1] >= 2) {
								exitToMenu((byte) 1);
							} else {
								exitToMenu((byte) 0);
							}
						}
					}
				}
				break;
			case 6:
				if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
					// Out of stamina: use a revive if one is left. Otherwise offer a revive
					// purchase (item 4) if the first purchase was made. Otherwise fail. The saved
					// phase is restored before the purchase screen, so purchaseDone or
					// purchaseCancelled can revive or fail from the right phase.
					if (revives > 0) {
						revive();
					} else if (buyCounts[0] != 0) {
						subState = savedSubState;
						subPhase = savedSubPhase;
						phaseTicks = savedTicks;
						startPurchase((byte) 4, state, state);
						canvas.startSlide();
					} else {
						failStage();
					}
				} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
					failStage();
				}
				break;
		}
	}

	/**
	 * Returns screen coordinates. It prefers a random on-screen mode-2 actor with hp left, then
	 * any other on-screen actor, then a random point in 25..215 × 55..265. Actor picks get up to
	 * 10 pixels of jitter each way.
	 */
	private int[] pickAimTarget() {
		int[] pos = new int[2];
		byte[] candidates = new byte[0];
		byte[] general = new byte[0];
		if (battle != null && battle.actors != null) {
			for (byte i = 0; i < battle.actors.length; i++) {
				if (battle.actors[i] != null && !battle.actors[i].caught && battle.actors[i].active
						&& !battle.actors[i].escaping && battle.inView(battle.actors[i].y)
						&& battle.actors[i].visible
						&& canvas.camera.toLocalX(battle.actors[i].left) < 240
						&& canvas.camera.toLocalX(battle.actors[i].right) > 0) {
					if (battle.actors[i].mode == 2 && battle.actors[i].hp > 0) {
						candidates = ImageLoader.append(i, candidates);
					} else {
						general = ImageLoader.append(i, general);
					}
				}
			}
		}

		if (candidates != null && candidates.length > 0) {
			byte idx = candidates[ImageLoader.pick(candidates.length)];
			pos[0] = canvas.camera.toLocalX(battle.actors[idx].x) + ImageLoader.pick(-10, 10);
			pos[1] = canvas.camera.toLocalY(battle.actors[idx].y) + ImageLoader.pick(-10, 10);
		} else if (general != null && general.length > 0) {
			byte idx = general[ImageLoader.pick(general.length)];
			pos[0] = canvas.camera.toLocalX(battle.actors[idx].x) + ImageLoader.pick(-10, 10);
			pos[1] = canvas.camera.toLocalY(battle.actors[idx].y) + ImageLoader.pick(-10, 10);
		} else {
			pos[0] = ImageLoader.pick(25, 215);
			pos[1] = ImageLoader.pick(55, 265);
		}
		return pos;
	}

	/**
	 * Converts to world coordinates and moves the cast point 80 pixels toward the middle. A point
	 * left of x 120 shifts right with flag false, and one to the right shifts left with flag true.
	 */
	private void castAt(int sx, int sy) {
		if (sx < 120) {
			battle.castShot(canvas.camera.toGlobalX(sx) + 80, canvas.camera.toGlobalY(sy), false);
		} else {
			battle.castShot(canvas.camera.toGlobalX(sx) - 80, canvas.camera.toGlobalY(sy), true);
		}
	}

	/**
	 * Marks the stage over and starts the fail sequence (subState 5) from its first phase.
	 */
	private void failStage() {
		stageOver = true;
		subState = 5;
		subPhase = 0;
		phaseTicks = 0;
	}

	/**
	 * Resumes the phase saved when stamina ran out, uses one revive and refills stamina. It then
	 * starts a power-up whose length grows with each revive in this stage.
	 */
	private void revive() {
		subState = savedSubState;
		subPhase = savedSubPhase;
		phaseTicks = savedTicks;
		revives--;
		if (revives < 0)
			revives = 0;
		battle.player.stamina = battle.player.maxStamina;
		startPowerUp(true);
	}

	/**
	 * Wraps the frame counter back to 0 near the int limit, so it never goes negative for long.
	 */
	public final void tick() {
		frameCounter++;
		if (frameCounter > 2147483640 || frameCounter < 0) {
			frameCounter = 0;
		}
	}

	/**
	 * Per-tick work for states that animate or load. States without a case here only react to
	 * input.
	 */
	public final void update() {
		switch (state) {
			case 0:
				tickStart();
				break;
			case 1:
				tickLogo();
				break;
			case 3:
				tickLoader();
				break;
			case 4:
				tickIntro();
				break;
			case 5:
				tickSlide();
				break;
			case 11:
				tickStage();
				break;
			case 14:
				tickSubMenu();
				break;
			case 15:
				tickResultScreen();
				break;
			case 16:
				roles.update();
				break;
		}
	}

	/**
	 * Increments stateTicks from 0 to 20 over 20 ticks, switches to state 1 on the 21st, and
	 * starts transition 0.
	 */
	private void tickStart() {
		if (stateTicks < 20) {
			stateTicks++;
		} else {
			stateTicks = 0;
			setState((byte) 1);
			canvas.startTransition((byte) 0);
		}
	}

	/**
	 * Same 21-tick wait, then frees the logo and starts the boot load.
	 */
	private void tickLogo() {
		canvas.advanceFrame();
		if (stateTicks < 20) {
			stateTicks++;
		} else {
			stateTicks = 0;
			canvas.unloadLogo();
			nextAction = 0;
			setState((byte) 3);
		}
	}

	/**
	 * Skipping the shown intro starts the same closing effect as the 100-tick timeout in
	 * tickIntro.
	 */
	private void handleIntro() {
		if (introPhase == 1) {
			if (InputHandler.pressKey(32) || InputHandler.isGestureDone()) {
				introPhase = 2;
				canvas.startTransition((byte) 3);
			}
		}
	}

	/**
	 * introPhase: 0 waiting for the opening effect, 1 intro shown (ends on input or after 100
	 * ticks), 2 closing effect, which then enters the stage.
	 */
	private void tickIntro() {
		if (canvas.effectActive) {
			canvas.advanceFrame();
			if (!canvas.effectActive) {
				if (introPhase == 0) {
					introPhase = 1;
				} else if (introPhase == 2) {
					introPhase = 0;
					subState = 0;
					setState((byte) 11);
				}
			}
		} else if (introPhase == 1) {
			stateTicks++;
			if (stateTicks >= 100) {
				introPhase = 2;
				canvas.startTransition((byte) 3);
			}
		}
	}

	/**
	 * Runs the slide effect to its end, then shows the title (state 6).
	 */
	private void tickSlide() {
		if (canvas.effectActive) {
			canvas.advanceFrame();
			if (!canvas.effectActive) {
				setState((byte) 6);
			}
		}
	}

	/**
	 * Moves the live sparks first, then every 30 ticks spawns a burst sized by pick(2, 5).
	 */
	public final void updateParticles() {
		updateSparks();
		if (particles != null) {
			spawnTimer++;
			if (spawnTimer >= 30) {
				spawnTimer = 0;
				spawnBurst(ImageLoader.pick(2, 5));
			}
		}
	}

	/**
	 * With even odds, each spark starts on the left edge at a random height or on the bottom edge
	 * (y 320) at a random x.
	 */
	private void spawnBurst(int count) {
		if (particles != null) {
			for (short i = 0; i < count; i++) {
				if (ImageLoader.pick(100) < 50) {
					spawnParticle(0, ImageLoader.pick(10, 320));
				} else {
					spawnParticle(ImageLoader.pick(0, 240), 320);
				}
			}
		}
	}

	/**
	 * Takes the first free slot. When all 100 are alive, the new spark is dropped.
	 */
	private void spawnParticle(int x, int y) {
		if (particles != null) {
			for (short i = 0; i < particles.length; i++) {
				if (particles[i][0] == 0) {
					particles[i][0] = 1;
					particles[i][1] = spawnTypes[ImageLoader.pick(spawnTypes.length)];
					particles[i][2] = (short) x;
					particles[i][3] = (short) y;
					particles[i][4] = 0;
					randomizeParticle(i);
					break;
				}
			}
		}
	}

	/**
	 * A spark is freed once it passes x 240 or rises above y 0. Live ones loop through their
	 * type's spark frames and move.
	 */
	private void updateSparks() {
		if (particles != null) {
			for (short i = 0; i < particles.length; i++) {
				if (particles[i][0] != 0) {
					if (particles[i][2] > 240 || particles[i][3] < 0) {
						particles[i][0] = 0;
					} else {
						particles[i][4]++;
						if (particles[i][4] >= canvas.sparkFrames[particles[i][1]].length) {
							particles[i][4] = 0;
						}
						animateParticle(i);
					}
				}
			}
		}
	}

	private void animateParticle(short idx) {
		if (particles[idx][7] >= particles[idx][8]) {
			randomizeParticle(idx);
		}
		moveParticle(idx);
	}

	/**
	 * Moves right by [5] and up by [6]; y falls because the screen's y axis points down.
	 */
	private void moveParticle(short i) {
		particles[i][7]++;
		particles[i][2] += particles[i][5];
		particles[i][3] -= particles[i][6];
	}

	/**
	 * Draws new speeds of 5 to 8 on each axis and resets the step values.
	 */
	private void randomizeParticle(short idx) {
		particles[idx][5] = (short) ImageLoader.pick(5, 8);
		particles[idx][6] = (short) ImageLoader.pick(5, 8);
		particles[idx][7] = (short) (10 + ImageLoader.pick(5));
		particles[idx][8] = 0;
	}

	/**
	 * Per-tick stage logic. canvas.flashBorder is recomputed every tick from scratch.
	 */
	private void tickStage() {
		canvas.advanceLoop();
		canvas.flashBorder = false;
		// Flashes while any uncaught, active mode-2 actor in state 4 is in the first half of its
		// duration. With duration 40, that is while tick < 20.
		if (subState == 0 && !stageOver && battle.actors != null) {
			for (byte i = 0; i < battle.actors.length; i++) {
				if (battle.actors[i] != null && !battle.actors[i].caught && battle.actors[i].mode == 2
						&& battle.actors[i].active && battle.actors[i].state == 4
						&& battle.actors[i].tick < battle.actors[i].duration >> 1) {
					canvas.flashBorder = true;
					break;
				}
			}
		}

		// Also flashes for the whole of a skill cast and while the player is powered up.
		if (subState == 1
				|| subState == 0 && !stageOver && battle != null && battle.player != null
						&& battle.player.poweredUp) {
			canvas.flashBorder = true;
		}

		// Actors, drops and waves stop on the clear and fail screens but keep moving during casts
		// and the exit glide.
		if (subState != 2 && subState != 5) {
			battle.updateActors();
			battle.updateDrops();
			mapLayer.scrollWaves();
		}

		switch (subState) {
			case 0:
			case 7:
				mapLayer.updateParticles();
				battle.updateMovement();

				// Script playback advances only in subState 7, which triggerEvent enters for
				// script events.
				if (subState == 7 && scripts != null) {
					scripts.update();
				}

				// checkBattleEnd has its own subState 0 guard, so during a script it does nothing.
				checkBattleEnd();
				break;
			case 1:
				// updateSkill returns true only when a scripted cast reaches its end. finishSkill
				// then returns to play.
				if (updateSkill()) {
					finishSkill();
				}
				break;
			case 2:
				// Clear sequence: 4 ticks in subPhase 0, then 20 in subPhase 1. handleStage waits
				// for input in subPhase 2.
				switch (subPhase) {
					case 0:
						if (phaseTicks < 3) {
							phaseTicks++;
						} else {
							subPhase = 1;
							phaseTicks = 0;
						}
						break;
					case 1:
						phaseTicks++;
						if (phaseTicks >= 20) {
							subPhase = 2;
							phaseTicks = 0;
							canvas.startSlide();
							// The stage's clear reward is paid once, on entering subPhase 2; gold
							// is capped at 9,999,999.
							if (clearGold > 0) {
								gold += clearGold;
								if (gold > 9999999) {
									gold = 9999999;
								}
							}
							if (clearExp > 0) {
								// The clear experience goes to the live player. stats is updated
								// from it when the stage ends or restarts.
								battle.player.exp += clearExp;
							}
						}
						break;
				}
				break;
			case 3:
				mapLayer.updateParticles();
				battle.updateMovement();
				// handleStage set phaseTicks to 59, so the glide lasts 60 ticks before subState 4.
				if (phaseTicks > 0) {
					phaseTicks--;
				} else {
					subState = 4;
					subPhase = 0;
					phaseTicks = 0;
				}
				break;
			case 4:
				// A pending kind-4 event may replace the exit; the check repeats every tick until
				// none fires.
				if (triggerEvent((byte) 4)) {
					return;
				}
				switch (subPhase) {
					case 0:
						// The stage is left only when no drop and no reward entry has a positive
						// [0].
						boolean cleared = true;
						if (battle.drops != null) {
							for (byte r = 0; r < battle.drops.length; r++) {
								if (battle.drops[r][0] > 0) {
									cleared = false;
									break;
								}
							}
						}
						if (cleared && battle.rewards != null) {
							for (byte r = 0; r < battle.rewards.length; r++) {
								if (battle.rewards[r][0] > 0) {
									cleared = false;
									break;
								}
							}
						}
						if (cleared) {
							subPhase = 1;
							phaseTicks = 0;
						}
						break;
					case 1:
						// Waits 6 ticks. A kind-0 event then gets the chance to start a role
						// scene; otherwise the game returns to the stage list.
						if (phaseTicks < 5) {
							phaseTicks++;
						} else if (!triggerEvent((byte) 0)) {
							exitToMenu((byte) 1);
						}
						break;
				}
				break;
			case 5:
				// Fail sequence with the same 4 + 20 tick timing as the clear. It also ends the
				// overlay that began when stamina ran out.
				switch (subPhase) {
					case 0:
						if (phaseTicks < 3) {
							phaseTicks++;
						} else {
							subPhase = 1;
							phaseTicks = 0;
						}
						break;
					case 1:
						phaseTicks++;
						if (phaseTicks >= 20) {
							subPhase = 2;
							phaseTicks = 0;
							canvas.endOverlay();
							canvas.startSlide();
						}
						break;
				}
				break;
		}

		// Catch results and achievements are checked every tick except during a cast. Each tick
		// shows at most one queued result and grants at most one achievement.
		if (subState != 1) {
			processDropQueue(selectedIndex);
			checkAchievements((byte) 1);
		}
	}

	/**
	 * Skill experience needed for one stored cast. Level 10 costs 10 × 10 × 100 + 1000 = 11000.
	 */
	public static int levelCost(int level) {
		return level * level * 100 + 1000;
	}

	/**
	 * Banks experience in skillInfo[1]. A cast is converted only while none is stored, and at most
	 * one per call, with the rest kept. At level 10, a bank of 12000 gives one cast and leaves
	 * 1000.
	 */
	public final void addExp(int amount, int level) {
		skillInfo[1] += amount;
		if (skillInfo[0] <= 0) {
			int cost = levelCost(level);
			if (skillInfo[1] >= cost) {
				skillInfo[0]++;
				skillInfo[1] -= cost;
			}
		}
		if (skillInfo[0] > 99) {
			skillInfo[0] = 99;
		}
	}

	/**
	 * Enters the cast phase. Unscripted casts pay their cost: skill 0 uses one stored cast, and
	 * skill 1 uses chargeCost() power, floored at 0.
	 */
	public final void startSkill(byte type, boolean scripted) {
		scriptedSkill = scripted;
		skillType = type;
		subState = 1;
		skillStep = 0;
		skillTick = 0;
		skillTicks = 0;
		caughtCount = 0;

		if (!scriptedSkill) {
			switch (skillType) {
				case 0:
					skillInfo[0]--;
					if (skillInfo[0] < 0) {
						skillInfo[0] = 0;
						return;
					}
					break;
				case 1:
					battle.begin();
					skillDuration = 100;
					battle.player.power -= chargeCost();
					if (battle.player.power <= 0) {
						battle.player.power = 0;
					}
					break;
			}
		}
	}

	/**
	 * Advances the cast by one tick. The caller ends the skill when this returns true, which
	 * happens only for scripted casts.
	 */
	public final boolean updateSkill() {
		skillTicks++;

		switch (skillType) {
			case 0:
				// Skill 0: a 7-tick wind-up, the frames of burstFrames[1] and then burstFrames[3],
				// a 6-tick pause, a 30-tick particle burst, the hit, then 15 ticks before play
				// resumes.
				switch (skillStep) {
					case 0:
						skillTick++;
						if (skillTick > 6) {
							skillStep = 1;
							skillTick = 0;
						}
						break;
					case 1:
						if (skillTick < canvas.burstFrames[1].length - 1) {
							skillTick++;
						} else {
							skillStep = 2;
							skillTick = 0;
						}
						break;
					case 2:
						if (skillTick < canvas.burstFrames[3].length - 1) {
							skillTick++;
						} else {
							skillStep = 3;
							skillTick = 0;
						}
						break;
					case 3:
						if (skillTick < 5) {
							skillTick++;
						} else {
							skillStep = 4;
							skillTick = 0;
							startParticleBurst();
						}
						break;
					case 4:
						updateBurst();
						skillTick++;
						if (skillTick >= 30) {
							if (scriptedSkill) {
								return true;
							}

							skillStep = 5;
							skillTick = 0;
							if (battle.actors != null) {
								for (byte i = 0; i < battle.actors.length; i++) {
									// The hit reaches every uncaught, non-escaping actor in view
									// whose horizontal span comes within 5 pixels of the screen.
									if (battle.actors[i] != null && !battle.actors[i].caught
											&& !battle.actors[i].escaping && battle.inView(battle.actors[i].y)
											&& canvas.camera.toLocalX(battle.actors[i].left - 5) <= 240
											&& canvas.camera.toLocalX(battle.actors[i].right + 5) >= 0) {
										// Actors not in mode 2 are caught outright. Mode-2 actors
										// only lose 7000 + 100 × player level hp, which is 8000 at
										// level 10, and count a hit.
										if (battle.actors[i].mode != 2) {
											battle.actors[i].dying = true;
											battle.actors[i].active = false;
											battle.actors[i].caught = true;
											caughtCount++;

											byte collectionIndex = indexOfCollection(battle.actors[i].fishId);
											if (collectionIndex >= 0) {
												collected[collectionIndex] = 1;
											}

											// Counts the catch toward its stage target. Pairs sit
											// at even positions, so [r + 1] is this fish's count.
											if (rewardPairs != null && rewardPairs.length > 0) {
												for (byte r = 0; r < rewardPairs.length; r += 2) {
													if (rewardPairs[r] == battle.actors[i].fishId) {
														rewardCounts[r + 1]++;
														break;
													}
												}
											}

											int expDrop = 0;
											int goldDrop = 0;
											// Mode-1 actors queue a catch result (type 1 when
											// golden, which can roll a bonus). Other actors drop
											// experience and gold pickups within 20 pixels of the
											// fish.
											if (battle.actors[i].mode == 1) {
												if (battle.actors[i].golden) {
													addDrop((byte) 1, battle.actors[i].level);
												} else {
													addDrop((byte) 2, battle.actors[i].level);
												}
											} else {
												expDrop = expReward(selectedIndex, battle.actors[i].level,
														battle.player.level);
												goldDrop = goldReward(selectedIndex, battle.actors[i].level);
											}
											if (expDrop > 0) {
												battle.spawnDrop((byte) 1, expDrop,
														ImageLoader.pick(battle.actors[i].x - 20,
																battle.actors[i].x + 20),
														battle.actors[i].y, 0);
											}
											if (goldDrop > 0) {
												battle.spawnDrop((byte) 0, goldDrop,
														ImageLoader.pick(battle.actors[i].x - 20,
																battle.actors[i].x + 20),
														battle.actors[i].y, 0);
											}
										} else {
											battle.actors[i].hp -= 7000 + battle.player.level * 100;
											if (battle.actors[i].hp < 0) {
												battle.actors[i].hp = 0;
											}
											battle.actors[i].hitCount++;
										}
									}
								}
							}
						}
						break;
					case 5:
						skillTick++;
						if (skillTick >= 15) {
							skillStep = 0;
							skillTick = 0;
							subState = 0;
							// Spawns one new fish for each fish the burst caught, keeping the
							// population steady.
							for (byte i = 0; i < caughtCount; i++) {
								battle.spawnFish(false);
							}
							caughtCount = 0;
						}
						break;
				}
				break;
			case 1:
				// Skill 1 plays skillFrames[2] first. A scripted cast then opens pendingDialogue
				// and ends. Otherwise the player aims for skillDuration (100) ticks.
				switch (skillStep) {
					case 0:
						if (skillTick < canvas.skillFrames[2].length - 1) {
							skillTick++;
						} else if (scriptedSkill) {
							canvas.setDialog((byte) 0, canvas.dialogues[pendingDialogue]);
							return true;
						} else {
							skillStep = 1;
							skillTick = 0;
						}
						break;
					case 1:
						battle.updateShot();
						skillTick++;
						if (skillTick >= skillDuration) {
							// finishSkill puts subState back to 0 before the caught fish are
							// replaced.
							finishSkill();
							for (byte i = 0; i < caughtCount; i++) {
								battle.spawnFish(false);
							}
							caughtCount = 0;
						}
						break;
				}
				break;
		}
		return false;
	}

	/**
	 * Returns to free play and clears the cast step and counter.
	 */
	public final void finishSkill() {
		skillTick = skillDuration;
		skillStep = 0;
		skillTick = 0;
		subState = 0;
	}

	/**
	 * Replaces the pool with 60 empty slots and picks one direction, 0 or 1, for the whole burst.
	 * Starting the timer at 4 makes the first spawn happen on the first update.
	 */
	private void startParticleBurst() {
		bgParticles = new short[60][10];
		bgSpawnTimer = 4;
		bgSpawnType = (byte) ImageLoader.pick(2);
	}

	/**
	 * Spawns a group sized by pick(8, 12) every 4 ticks.
	 */
	private void updateBurst() {
		updateBgParticles();
		if (bgParticles != null) {
			bgSpawnTimer++;
			if (bgSpawnTimer >= 4) {
				bgSpawnTimer = 0;
				spawnBgBurst(bgSpawnType, ImageLoader.pick(8, 12));
			}
		}
	}

	/**
	 * Direction 0 enters from the left or bottom edge and direction 1 from the right or bottom
	 * edge, each with even odds.
	 */
	private void spawnBgBurst(byte type, int count) {
		if (bgParticles != null) {
			for (short i = 0; i < count; i++) {
				if (type == 0) {
					if (ImageLoader.pick(100) < 50) {
						spawnBgParticle(type, 0, ImageLoader.pick(10, 320));
					} else {
						spawnBgParticle(type, ImageLoader.pick(0, 240), 320);
					}
				} else if (ImageLoader.pick(100) < 50) {
					spawnBgParticle(type, 240, ImageLoader.pick(10, 320));
				} else {
					spawnBgParticle(type, ImageLoader.pick(0, 240), 320);
				}
			}
		}
	}

	private void spawnBgParticle(byte flag, int x, int y) {
		if (bgParticles != null) {
			for (short i = 0; i < bgParticles.length; i++) {
				if (bgParticles[i][0] == 0) {
					bgParticles[i][0] = 1;
					bgParticles[i][1] = bgTypes[ImageLoader.pick(bgTypes.length)];
					bgParticles[i][2] = (short) x;
					bgParticles[i][3] = (short) y;
					bgParticles[i][4] = 0;
					bgParticles[i][9] = flag;
					randomizeBgParticle(i);
					break;
				}
			}
		}
	}

	/**
	 * Particles moving right die past x 240, those moving left die below x 0, and all die above y
	 * 0. Survivors loop their burst frames and move.
	 */
	private void updateBgParticles() {
		if (bgParticles != null) {
			for (short i = 0; i < bgParticles.length; i++) {
				if (bgParticles[i][0] != 0) {
					if (bgParticles[i][9] == 0) {
						if (bgParticles[i][2] > 240 || bgParticles[i][3] < 0) {
							bgParticles[i][0] = 0;
						}
					} else if (bgParticles[i][2] < 0 || bgParticles[i][3] < 0) {
						bgParticles[i][0] = 0;
					}
					if (bgParticles[i][0] == 0) {
						continue;
					}
					bgParticles[i][4]++;
					if (bgParticles[i][4] >= canvas.burstFrames[bgParticles[i][1]].length) {
						bgParticles[i][4] = 0;
					}
					stepBgParticle(i);
				}
			}
		}
	}

	private void stepBgParticle(short i) {
		if (bgParticles[i][7] >= bgParticles[i][8]) {
			randomizeBgParticle(i);
		}
		moveBgParticle(i);
	}

	/**
	 * The direction flag picks the sign of the x step. Both directions rise by [6].
	 */
	private void moveBgParticle(short i) {
		bgParticles[i][7]++;
		if (bgParticles[i][9] == 0) {
			bgParticles[i][2] += bgParticles[i][5];
		} else {
			bgParticles[i][2] -= bgParticles[i][5];
		}
		bgParticles[i][3] -= bgParticles[i][6];
	}

	/**
	 * Burst particles move 40 to 60 pixels per tick on each axis, much faster than the ambient
	 * sparks.
	 */
	private void randomizeBgParticle(short i) {
		bgParticles[i][5] = (short) ImageLoader.pick(40, 60);
		bgParticles[i][6] = (short) ImageLoader.pick(40, 60);
		bgParticles[i][7] = (short) (2 + ImageLoader.pick(3));
		bgParticles[i][8] = 0;
	}

	/**
	 * Runs only in free play with no script running. It drains stamina, then either handles
	 * running out or checks whether every target has been met.
	 */
	private void checkBattleEnd() {
		if (subState == 0 && !stageOver && !scripts.running) {
			updateStamina();
			if (battle.player.stamina <= 0) {
				// The first two stages refill stamina until they are cleared
				if ((selectedIndex == 0 || selectedIndex == 1) && slotLevels[selectedIndex] < 2) {
					battle.player.stamina = battle.player.maxStamina;
					return;
				}

				// Saves the current phase so revive() and a revive purchase can resume it, then
				// shows the out-of-stamina prompt (subState 6).
				canvas.beginOverlay();
				savedSubState = subState;
				savedSubPhase = subPhase;
				savedTicks = phaseTicks;
				subState = 6;
				subPhase = 0;
				phaseTicks = 0;
			} else if (rewardPairs != null && rewardPairs.length > 0) {
				boolean clear = true;
				// The stage is cleared only when every pair's caught count has reached its target.
				for (byte i = 0; i < rewardPairs.length; i += 2) {
					if (rewardCounts[i + 1] < rewardPairs[i + 1]) {
						clear = false;
						break;
					}
				}
				if (clear) {
					stageOver = true;
					subState = 2;
					subPhase = 0;
					phaseTicks = 0;
					stageResult = -1;
					// Raises the stage level to tier + 2 and records in stageResult when tier 0 or
					// 1 is cleared for the first time. Tier 2 sets level 4 every time.
					switch (tierIndex) {
						case 0:
							if (slotLevels[selectedIndex] < 2) {
								slotLevels[selectedIndex] = 2;
								stageResult = 1;
							}
							break;
						case 1:
							if (slotLevels[selectedIndex] < 3) {
								slotLevels[selectedIndex] = 3;
								stageResult = 2;
							}
							break;
						case 2:
							slotLevels[selectedIndex] = 4;
							break;
					}
					// A clear also opens the next stage if it was still locked.
					if (selectedIndex + 1 < slotLevels.length
							&& slotLevels[selectedIndex + 1] == 0) {
						slotLevels[selectedIndex + 1] = 1;
					}
					// Rod unlocks depend on slotLevels, so they are checked again after each
					// clear.
					refreshUnlocks();
				}
			}
		}
	}

	/**
	 * Copies the rod's stats onto the hook; a loaded hook moves at half speed unless it is being
	 * reeled in.
	 */
	private void applyRodStats(byte rod) {
		if (battle.hook != null) {
			battle.hook.speed = getRodSpeed(rod);
			battle.hook.currentSpeed = battle.hook.speed;
			battle.hook.capacity = getRodLoad(rod);
			battle.hook.power = getRodPower(rod);
			if (battle.player != null && !battle.player.reeling && battle.hook.isLoaded()) {
				battle.hook.currentSpeed = battle.hook.speed / 2;
			}
		}
	}

	/**
	 * Stops while a tutorial runs.
	 */
	private void updateStamina() {
		if (tutorialActive) {
			return;
		}
		elapsed++;
		if (battle != null && battle.player != null) {
			if (battle.player.stamina > 0) {
				// Loses one stamina point every 11 ticks: staminaTick climbs from 0 to 10 over ten
				// ticks, and the point is lost on the tick after.
				if (battle.player.staminaTick >= 10) {
					battle.player.staminaTick = 0;
					battle.player.stamina--;
					if (battle.player.stamina < 0) {
						battle.player.stamina = 0;
					}
				} else {
					battle.player.staminaTick++;
				}
			} else {
				battle.player.stamina = 0;
				battle.player.staminaTick = 0;
			}
		}
		// The power-up countdown runs from here, so it pauses with stamina during tutorials and
		// outside free play.
		updatePowerUp();
	}

	/**
	 * Starts the leave-stage load. Action 1 reopens the stage list afterwards.
	 */
	public final void exitToMenu(byte action) {
		pendingAction = action;
		nextAction = 2;
		setState((byte) 3);
	}

	/**
	 * Starts the role-scene load for this role id. The load ends in state 16.
	 */
	private void startRoleScene(byte role) {
		pendingRole = role;
		nextAction = 4;
		setState((byte) 3);
	}

	/**
	 * Each task runs one step on each of its listed ticks 1 to 40 and changes state on tick 41.
	 * Steps that depend on earlier ones, such as loading a map after setupStage, must stay in
	 * order.
	 */
	private void tickLoader() {
		stateTicks++;
		switch (nextAction) {
			// Boot: build the scene objects, load image groups and the menu, restore the save on
			// tick 17, load menu sprites, then show the slide screen. resetMenuCursor reads the
			// hasSave that loadGame set.
			case 0:
				if (stateTicks <= 40) {
					switch (stateTicks) {
						case 1:
							resetBonuses();
							// Boosts and progress are reset before loadGame at step 17, so a saved
							// game overwrites the fresh values.
							resetProgress();
							break;
						case 2:
							battle = new BattleScene(this);
							break;
						case 3:
							mapLayer = new MapLayer(this);
							break;
						case 4:
							roles = new RoleFactory(this);
							scripts = new ScriptController(this);
							break;
						case 5:
							canvas.loadImageGroup((byte) 0);
							break;
						case 7:
							canvas.loadImageGroup((byte) 1);
							break;
						case 9:
							canvas.loadImageGroup((byte) 2);
							break;
						case 11:
							canvas.loadImageGroup((byte) 3);
							break;
						case 13:
							canvas.loadMenuImages();
							break;
						case 15:
							canvas.initMenu();
							break;
						case 17:
							loadGame();
							break;
						case 19:
							canvas.loadSprites((byte) 0, true, (byte) -1);
							break;
						case 20:
							canvas.loadSprites((byte) 1, true, (byte) -1);
							break;
						case 22:
							canvas.loadSprites((byte) 2, true, (byte) -1);
							break;
						case 24:
							canvas.loadSprites((byte) 3, true, (byte) -1);
							break;
						case 26:
							canvas.loadSprites((byte) 4, true, (byte) -1);
							break;
					}
					return;
				}
				resetMenuCursor();
				setState((byte) 5);
				canvas.startTransition((byte) 0);
				return;
			// Enter stage: build the stage tables, map, rod sprites, player, fish groups and
			// effects. Spawn fishCount fish in two halves on ticks 28 and 30, then save on tick
			// 32.
			case 1:
				if (stateTicks <= 40) {
					switch (stateTicks) {
						case 1:
							resetBonuses();
							canvas.releaseMenuImages();
							break;
						case 3:
							setupStage(selectedIndex, tierIndex);
							break;
						case 4:
							loadMapFor(selectedIndex);
							break;
						case 5:
							canvas.loadSprites((byte) 0, false, currentRod);
							break;
						case 6:
							canvas.loadSprites((byte) 1, false, currentRod);
							break;
						case 7:
							canvas.loadSprites((byte) 2, false, currentRod);
							break;
						case 8:
							canvas.loadSprites((byte) 3, false, currentRod);
							break;
						case 9:
							canvas.loadSprites((byte) 4, false, currentRod);
							break;
						case 10:
							battle.setupRod(currentRod);
							break;
						case 11:
							battle.setupPlayer();
							break;
						case 12:
							battle.loadFishGroup((byte) 0);
							break;
						case 13:
							battle.loadFishGroup((byte) 1);
							break;
						case 14:
							battle.loadFishGroup((byte) 2);
							break;
						case 15:
							battle.loadFishGroup((byte) 3);
							break;
						case 16:
							battle.loadFishGroup((byte) 4);
							break;
						case 17:
							battle.loadFishGroup((byte) 5);
							break;
						case 18:
							battle.loadFishGroup((byte) 6);
							break;
						case 19:
							battle.loadEffects((byte) 0);
							break;
						case 20:
							battle.loadEffects((byte) 1);
							break;
						case 21:
							battle.loadEffects((byte) 2);
							break;
						case 22:
							battle.finishSetup();
							break;
						case 23:
							canvas.loadBattleImages((byte) 0);
							break;
						case 24:
							canvas.loadBattleImages((byte) 1);
							break;
						case 25:
							canvas.loadBattleImages((byte) 2);
							break;
						case 26:
							canvas.loadBattleImages((byte) 3);
							break;
						case 28:
							stageOver = false;
							instantBossKill = false;
							elapsed = 0;
							for (byte i = 0; i < fishCount >> 1; i++) {
								battle.spawnFish(true);
							}
							break;
						case 30:
							for (byte i = (byte) (fishCount >> 1); i < fishCount; i++) {
								battle.spawnFish(true);
							}
							break;
						case 32:
							saveGame();
							break;
					}
					return;
				}
				// The very first visit to stage 0 plays the intro (state 4) before play begins.
				if (selectedIndex == 0 && tutorialDone[0] == 0) {
					setState((byte) 4);
					introPhase = 0;
					canvas.startTransition((byte) 2);
					return;
				}
				subState = 0;
				setState((byte) 11);
				return;
			// Leave stage: release the stage resources on every other tick, reload menu sprites
			// and save. Then show the main menu, or the stage list when pendingAction is 1.
			case 2:
				if (stateTicks <= 40) {
					switch (stateTicks) {
						case 1:
							resetBonuses();
							break;
						case 3:
							mapLayer.unloadMap();
							break;
						case 5:
							battle.releaseFish();
							break;
						case 7:
							battle.releaseEffects();
							break;
						case 9:
							battle.releasePlayer();
							break;
						case 11:
							battle.releaseDrops();
							break;
						case 13:
							battle.releaseHook();
							break;
						case 15:
							canvas.releaseBattleImages();
							break;
						case 17:
							canvas.initMenu();
							break;
						case 19:
							canvas.loadSprites((byte) 0, true, (byte) -1);
							break;
						case 21:
							canvas.loadSprites((byte) 1, true, (byte) -1);
							break;
						case 23:
							canvas.loadSprites((byte) 2, true, (byte) -1);
							break;
						case 25:
							canvas.loadSprites((byte) 3, true, (byte) -1);
							break;
						case 27:
							canvas.loadSprites((byte) 4, true, (byte) -1);
							break;
						case 29:
							saveGame();
							break;
					}
					return;
				}
				resetMenuCursor();
				setState((byte) 7);
				if (pendingAction != 0) {
					if (pendingAction == 1) {
						canvas.startSlide();
						menuReturn = 7;
						pendingReturn = state;
						currentChoices = menuChoices[0];
						listPos = 0;
						openSubMenu(currentChoices[listPos]);
						cursorOnList = false;
						setState((byte) 14);
					}
					pendingAction = 0;
					return;
				}
				break;
			// Restart: like entering a stage, but the live player's level and experience are
			// copied into stats before the player is rebuilt on tick 15. The intro is not played.
			case 3:
				if (stateTicks <= 40) {
					switch (stateTicks) {
						case 1:
							resetBonuses();
							canvas.releaseMenuImages();
							break;
						case 3:
							setupStage(selectedIndex, tierIndex);
							loadMapFor(selectedIndex);
							break;
						case 5:
							if (battle.player != null) {
								stats[0] = battle.player.level;
								stats[1] = battle.player.exp;
							}
							canvas.loadSprites((byte) 0, false, currentRod);
							break;
						case 7:
							canvas.loadSprites((byte) 1, false, currentRod);
							break;
						case 9:
							canvas.loadSprites((byte) 2, false, currentRod);
							break;
						case 11:
							canvas.loadSprites((byte) 3, false, currentRod);
							break;
						case 13:
							canvas.loadSprites((byte) 4, false, currentRod);
							break;
						case 14:
							battle.setupRod(currentRod);
							break;
						case 15:
							battle.setupPlayer();
							break;
						case 16:
							battle.loadFishGroup((byte) 0);
							break;
						case 17:
							battle.loadFishGroup((byte) 1);
							break;
						case 18:
							battle.loadFishGroup((byte) 2);
							break;
						case 19:
							battle.loadFishGroup((byte) 3);
							break;
						case 20:
							battle.loadFishGroup((byte) 4);
							break;
						case 21:
							battle.loadFishGroup((byte) 5);
							break;
						case 22:
							battle.loadFishGroup((byte) 6);
							break;
						case 23:
							battle.loadEffects((byte) 0);
							break;
						case 24:
							battle.loadEffects((byte) 1);
							break;
						case 25:
							battle.loadEffects((byte) 2);
							break;
						case 26:
							battle.finishSetup();
							break;
						case 27:
							canvas.loadBattleImages((byte) 0);
							break;
						case 28:
							canvas.loadBattleImages((byte) 1);
							break;
						case 29:
							canvas.loadBattleImages((byte) 2);
							break;
						case 30:
							canvas.loadBattleImages((byte) 3);
							break;
						case 32:
							stageOver = false;
							instantBossKill = false;
							elapsed = 0;
							for (byte i = 0; i < fishCount >> 1; i++) {
								battle.spawnFish(true);
							}
							break;
						case 34:
							for (byte i = (byte) (fishCount >> 1); i < fishCount; i++) {
								battle.spawnFish(true);
							}
							break;
						case 36:
							saveGame();
							break;
					}
					return;
				}
				subState = 0;
				setState((byte) 11);
				return;
			// Role scene: free the stage and menu resources, load the role in ten parts, save,
			// then run state 16.
			case 4:
				if (stateTicks <= 40) {
					switch (stateTicks) {
						case 1:
							resetBonuses();
							mapLayer.unloadMap();
							break;
						case 3:
							canvas.releaseMenuImages();
							break;
						case 5:
							battle.releaseFish();
							break;
						case 7:
							battle.releaseEffects();
							break;
						case 9:
							battle.releasePlayer();
							break;
						case 11:
							battle.releaseDrops();
							break;
						case 13:
							battle.releaseHook();
							break;
						case 15:
							canvas.releaseBattleImages();
							break;
						case 17:
							roles.load(pendingRole, (byte) 0);
							break;
						case 19:
							roles.load(pendingRole, (byte) 1);
							break;
						case 21:
							roles.load(pendingRole, (byte) 2);
							break;
						case 23:
							roles.load(pendingRole, (byte) 3);
							break;
						case 25:
							roles.load(pendingRole, (byte) 4);
							break;
						case 27:
							roles.load(pendingRole, (byte) 5);
							break;
						case 29:
							roles.load(pendingRole, (byte) 6);
							break;
						case 31:
							roles.load(pendingRole, (byte) 7);
							break;
						case 33:
							roles.load(pendingRole, (byte) 8);
							break;
						case 35:
							roles.load(pendingRole, (byte) 9);
							break;
						case 37:
							saveGame();
							break;
					}
					return;
				}
				setState((byte) 16);
				break;
		}
	}

	private void loadMapFor(byte stage) {
		mapLayer.loadMap(stageMaps[stage]);
	}

	private void handleSubMenu() {
		if (!canvas.needsRedraw) {
			// The shortcut key or rectangle opens the rod shop from the stage-select tab and
			// records the submenu as the shop's return state.
			if (currentChoices[listPos] == 9 && popupStep == 0
					&& (InputHandler.pressKey(1) || InputHandler.isTouchInRect(canvas.shortcutRect))) {
				returnState = state;
				shopCursor = 0;
				// Scanning downward leaves shopCursor on the lowest index whose rod id is not 0.
				for (byte i = (byte) (shopRods.length - 1); i >= 0; i--) {
					if (shopRods[i] != 0) {
						shopCursor = i;
					}
				}
				canvas.shopPage = (byte) (shopCursor / 8);
				shopStep = 0;
				updateShopText();
				newRodsNotice = 0;
				setState((byte) 13);
				return;
			}
			if (cursorOnList) {
				if (InputHandler.pressKey(16400)) {
					listPos--;
					listPos = (byte) ((listPos + currentChoices.length) % currentChoices.length);
					openSubMenu(currentChoices[listPos]);
				} else if (InputHandler.pressKey(32832)) {
					listPos++;
					listPos = (byte) ((listPos + currentChoices.length) % currentChoices.length);
					openSubMenu(currentChoices[listPos]);
				} else if (InputHandler.pressKey(336160) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
					// Selecting tab 3 or 4 keeps focus on the tab row. Any other tab takes focus.
					if (currentChoices[listPos] != 3 && currentChoices[listPos] != 4) {
						cursorOnList = false;
					}
					openSubMenu(currentChoices[listPos]);
				} else if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
					setState(pendingReturn);
				}
			} else {
				switch (currentChoices[listPos]) {
					case 5:
						handleAchievementList();
						break;
					case 6:
						handlePauseMenu();
						break;
					case 7:
						handleCollection();
						break;
					case 8:
						handleShopList();
						break;
					case 9:
						handleStageSelect();
						break;
					case 10:
						handleRodSelect();
						break;
				}
			}
		}
	}

	/**
	 * Resets the grid cursor and refreshes the description of the tab being opened.
	 */
	private void openSubMenu(byte choice) {
		listScroll = canvas.height;
		popupStep = 0;
		cursor = 0;
		canvas.column = 0;
		canvas.row = 0;
		canvas.page = 0;
		switch (choice) {
			case 5:
				updateAchievementText();
				break;
			case 7:
				updateCollectionText();
				break;
			case 8:
				updateShopItemText();
				break;
			case 9:
				// Start on the first stage that is open but not yet cleared
				hoverIndex = -1;
				for (byte i = 0; i < slotLevels.length; i++) {
					if (slotLevels[i] == 1) {
						hoverIndex = i;
						break;
					}
				}
				if (hoverIndex >= 0 && hoverIndex < slotLevels.length) {
					// Converts the index into the 2 × 4 page grid. Index 13 is page 1, row (13 -
					// 8) / 4 = 1, column 13 - 8 - 4 = 1.
					cursor = hoverIndex;
					canvas.page = (byte) (cursor / 8);
					canvas.row = (cursor - canvas.page * 8) / 4;
					canvas.column = cursor - canvas.page * 8 - 4 * canvas.row;
				}
				updateStageText();
				break;
		}
	}

	/**
	 * Moves over pages of 2 rows by 4 columns, where index = page × 8 + row × 4 + column. A move
	 * past the last entry is refused, and left or right past the edge turns the page.
	 */
	private void handleAchievementList() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(4100)) {
					canvas.row--;
					if (canvas.row >= 0) {
						updateAchievementText();
						return;
					}
					canvas.row = 0;
				} else {
					if (InputHandler.pressKey(8448)) {
						if (canvas.row + 1 < 2
								&& canvas.page * 4 * 2 + (canvas.row + 1) * 4 + canvas.column < achievements.length) {
							canvas.row++;
							updateAchievementText();
							return;
						}
						break;
					}
					if (InputHandler.pressKey(16400)) {
						canvas.column--;
						if (canvas.column < 0) {
							canvas.column = 0;
							if (canvas.page > 0) {
								canvas.page--;
								canvas.row = 0;
								updateAchievementText();
								return;
							}
							break;
						}
						updateAchievementText();
						return;
					}
					if (InputHandler.pressKey(32832)) {
						if (canvas.column + 1 < 4) {
							if (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column + 1 < achievements.length) {
								canvas.column++;
								updateAchievementText();
								return;
							}
							break;
						}
						if ((canvas.page + 1) * 4 * 2 < achievements.length) {
							canvas.page++;
							canvas.column = 0;
							canvas.row = 0;
							updateAchievementText();
							return;
						}
						break;
					}
					if (!InputHandler.pressKey(131072) && !InputHandler.isTouchInRect(canvas.backButtonRect)) {
						break;
					}
				}
				// Reached by pressing up on the top row or by pressing back; both return focus to
				// the tab row.
				cursorOnList = true;
				break;
		}
	}

	private void updateAchievementText() {
		byte index = (byte) (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column);
		canvas.achievementText = describeAchievement(index);
		listScroll = canvas.height;
	}

	/**
	 * popupStep 0 lists canvas.pauseOptions. Step 1 is the leave confirmation, and step 2 is the
	 * same confirmation with an overlay that is ended on confirm.
	 */
	private void handlePauseMenu() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(4100)) {
					if (cursor > 0) {
						cursor--;
						cursor = (byte) ((cursor + canvas.pauseOptions.length) % canvas.pauseOptions.length);
						return;
					}
					cursor = 0;
					cursorOnList = true;
					return;
				}
				if (InputHandler.pressKey(8448)) {
					if (cursor >= 0) {
						cursor++;
						cursor = (byte) ((cursor + canvas.pauseOptions.length) % canvas.pauseOptions.length);
						return;
					}
					break;
				}
				if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
					if (cursor < 0) {
						cursor = 0;
						return;
					}
					selectPauseOption(canvas.pauseOptions[cursor]);
					return;
				}
				if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
					cursor = 0;
					cursorOnList = true;
					return;
				}
				// Touch rows are centred on x 120, are 8 × canvas.width wide and are stacked
				// pauseRowHeight apart from pauseListY. A first tap selects a row and a second tap
				// on it activates it.
				for (byte i = 0; i < canvas.pauseOptions.length; i++) {
					pauseOptionRect[0] = 120 - 4 * canvas.width;
					pauseOptionRect[1] = canvas.pauseListY + canvas.pauseRowHeight * i;
					pauseOptionRect[2] = 8 * canvas.width;
					pauseOptionRect[3] = canvas.height + 8;
					if (InputHandler.isTouchInRect(pauseOptionRect)) {
						if (cursor == i) {
							selectPauseOption(canvas.pauseOptions[cursor]);
							return;
						}
						cursor = i;
						return;
					}
				}
				return;
			case 1:
			case 2:
				if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
					if (popupStep == 2) {
						canvas.endOverlay();
					}
					popupStep = 0;
					// Confirming leaves through exitToMenu(0), which returns to the plain main
					// menu.
					exitToMenu((byte) 0);
					return;
				}
				if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
					popupStep = 0;
				}
				break;
		}
	}

	/**
	 * Option 0 resumes the screen the submenu came from, 1 and 2 open the info and help screens
	 * with a return here, and 3 asks whether to leave. Inside a stage past group 0, the question
	 * gets an overlay.
	 */
	private void selectPauseOption(byte option) {
		switch (option) {
			case 0:
				setState(pendingReturn);
				return;
			case 1:
				returnState = state;
				setState((byte) 8);
				return;
			case 2:
				returnState = state;
				setState((byte) 9);
				return;
			case 3:
				popupStep = 1;
				if (menuReturn == 11 && getStageGroup(selectedIndex) >= 1) {
					canvas.beginOverlay();
					popupStep = 2;
				}
				break;
		}
	}

	/**
	 * Same 2 × 4 paged grid as the achievement list, over collected. Index 9 is page 1, row 0,
	 * column 1.
	 */
	private void handleCollection() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(4100)) {
					canvas.row--;
					if (canvas.row >= 0) {
						updateCollectionText();
						return;
					}
					canvas.row = 0;
				} else {
					if (InputHandler.pressKey(8448)) {
						if (canvas.row + 1 < 2
								&& canvas.page * 4 * 2 + (canvas.row + 1) * 4 + canvas.column < collected.length) {
							canvas.row++;
							updateCollectionText();
							return;
						}
						break;
					}
					if (InputHandler.pressKey(16400)) {
						canvas.column--;
						if (canvas.column < 0) {
							canvas.column = 0;
							if (canvas.page > 0) {
								canvas.page--;
								canvas.row = 0;
								updateCollectionText();
								return;
							}
							break;
						}
						updateCollectionText();
						return;
					}
					if (InputHandler.pressKey(32832)) {
						if (canvas.column + 1 < 4) {
							if (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column + 1 < collected.length) {
								canvas.column++;
								updateCollectionText();
								return;
							}
							break;
						}
						if ((canvas.page + 1) * 4 * 2 < collected.length) {
							canvas.page++;
							canvas.column = 0;
							canvas.row = 0;
							updateCollectionText();
							return;
						}
						break;
					}
					if (!InputHandler.pressKey(131072) && !InputHandler.isTouchInRect(canvas.backButtonRect)) {
						break;
					}
				}
				cursorOnList = true;
				break;
		}
	}

	private void updateCollectionText() {
		byte index = (byte) (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column);
		canvas.collectionText = describeAchievement(index);
		// The text is the fish's name and description from fishInfo. Fish not yet collected get an
		// extra suffix.
		if (collected[index] <= 0) {
			canvas.collectionText = new StringBuffer().append(battle.fishInfo[collectionFish[index]][0])
					.append("\uff1a").append(battle.fishInfo[collectionFish[index]][1])
					.append("&( Ch\u01b0a c\u00f3 )").toString();
		} else {
			canvas.collectionText = new StringBuffer().append(battle.fishInfo[collectionFish[index]][0])
					.append("\uff1a").append(battle.fishInfo[collectionFish[index]][1]).toString();
		}
		listScroll = canvas.height;
	}

	/**
	 * popupStep 0 shows the equipped rod. Step 1 browses every rod through a window three wide,
	 * where canvas.rodCursor is the cursor's position inside that window.
	 */
	private void handleRodSelect() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect)
						|| InputHandler.isTouchInRect(canvas.rodSelectRect)
						|| InputHandler.isTouchInRect(new int[] { canvas.rodIconX, canvas.rodIconY, 43, 43 })) {
					popupStep = 1;
					cursor = 0;
					canvas.rodCursor = 0;
					// Preselect the best owned rod
					for (byte i = (byte) (ownedFlags.length - 1); i >= 0; i--) {
						if (ownedFlags[i] != 0) {
							cursor = i;
							canvas.rodCursor = cursor;
							// The window shows at most 3 rods, so the position inside it is capped
							// at 2.
							if (canvas.rodCursor > 2) {
								canvas.rodCursor = 2;
							}
							return;
						}
					}
					return;
				}
				if (InputHandler.pressKey(135172) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
					cursorOnList = true;
				}
				break;
			case 1:
				if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
					popupStep = 0;
					return;
				}
				if (InputHandler.pressKey(16400) || InputHandler.isTouchInRect(canvas.rodArrows[0])) {
					if (cursor > 0) {
						cursor--;
						if (canvas.rodCursor > 0) {
							canvas.rodCursor--;
						}
					}
					return;
				}
				if (InputHandler.pressKey(32832) || InputHandler.isTouchInRect(canvas.rodArrows[1])) {
					if (cursor < ownedFlags.length - 1) {
						cursor++;
						if (canvas.rodCursor < 2) {
							canvas.rodCursor++;
						}
					}
					return;
				}
				if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.rodSelectRect)
						|| InputHandler.isTouchInRect(canvas.selectButtonRect)) {
					equipSelectedRod();
					return;
				}
				if (InputHandler.isGestureDone() && InputHandler.touchY() >= canvas.rodListY - 10
						&& InputHandler.touchY() <= canvas.rodListY + 43 + 10
						&& InputHandler.touchX() >= canvas.rodListX - 10
						&& InputHandler.touchX() <= canvas.rodListX + canvas.rodListX + 129 + 2 * canvas.rodListGap
								+ 10) {
					// first is the rod in the leftmost slot, and each slot is 43 pixels plus
					// rodListGap. A tap on another rod moves the cursor; a tap on the current rod
					// equips it.
					int first = cursor - canvas.rodCursor;
					if (first < 0) {
						first = 0;
					}
					int last = ownedFlags.length;
					if (last - first > 3) {
						last = first + 3;
					}
					for (int i = first; i < last; i++) {
						if (i < ownedFlags.length) {
							rodSlotRect[0] = canvas.rodListX + (i - first) * (43 + canvas.rodListGap);
							rodSlotRect[1] = canvas.rodListY;
							rodSlotRect[2] = 43;
							rodSlotRect[3] = 43;
							if (InputHandler.isTouchInRect(rodSlotRect)) {
								if (i != cursor) {
									cursor = (byte) i;
									canvas.rodCursor = (byte) (i - first);
									return;
								}
								equipSelectedRod();
								return;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * The popup closes either way, but only an owned rod is equipped.
	 */
	private void equipSelectedRod() {
		popupStep = 0;
		if (ownedFlags[cursor] == 1) {
			currentRod = cursor;
			cursor = 0;
			canvas.rodCursor = 0;
			canvas.setRodImage(currentRod);
		}
	}

	private void scrollSubMenu() {
		canvas.updateMenuScroll();
	}

	/**
	 * Same 2 × 4 paged grid over the 24 stages.
	 */
	private void handleStageSelect() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(4100)) {
					canvas.row--;
					if (canvas.row >= 0) {
						updateStageText();
						return;
					}
					canvas.row = 0;
				} else {
					if (InputHandler.pressKey(8448)) {
						if (canvas.row + 1 < 2
								&& canvas.page * 4 * 2 + (canvas.row + 1) * 4 + canvas.column < slotLevels.length) {
							canvas.row++;
							updateStageText();
							return;
						}
						break;
					}
					if (InputHandler.pressKey(16400)) {
						canvas.column--;
						if (canvas.column < 0) {
							canvas.column = 0;
							if (canvas.page > 0) {
								canvas.page--;
								canvas.row = 0;
								updateStageText();
								return;
							}
							break;
						}
						updateStageText();
						return;
					}
					if (InputHandler.pressKey(32832)) {
						if (canvas.column + 1 < 4) {
							if (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column + 1 < slotLevels.length) {
								canvas.column++;
								updateStageText();
								return;
							}
							break;
						}
						if ((canvas.page + 1) * 4 * 2 < slotLevels.length) {
							canvas.page++;
							canvas.column = 0;
							canvas.row = 0;
							updateStageText();
							return;
						}
						break;
					}
					// Only an opened stage (level not 0) can be picked. It preselects the highest
					// available tier and opens the difficulty screen (state 12).
					if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						byte index = (byte) (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column);
						if (index >= 0 && index < slotLevels.length && slotLevels[index] != 0) {
							// Picking the highlighted new stage clears the highlight.
							if (index == hoverIndex) {
								hoverIndex = -1;
							}
							selectedIndex = index;
							tierIndex = maxTierOf(selectedIndex);
							returnState = state;
							canvas.difficultyPopup = 0;
							setState((byte) 12);
						}
						return;
					}
					if (!InputHandler.pressKey(131072) && !InputHandler.isTouchInRect(canvas.backButtonRect)) {
						break;
					}
				}
				cursorOnList = true;
				break;
		}
	}

	private void updateStageText() {
		byte index = (byte) (canvas.page * 4 * 2 + canvas.row * 4 + canvas.column);
		canvas.stageText = describeStage(index);
		listScroll = canvas.height;
	}

	/**
	 * Lists the stage name, preselected tier, required level and named rod, then the stage's boss
	 * fish and normal fish.
	 */
	private String describeStage(byte stage) {
		byte tier = maxTierOf(stage);
		// setupStage fills drops for this stage and replaces the current stage tables (drops,
		// rewardPairs, fishCount and the rest) as it does so.
		setupStage(stage, tier);
		String result = new StringBuffer().append(canvas.stageNames[stage]).append(". ")
				.append(canvas.difficultyLabels[tier]).append("|").append("N\u00ean").append(getRequiredLevel(stage))
				.append(".").append(rodNames[getRodForStage(stage)][0]).append(".|").append(".").toString();
		byte count = 0;
		if (drops != null && drops.length > 0 && drops[0].length > 0) {
			// Boss-kind fish are listed first, from last to first, then the normal fish in order.
			// Each name after the first is preceded by a separator.
			for (byte i = (byte) (drops[0].length - 1); i >= 0; i--) {
				if (Math.abs(drops[2][i]) == 2) {
					if (count != 0) {
						result = new StringBuffer().append(result).append("\uff0c").toString();
					}
					result = new StringBuffer().append(result).append(battle.fishInfo[drops[0][i]][0])
							.append("(Boss)").toString();
					count++;
				}
			}
			for (byte i = 0; i < drops[0].length; i++) {
				if (Math.abs(drops[2][i]) == 0) {
					if (count != 0) {
						result = new StringBuffer().append(result).append("\uff0c").toString();
					}
					result = new StringBuffer().append(result).append(battle.fishInfo[drops[0][i]][0]).toString();
					count++;
				}
			}
		}
		return result;
	}

	/**
	 * Tabs 3 and 10 scroll their text, and tab 8 times out its message popups.
	 */
	private void tickSubMenu() {
		if (!canvas.needsRedraw) {
			switch (currentChoices[listPos]) {
				case 3:
				case 10:
					scrollSubMenu();
					break;
				case 8:
					tickShopList();
					break;
			}
		}
	}

	/**
	 * Pages of 2 rows by 4. Row and column are derived from shopCursor: cursor 6 on page 0 is row
	 * 1, column 2.
	 */
	private void handleShop() {
		byte row = (byte) ((shopCursor - 8 * canvas.shopPage) / 4);
		byte column = (byte) (shopCursor - 8 * canvas.shopPage - row * 4);
		if (!canvas.needsRedraw) {
			// shopStep: 0 browse, 1 confirm, 2 bought, 3 not enough gold, 4 already owned, 5
			// bought and equipped.
			switch (shopStep) {
				case 0:
					if (InputHandler.pressKey(4100)) {
						if (row > 0) {
							shopCursor = (byte) (shopCursor - 4);
							updateShopText();
						}
						break;
					}
					if (InputHandler.pressKey(8448)) {
						if (row < 1 && shopCursor + 4 < shopRods.length) {
							shopCursor = (byte) (shopCursor + 4);
							updateShopText();
						}
						break;
					}
					if (InputHandler.pressKey(16400)) {
						if (column > 0) {
							shopCursor--;
							updateShopText();
						} else if (canvas.shopPage > 0) {
							shopCursor = (byte) ((canvas.shopPage - 1) * 4 * 2);
							updateShopText();
						}
						break;
					}
					if (InputHandler.pressKey(32832)) {
						if (column < 3) {
							if (shopCursor + 1 < shopRods.length) {
								shopCursor++;
								updateShopText();
							}
						} else if (8 * (canvas.shopPage + 1) < shopRods.length) {
							shopCursor = (byte) ((canvas.shopPage + 1) * 4 * 2);
							updateShopText();
						}
						break;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						shopCursor = 0;
						setState(returnState);
						break;
					}
					if (shopCursor >= 0 && shopCursor < shopRods.length
							&& (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect))) {
						openShopConfirm();
					}
					break;
				case 1:
					if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
						if (ownedFlags[shopRods[shopCursor]] != 0) {
							shopStep = 4;
							actionTicks = 0;
							return;
						}
						// Buying deducts the rod's price.
						if (gold >= rodStats[shopRods[shopCursor]][2]) {
							gold -= rodStats[shopRods[shopCursor]][2];
							if (gold < 0) {
								gold = 0;
							}
							ownedFlags[shopRods[shopCursor]] = 1;
							// A rod with a higher id than the equipped one is equipped at once and
							// the description is refreshed.
							if (currentRod < shopRods[shopCursor]) {
								shopStep = 5;
								currentRod = shopRods[shopCursor];
								canvas.setRodImage(currentRod);
								updateShopText();
							} else {
								shopStep = 2;
							}
							actionTicks = 0;
							return;
						}
						shopStep = 3;
						actionTicks = 0;
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
						shopStep = 0;
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Result popups close on any key after 5 ticks, or by themselves after 20.
					// When gold was short and the first purchase exists, the gold purchase (item
					// 1) opens next.
					if (actionTicks > 5 && (InputHandler.pressKey(-1) || InputHandler.isGestureDone())) {
						if (shopStep == 3 && buyCounts[0] != 0) {
							startPurchase((byte) 1, state, menuReturn);
						}
						shopStep = 0;
						actionTicks = 0;
					}
					if (shopStep != 0) {
						if (actionTicks < 20) {
							actionTicks++;
							return;
						}
						if (shopStep == 3 && buyCounts[0] != 0) {
							startPurchase((byte) 1, state, menuReturn);
						}
						shopStep = 0;
						actionTicks = 0;
					}
					break;
			}
		}
	}

	/**
	 * Locked entries show a fixed text, and unlocked ones show describeRod.
	 */
	private void updateShopText() {
		if (shopCursor >= 0 && shopCursor < shopRods.length) {
			if (shopUnlocked[shopCursor] <= 0) {
				canvas.shopText = "Ch\u01b0a m\u1edf!";
			} else {
				canvas.shopText = describeRod(shopRods[shopCursor]);
			}
		} else {
			canvas.shopText = "";
		}
		canvas.shopTextScroll = canvas.height;
	}

	private void openShopConfirm() {
		if (shopCursor >= 0 && shopCursor < shopRods.length && shopUnlocked[shopCursor] != 0) {
			shopStep = 1;
		}
	}

	/**
	 * difficultyPopup 0 picks a tier, wrapping around. Values 1 and 2 are the messages from
	 * confirmDifficulty and close like the shop popups.
	 */
	private void handleDifficulty() {
		if (!canvas.needsRedraw) {
			switch (canvas.difficultyPopup) {
				case 0:
					if (InputHandler.pressKey(16400) || InputHandler.isTouchInRect(canvas.difficultyArrows[0])) {
						tierIndex--;
						// Each tier change calls setupStage again, so the goals and rewards shown
						// match the chosen tier.
						tierIndex = (byte) ((tierIndex + canvas.difficultyLabels.length) % canvas.difficultyLabels.length);
						setupStage(selectedIndex, tierIndex);
						return;
					}
					if (InputHandler.pressKey(32832) || InputHandler.isTouchInRect(canvas.difficultyArrows[1])) {
						tierIndex++;
						tierIndex = (byte) ((tierIndex + canvas.difficultyLabels.length) % canvas.difficultyLabels.length);
						setupStage(selectedIndex, tierIndex);
						return;
					}
					if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						confirmDifficulty();
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						tierIndex = 0;
						setState(returnState);
						return;
					}
					// Tier buttons are 31 × 19 pixels, spaced 31 + difficultyGap apart from
					// difficultyX. Tapping the current tier does nothing.
					if (InputHandler.isGestureDone()) {
						for (byte i = 0; i < canvas.difficultyLabels.length; i++) {
							tierButtonRect[0] = canvas.difficultyX + i * (31 + canvas.difficultyGap);
							tierButtonRect[1] = canvas.difficultyY;
							tierButtonRect[2] = 31;
							tierButtonRect[3] = 19;
							if (InputHandler.isTouchInRect(tierButtonRect)) {
								if (i != tierIndex) {
									tierIndex = i;
									setupStage(selectedIndex, tierIndex);
								}
								return;
							}
						}
					}
					break;
				case 1:
				case 2:
					// The message shows until a key after 5 ticks or for 20 ticks at most.
					if (actionTicks > 5 && (InputHandler.pressKey(-1) || InputHandler.isGestureDone())) {
						canvas.difficultyPopup = 0;
						actionTicks = 0;
					}
					if (canvas.difficultyPopup != 0) {
						if (actionTicks < 20) {
							actionTicks++;
							return;
						}
						canvas.difficultyPopup = 0;
						actionTicks = 0;
					}
					break;
			}
		}
	}

	/**
	 * Checks the tier is open, then that stats[0] meets getRequiredLevel.
	 */
	private void confirmDifficulty() {
		if (isTierPlayable(selectedIndex, tierIndex)) {
			if (getRequiredLevel(selectedIndex) <= stats[0]) {
				// Once stage 1 has been opened, item 0 must be bought before any stage can start.
				if (buyCounts[0] == 0 && slotLevels[1] >= 1) {
					startPurchase((byte) 0, state, menuReturn);
					return;
				}
				nextAction = 1;
				setState((byte) 3);
				return;
			}
			canvas.difficultyPopup = 2;
			actionTicks = 0;
			return;
		}
		canvas.difficultyPopup = 1;
		actionTicks = 0;
	}

	/**
	 * Builds the stage tables: drops[0] fish ids, [1] values, [2] kind (0 normal, -1 and 1
	 * special, 2 boss), [3] spawn weights. It also sets targets, the boss list, fishCount and the
	 * clear reward.
	 */
	private void setupStage(byte stage, byte tier) {
		rewardPairs = new int[0];
		rewardCounts = new int[0];
		dropFlags = new byte[3][0];
		drops = new int[4][];
		for (byte i = 0; i < drops.length; i++) {
			drops[i] = new int[0];
		}
		byte group = getStageGroup(stage);
		boolean bossStage = false;
		// Group 6 holds only stage 23. It uses fixed fish lists per tier instead of stageFish.
		if (group == 6) {
			bossStage = true;
		}
		if (bossStage) {
			bossValue = 100;
			switch (tier) {
				case 0:
					drops[0] = new int[] { 2, 53, 56, 73, 74, 63, 67 };
					fishCount = 20;
					break;
				case 1:
					drops[0] = new int[] { 5, 47, 62, 73, 74, 64, 67 };
					fishCount = 20;
					break;
				case 2:
					drops[0] = new int[] { 20, 50, 59, 74, 74, 69, 67 };
					fishCount = 20;
					break;
			}
			// All three tiers share these values, kinds and weights.
			drops[1] = new int[] { 1, 2, 3, 8, 12, 20, bossValue };
			drops[2] = new int[] { 0, 0, 0, -1, 1, 2, 2 };
			drops[3] = new int[] { 500, 415, 50, 20, 10, 5, 1000 };
		} else {
			bossValue = 20;
			// Each stage has 9 columns: 0 to 5 normal fish with values 1 to 6, 6 a kind -1 fish
			// (value 8), 7 a kind 1 fish (value 12), and 8 a boss, or -1 when the stage has none.
			byte[][] stageFish = { { 16, 49, 43, 47, 10, 16, 70, 70, -1 }, { 51, 55, 6, 50, 52, 56, 70, 70, 69 },
					{ 60, 21, 45, 23, 46, 53, 70, 70, 63 }, { 48, 30, 42, 53, 45, 2, 70, 71, -1 },
					{ 42, 13, 12, 59, 52, 32, 70, 71, -1 }, { 48, 52, 15, 32, 52, 29, 70, 71, -1 },
					{ 42, 9, 18, 29, 52, 5, 70, 71, -1 }, { 45, 40, 16, 5, 55, 2, 70, 71, 64 },
					{ 0, 34, 21, 2, 55, 23, 71, 72, -1 }, { 36, 37, 24, 23, 55, 20, 71, 72, -1 },
					{ 9, 28, 27, 20, 55, 14, 71, 72, -1 }, { 18, 25, 30, 14, 55, 11, 71, 72, -1 },
					{ 24, 22, 28, 11, 46, 26, 71, 72, 65 }, { 39, 15, 33, 26, 46, 8, 72, 73, -1 },
					{ 33, 31, 36, 8, 46, 41, 72, 73, -1 }, { 21, 7, 39, 41, 46, 35, 72, 73, -1 },
					{ 39, 10, 12, 35, 46, 38, 72, 73, -1 }, { 4, 12, 40, 38, 49, 44, 72, 73, 68 },
					{ 1, 6, 7, 44, 49, 17, 72, 73, -1 }, { 30, 13, 16, 17, 49, 35, 72, 73, -1 },
					{ 12, 19, 28, 34, 49, 32, 72, 73, -1 }, { 3, 6, 34, 31, 47, 62, 72, 73, 66 },
					{ 0, 7, 13, 62, 47, 44, 73, 74, 69 }, { 27, 7, 13, 44, 47, 59, 73, 74, 68 } };
			byte[] fishValues = { 1, 2, 3, 4, 5, 6, 8, 12, bossValue };
			short[] weights = new short[0];
			// A zero weight drops the column. Tier 0 leaves out columns 2 and 3, tier 1 leaves out
			// column 3, and tier 2 keeps all.
			short[][] tierWeights = { { 465, 450, 0, 0, 50, 20, 10, 5, 1000 },
					{ 300, 310, 305, 0, 50, 20, 10, 5, 1000 },
					{ 180, 245, 240, 250, 50, 20, 10, 5, 1000 } };
			// dropFlags[1] and [2] hold the fish of columns 2 and 3; [0] stays empty.
			for (byte i = 0; i < dropFlags.length; i++) {
				if (i == 1) {
					dropFlags[i] = new byte[] { stageFish[stage][2] };
				} else if (i == 2) {
					dropFlags[i] = new byte[] { stageFish[stage][3] };
				}
			}
			switch (tier) {
				case 0:
					weights = tierWeights[tier];
					fishCount = 10;
					break;
				case 1:
					weights = tierWeights[tier];
					fishCount = 15;
					break;
				case 2:
					weights = tierWeights[tier];
					fishCount = 20;
					break;
			}
			// Until the first purchase, this one weight row is used for every tier.
			if (buyCounts[0] == 0) {
				weights = new short[] { 80, 300, 200, 235, 100, 70, 10, 5, 1000 };
			}
			// Only columns with a weight and a real fish (id >= 0) are appended, so the four drops
			// arrays stay the same length.
			for (byte i = 0; i < weights.length; i++) {
				if (weights[i] > 0 && stageFish[stage][i] >= 0) {
					drops[0] = ImageLoader.append(stageFish[stage][i], drops[0]);
					drops[1] = ImageLoader.append(fishValues[i], drops[1]);
					// Columns 6..8 hold the special, rare and boss fish
					int kind = 0;
					if (i >= 6) {
						if (i == 6) {
							kind = -1;
						} else if (i == 7) {
							kind = 1;
						} else {
							kind = 2;
						}
					}
					drops[2] = ImageLoader.append(kind, drops[2]);
					drops[3] = ImageLoader.append(weights[i], drops[3]);
				}
			}
		}
		// The normal-stage target is the fish of value tier + 2: value 2 on tier 0, 3 on tier 1, 4
		// on tier 2.
		if (!bossStage) {
			for (byte i = 0; i < drops[1].length; i++) {
				switch (tier) {
					case 0:
						if (drops[1][i] == 2) {
							rewardPairs = ImageLoader.append(drops[0][i], rewardPairs);
							rewardPairs = ImageLoader.append(targetCount(stage, tier), rewardPairs);
						}
						break;
					case 1:
						if (drops[1][i] == 3) {
							rewardPairs = ImageLoader.append(drops[0][i], rewardPairs);
							rewardPairs = ImageLoader.append(targetCount(stage, tier), rewardPairs);
						}
						break;
					case 2:
						if (drops[1][i] == 4) {
							rewardPairs = ImageLoader.append(drops[0][i], rewardPairs);
							rewardPairs = ImageLoader.append(targetCount(stage, tier), rewardPairs);
						}
						break;
				}
			}
		}
		bossActive = false;
		bossEnraged = false;
		boolean hasBoss = false;
		bossIds = new byte[0];
		for (byte i = 0; i < drops[2].length; i++) {
			if (Math.abs(drops[2][i]) == 2) {
				hasBoss = true;
				break;
			}
		}
		// Stage 23 also targets fish drops[0][1], needing 333, 666 or 999 by tier.
		if (hasBoss) {
			if (bossStage) {
				switch (tier) {
					case 0:
						rewardPairs = ImageLoader.append(drops[0][1], rewardPairs);
						rewardPairs = ImageLoader.append(333, rewardPairs);
						break;
					case 1:
						rewardPairs = ImageLoader.append(drops[0][1], rewardPairs);
						rewardPairs = ImageLoader.append(666, rewardPairs);
						break;
					case 2:
						rewardPairs = ImageLoader.append(drops[0][1], rewardPairs);
						rewardPairs = ImageLoader.append(999, rewardPairs);
						break;
				}
			}
			bossTimer = 150;
			bossActive = true;
			bossEnraged = false;
			// The last boss-kind fish in the table becomes a target of 1 and the only entry in
			// bossIds.
			for (byte i = (byte) (drops[2].length - 1); i >= 0; i--) {
				if (Math.abs(drops[2][i]) == 2) {
					rewardPairs = ImageLoader.append(drops[0][i], rewardPairs);
					rewardPairs = ImageLoader.append(1, rewardPairs);
					bossIds = ImageLoader.append((byte) drops[0][i], bossIds);
					break;
				}
			}
		}
		clearGold = 0;
		clearExp = 0;
		// Clear reward = the reward for each target's value times max(1, target / 2). Stage 0
		// tier 0 with a target of 15 and value 2: (1 + 2) gold * 7 = 21 gold.
		if (rewardPairs.length > 0) {
			rewardCounts = new int[rewardPairs.length];
			for (byte i = 0; i < rewardPairs.length; i += 2) {
				rewardCounts[i] = rewardPairs[i];
				rewardCounts[i + 1] = 0;
				int value = getFishValue((byte) rewardPairs[i]);
				int count = rewardPairs[i + 1] / 2;
				if (count <= 0) {
					count = 1;
				}
				clearGold += goldReward(stage, value) * count;
				// Experience uses the same multiplier: stage 0, value 2, level 1 and target 15
				// gives 10 × 7 = 70.
				clearExp += expReward(stage, value, stats[0]) * count;
			}
		}
	}

	/**
	 * Without the first purchase, stages 0 and 1 need only 5 and 6. Otherwise the tier bases 15,
	 * 25 and 40 grow by 3, 5 and 8 per group, so group 2 tier 1 needs 25 + 10 = 35.
	 */
	private int targetCount(byte stage, byte tier) {
		if (buyCounts[0] == 0) {
			if (stage == 0) {
				return 5;
			}
			if (stage == 1) {
				return 6;
			}
		}
		switch (tier) {
			case 0:
				return 15 + getStageGroup(stage) * 3;
			case 1:
				return 25 + getStageGroup(stage) * 5;
			case 2:
				return 40 + getStageGroup(stage) * 8;
			default:
				return 1;
		}
	}

	/**
	 * Returns -1 for an index outside every range.
	 */
	public final byte getStageGroup(byte stage) {
		for (byte i = 0; i < stageGroups.length; i++) {
			if (stage >= stageGroups[i][0] && stage <= stageGroups[i][1]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position of the stage inside its group, for example 9 - 8 = 1 for stage 9.
	 */
	private byte getStageOffset(byte stage) {
		for (byte i = 0; i < stageGroups.length; i++) {
			if (stage >= stageGroups[i][0] && stage <= stageGroups[i][1]) {
				return (byte) (stage - stageGroups[i][0]);
			}
		}
		return -1;
	}

	/**
	 * (group - 1) × 10, at least 1. Groups 0 and 1 need level 1, group 3 needs 20 and stage 23
	 * (group 6) needs 50.
	 */
	public final int getRequiredLevel(byte stage) {
		int level = (getStageGroup(stage) - 1) * 10;
		if (level <= 0) {
			level = 1;
		}
		return level;
	}

	public final byte getRodForStage(byte stage) {
		return stageRods[stage];
	}

	/**
	 * Looks up the value in the current drops table and returns 1 when the fish is not there.
	 */
	private int getFishValue(byte fish) {
		if (drops != null && drops.length > 0) {
			for (byte i = 0; i < drops[0].length; i++) {
				if (drops[0][i] == fish) {
					return drops[1][i];
				}
			}
		}
		return 1;
	}

	/**
	 * Rank = group × 4 + offset + 1, so stage 9 (group 2, offset 1) has rank 10. Stage 23 is fixed
	 * at 30.
	 */
	private int getStageRank(byte stage) {
		byte group = getStageGroup(stage);
		if (group == 6) {
			return 30;
		}
		return group * 4 + getStageOffset(stage) + 1;
	}

	/**
	 * Boss hits weigh rank more and value less. Stage 9 with value 6 gives 9 × 30 + 12 = 282 for a
	 * boss and 9 × 10 + 30 = 120 otherwise.
	 */
	public final int calcScore(byte stage, int value, boolean boss) {
		if (boss) {
			return (getStageRank(stage) - 1) * 30 + value * 2;
		}
		return (getStageRank(stage) - 1) * 10 + value * 5;
	}

	/**
	 * Rank plus value, doubled while the gold boost is on. Stage 9 with value 3 gives 13, or 26
	 * boosted.
	 */
	public final int goldReward(byte stage, int value) {
		int amount = getStageRank(stage) + value;
		if (goldBoost > 0) {
			amount *= 2 * goldBoost;
		}
		return amount;
	}

	/**
	 * (rank - 1) × 500 + value × 10. Grade 1 doubles it and grade 2 quadruples it.
	 */
	public final int calcBonus(byte stage, int value, byte grade) {
		int amount = (getStageRank(stage) - 1) * 500 + value * 10;
		if (grade == 1) {
			amount *= 2;
		} else if (grade == 2) {
			amount *= 4;
		}
		return amount;
	}

	/**
	 * Base (rank - 1) × 10 + value × 5, reduced by 1% per level the player stands above 1.5 × rank
	 * when that gap exceeds 5. Stage 9, value 4, level 30: base 110, gap 15, 110 - 16 = 94. Item 6
	 * triples the result and the experience boost doubles it.
	 */
	public final int expReward(byte stage, int value, int level) {
		int amount = (getStageRank(stage) - 1) * 10 + value * 5;
		// Players far above the stage rank earn less
		int over = level - getStageRank(stage) * 3 / 2;
		if (over > 5) {
			amount -= amount * over / 100;
		}
		if (amount < 0) {
			amount = 0;
		}
		if (buyCounts[6] != 0) {
			amount *= 3;
		}
		if (expBoost > 0) {
			amount *= 2 * expBoost;
		}
		return amount;
	}

	/**
	 * Catch-result gold. applyCatchReward passes the fish level as value, so stage 9 with a
	 * level-4 fish gives 90 + 20 = 110.
	 */
	private int fishGold(byte stage, int value) {
		int amount = (getStageRank(stage) - 1) * 10 + value * 5;
		if (goldBoost > 0) {
			amount *= 2 * goldBoost;
		}
		return amount;
	}

	/**
	 * Catch-result experience is ten times the same base, with the same item-6 and boost
	 * multipliers as expReward.
	 */
	private int fishExp(byte stage, int value) {
		int amount = ((getStageRank(stage) - 1) * 10 + value * 5) * 10;
		if (buyCounts[6] != 0) {
			amount *= 3;
		}
		if (expBoost > 0) {
			amount *= 2 * expBoost;
		}
		return amount;
	}

	/**
	 * Each stat is shown with its difference from the equipped rod. The equipped rod is clamped
	 * into the table first, so a bad currentRod cannot index past it.
	 */
	private String describeRod(byte rod) {
		String text = "";
		byte current = currentRod;
		if (current < 0) {
			current = 0;
		} else if (current >= rodNames.length) {
			current = (byte) (rodNames.length - 1);
		}
		if (rod >= 0 && rod < rodNames.length) {
			text = new StringBuffer().append(rodNames[rod][0]).append("\uff0c").append("Lv").append(getRodLevel(rod))
					.append("&").append(formatDiff(getRodLevel(rod), getRodLevel(current))).append("#,")
					.append("T\u1ea3i: ").append(getRodLoad(rod)).append("&")
					.append(formatDiff(getRodLoad(rod), getRodLoad(current))).append("#,")
					.append("T\u1ed1c \u0111\u1ed9:").append(getRodSpeed(rod))
					.append("&").append(formatDiff(getRodSpeed(rod), getRodSpeed(current))).append("#,")
					.append("C\u00f4ng:").append(getRodPower(rod)).append("&")
					.append(formatDiff(getRodPower(rod), getRodPower(current))).append("#,")
					.append("Gi\u00e1:").append(getRodPrice(rod)).append("\u3002").toString();
		}
		return text;
	}

	/**
	 * Writes an explicit + for zero or positive differences: (5, 3) gives (+2) and (3, 5) gives
	 * (-2).
	 */
	private static String formatDiff(int value, int current) {
		if (value >= current) {
			return new StringBuffer().append("(+").append(value - current).append(")").toString();
		}
		return new StringBuffer().append("(").append(value - current).append(")").toString();
	}

	public final int getRodColor(byte rod) {
		return rodStats[rod][6];
	}

	public final byte getRodTier(byte rod) {
		return (byte) rodStats[rod][5];
	}

	private int getRodLevel(byte rod) {
		return rodStats[rod][0];
	}

	public final int getRodLoad(byte rod) {
		return rodStats[rod][1];
	}

	private int getRodPrice(byte rod) {
		return rodStats[rod][2];
	}

	public final int getRodSpeed(byte rod) {
		return rodStats[rod][3];
	}

	public final int getRodPower(byte rod) {
		return rodStats[rod][4];
	}

	/**
	 * (level - 1) × 5 / 10 + 120 + bonus stamina. Level 21 with no bonus gives 130.
	 */
	public final int maxStamina(int level) {
		return (level - 1) * 5 / 10 + 120 + stats[2];
	}

	/**
	 * level² × 50 + level × 100, so level 10 needs 6000.
	 */
	public static int expForLevel(int level) {
		return level * level * 50 + level * 100;
	}

	/**
	 * Power spent by an unscripted skill-1 cast, and the amount set by bonus 3 and tutorial 7.
	 */
	public static int chargeCost() {
		return 1000;
	}

	/**
	 * Fish ids sit at the even positions of rewardPairs, so only those are compared.
	 */
	public final boolean isTargetFish(byte fish) {
		if (rewardPairs != null && rewardPairs.length > 0) {
			for (byte i = 0; i < rewardPairs.length; i += 2) {
				if (rewardPairs[i] == fish) {
					return true;
				}
			}
		}
		return false;
	}

	public final byte indexOfCollection(byte fish) {
		if (collectionFish != null) {
			for (byte i = 0; i < collectionFish.length; i++) {
				if (collectionFish[i] >= 0 && collectionFish[i] == fish) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * With a save, the menu opens on tab 1 at index 1, the entry only that tab has.
	 */
	private void resetMenuCursor() {
		if (hasSave != 0) {
			menuIndex = 1;
			menuTab = 1;
			return;
		}
		menuIndex = 0;
		menuTab = 0;
	}

	/**
	 * Opens the 23-record store. When the open returns 1, every record from 1 to 22 except 3 is
	 * written from the current fields.
	 */
	private void openSave() {
		if (ImageLoader.openStore("DYDR2_TX_N7370_S_2", 23) == 1) {
			ImageLoader.writeByte(hasSave, 1);
			ImageLoader.writeBytes(slotLevels, 2);
			ImageLoader.writeBytes(ownedFlags, 4);
			ImageLoader.writeByte(currentRod, 5);
			ImageLoader.writeBytes(shopUnlocked, 6);
			ImageLoader.writeBytes(achievements, 7);
			ImageLoader.writeBytes(eventDone, 8);
			ImageLoader.writeBytes(collected, 9);
			ImageLoader.writeBytes(tutorialDone, 10);
			ImageLoader.writeInts(stats, 11, stats.length);
			ImageLoader.writeInts(skillInfo, 12, skillInfo.length);
			ImageLoader.writeInt(gold, 13);
			ImageLoader.writeInt(fishCaught, 14);
			ImageLoader.writeInt(bossCaught, 15);
			ImageLoader.writeByte(newRodsNotice, 16);
			ImageLoader.writeInt(chargeLevel, 17);
			ImageLoader.writeInt(chargeTicks, 18);
			ImageLoader.writeBytes(buyCounts, 19);
			ImageLoader.writeBytes(buyPrevCounts, 20);
			ImageLoader.writeByte(revives, 21);
			ImageLoader.writeInt(shopSpent, 22);
		}
	}

	/**
	 * Writes the full profile and marks a save as present. The record numbers here must match
	 * loadGame.
	 */
	private void saveGame() {
		openSave();
		hasSave = 1;
		ImageLoader.writeByte(hasSave, 1);
		ImageLoader.writeBytes(slotLevels, 2);
		ImageLoader.writeBytes(ownedFlags, 4);
		ImageLoader.writeByte(currentRod, 5);
		ImageLoader.writeBytes(shopUnlocked, 6);
		ImageLoader.writeBytes(achievements, 7);
		ImageLoader.writeBytes(eventDone, 8);
		ImageLoader.writeBytes(collected, 9);
		ImageLoader.writeBytes(tutorialDone, 10);
		ImageLoader.writeInts(stats, 11, stats.length);
		ImageLoader.writeInts(skillInfo, 12, skillInfo.length);
		ImageLoader.writeInt(gold, 13);
		ImageLoader.writeInt(fishCaught, 14);
		ImageLoader.writeInt(bossCaught, 15);
		ImageLoader.writeByte(newRodsNotice, 16);
		ImageLoader.writeInt(chargeLevel, 17);
		ImageLoader.writeInt(chargeTicks, 18);
		ImageLoader.writeBytes(buyCounts, 19);
		ImageLoader.writeBytes(buyPrevCounts, 20);
		ImageLoader.writeByte(revives, 21);
		ImageLoader.writeInt(shopSpent, 22);
		ImageLoader.closeStore();
	}

	/**
	 * Record 1 says whether a profile exists. The arrays are replaced by what was read, so their
	 * lengths come from the store.
	 */
	private void loadGame() {
		openSave();
		hasSave = ImageLoader.readByte(1);
		if (hasSave != 0) {
			slotLevels = ImageLoader.readBytes(2);
			ownedFlags = ImageLoader.readBytes(4);
			currentRod = ImageLoader.readByte(5);
			shopUnlocked = ImageLoader.readBytes(6);
			achievements = ImageLoader.readBytes(7);
			eventDone = ImageLoader.readBytes(8);
			collected = ImageLoader.readBytes(9);
			tutorialDone = ImageLoader.readBytes(10);
			stats = ImageLoader.readInts(11, stats.length);
			skillInfo = ImageLoader.readInts(12, skillInfo.length);
			gold = ImageLoader.readInt(13);
			fishCaught = ImageLoader.readInt(14);
			bossCaught = ImageLoader.readInt(15);
			newRodsNotice = ImageLoader.readByte(16);
			chargeLevel = ImageLoader.readInt(17);
			chargeTicks = ImageLoader.readInt(18);
		}
		// Purchases are kept even without a saved game
		buyCounts = ImageLoader.readBytes(19);
		buyPrevCounts = ImageLoader.readBytes(20);
		revives = ImageLoader.readByte(21);
		shopSpent = ImageLoader.readInt(22);
		ImageLoader.closeStore();
	}

	/**
	 * Unearned fish-count achievements (kind 0) show how many fish remain, threshold - fishCaught.
	 * Rewards are listed as gold, experience, stamina, and hasMoreRewards decides which separator
	 * follows each one.
	 */
	private String describeAchievement(byte index) {
		String text = "";
		if (index < achievementNames.length) {
			text = achievementNames[index][1];
			if (achievements[index] == 0 && achievementRules[index][0][0] == 0) {
				text = new StringBuffer().append(text).append("&(C\u00f2n k\u00e9m")
						.append(achievementRules[index][0][1] - fishCaught).append(" tin)#").toString();
			}
			if (achievementRules[index].length > 1) {
				boolean header = false;
				for (byte i = 0; i < achievementRules[index][1].length; i++) {
					if (achievementRules[index][1][i] > 0) {
						if (!header) {
							text = new StringBuffer().append(text).append("|Th\u01b0\u1edfng:").toString();
							header = true;
						}
						if (i == 0) {
							String line = new StringBuffer().append(text).append("V\u00e0ng +")
									.append(achievementRules[index][1][i]).toString();
							if (hasMoreRewards(index, i)) {
								text = new StringBuffer().append(line).append("\uff0c").toString();
							} else {
								text = new StringBuffer().append(line).append("\u3002").toString();
							}
						} else if (i == 1) {
							String line = new StringBuffer().append(text).append("EXP +")
									.append(achievementRules[index][1][i]).toString();
							if (hasMoreRewards(index, i)) {
								text = new StringBuffer().append(line).append("\uff0c").toString();
							} else {
								text = new StringBuffer().append(line).append("\u3002").toString();
							}
						} else if (i == 2) {
							text = new StringBuffer().append(text).append("S\u1ee9c +")
									.append(achievementRules[index][1][i]).append("\u3002").toString();
						}
					}
				}
			}
		}
		return text;
	}

	private boolean hasMoreRewards(byte index, byte from) {
		for (byte i = (byte) (from + 1); i < achievementRules[index][1].length; i++) {
			if (achievementRules[index][1][i] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grants at most one achievement per call, the lowest index that is met, so several pending
	 * ones appear on successive ticks.
	 */
	private boolean checkAchievements(byte context) {
		for (byte i = 0; i < achievements.length; i++) {
			if (achievements[i] == 0 && isAchievementMet(i, context)) {
				achievements[i] = 1;
				grantAchievement(i, context);
				canvas.showAchievement(i);
				return true;
			}
		}
		return false;
	}

	private boolean isAchievementMet(byte index, byte context) {
		// Kinds: 0 fish caught, 1 gold, 2 any unlocked shop rod owned, 3 every shop rod owned, 4 a
		// given stage cleared, 5-7 every stage but the last at level 2/3/4, 8 any fish collected,
		// 9 all collected, 10 last stage opened, 11 rod 10 owned, 12 boss catches, 13
		// instantBossKill in stage context, 14 last stage at level 4.
		switch (achievementRules[index][0][0]) {
			case 0:
				if (fishCaught >= achievementRules[index][0][1]) {
					return true;
				}
				break;
			case 1:
				if (gold >= achievementRules[index][0][1]) {
					return true;
				}
				break;
			case 2:
				for (byte i = 0; i < shopRods.length; i++) {
					if (ownedFlags[shopRods[i]] == 1 && shopUnlocked[i] == 1) {
						return true;
					}
				}
				break;
			case 3:
				for (byte i = 0; i < shopRods.length; i++) {
					if (ownedFlags[shopRods[i]] == 0) {
						return false;
					}
				}
				return true;
			case 4:
				if (slotLevels[achievementRules[index][0][1]] >= 2) {
					return true;
				}
				break;
			case 5:
				for (byte i = 0; i < slotLevels.length - 1; i++) {
					if (slotLevels[i] < 2) {
						return false;
					}
				}
				return true;
			case 6:
				for (byte i = 0; i < slotLevels.length - 1; i++) {
					if (slotLevels[i] < 3) {
						return false;
					}
				}
				return true;
			case 7:
				for (byte i = 0; i < slotLevels.length - 1; i++) {
					if (slotLevels[i] < 4) {
						return false;
					}
				}
				return true;
			case 8:
				for (byte i = 0; i < collected.length; i++) {
					if (collected[i] == 1) {
						return true;
					}
				}
				break;
			case 9:
				for (byte i = 0; i < collected.length; i++) {
					if (collected[i] == 0) {
						return false;
					}
				}
				return true;
			case 10:
				if (slotLevels[slotLevels.length - 1] >= 1) {
					return true;
				}
				break;
			case 11:
				if (ownedFlags[10] == 1) {
					return true;
				}
				break;
			case 12:
				if (bossCaught >= achievementRules[index][0][1]) {
					return true;
				}
				break;
			case 13:
				if (context == 1 && instantBossKill) {
					return true;
				}
				break;
			case 14:
				if (slotLevels[slotLevels.length - 1] >= 4) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Gold is capped at 9,999,999. In stage context (1), the live player also gets the experience
	 * and a recomputed max stamina.
	 */
	private void grantAchievement(byte index, byte context) {
		for (byte i = 0; i < achievementRules[index][1].length; i++) {
			int value = achievementRules[index][1][i];
			if (value > 0) {
				if (i == 0) {
					gold += value;
					if (gold > 9999999) {
						gold = 9999999;
					}
				} else if (i == 1) {
					stats[1] += value;
					// Saved experience is capped at the level-99 amount once level 99 is reached.
					if (stats[0] >= 99 && stats[1] >= expForLevel(99)) {
						stats[1] = expForLevel(99);
					}
					if (context == 1) {
						battle.player.exp += value;
					}
				} else if (i == 2) {
					stats[2] += value;
					if (context == 1) {
						battle.player.maxStamina = maxStamina(battle.player.level);
					}
				}
			}
		}
	}

	/**
	 * A revive sets the timer to 100 ticks per revive in this stage, so the second revive gives
	 * 200. Bonus 4 adds 100. While the timer is positive, the hook uses rod 10's stats.
	 */
	private void startPowerUp(boolean fromRevive) {
		if (fromRevive) {
			reviveCount++;
			powerUpTimer = reviveCount * 100;
		} else {
			powerUpTimer += 100L;
		}
		if (powerUpTimer > 0L && battle != null && battle.player != null) {
			battle.player.poweredUp = true;
			applyRodStats((byte) 10);
		}
	}

	/**
	 * Counts down one tick per call. At zero, it restores the stats of the player's own rod.
	 */
	private void updatePowerUp() {
		if (battle != null && battle.player != null && battle.player.poweredUp) {
			if (powerUpTimer > 0L) {
				powerUpTimer -= 1L;
				return;
			}
			powerUpTimer = 0L;
			battle.player.poweredUp = false;
			applyRodStats(battle.player.rodId);
			return;
		}
		powerUpTimer = 0L;
	}

	/**
	 * Per-stage boosts are cleared whenever the loader starts any task.
	 */
	private void resetBonuses() {
		dropQueue = new byte[0];
		reviveCount = 0;
		powerUpTimer = 0L;
		goldBoost = 0;
		expBoost = 0;
		luckBoost = 0;
		fishMode = 0;
	}

	/**
	 * dropQueue holds [type, level] pairs. Only the first pair with a nonzero type is shown, and
	 * both of its bytes are removed.
	 */
	private void processDropQueue(byte stage) {
		if (dropQueue != null) {
			for (byte i = 0; i < dropQueue.length; i += 2) {
				if (dropQueue[i] != 0) {
					showCatchResult(stage, dropQueue[i], dropQueue[i + 1]);
					dropQueue = ImageLoader.removeAt(i, dropQueue);
					dropQueue = ImageLoader.removeAt(i, dropQueue);
					return;
				}
			}
		}
	}

	public final void addDrop(byte type, byte level) {
		if (dropQueue == null) {
			dropQueue = new byte[0];
		}
		dropQueue = ImageLoader.append(type, dropQueue);
		dropQueue = ImageLoader.append(level, dropQueue);
	}

	/**
	 * Resets the result screen, pays the reward at once, then switches to state 15, which returns
	 * to the stage.
	 */
	private void showCatchResult(byte stage, byte type, byte level) {
		catchGold = 0;
		catchExp = 0;
		bonusId = -1;
		bonusApplied = false;
		hasBonus = false;
		resultPage = 0;
		resultTimer = 0;
		canvas.resultScroll = canvas.height;
		applyCatchReward(stage, type, level);
		canvas.resetResultAnim();
		setState((byte) 15);
	}

	/**
	 * The fish level is used as the reward value. Experience goes to the player and also toward
	 * skill casts through addExp.
	 */
	private void applyCatchReward(byte stage, byte type, byte level) {
		catchGold = fishGold(stage, level);
		if (catchGold < 0) {
			catchGold = 0;
		}
		catchExp = fishExp(stage, level);
		if (catchExp < 0) {
			catchExp = 0;
		}
		gold += catchGold;
		if (gold > 9999999) {
			gold = 9999999;
		}
		if (battle != null && battle.player != null) {
			battle.player.exp += catchExp;
			addExp(catchExp, battle.player.level);
		}
		// Only type 1 (golden) catches roll a bonus, and hasBonus adds the second result page.
		if (type == 1) {
			bonusId = rollBonus(stage);
			if (bonusId != -1) {
				bonusApplied = applyBonus(bonusId);
			} else {
				bonusApplied = false;
			}
			hasBonus = true;
		}
	}

	/**
	 * The chance is (group + 1) × 10, doubled by the luck boost, and is compared with pick(200).
	 * Group 2 gives 30. On a hit, pick(100) is checked against the running weight sums 1, 3, 6,
	 * 11, 20, 45, 70, 100, so a roll of 7 gives bonus 3.
	 */
	private byte rollBonus(byte stage) {
		byte group = (byte) (getStageGroup(stage) + 1);
		if (group <= 0) {
			group = 1;
		}
		int chance = group * 10;
		if (luckBoost > 0) {
			chance *= 2 * luckBoost;
		}
		if (ImageLoader.pick(200) < chance) {
			int total = 0;
			for (byte i = 0; i < bonusWeights.length; i++) {
				total += bonusWeights[i];
			}
			int roll = ImageLoader.pick(total);
			int sum = 0;
			for (byte i = 0; i < bonusWeights.length; i++) {
				sum += bonusWeights[i];
				if (roll < sum) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Returns whether the bonus took effect, and the result screen shows that through
	 * bonusApplied. Bonuses 0 to 3 need levels 80, 70, 60 and 50.
	 */
	private boolean applyBonus(byte bonus) {
		int level;
		if (battle != null && battle.player != null) {
			level = battle.player.level;
		} else {
			level = stats[0];
		}
		boolean granted;
		if (bonus >= 0 && bonus < bonusMinLevel.length) {
			if (bonusMinLevel[bonus] >= 0) {
				granted = level >= bonusMinLevel[bonus];
			} else {
				granted = true;
			}
		} else {
			granted = false;
		}
		if (granted) {
			// Effects: 0 equips rod 10, 1 adds a revive, 2 a skill cast, 3 full power, 4 a
			// power-up, and 5 to 7 switch on the experience, gold and luck boosts.
			switch (bonus) {
				case 0:
					ownedFlags[10] = 1;
					currentRod = 10;
					canvas.setRodImage(currentRod);
					applyRodStats(currentRod);
					if (battle.player != null) {
						battle.player.rodId = currentRod;
					}
					break;
				case 1:
					revives++;
					if (revives > 99) {
						revives = 99;
					}
					break;
				case 2:
					skillInfo[0]++;
					if (skillInfo[0] > 99) {
						skillInfo[0] = 99;
					}
					break;
				case 3:
					if (battle.player != null) {
						battle.player.power = chargeCost();
					}
					break;
				case 4:
					startPowerUp(false);
					break;
				case 5:
					expBoost = 1;
					break;
				case 6:
					goldBoost = 1;
					break;
				case 7:
					luckBoost = 1;
					break;
			}
		}
		return granted;
	}

	/**
	 * Page 0 shows the catch reward and, when a bonus was rolled, advances to page 1 with the
	 * bonus. Otherwise input, or 100 ticks in tickResultScreen, returns to the stage.
	 */
	private void handleResult() {
		if (!canvas.resultLocked) {
			switch (resultPage) {
				case 0:
					if (hasBonus) {
						if (InputHandler.pressKey(426080) || InputHandler.isTouchInRect(canvas.resultRect)) {
							resultPage = 1;
							resultTimer = 0;
							canvas.resetResultAnim();
						}
						return;
					}
					if (InputHandler.pressKey(393248) || InputHandler.isGestureDone()) {
						setState((byte) 11);
					}
					break;
				case 1:
					if (InputHandler.pressKey(393248) || InputHandler.isGestureDone()) {
						setState((byte) 11);
					}
					break;
			}
		}
	}

	/**
	 * The 100-tick timer runs only while the canvas reports no busy popup.
	 */
	private void tickResultScreen() {
		if (!canvas.isPopupBusy()) {
			resultTimer++;
			if (resultTimer >= 100) {
				switch (resultPage) {
					case 0:
						if (hasBonus) {
							resultPage = 1;
							resultTimer = 0;
							canvas.resetResultAnim();
							return;
						}
						setState((byte) 11);
						return;
					case 1:
						setState((byte) 11);
						break;
				}
			}
		}
	}

	/**
	 * Collects rods whose unlock condition now holds and that are not yet unlocked. New unlocks
	 * set newRodsNotice to 1, which later shows the new-rods notice or tutorial 9.
	 */
	private void refreshUnlocks() {
		byte[] unlocked = new byte[0];
		for (byte i = 0; i < unlockGroups.length; i++) {
			if (unlockGroups[i][0] == -1) {
				if (slotLevels[unlockGroups[i][1]] >= 2) {
					for (byte j = 2; j < unlockGroups[i].length; j++) {
						if (!isShopUnlocked(unlockGroups[i][j])) {
							unlocked = ImageLoader.append(unlockGroups[i][j], unlocked);
						}
					}
				}
			} else if (isGroupCleared(unlockGroups[i][0])) {
				for (byte j = 1; j < unlockGroups[i].length; j++) {
					if (!isShopUnlocked(unlockGroups[i][j])) {
						unlocked = ImageLoader.append(unlockGroups[i][j], unlocked);
					}
				}
			}
		}
		if (unlocked.length > 0) {
			newRodsNotice = 1;
			for (byte i = 0; i < unlocked.length; i++) {
				byte idx = indexOfShopRod(unlocked[i]);
				if (idx >= 0) {
					shopUnlocked[idx] = 1;
				}
			}
		}
	}

	/**
	 * Every stage of the group must be at level 2 or above. An index past the table counts as
	 * cleared.
	 */
	private boolean isGroupCleared(byte group) {
		if (group < stageGroups.length) {
			for (byte i = stageGroups[group][0]; i <= stageGroups[group][1]; i++) {
				if (slotLevels[i] < 2) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rods not sold in the shop are never reported as unlocked.
	 */
	private boolean isShopUnlocked(byte rod) {
		byte idx = indexOfShopRod(rod);
		if (idx >= 0 && shopUnlocked[idx] == 1) {
			return true;
		}
		return false;
	}

	private byte indexOfShopRod(byte rod) {
		for (byte i = 0; i < shopRods.length; i++) {
			if (rod == shopRods[i]) {
				return i;
			}
		}
		return -1;
	}

	private void resetTutorial() {
		tutorialActive = false;
		tutorialBlocking = false;
		tutorialId = 0;
		tutorialStep = 0;
		tutorialShown = false;
		tutorialHint = 0;
	}

	private void showTutorialHint(byte hint) {
		tutorialShown = true;
		tutorialHint = hint;
	}

	/**
	 * Marks the running tutorial done so updateTutorial never starts it again, then clears the
	 * tutorial state.
	 */
	private void completeTutorial() {
		tutorialDone[tutorialId] = 1;
		resetTutorial();
	}

	/**
	 * Returns whether the screen handler may see this frame's input. Each tutorial ends on one
	 * specific input, and that input is let through.
	 */
	private boolean checkTutorial() {
		updateTutorial();
		inputAllowed = true;
		if (tutorialActive) {
			// While a tutorial runs only its own input passes
			inputAllowed = false;
			// Tutorial 7 has two steps. Its first key moves it to step 1, updateTutorial turns
			// step 1 into step 2 once skill 1 is aiming, and a confirm then completes it.
			switch (tutorialId) {
				case 0:
					if (tutorialStep == 0 && (InputHandler.pressKey(16400) || InputHandler.isKeyHeld(16400))) {
						completeTutorial();
						inputAllowed = true;
					}
					break;
				case 1:
					if (tutorialStep == 0 && (InputHandler.pressKey(32832) || InputHandler.isKeyHeld(32832))) {
						completeTutorial();
						inputAllowed = true;
					}
					break;
				case 2:
					if (tutorialStep == 0 && (InputHandler.pressKey(8448) || InputHandler.isKeyHeld(8448))) {
						completeTutorial();
						inputAllowed = true;
					}
					break;
				case 3:
				case 4:
				case 5:
				case 8:
					if (tutorialStep == 0 && (InputHandler.pressKey(393248) || InputHandler.isGestureDone())) {
						completeTutorial();
						inputAllowed = true;
						InputHandler.clearInput();
					}
					break;
				case 6:
					if (tutorialStep == 0
							&& (InputHandler.pressKey(128) || InputHandler.isTouchInRect(canvas.buttonRects[0]))) {
						completeTutorial();
						inputAllowed = true;
					}
					break;
				case 7:
					if (tutorialStep == 0) {
						if (InputHandler.pressKey(512) || InputHandler.isTouchInRect(canvas.buttonRects[1])) {
							resetTutorial();
							tutorialActive = true;
							tutorialBlocking = false;
							tutorialId = 7;
							tutorialStep = 1;
							inputAllowed = true;
						}
					} else if (tutorialStep == 2) {
						if (InputHandler.pressKey(262176) || InputHandler.isGestureDone()) {
							completeTutorial();
							inputAllowed = true;
						}
					}
					break;
				case 9:
					if (tutorialStep == 0
							&& (InputHandler.pressKey(1) || InputHandler.isTouchInRect(canvas.shortcutRect))) {
						completeTutorial();
						inputAllowed = true;
					}
					break;
				case 10:
					if (tutorialStep == 0 && (InputHandler.pressKey(393248) || InputHandler.isGestureDone())) {
						completeTutorial();
						inputAllowed = true;
						InputHandler.clearInput();
					}
					break;
			}
		}
		return inputAllowed;
	}

	/**
	 * Starts at most one tutorial per call. Tutorial 9 waits for the stage list with new rods, and
	 * tutorial 7 step 2 waits for skill 1 to be aiming.
	 */
	private void updateTutorial() {
		if (!canvas.dialogActive && !tutorialActive && state == 14 && currentChoices[listPos] == 9
				&& !canvas.needsRedraw) {
			if (tutorialDone[9] == 0 && newRodsNotice == 1) {
				newRodsNotice = 2;
				resetTutorial();
				tutorialActive = true;
				tutorialBlocking = true;
				tutorialId = 9;
				showTutorialHint((byte) 0);
				return;
			}
		} else if (tutorialActive && tutorialId == 7 && tutorialStep == 1 && state == 11 && subState == 1
				&& skillType == 1 && skillStep == 1 && tutorialDone[7] == 0) {
			resetTutorial();
			tutorialActive = true;
			tutorialBlocking = true;
			tutorialId = 7;
			tutorialStep = 2;
			showTutorialHint((byte) 1);
			return;
		}
		// In free play, the lowest-numbered undone tutorial whose condition holds starts. 0-3
		// start only in stage 0, 4 after a target fish is caught, 5 when the hook holds fish, 6
		// and 7 after events 2 and 4, 8 after a lost hook, 10 from group 1 onward.
		if (!canvas.dialogActive && !tutorialActive && state == 11 && subState == 0) {
			for (byte i = 0; i < tutorialDone.length; i++) {
				if (tutorialDone[i] == 0) {
					switch (i) {
						case 0:
						case 1:
						case 2:
						case 3:
							if (selectedIndex == 0) {
								if (battle.player != null && battle.player.state != 0) {
									battle.player.animFrame = 0;
									battle.player.frame = 0;
									battle.player.setState((byte) 0);
								}
								resetTutorial();
								tutorialActive = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
						case 4:
							if (rewardPairs != null && rewardPairs.length > 0) {
								for (byte j = 0; j < rewardPairs.length; j += 2) {
									if (rewardCounts[j + 1] > 0) {
										resetTutorial();
										tutorialActive = true;
										tutorialBlocking = true;
										tutorialId = i;
										showTutorialHint((byte) 0);
										return;
									}
								}
							}
							break;
						case 5:
							if (battle.player != null && !battle.player.reeling && battle.hook != null
									&& battle.hook.queue.length > 0) {
								if (battle.player != null && battle.player.state != 0) {
									battle.player.animFrame = 0;
									battle.player.frame = 0;
									battle.player.setState((byte) 0);
								}
								resetTutorial();
								tutorialActive = true;
								tutorialBlocking = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
						case 6:
							if (selectedIndex >= 1 && battle.player != null
									&& (battle.player.state == 0 || battle.player.state == 1) && eventDone[2] == 1) {
								if (skillInfo[0] <= 0) {
									skillInfo[0] = 1;
								}
								if (battle.player.state != 0) {
									battle.player.animFrame = 0;
									battle.player.frame = 0;
									battle.player.setState((byte) 0);
								}
								resetTutorial();
								tutorialActive = true;
								tutorialBlocking = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
						case 7:
							if (selectedIndex >= 1 && battle.player != null
									&& (battle.player.state == 0 || battle.player.state == 1) && eventDone[4] == 1) {
								battle.player.power = chargeCost();
								if (battle.player.state != 0) {
									battle.player.animFrame = 0;
									battle.player.frame = 0;
									battle.player.setState((byte) 0);
								}
								resetTutorial();
								tutorialActive = true;
								tutorialBlocking = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
						case 8:
							if (battle.player != null && battle.player.hookLost) {
								resetTutorial();
								tutorialActive = true;
								tutorialBlocking = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
						case 10:
							if (getStageGroup(selectedIndex) >= 1) {
								resetTutorial();
								tutorialActive = true;
								tutorialBlocking = true;
								tutorialId = i;
								showTutorialHint((byte) 0);
								return;
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * True when an unfired kind-3 event belongs to the selected stage.
	 */
	public final boolean hasStageEvent() {
		for (byte i = 0; i < eventRules.length; i++) {
			if (i < eventDone.length && eventDone[i] == 0 && eventRules[i][1] == 3 && selectedIndex == eventRules[i][2]) {
				return true;
			}
		}
		return false;
	}

	public final boolean isSecondEventDone() {
		if (eventDone[1] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first unfired event is considered, and only when its kind equals trigger. Later
	 * events wait even when their own conditions hold.
	 */
	public final boolean triggerEvent(byte trigger) {
		byte next = -1;
		for (byte i = 0; i < eventDone.length; i++) {
			if (eventDone[i] == 0) {
				next = i;
				break;
			}
		}
		// Kind 0 starts a role scene from stage 0 only, kind 1 opens a dialog, kinds 2 and 3 open
		// a stage dialog, kind 4 opens a dialog or script, and kind 5 starts a scripted skill-1
		// cast.
		if (next >= 0 && next < eventDone.length && eventDone[next] == 0 && trigger == eventRules[next][1]) {
			switch (eventRules[next][1]) {
				case 0:
					if (selectedIndex == 0) {
						eventDone[next] = 1;
						startRoleScene(eventRules[next][2]);
						return true;
					}
					break;
				case 1:
					if (eventRules[next][2] >= 0) {
						canvas.setDialog((byte) 0, canvas.dialogues[eventRules[next][2]]);
						eventDone[next] = 1;
						return true;
					}
					break;
				case 2:
				case 3:
					if (selectedIndex == eventRules[next][2] && eventRules[next][0] == 0) {
						canvas.setDialog((byte) 0, canvas.dialogues[eventRules[next][3]]);
						eventDone[next] = 1;
						// A kind-3 dialog also stops every actor from moving.
						if (trigger == 3 && battle.actors != null) {
							for (byte i = 0; i < battle.actors.length; i++) {
								if (battle.actors[i] != null) {
									battle.actors[i].canMove = false;
								}
							}
						}
						return true;
					}
					break;
				case 4:
					if (selectedIndex == eventRules[next][2]) {
						if (eventRules[next][0] == 0) {
							canvas.setDialog((byte) 0, canvas.dialogues[eventRules[next][3]]);
							eventDone[next] = 1;
						} else {
							// Remembers the interrupted phase in prevSubState and hands control to
							// the script in subState 7.
							prevSubState = subState;
							subState = 7;
							scripts.start(eventRules[next][3]);
							eventDone[next] = 1;
						}
						return true;
					}
					break;
				case 5:
					if (selectedIndex == eventRules[next][2]) {
						startSkill((byte) 1, true);
						pendingDialogue = eventRules[next][3];
						eventDone[next] = 1;
						return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Pages of 4 rows by 2 columns over shopOrder, where index = page × 8 + row × 2 + column. Row
	 * 2, column 1 on page 0 is index 5, which is item 7.
	 */
	private void handleShopList() {
		switch (popupStep) {
			case 0:
				if (InputHandler.pressKey(4100)) {
					canvas.row--;
					if (canvas.row < 0) {
						canvas.row = 0;
						cursorOnList = true;
						return;
					}
					updateShopItemText();
					return;
				}
				if (InputHandler.pressKey(8448)) {
					if (canvas.row + 1 < 4
							&& canvas.page * 2 * 4 + (canvas.row + 1) * 2 + canvas.column < shopOrder.length) {
						canvas.row++;
						updateShopItemText();
						return;
					}
					break;
				}
				if (InputHandler.pressKey(16400)) {
					canvas.column--;
					if (canvas.column < 0) {
						canvas.column = 0;
						if (canvas.page > 0) {
							canvas.page--;
							canvas.row = 0;
							updateShopItemText();
							return;
						}
						break;
					}
					updateShopItemText();
					return;
				}
				if (InputHandler.pressKey(32832)) {
					if (canvas.column + 1 < 2) {
						if (canvas.page * 2 * 4 + canvas.row * 2 + canvas.column + 1 < shopOrder.length) {
							canvas.column++;
							updateShopItemText();
							return;
						}
						break;
					}
					if ((canvas.page + 1) * 2 * 4 < shopOrder.length) {
						canvas.page++;
						canvas.column = 0;
						canvas.row = 0;
						updateShopItemText();
						return;
					}
					break;
				}
				if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
					byte index = (byte) (canvas.page * 2 * 4 + canvas.row * 2 + canvas.column);
					if (index >= 0 && index < shopOrder.length) {
						buyShopItem(index);
					}
					return;
				}
				if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
					cursorOnList = true;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
				// Message popups close on any key after 5 ticks. tickShopList closes them after
				// 20.
				if (actionTicks > 5 && (InputHandler.pressKey(-1) || InputHandler.isGestureDone())) {
					popupStep = 0;
					actionTicks = 0;
				}
				break;
			case 6:
				if (InputHandler.pressKey(327712) || InputHandler.isTouchInRect(canvas.okButtonRect)) {
					// Item 5 costs 10000 gold, item 6 costs 100000 and item 7 needs shopSpent of
					// 12. Either way, the outcome text shows in popupStep 7.
					if (buyItem == 5) {
						if (gold >= 10000) {
							gold -= 10000;
							canvas.messageText = "Nh\u00e2n v\u1eadt th\u0103ng c\u1ea5p th\u00e0nh c\u00f4ng!";
							finishBuy(true);
						} else {
							canvas.messageText = "V\u00e0ng kh\u00f4ng \u0111\u1ee7!";
						}
					} else if (buyItem == 6) {
						if (gold >= 100000) {
							gold -= 100000;
							canvas.messageText = "\u0110\u1ea1t \u0111\u01b0\u1ee3c x3 EXP";
							finishBuy(true);
						} else {
							canvas.messageText = "V\u00e0ng kh\u00f4ng \u0111\u1ee7!";
						}
					} else if (buyItem == 7) {
						if (shopSpent >= 12) {
							canvas.messageText = "Hi\u00ean Vi\u00ean Ti\u00ean Can nh\u1eadn th\u00e0nh c\u00f4ng!";
							finishBuy(true);
						} else {
							canvas.messageText = new StringBuffer()
									.append("C\u1eeda h\u00e0ng ph\u00ed kh\u00f4ng \u0111\u1ee7").append(12)
									.append(" \u0111\u1ed3ng, c\u00f2n c\u1ea7n ti\u00eau ").append(12 - shopSpent)
									.append(" \u0111\u1ed3ng!").toString();
						}
					}
					popupStep = 7;
					actionTicks = 0;
					return;
				}
				if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.cancelButtonRect)) {
					popupStep = 0;
					actionTicks = 0;
				}
				break;
		}
	}

	private void updateShopItemText() {
		byte index = (byte) (canvas.page * 2 * 4 + canvas.row * 2 + canvas.column);
		canvas.itemText = canvas.describeShopItem(shopOrder[index]);
		listScroll = canvas.height;
	}

	private void buyShopItem(byte index) {
		if (shopOrder[index] == 0) {
			// Item 0 collects the charged gold reward
			if (chargeTicks >= getChargeDuration()) {
				// When ready, the reward is paid and the next, longer charge starts. Otherwise the
				// remaining ticks divided by 600 are shown, at least 1, so 1500 ticks left shows
				// 2.
				popupStep = 5;
				canvas.rewardAmount = getChargeReward();
				gold += canvas.rewardAmount;
				setChargeLevel(chargeLevel + 1);
			} else {
				popupStep = 4;
				canvas.rewardAmount = getChargeDuration() - chargeTicks;
				canvas.rewardAmount /= 600;
				if (canvas.rewardAmount <= 0) {
					canvas.rewardAmount = 1;
				}
			}
			actionTicks = 0;
			return;
		}
		// Every other item needs the first purchase and both of the first two stages cleared.
		// Otherwise popupStep 1 explains the lock.
		if (buyCounts[0] != 0 && slotLevels[0] >= 2 && slotLevels[1] >= 2) {
			switch (shopOrder[index]) {
				// Item 5 is refused at level 99 (popupStep 3). The live player is checked when one
				// exists, and stats[0] otherwise.
				case 5:
					if (battle.player != null) {
						if (battle.player.level >= 99) {
							popupStep = 3;
							actionTicks = 0;
							return;
						}
						buyItem = shopOrder[index];
						popupStep = 6;
						actionTicks = 0;
						canvas.messageText = new StringBuffer().append(canvas.describeShopItem(buyItem))
								.append("X\u00e1c nh\u1eadn mua?").toString();
						return;
					}
					if (stats[0] >= 99) {
						popupStep = 3;
						actionTicks = 0;
						return;
					}
					buyItem = shopOrder[index];
					popupStep = 6;
					actionTicks = 0;
					canvas.messageText = new StringBuffer().append(canvas.describeShopItem(buyItem))
							.append("X\u00e1c nh\u1eadn mua?").toString();
					return;
				case 6:
				case 7:
					// Items 6 and 7 can be taken once. Asking again shows popupStep 2.
					if (buyCounts[shopOrder[index]] != 0) {
						popupStep = 2;
						actionTicks = 0;
						return;
					}
					buyItem = shopOrder[index];
					popupStep = 6;
					actionTicks = 0;
					if (shopOrder[index] == 6) {
						canvas.messageText = new StringBuffer().append(canvas.describeShopItem(buyItem))
								.append("X\u00e1c nh\u1eadn mua?").toString();
						return;
					}
					if (shopOrder[index] == 7) {
						canvas.messageText = new StringBuffer().append(canvas.describeOffer())
								.append("X\u00e1c nh\u1eadn?").toString();
						return;
					}
					break;
				default:
					startPurchase(shopOrder[index], state, menuReturn);
					break;
			}
			return;
		}
		popupStep = 1;
		actionTicks = 0;
	}

	/**
	 * Every message popup except the confirmation (6) closes by itself after 20 ticks.
	 */
	private void tickShopList() {
		if (popupStep != 0 && popupStep != 6) {
			if (actionTicks < 20) {
				actionTicks++;
				return;
			}
			popupStep = 0;
			actionTicks = 0;
		}
	}

	/**
	 * Records where to return and how many successful requests complete the item. In mode 0 that
	 * is buyPrices / buyUnitPrices, resumed from buyPrevCounts; otherwise it is a single request.
	 */
	public final void startPurchase(byte item, byte fromState, byte fromMenu) {
		buyItem = item;
		buyReturnState = fromState;
		buyReturnMenu = fromMenu;
		buyStep = 0;
		if (request.mode == 0) {
			buyRequired = (byte) (buyPrices[buyItem] / buyUnitPrices[buyItem]);
			buyProgress = buyPrevCounts[buyItem];
		} else {
			buyRequired = 1;
			buyProgress = 0;
		}
		buyDone = false;
		setState((byte) 17);
	}

	/**
	 * A revive purchase made from the stage revives on success.
	 */
	private void purchaseDone() {
		if (buyItem == 4 && buyReturnState == 11) {
			revive();
		}
		setState(buyReturnState);
	}

	/**
	 * Cancelling a revive purchase from the stage fails the stage, since the stamina-out prompt is
	 * gone.
	 */
	private void purchaseCancelled() {
		if (buyItem == 4 && buyReturnState == 11) {
			failStage();
		}
		setState(buyReturnState);
	}

	/**
	 * buyStep: 0 offer, 1 confirm, 2 sending, 3 after a success (done once progress reaches the
	 * requirement, otherwise the next part can be sent), 4 after a failure (retry or go back).
	 */
	private void handleBuy() {
		if (!canvas.needsRedraw) {
			switch (buyStep) {
				case 0:
					if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						buyStep = 1;
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						purchaseCancelled();
					}
					break;
				case 1:
					if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						beginSend();
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						buyStep = 0;
					}
					break;
				case 2:
					sendRequest();
					break;
				case 3:
					if (buyProgress >= buyRequired) {
						if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
							purchaseDone();
						}
						return;
					}
					if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						beginSend();
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						buyStep = 0;
					}
					break;
				case 4:
					if (InputHandler.pressKey(65536) || InputHandler.isTouchInRect(canvas.selectButtonRect)) {
						beginSend();
						return;
					}
					if (InputHandler.pressKey(131072) || InputHandler.isTouchInRect(canvas.backButtonRect)) {
						buyStep = 0;
					}
					break;
			}
		}
	}

	private void beginSend() {
		buyStep = 2;
		buyDone = false;
	}

	/**
	 * Builds the fields once per attempt; buyDone stops repeat sends while the result is pending.
	 * Fewer than two fields go straight to the failure step.
	 */
	private void sendRequest() {
		if (!buyDone) {
			String[] message;
			if (request.mode == 0) {
				message = request.buildFields(buyUnitPrices[buyItem], buyItem + 1, buyItemCodes[buyItem]);
			} else {
				message = request.buildFields(buyUnitPrices[buyItem], buyPriceCodes[buyItem], buyItemCodes[buyItem]);
			}
			if (message != null && message.length >= 2) {
				buyStep = 2;
				buyDone = true;
				sender.send(message[1], message[0], null);
				return;
			}
			buyStep = 4;
		}
	}

	/**
	 * Called with the send result. Success records the payment, and failure shows step 4.
	 */
	public final void onPurchaseResult(boolean success) {
		if (success) {
			recordPayment();
			buyStep = 3;
			return;
		}
		buyStep = 4;
	}

	/**
	 * Mode 0 adds the unit price to shopSpent and other modes add the full price. Progress is
	 * stored after every part, the item is finished once enough parts are paid, and the profile is
	 * saved each time.
	 */
	private void recordPayment() {
		if (request.mode == 0) {
			shopSpent += buyUnitPrices[buyItem];
		} else {
			shopSpent += buyPrices[buyItem];
		}
		buyProgress++;
		buyPrevCounts[buyItem] = buyProgress;
		if (buyProgress >= buyRequired) {
			finishBuy(false);
		}
		saveGame();
		buyStep = 3;
	}

	/**
	 * Marks the item bought, clears its partial progress and applies its contents: 1 gold, 2 skill
	 * casts, 3 casts plus gold and revives, 4 revives, 5 a level, 7 rod 10. Items 0 and 6 only set
	 * the flag, and expReward and fishExp read item 6's flag.
	 */
	private void finishBuy(boolean save) {
		buyCounts[buyItem] = 1;
		buyPrevCounts[buyItem] = 0;
		switch (buyItem) {
			case 1:
				gold += 50000;
				if (gold > 9999999) {
					gold = 9999999;
				}
				break;
			case 2:
				skillInfo[0] += 10;
				if (skillInfo[0] > 99) {
					skillInfo[0] = 99;
				}
				break;
			case 3:
				skillInfo[0] += 6;
				if (skillInfo[0] > 99) {
					skillInfo[0] = 99;
				}
				gold += 60000;
				if (gold > 9999999) {
					gold = 9999999;
				}
				revives += 2;
				if (revives > 99) {
					revives = 99;
				}
				break;
			case 4:
				revives += 5;
				if (revives > 99) {
					revives = 99;
				}
				break;
			case 5:
				stats[0]++;
				if (stats[0] > 99) {
					stats[0] = 99;
				}
				if (battle.player != null) {
					battle.player.level++;
					if (battle.player.level > 99) {
						battle.player.level = 99;
					}
					battle.player.expToNext = expForLevel(battle.player.level);
					battle.player.maxStamina = maxStamina(battle.player.level);
				}
				break;
			case 7:
				ownedFlags[10] = 1;
				currentRod = 10;
				canvas.setRodImage(currentRod);
				applyRodStats(currentRod);
				if (battle.player != null) {
					battle.player.rodId = currentRod;
				}
				break;
		}
		if (save) {
			saveGame();
		}
	}
}
