package unnamed;

import javax.microedition.lcdui.Image;

public final class RoleFactory{
    private GameEngine game;
    public byte stage;
    private int[][] script;
    private short scriptPos;
    private MovingSprite[] actors;
    private short actorCount;
    private int stepTicks;
    private String message;
    public byte heroRole;
    public byte guideRole;
    public byte shopRole;
    public byte thiefRole;
    public byte sageRole;
    public byte guardRole;
    private byte[] loadedRoles;
    private byte[][][][] animations;
    private short[][][] models;
    private short[][][][] frames;
    private Image[] images;
    public byte stageOne;
    public byte stageTwo;
    public byte stageThree;
    public byte stageFour;
    public byte[][][] roleTable;
    public byte[][] frameCounts;
    public String[] imagePaths;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private byte moveMode;
    private byte moveActorId;
    private int offsetX;
    private int offsetY;
    private boolean timerOn;
    private int timerPeriod;
    private int timerTicks;
    private boolean flashing;
    private int flashDelay;
    private int flashTick;
    private int flashColorA;
    private int flashColorB;
    private boolean overlayOn;
    private int overlayTicks;
    private int overlayColor;
    private boolean cameraLocked;
    private boolean skillPlaying;
    private String[] dialogLines;
    public byte[][][] faceTable;
    public short[][] faceModels;
    public short[][][] faceFrames;
    public Image[] faceImages;

    public RoleFactory(GameEngine engine){
        heroRole = 0;
        guideRole = 1;
        shopRole = 2;
        thiefRole = 3;
        sageRole = 4;
        guardRole = 5;
        stageOne = 0;
        stageTwo = 1;
        stageThree = 2;
        stageFour = 3;
        roleTable = new byte[][][]{{{stageOne}, {0, 1, 2, 3, 4, 5}}, {{stageTwo}, {6, 7, 8}}, {{stageTwo}, {6, 7, 8}}, {{stageThree}, {9, 5, 10}}, {{stageThree}, {9, 5, 10}}, {{stageFour}, {11}}};
        frameCounts = new byte[][]{{21, 41}, {12, 24}, {13, 19}, {16, 6}};
        imagePaths = new String[]{"/actors/player/0.png", "/actors/player/1.png", "/actors/player/2.png", "/fishRod/9.png", "/scriptRole/image/0.png", "/scriptRole/image/1.png", "/actors/npc/0.png", "/actors/npc/1.png", "/scriptRole/image/2.png", "/scriptRole/image/3.png", "/actors/npc2/0.png", "/actors/enemy/image/46.png"};
        dialogLines = new String[]{"唐小龙摸摸背包，龙币还在，这可是师门宝物，不能有闪失！", "美国的人民真友好呀！"};
        game = engine;
    }

