/*
 * Runs and paints the game on a fixed 240 by 320 full screen. A thread started by start() calls
 * runFrame about every 100 ms: GameEngine reads the input that the key and pointer callbacks leave
 * in InputHandler, and unless the game is paused it also advances the game and this canvas's
 * slide, result and banner countdowns, then requests a repaint. runFrame and paint are both
 * synchronized on the canvas, so a paint never sees a half-run tick. paint picks a screen by
 * GameEngine.state, then layers the banner, dialogue box, transition curtains and pause box over
 * it. GameEngine calls back here to load art and to start slides, transitions, dialogues and
 * banners.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

/**
 * The screen: runs the game loop (about 100 ms a tick), hands key and pointer events to
 * InputHandler and paints every GameEngine state with plain fills and text over whatever art is
 * loaded. Text markup, as GameEngine writes it: '|' starts a new line, '&' ... '#' is highlighted.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Colours in 0xRRGGBB form for Graphics.setColor: ON fills an open or owned cell and DIM a
     * locked cell or an empty bar track, BORDER outlines every panel, and CURSOR frames the
     * selection, lit buttons and the low-stamina blink.
     */
    private static final int BG = 0x0b2a4a, PANEL = 0x1d4f7c, ON = 0x3174ad, DIM = 0x3a4654, BORDER = 0xf0d878,
            TEXT = 0xffffff, HIGHLIGHT = 0xffd23c, CURSOR = 0xff7a1c;
    /**
     * Anchor pairs for drawString; every text on this screen is anchored at its top edge, so a
     * label's y is the top of its line.
     */
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT, CENTER = Graphics.TOP | Graphics.HCENTER,
            RIGHT = Graphics.TOP | Graphics.RIGHT;
    /** Steps of a page slide, ticks of a transition, of an achievement banner and of the result count-up. */
    private static final int SLIDE = 5, EFFECT = 8, BANNER = 30, RESULT = 10;
    /** Transform of a part drawn facing left, by its transform facing right. */
    private static final int[] MIRROR = { 2, 3, 0, 1, 5, 4, 7, 6 };
    /**
     * Rectangles {x, y, w, h} of the main-menu carousel: previous arrow, the current entry's label
     * (its icon is drawn inside at x 47), and next arrow.
     */
    public static final int[] MENU_LEFT = { 5, 290, 40, 25 }, MENU_LABEL = { 45, 290, 150, 25 },
            MENU_RIGHT = { 195, 290, 40, 25 };

    /**
     * Used only to exit once run() has finished after requestStop.
     */
    public GameMIDlet midlet;
    /**
     * Replaced by restart(); paint copies it into a local once, so one frame reads one engine
     * throughout.
     */
    public GameEngine game;
    /**
     * Maps world coordinates to screen through toLocalX and toLocalY; the constructor links it and
     * the painter to each other.
     */
    public Sprite camera;
    /**
     * Holds the Graphics of the current paint call; every drawing helper here goes through
     * painter.graphics, so they only work while paint runs.
     */
    public ImageDrawer painter;
    /**
     * paused stops game updates but not input; needsRedraw stays set while a slide runs,
     * resultLocked while the result count-up runs, and flashBorder makes the stage border
     * alternate colours on each loopTick.
     */
    public boolean paused, menuOpen, dialogActive, effectActive, needsRedraw, flashBorder, resultLocked,
            hidePlayer;
    /** Half the width of the "Ti\u1ebfp" soft key label plus 2, and the line height. */
    public int width, height;
    /**
     * popup picks popupTexts[popup - 1] on the main menu (0 means none); page, row and column
     * place the sub-menu grid cursor; rodCursor is the cursor's place within the three-rod strip;
     * difficultyPopup 1 or 2 picks a warning prompt.
     */
    public byte popup, page, shopPage, helpPage, rodCursor, difficultyPopup;
    /**
     * rewardAmount is the number shown in the gift popups; the two scroll values shift the shop
     * description and the result text vertically.
     */
    public int row, column, rewardAmount, shopTextScroll, resultScroll;
    /**
     * Texts set from outside this class and shown by paint: the confirm message, shop, item,
     * collection, achievement and stage descriptions, and the tip of the loading screen.
     */
    public String messageText = "", shopText = "", itemText = "", collectionText = "", achievementText = "",
            stageText = "", loadingTip = "";
    /**
     * Refreshed to ui[0] by every loadImageGroup call, whichever group is loaded.
     */
    public Image logoImage;

    /**
     * selectButtonRect is the same array as okButtonRect, so moving one moves the other; the same
     * holds for the cancel and back rectangles below.
     */
    public int[] okButtonRect = { 2, 296, 56, 22 }, selectButtonRect = okButtonRect;
    public int[] cancelButtonRect = { 182, 296, 56, 22 }, backButtonRect = cancelButtonRect;
    /**
     * Rectangles {x, y, w, h}: the shop shortcut in the stage list, the change-rod button on the
     * rod page and the bonus button on the result page.
     */
    public int[] shortcutRect = { 92, 296, 56, 22 }, rodSelectRect = { 150, 60, 74, 22 },
            resultRect = { 60, 200, 120, 22 };
    /** Stage buttons: [0] charge skill (key 7), [1] power skill (key 9), [2] menu, [3] item shop. */
    public int[][] buttonRects = { { 62, 296, 56, 22 }, { 122, 296, 56, 22 }, { 2, 296, 56, 22 },
            { 182, 296, 56, 22 } };
    /**
     * Left and right arrows of the rod strip.
     */
    public int[][] rodArrows = { { 8, 46, 24, 24 }, { 208, 46, 24, 24 } };
    /**
     * Left and right arrows of the difficulty row.
     */
    public int[][] difficultyArrows = { { 26, 36, 26, 19 }, { 188, 36, 26, 19 } };
    /**
     * The three-rod strip places icon i at rodListX + i * (43 + rodListGap), since an icon box is
     * 43 pixels wide.
     */
    public int rodIconX = 20, rodIconY = 36, rodListX = 40, rodListY = 36, rodListGap = 15;
    /**
     * Tier button i sits at difficultyX + i * (31 + difficultyGap); options-list row i sits at
     * pauseListY + i * pauseRowHeight.
     */
    public int difficultyX = 62, difficultyY = 36, difficultyGap = 10, pauseListY = 40, pauseRowHeight = 30;

    /** Sizes drawn per frame: sparkles by type; skill 0 rings [1], [3] and streaks [5..8]; skill 1 ring [2]. */
    public int[][] sparkFrames = { { 1, 2, 3, 2 }, { 2, 3, 2 }, { 1, 2, 1 } };
    /**
     * Indexed [row][tick]: drawSkill steps through row 1 over six ticks and row 3 over four, and a
     * streak takes its row from its particle's type and its length from the tick.
     */
    public int[][] burstFrames = { null, { 10, 25, 40, 55, 70, 85 }, null, { 100, 130, 160, 190 }, null, { 8, 12 },
            { 10, 14 }, { 12, 16 }, { 14, 18 } };
    /**
     * Radii by tick of skill 1's ring, shrinking from 90 to 15 over five ticks.
     */
    public int[][] skillFrames = { null, null, { 90, 70, 50, 30, 15 } };

    /**
     * Every line opens with its speaker between '&' and '#', so drawText highlights the name and
     * writes the speech in plain text.
     */
    public String[] dialogues = {
            "&S\u01b0 ph\u1ee5:# Ti\u1ec3u Long, c\u00e2u \u0111\u1ee7 s\u1ed1 c\u00e1 ghi \u1edf g\u00f3c tr\u00ean m\u00e0n h\u00ecnh \u0111\u1ec3 qua c\u1eeda nh\u00e9!",
            "&Ti\u1ec3u Long:# Ch\u1ee3 c\u00e1 ven bi\u1ec3n \u0111\u00f4ng vui th\u1eadt!",
            "&Ch\u1ee7 ti\u1ec7m:# Ch\u00e0ng trai, t\u00fai c\u1ee7a c\u1eadu \u0111ang ph\u00e1t s\u00e1ng k\u00eca. B\u1ea3o v\u1eadt g\u00ec v\u1eady?",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Su\u1ef5t! \u0110\u1eebng khoe ra, \u1edf \u0111\u00e2y nhi\u1ec1u k\u1ebb gian l\u1eafm.",
            "&L\u00ednh g\u00e1c:# K\u1ebb n\u00e0o d\u00e1m g\u00e2y r\u1ed1i \u1edf \u0111\u00e2y?",
            "&Ti\u1ec3u Long:# Tr\u1ea3 Long T\u1ec7 \u0111\u00e2y! Xem chi\u00eau!",
            "&Ti\u00ean \u00f4ng:# Long T\u1ec7 \u0111\u00e3 nh\u1eadn ch\u1ee7. H\u00e3y \u0111i c\u00e2u kh\u1eafp T\u1ee9 H\u1ea3i \u0111\u1ec3 luy\u1ec7n n\u00f3.",
            "&K\u1ebb tr\u1ed9m:# H\u00ea h\u00ea, b\u1ea3o v\u1eadt \u0111\u00f3 ph\u1ea3i thu\u1ed9c v\u1ec1 ta!",
            "&Ti\u1ec3u Long:# \u0110a t\u1ea1 ti\u00ean \u00f4ng! Ta ra kh\u01a1i ngay \u0111\u00e2y.",
            "&Ch\u1ee7 ti\u1ec7m:# C\u1ea7n c\u00e2u t\u1ed1t k\u00e9o \u0111\u01b0\u1ee3c c\u00e1 n\u1eb7ng h\u01a1n. D\u00f9ng v\u00e0ng \u0111\u1ec3 mua nh\u00e9!",
            "&S\u01b0 ph\u1ee5:# Long T\u1ec7 b\u1eaft \u0111\u01b0\u1ee3c m\u1ecdi con c\u00e1 tr\u00ean m\u00e0n h\u00ecnh. Nh\u1ea5n 7 khi c\u00f3 Long T\u1ec7.",
            "&Ti\u1ec3u Long:# Con c\u00e1 kia l\u1ea1 qu\u00e1, ph\u1ea3i c\u00e2u b\u1eb1ng \u0111\u01b0\u1ee3c n\u00f3!",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# L\u00e0m t\u1ed1t l\u1eafm! C\u1eeda ti\u1ebfp theo \u0111\u00e3 m\u1edf.",
            "&Ch\u1ee7 ti\u1ec7m:# Ti\u1ec7m c\u1ee7a ta c\u00f3 c\u1ea7n c\u00e2u m\u1edbi r\u1ed3i, gh\u00e9 xem nh\u00e9!",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Ph\u00eda b\u1eafc l\u00e0 bi\u1ec3n b\u0103ng, c\u00e1 \u1edf \u0111\u00f3 r\u1ea5t kh\u1ecfe.",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Ph\u00eda tr\u01b0\u1edbc l\u00e0 bi\u1ec3n l\u1eeda, h\u00e3y ch\u1ecdn c\u1ea7n c\u00e2u t\u1ed1t.",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# C\u1eadu \u0111\u00e3 c\u00e2u kh\u1eafp T\u1ee9 H\u1ea3i r\u1ed3i!",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Long Cung \u0111\u00e3 m\u1edf c\u1eeda, nh\u01b0ng n\u01a1i \u0111\u00f3 r\u1ea5t nguy hi\u1ec3m.",
            "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Nghe n\u00f3i s\u00e2u trong H\u1ed3 T\u1ef3 B\u00e0 c\u00f3 vua c\u00e1.",
            "&Ti\u1ec3u Long:# Vua c\u00e1 c\u1ee7a H\u1ed3 T\u1ef3 B\u00e0 \u0111\u00e2y r\u1ed3i!",
            "&Ti\u1ec3u Long:# Cu\u1ed1i c\u00f9ng c\u0169ng c\u00e2u \u0111\u01b0\u1ee3c vua c\u00e1!",
            "&Ti\u1ec3u Long:# L\u1ea1i l\u00e0 ng\u01b0\u01a1i! L\u1ea7n n\u00e0y \u0111\u1eebng h\u00f2ng ch\u1ea1y tho\u00e1t!",
            "&Ti\u00ean \u00f4ng:# Long T\u1ec7 c\u1ee7a c\u1eadu \u0111\u00e3 m\u1ea1nh h\u01a1n. T\u1ee9 H\u1ea3i \u0111ang ch\u1edd c\u1eadu.",
            "&S\u01b0 ph\u1ee5:# \u0110\u00f3 l\u00e0 Tuy\u1ec7t k\u1ef9! Khi thanh l\u1ef1c \u0111\u1ea7y, nh\u1ea5n 9 r\u1ed3i ch\u1ecdn ch\u1ed7 \u0111\u1ec3 n\u00e9m." };
    /**
     * Names by stage index; paint looks them up with GameEngine.selectedIndex.
     */
    public String[] stageNames = { "B\u00e3i C\u00e1t V\u00e0ng", "V\u1ecbnh S\u00f3ng Nh\u1ecf", "M\u0169i \u0110\u00e1 X\u00e1m", "R\u1ea1n San H\u00f4", "V\u1ef1c Rong Bi\u1ec3n",
            "B\u00e3i Ng\u1ecdc Trai", "\u0110\u1ea3o R\u00f9a", "Eo Gi\u00f3 L\u1eb7ng", "Bi\u1ec3n B\u0103ng", "Hang H\u1ea3i C\u1ea9u", "N\u00fai B\u0103ng Tr\u00f4i", "V\u1ecbnh Tuy\u1ebft",
            "C\u1ef1c B\u1eafc H\u1ea3i", "Bi\u1ec3n L\u1eeda", "\u0110\u1ea3o N\u00fai L\u1eeda", "R\u00e3nh Dung Nham", "H\u1ea3i \u0110\u1ea3o \u0110\u1ecf", "Long M\u00f4n", "\u0110\u00f4ng H\u1ea3i",
            "T\u00e2y H\u1ea3i", "Nam H\u1ea3i", "B\u1eafc H\u1ea3i", "Long Cung", "H\u1ed3 T\u1ef3 B\u00e0" };
    /**
     * Names of the three tiers by tier index; the stage-clear prompt also uses stageResult as an
     * index here.
     */
    public String[] difficultyLabels = { "B\u00ecnh th\u01b0\u1eddng", "Chuy\u00ean gia", "\u0110\u1ea1i s\u01b0" };
    /**
     * One page per entry; the help screen shows the page number out of helpPages.length.
     */
    public String[] helpPages = {
            "&\u0110i\u1ec1u khi\u1ec3n#|Ph\u00edm 4/6 ho\u1eb7c k\u00e9o ngang: \u0111i thuy\u1ec1n.|Ph\u00edm 8/xu\u1ed1ng, 5 ho\u1eb7c ch\u1ea1m: th\u1ea3 c\u00e2u, thu d\u00e2y."
                    + "|Ph\u00edm 5: x\u00e1c nh\u1eadn.",
            "&K\u1ef9 n\u0103ng#|Ph\u00edm 7: Long T\u1ec7, b\u1eaft h\u1ebft c\u00e1 tr\u00ean m\u00e0n h\u00ecnh.|Ph\u00edm 9: Tuy\u1ec7t k\u1ef9 khi thanh l\u1ef1c \u0111\u1ea7y,"
                    + " r\u1ed3i ch\u1ea1m ho\u1eb7c nh\u1ea5n 5 \u0111\u1ec3 n\u00e9m.",
            "&Ph\u00edm m\u1ec1m#|Tr\u00e1i: ch\u1ecdn, m\u1edf menu.|Ph\u1ea3i: tr\u1edf v\u1ec1, tho\u00e1t.|C\u00e2u \u0111\u1ee7 c\u00e1 m\u1ee5c ti\u00eau \u0111\u1ec3 qua c\u1eeda."
                    + " H\u1ebft th\u1ec3 l\u1ef1c l\u00e0 thua." };
    /**
     * Stage hints by GameEngine.tutorialId, shown while tutorialShown is set.
     */
    public String[] tipTexts = { "Nh\u1ea5n 4 \u0111\u1ec3 \u0111i sang tr\u00e1i.", "Nh\u1ea5n 6 \u0111\u1ec3 \u0111i sang ph\u1ea3i.", "Nh\u1ea5n 8 \u0111\u1ec3 th\u1ea3 c\u00e2u.",
            "C\u00e2u \u0111\u1ee7 c\u00e1 ghi \u1edf g\u00f3c tr\u00ean \u0111\u1ec3 qua c\u1eeda. Nh\u1ea5n 5.", "\u0110\u00e3 c\u00e2u \u0111\u01b0\u1ee3c c\u00e1 m\u1ee5c ti\u00eau! Nh\u1ea5n 5.",
            "C\u00e1 \u0111\u00e3 m\u1eafc c\u00e2u, s\u1eafp k\u00e9o l\u00ean r\u1ed3i. Nh\u1ea5n 5.", "Nh\u1ea5n 7 ho\u1eb7c n\u00fat Long T\u1ec7 \u0111\u1ec3 b\u1eaft h\u1ebft c\u00e1.",
            "Thanh l\u1ef1c \u0111\u00e3 \u0111\u1ea7y! Nh\u1ea5n 9 ho\u1eb7c n\u00fat Tuy\u1ec7t k\u1ef9.", "C\u00e1 qu\u00e1 n\u1eb7ng, d\u00e2y c\u00e2u \u0111\u00e3 \u0111\u1ee9t v\u00e0 c\u00e1 tho\u00e1t m\u1ea5t. Nh\u1ea5n 5.",
            "C\u00f3 c\u1ea7n c\u00e2u m\u1edbi! Nh\u1ea5n 0 ho\u1eb7c n\u00fat Ti\u1ec7m.", "T\u1eeb \u0111\u00e2y h\u1ebft th\u1ec3 l\u1ef1c l\u00e0 thua c\u1eeda. Nh\u1ea5n 5." };
    /**
     * Candidates for loadingTip.
     */
    public String[] loadingTips = { "M\u1eb9o: c\u00e1 qu\u00fd c\u00f3 th\u1ec3 cho ph\u1ea7n th\u01b0\u1edfng \u0111\u1eb7c bi\u1ec7t.", "M\u1eb9o: c\u1ea7n c\u00e2u t\u1ed1t k\u00e9o \u0111\u01b0\u1ee3c c\u00e1 n\u1eb7ng h\u01a1n.",
            "M\u1eb9o: qua c\u1eeda \u1edf \u0111\u1ed9 kh\u00f3 cao \u0111\u1ec3 m\u1edf c\u1ea7n c\u00e2u m\u1edbi.", "M\u1eb9o: d\u00f9ng Long T\u1ec7 khi c\u00f3 nhi\u1ec1u c\u00e1 tr\u00ean m\u00e0n h\u00ecnh.",
            "M\u1eb9o: th\u00e0nh t\u1ef1u th\u01b0\u1edfng th\u00eam v\u00e0ng v\u00e0 kinh nghi\u1ec7m." };
    /** Option codes of the in-menu options list: 0 resume, 1 info, 2 help, 3 quit to the menu. */
    public byte[] pauseOptions = { 0, 1, 2, 3 };
    /** Notice shown in the stage list when new rods unlock. */
    public String newRodsText = "&Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng:# Ti\u1ec7m \u0111\u00e3 c\u00f3 c\u1ea7n c\u00e2u m\u1edbi. Nh\u1ea5n 0 \u0111\u1ec3 v\u00e0o ti\u1ec7m!";

    /**
     * Replaces the tutorial hint while tutorialHint is 1.
     */
    private final String aimTip = "Ch\u1ea1m v\u00e0o c\u00e1 ho\u1eb7c nh\u1ea5n 5 \u0111\u1ec3 n\u00e9m Tuy\u1ec7t k\u1ef9.";
    /**
     * Captions by option code, reached through pauseOptions.
     */
    private final String[] pauseCaptions = { "Ti\u1ebfp t\u1ee5c", "Th\u00f4ng tin", "H\u01b0\u1edbng d\u1eabn", "V\u1ec1 menu" };
    /** Main menu labels by action code, and sub-menu titles by choice code. */
    private final String[] menuLabels = { "Ch\u01a1i m\u1edbi", "Ch\u01a1i ti\u1ebfp", "Th\u00f4ng tin", "H\u01b0\u1edbng d\u1eabn", "Gi\u1edbi thi\u1ec7u", "Tho\u00e1t",
            "Th\u00eam tr\u00f2 ch\u01a1i" };
    /**
     * The three empty entries fill codes 0 to 2 so that choice codes 3 to 10 index this array
     * directly.
     */
    private final String[] choiceNames = { "", "", "", "Nhi\u1ec7m v\u1ee5", "Nh\u00e2n v\u1eadt", "Th\u00e0nh t\u1ef1u", "T\u00f9y ch\u1ecdn", "S\u01b0u t\u1eadp",
            "V\u1eadt ph\u1ea9m", "Ch\u1ecdn c\u1eeda", "C\u1ea7n c\u00e2u" };
    /**
     * Item names by the codes listed in GameEngine.shopOrder.
     */
    private final String[] itemNames = { "Qu\u00e0 t\u00edch l\u0169y", "50000 v\u00e0ng", "10 Long T\u1ec7", "G\u00f3i l\u1edbn", "5 h\u1ed3i sinh", "L\u00ean c\u1ea5p",
            "x3 EXP", "Ti\u00ean Can" };
    /**
     * Bonus names by GameEngine.bonusId.
     */
    private final String[] bonusNames = { "Hi\u00ean Vi\u00ean Ti\u00ean Can", "Th\u00eam 1 l\u01b0\u1ee3t h\u1ed3i sinh", "Th\u00eam 1 Long T\u1ec7",
            "\u0110\u1ea7y thanh Tuy\u1ec7t k\u1ef9", "C\u1ea7n c\u00e2u m\u1ea1nh t\u1ea1m th\u1eddi", "x2 EXP trong c\u1eeda", "x2 v\u00e0ng trong c\u1eeda", "x2 may m\u1eafn" };
    /**
     * Indexed by popup - 1, since popup 0 means no popup.
     */
    private final String[] popupTexts = { "Ch\u01a1i m\u1edbi s\u1ebd x\u00f3a d\u1eef li\u1ec7u c\u0169. Ti\u1ebfp t\u1ee5c?", "Ch\u01a1i l\u1ea1i t\u1eeb \u0111\u1ea7u?",
            "Tho\u00e1t tr\u00f2 ch\u01a1i?" };
    /**
     * Indexed by popupStep 1 to 3; entry 0 is empty because step 0 draws no popup.
     */
    private final String[] itemPopups = { "", "C\u1ea7n k\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i v\u00e0 qua c\u1eeda 1, 2 tr\u01b0\u1edbc.",
            "V\u1eadt ph\u1ea9m n\u00e0y ch\u1ec9 mua \u0111\u01b0\u1ee3c m\u1ed9t l\u1ea7n.", "C\u1ea5p \u0111\u00e3 t\u1ed1i \u0111a!" };
    /**
     * Indexed by shopStep; steps 0 and 1 never read it, since 0 shows no prompt and 1 shows the
     * buy confirmation.
     */
    private final String[] shopMessages = { "", "", "\u0110\u00e3 th\u00eam c\u1ea7n c\u00e2u v\u00e0o t\u00fai.", "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng!",
            "B\u1ea1n \u0111\u00e3 c\u00f3 c\u1ea7n c\u00e2u n\u00e0y.", "\u0110\u00e3 mua v\u00e0 trang b\u1ecb!" };

    /**
     * Every measure and every draw uses this one font, so wrapped widths match what is painted.
     */
    private final Font font = Font.getDefaultFont();
    /**
     * Computed in the constructor from the font, so it hugs the bottom-right corner; with a line
     * height of 16 and a width of 20 it is {195, 299, 40, 16}.
     */
    public final int[] resumeRect;
    private Image splash;
    /**
     * Four start-up images, four stage-button icons, eleven rod icons, and one menu icon per menu
     * label.
     */
    private Image[] ui = new Image[4], hudIcons = new Image[4], rodIcons = new Image[11], menuIcons;
    private Image rodImage;
    /**
     * running keeps the thread looping; overlay dims the stage under the failure and
     * out-of-stamina prompts.
     */
    private boolean running, overlay;
    /** Set by requestStop: the loop ends and quits the MIDlet. */
    boolean quit;
    /**
     * slide counts down the page slide, effectStep steps the transition, loopTick drives blinking,
     * resultTicks and bannerTicks count down, and scrollHeight and scrollBox record the last
     * drawScroll for updateMenuScroll.
     */
    private int slide, effectStep, loopTick, resultTicks, bannerTicks, bannerId, scrollHeight, scrollBox;
    /**
     * Its lowest bit chooses whether the curtains close or open.
     */
    private byte effectType;
    /**
     * Queue of achievement indexes waiting for the banner, oldest first.
     */
    private byte[] banners = new byte[0];
    /**
     * The open dialogue, its current page of three lines and its page count.
     */
    private String dialogText;
    private int dialogPage, dialogPages;
    /** The camera position {x, y} a cutscene's camera lock keeps for the frame, or null. */
    private int[] heldView;

    /**
     * The font metrics come before resumeRect, which is built from them; GameEngine is built last,
     * after the camera and painter it can reach through this canvas exist.
     */
    public GameCanvas(GameMIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        height = font.getHeight();
        width = font.stringWidth("Ti\u1ebfp") / 2 + 2;
        resumeRect = new int[] { 235 - 2 * width, 315 - height, 2 * width, height };
        camera = new Sprite();
        painter = new ImageDrawer();
        painter.camera = camera;
        camera.painter = painter;
        // The camera covers the whole 240 by 320 screen.
        camera.setBounds(0, 0, 240, 320);
        camera.setSize(240, 320);
        game = new GameEngine(this);
    }

    /**
     * Each call starts a new thread on run().
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * The loop ends after its current frame without exiting the MIDlet, because quit stays unset.
     */
    public void stop() {
        running = false;
    }

    /** Ends the loop after the current frame and quits the MIDlet. */
    public void requestStop() {
        quit = true;
        running = false;
    }

    /**
     * A new engine starts from its initial state, and input still held from the old one is cleared
     * so it does not act in the new one.
     */
    public void restart() {
        game = new GameEngine(this);
        InputHandler.clearInput();
    }

    /**
     * Paces frames at 100 ms: a frame that takes 35 ms sleeps 65, and one that takes 120 ms gives
     * a wait of -20 and sleeps the 10 ms floor.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            runFrame();
            // Waits for the repaint requested in runFrame to finish before the sleep is measured.
            serviceRepaints();
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10 ? 10 : wait);
            } catch (InterruptedException e) {
            }
        }
        // Only requestStop sets quit, so stop() leaves the MIDlet running.
        if (quit) {
            midlet.exit();
        }
    }

    /**
     * One tick: input always; while not paused the game, the charge timer, slides and banners.
     * Synchronized with paint, so a frame is never painted half done.
     */
    public final synchronized void runFrame() {
        // Runs even while paused, so the pause box can still react to keys and touches.
        game.handleInput();
        if (!paused) {
            game.update();
            game.tick();
            game.advanceCharge();
            // Title particles move only in states 5 to 7, the screens that draw them.
            if (game.state >= 5 && game.state <= 7) {
                game.updateParticles();
            }
            // needsRedraw clears on the tick the slide count reaches 0.
            if (slide > 0 && --slide == 0) {
                needsRedraw = false;
            }
            // resultLocked clears on the tick the count-up finishes.
            if (resultTicks > 0 && --resultTicks == 0) {
                resultLocked = false;
            }
            // A banner shows for BANNER ticks; the next queued one is taken only on a tick that
            // starts with no banner showing.
            if (bannerTicks > 0) {
                bannerTicks--;
            } else if (banners.length > 0) {
                bannerId = banners[0];
                banners = ImageLoader.removeAt(0, banners);
                bannerTicks = BANNER;
            }
        }
        // Asks for paint; run() then waits for it with serviceRepaints.
        repaint();
    }

    /**
     * Each input callback only records the event in InputHandler; GameEngine acts on it at the
     * next handleInput.
     */
    protected void keyPressed(int code) {
        InputHandler.keyDown(code);
    }

    protected void keyReleased(int code) {
        InputHandler.releaseKey(code);
    }

    protected void pointerPressed(int x, int y) {
        InputHandler.touchDown(x, y);
    }

    protected void pointerDragged(int x, int y) {
        InputHandler.touchDrag(x, y);
    }

    protected void pointerReleased(int x, int y) {
        InputHandler.touchUp(x, y);
    }

    /**
     * Pauses whenever the canvas is hidden, for example by an incoming call.
     */
    protected void hideNotify() {
        paused = true;
    }

    // ---- loading: art is optional, every missing image is ImageLoader's blank placeholder

    public void loadLogo() {
        splash = ImageLoader.loadImage("/logo.png");
    }

    public void unloadLogo() {
        splash = null;
        ImageLoader.collectGarbage();
    }

    /** Start-up art: 0 the logo in the player's ring, 1 the title, 2 the page and 3 the dialogue backgrounds. */
    public void loadImageGroup(byte group) {
        // Loads /ui/<group>.png into that slot; groups 0 to 3 are used.
        ui[group] = ImageLoader.loadImage("/ui/" + group + ".png");
        logoImage = ui[0];
    }

    /** Icons of the main menu entries, by action code. */
    public void loadMenuImages() {
        // Loads one icon per menu label, so menuIcons lines up with menuLabels by action code.
        menuIcons = ImageLoader.loadImages("/ui/menu", menuLabels.length);
    }

    /**
     * Loads the menu icons only if they are not already held.
     */
    public void initMenu() {
        if (menuIcons == null) {
            loadMenuImages();
        }
    }

    public void releaseMenuImages() {
        menuIcons = null;
        ImageLoader.collectGarbage();
    }

    /** Rod images in five parts of three; a stage load then takes the equipped rod's image. */
    public void loadSprites(byte part, boolean menu, byte rod) {
        // Part p loads icons 3p to 3p + 2, capped at index 10: part 3 loads icons 9 and 10, and
        // part 4 loads none and only picks the stage rod.
        for (int i = part * 3; i < part * 3 + 3 && i < rodIcons.length; i++) {
            rodIcons[i] = ImageLoader.loadImage("/fishRod/" + i + ".png");
        }
        if (!menu && part == 4) {
            setRodImage(rod);
        }
    }

    /**
     * The rod index must be below 11 and its part already loaded, or rodImage takes whatever is in
     * that slot.
     */
    public void setRodImage(byte rod) {
        rodImage = rodIcons[rod];
    }

    /** Icons of the four stage buttons. */
    public void loadBattleImages(byte part) {
        // Loads /ui/hud<part>.png into slot part, 0 to 3, matching buttonRects.
        hudIcons[part] = ImageLoader.loadImage("/ui/hud" + part + ".png");
    }

    /**
     * Fresh empty slots replace the icons, and the rod image is dropped with them.
     */
    public void releaseBattleImages() {
        hudIcons = new Image[4];
        rodImage = null;
        ImageLoader.collectGarbage();
    }

    // ---- effects, slides, dialogues, banners

    /** Slides the page in from below; GameEngine waits for needsRedraw to clear before input. */
    public void startSlide() {
        // paint shifts the page down by slide * 48 pixels, 240 at the start and 48 less on each
        // tick until it rests at 0.
        needsRedraw = true;
        slide = SLIDE;
    }

    /** Even effects uncover the screen, odd ones cover it; the owner steps it with advanceFrame. */
    public void startTransition(byte effect) {
        // effectStep restarts at 0, so a new transition always runs its full eight steps.
        effectType = effect;
        effectStep = 0;
        effectActive = true;
    }

    public void advanceFrame() {
        // The eighth step ends the effect, and paint then stops drawing the curtains.
        if (++effectStep >= EFFECT) {
            effectActive = false;
        }
    }

    /**
     * Blink phases read bits of this count: bit 0 for the stage border, bit 1 for the low-stamina
     * bar.
     */
    public void advanceLoop() {
        loopTick++;
    }

    /**
     * Only affects the stage while its sub-state is 5 or 6.
     */
    public void beginOverlay() {
        overlay = true;
    }

    public void endOverlay() {
        overlay = false;
    }

    /** Opens a box showing the text three lines at a time; the mode of the caller is not needed. */
    public void setDialog(byte mode, String text) {
        dialogText = text;
        dialogPage = 0;
        // Measures with a count of 0 and rounds up to pages of three lines: 7 lines give (7 + 2) /
        // 3 = 3 pages.
        dialogPages = (drawText(text, 0, 0, 212, 0, 0) + 2) / 3;
        dialogActive = true;
    }

    /** Input pages the dialogue; a running cutscene or stage script takes it so it can step on. */
    public void updateDialog() {
        // In a cutscene (state 16) or a running stage script (state 11, sub-state 7) the dialogue
        // is not paged here, so dialogActive stays set until other code pages or clears it.
        if (InputHandler.pressKey(-1) || InputHandler.isGestureDone()) {
            if (game.state == 16) {
                game.roles.advanceScript();
            } else if (game.state == 11 && game.subState == 7 && game.scripts.running) {
                game.scripts.advance();
            } else {
                advanceDialog();
            }
        }
    }

    public void advanceDialog() {
        // Closes the box once the last page has been passed.
        if (++dialogPage >= dialogPages) {
            dialogActive = false;
        }
    }

    public void clearDialog() {
        dialogActive = false;
    }

    /**
     * Adds the achievement to the end of the queue; runFrame shows the queued ones one at a time.
     */
    public void showAchievement(byte index) {
        banners = ImageLoader.append(index, banners);
    }

    /**
     * Starts the ten-tick count-up of the catch rewards; runFrame clears resultLocked when it
     * ends.
     */
    public void resetResultAnim() {
        resultTicks = RESULT;
        resultLocked = true;
    }

    /**
     * True while a banner shows or the result count-up runs.
     */
    public boolean isPopupBusy() {
        return bannerTicks > 0 || resultTicks > 0;
    }

    /** Scrolls a sub-menu text taller than its box up, restarting below the box. */
    public void updateMenuScroll() {
        // Moves the text up one pixel a call and, once it is fully above the box, restarts it just
        // below: with a box of 148 and text of 300, the offset runs 0, -1, ... until -301, then
        // jumps to 148. It uses the measures of the latest drawScroll.
        if (scrollHeight > scrollBox && --game.listScroll < -scrollHeight) {
            game.listScroll = scrollBox;
        }
    }

    /**
     * Each text ends with '|' so drawBuy can add the message count on a new line; case 0 asks the
     * engine for the current gift reward, and any code above 6 gets the last text.
     */
    public String describeShopItem(byte item) {
        switch (item) {
            case 0:
                return "Qu\u00e0 t\u00edch l\u0169y theo th\u1eddi gian: khi \u0111\u1ea7y nh\u1eadn " + game.getChargeReward() + " v\u00e0ng.|";
            case 1:
                return "Nh\u1eadn ngay 50000 v\u00e0ng.|";
            case 2:
                return "Nh\u1eadn 10 Long T\u1ec7.|";
            case 3:
                return "G\u00f3i l\u1edbn: 6 Long T\u1ec7, 60000 v\u00e0ng v\u00e0 2 l\u01b0\u1ee3t h\u1ed3i sinh.|";
            case 4:
                return "Nh\u1eadn 5 l\u01b0\u1ee3t h\u1ed3i sinh.|";
            case 5:
                return "L\u00ean 1 c\u1ea5p nh\u00e2n v\u1eadt. Gi\u00e1 10000 v\u00e0ng.|";
            case 6:
                return "Nh\u00e2n 3 kinh nghi\u1ec7m. Gi\u00e1 100000 v\u00e0ng.|";
            default:
                return "Hi\u00ean Vi\u00ean Ti\u00ean Can, c\u1ea7n c\u00e2u m\u1ea1nh nh\u1ea5t.|";
        }
    }

    /**
     * Shows how much has been spent in the shop so far, taken from GameEngine.shopSpent.
     */
    public String describeOffer() {
        return "Ti\u00eau \u0111\u1ee7 12 \u0111\u1ed3ng \u1edf c\u1eeda h\u00e0ng \u0111\u1ec3 nh\u1eadn Hi\u00ean Vi\u00ean Ti\u00ean Can. \u0110\u00e3 ti\u00eau: " + game.shopSpent + " \u0111\u1ed3ng.|";
    }

    // ---- drawing

    protected synchronized void paint(Graphics g) {
        // Set first, because every helper below draws through painter.graphics.
        painter.graphics = g;
        g.setFont(font);
        // The clip is reset at the start because drawScroll narrows it.
        g.setClip(0, 0, 240, 320);
        GameEngine e = game;
        int s = e.state;
        // && binds tighter than ||, so this means states 8 to 14 other than the stage (11), or
        // state 17; those pages get the plain background and slide in from below.
        if (s >= 8 && s <= 14 && s != 11 || s == 17) {
            fill(BG, 0, 0, 240, 320);
            g.translate(0, slide * 48);
        }
        switch (s) {
            case 0:
            case 1:
                // States 0 and 1: the splash on white, centred at (120, 150).
                fill(0xffffff, 0, 0, 240, 320);
                g.drawImage(splash, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
                label("C\u00c2U C\u00c1 T\u1ee8 H\u1ea2I", 120, 200, CENTER, PANEL);
                break;
            // State 2: the sound question, with left and right soft-key captions on the bottom
            // edge.
            case 2:
                drawTitle();
                label("B\u1eadt \u00e2m thanh?", 120, 200, CENTER, TEXT);
                label("C\u00f3", 10, 310 - height, TOP_LEFT, TEXT);
                label("Kh\u00f4ng", 230, 310 - height, RIGHT, TEXT);
                break;
            // State 3: the progress bar fills over 40 ticks; at stateTicks 10 it is 200 * 10 / 40
            // = 50 pixels wide, and it stays full after 40.
            case 3:
                fill(BG, 0, 0, 240, 320);
                drawBox(loadingTip, 20, 120, 200);
                fill(DIM, 20, 250, 200, 8);
                fill(HIGHLIGHT, 20, 250, 200 * Math.min(e.stateTicks, 40) / 40, 8);
                label("\u0110ang t\u1ea3i...", 120, 262, CENTER, TEXT);
                break;
            // State 4: the stage name and its targets before the stage starts.
            case 4:
                fill(BG, 0, 0, 240, 320);
                drawBox("&" + stageNames[e.selectedIndex] + "#|" + targets(false) + "||Nh\u1ea5n 5 \u0111\u1ec3 b\u1eaft \u0111\u1ea7u.", 20, 90,
                        200);
                break;
            case 5:
            case 6:
                drawTitle();
                // Bit 2 of frameCounter blinks the prompt four ticks on and four off.
                if (s == 6 && (e.frameCounter & 4) == 0) {
                    label("Nh\u1ea5n 5 \u0111\u1ec3 b\u1eaft \u0111\u1ea7u", 120, 250, CENTER, TEXT);
                }
                break;
            // State 7: an open confirmation replaces the carousel for that frame.
            case 7:
                drawTitle();
                if (popup != 0) {
                    drawPrompt(popupTexts[popup - 1], "C\u00f3", "Kh\u00f4ng");
                    break;
                }
                // The action code of the selected entry picks both its label and its icon.
                byte code = e.menuLayout[e.menuTab][e.menuIndex];
                drawButton(MENU_LEFT, "<", false);
                drawButton(MENU_LABEL, menuLabels[code], true);
                drawButton(MENU_RIGHT, ">", false);
                g.drawImage(menuIcons[code], 47, 292, TOP_LEFT);
                break;
            case 8:
                drawPage("Th\u00f4ng tin", playerInfo(), 30);
                drawKeys(null, "Tr\u1edf v\u1ec1");
                break;
            case 9:
                drawPage("H\u01b0\u1edbng d\u1eabn", helpPages[helpPage], 30);
                label("< " + (helpPage + 1) + "/" + helpPages.length + " >", 120, 270, CENTER, HIGHLIGHT);
                drawKeys(null, "Tr\u1edf v\u1ec1");
                break;
            case 10:
                drawPage("Gi\u1edbi thi\u1ec7u",
                        "&C\u00e2u C\u00e1 T\u1ee9 H\u1ea3i#|Phi\u00ean b\u1ea3n 1.0||Theo ch\u00e2n Ti\u1ec3u Long v\u00e0 Long T\u1ec7 c\u00e2u c\u00e1 kh\u1eafp b\u1ed1n bi\u1ec3n.", 30);
                drawKeys(null, "Tr\u1edf v\u1ec1");
                break;
            // State 11 is the stage with its HUD; state 15 draws the stage without HUD under the
            // result panel.
            case 11:
                drawStage(true);
                break;
            case 12:
                drawDifficulty();
                break;
            case 13:
                drawShop();
                break;
            case 14:
                drawSubMenu();
                break;
            case 15:
                drawStage(false);
                drawResult();
                break;
            case 16:
                // A held view overrides the camera for this frame, so the scene and roles are
                // drawn where the lock began.
                if (heldView != null) {
                    camera.posX = heldView[0];
                    camera.posY = heldView[1];
                }
                fillScene();
                e.roles.render();
                break;
            case 17:
                drawBuy();
                break;
        }
        // Undoes any slide offset, so the banner, dialogue, curtains and pause box never move with
        // the page.
        g.translate(0, -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        // The banner covers a strip one line plus 6 pixels high at the top.
        if (bannerTicks > 0) {
            fill(PANEL, 0, 0, 240, height + 6);
            label("Th\u00e0nh t\u1ef1u: " + e.achievementNames[bannerId][0], 120, 3, CENTER, HIGHLIGHT);
        }
        if (dialogActive) {
            // The box is three lines plus 12 pixels tall; lines dialogPage * 3 to dialogPage * 3 +
            // 2 are drawn into it.
            drawPanel(6, 200, 228, 3 * height + 12);
            g.drawImage(ui[3], 6, 200, TOP_LEFT);
            drawText(dialogText, 14, 206, 212, dialogPage * 3, 3);
        }
        if (effectActive) {
            // cover grows 20 pixels a step; an even effect takes 160 minus that, so its two black
            // bands shrink from the full screen to nothing, while an odd one grows from 0 to 140
            // pixels each.
            int cover = effectStep * 160 / EFFECT;
            if ((effectType & 1) == 0) {
                cover = 160 - cover;
            }
            // One band hangs from the top and the other rises from the bottom.
            fill(0, 0, 0, 240, cover);
            fill(0, 0, 320 - cover, 240, cover);
        }
        // Drawn last so the pause box sits on top of everything.
        if (paused) {
            dim();
            drawBox("&T\u1ea1m d\u1eebng#", 60, 140, 120);
            drawButton(resumeRect, "Ti\u1ebfp", true);
        }
    }

    /**
     * Draws a composite sprite at world (x, y): parts are rows 2.. of frames[frame], each
     * {module, dx, dy, transform} over modules {image, x, y, w, h}; mirrored unless facing right.
     * Every caller passes the last two flags as (true, false); they change nothing.
     */
    public void drawLayer(Image[] images, short[][] modules, short[][][] frames, int x, int y, int frame,
            boolean facingRight, boolean b1, boolean b2) {
        // Rows 0 and 1 of a frame hold no parts and are skipped.
        short[][] parts = frames[frame];
        for (int i = 2; i < parts.length; i++) {
            short[] part = parts[i];
            short[] m = modules[part[0]];
            // Facing left negates the part's x offset and swaps its transform through MIRROR, so
            // transform 0 becomes 2 and 4 becomes 5; y offsets stay as they are.
            int dx = facingRight ? part[1] : -part[1];
            int t = facingRight ? part[3] : MIRROR[part[3]];
            // The module gives the image index and the source rectangle; the camera turns the
            // world position into screen coordinates.
            painter.drawTransformed(images[m[0]], m[1], m[2], m[3], m[4], t, camera.toLocalX(x + dx),
                    camera.toLocalY(y + part[2]));
        }
    }

    /** Text with a one-pixel dark outline. */
    public void drawOutlinedText(String text, int x, int y, int anchor, int color) {
        // Four black copies shifted one pixel left, right, up and down, then the text in its
        // colour on top.
        Graphics g = painter.graphics;
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** A text box at (x, y); a negative coordinate puts it 10 pixels from that edge. */
    public void drawMessage(String text, byte x, byte y) {
        // The coordinates are bytes, so a box can start at most 127 pixels in; the box is 220
        // wide.
        drawBox(text, x < 0 ? 10 : x, y < 0 ? 10 : y, 220);
    }

    /** The skill animation, from GameEngine's skill type, step and tick. */
    public void drawSkill() {
        // Every ring is centred on the screen at (120, 160).
        GameEngine e = game;
        int t = e.skillTick;
        // Any skill type other than 0 only draws the shrinking ring, during step 0, and the tick
        // must stay below 5.
        if (e.skillType != 0) {
            if (e.skillStep == 0) {
                ring(0x9ad0ff, skillFrames[2][t]);
            }
            return;
        }
        switch (e.skillStep) {
            case 0:
                // Step 0 grows the ring 6 pixels a tick: tick 5 gives radius 30.
                ring(HIGHLIGHT, t * 6);
                break;
            case 1:
                ring(HIGHLIGHT, burstFrames[1][t]);
                break;
            case 2:
                ring(TEXT, burstFrames[3][t]);
                break;
            case 3:
                // Step 3 flashes the whole screen pale.
                fill(0xfff4c0, 0, 0, 240, 320);
                break;
            case 4:
                painter.graphics.setColor(HIGHLIGHT);
                // Each active particle draws a 45 degree streak from (p[2], p[3]), downward and to
                // the left when p[9] is 0, otherwise to the right; type 5 at tick 1 gives length
                // 12, ending at (x - 12, y + 12).
                for (int i = 0; i < e.bgParticles.length; i++) {
                    short[] p = e.bgParticles[i];
                    if (p[0] != 0) {
                        int len = burstFrames[p[1]][p[4]];
                        painter.graphics.drawLine(p[2], p[3], p[9] == 0 ? p[2] - len : p[2] + len, p[3] + len);
                    }
                }
                break;
        }
    }

    /**
     * Each cutscene update while its camera lock holds (RoleFactory opcode 25, around the scripted
     * skill that drawSkill() paints in screen space): keeps the camera position the update starts from,
     * and paint draws the scene there, so no pan or follow of the script slides it under the skill.
     */
    public void lockCamera() {
        // Only the first call of a lock stores the position, so later calls keep the view the lock
        // started with.
        if (heldView == null) {
            heldView = new int[] { camera.posX, camera.posY };
        }
    }

    /** A locked frame has painted its skill: the next locked update keeps the view again. */
    public void unlockCamera() {
        heldView = null;
    }

    /** End of every cutscene frame: no kept view outlives it, also when the script unlocked in its update. */
    public void releaseCamera() {
        unlockCamera();
    }

    private void drawTitle() {
        // Sky in the upper half and sea in the lower, then the title art and the title.
        fill(0x2f7fc4, 0, 0, 240, 160);
        fill(0x134b7a, 0, 160, 240, 160);
        painter.graphics.drawImage(ui[1], 0, 0, TOP_LEFT);
        label("C\u00c2U C\u00c1 T\u1ee8 H\u1ea2I", 120, 90, CENTER, HIGHLIGHT);
        short[][] sparks = game.particles;
        // Each active spark (field 0 not zero) is a square sized by sparkFrames[type][frame], with
        // its type in field 1, position in fields 2 and 3, and frame in field 4.
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i][0] != 0) {
                int size = sparkFrames[sparks[i][1]][sparks[i][4]];
                fill(TEXT, sparks[i][2], sparks[i][3], size, size);
            }
        }
    }

    /** The stage scene, then its HUD, panels and tutorial hint when hud is set. */
    private void drawStage(boolean hud) {
        GameEngine e = game;
        Graphics g = painter.graphics;
        // Each layer paints over the ones before it, so the water drawn after battle.paint covers
        // what lies under it.
        fillScene();
        e.mapLayer.drawBackground();
        e.battle.paint();
        e.mapLayer.drawWater();
        e.mapLayer.drawParticles();
        // Script actors appear only in sub-state 7, and the skill animation only in sub-state 1.
        if (e.subState == 7) {
            e.scripts.drawActors();
        }
        if (e.subState == 1) {
            drawSkill();
        }
        if (!hud) {
            return;
        }
        if (flashBorder) {
            // Two one-pixel rectangles make a two-pixel border that changes colour every loopTick.
            g.setColor((loopTick & 1) == 0 ? HIGHLIGHT : CURSOR);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
        }
        CooldownRing p = e.battle.player;
        fill(PANEL, 0, 0, 240, 26);
        // Below a fifth of max stamina the bar blinks: 19 of 100 gives 95 < 100, so it shows
        // CURSOR for two ticks and green for two.
        bar(4, 4, p.stamina, p.maxStamina,
                p.stamina * 5 < p.maxStamina && (loopTick & 2) == 0 ? CURSOR : 0x40d040);
        // The power bar is full when power reaches the cost from GameEngine.chargeCost.
        bar(4, 16, p.power, GameEngine.chargeCost(), HIGHLIGHT);
        g.drawImage(rodImage, 110, 4, TOP_LEFT);
        label("Lv" + p.level + "  " + e.gold + " v\u00e0ng", 236, 6, RIGHT, TEXT);
        // rewardPairs holds {fish, target} pairs and rewardCounts[i + 1] the catch so far; pairs
        // {3, 5, 7, 2} give two right-aligned lines, fish 3 with "n/5" at y 30 and fish 7 with
        // "n/2" one line below.
        for (int i = 0; i < e.rewardPairs.length; i += 2) {
            drawOutlinedText(e.battle.fishInfo[e.rewardPairs[i]][0] + " " + e.rewardCounts[i + 1] + "/" + e.rewardPairs[i + 1],
                    236, 30 + i / 2 * height, RIGHT, HIGHLIGHT);
        }
        // The first button shows the number of charges left from skillInfo[0]; the labels follow
        // the order of buttonRects.
        String[] labels = { "Long T\u1ec7 " + e.skillInfo[0], "Tuy\u1ec7t k\u1ef9", "Menu", "V\u1eadt ph\u1ea9m" };
        for (int i = 0; i < 4; i++) {
            drawButton(buttonRects[i], labels[i], false);
            g.drawImage(hudIcons[i], buttonRects[i][0], buttonRects[i][1], TOP_LEFT);
        }
        if (e.tutorialShown) {
            drawBox(e.tutorialHint == 1 ? aimTip : tipTexts[e.tutorialId], 20, 120, 200);
        }
        // Dims the stage before the prompt so only the prompt stays bright.
        if (overlay && (e.subState == 5 || e.subState == 6)) {
            dim();
        }
        // Only the end-of-stage prompts below slide; the HUD drawn above stays in place.
        g.translate(0, slide * 48);
        switch (e.subState) {
            // Sub-state 2, stage clear: a short banner while subPhase is below 2, then the reward
            // prompt, which names the unlocked tier when stageResult is above 0.
            case 2:
                if (e.subPhase < 2) {
                    drawBox("&QUA C\u1eecA!#", 60, 140, 120);
                } else {
                    drawPrompt("&Qua c\u1eeda!#|Th\u01b0\u1edfng: " + e.clearGold + " v\u00e0ng, " + e.clearExp + " EXP"
                            + (e.stageResult > 0 ? "|\u0110\u00e3 m\u1edf \u0111\u1ed9 kh\u00f3 " + difficultyLabels[e.stageResult] : ""), null,
                            "Ti\u1ebfp");
                }
                break;
            // Sub-state 5, failure: banner, then the failure notice, then the replay question from
            // subPhase 3 on.
            case 5:
                if (e.subPhase < 2) {
                    drawBox("&TH\u1ea4T B\u1ea0I#", 60, 140, 120);
                } else if (e.subPhase == 2) {
                    drawPrompt("&Th\u1ea5t b\u1ea1i!# Ch\u01b0a c\u00e2u \u0111\u1ee7 c\u00e1 m\u1ee5c ti\u00eau.", null, "Ti\u1ebfp");
                } else {
                    drawPrompt("Ch\u01a1i l\u1ea1i c\u1eeda n\u00e0y?", "C\u00f3", "Kh\u00f4ng");
                }
                break;
            case 6:
                // Offers a revive while any remain, else a purchase when buyCounts[0] is not zero,
                // else only reports the loss.
                drawPrompt(e.revives > 0 ? "H\u1ebft th\u1ec3 l\u1ef1c! H\u1ed3i sinh? C\u00f2n " + e.revives + " l\u01b0\u1ee3t."
                        : e.buyCounts[0] != 0 ? "H\u1ebft th\u1ec3 l\u1ef1c! Mua th\u00eam l\u01b0\u1ee3t h\u1ed3i sinh?" : "H\u1ebft th\u1ec3 l\u1ef1c!", "C\u00f3", "Kh\u00f4ng");
                break;
        }
    }

    private void drawResult() {
        GameEngine e = game;
        String text;
        if (e.resultPage == 0) {
            // Counts the rewards up over RESULT ticks: with catchGold 500 and 6 ticks left, done
            // is 4 and the panel shows 500 * 4 / 10 = 200.
            int done = RESULT - resultTicks;
            text = "&C\u00e2u \u0111\u01b0\u1ee3c c\u00e1 qu\u00fd!#|V\u00e0ng +" + e.catchGold * done / RESULT + "|EXP +" + e.catchExp * done / RESULT;
        } else if (e.bonusId < 0) {
            text = "L\u1ea7n n\u00e0y kh\u00f4ng c\u00f3 ph\u1ea7n th\u01b0\u1edfng.";
        } else {
            // The second page names the bonus and says whether it was applied or which level it
            // needs.
            text = "&" + bonusNames[e.bonusId] + "#|"
                    + (e.bonusApplied ? "\u0110\u00e3 nh\u1eadn!" : "C\u1ea7n c\u1ea5p " + e.bonusMinLevel[e.bonusId] + " \u0111\u1ec3 nh\u1eadn.");
        }
        drawPanel(20, 90, 200, 140);
        drawText(text, 28, 96 + resultScroll, 184, 0, 6);
        // The bonus button appears only on the first page, when a bonus exists.
        if (e.resultPage == 0 && e.hasBonus) {
            drawButton(resultRect, "Ph\u1ea7n th\u01b0\u1edfng", true);
        }
    }

    private void drawDifficulty() {
        GameEngine e = game;
        byte stage = e.selectedIndex;
        int tier = e.tierIndex;
        drawPage(stageNames[stage], null, 0);
        drawButton(difficultyArrows[0], "<", false);
        drawButton(difficultyArrows[1], ">", false);
        // Tier button i sits at 62 + i * 41 and shows '*' once that tier is cleared; the selected
        // tier is lit.
        for (int i = 0; i < difficultyLabels.length; i++) {
            drawButton(new int[] { difficultyX + i * (31 + difficultyGap), difficultyY, 31, 19 },
                    e.isTierCleared(stage, (byte) i) ? "*" : String.valueOf(i + 1), i == tier);
        }
        // A tier is open when it is below the stage's slot level, capped at 3: slot level 2 opens
        // tiers 0 and 1 and marks tier 2.
        String lockNote = tier < Math.min(e.slotLevels[stage], 3) ? "" : " (ch\u01b0a m\u1edf)";
        drawText("&" + difficultyLabels[tier] + "#" + lockNote + "|C\u1ea5p y\u00eau c\u1ea7u: " + e.getRequiredLevel(stage)
                + "|C\u1ea7n c\u00e2u n\u00ean d\u00f9ng: " + e.rodNames[e.getRodForStage(stage)][0] + "|" + targets(false), 14, 64, 212,
                0, 14);
        if (difficultyPopup == 1) {
            drawPrompt("\u0110\u1ed9 kh\u00f3 n\u00e0y ch\u01b0a m\u1edf! H\u00e3y qua \u0111\u1ed9 kh\u00f3 tr\u01b0\u1edbc.", null, null);
        } else if (difficultyPopup == 2) {
            drawPrompt("C\u1ea5p ch\u01b0a \u0111\u1ee7! C\u1ea7n c\u1ea5p " + e.getRequiredLevel(stage) + ".", null, null);
        }
        drawKeys("B\u1eaft \u0111\u1ea7u", "Tr\u1edf v\u1ec1");
    }

    private void drawShop() {
        GameEngine e = game;
        drawPage("Ti\u1ec7m c\u1ea7n c\u00e2u", null, 0);
        label(e.gold + " v\u00e0ng", 228, 8, RIGHT, TEXT);
        // Eight rods per page in a 4 by 2 grid, starting at shopPage * 8, with the shop cursor
        // framed.
        drawGrid(4, 4, 2, e.shopRods.length, shopPage * 8, e.shopCursor);
        drawScroll(shopText, 140, shopTextScroll);
        drawKeys("Mua", "Tr\u1edf v\u1ec1");
        // Step 1 asks to confirm the purchase with the rod's name and price from rodStats[rod][2];
        // higher steps show the outcome from shopMessages.
        if (e.shopStep == 1) {
            byte rod = e.shopRods[e.shopCursor];
            drawPrompt("Mua " + e.rodNames[rod][0] + " gi\u00e1 " + e.rodStats[rod][2] + " v\u00e0ng?", "Mua", "H\u1ee7y");
        } else if (e.shopStep > 1) {
            drawPrompt(shopMessages[e.shopStep], null, null);
        }
    }

    private void drawSubMenu() {
        GameEngine e = game;
        // cursorOnList means the title has the focus: it shows arrows and CURSOR colour, and no
        // grid cell is framed.
        byte choice = e.currentChoices[e.listPos];
        boolean onGrid = !e.cursorOnList;
        drawPage(e.cursorOnList ? "< " + choiceNames[choice] + " >" : choiceNames[choice], null, 0);
        // The items grid has 2 columns, the others 4: on the items page, page 1, row 2, column 1
        // give 8 + 4 + 1 = 13; with the focus on the title, sel is -1.
        int sel = onGrid ? page * 8 + row * (choice == 8 ? 2 : 4) + column : -1;
        switch (choice) {
            case 3:
                drawScroll("&" + stageNames[e.selectedIndex] + "#|" + targets(true), 30, e.listScroll);
                break;
            case 4:
                drawScroll(playerInfo(), 30, e.listScroll);
                break;
            case 5:
                drawGrid(1, 4, 2, e.achievements.length, page * 8, sel);
                // The described achievement follows page, row and column even while the title has
                // the focus.
                drawScroll("&" + e.achievementNames[page * 8 + row * 4 + column][0] + "#|" + achievementText, 140,
                        e.listScroll);
                break;
            case 6:
                for (int i = 0; i < pauseOptions.length; i++) {
                    // Buttons are 8 * width wide, centred on x 120, and lit only for the cursor
                    // row while the list has the focus.
                    drawButton(new int[] { 120 - 4 * width, pauseListY + i * pauseRowHeight, 8 * width, height + 8 },
                            pauseCaptions[pauseOptions[i]], onGrid && e.cursor == i);
                }
                // Step 2 dims the options first so its prompt stands out; any step other than 0
                // asks before leaving.
                if (e.popupStep == 2) {
                    dim();
                }
                if (e.popupStep != 0) {
                    drawPrompt(e.popupStep == 2 ? "V\u1ec1 menu s\u1ebd b\u1ecf d\u1edf c\u1eeda n\u00e0y. V\u1ec1 menu?" : "V\u1ec1 menu ch\u00ednh?", "C\u00f3",
                            "Kh\u00f4ng");
                }
                break;
            case 7:
                drawGrid(2, 4, 2, e.collected.length, page * 8, sel);
                drawScroll(collectionText, 140, e.listScroll);
                break;
            case 8:
                label(e.gold + " v\u00e0ng", 228, 8, RIGHT, TEXT);
                drawGrid(3, 2, 4, e.shopOrder.length, page * 8, sel);
                drawScroll(itemText, 140, e.listScroll);
                // popupStep 6 and up shows messageText, with Buy and Cancel keys only at step 6;
                // steps 4 and 5 report the gift's remaining minutes or the gold received; steps 1
                // to 3 show itemPopups.
                if (e.popupStep >= 6) {
                    drawPrompt(messageText, e.popupStep == 6 ? "Mua" : null, e.popupStep == 6 ? "H\u1ee7y" : null);
                } else if (e.popupStep >= 4) {
                    drawPrompt(e.popupStep == 4 ? "Qu\u00e0 ch\u01b0a \u0111\u1ea7y, c\u00f2n kho\u1ea3ng " + rewardAmount + " ph\u00fat."
                            : "Nh\u1eadn \u0111\u01b0\u1ee3c " + rewardAmount + " v\u00e0ng!", null, null);
                } else if (e.popupStep > 0) {
                    drawPrompt(itemPopups[e.popupStep], null, null);
                }
                break;
            case 9:
                // One cell per stage, with stars for its slot level, plus the shop shortcut
                // button.
                drawGrid(0, 4, 2, e.slotLevels.length, page * 8, sel);
                drawScroll(stageText, 140, e.listScroll);
                drawButton(shortcutRect, "0: Ti\u1ec7m", false);
                break;
            case 10:
                drawRods();
                break;
        }
        drawKeys("Ch\u1ecdn", "Tr\u1edf v\u1ec1");
    }

    private void drawRods() {
        GameEngine e = game;
        byte rod = e.currentRod;
        // With no popup the equipped rod is shown with its name and level, and the button to
        // change it.
        if (e.popupStep == 0) {
            drawIconBox(rod, rodIconX, rodIconY, false);
            drawText("&" + e.rodNames[rod][0] + "#|Lv " + e.rodStats[rod][0], 72, 36, 80, 0, 2);
            drawButton(rodSelectRect, "\u0110\u1ed5i c\u1ea7n", false);
        } else {
            rod = e.cursor;
            // The strip starts rodCursor places before the cursor: cursor 5 and rodCursor 1 show
            // rods 4, 5 and 6 with rod 5 framed.
            int first = Math.max(0, e.cursor - rodCursor);
            for (int i = first; i < first + 3 && i < e.ownedFlags.length; i++) {
                drawIconBox(i, rodListX + (i - first) * (43 + rodListGap), rodListY, i == rod);
            }
            drawButton(rodArrows[0], "<", false);
            drawButton(rodArrows[1], ">", false);
            // Names the rod under the cursor and marks it when it is not owned.
            label(e.rodNames[rod][0] + (e.ownedFlags[rod] != 0 ? "" : " (ch\u01b0a c\u00f3)"), 120, 84, CENTER, HIGHLIGHT);
        }
        // The scrolling text is the second field of the rod's names entry.
        drawScroll(e.rodNames[rod][1], 110, e.listScroll);
    }

    private void drawBuy() {
        GameEngine e = game;
        String text;
        String ok = "G\u1eedi";
        String back = "Tr\u1edf v\u1ec1";
        // Soft keys default to send and back; each step replaces the text and may drop or rename a
        // key.
        switch (e.buyStep) {
            case 0:
                // Step 0 introduces the purchase: item 0 asks to activate the game, any other item
                // is described, and the number of messages needed is added.
                text = (e.buyItem == 0 ? "K\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i \u0111\u1ec3 ch\u01a1i ti\u1ebfp c\u00e1c c\u1eeda sau.|" : describeShopItem(e.buyItem))
                        + "C\u1ea7n g\u1eedi " + e.buyRequired + " tin nh\u1eafn.";
                ok = "\u0110\u1ed3ng \u00fd";
                break;
            case 1:
                text = "G\u1eedi tin nh\u1eafn \u0111\u1ec3 mua? (" + e.buyProgress + "/" + e.buyRequired + ")";
                break;
            case 2:
                // While sending, both keys are hidden so nothing can be pressed.
                text = "\u0110ang g\u1eedi tin nh\u1eafn...";
                ok = back = null;
                break;
            case 3:
                // Step 3 ends the purchase once enough messages went out, otherwise asks to send
                // the next one.
                if (e.buyProgress >= e.buyRequired) {
                    text = "Mua th\u00e0nh c\u00f4ng!";
                    ok = null;
                    back = "Ti\u1ebfp";
                } else {
                    text = "\u0110\u00e3 g\u1eedi " + e.buyProgress + "/" + e.buyRequired + ". G\u1eedi ti\u1ebfp?";
                }
                break;
            // Any other step reports a failed send and offers a retry.
            default:
                text = "G\u1eedi th\u1ea5t b\u1ea1i. Th\u1eed l\u1ea1i?";
                ok = "Th\u1eed l\u1ea1i";
                break;
        }
        drawPage("Mua v\u1eadt ph\u1ea9m", text, 30);
        drawKeys(ok, back);
    }

    /** Grid cells from first, kinds: 0 stages, 1 achievements, 2 collection, 3 items, 4 shop rods; sel is framed. */
    private void drawGrid(int kind, int cols, int rows, int count, int first, int sel) {
        GameEngine e = game;
        // Cells share a 208 by 88 area from (16, 32); 4 columns by 2 rows give 52 by 44 pixel
        // cells.
        int cw = 208 / cols;
        int ch = 88 / rows;
        // Stops at count, so the last page may have empty places.
        for (int i = 0; i < cols * rows && first + i < count; i++) {
            int n = first + i;
            int x = 16 + i % cols * cw;
            int y = 32 + i / cols * ch;
            String text = String.valueOf(n + 1);
            boolean on;
            switch (kind) {
                case 0:
                    on = e.slotLevels[n] != 0;
                    // Stages show one star per slot level above 1: level 3 draws "n**", and level
                    // 0 or 1 draws none.
                    text += "****".substring(0, Math.max(0, e.slotLevels[n] - 1));
                    break;
                case 1:
                    on = e.achievements[n] != 0;
                    break;
                case 2:
                    on = e.collected[n] != 0;
                    break;
                case 3:
                    on = true;
                    text = itemNames[e.shopOrder[n]];
                    break;
                default:
                    on = e.shopUnlocked[n] != 0;
                    // Owned rods say so; others show their level from rodStats[rod][0].
                    text = e.ownedFlags[e.shopRods[n]] != 0 ? "\u0110\u00e3 c\u00f3" : "Lv" + e.rodStats[e.shopRods[n]][0];
                    break;
            }
            fill(on ? ON : DIM, x + 2, y + 2, cw - 4, ch - 4);
            if (n == sel) {
                // drawRect covers w + 1 pixels, so the frame lands just inside the filled cell.
                rect(CURSOR, x + 1, y + 1, cw - 3, ch - 3);
            }
            label(text, x + cw / 2, y + (ch - height) / 2, CENTER, on ? TEXT : 0x98a4b0);
        }
        // Page number over the page count, rounded up: 9 entries give pages 1/2 and 2/2.
        label((first / 8 + 1) + "/" + ((count + 7) / 8), 120, 122, CENTER, TEXT);
    }

    private void drawIconBox(int rod, int x, int y, boolean selected) {
        // A 43-pixel square with a 42-pixel outline, the icon centred, and the rod's level below
        // its middle.
        fill(game.ownedFlags[rod] != 0 ? ON : DIM, x, y, 43, 43);
        rect(selected ? CURSOR : BORDER, x, y, 42, 42);
        painter.graphics.drawImage(rodIcons[rod], x + 21, y + 21, Graphics.HCENTER | Graphics.VCENTER);
        label(String.valueOf(game.rodStats[rod][0]), x + 21, y + 28, CENTER, TEXT);
    }

    /** A page: background art, a panel, its title and its text from the given top. */
    private void drawPage(String title, String text, int top) {
        painter.graphics.drawImage(ui[2], 0, 0, TOP_LEFT);
        drawPanel(6, 4, 228, 286);
        // The title turns CURSOR only in a sub-menu whose title has the focus.
        label(title, 120, 8, CENTER, game.state == 14 && game.cursorOnList ? CURSOR : HIGHLIGHT);
        if (text != null) {
            drawText(text, 14, top, 212, 0, 16);
        }
    }

    /** Text clipped to the box from top to 288, shifted by its scroll offset. */
    private void drawScroll(String text, int top, int scroll) {
        Graphics g = painter.graphics;
        // The box runs from top down to y 288; its height is kept for updateMenuScroll.
        scrollBox = 288 - top;
        g.clipRect(0, top, 240, scrollBox);
        // Draws up to 30 lines and records the text's full height in pixels for updateMenuScroll.
        scrollHeight = drawText(text, 14, top + scroll, 212, 0, 30) * height;
        // The full-screen clip is restored so later drawing is not cut.
        g.setClip(0, 0, 240, 320);
    }

    /** A centred prompt with optional soft keys. */
    private void drawPrompt(String text, String ok, String cancel) {
        drawBox(text, 20, 120, 200);
        drawKeys(ok, cancel);
    }

    /** A panel sized to its wrapped text. */
    private void drawBox(String text, int x, int y, int w) {
        // Measures first with a count of 0, so the panel is sized to the text: lines * height plus
        // 6 pixels above and below, with 8 pixels at each side.
        drawPanel(x, y, w, drawText(text, 0, 0, w - 16, 0, 0) * height + 12);
        drawText(text, x + 8, y + 6, w - 16, 0, 12);
    }

    private void drawKeys(String ok, String cancel) {
        if (ok != null) {
            drawButton(okButtonRect, ok, true);
        }
        if (cancel != null) {
            drawButton(cancelButtonRect, cancel, true);
        }
    }

    private void drawButton(int[] r, String text, boolean lit) {
        drawPanel(r[0], r[1], r[2], r[3]);
        if (lit) {
            rect(CURSOR, r[0] + 1, r[1] + 1, r[2] - 3, r[3] - 3);
        }
        // The label is centred across and set vertically in the middle of the rectangle.
        label(text, r[0] + r[2] / 2, r[1] + (r[3] - height) / 2, CENTER, TEXT);
    }

    private void drawPanel(int x, int y, int w, int h) {
        fill(PANEL, x, y, w, h);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border inside the
        // filled area.
        rect(BORDER, x, y, w - 1, h - 1);
    }

    private void bar(int x, int y, int value, int max, int color) {
        fill(DIM, x, y, 100, 8);
        // The bar is 100 pixels wide and the value is clamped to 0 .. max: 30 of 120 fills 25
        // pixels.
        fill(color, x, y, 100 * Math.max(0, Math.min(value, max)) / max, 8);
    }

    private void ring(int color, int r) {
        painter.graphics.setColor(color);
        // drawArc takes the bounding box, so a radius r gives a box of 2r from (120 - r, 160 - r).
        painter.graphics.drawArc(120 - r, 160 - r, 2 * r, 2 * r, 0, 360);
    }

    /** Darkens what is drawn so far with every other line. */
    private void dim() {
        painter.graphics.setColor(0);
        // Black lines on even rows leave every other row of the picture visible.
        for (int y = 0; y < 320; y += 2) {
            painter.graphics.drawLine(0, y, 239, y);
        }
    }

    /** Sky above the water line, sea below it; the map strip and the actors go on top. */
    private void fillScene() {
        // The water line is the map's groundY taken to screen coordinates, so it moves with the
        // camera.
        int water = camera.toLocalY(game.mapLayer.groundY);
        fill(0x79c4f0, 0, 0, 240, water);
        fill(0x15508f, 0, water, 240, 320 - water);
    }

    private void fill(int color, int x, int y, int w, int h) {
        painter.graphics.setColor(color);
        painter.graphics.fillRect(x, y, w, h);
    }

    private void rect(int color, int x, int y, int w, int h) {
        painter.graphics.setColor(color);
        painter.graphics.drawRect(x, y, w, h);
    }

    private void label(String text, int x, int y, int anchor, int color) {
        painter.graphics.setColor(color);
        painter.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Wraps the text to w at spaces and '|' and draws lines first .. first + count - 1 from
     * (x, y); returns the number of lines, so a count of 0 only measures.
     */
    private int drawText(String text, int x, int y, int w, int first, int count) {
        // line counts lines from 0, cx is where the next word starts, and lit is the highlight
        // state set by the markers.
        int line = 0;
        int cx = x;
        boolean lit = false;
        for (int i = 0, n = text.length(); i < n;) {
            char c = text.charAt(i);
            // Markers are not drawn: '|' starts a new line, '&' turns the highlight on and '#'
            // turns it off.
            if (c == '|' || c == '&' || c == '#') {
                if (c == '|') {
                    line++;
                    cx = x;
                } else {
                    lit = c == '&';
                }
                i++;
                continue;
            }
            int j = i + 1;
            // A space stays a word of its own, since the loop does not run for it; any other word
            // runs to the next space or marker.
            while (c != ' ' && j < n && "|&# ".indexOf(text.charAt(j)) < 0) {
                j++;
            }
            String word = text.substring(i, j);
            int ww = font.stringWidth(word);
            i = j;
            // Wraps only when the line already holds something, so a word wider than w stays
            // unbroken on its own line; a space that would start the new line is dropped.
            if (cx > x && cx + ww > x + w) {
                line++;
                cx = x;
                if (c == ' ') {
                    continue;
                }
            }
            // Only lines first to first + count - 1 are drawn, moved up by first lines, so a count
            // of 0 draws nothing.
            if (line >= first && line < first + count) {
                label(word, cx, y + (line - first) * height, TOP_LEFT, lit ? HIGHLIGHT : TEXT);
            }
            cx += ww;
        }
        // An empty text still counts as one line; "&A#|B" gives 2, with A highlighted.
        return line + 1;
    }

    /** The stage's targets, with the catches so far when counts is set. */
    private String targets(boolean counts) {
        GameEngine e = game;
        // Each pair adds a line: "name xN" without counts, "name caught/N" with them.
        StringBuffer b = new StringBuffer("Nhi\u1ec7m v\u1ee5:");
        for (int i = 0; i < e.rewardPairs.length; i += 2) {
            b.append("|").append(e.battle.fishInfo[e.rewardPairs[i]][0]).append(counts ? " " : " x");
            if (counts) {
                b.append(e.rewardCounts[i + 1]).append("/");
            }
            b.append(e.rewardPairs[i + 1]);
        }
        return b.toString();
    }

    private String playerInfo() {
        GameEngine e = game;
        // The level comes from the stage's player while a battle exists, otherwise from stats[0].
        int level = e.battle != null && e.battle.player != null ? e.battle.player.level : e.stats[0];
        return "C\u1ea5p: " + level + "|V\u00e0ng: " + e.gold + "|Long T\u1ec7: " + e.skillInfo[0] + "|H\u1ed3i sinh: " + e.revives
                + "|C\u00e1 \u0111\u00e3 c\u00e2u: " + e.fishCaught + "|Boss \u0111\u00e3 c\u00e2u: " + e.bossCaught;
    }
}
