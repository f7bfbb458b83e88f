import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the adventurer character. Handles rendering and controls.
 * Code is also included to handle limited data for the following
 * features: walking, climbing, health, mana, and items.
 */
final class Hero {
	/**
	 * horizontalSpeed is the sideways step per update while jumping, and verticalSpeed the climbing
	 * step.
	 */
	static final int horizontalSpeed = 10 ;
	static final int verticalSpeed = 5 ;
	static final int jumpVelocity=-20 ;
    /** Current move: state, move type, frame offset, frame limit, loop count */
    private int[] state;
    /** Row of the frame table used to draw the hero */
    private int frameIndex;
    /** Frame within the current row of the frame table */
    private int frameOffset;
    /** The images holding the hero's frames */
    private Image[] frames = new Image[3];
    /**
     * Layout: 0 potions, 1 elixirs, 2 max health, 3 max mana, 4 star coins, 8 keys, 9 level, 10
     * archer level, 11 melee level, 12 ranged level, 14 health, 15 mana, 16 time left, 17 dialog
     * row when saved. Item ids also index this array as their remaining duration.
     */
    public static int[] stats;
    /**
     * 0 means no item; hasItem links 6 to melee, 5 to the archer attack and 7 to index 2.
     */
    public static int activeItem;
    /** Store the hero's location */
    public static int posX, posY;
    /** The sprite transform of the hero, which tells the side the hero is facing */
    public static short facing;
    /** Indicates which ladder the hero is on */
    public static int ladderIndex;
    /**
     * Counts down once per update; paint skips the hero at values 2 and 5 to make it flash.
     */
    public static short hurtTimer;
    private short[] script;
    /**
     * Index of the current pair in script, not of the array element.
     */
    private short scriptPos;
    /**
     * Counts updates down from 45; each time it passes 0 the timers and recoveries in tick run.
     */
    private int tickCounter;
    /** Indicates how to draw the hero: frame point, frame size and image */
    private int[][] frameTable;
    /**
     * Rows are indexed by state: column 0 is the frame table row, and columns 1 to 4 are copied
     * into state[1..4] by setState.
     */
    private int[][] moveTable;
    /**
     * The move last started; onKey and the action switch in update decide on this, not on
     * state[0].
     */
    private int lastState;
    /** Loads all the hero's animation frames for use in in-game graphics */
    public Hero() {
        // A failed load ends the loop and leaves that frame and later ones null, with no error
        // raised.
        try {
            for (int i = 0; i < 3; i++) {
                frames[i] = Image.createImage("/man" + String.valueOf(i) + ".png");
            }
        } catch (Exception e) {}
        // state[0] is the state, state[1] the move type, state[2] the first frame, state[3] the
        // last frame, state[4] the loop count.
        state = new int[5];
    }
    /** Releases the hero's images. */
    final void releaseFrames() {
        // paint and paintIcon need loadFrames to run again before use.
        frames = null;
        System.gc();
    }
    final void loadFrames() {
        frames = new Image[3];
        try {
            for (int i = 0; i < 3; i++) {
                frames[i] = Image.createImage("/man" + String.valueOf(i) + ".png");
            }
        } catch (Exception e) {
        }
    }
    /**
     * Must run before setState or update, which both index moveTable.
     */
    final void loadTables(GameCanvas canvas) {
        frameTable = canvas.loadTable(1);
        moveTable = canvas.loadTable(2);
    }
    // Player health/mana
    static void resetStats() {
        // stats is static, so a reset is seen by every Hero instance.
        stats = null;
        stats = new int[18];

        // Potions and elixirs
        stats[0] = 3;
        stats[1] = 3;

        // Maximum health and mana
        stats[2] = 200;
        stats[3] = 200;

        stats[9] = 1;
        // Health, mana and time left
        stats[14] = 200;
        stats[15] = 200;
        stats[16] = 200;

        // Attack levels
        stats[10] = 1;
        stats[11] = 1;
        stats[12] = 1;

        // Player items
        activeItem = 0;
        ladderIndex = -1;
        facing = FACE_RIGHT;
    }
    /** Loads the scripted key presses as pairs of key and repeat count */
    final void initScript() {

        // Writes into stats, so resetStats must have run first.
        stats[7] = 3;
        // Pairs of key and count, e.g. {6, 3} presses key 6 three times; key -1 is NO_KEY, so {-1,
        // 10} waits ten presses.
        script = new short[]{6, 3, 5, 16, -1, 10, 1, 20, 5, 5, 0, 3, 3,
			1, 6, 2};
        // runScript decrements the counts in this array, which is why each call builds a fresh
        // one.

        scriptPos = 0;

        stats[12] = 2;
    }
    /**
     * Runs the scripted key presses. Returns
     * false if the script terminated or true otherwise
     * @param level the current level context.
     */
    final boolean runScript(Level level) {
        int skipsLength = 2;
        int actionLength = 2;
        // Mana is held at its maximum while the script runs, so scripted spells never fail for
        // lack of mana.
        if (stats[15] != stats[3]) {
            stats[15] = stats[3];
        }
        // Hero isn't doing anything right now
        if (state[0] == STATE_STAND) {
            // Script has ended
            if (scriptPos >= (script.length / skipsLength)) {
                return false;
            }
            // Hero is now doing something
            onKey(script[scriptPos * actionLength], level);
            script[(scriptPos * actionLength) + 1]--;
            // Hero is now done with that
            if (script[(scriptPos * actionLength) + 1] == 0) {
                scriptPos++;
            }
        }
        return true;
    }
    /** Cancels the current in-game animation. */
    final void resetAnimation() {
        // Go back to normal stance
        if (frameIndex != 0) {
            frameIndex = 0;
        }
        if (frameOffset != 0) {
            frameOffset = 0;
        }
        if (lastState != STATE_STAND) {
            lastState = STATE_STAND;
        }
        // lastState is cleared too, so the next key is handled as from standing.
        state[0] = STATE_STAND;
    }
    /** Returns 1 if the active item belongs to the chosen attack, else 0.
     * @param index one of the hero's attacks.
     */
    private static short hasItem(int index) {
        switch (index) {
            case 0:
                if (activeItem == 6) {
                    return 1;
                }
                break;
            case 1:
                if (activeItem == 5) {
                    return 1;
                }
                break;
            case 2:
                if (activeItem == 7) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }
    /** Updates the hero, with invincibility time
     * and resting recoveries also baked in. */
    final void update(Level level) {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // state[0] is -1 while holding, 0 standing, 20 mid-animation; any other value is a move
        // just set by setState and not yet started.
        switch (state[0]) {
            case STATE_HOLD:
                // Waiting for input, only the timers run
                tick(level);
                return;
            case STATE_STAND:
                resetAnimation();
                break;
            case STATE_TURN:
                if (facing == FACE_RIGHT) {
                    facing = FACE_LEFT;
                } else {
                    facing = FACE_RIGHT;
                }
                state[0] = STATE_STAND;
                break;
            case STATE_IN_ANIMATION:
                // Move type: 0 waits state[4] updates on one frame, 1 steps columns of a row, 2
                // steps rows.
                switch (state[1]) {
                    case 0: // Wait for the loop count to run out
                        if (state[4] == 0) {
                            state[0] = STATE_STAND;
                            break;
                        }
                        state[4]--;
                        break;
                    case 1: // Step through the frames of the row
                        if (frameOffset < state[3]) {
                            frameOffset++;
                        }
                        // On the last frame: a count of 0 ends the move, a positive count restarts
                        // it through lastState with one loop fewer, and a negative count repeats
                        // it forever. A restart goes through the default branch, which reloads
                        // frameIndex and frameOffset.
                        if (frameOffset == state[3]) {
                            // Set the next loop of the sequence or end it
                            if (state[4] == 0) {
                                state[0] = STATE_STAND;
                            } else if (state[4] > 0) {
                                state[0] = lastState;
                                state[4]--;
                            } else if (state[4] < 0) {
                                state[0] = lastState;
                            }
                        }
                        break;
                    case 2: // Step through the rows of the frame table
                        if (frameIndex < state[3]) {
                            frameIndex++;
                        }
                        if (frameIndex == state[3]) {
                            // Set the next loop of the sequence or end it
                            if (state[4] == 0) {
                                state[0] = STATE_STAND;
                            } else if (state[4] > 0) {
                                state[0] = lastState;
                                state[4]--;
                            } else if (state[4] < 0) {
                                state[0] = lastState;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Start a new move
            default:
                // First update of a new move: rows come from moveTable, and lastState records the
                // move for the actions below.
                frameIndex = moveTable[state[0]][0];
                lastState = state[0];
                switch (state[1]) {
                    case 0:
                        frameOffset = state[2];
                        // Set the next loop of the sequence or end it
                        if (state[4] == 0) {
                            state[0] = STATE_STAND;
                        } else {
                            state[0] = STATE_IN_ANIMATION;
                            state[4]--;
                        }
                        switch (lastState) {
                            case STATE_FIREBALL:
                                // A fireball costs 50 mana and lifts the hero 12 px.
                                // resetAnimation clears lastState, so on failure the actions below
                                // are skipped.
                                if (stats[15] >= 50) {
                                    posY -= 12;
                                    stats[15] -= 50;
                                    break;
                                }
                                // Player is out of mana
                                level.showMessage(18);
                                this.resetAnimation();
                                break;
                            case STATE_RANGED_ATTACK:
                                if (stats[15] >= 60) {
                                    int column, row;
                                    int startX = 0;
                                    // Columns are 20 px apart and centred on the hero: level 1 at
                                    // posX+7, level 2 at posX-5 and posX+15, level 3 at posX-20,
                                    // posX and posX+20.
                                    switch (stats[12] - 1) {
                                        case 0:
                                            startX = posX + 7;
                                            break;
                                        case 1:
                                            startX = posX - 5;
                                            break;
                                        case 2:
                                            startX = posX - 20;
                                            break;
                                        default:
                                            break;
                                    }
                                    for (column = 0; column <= stats[12] - 1; column++) {
                                        for (row = 0; row < 6; row++) {
                                            // Up to six projectiles per column, 30 px apart,
                                            // stopping at the top edge; with posY 100 they sit at
                                            // 100, 70, 40 and 10.
                                            if (posY - (row * 30) <= 0) {
                                                break;
                                            }
                                            level.spawnProjectile(
                                                    4,
                                                    0,
                                                    startX + (column * 20),
                                                    posY - (row * 30),
                                                    0,
                                                    0);
                                        }
                                    }
                                    // The 60 mana is taken once, however many projectiles were
                                    // spawned.
                                    stats[15] -= 60;
                                    break;
                                }
                                // Player is out of mana
                                level.showMessage(18);
                                this.resetAnimation();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        frameOffset = state[2];
                        state[0] = STATE_IN_ANIMATION;
                        switch (lastState) {
                            case STATE_ARCHER_ATTACK:
                                // The 8 mana is taken when the move starts; the arrows are spawned
                                // only when it ends.
                                if (stats[15] >= 8) {
                                    stats[15] -= 8;
                                    break;
                                }
                                // Player is out of mana
                                level.showMessage(18);
                                this.resetAnimation();
                                break;
                            case STATE_HANG:
                                // Hanging goes straight to holding; tick then animates the hang
                                // frame.
                                state[0] = STATE_HOLD;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        frameOffset = 0;
                        frameIndex = state[2];
                        state[0] = STATE_IN_ANIMATION;
                        break;
                    default:
                        break;
                }
                break;
        }
        // Carry out state actions
        switch (lastState) {
            case STATE_MELEE_ATTACK:
                if (state[0] == STATE_STAND) {
                    short hit;
                    // stats[11] hits 20 px apart in the facing direction; the strength passed is
                    // the level minus 1 plus the item bonus.
                    for (hit = 0; hit <= stats[11] - 1; hit++) {
                        level.spawnProjectile(
                            hasItem(0),
                            facing,
                            (facing == FACE_RIGHT)
                                ? posX + 12 + (hit * 20)
                                : posX + 26 - (hit * 20),
                            posY - 2,
                            0,
                            stats[11] - 1 + hasItem(0));
                    }
                }
                break;
            case STATE_ARCHER_ATTACK:
                if (state[0] == STATE_STAND) {
                    // The archer level decides how many arrows are fired
                    switch (stats[10] - 1) {
                        case 0:
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 20,
                                0,
                                stats[10] - 1 + hasItem(1));
                            break;
                        case 1:
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 25,
                                0,
                                stats[10] - 1 + hasItem(1));
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 15,
                                0,
                                stats[10] - 1 + hasItem(1));
                            break;
                        case 2:
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 30,
                                0,
                                stats[10] - 1 + hasItem(1));
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 20,
                                0,
                                stats[10] - 1 + hasItem(1));
                            level.spawnProjectile(
                                2 + hasItem(1),
                                facing,
                                (facing == FACE_RIGHT) ? posX + 38 : posX + 10,
                                posY - 10,
                                0,
                                stats[10] - 1 + hasItem(1));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case STATE_JUMP:
                if (facing == FACE_RIGHT) {
                    posX += horizontalSpeed;
                } else {
                    posX -= horizontalSpeed;
                }
                // Here t = 1 - state[4]; with state[4] = 0, t = 1 and the rise is 10 * (1200 -
                // 600) / 450 = 13 px.
                posY -= computeJump(jumpVelocity, GRAVITY, 2 - (state[4] + 1), 10) / 450;
                if (state[0] == STATE_STAND) {
                    setState(STATE_JUMP_ARC);
                }
                break;
            case STATE_JUMP_ARC: {
                if (facing == FACE_RIGHT) {
                    posX += horizontalSpeed;
                } else {
                    posX -= horizontalSpeed;
                }
                // Here t = 4 - state[4]: t = 2 rises 2000 / 450 = 4 px, t = 3 drops 4 px and t = 4
                // drops 13 px, because a negative value moves posY down.
                int fallVelocity = computeJump(jumpVelocity, GRAVITY, 5 - (state[4] + 1), 10) / 450;
                int groundY;
                // If the hero found land this time
                if ((groundY = level.findGroundY(posX + 18, posY, posY - fallVelocity, 0)) > 0) {
                    posY = groundY;
                    state[0] = STATE_STAND;
                    level.movePlayer(facing, 0, 37, posY - 30, posY - 3);
                    break;
                }
                // Hero is still flying through the air
                posY -= fallVelocity;
                if (state[0] == STATE_STAND) {
                    setState(STATE_FALL);
                }
                break;
            }
            case STATE_FALL: {
                int groundY;
                // Hero has landed
                if ((groundY = level.findGroundY(posX + 18, posY - 2, posY + 12, 0)) > 0) {
                    posY = groundY;
                    state[0] = STATE_STAND;
                    level.movePlayer(facing, 0, 37, posY - 30, posY - 3);
                    break;
                }
                // Hero is still flying through the air
                posY += 12;
                break;
            }
            case STATE_WALK:
                level.movePlayer(facing, 8, 37, posY - 30, posY - 3);
                // When the probe point is off screen, the ground check and the step off are
                // skipped.
                if (posX + 18 < GameCanvas.screenWidth && posX + 18 > 0) {
                    int groundY;
                    if ((groundY = level.findGroundY(posX + 18, posY - 2, posY + 2, 0)) > 0) {
                        if (posY != groundY) {
                            posY = groundY;
                        }
                        break;
                    }
                    // No ground below, step off and fall
                    if (facing == FACE_RIGHT) {
                        // The hero moves 18 px forward to clear the ledge, then falls at once. The
                        // nested update also runs tick, so the timers advance twice on this
                        // update.
                        posX += 18;
                    } else {
                        posX -= 18;
                    }
                    setState(STATE_FALL);
                    update(level);
                }
                break;
            case STATE_CLIMB_UP:
                posY -= verticalSpeed;
                // The top of the ladder has been reached
                if (posY - verticalSpeed < level.getY(ladderIndex)) {
                    // If the hero can go on to another ladder
                    if ((ladderIndex = level.findLadder(posX + 16, posY - 10)) >= 0) {
                        // A finished climb step becomes holding, not standing, so the hero stays
                        // on the ladder.
                        if (state[0] == STATE_STAND) {
                            state[0] = STATE_HOLD;
                        }
                        break;
                    }
                    // Jump off of the top landing
                    posY -= 18;
                    setState(STATE_FALL);
                    update(level);
                    break;
                }
                if (state[0] == STATE_STAND) {
                    state[0] = STATE_HOLD;
                }
                break;
            case STATE_CLIMB_DOWN:
                if (state[0] == STATE_STAND) {
                    state[0] = STATE_HOLD;
                }
                // The bottom of the ladder has been reached
                if (posY + verticalSpeed >= level.getBottomY(ladderIndex)) {
                    // At or past MAX_HERO_Y the hero keeps descending without a ground check.
                    if (posY + verticalSpeed >= MAX_HERO_Y) {
                        posY += verticalSpeed;
                        break;
                    }
                    // Check for ladder underneath
                    if ((ladderIndex = level.findLadder(posX + 10, posY + 10)) >= 0) {
                        posY += verticalSpeed;
                        break;
                    }
                    int groundY;
                    // Step off onto the ground
                    if ((groundY = level.findGroundY(posX + 10, posY - 4, posY + 7, 0)) > 0) {
                        // posX was set to the ladder's x + 6 when the climb began, so this puts it
                        // back at the ladder's x.
                        posX -= 6;
                        posY = groundY;
                        state[0] = STATE_STAND;
                        break;
                    }
                    setState(STATE_FALL);
                    update(level);
                    break;
                }
                // Continue climbing down
                posY += verticalSpeed;
                break;
            case STATE_FIREBALL:
                level.movePlayer(facing, 15, 37, posY - 30, posY - 3);
                if (facing == FACE_RIGHT) {
                    // A projectile is spawned on every update of the move, not once.
                    level.spawnProjectile(5, facing, posX + 25, posY + 1, 0, 0);
                } else {
                    level.spawnProjectile(5, facing, posX + 12, posY + 1, 0, 0);
                }
                if (state[0] == STATE_STAND) {
                    setState(STATE_FALL);
                }
                break;
            default:
                break;
        }
        tick(level);
    }
    /**
     * Handles update logic away from the main switch block.
     * @param level the current level context.
     */
    private void tick(Level level) {
        // Do timer stuff
        if (tickCounter > 0) {
            tickCounter--;
        } else {
            // Reset to 45 when the counter hits 0, so this block runs once every 46 updates.
            tickCounter = 45;
            // Count down the time left
            if (stats[16] > 0) {
                stats[16]--;
            }
            // Shown once, on the update where the time left reaches 10.
            if (stats[16] == 10) {
                level.showMessage(36);
            }
            // Recover one point of health
            if (stats[14] < stats[2]) {
                stats[14] += 1;
            }
            // Recover two points of mana
            if (stats[15] + 2 <= stats[3]) {
                stats[15] += 2;
            }

        }
        if (lastState == STATE_HANG) {
            // While hanging, the second frame shows only when tickCounter is 1, once per 46-update
            // cycle.
            if (tickCounter == 1) {
                frameOffset = 1;
            } else {
                frameOffset = 0;
            }
        }
        // Decrement item duration if applicable
        if (activeItem > 0) {
            // activeItem indexes stats directly, so item ids must be below 18; when the duration
            // runs out, the item is dropped.
            if (stats[activeItem] > 0) {
                stats[activeItem]--;
            } else {
                activeItem = 0;
            }
        }
    }
    /**
     * Timing function to determine the current y-velocity.
     * @param initial    The initial velocity (unused).
     * @param grav      The acceleration rate due to gravity (unused).
     * @param t         The movement step.
     * @param duration  The step count (unused).
     */
    private static int computeJump(int initial, int grav, int t, int duration) {
        // Only t is used: t = 0 gives 10000, t = 1 gives 6000, t = 3 gives -2000.
        return 10 * (-200 * (t * 2 + 1) + 1200);

    }
    /** Renders the hero to the screen. */
    final void paint(Graphics g) {
        // Flash if hurt
        if (hurtTimer != 2 && hurtTimer != 5) {
			// frameTable columns are source x, source y, width, height and image index;
			// frameOffset moves across by whole widths, e.g. x 10, width 33, offset 2 reads from x
			// 76. The bottom-left anchor puts posY at the hero's feet.
			g.drawRegion(frames[frameTable[frameIndex][4]],
                    frameTable[frameIndex][0] + (frameOffset * frameTable[frameIndex][2]),
                    frameTable[frameIndex][1],
                    frameTable[frameIndex][2],
                    frameTable[frameIndex][3],
                    facing,
					posX,
					posY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

    }
    /**
     * Renders the hero's menu picture to the screen.
     * @param left      the x-coordinate of the bounding box to render over.
     * @param bottom    the y-coordinate of the bounding box to render over.
     */
    final void paintIcon(final Graphics g,  final int left, final int bottom) {
        GameCanvas.drawRegionClipped(g,frames[0],0,0,33,47,left,bottom);
    }
    /**
     * Performs the action corresponding to the player's keypress. Includes
     * hero movement logic.
     * @param key A code indicating a key was pressed
     * @param level the current level context
     */
    final void onKey(int key, Level level) {
        if (key == NO_KEY) {
            return;
        }
        // Keys 7 and 9 work in any state. Each drink adds 100 up to the maximum, e.g. 150 health
        // with a maximum of 200 becomes 200.
        if (key == 7) {
            // Drink a potion
            if (stats[0] > 0) {
                stats[0]--;
                stats[14] += 100;
                if (stats[14] > stats[2]) {
                    stats[14] = stats[2];
                    return;
                }
            }
        } else if (key == 9) {
            // Drink an elixir
            if (stats[1] > 0) {
                stats[1]--;
                stats[15] += 100;
                if (stats[15] > stats[3]) {
                    stats[15] = stats[3];
                    return;
                }
            }
        } else {
            switch (lastState) {
                case STATE_STAND:
                    switch (key) {
                        case 0:
                            setState(STATE_RANGED_ATTACK);
                            return;
                        case 1:
                            setState(STATE_ARCHER_ATTACK);
                            return;
                        case 2:
                            // Ladder and jump are tried only when interactAt returns true;
                            // otherwise only resetRequest is set.
                            if (level.interactAt(posX + 20, posY - 10, this)) {
                                // Climb up a ladder or jump
                                if ((ladderIndex = level.findLadder(posX + 16, posY - 10)) >= 0) {
                                    posY = level.getBottomY(ladderIndex);
                                    posX = level.getX(ladderIndex) + 6;
                                    setState(STATE_CLIMB_UP);
                                    return;
                                }
                                setState(STATE_JUMP);
                                return;
                            }
                            GameCanvas.resetRequest = 1;
                            return;
                        case 3:
                            setState(STATE_FIREBALL);
                            return;
                        case 4:
                            // A key away from the facing turns the hero first, so a second press
                            // is needed to walk.
                            if (facing == FACE_LEFT) {
                                setState(STATE_WALK);
                                return;
                            }
                            setState(STATE_TURN);
                            return;
                        case 5:
                            // Short-circuit order matters: unlockDoor runs only away from a save
                            // marker, and collectPickup only when no locked door is in reach.
                            if (!level.touchSavePoint()
                                    && level.unlockDoor((facing == FACE_RIGHT) ? posX + 20 : posX + 30, posY - 10)
                                    && !level.collectPickup()) {
                                setState(STATE_MELEE_ATTACK);
                                return;
                            }
                            break;
                        case 6:
                            if (facing == FACE_RIGHT) {
                                setState(STATE_WALK);
                                return;
                            }
                            setState(STATE_TURN);
                            return;
                        case 8:
                            // Climb down a ladder
                            if ((ladderIndex = level.findLadder(posX + 16, posY + 10)) >= 0) {
                                // The hero starts 5 px below the ladder top, aligned like the
                                // climb up.
                                posY = level.getY(ladderIndex) + 5;
                                posX = level.getX(ladderIndex) + 6;
                                setState(STATE_CLIMB_DOWN);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                // The hero cannot do anything until these moves end
                case STATE_MELEE_ATTACK:
                case STATE_ARCHER_ATTACK:
                case STATE_TURN:
                    return;
                case STATE_JUMP:
                case STATE_JUMP_ARC:
                case STATE_FALL:
                    return;
                case STATE_WALK:
                    switch (key) {
                        case 4:
                            if (facing == FACE_LEFT) {
                                // The same direction restarts the walk only once the current step
                                // has ended; the opposite direction ends the walk.
                                if (state[0] == STATE_STAND) {
                                    setState(STATE_WALK);
                                    return;
                                }
                                break;
                            }
                            state[0] = STATE_STAND;
                            break;
                        case 6:
                            if (facing == FACE_RIGHT) {
                                if (state[0] == STATE_STAND) {
                                    setState(STATE_WALK);
                                    return;
                                }
                                break;
                            }
                            state[0] = STATE_STAND;
                            return;
                        default:
                            break;
                    }
                    return;
                case STATE_CLIMB_UP:
                case STATE_CLIMB_DOWN:
                    // Only up and down work while holding the ladder
                    if (state[0] == STATE_HOLD) {
                        switch (key) {
                            case 2:
                                setState(STATE_CLIMB_UP);
                                return;
                            case 8:
                                setState(STATE_CLIMB_DOWN);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case STATE_HANG:
                    // Drop down
                    if (key == 8) {
                        posX -= 12;
                        posY += 28;
                        setState(STATE_FALL);
                        update(level);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Sets the current hero state and loads its move data.
     * @param newState the state to enter
     */
    final void setState(int newState) {
        // newState must be a moveTable row. Holding and in-animation are written to state[0]
        // directly, never through here.
        state[0] = newState;

        for (int i = 1; i < 5; i++) {
            state[i] = moveTable[newState][i];
        }
    }
    /** Various physical properties of the hero */
    public static final int GRAVITY = 1200;
    /**
     * Below this y, climbing down skips the ground check.
     */
    public static final int MAX_HERO_Y = 176;
    /**
     * These are passed to drawRegion as sprite transforms: 0 draws as is, 2 draws mirrored.
     */
    private static final int FACE_RIGHT = 0;
    private static final int FACE_LEFT = 2;
    private static final int NO_KEY = -1;
    private static final int STATE_HOLD = -1;
    private static final int STATE_STAND = 0;
    private static final int STATE_MELEE_ATTACK = 1;
    private static final int STATE_ARCHER_ATTACK = 2;
    private static final int STATE_JUMP = 3;
    private static final int STATE_JUMP_ARC = 4;
    private static final int STATE_FALL = 5;
    private static final int STATE_WALK = 6;
    private static final int STATE_TURN = 7;
    private static final int STATE_CLIMB_UP = 8;
    private static final int STATE_CLIMB_DOWN = 9;
    private static final int STATE_FIREBALL = 11;
    private static final int STATE_RANGED_ATTACK = 12;
    private static final int STATE_HANG = 13;
    private static final int STATE_IN_ANIMATION = 20;
    
	
}
