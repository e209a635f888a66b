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

    private static final int BG = 0x0b2a4a, PANEL = 0x1d4f7c, ON = 0x3174ad, DIM = 0x3a4654, BORDER = 0xf0d878,
            TEXT = 0xffffff, HIGHLIGHT = 0xffd23c, CURSOR = 0xff7a1c;
    private static final int TOP = Graphics.TOP | Graphics.LEFT, CENTER = Graphics.TOP | Graphics.HCENTER,
            RIGHT = Graphics.TOP | Graphics.RIGHT;
    /** Steps of a page slide, ticks of a transition, of an achievement banner and of the result count-up. */
    private static final int SLIDE = 5, EFFECT = 8, BANNER = 30, RESULT = 10;
    /** Transform of a part drawn facing left, by its transform facing right. */
    private static final int[] MIRROR = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static final int[] MENU_LEFT = { 5, 290, 40, 25 }, MENU_LABEL = { 45, 290, 150, 25 },
            MENU_RIGHT = { 195, 290, 40, 25 };

    public GameMIDlet midlet;
    public GameEngine game;
    public Sprite camera;
    public ImageDrawer painter;
    public boolean paused, menuOpen, dialogActive, effectActive, needsRedraw, animating, resultLocked;
    /** Half the width of the "Tiếp" soft key label plus 2, and the line height. */
    public int width, height;
    public byte popup, page, shopPage, helpPage, rodCursor, difficultyPopup;
    public int row, column, rewardAmount, shopTextScroll, resultScroll;
    public String messageText = "", shopText = "", itemText = "", collectionText = "", achievementText = "",
            stageText = "", currentTheme = "";
    public Image logoImage;

    public int[] okButtonRect = { 2, 296, 56, 22 }, selectButtonRect = okButtonRect;
    public int[] cancelButtonRect = { 182, 296, 56, 22 }, backButtonRect = cancelButtonRect;
    public int[] shortcutRect = { 92, 296, 56, 22 }, rodSelectRect = { 150, 60, 74, 22 },
            resultRect = { 60, 200, 120, 22 };
    /** Stage buttons: [0] charge skill (key 7), [1] power skill (key 9), [2] menu, [3] menu at quit. */
    public int[][] buttonRects = { { 62, 296, 56, 22 }, { 122, 296, 56, 22 }, { 2, 296, 56, 22 },
            { 182, 296, 56, 22 } };
    public int[][] rodArrows = { { 8, 46, 24, 24 }, { 208, 46, 24, 24 } };
    public int[][] difficultyArrows = { { 26, 36, 26, 19 }, { 188, 36, 26, 19 } };
    public int rodIconX = 20, rodIconY = 36, rodListX = 40, rodListY = 36, rodListGap = 15;
    public int difficultyX = 62, difficultyY = 36, difficultyGap = 10, pauseListY = 40, pauseRowHeight = 30;

    /** Sizes drawn per frame: sparkles by type; skill 0 rings [1], [3] and streaks [5..8]; skill 1 ring [2]. */
    public int[][] sparkFrames = { { 1, 2, 3, 2 }, { 2, 3, 2 }, { 1, 2, 1 } };
    public int[][] burstFrames = { null, { 10, 25, 40, 55, 70, 85 }, null, { 100, 130, 160, 190 }, null, { 8, 12 },
            { 10, 14 }, { 12, 16 }, { 14, 18 } };
    public int[][] skillFrames = { null, null, { 90, 70, 50, 30, 15 } };

    public String[] dialogues = {
            "&Sư phụ:# Tiểu Long, câu đủ số cá ghi ở góc trên màn hình để qua cửa nhé!",
            "&Tiểu Long:# Chợ cá ven biển đông vui thật!",
            "&Chủ tiệm:# Chàng trai, túi của cậu đang phát sáng kìa. Bảo vật gì vậy?",
            "&Người dẫn đường:# Suỵt! Đừng khoe ra, ở đây nhiều kẻ gian lắm.",
            "&Lính gác:# Kẻ nào dám gây rối ở đây?",
            "&Tiểu Long:# Trả Long Tệ đây! Xem chiêu!",
            "&Tiên ông:# Long Tệ đã nhận chủ. Hãy đi câu khắp Tứ Hải để luyện nó.",
            "&Kẻ trộm:# Hê hê, bảo vật đó phải thuộc về ta!",
            "&Tiểu Long:# Đa tạ tiên ông! Ta ra khơi ngay đây.",
            "&Chủ tiệm:# Cần câu tốt kéo được cá nặng hơn. Dùng vàng để mua nhé!",
            "&Sư phụ:# Long Tệ bắt được mọi con cá trên màn hình. Nhấn 7 khi có Long Tệ.",
            "&Tiểu Long:# Con cá kia lạ quá, phải câu bằng được nó!",
            "&Người dẫn đường:# Làm tốt lắm! Cửa tiếp theo đã mở.",
            "&Chủ tiệm:# Tiệm của ta có cần câu mới rồi, ghé xem nhé!",
            "&Người dẫn đường:# Phía bắc là biển băng, cá ở đó rất khỏe.",
            "&Người dẫn đường:# Phía trước là biển lửa, hãy chọn cần câu tốt.",
            "&Người dẫn đường:# Cậu đã câu khắp Tứ Hải rồi!",
            "&Người dẫn đường:# Long Cung đã mở cửa, nhưng nơi đó rất nguy hiểm.",
            "&Người dẫn đường:# Nghe nói sâu trong Hồ Tỳ Bà có vua cá.",
            "&Tiểu Long:# Vua cá của Hồ Tỳ Bà đây rồi!",
            "&Tiểu Long:# Cuối cùng cũng câu được vua cá!",
            "&Tiểu Long:# Lại là ngươi! Lần này đừng hòng chạy thoát!",
            "&Tiên ông:# Long Tệ của cậu đã mạnh hơn. Tứ Hải đang chờ cậu.",
            "&Sư phụ:# Đó là Tuyệt kỹ! Khi thanh lực đầy, nhấn 9 rồi chọn chỗ để ném." };
    public String[] stageNames = { "Bãi Cát Vàng", "Vịnh Sóng Nhỏ", "Mũi Đá Xám", "Rạn San Hô", "Vực Rong Biển",
            "Bãi Ngọc Trai", "Đảo Rùa", "Eo Gió Lặng", "Biển Băng", "Hang Hải Cẩu", "Núi Băng Trôi", "Vịnh Tuyết",
            "Cực Bắc Hải", "Biển Lửa", "Đảo Núi Lửa", "Rãnh Dung Nham", "Hải Đảo Đỏ", "Long Môn", "Đông Hải",
            "Tây Hải", "Nam Hải", "Bắc Hải", "Long Cung", "Hồ Tỳ Bà" };
    public String[] difficultyLabels = { "Bình thường", "Chuyên gia", "Đại sư" }, difficultyNames = difficultyLabels;
    public String[] helpPages = {
            "&Điều khiển#|Phím 4/6 hoặc kéo ngang: đi thuyền.|Phím 8/xuống, 5 hoặc chạm: thả câu, thu dây."
                    + "|Phím 5: xác nhận.",
            "&Kỹ năng#|Phím 7: Long Tệ, bắt hết cá trên màn hình.|Phím 9: Tuyệt kỹ khi thanh lực đầy,"
                    + " rồi chạm hoặc nhấn 5 để ném.",
            "&Phím mềm#|Trái: chọn, mở menu.|Phải: trở về, thoát.|Câu đủ cá mục tiêu để qua cửa."
                    + " Hết thể lực là thua." };
    public String[] tipTexts = { "Nhấn 4 để đi sang trái.", "Nhấn 6 để đi sang phải.", "Nhấn 8 để thả câu.",
            "Câu đủ cá ghi ở góc trên để qua cửa. Nhấn 5.", "Đã câu được cá mục tiêu! Nhấn 5.",
            "Cá đã mắc câu, sắp kéo lên rồi. Nhấn 5.", "Nhấn 7 hoặc nút Long Tệ để bắt hết cá.",
            "Thanh lực đã đầy! Nhấn 9 hoặc nút Tuyệt kỹ.", "Nhân vật đã mệt, kéo câu chậm hơn. Nhấn 5.",
            "Có cần câu mới! Nhấn 0 hoặc nút Tiệm.", "Từ đây hết thể lực là thua cửa. Nhấn 5." };
    public String[] themes = { "Mẹo: cá quý có thể cho phần thưởng đặc biệt.", "Mẹo: cần câu tốt kéo được cá nặng hơn.",
            "Mẹo: qua cửa ở độ khó cao để mở cần câu mới.", "Mẹo: dùng Long Tệ khi có nhiều cá trên màn hình.",
            "Mẹo: thành tựu thưởng thêm vàng và kinh nghiệm." };
    /** Option codes of the in-menu options list: 0 resume, 1 info, 2 help, 3 quit to the menu. */
    public byte[] pauseOptions = { 0, 1, 2, 3 };
    /** Notice shown in the stage list when new rods unlock. */
    public String confirmMode = "&Người dẫn đường:# Tiệm đã có cần câu mới. Nhấn 0 để vào tiệm!";

    private final String aimTip = "Chạm vào cá hoặc nhấn 5 để ném Tuyệt kỹ.";
    private final String[] pauseCaptions = { "Tiếp tục", "Thông tin", "Hướng dẫn", "Về menu" };
    /** Main menu labels by action code, and sub-menu titles by choice code. */
    private final String[] menuLabels = { "Chơi mới", "Chơi tiếp", "Thông tin", "Hướng dẫn", "Giới thiệu", "Thoát",
            "Thêm trò chơi" };
    private final String[] choiceNames = { "", "", "", "Nhiệm vụ", "Nhân vật", "Thành tựu", "Tùy chọn", "Sưu tập",
            "Vật phẩm", "Chọn cửa", "Cần câu" };
    private final String[] itemNames = { "Quà tích lũy", "50000 vàng", "10 Long Tệ", "Gói lớn", "5 hồi sinh", "Lên cấp",
            "x3 EXP", "Tiên Can" };
    private final String[] bonusNames = { "Hiên Viên Tiên Can", "Thêm 1 lượt hồi sinh", "Thêm 1 Long Tệ",
            "Đầy thanh Tuyệt kỹ", "Cần câu mạnh tạm thời", "x2 EXP trong cửa", "x2 vàng trong cửa", "x2 may mắn" };
    private final String[] popupTexts = { "Chơi mới sẽ xóa dữ liệu cũ. Tiếp tục?", "Chơi lại từ đầu?",
            "Thoát trò chơi?" };
    private final String[] itemPopups = { "", "Cần kích hoạt trò chơi và qua cửa 1, 2 trước.",
            "Vật phẩm này chỉ mua được một lần.", "Cấp đã tối đa!" };
    private final String[] shopMessages = { "", "", "Đã thêm cần câu vào túi.", "Không đủ vàng!",
            "Bạn đã có cần câu này.", "Đã mua và trang bị!" };

    private final Font font = Font.getDefaultFont();
    private final int[] resumeRect;
    private Image splash;
    private Image[] ui = new Image[4], hudIcons = new Image[4], rodIcons = new Image[11], menuIcons;
    private Image weapon;
    private boolean running, overlay;
    /** Set by requestStop: the loop ends and quits the MIDlet. */
    boolean quit;
    private int slide, effectStep, loopTick, resultTicks, bannerTicks, bannerId, scrollHeight, scrollBox;
    private byte effectType;
    private byte[] banners = new byte[0];
    private String dialogText;
    private int dialogPage, dialogPages;

    public GameCanvas(GameMIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        height = font.getHeight();
        width = font.stringWidth("Tiếp") / 2 + 2;
        resumeRect = new int[] { 235 - 2 * width, 315 - height, 2 * width, height };
        camera = new Sprite();
        painter = new ImageDrawer();
        painter.camera = camera;
        camera.frame = painter;
        camera.setBounds(0, 0, 240, 320);
        camera.setSize(240, 320);
        game = new GameEngine(this);
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    /** Ends the loop after the current frame and quits the MIDlet. */
    public void requestStop() {
        quit = true;
        running = false;
    }

    public void restart() {
        game = new GameEngine(this);
        InputHandler.clearTouch();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            runFrame();
            serviceRepaints();
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10 ? 10 : wait);
            } catch (InterruptedException e) {
            }
        }
        if (quit) {
            midlet.exit();
        }
    }

    /**
     * One tick: input always; while not paused the game, the charge timer, slides and banners.
     * Synchronized with paint, so a frame is never painted half done.
     */
    public final synchronized void runFrame() {
        game.handleInput();
        if (!paused) {
            game.update();
            game.tick();
            game.advanceCharge();
            if (game.state >= 5 && game.state <= 7) {
                game.updateParticles();
            }
            if (slide > 0 && --slide == 0) {
                needsRedraw = false;
            }
            if (resultTicks > 0 && --resultTicks == 0) {
                resultLocked = false;
            }
            if (bannerTicks > 0) {
                bannerTicks--;
            } else if (banners.length > 0) {
                bannerId = banners[0];
                banners = ImageLoader.removeAt(0, banners);
                bannerTicks = BANNER;
            }
        }
        repaint();
    }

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
        ui[group] = ImageLoader.loadImage("/ui/" + group + ".png");
        logoImage = ui[0];
    }

    /** Icons of the main menu entries, by action code. */
    public void loadMenuImages() {
        menuIcons = ImageLoader.loadImages("/ui/menu", menuLabels.length);
    }

    public void initMenu() {
        if (menuIcons == null) {
            loadMenuImages();
        }
    }

    public void releaseImages() {
        menuIcons = null;
        ImageLoader.collectGarbage();
    }

    /** Rod images in five parts of three; a stage load then takes the equipped rod's image. */
    public void loadSprites(byte part, boolean menu, byte rod) {
        for (int i = part * 3; i < part * 3 + 3 && i < rodIcons.length; i++) {
            rodIcons[i] = ImageLoader.loadImage("/fishRod/" + i + ".png");
        }
        if (!menu && part == 4) {
            setWeaponImages(rod);
        }
    }

    public void setWeaponImages(byte rod) {
        weapon = rodIcons[rod];
    }

    /** Icons of the four stage buttons. */
    public void loadBattleImages(byte part) {
        hudIcons[part] = ImageLoader.loadImage("/ui/hud" + part + ".png");
    }

    public void releaseBattleImages() {
        hudIcons = new Image[4];
        weapon = null;
        ImageLoader.collectGarbage();
    }

    // ---- effects, slides, dialogues, banners

    public void startPanelSlide() {
        startSlide();
    }

    /** Slides the page in from below; GameEngine waits for needsRedraw to clear before input. */
    public void startSlide() {
        needsRedraw = true;
        slide = SLIDE;
    }

    /** Even effects uncover the screen, odd ones cover it; the owner steps it with advanceFrame. */
    public void startTransition(byte effect) {
        effectType = effect;
        effectStep = 0;
        effectActive = true;
    }

    public void advanceFrame() {
        if (++effectStep >= EFFECT) {
            effectActive = false;
        }
    }

    public void advanceLoop() {
        loopTick++;
    }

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
        dialogPages = (drawText(text, 0, 0, 212, 0, 0) + 2) / 3;
        dialogActive = true;
    }

    /** Input pages the dialogue; a running cutscene or stage script takes it so it can step on. */
    public void updateDialog() {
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
        if (++dialogPage >= dialogPages) {
            dialogActive = false;
        }
    }

    public void clearDialog() {
        dialogActive = false;
    }

    public void showAchievement(byte index) {
        banners = ImageLoader.append(index, banners);
    }

    public void resetResultAnim() {
        resultTicks = RESULT;
        resultLocked = true;
    }

    public boolean isPopupBusy() {
        return bannerTicks > 0 || resultTicks > 0;
    }

    /** Scrolls a sub-menu text taller than its box up, restarting below the box. */
    public void updateMenuScroll() {
        if (scrollHeight > scrollBox && --game.listScroll < -scrollHeight) {
            game.listScroll = scrollBox;
        }
    }

    public String describeShopItem(byte item) {
        switch (item) {
            case 0:
                return "Quà tích lũy theo thời gian: khi đầy nhận " + game.getDamage() + " vàng.|";
            case 1:
                return "Nhận ngay 50000 vàng.|";
            case 2:
                return "Nhận 10 Long Tệ.|";
            case 3:
                return "Gói lớn: 6 Long Tệ, 60000 vàng và 2 lượt hồi sinh.|";
            case 4:
                return "Nhận 5 lượt hồi sinh.|";
            case 5:
                return "Lên 1 cấp nhân vật. Giá 10000 vàng.|";
            case 6:
                return "Nhân 3 kinh nghiệm. Giá 100000 vàng.|";
            default:
                return "Hiên Viên Tiên Can, cần câu mạnh nhất.|";
        }
    }

    public String describeOffer() {
        return "Tiêu đủ 12 đồng ở cửa hàng để nhận Hiên Viên Tiên Can. Đã tiêu: " + game.shopSpent + " đồng.|";
    }

    // ---- drawing

    protected synchronized void paint(Graphics g) {
        painter.graphics = g;
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        GameEngine e = game;
        int s = e.state;
        if (s >= 8 && s <= 14 && s != 11 || s == 17) {
            fill(BG, 0, 0, 240, 320);
            g.translate(0, slide * 48);
        }
        switch (s) {
            case 0:
            case 1:
                fill(0xffffff, 0, 0, 240, 320);
                g.drawImage(splash, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
                label("CÂU CÁ TỨ HẢI", 120, 200, CENTER, PANEL);
                break;
            case 2:
                drawTitle();
                label("Bật âm thanh?", 120, 200, CENTER, TEXT);
                label("Có", 10, 310 - height, TOP, TEXT);
                label("Không", 230, 310 - height, RIGHT, TEXT);
                break;
            case 3:
                fill(BG, 0, 0, 240, 320);
                drawBox(currentTheme, 20, 120, 200);
                fill(DIM, 20, 250, 200, 8);
                fill(HIGHLIGHT, 20, 250, 200 * Math.min(e.stateTicks, 40) / 40, 8);
                label("Đang tải...", 120, 262, CENTER, TEXT);
                break;
            case 4:
                fill(BG, 0, 0, 240, 320);
                drawBox("&" + stageNames[e.selectedIndex] + "#|" + targets(false) + "||Nhấn 5 để bắt đầu.", 20, 90,
                        200);
                break;
            case 5:
            case 6:
                drawTitle();
                if (s == 6 && (e.frameCounter & 4) == 0) {
                    label("Nhấn 5 để bắt đầu", 120, 250, CENTER, TEXT);
                }
                break;
            case 7:
                drawTitle();
                if (popup != 0) {
                    drawPrompt(popupTexts[popup - 1], "Có", "Không");
                    break;
                }
                byte code = e.menuLayout[e.menuTab][e.menuIndex];
                drawButton(MENU_LEFT, "<", false);
                drawButton(MENU_LABEL, menuLabels[code], true);
                drawButton(MENU_RIGHT, ">", false);
                g.drawImage(menuIcons[code], 47, 292, TOP);
                break;
            case 8:
                drawPage("Thông tin", playerInfo(), 30);
                drawKeys(null, "Trở về");
                break;
            case 9:
                drawPage("Hướng dẫn", helpPages[helpPage], 30);
                label("< " + (helpPage + 1) + "/" + helpPages.length + " >", 120, 270, CENTER, HIGHLIGHT);
                drawKeys(null, "Trở về");
                break;
            case 10:
                drawPage("Giới thiệu",
                        "&Câu Cá Tứ Hải#|Phiên bản 1.0||Theo chân Tiểu Long và Long Tệ câu cá khắp bốn biển.", 30);
                drawKeys(null, "Trở về");
                break;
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
                fillScene();
                e.roles.render();
                break;
            case 17:
                drawBuy();
                break;
        }
        g.translate(0, -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        if (bannerTicks > 0) {
            fill(PANEL, 0, 0, 240, height + 6);
            label("Thành tựu: " + e.achievementNames[bannerId][0], 120, 3, CENTER, HIGHLIGHT);
        }
        if (dialogActive) {
            drawPanel(6, 200, 228, 3 * height + 12);
            g.drawImage(ui[3], 6, 200, TOP);
            drawText(dialogText, 14, 206, 212, dialogPage * 3, 3);
        }
        if (effectActive) {
            int cover = effectStep * 160 / EFFECT;
            if ((effectType & 1) == 0) {
                cover = 160 - cover;
            }
            fill(0, 0, 0, 240, cover);
            fill(0, 0, 320 - cover, 240, cover);
        }
        if (paused) {
            dim();
            drawBox("&Tạm dừng#", 60, 140, 120);
            drawButton(resumeRect, "Tiếp", true);
        }
    }

    /**
     * Draws a composite sprite at world (x, y): parts are rows 2.. of frames[frame], each
     * {module, dx, dy, transform} over modules {image, x, y, w, h}; mirrored unless facing right.
     * Every caller passes the last two flags as (true, false); they change nothing.
     */
    public void drawLayer(Image[] images, short[][] modules, short[][][] frames, int x, int y, int frame,
            boolean facingRight, boolean b1, boolean b2) {
        short[][] parts = frames[frame];
        for (int i = 2; i < parts.length; i++) {
            short[] part = parts[i];
            short[] m = modules[part[0]];
            int dx = facingRight ? part[1] : -part[1];
            int t = facingRight ? part[3] : MIRROR[part[3]];
            painter.drawTransformed(images[m[0]], m[1], m[2], m[3], m[4], t, camera.toLocalX(x + dx),
                    camera.toLocalY(y + part[2]));
        }
    }

    /** Text with a one-pixel dark outline. */
    public void drawIcon(String text, int x, int y, int anchor, int color) {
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
        drawBox(text, x < 0 ? 10 : x, y < 0 ? 10 : y, 220);
    }

    /** The skill animation, from GameEngine's skill type, step and tick. */
    public void fade() {
        GameEngine e = game;
        int t = e.skillTick;
        if (e.skillType != 0) {
            if (e.skillStep == 0) {
                ring(0x9ad0ff, skillFrames[2][t]);
            }
            return;
        }
        switch (e.skillStep) {
            case 0:
                ring(HIGHLIGHT, t * 6);
                break;
            case 1:
                ring(HIGHLIGHT, burstFrames[1][t]);
                break;
            case 2:
                ring(TEXT, burstFrames[3][t]);
                break;
            case 3:
                fill(0xfff4c0, 0, 0, 240, 320);
                break;
            case 4:
                painter.graphics.setColor(HIGHLIGHT);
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

    private void drawTitle() {
        fill(0x2f7fc4, 0, 0, 240, 160);
        fill(0x134b7a, 0, 160, 240, 160);
        painter.graphics.drawImage(ui[1], 0, 0, TOP);
        label("CÂU CÁ TỨ HẢI", 120, 90, CENTER, HIGHLIGHT);
        short[][] sparks = game.particles;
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
        fillScene();
        e.mapLayer.drawBackground();
        e.battle.paint();
        e.mapLayer.drawWater();
        e.mapLayer.drawParticles();
        if (e.subState == 7) {
            e.scripts.drawActors();
        }
        if (e.subState == 1) {
            fade();
        }
        if (!hud) {
            return;
        }
        if (animating) {
            g.setColor((loopTick & 1) == 0 ? HIGHLIGHT : CURSOR);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
        }
        CooldownRing p = e.battle.player;
        fill(PANEL, 0, 0, 240, 26);
        bar(4, 4, p.stamina, p.maxStamina,
                p.stamina * 5 < p.maxStamina && (loopTick & 2) == 0 ? CURSOR : 0x40d040);
        bar(4, 16, p.power, GameEngine.chargeCost(), HIGHLIGHT);
        g.drawImage(weapon, 110, 4, TOP);
        label("Lv" + p.level + "  " + e.gold + " vàng", 236, 6, RIGHT, TEXT);
        for (int i = 0; i < e.rewardPairs.length; i += 2) {
            drawIcon(e.battle.fishInfo[e.rewardPairs[i]][0] + " " + e.rewardCounts[i + 1] + "/" + e.rewardPairs[i + 1],
                    236, 30 + i / 2 * height, RIGHT, HIGHLIGHT);
        }
        String[] labels = { "Long Tệ " + e.skillInfo[0], "Tuyệt kỹ", "Menu", "Vật phẩm" };
        for (int i = 0; i < 4; i++) {
            drawButton(buttonRects[i], labels[i], false);
            g.drawImage(hudIcons[i], buttonRects[i][0], buttonRects[i][1], TOP);
        }
        if (e.tutorialShown) {
            drawBox(e.tutorialHint == 1 ? aimTip : tipTexts[e.tutorialId], 20, 120, 200);
        }
        if (overlay && (e.subState == 5 || e.subState == 6)) {
            dim();
        }
        g.translate(0, slide * 48);
        switch (e.subState) {
            case 2:
                if (e.subPhase < 2) {
                    drawBox("&QUA CỬA!#", 60, 140, 120);
                } else {
                    drawPrompt("&Qua cửa!#|Thưởng: " + e.comboGold + " vàng, " + e.comboExp + " EXP"
                            + (e.stageResult > 0 ? "|Đã mở độ khó " + difficultyLabels[e.stageResult] : ""), null,
                            "Tiếp");
                }
                break;
            case 5:
                if (e.subPhase < 2) {
                    drawBox("&THẤT BẠI#", 60, 140, 120);
                } else if (e.subPhase == 2) {
                    drawPrompt("&Thất bại!# Chưa câu đủ cá mục tiêu.", null, "Tiếp");
                } else {
                    drawPrompt("Chơi lại cửa này?", "Có", "Không");
                }
                break;
            case 6:
                drawPrompt(e.revives > 0 ? "Hết thể lực! Hồi sinh? Còn " + e.revives + " lượt."
                        : e.buyCounts[0] != 0 ? "Hết thể lực! Mua thêm lượt hồi sinh?" : "Hết thể lực!", "Có", "Không");
                break;
        }
    }

    private void drawResult() {
        GameEngine e = game;
        String text;
        if (e.resultPage == 0) {
            int done = RESULT - resultTicks;
            text = "&Câu được cá quý!#|Vàng +" + e.catchGold * done / RESULT + "|EXP +" + e.catchExp * done / RESULT;
        } else if (e.bonusId < 0) {
            text = "Lần này không có phần thưởng.";
        } else {
            text = "&" + bonusNames[e.bonusId] + "#|"
                    + (e.bonusApplied ? "Đã nhận!" : "Cần cấp " + e.bonusMinLevel[e.bonusId] + " để nhận.");
        }
        drawPanel(20, 90, 200, 140);
        drawText(text, 28, 96 + resultScroll, 184, 0, 6);
        if (e.resultPage == 0 && e.hasBonus) {
            drawButton(resultRect, "Phần thưởng", true);
        }
    }

    private void drawDifficulty() {
        GameEngine e = game;
        byte stage = e.selectedIndex;
        int tier = e.tierIndex;
        drawPage(stageNames[stage], null, 0);
        drawButton(difficultyArrows[0], "<", false);
        drawButton(difficultyArrows[1], ">", false);
        for (int i = 0; i < difficultyNames.length; i++) {
            drawButton(new int[] { difficultyX + i * (31 + difficultyGap), difficultyY, 31, 19 },
                    e.isSlotAtLeast(stage, (byte) i) ? "*" : String.valueOf(i + 1), i == tier);
        }
        String state = tier < Math.min(e.slotLevels[stage], 3) ? "" : " (chưa mở)";
        drawText("&" + difficultyLabels[tier] + "#" + state + "|Cấp yêu cầu: " + e.getRequiredLevel(stage)
                + "|Cần câu nên dùng: " + e.rodNames[e.getRodForStage(stage)][0] + "|" + targets(false), 14, 64, 212,
                0, 14);
        if (difficultyPopup == 1) {
            drawPrompt("Độ khó này chưa mở! Hãy qua độ khó trước.", null, null);
        } else if (difficultyPopup == 2) {
            drawPrompt("Cấp chưa đủ! Cần cấp " + e.getRequiredLevel(stage) + ".", null, null);
        }
        drawKeys("Bắt đầu", "Trở về");
    }

    private void drawShop() {
        GameEngine e = game;
        drawPage("Tiệm cần câu", null, 0);
        label(e.gold + " vàng", 228, 8, RIGHT, TEXT);
        drawGrid(4, 4, 2, e.shopRods.length, shopPage * 8, e.shopCursor);
        drawScroll(shopText, 140, shopTextScroll);
        drawKeys("Mua", "Trở về");
        if (e.shopStep == 1) {
            byte rod = e.shopRods[e.shopCursor];
            drawPrompt("Mua " + e.rodNames[rod][0] + " giá " + e.rodStats[rod][2] + " vàng?", "Mua", "Hủy");
        } else if (e.shopStep > 1) {
            drawPrompt(shopMessages[e.shopStep], null, null);
        }
    }

    private void drawSubMenu() {
        GameEngine e = game;
        byte choice = e.currentChoices[e.listPos];
        boolean onGrid = !e.cursorOnList;
        drawPage(e.cursorOnList ? "< " + choiceNames[choice] + " >" : choiceNames[choice], null, 0);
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
                drawScroll("&" + e.achievementNames[page * 8 + row * 4 + column][0] + "#|" + achievementText, 140,
                        e.listScroll);
                break;
            case 6:
                for (int i = 0; i < pauseOptions.length; i++) {
                    drawButton(new int[] { 120 - 4 * width, pauseListY + i * pauseRowHeight, 8 * width, height + 8 },
                            pauseCaptions[pauseOptions[i]], onGrid && e.cursor == i);
                }
                if (e.popupStep == 2) {
                    dim();
                }
                if (e.popupStep != 0) {
                    drawPrompt(e.popupStep == 2 ? "Về menu sẽ bỏ dở cửa này. Về menu?" : "Về menu chính?", "Có",
                            "Không");
                }
                break;
            case 7:
                drawGrid(2, 4, 2, e.collected.length, page * 8, sel);
                drawScroll(collectionText, 140, e.listScroll);
                break;
            case 8:
                label(e.gold + " vàng", 228, 8, RIGHT, TEXT);
                drawGrid(3, 2, 4, e.shopOrder.length, page * 8, sel);
                drawScroll(itemText, 140, e.listScroll);
                if (e.popupStep >= 6) {
                    drawPrompt(messageText, e.popupStep == 6 ? "Mua" : null, e.popupStep == 6 ? "Hủy" : null);
                } else if (e.popupStep >= 4) {
                    drawPrompt(e.popupStep == 4 ? "Quà chưa đầy, còn khoảng " + rewardAmount + " phút."
                            : "Nhận được " + rewardAmount + " vàng!", null, null);
                } else if (e.popupStep > 0) {
                    drawPrompt(itemPopups[e.popupStep], null, null);
                }
                break;
            case 9:
                drawGrid(0, 4, 2, e.slotLevels.length, page * 8, sel);
                drawScroll(stageText, 140, e.listScroll);
                drawButton(shortcutRect, "0: Tiệm", false);
                break;
            case 10:
                drawRods();
                break;
        }
        drawKeys("Chọn", "Trở về");
    }

    private void drawRods() {
        GameEngine e = game;
        byte rod = e.currentRod;
        if (e.popupStep == 0) {
            drawIconBox(rod, rodIconX, rodIconY, false);
            drawText("&" + e.rodNames[rod][0] + "#|Lv " + e.rodStats[rod][0], 72, 36, 80, 0, 2);
            drawButton(rodSelectRect, "Đổi cần", false);
        } else {
            rod = e.cursor;
            int first = Math.max(0, e.cursor - rodCursor);
            for (int i = first; i < first + 3 && i < e.ownedFlags.length; i++) {
                drawIconBox(i, rodListX + (i - first) * (43 + rodListGap), rodListY, i == rod);
            }
            drawButton(rodArrows[0], "<", false);
            drawButton(rodArrows[1], ">", false);
            label(e.rodNames[rod][0] + (e.ownedFlags[rod] != 0 ? "" : " (chưa có)"), 120, 84, CENTER, HIGHLIGHT);
        }
        drawScroll(e.rodNames[rod][1], 110, e.listScroll);
    }

    private void drawBuy() {
        GameEngine e = game;
        String text;
        String ok = "Gửi";
        String back = "Trở về";
        switch (e.buyStep) {
            case 0:
                text = (e.buyItem == 0 ? "Kích hoạt trò chơi để chơi tiếp các cửa sau.|" : describeShopItem(e.buyItem))
                        + "Cần gửi " + e.buyRequired + " tin nhắn.";
                ok = "Đồng ý";
                break;
            case 1:
                text = "Gửi tin nhắn để mua? (" + e.buyProgress + "/" + e.buyRequired + ")";
                break;
            case 2:
                text = "Đang gửi tin nhắn...";
                ok = back = null;
                break;
            case 3:
                if (e.buyProgress >= e.buyRequired) {
                    text = "Mua thành công!";
                    ok = null;
                    back = "Tiếp";
                } else {
                    text = "Đã gửi " + e.buyProgress + "/" + e.buyRequired + ". Gửi tiếp?";
                }
                break;
            default:
                text = "Gửi thất bại. Thử lại?";
                ok = "Thử lại";
                break;
        }
        drawPage("Mua vật phẩm", text, 30);
        drawKeys(ok, back);
    }

    /** Grid cells from first, kinds: 0 stages, 1 achievements, 2 collection, 3 items, 4 shop rods; sel is framed. */
    private void drawGrid(int kind, int cols, int rows, int count, int first, int sel) {
        GameEngine e = game;
        int cw = 208 / cols;
        int ch = 88 / rows;
        for (int i = 0; i < cols * rows && first + i < count; i++) {
            int n = first + i;
            int x = 16 + i % cols * cw;
            int y = 32 + i / cols * ch;
            String text = String.valueOf(n + 1);
            boolean on;
            switch (kind) {
                case 0:
                    on = e.slotLevels[n] != 0;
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
                    text = e.ownedFlags[e.shopRods[n]] != 0 ? "Đã có" : "Lv" + e.rodStats[e.shopRods[n]][0];
                    break;
            }
            fill(on ? ON : DIM, x + 2, y + 2, cw - 4, ch - 4);
            if (n == sel) {
                rect(CURSOR, x + 1, y + 1, cw - 3, ch - 3);
            }
            label(text, x + cw / 2, y + (ch - height) / 2, CENTER, on ? TEXT : 0x98a4b0);
        }
        label((first / 8 + 1) + "/" + ((count + 7) / 8), 120, 122, CENTER, TEXT);
    }

    private void drawIconBox(int rod, int x, int y, boolean selected) {
        fill(game.ownedFlags[rod] != 0 ? ON : DIM, x, y, 43, 43);
        rect(selected ? CURSOR : BORDER, x, y, 42, 42);
        painter.graphics.drawImage(rodIcons[rod], x + 21, y + 21, Graphics.HCENTER | Graphics.VCENTER);
        label(String.valueOf(game.rodStats[rod][0]), x + 21, y + 28, CENTER, TEXT);
    }

    /** A page: background art, a panel, its title and its text from the given top. */
    private void drawPage(String title, String text, int top) {
        painter.graphics.drawImage(ui[2], 0, 0, TOP);
        drawPanel(6, 4, 228, 286);
        label(title, 120, 8, CENTER, game.state == 14 && game.cursorOnList ? CURSOR : HIGHLIGHT);
        if (text != null) {
            drawText(text, 14, top, 212, 0, 16);
        }
    }

    /** Text clipped to the box from top to 288, shifted by its scroll offset. */
    private void drawScroll(String text, int top, int scroll) {
        Graphics g = painter.graphics;
        scrollBox = 288 - top;
        g.clipRect(0, top, 240, scrollBox);
        scrollHeight = drawText(text, 14, top + scroll, 212, 0, 30) * height;
        g.setClip(0, 0, 240, 320);
    }

    /** A centred prompt with optional soft keys. */
    private void drawPrompt(String text, String ok, String cancel) {
        drawBox(text, 20, 120, 200);
        drawKeys(ok, cancel);
    }

    /** A panel sized to its wrapped text. */
    private void drawBox(String text, int x, int y, int w) {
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
        label(text, r[0] + r[2] / 2, r[1] + (r[3] - height) / 2, CENTER, TEXT);
    }

    private void drawPanel(int x, int y, int w, int h) {
        fill(PANEL, x, y, w, h);
        rect(BORDER, x, y, w - 1, h - 1);
    }

    private void bar(int x, int y, int value, int max, int color) {
        fill(DIM, x, y, 100, 8);
        fill(color, x, y, 100 * Math.max(0, Math.min(value, max)) / max, 8);
    }

    private void ring(int color, int r) {
        painter.graphics.setColor(color);
        painter.graphics.drawArc(120 - r, 160 - r, 2 * r, 2 * r, 0, 360);
    }

    /** Darkens what is drawn so far with every other line. */
    private void dim() {
        painter.graphics.setColor(0);
        for (int y = 0; y < 320; y += 2) {
            painter.graphics.drawLine(0, y, 239, y);
        }
    }

    /** Sky above the water line, sea below it; the map strip and the actors go on top. */
    private void fillScene() {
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
        int line = 0;
        int cx = x;
        boolean lit = false;
        for (int i = 0, n = text.length(); i < n;) {
            char c = text.charAt(i);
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
            while (c != ' ' && j < n && "|&# ".indexOf(text.charAt(j)) < 0) {
                j++;
            }
            String word = text.substring(i, j);
            int ww = font.stringWidth(word);
            i = j;
            if (cx > x && cx + ww > x + w) {
                line++;
                cx = x;
                if (c == ' ') {
                    continue;
                }
            }
            if (line >= first && line < first + count) {
                label(word, cx, y + (line - first) * height, TOP, lit ? HIGHLIGHT : TEXT);
            }
            cx += ww;
        }
        return line + 1;
    }

    /** The stage's targets, with the catches so far when counts is set. */
    private String targets(boolean counts) {
        GameEngine e = game;
        StringBuffer b = new StringBuffer("Nhiệm vụ:");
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
        int level = e.battle != null && e.battle.player != null ? e.battle.player.level : e.stats[0];
        return "Cấp: " + level + "|Vàng: " + e.gold + "|Long Tệ: " + e.skillInfo[0] + "|Hồi sinh: " + e.revives
                + "|Cá đã câu: " + e.fishCaught + "|Boss đã câu: " + e.bossCaught;
    }
}