    // Each entry is {type, opcode, args...}: type 0 runs an instruction, type 1 waits on a condition.
    private int[][] loadScript(byte index){
        return (new int[][][]{{{0, 0, heroRole, 170, game.mapLayer.groundY, 0, 0}, {0, 0, thiefRole, 40, game.mapLayer.groundY - 50, 1, 5}, {0, 20, 0}, {0, 3, 1}, {0, 1, 10}, {0, 4, heroRole, 1}, {0, 11, heroRole, 0, 1}, {0, 1, 20}, {0, 0, shopRole, 100, game.mapLayer.groundY - 20, 1, 2}, {0, 12, shopRole, 2}, {0, 1, 10}, {0, 11, heroRole, 1, 0}, {0, 0, guideRole, 100, game.mapLayer.groundY - 20, 1, 3}, {0, 15, 0, 5}, {0, 12, shopRole, 2}, {0, 1, 9}, {0, 4, guideRole, 0}, {0, 1, 9}, {0, 4, guideRole, 1}, {0, 1, 9}, {0, 4, guideRole, 0}, {0, 1, 9}, {0, 4, guideRole, 1}, {0, 1, 9}, {0, 4, guideRole, 0}, {0, 4, heroRole, 0}, {0, 11, heroRole, 0, 2}, {0, 1, 10}, {0, 24, thiefRole, 1, 1}, {0, 24, heroRole, 2, 1}, {0, 24, guideRole, 2, 1}, {0, 1, 10}, {0, 3, 2}, {0, 10, guideRole, 2, 0, 80, game.mapLayer.groundY - 20, 5}, {0, 1, 10}, {0, 3, 3}, {0, 15, 0, 5}, {0, 1, 5}, {0, 15, 0, 5}, {0, 1, 5}, {0, 15, 0, 5}, {0, 1, 5}, {0, 15, 0, 5}, {0, 1, 5}, {0, 3, 7}, {0, 0, guardRole, 290, game.mapLayer.groundY + game.mapLayer.bottomBarHeight / 2, 0, 0}, {0, 10, guardRole, 0, 0, 170, game.mapLayer.groundY + game.mapLayer.bottomBarHeight / 2, 10}, {0, 4, guideRole, 1}, {0, 4, heroRole, 1}, {0, 24, thiefRole, 1, 0}, {0, 24, heroRole, 1, 0}, {0, 24, guideRole, 1, 0}, {1, 1, guardRole}, {0, 3, 4}, {0, 11, thiefRole, 6, 7}, {0, 1, 35}, {0, 24, thiefRole, 0, 0}, {0, 10, thiefRole, 7, 7, 160, game.mapLayer.groundY + game.mapLayer.bottomBarHeight / 2, 10}, {0, 1, 15}, {0, 8, thiefRole}, {0, 11, guideRole, 0, 3}, {0, 24, heroRole, 1, 4}, {0, 24, guideRole, 1, 4}, {0, 1, 15}, {0, 3, 5}, {0, 11, heroRole, 2, 1}, {0, 1, 15}, {0, 10, heroRole, 1, 1, 120, game.mapLayer.groundY, 1, 10}, {1, 1, heroRole}, {0, 11, heroRole, 5, 6}, {0, 27, heroRole}, {1, 1, heroRole}, {0, 11, heroRole, 6, 6}, {1, 1, heroRole}, {0, 11, heroRole, 6, 6}, {1, 1, heroRole}, {0, 11, heroRole, 6, 4}, {1, 1, heroRole}, {0, 25, 0}, {0, 28}, {0, 25, 1}, {0, 0, sageRole, 170, game.mapLayer.groundY + game.mapLayer.bottomBarHeight / 2, 0, 0}, {0, 8, guardRole}, {0, 11, sageRole, 0, 1}, {0, 22, 16777215, 1}, {1, 1, sageRole}, {0, 15, 0, 5}, {0, 1, 15}, {0, 11, sageRole, 1, 2}, {0, 22, 16777215, 1}, {1, 1, sageRole}, {0, 15, 0, 5}, {0, 1, 15}, {0, 11, sageRole, 2, 3}, {0, 22, 16777215, 1}, {1, 1, sageRole}, {0, 15, 0, 5}, {0, 1, 15}, {0, 9, guardRole}, {0, 11, sageRole, 3, 4}, {0, 22, 16777215, 1}, {1, 1, sageRole}, {0, 12, sageRole, 4}, {1, 1, sageRole}, {0, 1, 15}, {0, 3, 6}, {0, 4, guardRole, 1}, {0, 10, guardRole, 0, 0, 340, game.mapLayer.groundY + game.mapLayer.bottomBarHeight / 2, 10}, {1, 1, guardRole}, {0, 3, 8}, {0, 10, heroRole, 4, 4, 360, game.mapLayer.groundY, 15}, {0, 24, heroRole, 0, 1}, {1, 1, heroRole}, {0, 31}, {0, 20, 1}}})[index];
    }

    public final void load(byte newStage, byte step){
        switch(step){
            case 0:
                stage = newStage;
                break;
            case 1:
                loadStep((byte)0);
                break;
            case 2:
                loadStep((byte)1);
                break;
            case 3:
                loadStep((byte)2);
                break;
            case 4:
                loadStep((byte)3);
                break;
            case 5:
                loadStep((byte)4);
                break;
            case 6:
                loadStep((byte)5);
                break;
            case 7:
                loadStep((byte)6);
                break;
            case 8:
                loadStep((byte)7);
                break;
            case 9:
                actors = new MovingSprite[15];
                actorCount = 0;
                resetState();
                script = loadScript(stage);
                scriptPos = 0;
                update();
            default:
        }
    }

