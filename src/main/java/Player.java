/*
 * Moves one sprite-drawn character through an action state machine, over platforms and ladders,
 * while spending and refilling shared counters and spawning projectiles through GameWorld. Keys
 * reach handleInput, which picks an action and calls setAction to copy that action's parameters
 * from the action table into actionState. update then advances the animation, applies the action's
 * movement or effect, and finishes with updateTimers. loadFrames and resetStats must run before
 * update, draw or handleInput, because they fill actionTable, spriteFrames and the static stats
 * array. startScript and runScript can feed a fixed key sequence in place of live input.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Player {

    /**
     * Three sprite sheets; column 4 of a spriteFrames row picks which one draw uses.
     */
    private Image[] manSprites = new Image[3];
    /**
     * One row per action id: column 0 is the spriteFrames row shown when the action starts, and
     * columns 1 to 4 are copied into actionState[1..4] by setAction.
     */
    private int[][] actionTable;
    /**
     * Each row holds source x, source y, width, height and sheet index, in the order draw reads
     * them.
     */
    private int[][] spriteFrames;
    /**
     * Shared counters. 0 and 1 are item counts spent by keys 7 and 9. 2 and 3 are the caps for 14
     * and 15. 16 drops once per timer cycle. 10, 11 and 12 set how many projectiles actions 2, 1
     * and 12 emit. The entry at index statusKind is that status's remaining time.
     */
    public static int[] stats;
    /**
     * Index into stats of the active timed status, or 0 for none; values 6, 5 and 7 upgrade
     * projectiles through checkStatus.
     */
    public static int statusKind;
    /**
     * [0] is the state: -1 holds in place, 0 is idle, 7 turns, 20 is animating, and any other
     * value is an action for update to start. [1] is the mode (0 hold, 1 step frameOffset, 2 step
     * stepIndex), [2] the start value, [3] the end value, and [4] the repeats left, where a
     * negative value loops forever.
     */
    private int[] actionState;
    /**
     * Still set on the tick the animation ends, so the effect code in update can fire then;
     * resetStep clears it on the next idle tick.
     */
    private int currentAction;
    public int stepIndex;
    /**
     * Count of frame widths added to the source x in draw.
     */
    private int frameOffset;
    public static int posX;
    /**
     * Bottom edge of the sprite, since draw subtracts the frame height from it.
     */
    public static int posY;
    /**
     * 0 moves toward larger x and 2 toward smaller x; the same value is passed to drawClipped.
     */
    public static short facing;
    /**
     * Ladder index in the world, or -1 when none is found.
     */
    public static int targetIndex;
    /**
     * Counted down by update; the sprite is skipped while the value is 5 or 2, so a start above 5
     * hides it on two separate ticks.
     */
    public static short drawMode;
    /**
     * Flat pairs of key and remaining count, consumed by runScript.
     */
    private short[] script;
    private short scriptPos;
    /**
     * Runs from 45 down to 0, so the refill block in updateTimers fires once every 46 calls.
     */
    private int tickCounter;

    public Player() {
        try {
            // An exception from any load ends the loop and is swallowed, so the later slots stay
            // null.
            for (int i = 0; i < 3; i++) {
                manSprites[i] = Image.createImage("/man" + String.valueOf(i) + ".png");
            }
        } catch (Exception exception) {
        }
        actionState = new int[5];
    }

    void loadFrames(GameCanvas canvas) {
        // Script 1 holds the sprite rows and script 2 the action table; setAction, update and draw
        // all index into these.
        spriteFrames = canvas.loadScripts(1);
        actionTable = canvas.loadScripts(2);
    }

    void resetStats() {
        stats = null;
        // A new array each time, so every counter not set below starts at 0.
        stats = new int[18];
        // Both item counts start at 3, the caps and current values at 200, and the three
        // projectile levels at 1.
        stats[0] = 3;
        stats[1] = 3;
        stats[2] = 200;
        stats[3] = 200;
        stats[9] = 1;
        stats[14] = 200;
        stats[15] = 200;
        stats[16] = 200;
        stats[10] = 1;
        stats[11] = 1;
        stats[12] = 1;
        statusKind = 0;
        targetIndex = -1;
        facing = 0;
    }

    void startScript() {
        stats[7] = 3;
        // Eight pairs, starting with (6,3) and (5,16). A fresh array is needed on every start
        // because runScript decrements the counts in place.
        script = (new short[]{6, 3, 5, 16, -1, 10, 1, 20, 5, 5, 0, 3, 3, 1, 6, 2});
        scriptPos = 0;
        // With stats[12] at 2, action 12 emits two columns.
        stats[12] = 2;
    }

    /**
     * Sends one scripted key each time the character is idle. Returns false once every pair is
     * spent, and true otherwise, including while an action is still running. For example, the
     * first pair sends key 6 on three idle ticks before moving on to (5,16).
     */
    boolean runScript(GameWorld world) {
        // Keeps stats[15] at its cap, so scripted actions never fail for lack of it.
        if (stats[15] != stats[3]) {
            stats[15] = stats[3];
        }
        if (actionState[0] == 0) {
            // length >> 1 is the pair count, 8 here.
            if (scriptPos >= script.length >> 1) {
                return false;
            }
            handleInput(script[scriptPos * 2], world);
            script[scriptPos * 2 + 1]--;
            if (script[scriptPos * 2 + 1] == 0) {
                scriptPos++;
            }
        }
        return true;
    }

    /**
     * Returns to the idle pose: row 0, first frame, no current action.
     */
    void resetStep() {
        if (stepIndex != 0) {
            stepIndex = 0;
        }
        if (frameOffset != 0) {
            frameOffset = 0;
        }
        if (currentAction != 0) {
            currentAction = 0;
        }
        actionState[0] = 0;
    }

    /**
     * Returns 1 when the status for the slot is active (slot 0 with statusKind 6, slot 1 with 5,
     * slot 2 with 7), otherwise 0. Callers add the result to a projectile's type and level.
     */
    private short checkStatus(int i) {
        switch (i) {
            case 0:
                if (statusKind == 6) {
                    return (short) 1;
                }
                break;
            case 1:
                if (statusKind == 5) {
                    return (short) 1;
                }
                break;
            case 2:
                if (statusKind == 7) {
                    return (short) 1;
                }
                break;
        }
        return (short) 0;
    }

    /**
     * The first switch advances actionState. The second applies currentAction using the new
     * actionState[0], so a test for 0 there means the animation ended on this tick. State -1 skips
     * the second switch and only runs the timers.
     */
    void update(GameWorld world) {
        if (drawMode > 0) {
            drawMode--;
        }
        switch (actionState[0]) {
            case -1:
                updateTimers(world);
                return;
            case 0:
                resetStep();
                break;
            case 7:
                // Turns on the spot and goes idle within one tick.
                if (facing == 0) {
                    facing = 2;
                } else {
                    facing = 0;
                }
                actionState[0] = 0;
                break;
            case 20:
                switch (actionState[1]) {
                    case 0:
                        // Mode 0 holds the frame. If actionState[4] is 3 when the action starts,
                        // the frame lasts the starting tick plus three more before going idle.
                        if (actionState[4] == 0) {
                            actionState[0] = 0;
                            break;
                        } else {
                            actionState[4]--;
                        }
                        break;
                    case 1:
                        // Steps frameOffset up to the end value. With start 0, end 3 and one
                        // repeat, the offsets run 0 to 3 twice, then the character goes idle. A
                        // positive repeat count restarts the action through the default branch,
                        // which resets frameOffset to the start value.
                        if (frameOffset < actionState[3]) {
                            frameOffset++;
                        }
                        if (frameOffset == actionState[3]) {
                            if (actionState[4] == 0) {
                                actionState[0] = 0;
                            } else if (actionState[4] > 0) {
                                actionState[0] = currentAction;
                                actionState[4]--;
                            } else if (actionState[4] < 0) {
                                actionState[0] = currentAction;
                            }
                        }
                        break;
                    case 2:
                        // The same as mode 1, but it walks stepIndex across sprite rows while
                        // frameOffset stays 0.
                        if (stepIndex < actionState[3]) {
                            stepIndex++;
                        }
                        if (stepIndex == actionState[3]) {
                            if (actionState[4] == 0) {
                                actionState[0] = 0;
                            } else if (actionState[4] > 0) {
                                actionState[0] = currentAction;
                                actionState[4]--;
                            } else if (actionState[4] < 0) {
                                actionState[0] = currentAction;
                            }
                        }
                        break;
                }
                break;
            default:
                // Only column 0 is read from the table here; actionState[1..4] are not reloaded,
                // so the repeat counts carry across restarts.
                stepIndex = actionTable[actionState[0]][0];
                currentAction = actionState[0];
                switch (actionState[1]) {
                    case 0:
                        frameOffset = actionState[2];
                        if (actionState[4] == 0) {
                            actionState[0] = 0;
                        } else {
                            actionState[0] = 20;
                            actionState[4]--;
                        }
                        switch (currentAction) {
                            case 11:
                                // Costs 50 of stats[15] and lifts the character 12. If there is
                                // too little, message 18 is shown and resetStep cancels the action
                                // back to idle.
                                if (stats[15] >= 50) {
                                    posY -= 12;
                                    stats[15] -= 50;
                                } else {
                                    world.showMessage(18);
                                    resetStep();
                                }
                                break;
                            case 12:
                                if (stats[15] >= 60) {
                                    int spawnX = 0;
                                    // stats[12] from 1 to 3 picks the first column's x: posX+7,
                                    // posX-5 or posX-20.
                                    switch (stats[12] - 1) {
                                        case 0:
                                            spawnX = posX + 7;
                                            break;
                                        case 1:
                                            spawnX = posX - 5;
                                            break;
                                        case 2:
                                            spawnX = posX - 20;
                                            break;
                                    }
                                    // For example, with stats[12]=2, posX=100 and posY=150, the
                                    // columns sit at x 95 and 115. Each gets y 150, 120, 90, 60
                                    // and 30; the sixth row would be at 0 and breaks the loop.
                                    for (int row = 0; row <= stats[12] - 1; row++) {
                                        for (int col = 0; col < 6; col++) {
                                            if (posY - 30 * col <= 0) {
                                                break;
                                            }
                                            world.spawnBullet(4, 0,
                                                    spawnX + row * 20, posY - 30 * col, 0, 0);
                                        }
                                    }
                                    stats[15] -= 60;
                                } else {
                                    world.showMessage(18);
                                    resetStep();
                                }
                                break;
                        }
                        break;
                    case 1:
                        frameOffset = actionState[2];
                        actionState[0] = 20;
                        switch (currentAction) {
                            case 2:
                                // Costs 8 each time the action starts, including every restart
                                // from a repeat.
                                if (stats[15] >= 8) {
                                    stats[15] -= 8;
                                } else {
                                    world.showMessage(18);
                                    resetStep();
                                }
                                break;
                            case 13:
                                // Goes straight into the hold state, so only updateTimers changes
                                // its frame until key 8 releases it.
                                actionState[0] = -1;
                                break;
                        }
                        break;
                    case 2:
                        frameOffset = 0;
                        stepIndex = actionState[2];
                        actionState[0] = 20;
                        break;
                }
        }
        switch (currentAction) {
            case 1:
                // Fires on the final tick: stats[11] projectiles 20 px apart, ahead of the body in
                // the facing direction. Status 6 raises both the type and the last argument by
                // one.
                if (actionState[0] == 0) {
                    for (short slot = 0; slot <= stats[11] - 1; slot++) {
                        world.spawnBullet(checkStatus(0), facing,
                                facing == 0 ? posX + 12 + slot * 20 : posX + 26 - slot * 20,
                                posY - 2, 0, stats[11] - 1 + checkStatus(0));
                    }
                }
                break;
            case 2:
                if (actionState[0] == 0) {
                    // Emits stats[10] projectiles at one x, stacked at y offsets -20, then
                    // -25/-15, then -30/-20/-10. Status 5 turns type 2 into type 3.
                    switch (stats[10] - 1) {
                        case 0:
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 20, 0, stats[10] - 1 + checkStatus(1));
                            break;
                        case 1:
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 25, 0, stats[10] - 1 + checkStatus(1));
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 15, 0, stats[10] - 1 + checkStatus(1));
                            break;
                        case 2:
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 30, 0, stats[10] - 1 + checkStatus(1));
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 20, 0, stats[10] - 1 + checkStatus(1));
                            world.spawnBullet(2 + checkStatus(1), facing,
                                    facing == 0 ? posX + 38 : posX + 10,
                                    posY - 10, 0, stats[10] - 1 + checkStatus(1));
                            break;
                    }
                }
                break;
            case 3:
                if (facing == 0) {
                    posX += 10;
                } else {
                    posX -= 10;
                }
                // computeOffset(-20,1200,k,10) equals 10000-4000k, which gives 22, 13 and 4 after
                // dividing by 450 for k = 0, 1, 2. The rise therefore shrinks each tick as the
                // repeats run down.
                posY -= computeOffset(-20, 1200, 2 - (actionState[4] + 1), 10) / 450;
                if (actionState[0] == 0) {
                    setAction(4);
                }
                break;
            case 4:
                if (facing == 0) {
                    posX += 10;
                } else {
                    posX -= 10;
                }
                // Here k is 4 minus the repeats left. k=3 gives -2000/450, which truncates to -4,
                // and k=4 gives -13; a negative step moves the character down.
                int step = computeOffset(-20, 1200, 5 - (actionState[4] + 1), 10) / 450;
                // The search runs from the current y to the target y, and a positive result means
                // a landing.
                int platformY = world.findPlatformY(posX + 18, posY, posY - step, 0);
                if (platformY > 0) {
                    posY = platformY;
                    actionState[0] = 0;
                    // On landing, the body box from posY-30 to posY-3 is passed to overlapsBullet
                    // with 0 as the second argument.
                    world.overlapsBullet(facing, 0, 37, posY - 30, posY - 3);
                    break;
                } else {
                    posY -= step;
                    if (actionState[0] == 0) {
                        setAction(5);
                    }
                    break;
                }
            case 5:
                // Drops 12 px per tick until a platform lies between posY-2 and posY+12.
                platformY = world.findPlatformY(posX + 18, posY - 2, posY + 12, 0);
                if (platformY > 0) {
                    posY = platformY;
                    actionState[0] = 0;
                    world.overlapsBullet(facing, 0, 37, posY - 30, posY - 3);
                    break;
                } else {
                    posY += 12;
                }
                break;
            case 6:
                world.overlapsBullet(facing, 8, 37, posY - 30, posY - 3);
                // At a screen edge, the character keeps animating without any position change.
                if (posX + 18 >= GameCanvas.screenWidth || posX + 18 <= 0) {
                    break;
                }
                // x changes here only when no platform lies under the sprite's middle. In that
                // case the character steps 18 px and falls, and the recursive call applies the
                // first fall tick right away.
                platformY = world.findPlatformY(posX + 18, posY - 2, posY + 2, 0);
                if (platformY <= 0) {
                    if (facing == 0) {
                        posX += 18;
                    } else {
                        posX -= 18;
                    }
                    setAction(5);
                    update(world);
                } else if (posY != platformY) {
                    posY = platformY;
                }
                break;
            case 8:
                posY -= 5;
                // While still below the ladder's top, each finished animation parks in -1, so
                // every key 2 or 8 climbs one more cycle.
                if (posY - 5 >= world.topOf(targetIndex)) {
                    if (actionState[0] == 0) {
                        actionState[0] = -1;
                    }
                } else {
                    // Past the top, the code looks for a ladder continuing upward. If none is
                    // found, it lifts 18 px and lets the fall search settle on the platform there.
                    targetIndex = world.findLadder(posX + 16, posY - 10);
                    if (targetIndex >= 0) {
                        if (actionState[0] == 0) {
                            actionState[0] = -1;
                        }
                    } else {
                        posY -= 18;
                        setAction(5);
                        update(world);
                    }
                }
                break;
            case 9:
                if (actionState[0] == 0) {
                    actionState[0] = -1;
                }
                if (posY + 5 >= world.bottomOf(targetIndex)) {
                    // Beyond y 176, the character keeps descending without checking for ladders or
                    // platforms.
                    if (posY + 5 >= 176) {
                        posY += 5;
                        break;
                    }
                    targetIndex = world.findLadder(posX + 10, posY + 10);
                    if (targetIndex >= 0) {
                        posY += 5;
                        break;
                    } else {
                        platformY = world.findPlatformY(posX + 10, posY - 4, posY + 7, 0);
                        if (platformY > 0) {
                            // Steps 6 px to the left onto the platform found at the ladder's foot.
                            posX -= 6;
                            posY = platformY;
                            actionState[0] = 0;
                        } else {
                            setAction(5);
                            update(world);
                        }
                    }
                } else {
                    posY += 5;
                }
                break;
            case 11:
                // Each tick, this checks overlap with 15 as the second argument and spawns a type
                // 5 projectile at the feet, with x set by facing.
                world.overlapsBullet(facing, 15, 37, posY - 30, posY - 3);
                if (facing == 0) {
                    world.spawnBullet(5, facing, posX + 25, posY + 1, 0, 0);
                } else {
                    world.spawnBullet(5, facing, posX + 12, posY + 1, 0, 0);
                }
                if (actionState[0] == 0) {
                    setAction(5);
                }
                break;
        }
        updateTimers(world);
    }

    /**
     * Every 46th call, stats[16] drops by one (message 36 when it reaches 10), stats[14] gains 1
     * up to its cap, and stats[15] gains 2. Every call, the action 13 frame flip and the status
     * countdown also run.
     */
    private void updateTimers(GameWorld world) {
        if (tickCounter > 0) {
            tickCounter--;
        } else {
            tickCounter = 45;
            if (stats[16] > 0) {
                stats[16]--;
            }
            if (stats[16] == 10) {
                world.showMessage(36);
            }
            if (stats[14] < stats[2]) {
                stats[14]++;
            }
            // Adds 2 only when the sum stays within the cap, so with a cap of 200 a value of 199
            // stays at 199.
            if (stats[15] + 2 <= stats[3]) {
                stats[15] += 2;
            }
        }
        if (currentAction == 13) {
            // Shows frame 1 only while tickCounter is 1, a one-tick flicker every 46 calls.
            if (tickCounter == 1) {
                frameOffset = 1;
            } else {
                frameOffset = 0;
            }
        }
        if (statusKind > 0) {
            // Counts the status time down; statusKind clears on the call after it reaches 0.
            if (stats[statusKind] > 0) {
                stats[statusKind]--;
            } else {
                statusKind = 0;
            }
        }
    }

    private int computeOffset(int i, int j, int k, int l) {
        // The result is l*(i*l*(2k+1)+j); the trace under action 3 shows it with numbers.
        return l * (i * l * (2 * k + 1) + j);
    }

    void draw(Graphics graphics) {
        if (drawMode != 2 && drawMode != 5) {
            // The source x moves by frameOffset frame widths, and the bottom of the frame lands on
            // posY.
            GameCanvas.drawClipped(graphics,
                    manSprites[spriteFrames[stepIndex][4]],
                    spriteFrames[stepIndex][0] + frameOffset * spriteFrames[stepIndex][2],
                    spriteFrames[stepIndex][1], spriteFrames[stepIndex][2],
                    spriteFrames[stepIndex][3], facing, posX,
                    posY - spriteFrames[stepIndex][3]);
        }
    }

    void drawIcon(Graphics graphics, int i, int j) {
        // Draws the fixed 33x47 region at the top-left of sheet 0 at (i, j).
        GameCanvas.drawClipped(graphics, manSprites[0], 0, 0, 33, 47, i, j);
    }

    /**
     * Keys 7 and 9 work during any action. Other keys act only in the cases below and are ignored
     * in every other action.
     */
    void handleInput(int key, GameWorld world) {
        if (key == -1) {
            return;
        } else if (key == 7) {
            if (stats[0] > 0) {
                stats[0]--;
                // For example, 150 plus 100 is clamped to the cap of 200, and one item is spent
                // even when the value was already full.
                stats[14] += 100;
                if (stats[14] > stats[2]) {
                    stats[14] = stats[2];
                }
            }
        } else if (key == 9) {
            if (stats[1] > 0) {
                stats[1]--;
                stats[15] += 100;
                if (stats[15] > stats[3]) {
                    stats[15] = stats[3];
                }
            }
        } else {
            switch (currentAction) {
                case 0:
                    switch (key) {
                        case 0:
                            setAction(12);
                            break;
                        case 1:
                            setAction(2);
                            break;
                        case 2:
                            // If interact returns true, the character either mounts a ladder
                            // (snapped to its bottom, 6 px right of its left edge) or jumps. If it
                            // returns false, GameCanvas.pendingAction is set instead.
                            if (world.interact(posX + 20, posY - 10, this)) {
                                targetIndex = world.findLadder(posX + 16, posY - 10);
                                if (targetIndex >= 0) {
                                    posY = world.bottomOf(targetIndex);
                                    posX = world.leftOf(targetIndex) + 6;
                                    setAction(8);
                                } else {
                                    setAction(3);
                                }
                            } else {
                                GameCanvas.pendingAction = 1;
                            }
                            break;
                        case 3:
                            setAction(11);
                            break;
                        case 4:
                            // Key 4 walks when facing is 2, otherwise it turns first; key 6 does
                            // the mirror for facing 0.
                            if (facing == 2) {
                                setAction(6);
                            } else {
                                setAction(7);
                            }
                            break;
                        case 5:
                            // Starts action 1 only when touchesBoss is false, tryCollect is true
                            // and checkPickupHit is false. The && chain skips the later calls once
                            // a test fails.
                            if (!world.touchesBoss()
                                    && world.tryCollect(
                                            facing == 0 ? posX + 20 : posX + 30,
                                            posY - 10)
                                    && !world.checkPickupHit()) {
                                setAction(1);
                            }
                            break;
                        case 6:
                            if (facing == 0) {
                                setAction(6);
                            } else {
                                setAction(7);
                            }
                            break;
                        case 8:
                            // A ladder below the feet starts the descent 5 px under its top.
                            targetIndex = world.findLadder(posX + 16, posY + 10);
                            if (targetIndex >= 0) {
                                posY = world.topOf(targetIndex) + 5;
                                posX = world.leftOf(targetIndex) + 6;
                                setAction(9);
                            }
                            break;
                    }
                    break;
                case 6:
                    switch (key) {
                        case 4:
                            // Pressing the same direction restarts the walk only once the last
                            // cycle has ended. Pressing the opposite direction forces the idle
                            // state at once.
                            if (facing == 2) {
                                if (actionState[0] == 0) {
                                    setAction(6);
                                }
                            } else {
                                actionState[0] = 0;
                            }
                            break;
                        case 6:
                            if (facing == 0) {
                                if (actionState[0] == 0) {
                                    setAction(6);
                                }
                            } else {
                                actionState[0] = 0;
                            }
                            break;
                    }
                    break;
                case 8:
                case 9:
                    // Ladder keys work only while the climb is parked at -1.
                    if (actionState[0] == -1) {
                        switch (key) {
                            case 2:
                                setAction(8);
                                break;
                            case 8:
                                setAction(9);
                                break;
                        }
                    }
                    break;
                case 13:
                    // Releases action 13 by moving 12 px left and 28 px down, and starts the fall
                    // on the same call.
                    if (key == 8) {
                        posX -= 12;
                        posY += 28;
                        setAction(5);
                        update(world);
                    }
                    break;
            }
        }
    }

    void setAction(int action) {
        // Column 0 is skipped here; update reads it when the action starts.
        actionState[0] = action;
        for (int slot = 1; slot < 5; slot++) {
            actionState[slot] = actionTable[action][slot];
        }
    }
}
