/*
 * Plays a cutscene stored as a table of integer rows, each read as {kind, op, arguments}: kind 0
 * rows are commands for runCommand and kind 1 rows are checks for runCheck. start builds the
 * table, makes an empty actor list and runs the first row; each later update steps the current
 * row, ticks every spawned MovingSprite and advances any screen transition. A row that finishes
 * moves scriptPos on, zeroes tick and steps the next row in the same call, so instant rows run
 * back to back. Dialogue rows are ended by advance and transition rows by updateTransition, and
 * update does nothing while a dialogue is shown. Past the last row the actors are freed and the
 * game goes back to its menu.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ScriptController {
    
    private GameEngine game;
    
    /**
     * True from start until step runs past the last row.
     */
    public boolean running;
    public byte scriptId;
    
    private int[][] script;
    /**
     * Index of the row being run; every row before it has finished.
     */
    private short scriptPos;
    
    /**
     * Spawned cutscene actors. start gives three slots and addActor enlarges the array.
     */
    private MovingSprite[] actors;
    /**
     * Number of slots filled by addActor. updateActors and clearActors stop here, while findActor
     * and drawActors scan the whole array.
     */
    private short actorCount;
    
    /**
     * Updates spent on the current row, zeroed whenever a row ends. Commands test tick <= 0 to
     * detect their first run.
     */
    private int tick;
    
    public ScriptController(GameEngine game) {
        this.game = game;
    }
    
    /**
     * After kind and op, each row holds the op's arguments. A spawn row is
     * {0,0,type,xCode,y,facesRight}, so {0,0,1,1,y,0} puts actor type 1 just off the right edge
     * facing left. {0,4,1,15,0} sets it moving at 15 across and 0 down, {1,0,1} waits until it
     * reaches its screen mark, {0,3,12} shows dialogue 12 and {0,2,10} waits 10 ticks. The table
     * is rebuilt on every call, so the y values use the current groundY and bottomBarHeight, and
     * id picks one of its eight scripts.
     */
    private int[][] buildScript(byte id) {
        int[][][] data = new int[][][] {
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,1,1,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,4,1,15,0}, {1,0,1},
                {0,3,12}, {0,10}, {0,8,1}
            },
            {
                {0,8,1}, {0,9}, {0,8,0}, {0,0,2,1,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,4,2,15,0},
                {0,0,1,0,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,1}, {0,4,1,15,0}, {1,0,2}, {1,0,1},
                {0,3,13}, 
                {0,8,1}
            },
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,1,0,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,1}, {0,4,1,15,0}, {1,0,1}, 
                {0,3,14}, 
                {0,8,1}
            },
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,1,0,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,1}, {0,4,1,15,0}, {1,0,1}, 
                {0,3,15},
                {0,8,1}
            },
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,4,1,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,4,4,15,0}, {1,0,4},
                {0,3,22}, 
                {0,7,4}, 
                {0,2,10},
                {0,8,1} 
            },  
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,1,0,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,1}, {0,4,1,15,0}, {1,0,1},
                {0,3,16}, 
                {0,6,1,15,0}, 
                {0,3,17}, 
                {0,8,1} 
            },
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,1,1,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,4,1,15,0}, {1,0,1},
                {0,3,18}, 
                {0,7,1}, 
                {0,2,10},
                {0,8,1}
            },
            { 
                {0,8,1}, {0,9}, {0,8,0}, {0,0,0,1,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,4,0,15,0}, {1,0,0},
                {0,3,20}, 
                {0,0,3,2,game.mapLayer.groundY+game.mapLayer.bottomBarHeight/3,0}, {0,2,20}, {0,5,3,0,10}, {0,7,0}, 
                {0,2,10},
                {0,3,21},
                {0,8,1}
            }
        };
        return data[id];
    }
    
    /**
     * Replaces any earlier actor array with a fresh three-slot one, loads the script for scriptId,
     * and clears dialogue and transition state. It then runs one update so the first rows take
     * effect at once.
     */
    public final void start(byte scriptId) {
        running = true;
        this.scriptId = scriptId;
        
        actors = null;
        actors = new MovingSprite[3];
        actorCount = 0;
        script = null;
        script = buildScript(this.scriptId);
        scriptPos = 0;
        reset();
        update();
    }
    
    /**
     * Shared by start and clearActors: zeroes tick and clears any dialogue and transition effect.
     */
    private void reset() {
        tick = 0;
        game.canvas.clearDialog();
        game.canvas.effectActive = false;
    }
    
    /**
     * Passes the key press on to the dialogue. When the current row is a dialogue row and the
     * dialogue has now closed, the row ends here and the next row runs at once, because runCommand
     * never ends a dialogue row itself.
     */
    public final void advance() {
        game.canvas.advanceDialog();
        if (script != null && scriptPos < script.length
            && script[scriptPos][0] == 0 && script[scriptPos][1] == 3 && !game.canvas.dialogActive) {
            scriptPos++;
            tick = 0;
            step();
        }
    }
    
    public final void update() {
        // While a dialogue is up, the script, the actors and any transition are all frozen.
        if (game.canvas.dialogActive) {
            return;
        }
        
        step();
        updateActors();
        updateTransition();
    }
    
    private void step() {
        if (script == null) {
            return;
        }
        
        // Past the last row the cutscene frees its actors, gives the stage back its earlier
        // sub-state and returns to the stage list.
        if (scriptPos >= script.length) {
            clearActors();
            running = false;
            game.subState = game.prevSubState;
            game.exitToMenu((byte)1);
        } else {
            switch (script[scriptPos][0]) {
                case 0: runCommand(); break;
                case 1: runCheck(); break;
            }
        }
        // tick is raised after the row runs, and also after rows reached by chaining, because each
        // enclosing step call adds one more. A row reached through one finished row holds tick 2
        // after that update, so a {0,2,10} wait reached that way ends on the ninth update after.
        tick++;
    }
    
    private void runCommand() {
        boolean done = false;
        
        short actorIdx;
        switch (script[scriptPos][1]) {
            case 0: { // spawn actor
                // Column 3 is an x code resolved by spawnActor, and column 5 is 1 for facing
                // right.
                spawnActor((byte)script[scriptPos][2], script[scriptPos][3], script[scriptPos][4], script[scriptPos][5] == 1);
                done = true;
            } break;
                
            case 1: { // set direction
                if ((actorIdx = findActor((byte)script[scriptPos][2])) >= 0) {
                    actors[actorIdx].movesRight = script[scriptPos][3] == 1;
                }
                done = true;
            } break;
                
            case 2: { // wait ticks
                // Counts updates on this row against column 2.
                if (tick >= script[scriptPos][2]) {
                    done = true;
                }
            } break;
                
            case 3: { // dialogue
                // Shows dialogues[column 2] in mode 2. done stays false, so the row waits for
                // advance.
                game.canvas.setDialog((byte)2, game.canvas.dialogues[script[scriptPos][2]]);
            } break;
                
            case 4: { // start moving at constant speed
                // speedX is signed by the current facing because MovingSprite mode 5 adds speedX
                // and speedY to x and y on every path step. Column 3 is the speed across and
                // column 4 the speed down.
                actorIdx = findActor((byte)script[scriptPos][2]);
                actors[actorIdx].stopMove();
                actors[actorIdx].moveMode = 5;
                if (actors[actorIdx].movesRight) {
                    actors[actorIdx].speedX = script[scriptPos][3];
                } else {
                    actors[actorIdx].speedX = -script[scriptPos][3];
                }
                actors[actorIdx].speedY = script[scriptPos][4];
                done = true;
            } break;
                
            case 5: { // move up until 70 above ground
                // The first run sets an upward speed of column 4, so y decreases. Later runs end
                // once y is at groundY-70 or above and snap it there exactly, so with groundY 200
                // the actor stops at 130.
                actorIdx = findActor((byte)script[scriptPos][2]);
                if (tick <= 0) {
                    actors[actorIdx].stopMove();
                    actors[actorIdx].moveMode = 5;
                    actors[actorIdx].speedY = -script[scriptPos][4];
                } else if (actors[actorIdx].y <= game.mapLayer.groundY-70) {
                    actors[actorIdx].y = game.mapLayer.groundY-70;
                    actors[actorIdx].stopMove();
                    done = true;
                }
            } break;
                
            // 240 is the right screen edge, as in spawnActor. A right-mover is done once its
            // left is past the edge; a left-mover once its right is left of 0.
            case 6: { // turn around and move off screen
                // The first run turns the actor round and sets its speed from columns 3 and 4,
                // signed by the new facing.
                actorIdx = findActor((byte)script[scriptPos][2]);
                if (tick <= 0) {
                    actors[actorIdx].stopMove();
                    actors[actorIdx].moveMode = 5;
                    actors[actorIdx].movesRight = !actors[actorIdx].movesRight;
                    if (actors[actorIdx].movesRight) {
                        actors[actorIdx].speedX = script[scriptPos][3];
                    } else {
                        actors[actorIdx].speedX = -script[scriptPos][3];
                    }
                    actors[actorIdx].speedY = script[scriptPos][4];
                } else {
                    if (actors[actorIdx].movesRight) {
                        if (game.canvas.camera.toLocalX(actors[actorIdx].left) > 240) {
                            actors[actorIdx].stopMove();
                            done = true;
                        }
                    } else {
                        if (game.canvas.camera.toLocalX(actors[actorIdx].right) < 0) {
                            actors[actorIdx].stopMove();
                            done = true;
                        }
                    }
                }
            } break;
                
            case 7: { // blink + hide
                actorIdx = findActor((byte)script[scriptPos][2]);
                // The actor shows on even ticks and hides on odd ones, then stays hidden once tick
                // reaches 20.
                if (tick >= 20) {
                    actors[actorIdx].visible = false;
                    done = true;
                } else {
                    if (tick % 2 == 0) {
                        actors[actorIdx].visible = true;
                    } else {
                        actors[actorIdx].visible = false;
                    }
                }
            } break;
                
            case 8: { // transition
                // On the first run only, starts transition 2 when column 2 is 0 and transition 3
                // otherwise. done stays false, and updateTransition ends the row when the effect
                // finishes.
                if (tick <= 0) {
                    if (script[scriptPos][2] == 0) {
                        game.canvas.startTransition((byte)2);
                    } else {
                        game.canvas.startTransition((byte)3);
                    }
                }
            } break;
                
            // Pauses and hides every fish and zeroes the hook's load and the player's speed. The
            // player is then put back in state 0 so it picks its path again.
            case 9: { // reset gameplay
                if (game.battle.actors != null) {
                    for (byte i=0;i<game.battle.actors.length;i++) {
                        if (game.battle.actors[i] != null) {
                            game.battle.actors[i].paused = true;
                            game.battle.actors[i].visible = false;
                            game.battle.actors[i].running = true;
                        }
                    }
                }
                
                game.battle.hook.load = 0;
                game.battle.player.speedX = 0;
                game.battle.player.speedY = 0;
                game.battle.player.setState((byte)0);
                
                done = true;
            } break;
                
            // The purchase is offered and the panel slide started only when buyCounts[0] is 0. Either
            // way the row ends on the next tick, or at once when buyCounts[0] is set.
            case 10: { // purchase offer
                if (tick <= 0) {
                    if (game.buyCounts[0] == 0) {
                        game.startPurchase((byte)0, game.state, game.state);
                        game.canvas.startSlide();
                    } else {
                        done = true;
                    }
                } else {
                    done = true;
                }
            } break;
        }
        
        // A finished row moves on and runs the next one in the same call, so a run of instant rows
        // such as spawn and set speed completes in one update.
        if (done) {
            scriptPos++;
            tick = 0;
            step();
        }
    }
    
    /**
     * Its one check, op 0, waits for an actor to reach a screen mark, measured through the camera:
     * x at 60 or more when facing right, or 180 or less when facing left. The actor is then
     * stopped with both speeds zeroed.
     */
    private void runCheck() {
        boolean done = false;
        
        short actorIdx;
        switch (script[scriptPos][1]) {
            case 0: { // wait actor
                actorIdx = findActor((byte)script[scriptPos][2]);
                if (actors[actorIdx].movesRight) {
                    if (game.canvas.camera.toLocalX(actors[actorIdx].x) >= 60) {
                        actors[actorIdx].speedX = 0;
                        actors[actorIdx].speedY = 0;
                        actors[actorIdx].stopMove();
                        done = true;
                    }
                } else {
                    if (game.canvas.camera.toLocalX(actors[actorIdx].x) <= 180) {
                        actors[actorIdx].speedX = 0;
                        actors[actorIdx].speedY = 0;
                        actors[actorIdx].stopMove();
                        done = true;
                    }
                }
            } break;
        }

        if (done) {
            scriptPos++;
            tick = 0;
            step();
        }
    }
    
    /**
     * Ticks the first actorCount slots, stepping each actor's path and movement once.
     */
    private void updateActors() {
        if (actors == null) {
            return;
        }
        
        for (short i=0;i<actorCount;i++) {
            if (actors[i] == null) {
                continue;
            }
            actors[i].tick();
        }
    }
    
    private void spawnActor(byte type, int x, int y, boolean movesRight) {
        // x codes 0, 1 and 2 are replaced by a world position. Any other value is kept as the
        // world x, and y is used as given.
        switch (x) {
            case 0: { // just off the left edge
                x = game.canvas.camera.toGlobalX(0)-60;
            } break;
                
            case 1: { // just off the right edge
                x = game.canvas.camera.toGlobalX(240)+60;
            } break;
            
            case 2: { // same x as actor of type 0
                x = actors[findActor((byte)0)].x;
            } break;
        }
        
        MovingSprite actor = new MovingSprite(game);
        
        actor.actorType = type;
        byte spriteId;
        int tableIndex = 0;
        
        // Type 3 takes the role of the selected stage's map: roleTable[mapId][0][0] names the
        // role, whose model and frame files are loaded from /scriptRole/info/ by role id, with
        // images taken from imagePaths. It starts on animation 5.
        if (actor.actorType == 3) { // load from role resource files
            byte mapId = game.stageMaps[game.selectedIndex];
            byte roleId = game.roles.roleTable[mapId][0][0];
            actor.paths = RoleFactory.getFrameSequence(roleId);
            actor.partLayout = ImageLoader.loadModel(game.roles.frameCounts[roleId][0], 5, "/scriptRole/info/"+roleId+".mou");
            actor.frames = ImageLoader.loadFrames(game.roles.frameCounts[roleId][1], 4, "/scriptRole/info/"+roleId+".fl", "/scriptRole/info/"+roleId+".frm");
            
            actor.images = new Image[game.roles.roleTable[mapId][1].length];
            for (byte i=0;i<actor.images.length;i++) {
                actor.images[i] = ImageLoader.loadImage(game.roles.imagePaths[game.roles.roleTable[mapId][1][i]]);
            }
            
            actor.movesRight = movesRight;
            actor.x = x;
            actor.y = y;
            actor.visible = true;
            actor.setAnimation((byte)5);
            
        } else {
            // Types 0, 1, 2 and 4 map to fixed spriteTable rows; any other type keeps tableIndex
            // 0.
            if (actor.actorType == 0) { // spriteTable entry 67
                tableIndex = 67;
            } else if (actor.actorType == 1) { // spriteTable entry 69
                tableIndex = 69;
            } else if (actor.actorType == 2) { // spriteTable entry 63
                tableIndex = 63;
            } else if (actor.actorType == 4) { // spriteTable entry 68
                tableIndex = 68;
            }

            // Entry [1][0] picks the body set shared with the battle, and entry [0] lists indexes
            // into partImages for the actor's images. These actors start on animation 0.
            spriteId = game.battle.spriteTable[tableIndex][1][0];
            actor.paths = game.battle.bodyPaths[spriteId];
            actor.partLayout = game.battle.bodyModules[spriteId];
            actor.frames = game.battle.bodyFrames[spriteId];

            actor.images = new Image[game.battle.spriteTable[tableIndex][0].length];
            for (byte i=0;i<actor.images.length;i++) {
                actor.images[i] = game.battle.partImages[game.battle.spriteTable[tableIndex][0][i]];
            }
            
            actor.movesRight = movesRight;
            actor.x = x;
            actor.y = y;
            actor.visible = true;
            actor.setAnimation((byte)0);
        }
        
        addActor(actor);
    }
    
    /**
     * Returns the first slot holding the given type, or -1 when no slot does or no array exists.
     */
    private short findActor(byte type) {
        if (actors == null) {
            return -1;
        }
        
        for (short i=0;i<actors.length;i++) {
            if (actors[i] == null) {
                continue;
            }
            if (actors[i].actorType == type) {
                return i;
            }
        }
        
        return -1;
    }
    
    private void addActor(MovingSprite actor) {
        if (actor == null) {
            return;
        }
        
        // A new array five slots longer receives the old entries before the actor is stored at
        // index actorCount.
        if (actorCount <= actors.length) {
            MovingSprite[] temp = new MovingSprite[actors.length+5];
            System.arraycopy(actors, 0, temp, 0, actors.length);
            actors = null;
            actors = temp;
        }
        
        actors[actorCount] = actor;
        actorCount++;
    }
    
    /**
     * Drops every reference an actor holds so its loaded images and tables can be
     * garbage-collected. It then zeroes actorCount and clears dialogue and effect state through
     * reset.
     */
    private void clearActors() {
        for (short i=0;i<actorCount;i++) {
            if (actors[i] == null) {
                continue;
            }
            
            actors[i].paths = null;
            actors[i].frames = null;
            actors[i].partLayout = null;
            if (actors[i].images != null) {
                for (short j=0;j<actors[i].images.length;j++) {
                    actors[i].images[j] = null;
                }
                actors[i].images = null;
            }
            actors[i] = null;
        }
        
        actorCount = 0;
        reset();
    }
    
    /**
     * Draws each non-null actor through the camera.
     */
    public final void drawActors() {
        if (actors == null) {
            return;
        }
        
        for (short i=0;i<actors.length;i++) {
            if (actors[i] == null) {
                continue;
            }
            actors[i].draw(game.canvas.camera);
        }
    }
    
    /**
     * The only path past a transition row: the row advances on the update where advanceFrame
     * clears effectActive.
     */
    private void updateTransition() {
        if (!game.canvas.effectActive) {
            return;
        }
        
        // Steps the effect once, so the check after it sees the effect's end in the same update.
        game.canvas.advanceFrame();
        if (!game.canvas.effectActive) {
            scriptPos++;
            tick = 0;
            step();
        }
    }
    
}
