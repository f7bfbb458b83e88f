/*
 * Runs a full-screen MIDP game as a state machine keyed by the static state field: a black splash,
 * a loading screen, an intro scene, the main menu, scrolling text pages, a sound prompt, gameplay
 * with pause menu, shop, status and dialog overlays, a game-over scene and an exit screen. run()
 * dispatches on state, and each screen's loop ends by setting a new state and calling startThread,
 * so a fresh thread runs the next screen. Key callbacks do not touch the world; they set
 * keyStates, pendingKey, counter or cursor fields that the running loop reads on its next tick.
 * Loops draw through a handshake: clear repaintDone, repaint, then wait until paint sets it.
 * Loading uses two threads: one animates the progress screen in state 0 while the other builds the
 * level, sets transitionReady and waits for the loader to move state on.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static fields state, stage, paused, quit and ready are shared by every thread that
 * startThread creates; only keyPressed and keyReleased are synchronized.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private MainPro midlet;
    private Image currentImage;
    private Image menuImage;
    private Image fireImage;
    private Image bossImage;
    private Image wordImage;
    private Image upImage;
    private Random random;
    /**
     * Screen code read by run(), paint() and the key handlers: 0 loading, 1 black splash, 2 main
     * menu, 3 gameplay, 4 scrolling text page, 5 intro scene, 6 yes/no sound prompt, 7 game over,
     * 8 one-shot save thread, 9 startup, 10 exit screen.
     */
    private static short state;
    /**
     * Set by exitGame and the exit screen; the loops and the wait-for-state spins check it and
     * return.
     */
    private static boolean quit;
    /**
     * True while the canvas is hidden; the intro, menu, text-page and gameplay loops then sleep
     * instead of advancing.
     */
    private static boolean paused;
    /**
     * Selector whose meaning depends on state: menu entry 0..6 in state 2, intro step 0..4 in
     * state 5, shop row 0..3 in gameplay phase 5, and in state 0 the loader's target, where 0
     * leads to the intro and 1 or 2 to gameplay.
     */
    private static short stage;
    /**
     * Set by paint at the end of a frame; loops clear it, call repaint and poll it, so they never
     * run ahead of drawing.
     */
    private boolean repaintDone;
    /**
     * Flag one thread sets to let another move on: the loader waits for it after loading, a key
     * press sets it to skip the splash or intro, the save thread sets it when done, and in the
     * shop it marks a confirm press.
     */
    private boolean transitionReady;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * 284 is 320 minus the 36-pixel offset that gameplay drawing translates by, so it is the
     * bottom of the play area in translated coordinates.
     */
    public static short bottomY;
    private Font font;
    /**
     * While true, keyPressed ignores keys in every state except 1 and 5.
     */
    private boolean inputLocked;
    /**
     * Key codes -6 and -7, set in the constructor, are compared against raw key codes for the left
     * and right soft keys.
     */
    private int softLeftKey;
    private int softRightKey;
    private Hero hero;
    private Level level;
    private String message;
    /**
     * Loading-bar width in state 0, curtain height in state 2, animation tick in states 5 and 7.
     */
    private int frame;
    /**
     * Hero.posX captured at first load; the intro scene places its figures relative to it.
     */
    private int playerX;
    /**
     * Per-state counter: sword frame on the loading screen, fire frame on the menu, intro step
     * timer, shop message timer, game-over tick count, and in state 4 the pending scroll or close
     * command.
     */
    private short counter;
    /**
     * Gameplay sub-mode in state 3: 0 play, 1 death, 2 saving, 3 and 4 leave the loop idle with 4
     * also drawing the status screen, 5 shop, 6 dialog. In states 2, 5 and 7 it is a tick counter
     * or bar height.
     */
    private short phase;
    /**
     * Held-direction flags for gameplay, indexed by keypad digit: 2 up, 4 left, 6 right, 8 down.
     * The move methods set them in state 3 and keyReleased clears them.
     */
    private short[] keyStates;
    /**
     * One-shot command, -1 when empty, read and cleared by the running loop each tick. Gameplay
     * uses keypad digits; the main menu and exit screen use 1 for select, 2 for left soft and 3
     * for right soft.
     */
    private int pendingKey;
    /**
     * Chooses in loadStage(1) between starting a new game and restoring a save.
     */
    private boolean loadedGame;
    private TextDialog dialog;
    public MidiPlayer sound;
    /**
     * Track number queued for the gameplay loop to play once; 0 means none.
     */
    public static short soundRequest;
    /**
     * When set to 1, the gameplay loop clears held keys and sets it back to 0.
     */
    public static short resetRequest;
    /**
     * Pause-menu labels; rows 0..4 are drawn, and index 5 is shown in place of index 3 while music
     * is not muted.
     */
    private String[] menuItems;
    /**
     * Event table read from /0.GSR by loadTable; the column layout is given at checkEvent.
     */
    private int[][] dialogTable;
    /**
     * Current row of dialogTable, or -1 when no events remain.
     */
    public static int dialogRow;
    /**
     * Ticks the current dialog line has been shown, 0..20.
     */
    private int dialogTimer;
    /**
     * Event number matched against column 1 of dialogTable; 0 at level start, then the value of
     * Level.bossPhase.
     */
    private int eventIndex;
    private boolean inMenu;
    /**
     * Pause-menu row 0..4, wrapping at both ends.
     */
    private int menuCursor;
    /**
     * Set by select while the pause menu is open; the gameplay loop acts on menuCursor and clears
     * it.
     */
    private boolean confirmPressed;
    private static boolean ready;
    private Image overlayImage;
    private Image buttonImage;
    /**
     * True while the main menu shows its exit overlay; arrows then toggle selected and the soft
     * keys queue 2 or 3.
     */
    private boolean exitDialog = false;
    /**
     * Highlighted button on the exit overlay and on the exit screen, 0 or 1.
     */
    private int selected = 0;
    /**
     * Address passed to platformRequest before quitting from the exit screen.
     */
    private String exitUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://wap.example/wap/s.do?j=3channel";

    public GameCanvas(MainPro gameMidlet) {
        this.midlet = gameMidlet;
        this.setFullScreenMode(true); // 启用全屏模式
        ready = false;
        // Common soft-key codes; keyPressed tests them before the keypad digits and game actions.
        softLeftKey = -6;
        softRightKey = -7;
        screenWidth = 240;
        screenHeight = 320;
        // 320 - 36 = 284.
        bottomY = 284;
        quit = false;
        // Starting in state 1 makes the first thread run the black splash and then the startup
        // sequence.
        state = 1;
        transitionReady = false;
        soundRequest = 0;
        try {
            // The loads share one try, so an exception skips those after it and leaves their
            // fields null.
            sound = new MidiPlayer();
            currentImage = Image.createImage("/m.png");
            upImage = Image.createImage("/up.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ten slots so any keypad digit 0..9 can index it.
        keyStates = new short[10];
    }

    /**
     * Builds or reloads the world for step 0 (first start), 1 (new game or restore) or 2 (next
     * level). It runs on the thread that waits for the loading screen, after clearing held keys
     * and any queued sound.
     */
    private void loadStage(int step) {
        clearKeys();
        soundRequest = 0;

        switch (step) {
            case 0:
                try {
                    hero = new Hero();
                    hero.loadTables(this);
                    // Each sleep lets the loading-screen thread run and animate between the heavy
                    // steps.
                    Thread.sleep(20);
                    Hero.resetStats();
                    Thread.sleep(10);
                    hero.initScript();
                    Thread.sleep(20);
                    level = new Level();
                    level.loadTables(this);
                    Thread.sleep(20);
                    level.loadCoreImages();
                    Thread.sleep(20);
                    level.loadLevel(1);
                    Thread.sleep(20);
                    level.releaseSoldiers();
                    Thread.sleep(20);
                    // The intro scene is drawn relative to this start position.
                    playerX = Hero.posX;
                    level.loadExtraImages();
                } catch (Exception e) {}
                break;

            case 1:
                // Created once per visit to the main menu, which nulls menuItems and dialogTable
                // so they are rebuilt here.
                if (menuItems == null) {
                    menuItems = new String[]{
                            "继续游戏", "载入进度", "人物状态", "开启声音", "回主菜单", "关闭声音"
                    };
                    dialogRow = 0;
                }
                if (dialogTable == null) {
                    dialogTable = loadTable(0);
                }
                // Stats are reset before either branch; a restore then overwrites them through
                // level.loadGame.
                Hero.resetStats();

                // A new game starts from loadLevel(2) at row 0, event 0, so checkEvent can open
                // the opening dialog at once.
                if (!loadedGame) {
                    dialogRow = 0;
                    level.loadLevel(2);
                    eventIndex = 0;
                    checkEvent();
                } else {
                    eventIndex = 0;
                    // When loadGame returns false, the code falls back to the new-game path.
                    if (!level.loadGame()) {
                        dialogRow = 0;
                        level.loadLevel(2);
                        checkEvent();
                    } else {
                        phase = 0;
                        Hero.hurtTimer = 0;
                        // The save keeps the next dialog row in stats[17]; 100 there means the
                        // chain is finished, which maps to -1 so checkEvent skips.
                        dialogRow = Hero.stats[17];
                        if (dialogRow == 100) {
                            dialogRow = -1;
                        }
                    }
                }
                // Called after every load so the hero and level start each stage in step.
                level.syncCoinValue();
                hero.resetAnimation();
                break;

            case 2:
                frame = 0;
                counter = 0;
                // Advances to the level after Level.levelNumber and restarts its events from 0.
                level.loadLevel(Level.levelNumber + 1);
                level.syncCoinValue();
                hero.resetAnimation();
                eventIndex = 0;
                checkEvent();
                break;
        }
    }

    /**
     * Opens the dialog for row dialogRow of dialogTable when that row belongs to the current level
     * and event index. Row columns are: 0 level, 1 event index, 2 the code passed to drawSpeaker
     * (0 puts the box at the top), 3 text id, 4 next row. A negative dialogRow means no events
     * remain. Without a match, play resumes in phase 0 with keys cleared.
     */
    private void checkEvent() {
        // dialogRow >= 0 is tested first so a finished chain never indexes the table with -1.
        if (dialogRow >= 0 &&
                dialogTable[dialogRow][0] == Level.levelNumber &&
                dialogTable[dialogRow][1] == eventIndex) {
            dialog = null;
            dialog = new TextDialog();
            if (dialogTable[dialogRow][2] == 0) {
                // The top box starts text at x 36 so the hero icon painted at (4, 4) stays clear;
                // the bottom box spans x 4 to 198 so the portrait at screenWidth - 30 = 210 stays
                // clear.
                dialog.loadText(dialogTable[dialogRow][3], 36, 4, 204, 50, 20, 0, true, 1);
            } else {
                dialog.loadText(dialogTable[dialogRow][3], 4, bottomY - 46, 194, 50, 20, 0, true, 1);
            }
            dialogTimer = 0;
            // Phase 6 makes the gameplay loop run the dialog timer and makes paint draw the box.
            phase = 6;
        } else {
            phase = 0;
            dialog = null;
            clearKeys();
        }
    }

    /**
     * Drops image and message references so the next screen's images can be loaded; upImage,
     * overlayImage and buttonImage are left as they are.
     */
    private void releaseImages() {
        currentImage = null;
        message = null;
        menuImage = null;
        bossImage = null;
        wordImage = null;
        message = null;
        fireImage = null;
    }

    /**
     * Sets up the screen for the current state before its loop runs, so callers assign state
     * first. States 1, 3, 8, 9 and 10 have no case and need nothing here.
     */
    private void loadResources() {
        switch (state) {
            case 0:
                inMenu = false;
                confirmPressed = false;
                menuCursor = 0;
                releaseImages();
                // Earlier screens can leave the flag true; clearing it makes the loader wait for
                // the loading thread to set it again.
                transitionReady = false;
                counter = 0;
                frame = 0;
                message = "数据装载中...";
                try {
                    currentImage = Image.createImage("/sword.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                // Nulling these makes loadStage(1) rebuild them when a game starts from the menu.
                dialogTable = null;
                releaseImages();
                menuItems = null;
                // Places the hero off the right edge of the 240-pixel screen while the menu shows
                // the level behind it.
                Hero.posX = screenWidth + 70;
                phase = 0;
                // 320 >> 1 = 160; runMenuLoop shrinks it by 8 per tick, so the black curtain opens
                // in 20 ticks and input unlocks when it reaches 0.
                frame = screenHeight >> 1;
                stage = 0;
                counter = 0;
                try {
                    currentImage = Image.createImage("/logo.png");
                    menuImage = Image.createImage("/menu.png");
                    bossImage = Image.createImage("/corp.png");
                    fireImage = Image.createImage("/fire.png");
                    wordImage = Image.createImage("/word.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                message = null;
                dialog = null;
                // Stage 5 is the menu entry that opens text 0; entry 3 opens text 1.
                if (stage == 5) {
                    dialog = new TextDialog();
                    dialog.loadText(0, 0, 30, screenWidth, 280, 20, 0, true, 1);
                    message = "关于信息";
                } else {
                    dialog = new TextDialog();
                    dialog.loadText(1, 0, 30, screenWidth, 280, 20, 0, true, 1);
                    message = "游戏帮助";
                }
                // counter carries the page's key command, so the menu's fire frame must not leak in.
                counter = 0;
                inputLocked = false;
                break;

            case 5:
                transitionReady = false;
                releaseImages();
                message = "按任意键开始";
                frame = 0;
                stage = 0;
                try {
                    bossImage = Image.createImage("/boss20.png");
                    currentImage = Image.createImage("/sword.png");
                    wordImage = Image.createImage("/girl1.png");
                    fireImage = Image.createImage("/effect1.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // keyPressed still lets any key through in state 5, where a press skips the intro.
                inputLocked = true;
                break;

            case 6:
                message = null;
                message = "是否开启音效？";
                // Unlocking lets select and the soft keys reach the state 6 answers.
                inputLocked = false;
                break;

            case 7:
                counter = 0;
                phase = 0;
                Hero.posY = screenHeight + 40;
                try {
                    currentImage = Image.createImage("/over.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    final void onShow() {
        clearKeys();
        paused = false;
        sound.setEffectsMuted(false);

        // Only the splash state starts a thread here; the other states keep the thread they
        // already have.
        if (state == 1) {
            startThread();
        }
    }

    final void onHide() {
        paused = true;
        if (state == 3) {
            // Hiding during gameplay opens the pause menu at row 0, so the player returns to a
            // paused game.
            inMenu = true;
            confirmPressed = false;
            menuCursor = 0;
            clearKeys();
            sound.setEffectsMuted(true);
        }
    }

    /**
     * The paused check makes each notify act only once per change of visibility. A hide that
     * comes while the canvas is still shown (setCurrent of the current canvas) is no change.
     */
    protected final void hideNotify() {
        if (!paused && !isShown()) {
            onHide();
        }
    }

    protected final void showNotify() {
        if (paused) {
            onShow();
        }
    }

    /**
     * Each call starts a new thread in run(), which picks its work from state at the moment it
     * starts, so callers must set state first.
     */
    private void startThread() {
        new Thread(this).start();
    }

    /**
     * In states 1 and 5 any key skips ahead, even while input is locked. Otherwise keys map to
     * commands for the current state.
     */
    protected final synchronized void keyPressed(int key) {
        if (state == 1 || state == 5) {
            transitionReady = true;
            return;
        }
        if (!inputLocked) {
            // In state 2 with the exit overlay, and on the exit screen, the left soft key queues
            // 2; elsewhere it acts as select.
            if (key == softLeftKey) {
                if (state == 2) {
                    if (exitDialog) {
                        pendingKey = 2;
                    } else {
                        select();
                    }
                } else if (state == 10) {
                    pendingKey = 2;
                } else {
                    select();
                }
            } else if (key == softRightKey) {
                switch (state) {
                    case 2:
                        if (exitDialog) {
                            pendingKey = 3;
                        }
                        break;
                    case 3:
                        if (inMenu) {
                            clearKeys();
                            inMenu = false;
                        } else if (phase == 5 || phase == 4) {
                            phase = 0;
                        } else {
                            inMenu = true;
                            confirmPressed = false;
                            menuCursor = 0;
                        }
                        break;
                    case 4:
                        // 3 tells runDialogLoop to close the page and return to the menu.
                        counter = 3;
                        break;
                    case 6:
                        // Answering with the right soft key mutes music; select or the left soft
                        // key unmutes it.
                        sound.setMusicMuted(true);
                        state = 2;
                        break;
                    case 10:
                        pendingKey = 3;
                        break;
                }
            } else {
                switch (key) {
                    case KEY_NUM5:
                        select();
                        break;
                    case KEY_NUM2:
                        moveUp();
                        break;
                    case KEY_NUM8:
                        moveDown();
                        break;
                    case KEY_NUM4:
                        moveLeft();
                        break;
                    case KEY_NUM6:
                        moveRight();
                        break;
                    // In gameplay the remaining keys are queued as their digit value, with star as
                    // 7 and pound as 9.
                    case KEY_NUM0:
                        if (state == 3) {
                            pendingKey = 0;
                        }
                        break;
                    case KEY_NUM1:
                        if (state == 3) {
                            pendingKey = 1;
                        }
                        break;
                    case KEY_NUM3:
                        if (state == 3) {
                            pendingKey = 3;
                        }
                        break;
                    case KEY_STAR:
                        if (state == 3) {
                            pendingKey = 7;
                        }
                        break;
                    case KEY_POUND:
                        if (state == 3) {
                            pendingKey = 9;
                        }
                        break;
                    case KEY_NUM7:
                        break;
                    default:
                        // Keys without a digit mapping fall back to the device game action, so the
                        // arrow keys and the centre key act like 2, 4, 6, 8 and 5.
                        int gameAction = getGameAction(key);
                        switch (gameAction) {
                            case FIRE:
                                select();
                                break;
                            case UP:
                                moveUp();
                                break;
                            case DOWN:
                                moveDown();
                                break;
                            case LEFT:
                                moveLeft();
                                break;
                            case RIGHT:
                                moveRight();
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only gameplay uses held flags; other states consume their commands once.
     */
    protected final synchronized void keyReleased(int key) {
        if (state == 3) {
            switch (key) {
                case KEY_NUM2:
                    keyStates[2] = 0;
                    break;
                case KEY_NUM8:
                    keyStates[8] = 0;
                    break;
                case KEY_NUM4:
                    keyStates[4] = 0;
                    break;
                case KEY_NUM6:
                    keyStates[6] = 0;
                    break;
                default:
                    int gameAction = getGameAction(key);
                    switch (gameAction) {
                        case UP:
                            keyStates[2] = 0;
                            break;
                        case DOWN:
                            keyStates[8] = 0;
                            break;
                        case LEFT:
                            keyStates[4] = 0;
                            break;
                        case RIGHT:
                            keyStates[6] = 0;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * In state 2 the stage step happens even while the exit overlay is up, wrapping 0 to 6, so
     * seven entries are reachable.
     */
    private void moveLeft() {
        switch (state) {
            case 2:
                if (exitDialog) {
                    if (selected == 0) {
                        selected = 1;
                    } else {
                        selected = 0;
                    }
                }
                // For example stage 0 goes to 6 and stage 4 to 3.
                if (stage > 0) {
                    stage--;
                } else {
                    stage = 6;
                }
                break;
            case 10:
                if (selected == 0) {
                    selected = 1;
                } else {
                    selected = 0;
                }
                break;
            case 3:
                keyStates[4] = 1;
                break;
        }
    }

    private void moveRight() {
        switch (state) {
            case 2:
                if (exitDialog) {
                    if (selected == 0) {
                        selected = 1;
                    } else {
                        selected = 0;
                    }
                }
                // For example stage 6 wraps to 0 and stage 2 goes to 3.
                if (stage < 6) {
                    stage++;
                } else {
                    stage = 0;
                }
                break;
            case 10:
                if (selected == 0) {
                    selected = 1;
                } else {
                    selected = 0;
                }
                break;
            case 3:
                keyStates[6] = 1;
                break;
        }
    }

    /**
     * In gameplay the first matching case wins: pause menu, shop, dialog, status screen, and
     * otherwise the command 5 for the loop.
     */
    private void select() {
        switch (state) {
            case 2:
                pendingKey = 1;
                break;
            case 3:
                if (inMenu) {
                    confirmPressed = true;
                } else if (phase == 5) {
                    transitionReady = true;
                } else if (phase == 6) {
                    // 20 is the value the loop treats as a finished line, so the dialog advances
                    // on the next tick.
                    dialogTimer = 20;
                } else if (phase == 4) {
                    phase = 0;
                } else {
                    pendingKey = 5;
                }
                break;
            case 4:
                counter = 3;
                break;
            case 6:
                sound.setMusicMuted(false);
                state = 2;
                break;
            case 10:
                pendingKey = 1;
                break;
        }
    }

    private void moveUp() {
        switch (state) {
            case 2:
                if (stage > 0) {
                    stage--;
                } else {
                    stage = 6;
                }
                break;
            case 3:
                if (inMenu) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        // Five visible rows, so the cursor wraps from 0 to 4.
                        menuCursor = 4;
                    }
                } else if (phase == 5) {
                    if (stage > 0) {
                        stage--;
                    } else {
                        // The shop has rows 0..3, so up from row 0 wraps to 3.
                        stage = 3;
                    }
                } else {
                    keyStates[2] = 1;
                }
                break;
            case 4:
                // 1 tells runDialogLoop to scroll up; moveDown writes 2 for down.
                counter = 1;
                break;
        }
    }

    private void moveDown() {
        switch (state) {
            case 2:
                if (stage < 6) {
                    stage++;
                } else {
                    stage = 0;
                }
                break;
            case 3:
                if (inMenu) {
                    if (menuCursor < 4) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                } else if (phase == 5) {
                    if (stage < 3) {
                        stage++;
                    } else {
                        stage = 0;
                    }
                } else {
                    keyStates[8] = 1;
                }
                break;
            case 4:
                counter = 2;
                break;
        }
    }

    final void exitGame() {
        quit = true;
        midlet.notifyDestroyed();
    }

    /**
     * Also empties the one-shot command so stale input does not act after a screen change.
     */
    private void clearKeys() {
        for (short i = 0; i < 10; i++) {
            keyStates[i] = 0;
        }
        pendingKey = -1;
    }

    /**
     * Plays the intro scene in five steps driven by stage; a key press sets transitionReady and
     * skips straight to the main menu.
     */
    private void runIntroLoop() {
        loadResources();
        while (!quit) {
            if (paused) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
            } else {
                // frame cycles 0..3, one full cycle every four ticks.
                if (frame < 3) {
                    frame++;
                } else {
                    frame = 0;
                }
                level.updateProjectiles();
                level.update();
                switch (stage) {
                    case 0:
                        // counter toggles between 0 and 2 on frames 2 and 3, so the small icon
                        // bobs by 2 pixels.
                        if (frame > 1) {
                            if (counter == 0) {
                                counter = 2;
                            } else {
                                counter = 0;
                            }
                        }
                        if (phase < 80) {
                            // phase runs 0..80 in this step; the hero script only runs on phases
                            // 39 to 79.
                            if (phase > 38 && phase < 80) {
                                phase++;
                                hero.runScript(level);
                            } else {
                                phase++;
                            }
                        } else {
                            phase = 0;
                            stage = 1;
                            counter = 0;
                        }
                        break;
                    case 1:
                        hero.runScript(level);
                        // counter 0..5 picks a 31-pixel frame of fireImage in paint; on the sixth
                        // tick the step ends and the fire image is dropped.
                        if (counter < 5) {
                            counter++;
                        } else {
                            stage = 2;
                            fireImage = null;
                            counter = 0;
                        }
                        break;
                    case 2:
                        hero.runScript(level);
                        // phase 0..3 picks the 38-pixel bossImage frame and, halved, the 23-pixel
                        // figure frame.
                        if (phase < 3) {
                            phase++;
                        } else {
                            phase = 0;
                        }
                        // counter slides the figures right by 5 pixels a tick; 0 to 160 takes 32
                        // ticks.
                        if (counter < 160) {
                            counter += 5;
                        } else {
                            stage = 3;
                        }
                        break;
                    case 3:
                        // This step lasts until the hero script reports it is done, then the hero
                        // is moved off screen.
                        if (!hero.runScript(level)) {
                            stage = 4;
                            Hero.posX = screenWidth + 70;
                        }
                        break;
                    case 4:
                        // The black bars close by 8 pixels a tick until phase reaches half the
                        // screen height, 160.
                        if (phase < (screenHeight >> 1)) {
                            phase += 8;
                        } else {
                            transitionReady = true;
                        }
                        break;
                }
                // Reached from step 4 or from a key press at any step.
                if (transitionReady) {
                    state = 2;
                    loadResources();
                    startThread();
                    return;
                }
                hero.update(level);
                repaintAndSleep(50);
                continue;
            }
        }
    }

    public final void run() {
        switch (state) {
            case 0:
                runLoadingLoop();
                return;
            case 1:
                // The splash and the startup sequence run on the same thread, one after the other.
                runBlackScreenLoop();
                runStartup();
                return;
            case 9:
                runStartup();
                return;
            case 7:
                runOverLoop();
                return;
            case 5:
                runIntroLoop();
                return;
            case 2:
                runMenuLoop();
                return;
            case 4:
                runDialogLoop();
                return;
            case 3:
                try {
                    // Gameplay starts unlocked with no stale input.
                    inputLocked = false;
                    clearKeys();
                    while (true) {
                        if (quit) {
                            return;
                        }
                        if (!paused) {
                            if (resetRequest == 1) {
                                clearKeys();
                                resetRequest = 0;
                            }
                            int key = -1;
                            // The first held direction by index wins, so holding up and right
                            // gives 2; with nothing held the queued command is used instead.
                            for (short i = 0; i < 10; i++) {
                                if (keyStates[i] == 1) {
                                    key = i;
                                    break;
                                }
                            }
                            if (key == -1) {
                                key = pendingKey;
                            }
                            // Cleared every tick so a queued command acts only once.
                            pendingKey = -1;
                            if (inMenu) {
                                if (confirmPressed) {
                                    confirmPressed = false;
                                    // Input stays locked while the chosen pause-menu action runs.
                                    inputLocked = true;
                                    switch (menuCursor) {
                                        case 0:
                                            inMenu = false;
                                            break;
                                        case 1:
                                            inMenu = false;
                                            // Load from the pause menu: show the loading screen on
                                            // a new thread, restore on this one, then wait for the
                                            // loader to set state 3 and continue in this same
                                            // loop.
                                            state = 0;
                                            loadResources();
                                            loadedGame = true;
                                            stage = 1;
                                            phase = 0;
                                            startThread();
                                            loadStage(1);
                                            transitionReady = true;
                                            while (state != 3) {
                                                if (quit) {
                                                    return;
                                                }
                                                Thread.sleep(10);
                                            }
                                            // Drops the loading image; the dialog painter reloads
                                            // girl1.png into currentImage when it is null.
                                            currentImage = null;
                                            break;
                                        case 2:
                                            inMenu = false;
                                            phase = 4;
                                            break;
                                        case 3:
                                            // Row 3 toggles music; its label swaps between
                                            // menuItems[3] and menuItems[5] in paint.
                                            if (MidiPlayer.musicMuted) {
                                                sound.setMusicMuted(false);
                                            } else {
                                                sound.setMusicMuted(true);
                                            }
                                            break;
                                        case 4:
                                            // Row 4 resets the level to 1 and hands over to a new
                                            // main-menu thread.
                                            level.loadLevel(1);
                                            state = 2;
                                            loadResources();
                                            startThread();
                                            return;
                                    }
                                    inputLocked = false;
                                }
                            } else {
                                switch (phase) {
                                    case 1:
                                        // Death: drop hero frames, play track 4, and hand over to
                                        // the game-over thread; runOverLoop reloads the frames.
                                        inputLocked = true;
                                        hero.releaseFrames();
                                        sound.playTrack(4, false);
                                        soundRequest = 0;
                                        stage = 0;
                                        state = 7;
                                        loadResources();
                                        startThread();
                                        return;
                                    case 3:
                                    case 4:
                                        break;
                                    case 6:
                                        // A dialog line ends after 20 ticks, or at once when
                                        // select sets the timer to 20. Column 4 of dialogTable then
                                        // picks the next row, and checkEvent either opens it or
                                        // resumes play.
                                        if (dialogTimer < 20) {
                                            dialogTimer++;
                                        }
                                        if (dialogTimer == 20) {
                                            dialogTimer = 0;
                                            dialogRow = dialogTable[dialogRow][4];
                                            checkEvent();
                                        }
                                        Thread.sleep(20);
                                        break;
                                    case 2:
                                        level.updateProjectiles();
                                        // Runs five ticks of effects before it starts checking
                                        // whether the save thread has finished.
                                        if (Level.effectState < 5) {
                                            Level.effectState++;
                                            break;
                                        }
                                        if (transitionReady) {
                                            clearKeys();
                                            level.showMessage(20);
                                            Level.effectState = 0;
                                            phase = 0;
                                            inputLocked = false;
                                        }
                                        level.update();
                                        break;
                                    case 5:
                                        // counter shows the last shop message; it counts down by
                                        // one per tick.
                                        if (counter > 0) {
                                            counter--;
                                        }
                                        if (transitionReady) {
                                            transitionReady = false;
                                            inputLocked = true;
                                            // A confirm while a message is shown only dismisses
                                            // the message.
                                            if (counter > 0) {
                                                counter = 0;
                                            } else {
                                                switch (stage) {
                                                    case 0:
                                                        phase = 0;
                                                        break;
                                                    case 1:
                                                        // A message stays for 20 ticks. For example with
                                                        // stats[4] = 35, buying row 1 raises stats[0] by one
                                                        // and leaves 15, up to a cap of 99.
                                                        counter = 20;
                                                        if (Hero.stats[4] >= 20) {
                                                            if (Hero.stats[0] < 99) {
                                                                Hero.stats[0]++;
                                                                message = "回血剂购买成功";
                                                                Hero.stats[4] -= 20;
                                                            } else {
                                                                message = "回血剂已满";
                                                            }
                                                        } else {
                                                            message = "星币不足";
                                                        }
                                                        break;
                                                    case 2:
                                                        counter = 20;
                                                        if (Hero.stats[4] >= 15) {
                                                            if (Hero.stats[1] < 99) {
                                                                Hero.stats[1]++;
                                                                message = "凝神液购买成功";
                                                                Hero.stats[4] -= 15;
                                                            } else {
                                                                message = "凝神液已满";
                                                            }
                                                        } else {
                                                            message = "星币不足";
                                                        }
                                                        break;
                                                    case 3:
                                                        counter = 20;
                                                        // Row 3 costs 50, adds 50 to stats[2] and stats[3],
                                                        // and copies the new values into stats[14] and
                                                        // stats[15].
                                                        if (Hero.stats[4] >= 50) {
                                                            Hero.stats[4] -= 50;
                                                            message = "等级提升";
                                                            Hero.stats[2] += 50;
                                                            Hero.stats[14] = Hero.stats[2];
                                                            Hero.stats[3] += 50;
                                                            Hero.stats[15] = Hero.stats[3];
                                                        } else {
                                                            message = "星币不足";
                                                        }
                                                        break;
                                                }
                                            }
                                            inputLocked = false;
                                        }
                                        break;
                                    default:
                                        level.updateProjectiles();
                                        // effectState 1 starts a save: phase 2 waits here while a
                                        // state 8 thread writes the save.
                                        if (Level.effectState == 1) {
                                            inputLocked = true;
                                            transitionReady = false;
                                            clearKeys();
                                            level.showMessage(19);
                                            phase = 2;
                                            // The helper thread started next runs case 8, which
                                            // sets state back to 3.
                                            state = 8;
                                            startThread();
                                        } else if (Level.effectState == 6) {
                                            Level.effectState = 0;
                                            phase = 5;
                                            transitionReady = false;
                                            stage = 0;
                                            counter = 0;
                                        } else if (Level.bossPhase == 0) {
                                            // Play continues only while stats[14] and stats[16]
                                            // are both above 0; either at 0, or checkLevelEdge
                                            // returning false, moves to phase 1.
                                            if (Hero.stats[14] > 0 && Hero.stats[16] > 0) {
                                                hero.onKey(key, level);
                                                hero.update(level);
                                                level.update();
                                                if (!level.checkLevelEdge(hero)) {
                                                    phase = 1;
                                                }
                                            } else {
                                                if (Hero.stats[16] == 0) {
                                                    level.showMessage(38);
                                                }
                                                phase = 1;
                                            }
                                            // bossMode 3 ends the level: level 8 or beyond returns
                                            // to the main menu, any lower level loads the next
                                            // one.
                                            if (Level.bossMode == 3) {
                                                if (Level.levelNumber >= 8) {
                                                    level.loadLevel(1);
                                                    state = 2;
                                                    loadResources();
                                                    startThread();
                                                    return;
                                                }
                                                // Next level: same loading handoff as the pause-menu
                                                // load, with loadStage(2), and this thread resumes
                                                // the loop once state is 3.
                                                sound.playTrack(2, false);
                                                soundRequest = 0;
                                                inputLocked = true;
                                                state = 0;
                                                loadResources();
                                                startThread();
                                                soundRequest = 0;
                                                stage = 1;
                                                loadStage(2);
                                                transitionReady = true;
                                                while (state != 3) {
                                                    if (quit) {
                                                        return;
                                                    }
                                                    Thread.sleep(10);
                                                }
                                                currentImage = null;
                                            }
                                        } else {
                                            // A nonzero bossPhase is used once as the event index,
                                            // which may open a dialog through checkEvent.
                                            eventIndex = Level.bossPhase;
                                            Level.bossPhase = 0;
                                            checkEvent();
                                        }
                                        // Plays a track queued by other code through the static
                                        // soundRequest.
                                        if (soundRequest > 0) {
                                            sound.playTrack(soundRequest, false);
                                            soundRequest = 0;
                                        }
                                        break;
                                }
                            }
                            // Waits for paint to finish this frame before the next tick.
                            repaintDone = false;
                            repaint();
                            while (!repaintDone) {
                                Thread.sleep(5);
                            }
                        }
                        // Runs while paused too, so a paused game polls every 20 ms.
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    System.out.println("runerror: " + e.toString());
                    e.printStackTrace();
                    return;
                }
            case 8:
                // Runs beside the game thread, which waits for transitionReady
                try {
                    // Restores state 3 first so paint and key handling treat the game as running
                    // while the save is written.
                    state = 3;
                    level.saveGame();
                    transitionReady = true;
                } catch (Exception e) {}
                return;
            // Exit screen: waits for a command, then quits, opening exitUrl first for select on
            // button 0 or for the left soft key.
            case 10:
                try {
                    while (true) {
                        if (quit) {
                            return;
                        }
                        int key = pendingKey;
                        pendingKey = -1;
                        switch (key) {
                            case 1:
                                if (selected == 0) {
                                    try {
                                        midlet.platformRequest(exitUrl);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    quit = true;
                                    midlet.notifyDestroyed();
                                } else {
                                    quit = true;
                                    midlet.notifyDestroyed();
                                }
                                return;
                            case 2:
                                try {
                                    midlet.platformRequest(exitUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                quit = true;
                                midlet.notifyDestroyed();
                                return;
                            case 3:
                                quit = true;
                                midlet.notifyDestroyed();
                                return;
                            default:
                                repaintDone = false;
                                repaint();
                                while (!repaintDone) {
                                    Thread.sleep(10);
                                }
                                Thread.sleep(20);
                                break;
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
        }
    }

    /**
     * Game-over scene for 70 ticks, then frees the level, reloads level 1 and the hero frames, and
     * starts the main menu.
     */
    private void runOverLoop() {
        try {
            while (true) {
                if (quit) {
                    return;
                }
                // frame cycles 0..70; paint flashes red when it is 0 or 40.
                if (frame < 70) {
                    frame++;
                } else {
                    frame = 0;
                }
                // counter is reset to 0 in loadResources case 7, so the scene lasts 70 ticks of
                // about 40 ms each.
                if (counter >= 70) {
                    break;
                }
                level.updateProjectiles();
                level.update();
                counter++;
                // From tick 46 the bars grow by 8 a tick until phase reaches 160.
                if (counter > 45 && phase < (screenHeight >> 1)) {
                    phase += 8;
                }
                repaintAndSleep(40);
            }
            currentImage = null;
            level.releaseLevel();
            level.loadLevel(1);
            hero.loadFrames();
            state = 2;
            loadResources();
            startThread();
        } catch (Exception e) {}
    }

    /**
     * One frame of the repaint handshake, then a fixed pause.
     */
    private void repaintAndSleep(int delay) {
        try {
            repaintDone = false;
            repaint();
            while (!repaintDone) {
                Thread.sleep(10);
            }
            Thread.sleep(delay);
        } catch (Exception e) {}
    }

    /**
     * Runs a text page opened from the main menu; the menu thread waits until this loop sets state
     * back to 2.
     */
    private void runDialogLoop() {
        try {
            while (!quit) {
                if (paused) {
                    Thread.sleep(30);
                } else {
                    // Takes the command and clears it at once, so each key press scrolls one step.
                    short action = counter;
                    counter = 0;
                    switch (action) {
                        case 1:
                            dialog.scrollUp();
                            break;
                        case 2:
                            dialog.scrollDown();
                            break;
                        case 3:
                            state = 2;
                            dialog = null;
                            return;
                    }
                    repaintAndSleep(20);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * The black splash runs 20 passes of about 10 ms plus repaint time, or until a key sets
     * transitionReady.
     */
    private void runBlackScreenLoop() {
        try {
            for (int i = 0; !quit && !transitionReady; Thread.sleep(10)) {
                // i reaches 10 at the end of the tenth pass, so the image loads at the start of
                // the eleventh.
                if (i == 10) {
            	currentImage = null;
                    currentImage = Image.createImage("/sp.png");
                }
                repaintDone = false;
                repaint();
                while (!repaintDone) {
                    Thread.sleep(50);
                }
                i = 1 + i;
                if (i == 10) {
                    stage = 1;
                }
                if (i >= 20) {
                    transitionReady = true;
                }
            }
            if (quit) {
                return;
            }
            inputLocked = true;
            // State 9 is set without a new thread; run() goes on to runStartup on this one.
            state = 9;
        } catch (Exception e) {}
    }

    /**
     * Animates the loading screen until the bar is full and the loading thread has set
     * transitionReady, then picks the next state from stage.
     */
    private void runLoadingLoop() {
        inputLocked = true;
        try {
            while (!quit) {
                if (counter < 10) {
                    // counter cycles 0..10, selecting one of eleven 17-pixel sword frames.
                    counter++;
                } else {
                    counter = 0;
                }
                if (frame < 100) {
                    // The bar grows by 4 a tick, so it fills 100 pixels after 25 ticks before any
                    // transition.
                    frame += 4;
                } else if (transitionReady) {
                    switch (stage) {
                        case 0:
                            // This thread returns without a successor; the waiting thread starts
                            // the next screen.
                            state = 5;
                            break;
                        case 1:
                        case 2:
                            state = 3;
                            break;
                    }
                    inputLocked = false;
                    return;
                }
                repaintAndSleep(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First start: show the loading screen on a new thread, build the hero and level here, then
     * start the intro thread once the loader has set state 5.
     */
    private void runStartup() {
        try {
            state = 0;
            loadResources();
            // stage 0 makes the loader go to state 5.
            stage = 0;
            startThread();
            Thread.sleep(20);
            loadStage(0);
            transitionReady = true;
            while (state != 5) {
                if (quit) {
                    return;
                }
                Thread.sleep(10);
            }
            startThread();
        } catch (Exception e) {}
    }

    /**
     * Main menu loop: animates the level and the fire, opens the curtain, and handles menu
     * commands from pendingKey.
     */
    private void runMenuLoop() {
        inputLocked = true;
        random = new Random();
        try {
            while (!quit) {
                if (paused) {
                    Thread.sleep(40);
                } else {
                    if (counter < 5) {
                        counter++;
                    } else {
                        counter = 0;
                    }
                    if (phase < 50) {
                        phase++;
                    } else {
                        phase = 0;
                    }
                    level.updateProjectiles();
                    level.update();
                    if (phase == 50) {
                        // >>> 1 clears the sign bit, so spread is 0..159 and the column x is
                        // 10..169.
                        int spread = (random.nextInt() >>> 1) % 160;
                        // Up to six projectiles 30 pixels apart, stopping above the top; with
                        // Hero.posY 200 they start at 200, 170, 140, 110, 80 and 50.
                        for (int j = 0; j < 6 && Hero.posY - j * 30 > 0; j++) {
                            level.spawnProjectile(4, 0, spread + 10, Hero.posY - j * 30, 0, 0);
                        }
                    }
                    level.clearPickups();
                    if (frame > 0) {
                        frame -= 8;
                        if (frame <= 0) {
                            inputLocked = false;
                        }
                    }
                    int key = pendingKey;
                    pendingKey = -1;
                    if (exitDialog) {
                        switch (key) {
                            // On the exit overlay, select on button 0 or the left soft key closes
                            // it; select on button 1 or the right soft key opens the exit screen.
                            case 1:
                                if (selected == 0) {
                                    overlayImage = null;
                                    buttonImage = null;
                                    exitDialog = false;
                                    stage = 0;
                                } else {
                                    overlayImage = null;
                                    selected = 0;
                                    overlayImage = Image.createImage("/logo/out.png");
                                    state = 10;
                                    startThread();
                                    return;
                                }
                                break;
                            case 2:
                                overlayImage = null;
                                buttonImage = null;
                                exitDialog = false;
                                stage = 0;
                                break;
                            case 3:
                                System.out.println("ddddddddddddddd");
                                overlayImage = null;
                                overlayImage = Image.createImage("/logo/out.png");
                                selected = 0;
                                state = 10;
                                startThread();
                                return;
                        }
                    } else if (key == 1) {
                        switch (stage) {
                            case 0:
                            case 1:
                                // Starting or loading a game: the loading screen runs on a new
                                // thread while loadStage(1) runs here, then a new gameplay thread
                                // is started and this one ends.
                                state = 0;
                                loadResources();
                                phase = 0;
                                if (stage == 0) {
                                    loadedGame = false;
                                } else {
                                    loadedGame = true;
                                }
                                // stage 1 makes the loader go to state 3.
                                stage = 1;
                                startThread();
                                loadStage(1);
                                transitionReady = true;
                                while (state != 3) {
                                    if (quit) {
                                        return;
                                    }
                                    Thread.sleep(10);
                                }
                                currentImage = null;
                                random = null;
                                startThread();
                                return;
                            case 2:
                            case 6:
                                // Entries 2 and 6 open the exit overlay with button 0 highlighted.
                                exitDialog = true;
                                selected = 0;
                                overlayImage = Image.createImage("/logo/last1.png");
                                buttonImage = Image.createImage("/logo/exit.png");
                                break;
                            case 3:
                            case 5:
                                // Entries 3 and 5 open a text page on a new thread; this thread
                                // waits until it sets state 2 and then resumes the menu.
                                state = 4;
                                loadResources();
                                startThread();
                                while (state != 2) {
                                    if (quit) {
                                        return;
                                    }
                                    Thread.sleep(10);
                                }
                                break;
                            case 4:
                                // The sound prompt has no thread of its own; keyPressed answers it
                                // by setting state 2, which ends this wait.
                                state = 6;
                                loadResources();
                                repaint();
                                while (state != 2) {
                                    if (quit) {
                                        return;
                                    }
                                    Thread.sleep(10);
                                }
                                break;
                        }
                    }
                    repaintAndSleep(35);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Draws the w x h region at (sx, sy) of img at (dx, dy) by clipping, then restores the full-screen clip.
    public static void drawRegionClipped(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, 0);
        // Inside a 36-pixel translate the clip starts at y -36, so it still covers screen rows 0
        // to 319.
        g.setClip(0, g.getTranslateY() == 36 ? -36 : 0, screenWidth, screenHeight);
    }

    /**
     * Reads "/<tableId>.GSR": one byte of rows, one byte of columns, then rows x columns 16-bit
     * little-endian values. Values above 60000 become negative, for example 65535 gives -1. Zero
     * rows or a missing resource give null.
     */
    final int[][] loadTable(int tableId) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + String.valueOf(tableId) + ".GSR");
            System.gc();
            int rows = in.read() & 0xFF;
            int cols = in.read() & 0xFF;
            int[][] data;
            if (rows > 0) {
                data = new int[rows][cols];
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        data[r][c] = in.read() & 0xFF;
                        // Little-endian: bytes 0x2C then 0x01 give 44 + 256 = 300, and 60001 would
                        // become -5535.
                        data[r][c] += (in.read() & 0xFF) << 8;
                        if (data[r][c] > 60000) {
                            data[r][c] -= 65536;
                        }
                    }
                }
            } else {
                data = null;
            }
            in.close();
            System.gc();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the screen for the current state and then sets repaintDone; an exception skips that
     * flag.
     */
    protected final void paint(Graphics g) {
        // Forces a collection when free heap drops below 400000 bytes.
        if (Runtime.getRuntime().freeMemory() < 400000) {
            System.gc();
        }
        try {
            switch (state) {
                case 0:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The shift binds looser than the minus, so screenWidth - 100 >> 1 is (240 -
                    // 100) / 2 = 70.
                    drawRegionClipped(g, currentImage, 17 * this.counter, 0, 17, 59, (screenWidth - 100 >> 1) - 20, screenHeight - 90 >> 1);
                    g.setColor(255, 255, 255);
                    // The bar sits at (70, 157) and is 100 by 6; its fill width is frame.
                    g.drawString(this.message, screenWidth - 100 >> 1, (screenHeight - 6 >> 1) - font.getHeight() - 5, 0);
                    g.drawRect(screenWidth - 100 >> 1, screenHeight - 6 >> 1, 100, 6);
                    g.fillRect(screenWidth - 100 >> 1, screenHeight - 6 >> 1, this.frame, 6);
                    break;
                case 1:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 2:
                    if (exitDialog) {
                        // The exit overlay covers the whole menu, so nothing else is drawn.
                        g.drawImage(this.overlayImage, 0, 0, 0);
                        // The anchor puts y at the bottom edge. selected picks which of the two
                        // 39-pixel button frames looks highlighted.
                        g.drawRegion(this.buttonImage, this.selected * 39, 0, 39, 18, 0, 10, screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawRegion(this.buttonImage, (1 - this.selected) * 39, 0, 39, 18, 0, screenWidth - 10 - 39, screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawRegion(this.buttonImage, 78, 5, 13, 13, 0, 23, screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawRegion(this.buttonImage, 92, 6, 12, 12, 0, screenWidth - 10 - 39 + 13, screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    // The world is drawn 36 pixels down, below the top band.
                    g.translate(0, 36);
                    level.drawLevel(g);
                    level.drawProjectiles(g);
                    g.translate(0, -36);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(currentImage, screenWidth - currentImage.getWidth() >> 1, 40, 0);
                    g.drawImage(menuImage, screenWidth - menuImage.getWidth() >> 1, screenHeight - 45, 0);
                    // counter 0..5 divided by 3 picks fire frame 0 or 1, drawn on both sides of
                    // the menu image.
                    drawRegionClipped(g, fireImage, (counter / 3) * 13, 0, 13, 30, (screenWidth - menuImage.getWidth() >> 1) - 13, screenHeight - 45 - 5);
                    drawRegionClipped(g, fireImage, (counter / 3) * 13, 0, 13, 30, screenWidth + menuImage.getWidth() >> 1, screenHeight - 45 - 5);
                    // Each menu label is a 17-pixel row of wordImage, chosen by stage.
                    drawRegionClipped(g, wordImage, 0, 17 * this.stage, 70, 17, screenWidth - 70 >> 1, screenHeight - 45 + 2);
                    // Black bars of height frame at top and bottom form the opening curtain.
                    if (this.frame > 0) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, this.frame);
                        g.fillRect(0, screenHeight - this.frame, screenWidth, this.frame);
                    }
                    break;
                case 3:
                    if (inMenu) {
                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                        g.setFont(font);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        for (short i = 0; i < 5; i++) {
                            g.setColor(255, 255, 255);
                            if (menuCursor == i) {
                                g.setColor(255, 255, 0);
                                // Rows start at (320 - 5h - 20) / 2 and step by h + 4; with a
                                // 20-pixel font row 2 is at 100 + 48 = 148. All rows align on the
                                // width of menuItems[1].
                                level.drawIcon(g, (screenWidth - font.stringWidth(menuItems[1]) >> 1) - 25, (screenHeight - font.getHeight() * 5 - 20 >> 1) + i * (font.getHeight() + 4) + (font.getHeight() - 20));
                            }
                            // Row 3 shows index 5 while music plays, index 3 while muted.
                            if (i == 3 && !MidiPlayer.musicMuted) {
                                g.drawString(menuItems[5], screenWidth - font.stringWidth(menuItems[1]) >> 1, (screenHeight - font.getHeight() * 5 - 20 >> 1) + i * (font.getHeight() + 4), 0);
                            } else {
                                g.drawString(menuItems[i], screenWidth - font.stringWidth(menuItems[1]) >> 1, (screenHeight - font.getHeight() * 5 - 20 >> 1) + i * (font.getHeight() + 4), 0);
                            }
                        }
                        break;
                    } else {
                        if (phase != 4) {
                            if (phase != 5) {
                                g.translate(0, 36);
                                level.drawLevel(g);
                                hero.paint(g);
                                level.drawProjectiles(g);
                                level.drawHud(g);
                                if (phase == 6) {
                                    // Dialog box at the top or bottom, as the event data says
                                    if (dialogTable[dialogRow][2] == 0) {
                                        g.setColor(0, 0, 0);
                                        g.fillRect(0, 0, screenWidth, 50);
                                        g.setColor(153, 0, 51);
                                        g.drawRect(0, 1, screenWidth - 1, 50);
                                        g.drawRect(2, 3, screenWidth - 5, 46);
                                        hero.paintIcon(g, 4, 4);
                                    } else {
                                        g.setColor(0, 0, 0);
                                        g.fillRect(0, bottomY - 50, screenWidth, 50);
                                        // Code 6 also draws a mirrored portrait from
                                        // girl1.png, which is loaded on first use.
                                        if (dialogTable[dialogRow][2] == 6) {
                                            if (currentImage == null) {
                                                currentImage = Image.createImage("/girl1.png");
                                            }
                                            g.drawRegion(currentImage, 0, 0, 24, 39, Sprite.TRANS_MIRROR, screenWidth - 30, bottomY - 43, 0);
                                        }
                                        level.drawSpeaker(g, dialogTable[dialogRow][2]);
                                        g.setColor(153, 0, 51);
                                        g.drawRect(0, bottomY - 51, screenWidth - 1, 50);
                                        g.drawRect(2, bottomY - 49, screenWidth - 5, 46);
                                    }
                                    dialog.paint(g);
                                }
                                g.translate(0, -36);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                // upImage is drawn untranslated over the top band.
                                g.drawImage(this.upImage, 0, 0, 0);
                                break;
                            } else {
                                // Shop screen: the labels in the right column are at row 0 (leave)
                                // and rows 1 to 3 (buy or upgrade), matching stage.
                                g.setColor(212, 212, 212);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                hero.paintIcon(g, 12, 8);
                                level.drawStats(g);
                                g.setColor(255, 255, 255);
                                g.drawRect(0, 0, screenWidth - 3, screenHeight - 3);
                                g.setColor(0, 0, 0);
                                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                                g.setColor(128, 0, 64);
                                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                                g.setFont(font);
                                // Rows are at least 30 pixels apart, or one font height if larger.
                                int lineSpace = font.getHeight() > 30 ? font.getHeight() : 30;
                                g.drawString("名称", 7, 170, 0);
                                g.drawString("价格", 100, 170, 0);
                                g.setColor(0, 0, 0);
                                g.drawString("回血剂", 7, lineSpace + 170, 0);
                                g.drawString("20星币", 100, lineSpace + 170, 0);
                                g.drawString("凝神液", 7, (lineSpace * 2) + 170, 0);
                                g.drawString("15星币", 100, (lineSpace * 2) + 170, 0);
                                g.drawString("提升等级", 7, (lineSpace * 3) + 170, 0);
                                g.drawString("50星币", 100, (lineSpace * 3) + 170, 0);
                                g.setColor(0, 0, 255);
                                g.drawString("购买", screenWidth - font.stringWidth("确认") - 4, (lineSpace * 2) + 170, 0);
                                g.drawString("购买", screenWidth - font.stringWidth("确认") - 4, lineSpace + 170, 0);
                                g.drawString("升级", screenWidth - font.stringWidth("确认") - 4, (lineSpace * 3) + 170, 0);
                                g.drawString("离开", screenWidth - font.stringWidth("确认") - 4, 170, 0);
                                // The box marks the row stage, at y 170 + stage * lineSpace.
                                g.drawRect(screenWidth - font.stringWidth("确认") - 5, this.stage * lineSpace + 170, font.stringWidth("确认") + 2, font.getHeight());
                                // The message box shows while counter is above 0.
                                if (this.counter > 0) {
                                    g.setColor(255, 255, 255);
                                    g.fillRect(screenWidth - font.stringWidth(this.message) - 10 >> 1, screenWidth - font.getHeight() - 10 >> 1, font.stringWidth(this.message) + 10, font.getHeight() + 10);
                                    g.setColor(0, 0, 0);
                                    g.drawRect(screenWidth - font.stringWidth(this.message) - 10 >> 1, screenWidth - font.getHeight() - 10 >> 1, font.stringWidth(this.message) + 10, font.getHeight() + 10);
                                    g.drawRect((screenWidth - font.stringWidth(this.message) - 10 >> 1) + 2, (screenWidth - font.getHeight() - 10 >> 1) + 2, (font.stringWidth(this.message) + 10) - 4, (font.getHeight() + 10) - 4);
                                    g.drawString(this.message, (screenWidth - font.stringWidth(this.message) - 10 >> 1) + 5, (screenWidth - font.getHeight() - 10 >> 1) + 5, 0);
                                }
                                break;
                            }
                        } else {
                            // Status screen: draws the levels from stats[11], stats[10] and
                            // stats[12] with soft-key labels at the bottom.
                            g.setColor(212, 212, 212);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            hero.paintIcon(g, 12, 8);
                            level.drawStats(g);
                            g.setColor(255, 255, 255);
                            g.drawRect(0, 0, screenWidth - 3, screenHeight - 3);
                            g.setColor(0, 0, 0);
                            g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                            g.setColor(128, 0, 64);
                            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                            g.setFont(font);
                            int lineSpace = font.getHeight() > 30 ? font.getHeight() : 30;
                            g.drawString("灭魔斩(5键):" + String.valueOf(Hero.stats[11]) + "级", 7, 170, 0);
                            g.drawString("射日弓(1键):" + String.valueOf(Hero.stats[10]) + "级", 7, lineSpace + 170, 0);
                            g.drawString("紫电破(0键):" + String.valueOf(Hero.stats[12]) + "级", 7, (lineSpace * 2) + 170, 0);
                            g.setColor(0, 0, 255);
                            g.drawString("返回", 3, screenHeight - font.getHeight() - 3, 0);
                            g.drawString("确认", (screenWidth - font.stringWidth("确认")) - 3, screenHeight - font.getHeight() - 3, 0);
                            break;
                        }
                    }
                case 4:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 0);
                    g.drawString(this.message, screenWidth - font.stringWidth(this.message) >> 1, 5, 0);
                    dialog.paint(g);
                    break;
                case 5:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    // Intro drawing is translated by 36; the clip at -36 restores the full screen
                    // for the bars.
                    g.translate(0, 36);
                    level.drawLevel(g);
                    hero.paint(g);
                    level.drawProjectiles(g);
                    g.setColor(0, 0, 0);
                    g.setClip(0, -36, screenWidth, screenHeight);
                    // Black bars 40 pixels high cover the top and bottom of the scene.
                    g.fillRect(0, -36, screenWidth, 40);
                    g.fillRect(0, bottomY - 40, screenWidth, 40);
                    g.setColor(255, 255, 255);
                    // frame cycles 0..3, so the prompt shows on half the ticks.
                    if (frame > 1) {
                        g.drawString(this.message, screenWidth - font.stringWidth(this.message) >> 1, bottomY - 35, 0);
                    }
                    switch (stage) {
                        case 0:
                            if (phase < 35) {
                                // The bobbing icon shows only while phase is below 35.
                                drawRegionClipped(g, wordImage, 46, 0, 13, 12, playerX + 20, Hero.posY - 50 - counter);
                            }
                            g.drawRegion(wordImage, 0, 0, 23, 39, Sprite.TRANS_MIRROR, playerX + 30, Hero.posY - 41, 0);
                            break;
                        case 1:
                            g.drawRegion(wordImage, 0, 0, 23, 39, Sprite.TRANS_MIRROR, playerX + 30, Hero.posY - 41, 0);
                            drawRegionClipped(g, fireImage, counter * 31, 0, 31, 27, playerX + 10, Hero.posY - 27);
                            drawRegionClipped(g, fireImage, counter * 31, 0, 31, 27, playerX + 45, Hero.posY - 27);
                            break;
                        case 2:
                            drawRegionClipped(g, bossImage, phase * 38, 0, 38, 49, playerX + 45 + counter, Hero.posY - 49);
                            drawRegionClipped(g, wordImage, 23 * (phase >> 1), 0, 23, 39, playerX + 30 + counter, Hero.posY - 41);
                            drawRegionClipped(g, bossImage, phase * 38, 0, 38, 49, playerX + 10 + counter, Hero.posY - 49);
                            break;
                        case 4:
                            g.setColor(0, 0, 0);
                            // The bars grow with phase until they meet near the middle.
                            g.fillRect(0, -36, screenWidth, 10 + phase);
                            g.fillRect(0, (screenHeight - 10) - phase - 36, screenWidth, 10 + phase);
                            break;
                    }
                    break;
                case 6:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(this.message, screenWidth - font.stringWidth(this.message) >> 1, screenHeight - font.getHeight() >> 1, 0);
                    // The two answers sit in the corners above the matching soft keys: left
                    // unmutes, right mutes.
                    g.drawString("是", 0, screenHeight - font.getHeight(), 0);
                    g.drawString("否", screenWidth - font.stringWidth("否"), screenHeight - font.getHeight(), 0);
                    break;
                case 7:
                    g.translate(0, 36);
                    level.drawLevel(g);
                    level.drawProjectiles(g);
                    level.drawHud(g);
                    g.translate(0, -36);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.upImage, 0, 0, 0);
                    // The image blinks, hidden on every third tick.
                    if (this.counter % 3 != 0) {
                        g.drawImage(currentImage, screenWidth - currentImage.getWidth() >> 1, 100, 0);
                    }
                    // A full red flash on frames 0 and 40.
                    if (this.frame % 40 == 0) {
                        g.setColor(255, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    g.setColor(0, 0, 0);
                    // Closing black bars of height phase.
                    g.fillRect(0, 0, screenWidth, this.phase);
                    g.fillRect(0, screenHeight - this.phase, screenWidth, this.phase);
                    break;
                case 10:
                    // Exit screen: out.png loaded by the menu, with the two 39-pixel buttons and
                    // their labels from buttonImage.
                    g.drawImage(overlayImage, 0, 0, 0);
                    g.drawRegion(buttonImage, (1 - selected) * 39, 0, 39, 18, 0, 10, screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(buttonImage, selected * 39, 0, 39, 18, 0, screenWidth - 10 - 39, screenHeight - 12 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(buttonImage, 104, 4, 29, 14, 0, 15, screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(buttonImage, 133, 4, 29, 13, 0, screenWidth - 10 - 39 + 5, screenHeight - 15 - 10, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }
            repaintDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