    private void resetState(){
        stepTicks = 0;
        message = null;
        game.canvas.clearDialog();
        resetTimer();
        clearFlash();
        moveMode = 0;
        game.canvas.effectActive = false;
        overlayOn = false;
        cameraLocked = false;
        game.canvas.hidePlayer = false;
        skillPlaying = false;
    }

    private void loadStep(byte step){
        switch(step){
            case 0:
                game.mapLayer.loadMap(game.stageMaps[0]);
                break;
            case 1:
                loadedRoles = new byte[]{heroRole, guideRole, shopRole, thiefRole, sageRole, guardRole};
                loadAssets((byte)0);
                break;
            case 2:
                loadAssets((byte)1);
                break;
            case 3:
                loadAssets((byte)2);
                break;
            case 4:
                loadAssets((byte)3);
                break;
            case 5:
                loadFaces();
                break;
            case 6:
                clearActors();
                game.hud.reset();
                break;
            case 7:
                game.hud.reset();
                tickFlash();
            default:
        }
    }

    // Step 0 allocates the caches; steps 1..3 each load the next loadedRoles.length / 3 + 1 roles.
    private void loadAssets(byte step){
        if(loadedRoles != null && loadedRoles.length > 0){
            if(step == 0){
                animations = new byte[4][][][];
                models = new short[animations.length][][];
                frames = new short[animations.length][][][];
                images = new Image[20];
            }else{
                byte groupSize = (byte)(loadedRoles.length / 3 + 1);
                byte start;
                byte end;
                if((end = (byte)((start = (byte)((step - 1) * groupSize)) + groupSize)) > loadedRoles.length){
                    end = (byte)loadedRoles.length;
                }
                for(byte i = start; i < end; ++i){
                    byte role = loadedRoles[i];
                    byte kind = roleTable[role][0][0];
                    if(animations[kind] == null){
                        animations[kind] = getFrameSequence(kind);
                    }
                    if(models[kind] == null){
                        models[kind] = ImageLoader.loadModel(frameCounts[kind][0], 5, "/scriptRole/info/" + kind + ".mou");
                    }
                    if(frames[kind] == null){
                        frames[kind] = ImageLoader.loadFrames(frameCounts[kind][1], 4, "/scriptRole/info/" + kind + ".fl", "/scriptRole/info/" + kind + ".frm");
                    }
                    for(byte j = 0; j < roleTable[role][1].length; ++j){
                        if(images[roleTable[role][1][j]] == null){
                            images[roleTable[role][1][j]] = ImageLoader.loadImage(imagePaths[roleTable[role][1][j]]);
                        }
                    }
                }
            }
        }
    }

    private void unloadAssets(){
        clearActors();
        loadedRoles = null;
        if(images != null){
            animations = null;
            models = null;
            frames = null;
            short i = 0;
            while(true){
                if(i >= images.length){
                    images = null;
                    ImageLoader.collectGarbage();
                    break;
                }
                images[i] = null;
                ++i;
            }
        }
        unloadFaces();
    }

    public final void advanceScript(){
        game.canvas.advanceDialog();
        if(script != null && scriptPos < script.length && script[scriptPos][0] == 0 && script[scriptPos][1] == 3){
            if(!game.canvas.dialogActive){
                ++scriptPos;
                stepTicks = 0;
                executeStep();
            }
        }
    }

    public final void update(){
        if(!game.canvas.dialogActive){
            if(timerOn){
                ++timerTicks;
                if(timerTicks > 100000){
                    timerTicks = 0;
                }
            }
            if(flashing){
                if(flashDelay > 0){
                    --flashDelay;
                }else{
                    clearFlash();
                }
            }
            tickOverlay();
            updateCameraLock();
            game.hud.tick();
            executeStep();
            boolean active = true;
            if(timerOn && timerTicks % timerPeriod != 0){
                active = false;
            }
            if(active){
                updateActors();
                moveToTarget();
                waitForTransition();
                tickFlash();
                checkSkillDone();
            }
        }
    }

    private void executeStep(){
        if(script != null){
            if(scriptPos >= script.length){
                finishScript();
            }else{
                switch(script[scriptPos][0]){
                    case 0:
                        runInstruction();
                        break;
                    case 1:
                        checkCondition();
                        break;
                    default:
                }
            }
            ++stepTicks;
        }
    }

    private void finishScript(){
        unloadAssets();
        script = null;
        switch(stage){
            case 0:
                game.eventDone = new byte[game.eventDone.length];
                game.eventDone[0] = 1;
                game.eventDone[1] = 1;
                game.hasSave = 1;
                game.slotLevels[0] = 2;
                game.slotLevels[1] = 1;
                if(game.buyCounts[0] == 0){
                    game.exitToMenu((byte)1);
                }else{
                    game.mapLayer.unloadMap();
                    game.tierIndex = 0;
                    game.selectedIndex = 1;
                    game.nextAction = 1;
                    game.setState((byte)3);
                }
            default:
        }
    }

    private void runInstruction(){
        boolean advance = false;
        short slot;
        switch(script[scriptPos][1]){
            case 0:
                spawnActor((byte)script[scriptPos][2], script[scriptPos][3], script[scriptPos][4], (byte)script[scriptPos][5], (byte)script[scriptPos][6]);
                advance = true;
                break;
            case 1:
                if(stepTicks >= script[scriptPos][2]){
                    advance = true;
                }
                break;
            case 2:
                if(message == null){
                    message = dialogLines[script[scriptPos][2]];
                }
                if(stepTicks >= script[scriptPos][3]){
                    message = null;
                    advance = true;
                }
                break;
            case 3:
                game.canvas.setDialog((byte)1, game.canvas.dialogues[script[scriptPos][2]]);
                break;
            case 4:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].movesRight = script[scriptPos][3] == 1;
                }
                advance = true;
                break;
            case 5:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].stopMove();
                    actors[slot].x = script[scriptPos][3];
                    actors[slot].y = script[scriptPos][4];
                }
                advance = true;
                break;
            case 6:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].paused = true;
                }
                advance = true;
                break;
            case 7:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].paused = false;
                }
                advance = true;
                break;
            case 8:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].visible = false;
                }
                advance = true;
                break;
            case 9:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].visible = true;
                }
                advance = true;
                break;
            case 10:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].stopMove();
                    actors[slot].nextAnimation = (byte)script[scriptPos][4];
                    actors[slot].targetX = script[scriptPos][5];
                    actors[slot].targetY = script[scriptPos][6];
                    actors[slot].speedX = Math.abs(actors[slot].targetX - actors[slot].x) / script[scriptPos][7];
                    if(actors[slot].speedX <= 0){
                        actors[slot].speedX = 1;
                    }
                    actors[slot].speedY = Math.abs(actors[slot].targetY - actors[slot].y) / script[scriptPos][7];
                    if(actors[slot].speedY <= 0){
                        actors[slot].speedY = 1;
                    }
                    actors[slot].moveMode = 1;
                    actors[slot].setAnimation((byte)script[scriptPos][3]);
                }
                advance = true;
                break;
            case 11:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].stopMove();
                    actors[slot].nextAnimation = (byte)script[scriptPos][4];
                    actors[slot].moveMode = 3;
                    actors[slot].setAnimation((byte)script[scriptPos][3]);
                }
                advance = true;
                break;
            case 12:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].stopMove();
                    actors[slot].moveMode = 4;
                    actors[slot].setAnimation((byte)script[scriptPos][3]);
                }
                advance = true;
                break;
            case 13:
                clearMove();
                moveMode = 1;
                targetX = script[scriptPos][2];
                if(targetX < game.canvas.camera.areaX){
                    targetX = game.canvas.camera.areaX;
                }else if(targetX > game.canvas.camera.areaX + game.canvas.camera.areaWidth - game.canvas.camera.width){
                    targetX = game.canvas.camera.areaX + game.canvas.camera.areaWidth - game.canvas.camera.width;
                }
                targetY = script[scriptPos][3];
                if(targetY < game.canvas.camera.areaY){
                    targetY = game.canvas.camera.areaY;
                }else if(targetY > game.canvas.camera.areaY + game.canvas.camera.areaHeight - game.canvas.camera.height){
                    targetY = game.canvas.camera.areaY + game.canvas.camera.areaHeight - game.canvas.camera.height;
                }
                stepX = Math.abs(game.canvas.camera.posX - targetX) / script[scriptPos][4];
                if(stepX <= 0){
                    stepX = 1;
                }
                stepY = Math.abs(game.canvas.camera.posY - targetY) / script[scriptPos][4];
                if(stepY <= 0){
                    stepY = 1;
                }
                advance = true;
                break;
            case 14:
                clearMove();
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    moveMode = 2;
                    moveActorId = (byte)script[scriptPos][2];
                    offsetX = game.canvas.camera.toLocalX(actors[slot].x);
                    offsetY = game.canvas.camera.toLocalY(actors[slot].y);
                }
                advance = true;
                break;
            case 15:
                if(stepTicks == 0){
                    game.canvas.camera.offsetX = script[scriptPos][2];
                    game.canvas.camera.offsetY = script[scriptPos][3];
                }else{
                    game.canvas.camera.offsetX = 0;
                    game.canvas.camera.offsetY = 0;
                    advance = true;
                }
                break;
            case 16:
                clearMove();
                advance = true;
                break;
            case 17:
                timerOn = true;
                timerPeriod = script[scriptPos][2];
                timerTicks = 0;
                advance = true;
                break;
            case 18:
                resetTimer();
                advance = true;
                break;
            case 19:
                if(stepTicks == 0){
                    if(script[scriptPos][2] == 0){
                        game.canvas.startTransition((byte)0);
                    }else{
                        game.canvas.startTransition((byte)1);
                    }
                }
                break;
            case 20:
                if(stepTicks == 0){
                    if(script[scriptPos][2] == 0){
                        game.canvas.startTransition((byte)2);
                    }else{
                        game.canvas.startTransition((byte)3);
                    }
                }
                break;
            case 21:
                clearFlash();
                flashing = true;
                flashColorA = script[scriptPos][2];
                flashColorB = script[scriptPos][3];
                flashDelay = script[scriptPos][4];
                advance = true;
                break;
            case 22:
                if(script[scriptPos][3] <= 0){
                    overlayOn = false;
                }else{
                    overlayOn = true;
                    overlayColor = script[scriptPos][2];
                    overlayTicks = script[scriptPos][3];
                }
                advance = true;
                break;
            case 23:
                clearActors();
                advance = true;
                break;
            case 24:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    actors[slot].setFrames((byte)script[scriptPos][3], (byte)script[scriptPos][4]);
                }
                advance = true;
                break;
            case 25:
                if(script[scriptPos][2] == 0){
                    cameraLocked = true;
                    game.canvas.hidePlayer = true;
                }else{
                    cameraLocked = false;
                    game.canvas.hidePlayer = false;
                }
                advance = true;
                break;
            case 26:
                advance = true;
                break;
            case 27:
                game.hud.showAt(actors[findActor((byte)script[scriptPos][2])].x + 62, actors[findActor((byte)script[scriptPos][2])].y - 64);
                advance = true;
                break;
            case 28:
                if(stepTicks == 0){
                    game.startSkill((byte)0, true);
                    skillPlaying = true;
                }else if(!skillPlaying){
                    advance = true;
                }
                break;
            case 29:
                advance = true;
                break;
            case 30:
                advance = true;
                break;
            case 31:
                if(stepTicks <= 0){
                    if(game.buyCounts[0] == 0){
                        game.startPurchase((byte)0, game.state, game.state);
                        game.canvas.startSlide();
                    }else{
                        advance = true;
                    }
                }else{
                    advance = true;
                }
            default:
        }
        if(advance){
            ++scriptPos;
            stepTicks = 0;
            executeStep();
        }
    }

    private void checkCondition(){
        boolean advance = false;
        short slot;
        switch(script[scriptPos][1]){
            case 0:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    boolean matched = false;
                    switch(script[scriptPos][3]){
                        case 0:
                            if(actors[slot].x == script[scriptPos][4]){
                                matched = true;
                            }
                            break;
                        case 1:
                            if(actors[slot].x > script[scriptPos][4]){
                                matched = true;
                            }
                            break;
                        case 2:
                            if(actors[slot].x < script[scriptPos][4]){
                                matched = true;
                            }
                    }
                    if(matched){
                        matched = false;
                        switch(script[scriptPos][5]){
                            case 0:
                                if(actors[slot].y == script[scriptPos][6]){
                                    matched = true;
                                }
                                break;
                            case 1:
                                if(actors[slot].y > script[scriptPos][6]){
                                    matched = true;
                                }
                                break;
                            case 2:
                                if(actors[slot].y < script[scriptPos][6]){
                                    matched = true;
                                }
                        }
                    }
                    if(matched){
                        advance = true;
                    }
                }
                break;
            case 1:
                if((slot = findActor((byte)script[scriptPos][2])) >= 0){
                    if(actors[slot].moveMode == 0){
                        advance = true;
                    }
                }else{
                    advance = true;
                }
                break;
            case 2:
                // Waits until the chosen boxes of two actors overlap.
                short first = findActor((byte)script[scriptPos][2]);
                short second = findActor((byte)script[scriptPos][4]);
                if(first >= 0 && second >= 0){
                    boolean firstActive = false;
                    boolean secondActive = false;
                    int firstX = 0;
                    int firstY = 0;
                    int firstW = 0;
                    int firstH = 0;
                    int secondX = 0;
                    int secondY = 0;
                    int secondW = 0;
                    int secondH = 0;
                    switch(script[scriptPos][3]){
                        case 0:
                            firstActive = actors[first].hitActive;
                            firstX = actors[first].hitX;
                            firstY = actors[first].hitY;
                            firstW = actors[first].hitRight;
                            firstH = actors[first].hitBottom;
                            break;
                        case 1:
                            firstActive = actors[first].bodyActive;
                            firstX = actors[first].left;
                            firstY = actors[first].top;
                            firstW = actors[first].right;
                            firstH = actors[first].bottom;
                            break;
                        default:
                    }
                    switch(script[scriptPos][5]){
                        case 0:
                            secondActive = actors[second].hitActive;
                            secondX = actors[second].hitX;
                            secondY = actors[second].hitY;
                            secondW = actors[second].hitRight;
                            secondH = actors[second].hitBottom;
                            break;
                        case 1:
                            secondActive = actors[second].bodyActive;
                            secondX = actors[second].left;
                            secondY = actors[second].top;
                            secondW = actors[second].right;
                            secondH = actors[second].bottom;
                            break;
                        default:
                    }
                    if(firstActive && secondActive && ImageLoader.intersects(firstX, firstY, firstW, firstH, secondX, secondY, secondW, secondH)){
                        advance = true;
                    }
                }
                break;
            case 3:
                if(moveMode == 0){
                    advance = true;
                }
            default:
        }
        if(advance){
            ++scriptPos;
            stepTicks = 0;
            executeStep();
        }
    }

    private void updateActors(){
        if(actors != null){
            for(short i = 0; i < actorCount; ++i){
                if(actors[i] != null){
                    actors[i].tick();
                }
            }
        }
    }

    private void clearMove(){
        moveMode = 0;
    }

    private void moveToTarget(){
        switch(moveMode){
            case 1:
                if(game.canvas.camera.posX < targetX){
                    game.canvas.camera.clampPosition(stepX, 0);
                    if(game.canvas.camera.posX > targetX){
                        game.canvas.camera.posX = targetX;
                    }
                }else if(game.canvas.camera.posX > targetX){
                    game.canvas.camera.clampPosition(-stepX, 0);
                    if(game.canvas.camera.posX < targetX){
                        game.canvas.camera.posX = targetX;
                    }
                }
                if(game.canvas.camera.posY < targetY){
                    game.canvas.camera.clampPosition(0, stepY);
                    if(game.canvas.camera.posY > targetY){
                        game.canvas.camera.posY = targetY;
                    }
                }else if(game.canvas.camera.posY > targetY){
                    game.canvas.camera.clampPosition(0, -stepY);
                    if(game.canvas.camera.posY < targetY){
                        game.canvas.camera.posY = targetY;
                    }
                }
                if(game.canvas.camera.posX == targetX && game.canvas.camera.posY == targetY){
                    clearMove();
                }
                break;
            case 2:
                short slot;
                if((slot = findActor(moveActorId)) >= 0){
                    game.canvas.camera.posX = actors[slot].x + game.canvas.camera.offsetX - offsetX;
                    game.canvas.camera.posY = actors[slot].y + game.canvas.camera.offsetY - offsetY;
                    game.canvas.camera.clampPosition(0, 0);
                    break;
                }
                clearMove();
                break;
            default:
        }
    }

    private void resetTimer(){
        timerOn = false;
        timerPeriod = 1;
        timerTicks = 0;
    }

    private void waitForTransition(){
        if(game.canvas.effectActive){
            game.canvas.advanceFrame();
            if(!game.canvas.effectActive){
                ++scriptPos;
                stepTicks = 0;
                executeStep();
            }
        }
    }

    private void clearFlash(){
        flashing = false;
        flashDelay = 0;
        flashTick = 0;
    }

    private void tickFlash(){
        ++flashTick;
    }

    private void tickOverlay(){
        if(overlayOn){
            if(overlayTicks > 0){
                --overlayTicks;
            }else{
                overlayTicks = 0;
                overlayOn = false;
            }
        }
    }

    private void updateCameraLock(){
        if(cameraLocked){
            game.canvas.lockCamera();
        }
    }

    private void releaseCameraLock(){
        if(cameraLocked){
            game.canvas.unlockCamera();
        }
    }

    private void checkSkillDone(){
        if(skillPlaying && game.updateSkill()){
            skillPlaying = false;
            game.finishSkill();
        }
    }

    private void drawSkill(){
        if(skillPlaying){
            game.canvas.drawSkill();
        }
    }

    private void spawnActor(byte roleId, int x, int y, byte faceRight, byte animation){
        MovingSprite actor;
        (actor = new MovingSprite(game)).actorType = roleId;
        actor.kind = roleTable[actor.actorType][0][0];
        actor.paths = animations[actor.kind];
        actor.partLayout = models[actor.kind];
        actor.frames = frames[actor.kind];
        actor.images = new Image[roleTable[actor.actorType][1].length];
        for(byte i = 0; i < actor.images.length; ++i){
            actor.images[i] = images[roleTable[actor.actorType][1][i]];
        }
        actor.movesRight = faceRight == 1;
        actor.x = x;
        actor.y = y;
        actor.visible = true;
        actor.setAnimation(animation);
        addActor(actor);
    }

    private short findActor(byte roleId){
        if(actors != null){
            for(short i = 0; i < actors.length; ++i){
                if(actors[i] != null && actors[i].actorType == roleId){
                    return i;
                }
            }
        }
        return -1;
    }

    private void addActor(MovingSprite actor){
        if(actor != null){
            if(actorCount <= actors.length){
                MovingSprite[] grown = new MovingSprite[actors.length + 5];
                System.arraycopy(actors, 0, grown, 0, actors.length);
                actors = null;
                actors = grown;
            }
            actors[actorCount] = actor;
            ++actorCount;
        }
    }

    private void clearActors(){
        for(short i = 0; i < actorCount; ++i){
            if(actors[i] != null){
                actors[i].paths = null;
                actors[i].frames = null;
                actors[i].partLayout = null;
                if(actors[i].images != null){
                    for(short j = 0; j < actors[i].images.length; ++j){
                        actors[i].images[j] = null;
                    }
                    actors[i].images = null;
                }
            }
            actors[i] = null;
        }
        actorCount = 0;
        resetState();
    }

    public final void render(){
        game.mapLayer.scrollWaves();
        if(flashing){
            if(flashTick % 4 < 2){
                game.canvas.painter.graphics.setColor(flashColorA);
            }else{
                game.canvas.painter.graphics.setColor(flashColorB);
            }
            game.canvas.painter.graphics.fillRect(0, 0, 240, 320);
        }
        drawActors();
        game.mapLayer.drawWater();
        game.mapLayer.drawBackground();
        game.hud.paint();
        drawSkill();
        releaseCameraLock();
        if(message != null){
            game.canvas.drawMessage(message, (byte)-1, (byte)-1);
        }
        game.canvas.releaseCamera();
        if(overlayOn){
            game.canvas.painter.graphics.setColor(overlayColor);
            game.canvas.painter.graphics.fillRect(0, 0, 240, 320);
        }
    }

    private void drawActors(){
        if(actors != null){
            for(short i = 0; i < actors.length; ++i){
                if(actors[i] != null){
                    actors[i].draw(game.canvas.camera);
                }
            }
        }
    }

    private void loadFaces(){
        if(faceImages == null){
            faceTable = getFaceTable();
            faceModels = ImageLoader.loadModel(14, 5, "/scriptRole/face/0.mou");
            faceFrames = ImageLoader.loadFrames(24, 4, "/scriptRole/face/0.fl", "/scriptRole/face/0.frm");
            faceImages = ImageLoader.loadImages("/scriptRole/face", 3);
        }
    }

    private void unloadFaces(){
        if(faceImages != null){
            for(byte i = 0; i < faceImages.length; ++i){
                faceImages[i] = null;
            }
            faceImages = null;
            faceTable = null;
            faceModels = null;
            faceFrames = null;
            ImageLoader.collectGarbage();
        }
    }

    public static byte[][][] getFrameSequence(byte kind){
        return (new byte[][][][]{{{{0}, {1}, {2}, {3}, {4}, {5}, {5}}, {{6}, {7}, {8}, {9}, {10}, {11}}, {{12}, {13}, {14}, {15}}, {{16}, {17}, {18}, {19}, {20}, {21}}, {{28}, {29}, {30}, {31}, {32}, {33}}, {{34}, {35}, {36}, {37}, {38}, {39}}, {{39}, {40}}}, {{{0}, {0}, {1}, {2}, {2}, {2}, {3}}, {{4}, {4}, {5}, {6}, {6}, {7}}, {{10}, {11}, {12}, {13}, {14}, {14}, {14}, {14}, {14}, {14}, {14}, {14}, {14}, {14}, {15}, {16}, {17}, {18}, {19}}, {{20}, {20}, {21}, {22}, {22}, {22}, {23}}}, {{{0}}, {{1}}, {{2}}, {{3}}, {{4}, {5}, {6}, {7}, {8}, {9}, {10}}, {{11}, {11}, {11}, {12}, {13}, {13}, {13}, {12}}, {{11}, {14}, {15}, {16}}, {{16}, {16}, {16}, {17}, {18}, {18}, {18}, {17}}}, {{{0}, {1}, {2}, {3}, {4}, {5}}}})[kind];
    }

    private static byte[][][] getFaceTable(){
        return new byte[][][]{{{0}, {1}, {2}}, {{0}, {1}, {3}}, {{0}, {1}, {4}}, {{0}, {1}, {5}}, {{0}, {1}, {6}}, {{0}, {1}, {7}}, {{0}, {1}, {8}}, {{0}, {1}, {9}}, {{0}, {1}, {10}}, {{0}, {1}, {11}}, {{12}, {13}, {14}}, {{12}, {13}, {15}}, {{12}, {13}, {16}}, {{12}, {13}, {17}}, {{12}, {13}, {18}}, {{12}, {13}, {19}}, {{12}, {13}, {20}}, {{12}, {13}, {21}}, {{12}, {13}, {22}}, {{12}, {13}, {23}}};
    }
}
