/*
 * Runs one level of a side-scrolling action game. It reads the level's map resource, keeps the
 * objects of the current screen plus fixed-size slot tables for enemies, projectiles, pickups,
 * sparks, smoke vents and hooks, and steps and draws all of them each frame. loadTables and the
 * image loaders must run first; then loadLevel reads the header and calls loadObjects and
 * spawnObjects, and every later screen change repeats that pair. update advances the enemy state
 * machines and the boss, and updateProjectiles settles hits against Hero's static position and
 * stats. drawLevel, drawProjectiles and drawHud render the result, while saveGame and loadGame
 * keep progress in a single record-store record.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Level {

    /**
     * Tile images for object types 0 to 3, loaded from /file0.png to /file3.png. Their widths also
     * set the horizontal extent of walls and floors in movePlayer, resolveMoveX and findGroundY,
     * so swapping an image changes collision as well as looks.
     */
    private Image[] objectImages;
    /**
     * 0 none, 1..5 save animation frames, 6 set by a type-11 door with a non-zero parameter.
     */
    public static short effectState;
    /**
     * hudSheet comes from /eat.png and supplies pickup sprites through objectRects, the potion
     * digits, the time bar segment and the key icon. boxImage is the frame drawn behind the HP and
     * MP bars.
     */
    private Image hudSheet, boxImage;
    private Image missileSheet, effectSheet, cloudImage, ladderImage;
    /**
     * Motion rows read as {dx, dy, next row, step count}, and a next row of -1 ends the chain.
     * Pickups consume one row per frame, while projectiles repeat a row for its step count before
     * moving to the next.
     */
    private int[][] moveTable;
    /**
     * One row per projectile kind: [0..3] source rectangle, [4] sheet choice, [5] first moveTable
     * row, [6] animation mode, [7] frame count, [8] non-zero for shots that pass through targets,
     * [9] vertical anchor, [10] base damage and [11] damage per bonus point.
     */
    private int[][] projectileDefs;
    /**
     * Objects of the current screen, seven ints each: [0] active flag, [1] type, [2] x, [3] y, [4]
     * a type-specific parameter (door target, ladder height, enemy kind, pickup type), [5] draw
     * layer and [6] index into objectDone. loadObjects rebuilds it on every screen change.
     */
    private int[][] objects;
    /**
     * The maps form a grid mapColumns wide, so currentMap is row * mapColumns + column. Moving
     * right adds 1, and climbing a ladder up subtracts mapColumns.
     */
    private short mapColumns;
    private short mapRows;
    private Image miceSheet, doorSheet, gulpSheet;
    /**
     * Per-level progress flags indexed by objects[i][6]. They are set to 1 for collected pickups,
     * opened chests, unlocked doors and the one-time mouse spawn, survive screen changes, and are
     * written out by saveGame.
     */
    private short[] objectDone;
    /**
     * One row per map: [0] is the byte offset of its object records, counted from the start of the
     * map resource, and [1] is the number of records.
     */
    private int[][] mapTable;
    /**
     * [0] is the starting map, and [1] and [2] are the hero's starting x and y after sign
     * correction.
     */
    private int[] mapHeader;
    /**
     * Both sizes are read from single header bytes, so each is at most 255.
     */
    private short levelWidth;
    private short levelHeight;
    private short currentMap;
    /**
     * The enemy slot tables share one layout: [0] life state (0 free, 1 active, 2 waiting to
     * respawn, 3 appear effect), [1] behaviour, [2] animation frame, [3] source object index or -1
     * for spawned enemies, [4] x, [5] ground y, [6] facing used directly as a Sprite transform (0
     * right, 2 mirrored left), [7] hit points and [8] timer. Pickups use their own eight-column
     * layout.
     */
    private int[][] soldiers, projectiles, pickups;
    /**
     * Same layout as soldiers, with [9] holding the number of shots left in a volley.
     */
    private int[][] axSoldiers;
    /**
     * The single mouse enemy: [0] life (2 entering, 1 active), [1] object index, [2] frame, [3] x,
     * [4] y, [5] facing, [6] hit points, [7] timer and [8] behaviour (0 run, 1 fall, 2 stunned).
     */
    private int[] miceState;
    private int[][] flyers;
    /**
     * [2] anchoring object, [3] x, [4] current y of the hook head, [5] hit points, [6] respawn
     * delay, [7] timer, [8] lowest y the head descends to.
     */
    private int[][] hooks;
    /**
     * Same layout as soldiers, with [9] a hurt freeze that skips the behaviour update while it
     * counts down.
     */
    private int[][] gulpers;
    /**
     * [0] is set when the screen has an active save marker, and [1] and [2] hold its position.
     */
    private int[] savePoint;
    /**
     * The star-coin value that coinDigits was last built from.
     */
    private int coinValue;
    /**
     * Frames left for the message bar. drawHud shows a short opening at 20, 19 and 18 and the text
     * itself from 17 down to 1.
     */
    private int messageTimer;
    private String[] messages;
    /**
     * Index into messages of the line currently shown by drawHud.
     */
    private int messageIndex;
    private Random random;
    /**
     * Position of the last door object (type 9 or 10) met by spawnObjects. interactAt places the
     * hero there after passing through an open door into this screen.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Rows of {x, y, width, height} in hudSheet. Rows 0 and 1 are the HUD potion icons, and pickup
     * types index the same table for both their sprite and their touch box size.
     */
    private int[][] objectRects;
    /**
     * [0] 0 free, 1 active, 2 start delay; [1] phase (0 wait, 1 rising, 2 holding, 3 falling); [2]
     * plume height; [3], [4] base position; [5] start delay; [6] wait reloaded after each puff;
     * [7] phase timer.
     */
    private int[][] smokes;
    private Font font;
    /**
     * particles rows are {active, age, lifetime}. particleCoords holds eight sparks (rows) by five
     * particle slots, with slot i's x and y in columns 2i and 2i + 1.
     */
    private int[][] particles, particleCoords;
    /**
     * [0] shown, [1] enemy kind (0 soldier, 1 ax soldier, 2 flyer, 3 hook, 4 gulper, 5 to 8 boss
     * types 0 to 3), [2] slot, [3] maximum hit points and [4] current hit points.
     */
    private int[] targetBar;
    /**
     * Per-frame velocity of each spark. Rows 2c and 2c + 1 belong to corner c of spawnSparks, so
     * every spark keeps moving outward the way it started: corner 0 up-left, 1 up-right, 2
     * down-right, 3 down-left.
     */
    private int[][] particleDeltas = {
        {-2, -1}, {-1, -2}, {1, -3}, {2, -3}, {2, 1}, {3, 2}, {-1, 3}, {-2, 4}
    };
    private Image headSheet;
    public static short levelNumber;
    public static short bossPhase;
    private Image axSoldierSheet;
    /**
     * Three sheets named /boss<level><n>.png, holding walk frames, first-attack frames and
     * second-attack frames.
     */
    private Image[] bossImages;
    /**
     * For melee bosses: [0] mode (1 active, 2 vanish, 3 hidden, 4 reappear), [1] action, [2]
     * frame, [3] boss type, [4] facing, [5] x, [6] ground y, [7] hit points, [8] timer, [9] to
     * [11] frame widths for walk, attack 1 and attack 2, [12] height, [14] frames before a forced
     * new choice, [15] hurt blink. Wave levels use a nine-int array with other meanings; [8] is
     * the victory countdown in both.
     */
    private int[] bossState;
    private Image missile2Sheet, powerSheet;
    private Image[] soldierImages;
    /**
     * Map index on which the boss phase starts. checkLevelEdge refuses to scroll sideways off this
     * map.
     */
    private short bossMap;
    /**
     * Thousands, hundreds, tens and units of the star-coin count, rebuilt in update.
     */
    private short[] coinDigits;
    /**
     * 0 none, 1 melee boss, 2 victory countdown, 3 finished, 4 enemy waves spawning, 5 all waves
     * spawned and waiting for the last kill.
     */
    public static short bossMode;

    public Level() {
        // Indices 0 to 14 match the reward types of grantReward, which shows the message with the
        // same number. Indices from 21 onward are tutorial hints chosen by type-13 objects as 21 +
        // parameter.
        messages = new String[]{
            "\u5f97\u5230\u56de\u8840\u5242", // 0 - Recovery potion obtained
            "\u5f97\u5230\u51dd\u795e\u6db2", // 1 - Spirit elixir obtained
            "\u751f\u547d\u4e0a\u9650\u52a0+10", // 2 - Max HP +10
            "\u6cd5\u529b\u4e0a\u9650\u52a0+10", // 3 - Max MP +10
            "\u5f97\u5230\u94b1\u888b", // 4 - Money bag obtained
            "\u5c04\u65e5\u5f13\u653b\u51fb\u529b\u589e\u5f3a", // 5 - Sun Bow attack power up
            "\u706d\u9b54\u65a9\u653b\u51fb\u529b\u589e\u5f3a", // 6 - Demon Slash attack power up
            "\u9632\u5fa1\u529b\u589e\u52a0", // 7 - Defense increased
            "\u5f97\u5230\u94a5\u5319", // 8 - Key obtained
            "\u5f97\u5230\u661f\u5e01", // 9 - Star coin obtained
            "\u5c04\u65e5\u5f13\u5347\u7ea7", // 10 - Sun Bow upgraded
            "\u706d\u9b54\u65a9\u5347\u7ea7", // 11 - Demon Slash upgraded
            "\u7d2b\u7535\u7834\u5347\u7ea7", // 12 - Purple Lightning upgraded
            "\u5b9d\u7bb1", // 13 - Treasure chest
            "\u5269\u4f59\u65f6\u95f4\u589e\u52a0", // 14 - Remaining time increased
            "\u7a7a\u7684\u5b9d\u7bb1", // 15 - Empty chest
            "\u4e00\u6247\u4e0a\u9501\u7684\u95e8", // 16 - A locked door
            "\u6ca1\u6709\u94a5\u5319", // 17 - No key
            "\u6cd5\u529b\u4e0d\u8db3", // 18 - Not enough MP
            "\u6570\u636e\u4fdd\u5b58\u4e2d...", // 19 - Saving data...
            "\u4fdd\u5b58\u5b8c\u6bd5", // 20 - Save complete
            "4/6\u952e\u5de6\u53f3\u524d\u8fdb", // 21 - 4/6 keys to move left/right
            "2\u952e\u8df3\u8dc3", // 22 - 2 key to jump
            "5\u952e'\u706d\u9b54\u65a9'\u653b\u51fb", // 23 - 5 key 'Demon Slash' attack
            "1\u952e'\u5c04\u65e5\u5f13'\u653b\u51fb", // 24 - 1 key 'Sun Bow' attack
            "3\u952e'\u7a7f\u4e91\u523a'\u653b\u51fb", // 25 - 3 key 'Cloud Piercer' attack
            "0\u952e'\u7d2b\u7535\u7834'\u653b\u51fb", // 26 - 0 key 'Purple Lightning' attack
            "*\u952e\u4f7f\u7528'\u56de\u8840\u5242'", // 27 - * key use 'recovery potion'
            "#\u952e\u4f7f\u7528'\u51dd\u795e\u6db2'", // 28 - # key use 'spirit elixir'
            "'\u94a5\u5319'\u53ef\u6253\u5f00\u4e0a\u9501\u7684\u95e8", // 29 - 'Key' can open locked doors
            "\u5728\u5750\u6807\u5904\u63095\u952e\u53ef\u5b58\u6863", // 30 - Press 5 at the marker to save
            "\u5546\u5e97\u53ef\u8d2d\u4e70\u9053\u5177", // 31 - Shop can buy items
            "\u5b9d\u7bb1\u53ef\u5f97\u5230\u672a\u77e5\u7684\u5b9d\u7269", // 32 - Treasure chest can get unknown treasures
            "\u901a\u5173\u65f6\u95f4\u589e\u957f", // 33 - Clear time increases
            "\u6f06\u9ed1\u7684\u5c71\u6d1e...\u53ef\u4ee5\u8fdb\u5165", // 34 - Dark cave... can enter
            "\u5371\u9669....", // 35 - Danger....
            "\u5269\u4f59\u65f6\u95f4\u4e0d\u8db3...", // 36 - Remaining time is insufficient...
            "\u4e25\u91cd\u53d7\u4f24...", // 37 - Severely injured...
            "\u65f6\u95f4\u5230..." // 38 - Time's up...
        };

        // Eight sparks per particle and two columns per slot. The 10 columns match the five
        // particle slots that loadObjects creates, so the two sizes must change together.
        particleCoords = new int[8][10];
        coinDigits = new short[4];
        random = new Random();
        // Stays 1 until loadLevel or loadGame sets the real level number.
        levelNumber = 1;
    }

    /**
     * Frees every pickup slot without touching objectDone. Map pickups not yet collected therefore
     * come back the next time spawnObjects runs for their screen.
     */
    final void clearPickups() {
        for (short i = 0; i < pickups.length; i++) {
            if (pickups[i][0] > 0) {
                pickups[i][0] = 0;
            }
        }
    }

    /**
     * Cycles each smoke vent through wait, rise, hold and fall. Example: a puff grows 0, 6, 12,
     * 18, 24 px over four frames, holds for 10 frames, shrinks back in four frames and then waits
     * the 40 frames stored in [6] before rising again.
     */
    private void updateSmokes() {
        for (short i = 0; i < smokes.length; i++) {
            switch (smokes[i][0]) {
                // Every branch of this inner switch ends in continue, so an active vent never
                // falls through into the start-delay case below.
                case 1:
                    switch (smokes[i][1]) {
                        case 0:
                        case 2:
                            // Phases 0 and 2 are both timed waits. When [7] runs out, the phase
                            // number steps to the next one, rising after 0 and falling after 2.
                            if (smokes[i][7] > 0) {
                                smokes[i][7]--;
                                continue;
                            }
                            smokes[i][7] = 0;
                            smokes[i][1]++;
                            continue;
                        case 1:
                            if (smokes[i][2] < 24) {
                                smokes[i][2] += 6;
                                continue;
                            }
                            smokes[i][1] = 2;
                            smokes[i][7] = 10;
                            continue;
                        case 3:
                            if (smokes[i][2] > 0) {
                                smokes[i][2] -= 6;
                                continue;
                            }
                            smokes[i][1] = 0;
                            smokes[i][7] = smokes[i][6];
                            continue;
                        default:
                            continue;
                    }
                // Counts down the start delay taken from the object's parameter, then goes
                // straight into the rising phase with no wait first. Different parameters
                // therefore desynchronise neighbouring vents.
                case 2:
                    if (smokes[i][5] > 0) {
                        smokes[i][5]--;
                        break;
                    }
                    smokes[i][0] = 1;
                    smokes[i][7] = 0;
                    smokes[i][1] = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the first free particle slot and places two sparks in each quadrant around (x, y); if
     * all five slots are busy, nothing appears. randomRange returns 1 to n, so with spread 10 a
     * corner-0 spark around x = 100 starts between 88 and 97. The extra -2 centres the 5-px spark
     * sprite.
     */
    private void spawnSparks(int x, int y, int spreadX, int spreadY, int duration) {
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                particles[i][0] = 1;
                particles[i][1] = 0;
                particles[i][2] = duration;
                // two sparks per corner around the hit point
                for (int corner = 0; corner < 4; corner++) {
                    int dirX;
                    // Corners 1 and 2 lie right of the point and 0 and 3 left; corners 0 and 1 lie
                    // above and 2 and 3 below. This matches the row pairs of particleDeltas.
                    if (corner != 1 && corner != 2) {
                        dirX = -1;
                    } else {
                        dirX = 1;
                    }
                    int dirY;
                    if (corner < 2) {
                        dirY = -1;
                    } else {
                        dirY = 1;
                    }
                    particleCoords[corner << 1][i << 1] = x + dirX * randomRange(spreadX) - 2;
                    particleCoords[corner << 1][(i << 1) + 1] = y + dirY * randomRange(spreadY) - 2;
                    particleCoords[(corner << 1) + 1][i << 1] = x + dirX * randomRange(spreadX) - 2;
                    particleCoords[(corner << 1) + 1][(i << 1) + 1] = y + dirY * randomRange(spreadY) - 2;
                }
                return;
            }
        }
    }

    /**
     * True when the hero is within 20 px on both axes of an active save marker (type 4 with
     * parameter > 0). Starts the save effect at frame 1 and loads its sheet into missile2Sheet.
     */
    final boolean touchSavePoint() {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 1 && objects[i][1] == 4 && objects[i][4] > 0 && Math.abs(objects[i][2] - Hero.posX) <= 20
                    && Math.abs(objects[i][3] - Hero.posY) <= 20) {
                effectState = 1;
                try {
                    // Dropping the old reference first lets the previous sheet be reclaimed before
                    // the save frames are decoded. drawLevel reads 39-px frames from this sheet
                    // while effectState is 1 to 5.
                    missile2Sheet = null;
                    missile2Sheet = Image.createImage("/effect.png");
                } catch (Exception e) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Advances one frame in a fixed order: soldiers, pickups, sparks, ax soldiers, flyers, hooks,
     * gulpers, the mouse, HUD counters, smoke, the target bar and the boss or wave logic. Each
     * table is a set of slots stepped through its life states. A slot freed earlier in this pass
     * can be refilled by a spawn call later in the same pass.
     */
    final void update() {
        // Soldier behaviours are 0 look and turn, 1 walk, 2 aim, 3 fire, 4 hurt and 5 fall. Every
        // inner branch ends in continue, so an active soldier never falls into the respawn case.
        for (short i = 0; i < soldiers.length; i++) {
            switch (soldiers[i][0]) {
                case 1:
                    switch (soldiers[i][1]) {
                        case 0: {
                            boolean seen;
                            // The sight box reaches 90 px ahead when facing right, but only from
                            // 50 px behind to 40 px ahead when facing left. It covers the band 30
                            // to 15 px above the feet.
                            if (soldiers[i][6] == 0) {
                                seen = playerInRect(soldiers[i][4], soldiers[i][4] + 90, soldiers[i][5] - 30, soldiers[i][5] - 15);
                            } else {
                                seen = playerInRect(soldiers[i][4] - 50, soldiers[i][4] + 40, soldiers[i][5] - 30, soldiers[i][5] - 15);
                            }
                            if (seen) {
                                soldiers[i][1] = 1;
                                soldiers[i][2] = 0;
                                soldiers[i][8] = 0;
                                continue;
                            }
                            // [8] is the idle pause set when a walk was blocked. While it runs,
                            // the soldier only watches for the hero.
                            if (soldiers[i][8] > 0) {
                                soldiers[i][8]--;
                                continue;
                            }
                            soldiers[i][8] = 0;
                            // After the pause the soldier faces the middle of the screen: at x 120
                            // or more it turns left, otherwise right.
                            if (soldiers[i][4] >= 120) {
                                soldiers[i][6] = 2;
                            } else {
                                soldiers[i][6] = 0;
                            }
                            // resolveMoveX serves only as a probe here. An unchanged result means
                            // a wall blocks the 5-px step, so the soldier turns round; its x stays
                            // as it was.
                            if (resolveMoveX((short) soldiers[i][6], soldiers[i][4], 5, 40, soldiers[i][5] - 30, soldiers[i][5] - 3)
                                    == soldiers[i][4]) {
                                if (soldiers[i][6] == 0) {
                                    soldiers[i][6] = 2;
                                } else {
                                    soldiers[i][6] = 0;
                                }
                            } else {
                                // Looks for floor under the leading foot (30 px in when facing
                                // right, 5 px when facing left), from 5 px above to 15 px below
                                // the feet. No floor means a ledge, so the soldier turns back.
                                int groundY = findGroundY(soldiers[i][6] == 0 ? soldiers[i][4] + 30 : soldiers[i][4] + 5,
                                        soldiers[i][5] - 5, soldiers[i][5] + 15, 0);
                                if (groundY == -1) {
                                    if (soldiers[i][6] == 0) {
                                        soldiers[i][6] = 2;
                                    } else {
                                        soldiers[i][6] = 0;
                                    }
                                } else if (soldiers[i][5] != groundY) {
                                    soldiers[i][5] = groundY;
                                }
                            }
                            // Whatever the probes found, the soldier now starts walking in its
                            // current facing with frame 0.
                            soldiers[i][1] = 1;
                            soldiers[i][2] = 0;
                            continue;
                        }
                        case 1: {
                            boolean seen;
                            if (soldiers[i][6] == 0) {
                                // A closer box, 30 px wide, in front of the soldier makes it stop
                                // and aim instead of walking further.
                                seen = playerInRect(soldiers[i][4], soldiers[i][4] + 30, soldiers[i][5] - 30, soldiers[i][5] - 15);
                            } else {
                                seen = playerInRect(soldiers[i][4] + 5, soldiers[i][4] + 35, soldiers[i][5] - 30, soldiers[i][5] - 15);
                            }
                            if (seen) {
                                soldiers[i][8] = 0;
                                soldiers[i][1] = 2;
                                continue;
                            }
                            // Walk frames cycle 0, 1, 2, 3 and wrap.
                            if (soldiers[i][2] < 3) {
                                soldiers[i][2]++;
                            } else {
                                soldiers[i][2] = 0;
                            }
                            int newX = resolveMoveX((short) soldiers[i][6], soldiers[i][4], 5, 40, soldiers[i][5] - 30, soldiers[i][5] - 3);
                            // Blocked by a wall, the soldier stops and pauses 20 frames in state
                            // 0.
                            if (newX == soldiers[i][4]) {
                                soldiers[i][1] = 0;
                                soldiers[i][8] = 20;
                                continue;
                            }
                            soldiers[i][4] = newX;
                            int groundY = findGroundY(soldiers[i][6] == 0 ? soldiers[i][4] + 25 : soldiers[i][4] + 10,
                                    soldiers[i][5] - 5, soldiers[i][5] + 5, 0);
                            // Having walked over a ledge edge, the soldier undoes the 5-px step
                            // and pauses, so soldiers never walk off platforms on their own.
                            if (groundY == -1) {
                                soldiers[i][1] = 0;
                                soldiers[i][8] = 20;
                                if (soldiers[i][6] == 0) {
                                    soldiers[i][4] -= 5;
                                    continue;
                                }
                                soldiers[i][4] += 5;
                                continue;
                            }
                            if (soldiers[i][5] != groundY) {
                                soldiers[i][5] = groundY;
                            }
                            // Reaching either screen edge while walking toward it ends the walk
                            // with the same 20-frame pause.
                            if (soldiers[i][4] <= 0 && soldiers[i][6] == 2 || soldiers[i][4] + 40 >= levelWidth && soldiers[i][6] == 0) {
                                soldiers[i][1] = 0;
                                soldiers[i][8] = 20;
                            }
                            continue;
                        }
                        case 2:
                            // Aim delay. [8] is 0 when entering from a walk, so firing starts on
                            // the next frame.
                            if (soldiers[i][8] > 0) {
                                soldiers[i][8]--;
                                continue;
                            }
                            soldiers[i][8] = 0;
                            soldiers[i][1] = 3;
                            soldiers[i][2] = 0;
                            continue;
                        case 3:
                            // The firing pose has frames 1 and 2. The shot leaves at frame 2 from
                            // the muzzle side, 31 px in when facing right and 11 px when facing
                            // left, and carries levelNumber as its damage bonus.
                            if (soldiers[i][2] < 2) {
                                soldiers[i][2]++;
                                if (soldiers[i][2] == 2) {
                                    spawnProjectile(6, soldiers[i][6], soldiers[i][6] == 0 ? soldiers[i][4] + 31 : soldiers[i][4] + 11,
                                            soldiers[i][5] + 1, 1, levelNumber);
                                }
                                continue;
                            }
                            // If the hero is still near (from 40 px behind to 80 px ahead), the
                            // soldier turns to face him before it walks again.
                            if (playerInRect(soldiers[i][4] - 40, soldiers[i][4] + 80, soldiers[i][5] - 30, soldiers[i][5] - 15)) {
                                if (Hero.posX > soldiers[i][4] + 10) {
                                    soldiers[i][6] = 0;
                                } else {
                                    soldiers[i][6] = 2;
                                }
                            }
                            soldiers[i][2] = 0;
                            soldiers[i][1] = 1;
                            soldiers[i][8] = 0;
                            continue;
                        // Hurt state, set by damageEnemy. The frame flickers for two waiting
                        // updates. On the third, the soldier either lands back in state 0 facing
                        // the hero or starts falling if there is no floor under its middle.
                        case 4: {
                            if (soldiers[i][2] == 0) {
                                soldiers[i][2] = 1;
                            } else {
                                soldiers[i][2] = 0;
                            }
                            if (soldiers[i][8] < 2) {
                                soldiers[i][8]++;
                                continue;
                            }
                            int groundY = findGroundY(soldiers[i][4] + 20, soldiers[i][5] - 5, soldiers[i][5] + 5, 0);
                            if (groundY == -1) {
                                soldiers[i][8] = 0;
                                soldiers[i][1] = 5;
                            } else {
                                if (soldiers[i][5] != groundY) {
                                    soldiers[i][5] = groundY;
                                }
                                if (Hero.posX > soldiers[i][4] + 10) {
                                    soldiers[i][6] = 0;
                                } else {
                                    soldiers[i][6] = 2;
                                }
                                soldiers[i][8] = 0;
                                soldiers[i][1] = 0;
                            }
                            soldiers[i][2] = 0;
                            continue;
                        }
                        case 5: {
                            // The soldier falls 10 px per frame until floor appears under x + 20
                            // within 10 px below.
                            int groundY = findGroundY(soldiers[i][4] + 20, soldiers[i][5], soldiers[i][5] + 10, 0);
                            if (groundY == -1) {
                                soldiers[i][5] += 10;
                                // Once 30 px below the level bottom, the soldier counts as dead. A
                                // map-placed one waits 51 to 250 frames to respawn, and a spawned
                                // one (index -1) is freed.
                                if (soldiers[i][5] - 30 >= levelHeight) {
                                    if (soldiers[i][3] >= 0) {
                                        soldiers[i][0] = 2;
                                    } else {
                                        soldiers[i][0] = 0;
                                    }
                                    soldiers[i][8] = 50 + randomRange(200);
                                }
                                continue;
                            }
                            if (soldiers[i][5] != groundY) {
                                soldiers[i][5] = groundY;
                            }
                            soldiers[i][2] = 0;
                            soldiers[i][1] = 0;
                            soldiers[i][8] = 0;
                            continue;
                        }
                        default:
                            continue;
                    }
                case 2:
                    // Respawn wait. When it ends, the slot moves back to its map object's position
                    // and plays the five-frame appear effect.
                    if (soldiers[i][8] > 0) {
                        soldiers[i][8]--;
                        break;
                    }
                    soldiers[i][0] = 3;
                    soldiers[i][4] = objects[soldiers[i][3]][2];
                    soldiers[i][5] = objects[soldiers[i][3]][3];
                    soldiers[i][8] = 0;
                    break;
                case 3:
                    soldiers[i][8]++;
                    // After effect frames 0 to 4, spawned enemies simply become active. Map-placed
                    // ones free the slot and call spawnSoldier, which refills the first free slot
                    // with full hit points and behaviour 0.
                    if (soldiers[i][8] >= 5) {
                        soldiers[i][0] = 0;
                        if (soldiers[i][3] == -1) {
                            soldiers[i][0] = 1;
                            break;
                        }
                        spawnSoldier(soldiers[i][3], objects[soldiers[i][3]][2], objects[soldiers[i][3]][3], 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Pickup slots: [0] 1 resting, 2 moving; [1] object index; [2] objectDone index or -1;
        // [3], [4] top-left; [5] reward type; [6] frame; [7] frame delay while resting, current
        // moveTable row while moving.
        for (short i = 0; i < pickups.length; i++) {
            switch (pickups[i][0]) {
                case 1:
                    // Star coins (type 9) advance through four frames, one step every second
                    // update.
                    if (pickups[i][5] == 9) {
                        if (pickups[i][7] <= 0) {
                            pickups[i][7]++;
                        } else {
                            pickups[i][7] = 0;
                            if (pickups[i][6] < 3) {
                                pickups[i][6]++;
                            } else {
                                pickups[i][6] = 0;
                            }
                        }
                    }
                    // Chests (13) and empty chests (15) are opened with collectPickup, not by
                    // touch. The test checks the hero box, x to x + 30 and y - 25 to y, against
                    // the pickup rectangle sized from objectRects.
                    if (pickups[i][5] != 13 && pickups[i][5] != 15 && (Hero.posX <= pickups[i][3] && Hero.posX + 30 >= pickups[i][3]
                            || Hero.posX >= pickups[i][3] && Hero.posX <= pickups[i][3] + objectRects[pickups[i][5]][2]) && (Hero.posY - 25
                            <= pickups[i][4] && Hero.posY >= pickups[i][4]
                            || Hero.posY - 25 >= pickups[i][4] && Hero.posY - 25 <= pickups[i][4] + objectRects[pickups[i][5]][3])) {
                        GameCanvas.soundRequest = 1;
                        pickups[i][0] = 0;
                        // Map pickups record their collection so that spawnObjects will not place
                        // them again. Dropped pickups carry -1 and leave no record.
                        if (pickups[i][2] >= 0) {
                            objectDone[pickups[i][2]] = 1;
                        }
                        grantReward(pickups[i][5]);
                    }
                    break;
                case 2: {
                    // A dropped pickup follows its moveTable chain one row per frame, a short hop
                    // starting at row 3, until a row's next index is -1.
                    if (pickups[i][7] != -1) {
                        pickups[i][3] += moveTable[pickups[i][7]][0];
                        pickups[i][4] += moveTable[pickups[i][7]][1];
                        pickups[i][7] = moveTable[pickups[i][7]][2];
                        break;
                    }
                    // Then the pickup falls 10 px per frame until floor is found within 10 px
                    // below its bottom centre, and it rests 6 px above that floor.
                    int groundY = findGroundY(pickups[i][3] + (objectRects[pickups[i][5]][2] >> 1), pickups[i][4] + objectRects[pickups[i][5]][3],
                            pickups[i][4] + objectRects[pickups[i][5]][3] + 10, 0);
                    if (groundY >= 0) {
                        pickups[i][4] = groundY - objectRects[pickups[i][5]][3] - 6;
                        pickups[i][0] = 1;
                        break;
                    }
                    pickups[i][4] += 10;
                    // A pickup falling past the level bottom is discarded.
                    if (pickups[i][4] > levelHeight) {
                        pickups[i][0] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Each live particle moves its eight sparks by particleDeltas once per frame. With
        // lifetime 6, the sparks move six times and the slot frees on the seventh update.
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 1) {
                if (particles[i][1] < particles[i][2]) {
                    particles[i][1]++;
                    for (int j = 0; j < 8; j++) {
                        particleCoords[j][i << 1] += particleDeltas[j][0];
                        particleCoords[j][(i << 1) + 1] += particleDeltas[j][1];
                    }
                    continue;
                }
                particles[i][0] = 0;
            }
        }
        // Ax soldier behaviours are 0 watch, 1 counter-strike, 2 volley, 3 hurt and 4 brief pause.
        // They never walk.
        for (short i = 0; i < axSoldiers.length; i++) {
            switch (axSoldiers[i][0]) {
                case 1:
                    switch (axSoldiers[i][1]) {
                        case 0: {
                            // A hero from 30 px behind to 60 px ahead, within 30 px above the
                            // feet, makes the soldier turn to him and pause 15 frames. It never
                            // fires from this branch.
                            if (playerInRect(axSoldiers[i][4] - 30, axSoldiers[i][4] + 60, axSoldiers[i][5] - 30, axSoldiers[i][5])) {
                                axSoldiers[i][8] = 15;
                                axSoldiers[i][1] = 4;
                                if (Hero.posX >= axSoldiers[i][4]) {
                                    axSoldiers[i][6] = 0;
                                    continue;
                                }
                                axSoldiers[i][6] = 2;
                                continue;
                            }
                            if (axSoldiers[i][8] > 0) {
                                axSoldiers[i][8]--;
                                continue;
                            }
                            // randomRange(12) gives 1 to 12. A 6 loads a volley size of 1 to 4
                            // into [9] and pauses, a 2 or 3 starts a volley, and anything else
                            // waits 50 frames before the next roll.
                            int roll = randomRange(12);
                            if (roll == 6) {
                                axSoldiers[i][9] = randomRange(4);
                                axSoldiers[i][1] = 4;
                                axSoldiers[i][8] = 4;
                                continue;
                            }
                            if (roll != 2 && roll != 3) {
                                axSoldiers[i][8] = 50;
                                continue;
                            }
                            axSoldiers[i][1] = 2;
                            continue;
                        }
                        case 1:
                            // Counter-strike after being hurt: the shot leaves at frame 2, and the
                            // soldier returns to watching at frame 3 with a 50-frame wait.
                            axSoldiers[i][2]++;
                            if (axSoldiers[i][2] >= 2) {
                                if (axSoldiers[i][2] == 2) {
                                    spawnProjectile(7, axSoldiers[i][6], axSoldiers[i][6] == 0 ? axSoldiers[i][4] + 23 : axSoldiers[i][4] + 10,
                                            axSoldiers[i][5] - 7, 1, levelNumber);
                                    continue;
                                }
                                axSoldiers[i][2] = 0;
                                axSoldiers[i][1] = 0;
                                axSoldiers[i][8] = 50;
                            }
                            continue;
                        // Each shot decrements [9], and a count still above 0 restarts the frames
                        // after a 4-frame gap. Example: [9] = 3 gives three shots, while [9] = 0
                        // still fires once and leaves -1.
                        case 2:
                            if (axSoldiers[i][8] > 0) {
                                axSoldiers[i][8]--;
                                continue;
                            }
                            axSoldiers[i][2]++;
                            if (axSoldiers[i][2] >= 2) {
                                if (axSoldiers[i][2] == 2) {
                                    spawnProjectile(7, axSoldiers[i][6], axSoldiers[i][6] == 0 ? axSoldiers[i][4] + 23 : axSoldiers[i][4] + 10,
                                            axSoldiers[i][5] - 7, 1, levelNumber);
                                    axSoldiers[i][9]--;
                                    continue;
                                }
                                if (axSoldiers[i][9] > 0) {
                                    axSoldiers[i][2] = 0;
                                    axSoldiers[i][8] = 4;
                                    continue;
                                }
                                axSoldiers[i][2] = 0;
                                axSoldiers[i][1] = 0;
                                axSoldiers[i][8] = 40;
                            }
                            continue;
                        case 3:
                            // Hurt recovery runs out the 6 frames set by damageEnemy, then leads
                            // into the counter-strike.
                            if (axSoldiers[i][8] > 0) {
                                axSoldiers[i][8]--;
                                continue;
                            }
                            axSoldiers[i][8] = 0;
                            axSoldiers[i][2] = 0;
                            axSoldiers[i][1] = 1;
                            continue;
                        case 4:
                            if (axSoldiers[i][8] > 0) {
                                axSoldiers[i][8]--;
                                continue;
                            }
                            axSoldiers[i][8] = 40;
                            axSoldiers[i][2] = 0;
                            axSoldiers[i][1] = 0;
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    // Respawn wait, then the appear effect drawn at the map object's position. Ax
                    // soldiers always come from map objects, so [3] is a valid object index here.
                    if (axSoldiers[i][8] > 0) {
                        axSoldiers[i][8]--;
                        break;
                    }
                    axSoldiers[i][0] = 3;
                    axSoldiers[i][8] = 0;
                    break;
                case 3:
                    axSoldiers[i][8]++;
                    if (axSoldiers[i][8] >= 5) {
                        axSoldiers[i][0] = 0;
                        spawnAxSoldier(axSoldiers[i][3], objects[axSoldiers[i][3]][2], objects[axSoldiers[i][3]][3]);
                    }
                    break;
                default:
                    break;
            }
        }
        // Flyer behaviours are 0 running along floor, 1 falling and 2 stunned. Each inner case
        // breaks out of the inner switch into the off-screen check below.
        for (short i = 0; i < flyers.length; i++) {
            switch (flyers[i][0]) {
                case 1:
                    switch (flyers[i][1]) {
                        case 0: {
                            if (flyers[i][2] == 0) {
                                flyers[i][2] = 1;
                            } else {
                                flyers[i][2] = 0;
                            }
                            // Floor is searched under the flyer's centre (x + 11) with search mode
                            // 1, so it stands 2 px higher than a soldier on the same floor.
                            int groundY = findGroundY(flyers[i][4] + 11, flyers[i][5] - 5, flyers[i][5] + 10, 1);
                            // Running off a ledge starts a fall with a 6-px shove; on floor the
                            // flyer runs 7 px per frame in its facing.
                            if (groundY == -1) {
                                flyers[i][1] = 1;
                                if (flyers[i][6] == 0) {
                                    flyers[i][4] += 6;
                                    break;
                                }
                                flyers[i][4] -= 6;
                                break;
                            }
                            if (flyers[i][5] != groundY) {
                                flyers[i][5] = groundY;
                            }
                            if (flyers[i][6] == 0) {
                                flyers[i][4] += 7;
                                break;
                            }
                            flyers[i][4] -= 7;
                            break;
                        }
                        case 1: {
                            int groundY = findGroundY(flyers[i][4] + 11, flyers[i][5], flyers[i][5] + 10, 1);
                            if (groundY == -1) {
                                flyers[i][5] += 10;
                                break;
                            }
                            flyers[i][1] = 0;
                            flyers[i][5] = groundY;
                            break;
                        }
                        case 2:
                            if (flyers[i][8] > 0) {
                                flyers[i][8]--;
                                break;
                            }
                            flyers[i][8] = 0;
                            flyers[i][1] = 0;
                            break;
                        default:
                            break;
                    }
                    // A flyer that leaves the screen sideways or drops below the level is freed
                    // and respawned from its map object, which puts it into the delayed entry
                    // state.
                    if (flyers[i][4] <= levelWidth && flyers[i][4] + 22 >= 0 && flyers[i][5] - 17 <= levelHeight) {
                        break;
                    }
                    flyers[i][0] = 0;
                    spawnFlyer(flyers[i][3], objects[flyers[i][3]][2], objects[flyers[i][3]][3]);
                    break;
                case 2:
                    // Entry delay set by spawnFlyer. Afterwards the flyer starts running from the
                    // screen edge it was placed at.
                    if (flyers[i][8] > 0) {
                        flyers[i][8]--;
                        break;
                    }
                    flyers[i][8] = 0;
                    flyers[i][0] = 1;
                    break;
                default:
                    break;
            }
        }
        // Hook phases are 0 wait at top, 1 descend, 2 wait at bottom and 3 climb. The head moves 4
        // px per frame between the object's y and [8], pausing 10 frames at each end.
        for (short i = 0; i < hooks.length; i++) {
            switch (hooks[i][0]) {
                case 1:
                    switch (hooks[i][1]) {
                        case 0:
                        case 2:
                            if (hooks[i][7] > 0) {
                                hooks[i][7]--;
                                continue;
                            }
                            hooks[i][1]++;
                            continue;
                        case 1:
                            // Stopping exactly on [8] keeps the last 4-px step from overshooting
                            // when the distance is not a multiple of 4.
                            if (hooks[i][4] + 4 < hooks[i][8]) {
                                hooks[i][4] += 4;
                                continue;
                            }
                            hooks[i][4] = hooks[i][8];
                            hooks[i][1] = 2;
                            hooks[i][7] = 10;
                            continue;
                        case 3:
                            if (hooks[i][4] - 4 > objects[hooks[i][2]][3]) {
                                hooks[i][4] -= 4;
                                continue;
                            }
                            hooks[i][4] = objects[hooks[i][2]][3];
                            hooks[i][1] = 0;
                            hooks[i][7] = 10;
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    // Destroyed hook: [7] counts up to the delay in [6] (40, set by damageEnemy),
                    // then the five-frame appear effect plays and the hook restarts at the top
                    // with a 10-frame wait.
                    if (hooks[i][7] < hooks[i][6]) {
                        hooks[i][7]++;
                        break;
                    }
                    hooks[i][0] = 3;
                    hooks[i][7] = 0;
                    break;
                case 3:
                    hooks[i][7]++;
                    if (hooks[i][7] >= 5) {
                        hooks[i][7] = 10;
                        hooks[i][0] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        // Gulper behaviours are 0 look, 1 walk, 2 spit, 3 bite, 4 decide and 5 fall. The labelled
        // continue skips a gulper whose hurt freeze [9] is still running.
        gulperLoop:
        for (short i = 0; i < gulpers.length; i++) {
            switch (gulpers[i][0]) {
                case 1:
                    if (gulpers[i][9] > 0) {
                        gulpers[i][9]--;
                        continue gulperLoop;
                    }
                    switch (gulpers[i][1]) {
                        case 0: {
                            boolean seen;
                            // Sight reaches 130 px ahead when facing right, and from 100 px behind
                            // to 40 px ahead when facing left, over the 30 px above the feet.
                            if (gulpers[i][6] == 0) {
                                seen = playerInRect(gulpers[i][4], gulpers[i][4] + 130, gulpers[i][5] - 30, gulpers[i][5]);
                            } else {
                                seen = playerInRect(gulpers[i][4] - 100, gulpers[i][4] + 40, gulpers[i][5] - 30, gulpers[i][5]);
                            }
                            if (seen) {
                                gulpers[i][1] = 4;
                                gulpers[i][8] = 0;
                                continue;
                            }
                            // Unseen, the gulper waits 20 frames, faces the middle of the screen
                            // and starts walking. A missing floor just ahead reverses its facing
                            // before the first step.
                            if (gulpers[i][8] < 20) {
                                gulpers[i][8]++;
                                continue;
                            }
                            if (gulpers[i][4] >= 120) {
                                gulpers[i][6] = 2;
                            } else {
                                gulpers[i][6] = 0;
                            }
                            gulpers[i][8] = 0;
                            gulpers[i][1] = 1;
                            int groundY;
                            if (gulpers[i][6] == 0) {
                                groundY = findGroundY(gulpers[i][4] + 40, gulpers[i][5] - 5, gulpers[i][5] + 5, 1);
                            } else {
                                groundY = findGroundY(gulpers[i][4] - 5, gulpers[i][5] - 5, gulpers[i][5] + 5, 1);
                            }
                            if (groundY == -1) {
                                if (gulpers[i][6] == 0) {
                                    gulpers[i][6] = 2;
                                    continue;
                                }
                                gulpers[i][6] = 0;
                            }
                            continue;
                        }
                        case 1: {
                            if (gulpers[i][2] < 3) {
                                gulpers[i][2]++;
                            } else {
                                gulpers[i][2] = 0;
                            }
                            // The hero within 35 px of the gulper's left edge makes it bite (state
                            // 3), starting at frame 1.
                            boolean seen = playerInRect(gulpers[i][4], gulpers[i][4] + 35, gulpers[i][5] - 30, gulpers[i][5]);
                            if (gulpers[i][8] != 0) {
                                gulpers[i][8] = 0;
                            }
                            if (seen) {
                                gulpers[i][2] = 0;
                                gulpers[i][1] = 3;
                                gulpers[i][2] = 1;
                                continue;
                            }
                            int groundY;
                            if (gulpers[i][6] == 0) {
                                groundY = findGroundY(gulpers[i][4] + 40, gulpers[i][5] - 5, gulpers[i][5] + 5, 1);
                            } else {
                                groundY = findGroundY(gulpers[i][4] - 5, gulpers[i][5] - 5, gulpers[i][5] + 5, 1);
                            }
                            // With no floor 40 px ahead (facing right) or 5 px behind its left
                            // edge (facing left), the gulper turns round and drops into the fall
                            // state, which lands it back in state 0.
                            if (groundY == -1) {
                                if (gulpers[i][6] == 0) {
                                    gulpers[i][6] = 2;
                                } else {
                                    gulpers[i][6] = 0;
                                }
                                gulpers[i][1] = 5;
                                gulpers[i][8] = 0;
                                continue;
                            }
                            if (gulpers[i][5] != groundY) {
                                gulpers[i][5] = groundY;
                            }
                            // A blocked 6-px step or the screen edge pushes the gulper 10 px
                            // further, turns it round and picks behaviour 0 or 1 at random
                            // (randomRange(2) - 1).
                            boolean moved = true;
                            if (gulpers[i][6] == 0) {
                                if (gulpers[i][4] + 30 <= levelWidth) {
                                    int newX = resolveMoveX((short) gulpers[i][6], gulpers[i][4], 6, 36, gulpers[i][5] - 30,
                                            gulpers[i][5] - 3);
                                    if (gulpers[i][4] != newX) {
                                        gulpers[i][4] = newX;
                                    } else {
                                        moved = false;
                                    }
                                } else {
                                    moved = false;
                                }
                                if (!moved) {
                                    gulpers[i][4] += 10;
                                    gulpers[i][1] = randomRange(2) - 1;
                                    gulpers[i][2] = 1;
                                    gulpers[i][6] = 2;
                                }
                                continue;
                            }
                            if (gulpers[i][4] > 0) {
                                int newX = resolveMoveX((short) gulpers[i][6], gulpers[i][4], 6, 36, gulpers[i][5] - 30,
                                        gulpers[i][5] - 3);
                                if (gulpers[i][4] != newX) {
                                    gulpers[i][4] = newX;
                                } else {
                                    moved = false;
                                }
                            } else {
                                moved = false;
                            }
                            if (!moved) {
                                gulpers[i][4] -= 10;
                                gulpers[i][1] = randomRange(2) - 1;
                                gulpers[i][2] = 1;
                                gulpers[i][6] = 0;
                            }
                            continue;
                        }
                        case 2:
                            // Spit: the projectile leaves at count 2 from the mouth, 31 px in when
                            // facing right and 7 px when facing left, and the gulper returns to
                            // deciding after count 3.
                            gulpers[i][8]++;
                            if (gulpers[i][8] == 2) {
                                gulpers[i][2] = 1;
                                spawnProjectile(8, gulpers[i][6], gulpers[i][6] == 0 ? gulpers[i][4] + 31 : gulpers[i][4] + 7,
                                        gulpers[i][5] - 17, 1, levelNumber);
                                continue;
                            }
                            if (gulpers[i][8] > 3) {
                                gulpers[i][2] = 1;
                                gulpers[i][1] = 4;
                                gulpers[i][8] = 0;
                            }
                            continue;
                        case 3:
                            // The bite frame is 55 px wide, against 35 for walking. Facing left,
                            // the sprite is mirrored and anchored at its left edge, so x moves 19
                            // px left for one frame and back afterwards to keep the body in place
                            // while the bite reaches out.
                            gulpers[i][2] = 1;
                            if (gulpers[i][8] == 0) {
                                gulpers[i][8]++;
                                gulpers[i][2] = 1;
                                if (gulpers[i][6] == 2) {
                                    gulpers[i][4] -= 19;
                                }
                                spawnProjectile(9, gulpers[i][6], gulpers[i][6] == 0 ? gulpers[i][4] : gulpers[i][4] + 55, gulpers[i][5], 1,
                                        levelNumber);
                                continue;
                            }
                            if (gulpers[i][6] == 2) {
                                gulpers[i][4] += 19;
                            }
                            gulpers[i][1] = 4;
                            gulpers[i][8] = 0;
                            continue;
                        case 4:
                            // Decide: after 5 frames the gulper faces the hero. Within 30 px it
                            // bites; otherwise it walks, with a one-in-four chance to spit instead
                            // when the hero is at least 80 px away.
                            if (gulpers[i][8] < 5) {
                                gulpers[i][8]++;
                                continue;
                            }
                            gulpers[i][8] = 0;
                            gulpers[i][2] = 0;
                            if (Hero.posX >= gulpers[i][4]) {
                                gulpers[i][6] = 0;
                                if (Hero.posX <= 30 + gulpers[i][4]) {
                                    gulpers[i][1] = 3;
                                    continue;
                                }
                                gulpers[i][1] = 1;
                                if (randomRange(4) == 1 && Hero.posX >= gulpers[i][4] + 80) {
                                    gulpers[i][1] = 2;
                                }
                                continue;
                            }
                            gulpers[i][6] = 2;
                            if (gulpers[i][4] <= Hero.posX + 30) {
                                gulpers[i][1] = 3;
                                continue;
                            }
                            gulpers[i][1] = 1;
                            if (randomRange(4) == 1 && Hero.posX <= gulpers[i][4] - 80) {
                                gulpers[i][1] = 2;
                            }
                            continue;
                        case 5: {
                            // The gulper falls 10 px per frame. 35 px below the level bottom it
                            // dies, and it respawns after 101 to 200 frames if it came from a map
                            // object.
                            int groundY = findGroundY(gulpers[i][4] + 17, gulpers[i][5], gulpers[i][5] + 10, 1);
                            if (groundY == -1) {
                                gulpers[i][5] += 10;
                            } else {
                                gulpers[i][5] = groundY;
                                gulpers[i][1] = 0;
                                gulpers[i][8] = 0;
                            }
                            if (gulpers[i][5] - 35 >= levelHeight) {
                                gulpers[i][0] = 0;
                                if (gulpers[i][3] >= 0) {
                                    gulpers[i][0] = 2;
                                }
                                gulpers[i][8] = 100 + randomRange(100);
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                case 2:
                    // Same respawn path as soldiers: wait, move to the map object, five-frame
                    // appear effect, then either a fresh gulper from spawnGulper or, for spawned
                    // ones, straight back to active.
                    if (gulpers[i][8] > 0) {
                        gulpers[i][8]--;
                        break;
                    }
                    gulpers[i][0] = 3;
                    gulpers[i][8] = 0;
                    gulpers[i][4] = objects[gulpers[i][3]][2];
                    gulpers[i][5] = objects[gulpers[i][3]][3];
                    break;
                case 3:
                    gulpers[i][8]++;
                    if (gulpers[i][8] >= 5) {
                        gulpers[i][0] = 0;
                        if (gulpers[i][3] == -1) {
                            gulpers[i][0] = 1;
                            break;
                        }
                        spawnGulper(gulpers[i][3], objects[gulpers[i][3]][2], objects[gulpers[i][3]][3], 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // The mouse dies here rather than in damageEnemy. At 0 hit points it bursts into sparks
        // and drops four pickups 10 px apart with kinds 0 to 7, and its sheet is released.
        if (miceState[0] > 0) {
            if (miceState[6] <= 0) {
                miceState[0] = 0;
                spawnSparks(miceState[3] + 20, miceState[4] - 10, 10, 10, 5);
                for (short i = 0; i < 4; i++) {
                    spawnPickup(-1, miceState[3] - 20 + i * 10, miceState[4] - 16, randomRange(8) - 1);
                }
                miceSheet = null;
            } else {
                switch (miceState[0]) {
                    case 1:
                        switch (miceState[8]) {
                            case 0: {
                                // Running: frames alternate and the mouse moves 10 px per frame on
                                // floor. Running off a ledge shoves it 20 px and starts a fall.
                                if (miceState[2] == 0) {
                                    miceState[2] = 1;
                                } else {
                                    miceState[2] = 0;
                                }
                                int groundY = findGroundY(miceState[3] + 20, miceState[4] - 5, miceState[4] + 10, 0);
                                if (groundY == -1) {
                                    miceState[8] = 1;
                                    if (miceState[5] == 0) {
                                        miceState[3] += 20;
                                        break;
                                    }
                                    miceState[3] -= 20;
                                    break;
                                }
                                if (miceState[4] != groundY) {
                                    miceState[4] = groundY;
                                }
                                if (miceState[5] == 0) {
                                    miceState[3] += 10;
                                    break;
                                }
                                miceState[3] -= 10;
                                break;
                            }
                            case 1: {
                                int groundY = findGroundY(miceState[3] + 20, miceState[4], miceState[4] + 10, 0);
                                if (groundY == -1) {
                                    miceState[4] += 10;
                                    break;
                                }
                                miceState[8] = 0;
                                miceState[4] = groundY;
                                break;
                            }
                            case 2:
                                // Stun of 2 frames, set by each hit in damageEnemy.
                                if (miceState[7] > 0) {
                                    miceState[7]--;
                                    break;
                                }
                                miceState[7] = 0;
                                miceState[8] = 0;
                                break;
                            default:
                                break;
                        }
                        // A mouse that runs off screen is removed for good, with no drops, and
                        // objectDone keeps it from returning on this level.
                        if (miceState[3] <= levelWidth && miceState[3] + 40 >= 0 && miceState[4] - 22 <= levelHeight) {
                            break;
                        }
                        miceSheet = null;
                        miceState[0] = 0;
                        break;
                    case 2:
                        // Entry delay of 100 frames from spawnObjects. The sheet is loaded only at
                        // this point, so it occupies memory only while the mouse is on screen.
                        if (miceState[7] > 0) {
                            miceState[7]--;
                            break;
                        }
                        miceState[7] = 0;
                        miceState[8] = 0;
                        miceState[0] = 1;
                        try {
                            miceSheet = Image.createImage("/mice.png");
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (miceSheet != null) {
            miceSheet = null;
        }
        // Recomputed only when the star coins (stats[4]) change. For 1234, [0] to [3] are 1, 2, 3
        // and 4.
        if (coinValue != Hero.stats[4]) {
            coinValue = Hero.stats[4];
            coinDigits[0] = (short) (coinValue / 1000);
            coinDigits[1] = (short) ((coinValue - coinDigits[0] * 1000) / 100);
            coinDigits[2] = (short) ((coinValue - coinDigits[0] * 1000 - coinDigits[1] * 100) / 10);
            coinDigits[3] = (short) (coinValue % 10);
        }
        // The message bar counts down once per frame; drawHud reads the value to animate, show and
        // hide the bar.
        if (messageTimer > 0) {
            messageTimer--;
        }
        updateSmokes();
        // The bar closes as soon as its enemy slot stops being active (dead, respawning or
        // reused), or when the boss has no hit points left.
        if (targetBar[0] == 1) {
            switch (targetBar[1]) {
                case 0:
                    if (soldiers[targetBar[2]][0] != 1) {
                        targetBar[0] = 0;
                    }
                    break;
                case 1:
                    if (axSoldiers[targetBar[2]][0] != 1) {
                        targetBar[0] = 0;
                    }
                    break;
                case 2:
                    if (flyers[targetBar[2]][0] != 1) {
                        targetBar[0] = 0;
                    }
                    break;
                case 3:
                    if (hooks[targetBar[2]][0] != 1) {
                        targetBar[0] = 0;
                    }
                    break;
                case 4:
                    if (gulpers[targetBar[2]][0] != 1) {
                        targetBar[0] = 0;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    if (bossState[7] <= 0) {
                        targetBar[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // After a boss dies, mode 2 counts down [8] (30 frames) and then settles on mode 3. Level
        // 7 enters mode 2 directly from spawnObjects.
        switch (bossMode) {
            case 1:
                updateBoss();
                return;
            case 2:
                if (bossState[8] > 0) {
                    bossState[8]--;
                    return;
                }
                bossMode = 3;
                return;
            case 4:
                // enemy waves: [1] waves left, [2] enemies per wave, [4] spawned in wave, [5] delay
                if (bossState[1] >= 0) {
                    // [0] selects soldiers (0) or gulpers (1), and [3] selects the side: soldiers
                    // appear at x 210 when [3] is 0 and at -10 otherwise, gulpers the other way
                    // round. One enemy comes every 18 frames, and a finished wave waits 55 frames
                    // and swaps sides. For level 3, [1] = 6 and [2] = 5 give seven waves of five,
                    // because the loop runs until [1] drops below 0.
                    if (bossState[5] == 0) {
                        if (bossState[0] == 0) {
                            if (bossState[3] == 0) {
                                spawnSoldier(-1, 210, 50, 1);
                            } else {
                                spawnSoldier(-1, -10, 50, 1);
                            }
                        } else if (bossState[3] == 0) {
                            spawnGulper(-1, -10, 50, 1);
                        } else {
                            spawnGulper(-1, 210, 50, 1);
                        }
                        bossState[4]++;
                        if (bossState[4] >= bossState[2]) {
                            bossState[1]--;
                            bossState[4] = 0;
                            bossState[5] = 55;
                            if (bossState[3] == 0) {
                                bossState[3] = 2;
                                return;
                            }
                            bossState[3] = 0;
                            return;
                        }
                        bossState[5] = 18;
                        return;
                    }
                    bossState[5]--;
                    return;
                }
                // Once every wave is spawned, mode 5 leaves the ending to damageEnemy, which ends
                // the fight when no spawned enemy remains.
                if (bossMode == 4) {
                    bossMode = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads data tables 3, 4 and 5 through the canvas. Update, drawing and spawning all read
     * objectRects, projectileDefs and moveTable, so this must run before the first level starts.
     */
    final void loadTables(GameCanvas canvas) {
        objectRects = canvas.loadTable(3);
        projectileDefs = canvas.loadTable(4);
        moveTable = canvas.loadTable(5);
    }

    /**
     * update rebuilds coinDigits whenever coinValue differs from Hero.stats[4]. This copies
     * stats[0] instead, so the digits are recomputed on the next update unless those two stats
     * happen to be equal.
     */
    final void syncCoinValue() {
        coinValue = Hero.stats[0];
    }

    /**
     * nextInt() >>> 1 clears the sign bit, so the remainder is 0 to n - 1 and the result is 1 to
     * n; n must be positive. Callers write randomRange(n) - 1 to get 0 to n - 1, for example
     * randomRange(100) - 1 for 0 to 99.
     */
    private int randomRange(int n) {
        return (random.nextInt() >>> 1) % n + 1;
    }

    /**
     * Loads images used on every level. All loads share one try block, so a failing file leaves
     * that image and every image after it null, and the error is only printed.
     */
    final void loadCoreImages() {
        try {
            // Only slot 0 is loaded here; drawLevel uses it for the hurt pose and the hook anchor.
            // Slots 1 and 2 are level-specific and set by loadLevel.
            soldierImages = new Image[3];
            soldierImages[0] = Image.createImage("/soldier.png");
            objectImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                objectImages[i] = Image.createImage(new StringBuffer()
                        .append("/file")
                        .append(String.valueOf(i))
                        .append(".png")
                        .toString());
            }
            hudSheet = Image.createImage("/eat.png");
            missileSheet = Image.createImage("/missile.png");
            cloudImage = Image.createImage("/cloud.png");
            ladderImage = Image.createImage("/ladder.png");
        } catch (Exception ex) {
            System.out.println(new StringBuffer()
                    .append("initerror: ")
                    .append(ex.toString())
                    .toString());
            ex.printStackTrace();
        }
    }

    /**
     * Loads the sheets for appear effects, ax soldiers, the HP box, head icons and the power-up
     * panel. As in loadCoreImages, one failure stops the remaining loads.
     */
    final void loadExtraImages() {
        try {
            effectSheet = Image.createImage("/effect1.png");
            axSoldierSheet = Image.createImage("/axsoldier.png");
            boxImage = Image.createImage("/box.png");
            headSheet = Image.createImage("/head.png");
            powerSheet = Image.createImage("/power.png");
        } catch (Exception ex) {
            System.out.println(new StringBuffer()
                    .append("initerror: ")
                    .append(ex.toString())
                    .toString());
            ex.printStackTrace();
        }
    }

    /**
     * Reads the header of /<level>.map, sets the hero's start, loads the level's soldier sheets
     * and builds the starting screen. Boss data, the save effect sheet and effectState are reset
     * first, so nothing carries over from the previous level.
     */
    final void loadLevel(int level) {
        levelNumber = (short) level;
        bossMode = 0;
        bossImages = null;
        missile2Sheet = null;
        bossState = null;
        effectState = 0;
        bossPhase = 0;
        // Door sheets are not used on level 1. The cloud image may have been freed by a boss
        // screen of the previous level, so it is reloaded when missing.
        if (doorSheet == null && level > 1) {
            try {
                doorSheet = Image.createImage("/door.png");
            } catch (Exception e) {
            }
        }
        if (cloudImage == null) {
            try {
                cloudImage = Image.createImage("/cloud.png");
            } catch (Exception e) {
            }
        }
        try {
            InputStream in;
            in = getClass().getResourceAsStream(new StringBuffer()
                    .append("/")
                    .append(String.valueOf(level))
                    .append(".map")
                    .toString());
            System.gc();
            objects = null;
            mapTable = null;
            // Header layout: columns, rows, width, height and start map as single bytes; hero x
            // and y as little-endian 16-bit values; the objectDone count; the boss map; then four
            // bytes per map.
            mapColumns = (short) (in.read() & 0xFF);
            mapRows = (short) (in.read() & 0xFF);
            levelWidth = (short) (in.read() & 0xFF);
            levelHeight = (short) (in.read() & 0xFF);
            mapHeader = new int[3];
            mapHeader[0] = in.read() & 0xFF;
            currentMap = (short) mapHeader[0];
            mapHeader[1] = in.read() & 0xFF;
            mapHeader[1] += (in.read() & 0xFF) << 8;
            mapHeader[2] = in.read() & 0xFF;
            mapHeader[2] += (in.read() & 0xFF) << 8;
            // Values above 50000 stand for negatives in 16-bit two's complement. For example,
            // 65520 becomes -16, which lets the hero start left of the screen edge.
            if (mapHeader[1] > 50000) {
                mapHeader[1] -= 65536;
            }
            if (mapHeader[2] > 50000) {
                mapHeader[2] -= 65536;
            }
            Hero.posX = mapHeader[1];
            Hero.posY = mapHeader[2];
            // One flag per recorded object across the whole level, indexed by objects[i][6] on
            // every screen.
            objectDone = new short[in.read() & 0xFF];
            bossMap = (short) (in.read() & 0xFF);
            short totalMaps = (short) (mapColumns * mapRows);
            mapTable = new int[totalMaps][2];
            for (int i = 0; i < totalMaps; i++) {
                mapTable[i][0] = in.read() & 0xFF;
                mapTable[i][0] += (in.read() & 0xFF) << 8;
                mapTable[i][1] = in.read() & 0xFF;
                mapTable[i][1] += (in.read() & 0xFF) << 8;
            }
            in.close();
            soldierImages[0x01] = null;
            soldierImages[0x02] = null;
            // (level + 1) >> 1 pairs the levels: 1 and 2 use /soldier11.png and /soldier12.png, 3
            // and 4 use /soldier21.png and /soldier22.png, and so on.
            if (level == 1) {
                soldierImages[0x01] = Image.createImage("/soldier11.png");
                soldierImages[0x02] = Image.createImage("/soldier12.png");
            } else {
                soldierImages[0x01] = Image.createImage(new StringBuffer()
                        .append("/soldier")
                        .append(String.valueOf(level + 1 >> 1))
                        .append("1.png")
                        .toString());
                soldierImages[0x02] = Image.createImage(new StringBuffer()
                        .append("/soldier")
                        .append(String.valueOf(level + 1 >> 1))
                        .append("2.png")
                        .toString());
            }
            // loadObjects needs mapTable and currentMap, and spawnObjects needs objectDone sized,
            // so these calls must come after the header is read.
            loadObjects();
            spawnObjects();
        } catch (Exception e) {
            (e).printStackTrace();
        }
        System.gc();
        // The time allowance stats[16] starts at 200 on levels 1 and 2 and at 100 afterwards.
        // drawHud draws it at one pixel per unit.
        if (level > 0x02) {
            Hero.stats[16] = 100;
        } else {
            Hero.stats[16] = 200;
        }
    }

    /**
     * Drops the slot tables and boss data so they can be collected between levels. loadObjects
     * must run again before update or any drawing touches the tables.
     */
    final void releaseLevel() {
        soldiers = null;
        projectiles = null;
        miceState = null;
        pickups = null;
        particles = null;
        axSoldiers = null;
        flyers = null;
        smokes = null;
        hooks = null;
        gulpers = null;
        targetBar = null;
        savePoint = null;
        bossImages = null;
        missile2Sheet = null;
        bossState = null;
        bossImages = null;
        missile2Sheet = null;
        bossState = null;
        System.gc();
    }

    /**
     * Replaces every slot table with a fresh empty one, which clears all enemies, shots, pickups
     * and effects on each screen change, and then reads the current map's object records. It must
     * follow loadLevel's header read, because mapTable and currentMap select the records, and it
     * must precede spawnObjects.
     */
    private void loadObjects() {
        soldiers = null;
        projectiles = null;
        miceState = null;
        pickups = null;
        particles = null;
        axSoldiers = null;
        flyers = null;
        smokes = null;
        hooks = null;
        gulpers = null;
        targetBar = null;
        savePoint = null;
        // Slot counts: 8 soldiers, 20 projectiles, 10 pickups, 5 particles (matching
        // particleCoords), 4 ax soldiers, 7 flyers, 6 smoke vents, 6 hooks and 5 gulpers. Spawns
        // beyond a table's count are dropped.
        soldiers = new int[8][10];
        projectiles = new int[20][10];
        pickups = new int[10][8];
        particles = new int[5][6];
        axSoldiers = new int[4][10];
        miceState = new int[9];
        flyers = new int[7][10];
        smokes = new int[6][8];
        hooks = new int[6][10];
        gulpers = new int[5][10];
        targetBar = new int[5];
        savePoint = new int[4];
        objects = null;
        missile2Sheet = null;
        System.gc();
        try {
            InputStream in;
            in = getClass().getResourceAsStream(new StringBuffer()
                    .append("/")
                    .append(String.valueOf(levelNumber))
                    .append(".map")
                    .toString());
            System.gc();
            // The stream is reopened, so the offset from mapTable counts from the start of the
            // file, header included.
            in.skip(mapTable[currentMap][0]);
            int objectCount = mapTable[currentMap][1];
            int i = 0;
            // Each record is 10 bytes: two unused bytes, type, x and y as little-endian 16-bit
            // values, parameter, layer and objectDone index.
            byte[] objectData = new byte[objectCount * 10];
            in.read(objectData);
            in.close();
            objects = new int[objectCount][7];
            int offset = 0;
            while (i < objectCount) {
                // Every object starts active; later code converts or hides objects by changing
                // their type or relying on objectDone.
                objects[i][0] = 1;
                offset += 2;
                objects[i][1] = objectData[offset++] & 0xFF;
                objects[i][2] = objectData[offset++] & 0xFF;
                objects[i][2] += (objectData[offset++] & 0xFF) << 8;
                if (objects[i][2] > 50000) {
                    objects[i][2] -= 65536;
                }
                objects[i][3] = objectData[offset++] & 0xFF;
                objects[i][3] += (objectData[offset++] & 0xFF) << 8;
                if (objects[i][3] > 50000) {
                    objects[i][3] -= 65536;
                }
                objects[i][4] = objectData[offset++] & 0xFF;
                objects[i][5] = objectData[offset++] & 0xFF;
                objects[i][6] = objectData[offset++] & 0xFF;
                i++;
            }
        } catch (Exception e) {
            (e).printStackTrace();
        }
        System.gc();
    }

    /**
     * Creates the live entities described by the current screen's objects and returns true if the
     * screen has a door (type 9 or 10), whose position is left in spawnX and spawnY. On the boss
     * map it also sets up the boss or wave fight. It relies on objectDone already holding the
     * saved flags, which is why loadGame restores them first.
     */
    private boolean spawnObjects() {
        boolean haveSpawn;
        haveSpawn = false;
        for (short index = 0; index < objects.length; index++) {
            switch (objects[index][1]) {
                case 0x04:
                    if (objects[index][4] > 0) {
                        savePoint[0] = 1;
                        savePoint[1] = objects[index][2];
                        savePoint[2] = objects[index][3];
                        savePoint[3] = 0;
                    }
                    break;
                case 0x06:
                    // A pickup not yet collected is placed. An opened chest (13) becomes an empty
                    // chest (15), so it still shows but gives nothing.
                    if (objectDone[objects[index][6]] == 0) {
                        spawnPickup(index, objects[index][2], objects[index][3], -1);
                        break;
                    }
                    if (objects[index][4] == 13) {
                        objects[index][4] = 15;
                        spawnPickup(index, objects[index][2], objects[index][3], -1);
                    }
                    break;
                case 0x07:
                    // The enemy parameter selects 0 soldier, 1 ax soldier, 2 gulper, 5 flyer or 7
                    // mouse.
                    switch (objects[index][4]) {
                        case 0:
                            spawnSoldier(index, objects[index][2], objects[index][3], 0x00);
                            break;
                        case 2:
                            spawnGulper(index, objects[index][2], objects[index][3], 0x00);
                            break;
                        case 5:
                            spawnFlyer(index, objects[index][2], objects[index][3]);
                            break;
                        case 7:
                            // The mouse appears once per level. It enters from the right
                            // (levelWidth - 35, facing left) when its object is at x 120 or more,
                            // otherwise from x -35, with 400 hit points after a 100-frame delay.
                            if (objectDone[objects[index][6]] == 0) {
                                objectDone[objects[index][6]] = 1;
                                miceState[0] = 2;
                                miceState[1] = index;
                                miceState[2] = 0;
                                miceState[4] = objects[index][3];
                                if (objects[index][2] >= 120) {
                                    miceState[5] = 2;
                                    miceState[3] = levelWidth - 35;
                                } else {
                                    miceState[5] = 0;
                                    miceState[3] = -35;
                                }
                                miceState[6] = 400;
                                miceState[7] = 100;
                                miceState[8] = 0;
                            }
                            break;
                        case 1:
                            spawnAxSoldier(index, objects[index][2], objects[index][3]);
                            break;
                    }
                    break;
                case 0x08:
                    // Smoke vents take the first free slot. The object's parameter is the start
                    // delay, and each puff is followed by a 40-frame wait.
                    for (short j = 0; j < smokes.length; j++) {
                        if (smokes[j][0] == 0) {
                            smokes[j][0] = 2;
                            smokes[j][1] = 0;
                            smokes[j][2] = 0;
                            smokes[j][3] = objects[index][2];
                            smokes[j][4] = objects[index][3];
                            smokes[j][5] = objects[index][4];
                            smokes[j][6] = 40;
                            smokes[j][7] = smokes[j][6];
                            break;
                        }
                    }
                    break;
                case 0x09:
                    haveSpawn = true;
                    spawnX = objects[index][2];
                    spawnY = objects[index][3];
                    // A locked door already unlocked on an earlier visit is turned into an open
                    // door (type 10).
                    if (objectDone[objects[index][6]] == 1) {
                        objects[index][1] = 10;
                    }
                    break;
                case 0x0A:
                    haveSpawn = true;
                    spawnX = objects[index][2];
                    spawnY = objects[index][3];
                    break;
                case 0x0C:
                    spawnHook(index);
                    break;
                case 0x0D:
                    // The hint text is message 21 + parameter. A timer of 34 keeps the bar closed
                    // for 14 frames before the usual opening at 20, so the hint appears 14 frames
                    // after the screen loads.
                    showMessage(21 + objects[index][4]);
                    messageTimer = 34;
                    break;
            }
        }
        // bossPhase 1 is set on the boss map of every level, but a fight is set up only from level
        // 2 onward.
        if (bossMap == currentMap) {
            try {
                bossPhase = 1;
                if (levelNumber > 1) {
                    switch (levelNumber) {
                        // Images not used on each boss screen are released before the boss sheets
                        // are loaded.
                        case 0x02:
                            doorSheet = null;
                            gulpSheet = null;
                            cloudImage = null;
                            axSoldierSheet = null;
                            break;
                        case 0x04:
                            doorSheet = null;
                            gulpSheet = null;
                            axSoldierSheet = null;
                            break;
                        case 0x06:
                            doorSheet = null;
                            axSoldierSheet = null;
                            break;
                        case 0x08:
                            doorSheet = null;
                            cloudImage = null;
                            axSoldierSheet = null;
                            break;
                    }
                    // Even levels load a melee boss (mode 1) with three sheets; odd levels fight
                    // enemy waves (mode 4).
                    if (levelNumber % 2 == 0) {
                        bossImages = new Image[3];
                        bossState = new int[16];
                        bossMode = 1;
                        for (short i = 0; i < 3; i++) {
                            bossImages[i] = Image.createImage(new StringBuffer()
                                    .append("/boss")
                                    .append(String.valueOf(levelNumber))
                                    .append(String.valueOf(i))
                                    .append(".png")
                                    .toString());
                        }
                    } else {
                        bossMode = 4;
                    }
                    // Level 7 has no fight: mode 2 ends the phase after 30 frames. Level 5 sends
                    // gulper waves and level 3 soldier waves, seven waves of five each. Levels 2,
                    // 4, 6 and 8 set boss types 0 to 3 with their frame widths and height, and
                    // types 1 and 3 also load /missile2.png for their shots.
                    switch (levelNumber) {
                        case 0x07:
                            bossMode = 2;
                            bossState = new int[9];
                            bossState[8] = 30;
                            break;
                        case 0x05:
                            bossMode = 4;
                            bossState = new int[9];
                            bossState[0] = 1;
                            bossState[1] = 6;
                            bossState[2] = 5;
                            break;
                        case 0x03:
                            bossState = new int[9];
                            bossState[1] = 6;
                            bossState[2] = 5;
                            break;
                        case 0x02:
                            initBoss(0, 38, 44, 44, 49);
                            break;
                        case 0x04:
                            initBoss(1, 75, 75, 58, 55);
                            missile2Sheet = Image.createImage("/missile2.png");
                            break;
                        case 0x06:
                            initBoss(2, 40, 46, 30, 42);
                            break;
                        case 0x08:
                            initBoss(3, 37, 41, 35, 36);
                            missile2Sheet = Image.createImage("/missile2.png");
                            break;
                    }
                }
            } catch (Exception e) {
            }
        }
        return haveSpawn;
    }

    /**
     * Advances the melee boss once per frame. [14] counts down to a forced new choice (action 3),
     * and [15] counts down to the end of the hurt blink. Modes 2, 3 and 4 form a teleport: vanish
     * effect, a 20-frame absence with x moved to the hero, reappear effect, then an attack.
     */
    private void updateBoss() {
        if (bossState[15] > 0) {
            bossState[15]--;
        }
        if (bossState[14] > 0) {
            bossState[14]--;
        }
        if (bossState[14] == 0) {
            bossState[1] = 3;
        }
        switch (bossState[0]) {
            case 0x02:
                // Vanish: after five effect frames the boss hides for 20 frames and its x jumps to
                // the hero's x.
                bossState[8]++;
                if (bossState[8] >= 5) {
                    bossState[8] = 20;
                    bossState[0] = 3;
                    bossState[5] = Hero.posX;
                }
                break;
            case 0x03:
                if (bossState[8] > 0) {
                    bossState[8]--;
                } else {
                    bossState[0] = 4;
                }
                break;
            case 0x04:
                bossState[8]++;
                if (bossState[8] >= 5) {
                    bossState[8] = 0;
                    bossState[0] = 1;
                    bossState[1] = 4;
                }
                break;
            case 0x01:
                // Actions are 0 idle, 1 walk, 3 choose attack, 4 first attack, 5 second attack and
                // 6 summon.
                switch (bossState[1]) {
                    case 0:
                        if (bossState[8] == 0) {
                            // randomRange(10) decides: 1 or 2 walks on, 3 turns round and walks, 4
                            // to 7 chooses an attack, and 8 to 10 idles another 10 frames.
                            int rand = randomRange(10);
                            if (rand < 4 || rand > 7) {
                                if (rand > 7) {
                                    bossState[8] = 10;
                                } else if (rand <= 2) {
                                    bossState[1] = 1;
                                } else {
                                    bossState[1] = 1;
                                    if (bossState[4] == 0) {
                                        bossState[4] = 2;
                                    } else {
                                        bossState[4] = 0;
                                    }
                                }
                            } else {
                                bossState[1] = 3;
                            }
                        } else {
                            bossState[8]--;
                        }
                        break;
                    case 1:
                        // Walking moves 6 px per frame and stops at a screen edge, judged from the
                        // middle of the walk frame (x + [9] / 2), with a 10-frame pause and
                        // reversed facing.
                        if (bossState[2] < 3) {
                            bossState[2]++;
                        } else {
                            bossState[2] = 0;
                        }
                        if (bossState[4] == 0) {
                            if (bossState[5] + (bossState[9] >> 1) + 6 >= levelWidth) {
                                bossState[4] = 2;
                                bossState[1] = 0;
                                bossState[8] = 10;
                            } else {
                                bossState[5] += 6;
                            }
                        } else if (bossState[5] + (bossState[9] >> 1) - 6 <= 0) {
                            bossState[4] = 0;
                            bossState[1] = 0;
                            bossState[8] = 10;
                        } else {
                            bossState[5] -= 6;
                        }
                        // Walking ends once [14] is 8 or less. Attack choices set [14] to 8 when
                        // they pick a walk, so such a walk lasts a single step before the next
                        // choice.
                        if (bossState[14] <= 8) {
                            bossState[1] = 3;
                        }
                        break;
                    case 3:
                        // The boss faces the hero and arms the next forced choice 61 to 100 frames
                        // ahead. Beyond 40 px a random roll per boss type picks the move, from 20
                        // to 40 px the type decides, and closer than 20 px the boss always uses
                        // its first attack.
                        if (bossState[5] < Hero.posX) {
                            bossState[4] = 0;
                        } else {
                            bossState[4] = 2;
                        }
                        int distance = Math.abs(Hero.posX - bossState[5]);
                        bossState[2] = 0;
                        bossState[8] = 0;
                        bossState[14] = 60 + randomRange(40);
                        if (distance > 40) {
                            switch (randomRange(3)) {
                                default:
                                    break;
                                case 1:
                                    if (bossState[3] == 0) {
                                        bossState[1] = 5;
                                        // Frames of different widths are drawn from their left
                                        // edge, so x shifts by the width difference on entry and
                                        // back on exit. The first attack shifts only when facing
                                        // left; the second attack and the summon shift always. For
                                        // type 0, walk 38 and attack 44 move x 6 px left.
                                        bossState[5] -= bossState[11] - bossState[9];
                                    } else if (bossState[3] == 2) {
                                        // Boss type 2 teleports (mode 2) instead of attacking when
                                        // the hero is far away.
                                        bossState[0] = 2;
                                        bossState[4] = 0;
                                        bossState[14] = 20;
                                    } else {
                                        bossState[1] = 1;
                                        bossState[14] = 8;
                                    }
                                    break;
                                case 2:
                                    if (bossState[3] == 0) {
                                        bossState[1] = 1;
                                        bossState[14] = 8;
                                    } else {
                                        bossState[1] = 6;
                                        bossState[8] = 3;
                                        bossState[5] -= bossState[11] - bossState[9];
                                    }
                                    break;
                                case 3:
                                    bossState[1] = 1;
                                    bossState[14] = 8;
                                    break;
                            }
                        } else if (distance <= 40 && distance >= 20) {
                            switch (bossState[3]) {
                                default:
                                    bossState[1] = 1;
                                    bossState[14] = 8;
                                    break;
                                case 3:
                                    bossState[1] = 5;
                                    bossState[5] -= bossState[11] - bossState[9];
                                    break;
                                case 1:
                                    bossState[1] = 4;
                                    if (bossState[4] == 2) {
                                        bossState[5] -= bossState[10] - bossState[9];
                                    }
                                    break;
                            }
                        } else {
                            bossState[1] = 4;
                            if (bossState[4] == 2) {
                                bossState[5] -= bossState[10] - bossState[9];
                            }
                        }
                        break;
                    case 4:
                        // First attack: the shot leaves on frame 2. Type 1 fires two def-11
                        // projectiles, one on each side of its body; the other types fire one
                        // projectile from the front.
                        if (bossState[2] < 2) {
                            bossState[2]++;
                            if (bossState[2] == 2) {
                                switch (bossState[3]) {
                                    case 0:
                                        spawnProjectile(10, bossState[4], bossState[4] == 0 ? bossState[5] + 14 : bossState[5] + 30, bossState[6] - 23, 1, 0);
                                        break;
                                    case 2:
                                        spawnProjectile(12, bossState[4], bossState[4] == 0 ? bossState[5] + 46 : bossState[5], bossState[6] - 17, 1, 0);
                                        break;
                                    case 3:
                                        spawnProjectile(13, bossState[4], bossState[4] == 0 ? bossState[5] + 46 : bossState[5], bossState[6] - 17, 1, 0);
                                        break;
                                    case 1:
                                        spawnProjectile(11, bossState[4], bossState[4] == 0 ? bossState[5] - 10 : bossState[5] + 37, bossState[6], 1, 0);
                                        spawnProjectile(11, bossState[4], bossState[4] == 0 ? bossState[5] + 37 : bossState[5] + 85, bossState[6], 1, 0);
                                        break;
                                }
                            }
                        } else {
                            bossState[2] = 0;
                            bossState[1] = 0;
                            bossState[8] = 10;
                            if (bossState[4] == 2) {
                                bossState[5] += bossState[10] - bossState[9];
                            }
                        }
                        break;
                    case 5:
                        // The second attack fires on its first frame and ends on the next,
                        // followed by a 10-frame idle.
                        if (bossState[2] <= 0) {
                            bossState[2]++;
                            if (bossState[3] == 0) {
                                spawnProjectile(14, bossState[4], bossState[4] == 0 ? bossState[5] + 23 : bossState[5] + 18, bossState[6] - 23, 1, 0);
                            } else {
                                spawnProjectile(11, bossState[4], bossState[4] == 0 ? bossState[5] - 40 : bossState[5] + 18, bossState[6], 1, 0);
                                spawnProjectile(11, bossState[4], bossState[4] == 0 ? bossState[5] + 18 : bossState[5] + 76, bossState[6], 1, 0);
                            }
                        } else {
                            bossState[2] = 0;
                            bossState[1] = 0;
                            bossState[8] = 10;
                            bossState[5] += bossState[11] - bossState[9];
                        }
                        break;
                    case 6:
                        // Summon: [8] starts at 3, and each frame places one enemy at x - 20 + [8]
                        // * 20 after the decrement, so three enemies appear at x + 20, x and x -
                        // 20, each with the appear effect. Type 3 mixes soldiers and gulpers at
                        // random.
                        if (bossState[8] > 0) {
                            bossState[8]--;
                            switch (bossState[3]) {
                                default:
                                    break;
                                case 1:
                                    spawnSoldier(-1, bossState[5] - 20 + bossState[8] * 20, bossState[6], 2);
                                    break;
                                case 2:
                                    spawnGulper(-1, bossState[5] - 20 + bossState[8] * 20, bossState[6], 2);
                                    break;
                                case 3:
                                    if (randomRange(2) == 1) {
                                        spawnSoldier(-1, bossState[5] - 20 + bossState[8] * 20, bossState[6], 2);
                                    } else {
                                        spawnGulper(-1, bossState[5] - 20 + bossState[8] * 20, bossState[6], 2);
                                    }
                                    break;
                            }
                        } else {
                            bossState[2] = 0;
                            bossState[1] = 0;
                            bossState[8] = 10;
                            bossState[5] += bossState[11] - bossState[9];
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Starts a melee boss 50 px inside the right screen edge with facing 0. Hit points are 800 +
     * 100 * level, 1000 on level 2 and 1600 on level 8, and [14] = 100 delays the first forced
     * choice. Its y is snapped to the first floor found under its x between 60 and 220.
     */
    private void initBoss(int bossType, int walkWidth, int attack1Width, int attack2Width, int height) {
        bossState[0] = 1;
        bossState[1] = 0;
        bossState[2] = 0;
        bossState[3] = bossType;
        bossState[4] = 0;
        bossState[5] = GameCanvas.screenWidth - 50;
        bossState[6] = 60;
        bossState[7] = 800 + levelNumber * 100;
        bossState[8] = 0;
        bossState[9] = walkWidth;
        bossState[10] = attack1Width;
        bossState[11] = attack2Width;
        bossState[12] = height;
        bossState[13] = 0;
        bossState[14] = 100;
        bossState[15] = 0;
        bossState[6] = findGroundY(bossState[5], bossState[6], 0xDC, 0x01);
    }

    /**
     * Opens a chest under the hero and returns true if any chest was touched, false otherwise. A
     * full chest becomes an empty one, is marked in objectDone and gives a random reward of type 0
     * to 7; an empty chest only shows its message.
     */
    public final boolean collectPickup() {
        for (short i = 0; i < pickups.length; i++) {
            if (pickups[i][0] == 1 && (pickups[i][5] == 13 || pickups[i][5] == 15) && (Hero.posX <= pickups[i][3] && Hero.posX + 30 >= pickups[i][3] || Hero.posX >= pickups[i][3] && Hero.posX <= pickups[i][3] + objectRects[pickups[i][5]][2]) && (Hero.posY - 25 <= pickups[i][4] && Hero.posY >= pickups[i][4] || Hero.posY - 25 >= pickups[i][4] && Hero.posY - 25 <= pickups[i][4] + objectRects[pickups[i][5]][3])) {
                if (pickups[i][5] == 15) {
                    showMessage(15);
                } else {
                    pickups[i][5] = 15;
                    objectDone[pickups[i][2]] = 1;
                    grantReward(randomRange(8) - 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the first free pickup slot; with all ten busy, the drop is lost. A map pickup (index
     * >= 0) rests in place. Otherwise kind -1 rolls 0 to 99 and only results below 8 spawn, an 8
     * percent drop chance, while an explicit kind is used as given.
     */
    private void spawnPickup(int index, int x, int y, int kind) {
        for (short i = 0; i < pickups.length; i++) {
            if (pickups[i][0] == 0) {
                if (index >= 0) {
                    pickups[i][0] = 1;
                    pickups[i][1] = index;
                    pickups[i][5] = objects[index][4];
                    pickups[i][2] = objects[index][6];
                    pickups[i][7] = 0;
                } else {
                    int type;
                    if (kind == -1) {
                        type = randomRange(100) - 1;
                    } else {
                        type = kind;
                    }
                    if (type >= 8) {
                        return;
                    }
                    // Max HP and max MP boosts stop dropping once the stat reaches 300 + 100 *
                    // level or 400 + 100 * level; on level 2 those limits are 500 and 600.
                    if (type == 2 && Hero.stats[2] >= 300 + 100 * levelNumber) {
                        return;
                    }
                    if (type == 3 && Hero.stats[3] >= 400 + 100 * levelNumber) {
                        return;
                    }
                    // A drop starts its hop at moveTable row 3 and is tied to no object.
                    pickups[i][0] = 2;
                    pickups[i][2] = -1;
                    pickups[i][1] = -1;
                    pickups[i][5] = type;
                    pickups[i][7] = 3;
                }
                pickups[i][3] = x;
                pickups[i][4] = y;
                pickups[i][6] = 0;
                return;
            }
        }
    }

    /**
     * Shows message number type, then raises the matching stat with a cap: potions (0, 1) to 99;
     * max HP and MP (2, 3) by 10 to 1000; stats[4] by 1 to 4 for a money bag or 1 for a star coin,
     * to 9999; keys (8) to 4; upgrades (10 to 12) to 3; time (stats[16]) by 10 to 200. Types 5 to
     * 7 make that power-up active for 400 units.
     */
    private void grantReward(int type) {
        showMessage(type);
        switch (type) {
            case 0x00:
            case 0x01:
                if (Hero.stats[type] < 99) {
                    Hero.stats[type]++;
                }
                break;
            case 0x02:
            case 0x03:
                if (Hero.stats[type] + 10 < 1000) {
                    Hero.stats[type] += 10;
                } else {
                    Hero.stats[type] = 1000;
                }
                break;
            case 0x04:
                int money = randomRange(4);
                if (Hero.stats[type] + money < 9999) {
                    Hero.stats[type] += money;
                } else {
                    Hero.stats[type] = 9999;
                }
                break;
            case 0x05:
            case 0x06:
            case 0x07:
                Hero.activeItem = type;
                // 400 units draw as a 50-px bar in drawHud (400 >> 3), which shortens as the stat
                // is spent elsewhere.
                Hero.stats[type] = 400;
                break;
            case 0x08:
                if (Hero.stats[type] < 4) {
                    Hero.stats[type]++;
                }
                break;
            case 0x09:
                if (Hero.stats[4] < 9999) {
                    Hero.stats[4]++;
                }
                break;
            case 0x0A:
            case 0x0B:
            case 0x0C:
                if (Hero.stats[type] < 3) {
                    Hero.stats[type]++;
                }
                break;
            case 0x0E:
                if (Hero.stats[16] + 10 < 200) {
                    Hero.stats[16] += 10;
                } else {
                    Hero.stats[16] = 200;
                }
                break;
        }
    }

    /**
     * Puts a flyer into the first free slot in its entry delay. It is placed at the right edge
     * facing left when the object is at x 88 or more, otherwise at x 0 facing right. A delay of 40
     * + 6 * slot staggers flyers that respawn together, and each starts with 50 hit points.
     */
    private void spawnFlyer(int objectIdx, int x, int y) {
        for (int i = 0; i < flyers.length; i++) {
            if (flyers[i][0] == 0) {
                flyers[i][0] = 2;
                flyers[i][1] = 0;
                flyers[i][2] = 0;
                flyers[i][3] = objectIdx;
                flyers[i][4] = x;
                flyers[i][5] = y;
                if (x >= 88) {
                    flyers[i][6] = 2;
                    flyers[i][4] = levelWidth - 22;
                } else {
                    flyers[i][4] = 0;
                    flyers[i][6] = 0;
                }
                flyers[i][7] = 50;
                flyers[i][8] = 40 + i * 6;
                return;
            }
        }
    }

    /**
     * Draws the HUD over the play area: potion counts, the target's health, the message bar, the
     * active power-up, keys, HP, MP and the time bar.
     */
    final void drawHud(Graphics g) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        GameCanvas.drawRegionClipped(g, hudSheet, objectRects[0][0], objectRects[0][1], objectRects[0][2], objectRects[0][3], 2, 4);
        GameCanvas.drawRegionClipped(g, hudSheet, 0x7D, 0x1D, 0x8, 0x7, 0x10, 0x13);
        // Two-digit counts come from 8-px digit glyphs at x 44 + 8 * digit. The cap of 99 in
        // grantReward keeps them at two digits.
        GameCanvas.drawRegionClipped(g, hudSheet, 44 + 8 * (Hero.stats[0] / 10), 0x1C, 8, 8, 0x17, 0x13);
        GameCanvas.drawRegionClipped(g, hudSheet, 44 + 8 * (Hero.stats[0] % 10), 0x1C, 8, 8, 0x1F, 0x13);
        GameCanvas.drawRegionClipped(g, hudSheet, objectRects[1][0], objectRects[1][1], objectRects[1][2], objectRects[1][3], 0x26, 0x4);
        GameCanvas.drawRegionClipped(g, hudSheet, 0x7D, 0x1D, 0x8, 0x7, 0x36, 0x13);
        GameCanvas.drawRegionClipped(g, hudSheet, 44 + 8 * (Hero.stats[1] / 10), 0x1C, 8, 8, 0x3F, 0x13);
        GameCanvas.drawRegionClipped(g, hudSheet, 44 + 8 * (Hero.stats[1] % 10), 0x1C, 8, 8, 0x47, 0x13);

        if (targetBar[0] == 1) {
            GameCanvas.drawRegionClipped(g, headSheet, 0x18, 0x14, 0x26, 0x6, GameCanvas.screenWidth - 38, 0x18);
            switch (targetBar[1]) {
                case 0:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x18, 0x00, 0x13, 0x14, GameCanvas.screenWidth - 19, 0x05);
                    break;
                case 1:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x00, 0x00, 0x18, 0x18, GameCanvas.screenWidth - 24, 0x00);
                    break;
                case 2:
                    g.drawRegion(missileSheet, 0x46, 0x48, 0x17, 0x11, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - 32, 0x07, 0);
                    break;
                case 3:
                    GameCanvas.drawRegionClipped(g, missileSheet, 0x48, 0x36, 0x14, 0xF, GameCanvas.screenWidth - 20, 0x09);
                    break;
                case 4:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x2B, 0x00, 0x13, 0x11, GameCanvas.screenWidth - 19, 0x08);
                    break;
                case 5:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x3E, 0x00, 0x10, 0xF, GameCanvas.screenWidth - 16, 0x09);
                    break;
                case 6:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x00, 0x1A, 0x1C, 0x16, GameCanvas.screenWidth - 28, 0x02);
                    break;
                case 7:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x1C, 0x1A, 0x1D, 0xF, GameCanvas.screenWidth - 29, 0x09);
                    break;
                case 8:
                    GameCanvas.drawRegionClipped(g, headSheet, 0x3B, 0x1C, 0x13, 0x14, GameCanvas.screenWidth - 19, 0x04);
                    break;
            }
            g.setColor(0, 255, 0);
            // The bar length is current / maximum of 36 px, drawn flush right; 75 of 150 hit
            // points gives 18 px.
            int barWidth = targetBar[4] * 36 / targetBar[3];
            g.fillRect(GameCanvas.screenWidth - barWidth, 0x1A, barWidth, 2);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, GameCanvas.bottomY - 0x20, GameCanvas.screenWidth, 0x20);
        // Opening animation: 20 draws a quarter-height bar, 19 a half-height bar and 18 a full
        // bar, and the text appears from 17 down to 1.
        switch (messageTimer) {
            case 18:
                g.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
                break;
            case 19:
                g.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 1);
                break;
            case 20:
                g.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 2);
                break;
            default:
                if (messageTimer > 0 && messageTimer < 20) {
                    g.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
                    g.setColor(255, 255, 255);
                    // (screenWidth - text width) >> 1 centres the message horizontally, 4 px from
                    // the top.
                    g.drawString(messages[messageIndex], GameCanvas.screenWidth - font.stringWidth(messages[messageIndex]) >> 1, 4, 0);
                }
                break;
        }
        if (Hero.activeItem > 0) {
            GameCanvas.drawRegionClipped(g, powerSheet, 0x00, 0x00, 0x50, 0x28, 0, GameCanvas.bottomY - 0x28 - 0x2C);
            GameCanvas.drawRegionClipped(g, powerSheet, (Hero.activeItem - 5) * 0xC, 0x28, 0xC, 0xD, 0x1C, GameCanvas.bottomY - 0x43 - 0xC);
            g.setColor(0, 255, 0);
            // The remaining power-up time shows as stats >> 3 px, 50 px when fresh.
            g.fillRect(0x1C, GameCanvas.bottomY - 0x2D - 0xC, Hero.stats[Hero.activeItem] >> 3, 2);
        }
        // One key icon per key, laid out right to left 10 px apart.
        for (short k = 0; k < Hero.stats[8]; k++) {
            GameCanvas.drawRegionClipped(g, hudSheet, 0xA9, 0xF, 0xA, 0x11, GameCanvas.screenWidth - 10 - k * 10, GameCanvas.bottomY - 0x2C - 0x11);
        }
        g.setColor(255, 0, 0);
        // HP and MP bars are 88 px at full. The maxima in stats[2] and stats[3] are divisors here,
        // so they must be non-zero.
        g.fillRect(0x10, GameCanvas.bottomY - 31, 0x58 * Hero.stats[14] / Hero.stats[2], 4);
        g.setColor(0, 0, 255);
        g.fillRect(0x89, GameCanvas.bottomY - 31, 0x58 * Hero.stats[15] / Hero.stats[3], 4);
        g.drawImage(boxImage, 0, GameCanvas.bottomY - 0x2C, 0);
        g.setColor(255, 255, 0);
        // Time is drawn one pixel per unit in 32-px segments: 100 gives three full segments, a
        // 4-px remainder and a marker at x 95.
        int timeBars = Hero.stats[16] / 0x20;
        for (short k = 0; k < timeBars; k++) {
            GameCanvas.drawRegionClipped(g, hudSheet, 0x3E, 0x19, 0x20, 0x3, k << 5, GameCanvas.bottomY - 0x2C);
        }
        GameCanvas.drawRegionClipped(g, hudSheet, 0x3E, 0x19, Hero.stats[16] % 0x20, 0x3, timeBars << 5, GameCanvas.bottomY - 0x2C);
        GameCanvas.drawRegionClipped(g, powerSheet, 0x45, 0x2A, 0xB, 0xB, Hero.stats[16] - 5, GameCanvas.bottomY - 0x25 - 0xC);
    }

    /**
     * Draws the status page: level, HP, MP, star coins and remaining time on separate rows at
     * least 30 px apart, and a divider of eight 32-px segments at y 160.
     */
    final void drawStats(Graphics g) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        int lineHeight;
        if (font.getHeight() > 0x1E) {
            lineHeight = font.getHeight();
        } else {
            lineHeight = 0x1E;
        }
        g.setColor(0x00, 0x80, 0xC0);
        g.drawString(new StringBuffer()
                .append("\u7b49\u7ea7\uff1a")
                .append(String.valueOf(Hero.stats[9]))
                .append("\u7ea7")
                .toString(), 0x3A, 0x8, 0);
        g.drawString(new StringBuffer()
                .append("\u751f\u547d\uff1a")
                .append(String.valueOf(Hero.stats[14]))
                .append("/")
                .append(String.valueOf(Hero.stats[2]))
                .toString(), 0x3A, lineHeight + 8, 0);
        g.drawString(new StringBuffer()
                .append("\u6cd5\u529b\uff1a")
                .append(String.valueOf(Hero.stats[15]))
                .append("/")
                .append(String.valueOf(Hero.stats[3]))
                .toString(), 0x3A, 8 + lineHeight * 2, 0);
        g.drawString(new StringBuffer()
                .append("\u661f\u5e01\uff1a")
                .append(String.valueOf(Hero.stats[4]))
                .toString(), 0x3A, 8 + lineHeight * 3, 0);
        g.drawString(new StringBuffer()
                .append("\u5269\u4f59\u65f6\u95f4\uff1a")
                .append(String.valueOf(Hero.stats[16]))
                .toString(), 0x3A, 8 + lineHeight * 4, 0);
        for (short i = 0; i < 0x08; i++) {
            GameCanvas.drawRegionClipped(g, hudSheet, 0x3E, 0x19, 0x20, 0x3, i << 5, 0xA0);
        }
    }

    /**
     * Sends every active soldier into the respawn wait, staggered by slot: 90 frames for slot 0,
     * 120 for slot 1, and so on.
     */
    final void releaseSoldiers() {
        for (int i = 0; i < soldiers.length; i++) {
            if (soldiers[i][0] == 1) {
                soldiers[i][0] = 2;
                soldiers[i][8] = 90 + i * 0x1E;
            }
        }
    }

    /**
     * Draws live projectiles, then sparks. Kinds whose def[4] is 1 are not drawn. Mode [6] 0 and 3
     * draw one fixed frame from missileSheet; 1 and 4 step frames downward, and 2 and 5 rightward,
     * by the frame size, from missileSheet when def[4] is 0 and from missile2Sheet otherwise. The
     * facing value serves as the Sprite transform.
     */
    final void drawProjectiles(Graphics g) {
        for (short i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 1 && projectileDefs[projectiles[i][1]][4] != 1) {
                switch (projectileDefs[projectiles[i][1]][6]) {
                    default:
                        break;
                    case 0:
                    case 3:
                        g.drawRegion(missileSheet, projectileDefs[projectiles[i][1]][0], projectileDefs[projectiles[i][1]][1], projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][3], projectiles[i][2], projectiles[i][3], projectiles[i][4], 0);
                        break;
                    case 1:
                    case 4:
                        g.drawRegion(projectileDefs[projectiles[i][1]][4] == 0 ? missileSheet : missile2Sheet, projectileDefs[projectiles[i][1]][0], projectileDefs[projectiles[i][1]][1] + projectiles[i][6] * projectileDefs[projectiles[i][1]][3], projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][3], projectiles[i][2], projectiles[i][3], projectiles[i][4], 0);
                        break;
                    case 2:
                    case 5:
                        g.drawRegion(projectileDefs[projectiles[i][1]][4] == 0 ? missileSheet : missile2Sheet, projectileDefs[projectiles[i][1]][0] + projectiles[i][6] * projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][1], projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][3], projectiles[i][2], projectiles[i][3], projectiles[i][4], 0);
                        break;
                }
            }
        }
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 1) {
                for (int j = 0; j < 8; j++) {
                    GameCanvas.drawRegionClipped(g, missileSheet, 85, 49, 5, 5, particleCoords[j][i << 1], particleCoords[j][(i << 1) + 1]);
                }
            }
        }
    }

    /**
     * Moves Hero.posX by speed and stops the hero against walls. Type-3 objects block moving right
     * and type-2 objects block moving left, when the hero's top-to-bottom span meets the band 10
     * to 30 px below the object's top; the hero is taken as 37 px wide. Example: with a wall at x
     * 100, a hero at 60 moving 5 right is clamped from 65 to 63.
     */
    final void movePlayer(short direction, int speed, int width, int top, int bottom) {
        int newX;
        if (direction == 0) {
            newX = Hero.posX + speed;
        } else {
            newX = Hero.posX - speed;
        }
        if (direction == 0) {
            for (short i = 0; i < objects.length; i++) {
                if (objects[i][0] == 1 && objects[i][1] == 3 && (Hero.posX < objects[i][2] && Hero.posX + speed + 37 >= objects[i][2] || Hero.posX >= objects[i][2] && Hero.posX <= objects[i][2] + objectImages[objects[i][1]].getWidth()) && (top < objects[i][3] + 10 && bottom >= objects[i][3] + 10 || top >= objects[i][3] + 10 && top <= objects[i][3] + 30) && newX > objects[i][2] - 37) {
                    newX = objects[i][2] - 37;
                }
            }
        } else {
            for (short i = 0; i < objects.length; i++) {
                if (objects[i][0] == 1 && objects[i][1] == 2 && (newX < objects[i][2] && Hero.posX + 37 >= objects[i][2] || newX >= objects[i][2] && newX <= objects[i][2] + objectImages[objects[i][1]].getWidth()) && (top < objects[i][3] + 10 && bottom >= objects[i][3] + 10 || top >= objects[i][3] + 10 && top <= objects[i][3] + 30) && newX < objects[i][2] + objectImages[objects[i][1]].getWidth()) {
                    newX = objects[i][2] + objectImages[objects[i][1]].getWidth();
                }
            }
        }
        Hero.posX = newX;
    }

    /**
     * Applies the same wall rule for an enemy of the given width, but returns the new x instead of
     * storing it. Callers compare the result with x to learn whether the step was blocked.
     */
    private int resolveMoveX(short direction, int x, int speed, int size, int top, int bottom) {
        int newX;
        if (direction == 0) {
            newX = x + speed;
        } else {
            newX = x - speed;
        }
        if (direction == 0) {
            for (short index = 0; index < objects.length; index++) {
                if (objects[index][0] == 1 && objects[index][1] == 3 && (x < objects[index][2] && x + speed + size >= objects[index][2] || x >= objects[index][2] && x <= objects[index][2] + objectImages[objects[index][1]].getWidth()) && (top < objects[index][3] + 0xA && bottom >= objects[index][3] + 0xA || top >= objects[index][3] + 0xA && top <= objects[index][3] + 0x1E) && newX > objects[index][2] - size) {
                    newX = objects[index][2] - size;
                }
            }
            return newX;
        }
        for (short index = 0; index < objects.length; index++) {
            if (objects[index][0] == 1 && objects[index][1] == 2 && (newX < objects[index][2] && x + size >= objects[index][2] || newX >= objects[index][2] && newX <= objects[index][2] + objectImages[objects[index][1]].getWidth()) && (top < objects[index][3] + 0xA && bottom >= objects[index][3] + 0xA || top >= objects[index][3] + 0xA && top <= objects[index][3] + 0x1E) && newX < objects[index][2] + objectImages[objects[index][1]].getWidth()) {
                newX = objects[index][2] + objectImages[objects[index][1]].getWidth();
            }
        }
        return newX;
    }

    /**
     * Draws the background, the screen's objects in layers 0, 1 and 2, then pickups, smoke,
     * flyers, soldiers, gulpers, the mouse, ax soldiers, hooks and the boss, each later group over
     * the earlier ones.
     */
    final void drawLevel(Graphics g) {
        // Screens in the top row of the map grid get a dark blue fill with clouds; lower rows are
        // black.
        if (currentMap / mapColumns == 0) {
            g.setColor(0x18, 0x18, 0x4A);
            g.fillRect(0, -0x24, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (cloudImage != null) {
                g.drawImage(cloudImage, 0, 0, 0);
            }
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, -0x24, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i][0] == 1) {
                    // Objects whose layer value is outside 0 to 2 are never drawn.
                    if (objects[i][5] == layer) {
                        switch (objects[i][1]) {
                            case 0x00:
                            case 0x01:
                            case 0x02:
                            case 0x03:
                                g.drawImage(objectImages[objects[i][1]], objects[i][2], objects[i][3], 0);
                                break;
                            case 0x04:
                                if (objects[i][4] > 0) {
                                    // While effectState is 1..5, that 39-px save frame replaces
                                    // the marker.
                                    if (effectState != 0 && effectState != 6) {
                                        GameCanvas.drawRegionClipped(g, missile2Sheet, 39 * (effectState - 1), 0, 39, 36, objects[i][2], objects[i][3] - 0x1E);
                                        break;
                                    }
                                    GameCanvas.drawRegionClipped(g, powerSheet, 0x26, 0x27, 0x1E, 0xE, objects[i][2], objects[i][3] - 8);
                                }
                                break;
                            case 0x05:
                                // Ladders are drawn as tall as their parameter, clipped from
                                // ladderImage.
                                GameCanvas.drawRegionClipped(g, ladderImage, 0x00, 0x00, 0x24, objects[i][4], objects[i][2], objects[i][3]);
                                break;
                            case 0x09:
                                // Door sprites are 32 by 49 px and stand on the object's y: frame
                                // 0 for locked, 1 for open, 2 for the type-11 door, with an extra
                                // sign when its parameter is 1.
                                GameCanvas.drawRegionClipped(g, doorSheet, 0x00, 0x00, 0x20, 0x31, objects[i][2], objects[i][3] - 0x31);
                                break;
                            case 0x0A:
                                GameCanvas.drawRegionClipped(g, doorSheet, 0x20, 0x00, 0x20, 0x31, objects[i][2], objects[i][3] - 0x31);
                                break;
                            case 0x0B:
                                GameCanvas.drawRegionClipped(g, doorSheet, 0x40, 0x00, 0x20, 0x31, objects[i][2], objects[i][3] - 0x31);
                                if (objects[i][4] == 1) {
                                    GameCanvas.drawRegionClipped(g, missileSheet, 0x5C, 0x40, 0x17, 0x8, objects[i][2] + 5, objects[i][3] - 0x2C);
                                }
                                break;
                        }

                    }
                }
            }
        }
        for (short i = 0; i < pickups.length; i++) {
            switch (pickups[i][0]) {
                default:
                    break;
                case 1:
                    switch (pickups[i][5]) {
                        default:
                            GameCanvas.drawRegionClipped(g, hudSheet, objectRects[pickups[i][5]][0], objectRects[pickups[i][5]][1], objectRects[pickups[i][5]][2], objectRects[pickups[i][5]][3], pickups[i][3], pickups[i][4]);
                            break;
                        case 9:
                            GameCanvas.drawRegionClipped(g, hudSheet, objectRects[pickups[i][5]][0] + 15 * pickups[i][6], objectRects[pickups[i][5]][1], objectRects[pickups[i][5]][2], objectRects[pickups[i][5]][3], pickups[i][3], pickups[i][4]);
                            break;
                    }
                    break;
                case 2:
                    GameCanvas.drawRegionClipped(g, hudSheet, objectRects[pickups[i][5]][0], objectRects[pickups[i][5]][1], objectRects[pickups[i][5]][2], objectRects[pickups[i][5]][3], pickups[i][3], pickups[i][4]);
                    break;
            }
        }
        for (short i = 0; i < smokes.length; i++) {
            if (smokes[i][0] > 0) {
                // The plume grows upward from the vent base and is [2] px tall; the base itself is
                // always drawn.
                if (smokes[i][1] > 0) {
                    g.drawRegion(missileSheet, 0x54, 25, 11, smokes[i][2], 0, smokes[i][3], smokes[i][4], Graphics.BOTTOM | Graphics.LEFT);
                }
                g.drawRegion(missileSheet, 0x4B, 0x45, 0xB, 0x3, 0, smokes[i][3], smokes[i][4], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        for (short i = 0; i < flyers.length; i++) {
            if (flyers[i][0] == 1) {
                g.drawRegion(missileSheet, 0x45 + flyers[i][2] * 0x17, 0x48, 0x17, 0x11, flyers[i][6], flyers[i][4], flyers[i][5], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            if (soldiers[i][0] == 1) {
                // Look, walk, aim and fall use the 40-px frames of sheet 1, firing uses the 42-px
                // frames of sheet 2, and hurt is a single pose from sheet 0.
                switch (soldiers[i][1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        g.drawRegion(soldierImages[1], soldiers[i][2] * 40, 0, 40, 33, soldiers[i][6], soldiers[i][4], soldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawRegion(soldierImages[2], soldiers[i][2] * 42, 0, 42, 33, soldiers[i][6], soldiers[i][4], soldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 4:
                        g.drawRegion(soldierImages[0], 0, 0, 39, 33, soldiers[i][6], soldiers[i][4], soldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            } else if (soldiers[i][0] == 3) {
                // Appear effect frame [8] of five, 31 px wide each.
                g.drawRegion(effectSheet, soldiers[i][8] * 31, 0, 31, 27, 0, soldiers[i][4], soldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        for (int i = 0; i < gulpers.length; i++) {
            if (gulpers[i][0] == 1) {
                // During the five-frame hurt freeze, the gulper is hidden when [9] is 1 or 5,
                // which makes it blink.
                if (gulpers[i][9] != 1 && gulpers[i][9] != 5) {
                    switch (gulpers[i][1]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            g.drawRegion(gulpSheet, gulpers[i][2] * 35, 4, 35, 36, gulpers[i][6], gulpers[i][4], gulpers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawRegion(gulpSheet, 140 + gulpers[i][2] * 37, 7, 37, 33, gulpers[i][6], gulpers[i][4], gulpers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 3:
                            // The bite uses a standing frame (0) and the 55-px wide open-mouth
                            // frame (1).
                            if (gulpers[i][2] == 0) {
                                g.drawRegion(gulpSheet, 214, 0, 30, 40, gulpers[i][6], gulpers[i][4], gulpers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                g.drawRegion(gulpSheet, 244, 8, 55, 32, gulpers[i][6], gulpers[i][4], gulpers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                    }
                }
            } else if (gulpers[i][0] == 3) {
                g.drawRegion(effectSheet, gulpers[i][8] * 31, 0, 31, 27, 0, gulpers[i][4], gulpers[i][5], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (miceState[0] == 1) {
            g.drawRegion(miceSheet, 40 * miceState[2], 0, 40, 22, miceState[5], miceState[3], miceState[4], Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 0; i < axSoldiers.length; i++) {
            if (axSoldiers[i][0] == 1) {
                if (axSoldiers[i][1] == 3) {
                    // Hurt blink: the ax soldier is hidden at timer values 5 and 2 of the
                    // six-frame hurt.
                    if (axSoldiers[i][8] != 5 && axSoldiers[i][8] != 2) {
                        g.drawRegion(axSoldierSheet, 0x22 * axSoldiers[i][2], 0, 0x22, 0x27, axSoldiers[i][6], axSoldiers[i][4], axSoldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    g.drawRegion(axSoldierSheet, 0x22 * axSoldiers[i][2], 0, 0x22, 0x27, axSoldiers[i][6], axSoldiers[i][4], axSoldiers[i][5], Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (axSoldiers[i][0] == 3) {
                g.drawRegion(effectSheet, axSoldiers[i][8] * 31, 0, 31, 27, 0, objects[axSoldiers[i][3]][2], objects[axSoldiers[i][3]][3], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        for (short i = 0; i < hooks.length; i++) {
            if (hooks[i][0] > 0) {
                // Each hook draws its anchor at the object's y even while respawning; the cord and
                // head appear only while it is active.
                GameCanvas.drawRegionClipped(g, soldierImages[0], 0x4E, 0x00, 0x1C, 0x16, hooks[i][3] - 4, objects[hooks[i][2]][3] - 0x18);
            }
            if (hooks[i][0] == 1) {
                g.setColor(255, 255, 255);
                g.drawLine(hooks[i][3] + 0xA, objects[hooks[i][2]][3] - 0xD, hooks[i][3] + 0xA, hooks[i][4] - 3);
                GameCanvas.drawRegionClipped(g, missileSheet, 0x48, 0x36, 0x14, 0xF, hooks[i][3], hooks[i][4] - 0xF);
            } else if (hooks[i][0] == 3) {
                g.drawRegion(effectSheet, hooks[i][7] * 31, 0, 31, 27, 0, hooks[i][3] - 5, hooks[i][4], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (bossMode == 1) {
            switch (bossState[0]) {
                case 0x01:
                    // blink while hurt
                    if (bossState[15] == 5 || bossState[15] == 2) {
                        return;
                    }
                    switch (bossState[1]) {
                        case 3:
                        case 0:
                            // Idle and choosing show walk frame 0, while walking steps through
                            // frames of width [9].
                            g.drawRegion(bossImages[0], 0, 0, bossState[9], bossImages[0].getHeight(), bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 1:
                            g.drawRegion(bossImages[0], bossState[2] * bossState[9], 0, bossState[9], bossImages[0].getHeight(), bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 6:
                            if (bossState[3] == 3) {
                                g.drawRegion(bossImages[2], 35, 0xD, 35, 0x1A, bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            } else {
                                g.drawRegion(bossImages[0x02], 0x00, 0x00, bossImages[0x02].getWidth(), bossImages[0x02].getHeight(), bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            }
                        case 4:
                            g.drawRegion(bossImages[0x01], bossState[2] * bossState[10], 0x00, bossState[10], bossImages[0x01].getHeight(), bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 5:
                            g.drawRegion(bossImages[0x02], bossState[2] * bossState[11], 0x00, bossState[11], bossImages[0x02].getHeight(), bossState[4], bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    break;
                // Vanish and reappear both play the effect sheet at the boss's position.
                case 0x04:
                case 0x02:
                    g.drawRegion(effectSheet, bossState[8] * 0x1F, 0x00, 0x1F, 0x1B, 0x00, bossState[5], bossState[6], Graphics.BOTTOM | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the ground y under x for the first floor object (types 0, 2 and 3) whose span meets
     * x - 4 to x + 4 and whose surface (object y + 10) lies between searchTop and searchBottom, or
     * -1 if there is none. The first match in object order wins, not the nearest. A non-zero
     * excludeOwn returns y + 8, 2 px higher than the y + 10 returned for 0.
     */
    final int findGroundY(int x, int searchTop, int searchBottom, int excludeOwn) {
        for (short i = 0; i < objects.length; i++) {
            if (objects[i][0] == 1 && objects[i][1] < 4 && objects[i][1] != 1 && (x - 4 < objects[i][2] && x + 4 >= objects[i][2] || x - 4 >= objects[i][2] && x - 4 <= objects[i][2] + objectImages[objects[i][1]].getWidth()) && objects[i][3] + 10 >= searchTop && objects[i][3] + 10 <= searchBottom) {
                if (excludeOwn == 0) {
                    return objects[i][3] + 10;
                } else {
                    return objects[i][3] + 8;
                }
            }
        }
        return -1;
    }

    /**
     * Ids past the end of messages are ignored. A message arriving while another is shown restarts
     * at 18, skipping the first two opening frames.
     */
    final void showMessage(int id) {
        if (id < messages.length) {
            messageIndex = id;
            if (messageTimer > 0) {
                messageTimer = 18;
            } else {
                messageTimer = 20;
            }
        }
    }

    /**
     * Handles the hero reaching a screen edge. Sideways, the hero moves to the neighbouring
     * column's map just inside the opposite edge, but is held inside on the last column, the first
     * column or the boss map. On a ladder, leaving the top or bottom moves one row up or down.
     * Returns false only when the hero, off any ladder, has dropped below the level, and true
     * otherwise.
     */
    final boolean checkLevelEdge(Hero hero) {
        if (Hero.facing == 0) {
            if (Hero.posX + 18 >= levelWidth) {
                // currentMap % mapColumns is the column. With 3 columns, map 4 is row 1 column 1,
                // so moving right loads map 5; from map 5 (column 2) the hero is held.
                if (currentMap % mapColumns < mapColumns - 1) {
                    if (bossMap != currentMap) {
                        currentMap++;
                        loadObjects();
                        spawnObjects();
                        Hero.posX = -16;
                        // After loading, the hero is put into state 5 and updated once against the
                        // new screen's objects.
                        hero.setState(5);
                        hero.update(this);
                    } else {
                        Hero.posX = levelWidth - 20;
                    }
                } else {
                    Hero.posX = levelWidth - 20;
                }
                return true;
            }
        } else if (Hero.posX + 18 <= 0) {
            if (currentMap % mapColumns > 0) {
                if (bossMap != currentMap) {
                    currentMap--;
                    loadObjects();
                    spawnObjects();
                    Hero.posX = levelWidth - 20;
                    hero.setState(5);
                    hero.update(this);
                } else {
                    Hero.posX = -16;
                }
            } else {
                Hero.posX = -16;
            }
            return true;
        }
        if (Hero.ladderIndex >= 0) {
            if (Hero.posY - 18 <= 0) {
                currentMap -= mapColumns;
                loadObjects();
                spawnObjects();
                Hero.posY = levelHeight - 2;
                // The ladder index must be found again, because the new screen's objects have
                // replaced the old ones.
                Hero.ladderIndex = findLadder(Hero.posX + 10, Hero.posY);
                return true;
            } else if (Hero.posY >= levelHeight) {
                currentMap += mapColumns;
                loadObjects();
                spawnObjects();
                Hero.posY = 20;
                Hero.ladderIndex = findLadder(Hero.posX + 10, Hero.posY);
                return true;
            }
        } else if (Hero.posY >= levelHeight) {
            return false;
        }
        return true;
    }

    /**
     * Returns the index of a ladder (type 5, 36 px wide) whose span meets x - 4 to x + 4 and whose
     * height covers y, or -1 if there is none.
     */
    final int findLadder(int x, int y) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 1 && objects[i][1] == 5 && (x - 4 < objects[i][2] && x + 4 >= objects[i][2] || x - 4 > objects[i][2] && x - 4 <= objects[i][2] + 36) && y >= objects[i][3] && y <= objects[i][3] + objects[i][4]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Acts on the first door whose 32 by 49 px area contains the point and returns false; returns
     * true when no door is there. A locked door shows a message. An open door (10) loads the map
     * in its parameter and puts the hero at that screen's door or, with none, at (0, 44). A
     * type-11 door either positions the hero for state 13 or sets effectState to 6.
     */
    final boolean interactAt(int x, int y, Hero hero) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 1 && (objects[i][1] == 9 || objects[i][1] == 0xB || objects[i][1] == 0xA) && (x - 4 < objects[i][2] && x + 4 >= objects[i][2] || x - 4 > objects[i][2] && x - 4 <= objects[i][2] + 32) && y >= objects[i][3] - 49 && y <= objects[i][3]) {
                switch (objects[i][1]) {
                    default:
                        break;
                    case 9:
                        showMessage(16);
                        break;
                    case 0xA:
                        currentMap = (short) objects[i][4];
                        loadObjects();
                        if (spawnObjects()) {
                            Hero.posX = spawnX;
                            Hero.posY = spawnY + 4;
                        } else {
                            Hero.posX = 0;
                            Hero.posY = 0x2C;
                            hero.setState(5);
                        }
                        break;
                    case 0xB:
                        if (objects[i][4] == 0) {
                            Hero.posX = objects[i][2] + 12;
                            Hero.posY = objects[i][3] - 28;
                            hero.setState(13);
                        } else {
                            effectState = 6;
                        }
                        break;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Uses a key on a locked door under the point. The door becomes an open door and is marked in
     * objectDone, so spawnObjects keeps it open on later visits. Returns false when a locked door
     * was found, with or without a key, and true otherwise.
     */
    final boolean unlockDoor(int x, int y) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 1 && (objects[i][1] == 9 || objects[i][1] == 0xB || objects[i][1] == 0xA) && (x - 4 < objects[i][2] && x + 4 >= objects[i][2] || x - 4 > objects[i][2] && x - 4 <= objects[i][2] + 32) && y >= objects[i][3] - 49 && y <= objects[i][3] && objects[i][1] == 9) {
                if (Hero.stats[8] > 0) {
                    Hero.stats[8]--;
                    objects[i][1] = 10;
                    objectDone[objects[i][6]] = 1;
                } else {
                    showMessage(17);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * For a ladder the parameter is its height, so this is its lower end.
     */
    final int getBottomY(int index) {
        return objects[index][3] + objects[index][4];
    }

    final int getX(int index) {
        return objects[index][2];
    }

    final int getY(int index) {
        return objects[index][3];
    }

    /**
     * Fills the first free projectile slot; with all 20 busy, the shot is lost. flags 0 marks a
     * hero shot and 1 a hostile one. Damage is def[10] + damageBonus * def[11] + 5 *
     * Hero.stats[9]; with base 10, step 2, bonus 3 and stats[9] 2, that is 26.
     */
    final void spawnProjectile(int defIndex, int facing, int x, int y, int flags, int damageBonus) {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 0) {
                projectiles[i][0] = 1;
                projectiles[i][1] = defIndex;
                projectiles[i][2] = facing;
                // x is the shooter's muzzle. Facing right it becomes the projectile's left edge;
                // facing left it is the right edge, so the width is subtracted.
                if (facing == 0) {
                    projectiles[i][3] = x;
                } else {
                    projectiles[i][3] = x - projectileDefs[defIndex][2];
                }
                // def[9] anchors y at the top (0), bottom (1) or middle (2) of the projectile.
                if (projectileDefs[defIndex][9] == 0) {
                    projectiles[i][4] = y;
                } else if (projectileDefs[defIndex][9] == 1) {
                    projectiles[i][4] = y - projectileDefs[defIndex][3];
                } else if (projectileDefs[defIndex][9] == 2) {
                    projectiles[i][4] = y - (projectileDefs[defIndex][3] >> 1);
                }
                projectiles[i][5] = flags;
                projectiles[i][6] = 0;
                projectiles[i][7] = projectileDefs[defIndex][5];
                projectiles[i][8] = 0;
                projectiles[i][9] = projectileDefs[defIndex][0xA] + damageBonus * projectileDefs[defIndex][0xB] + Hero.stats[9] * 5;
                return;
            }
        }
    }

    /**
     * True when the projectile's rectangle and the given one overlap or touch on both axes.
     */
    private boolean overlapsProjectile(int projectileIdx, int rectX, int rectY, int rectW, int rectH) {
        if ((projectiles[projectileIdx][3] <= rectX && projectiles[projectileIdx][3] + projectileDefs[projectiles[projectileIdx][1]][2] >= rectX || projectiles[projectileIdx][3] >= rectX && projectiles[projectileIdx][3] <= rectX + rectW) && (projectiles[projectileIdx][4] <= rectY && projectiles[projectileIdx][4] + projectileDefs[projectiles[projectileIdx][1]][3] >= rectY || projectiles[projectileIdx][4] >= rectY && projectiles[projectileIdx][4] <= rectY + rectH)) {
            return true;
        }
        return false;
    }

    /**
     * Hits the hero box x + 4 to x + 30, y - 30 to y. Defence is 2 * (stats[9] - 1), plus 2 with
     * power-up 7, and at least 1 damage always lands; 12 damage at stats[9] 3 deals 8. HP is
     * clamped at 0, and the warning shows when HP lands between 25 and 30.
     */
    private boolean damagePlayer(int projX, int projY, int projW, int projH, int damage) {
        if ((projX <= Hero.posX + 4 && projX + projW >= Hero.posX + 4 || projX >= Hero.posX + 4 && projX <= Hero.posX + 30) && (projY <= Hero.posY - 30 && projY + projH >= Hero.posY - 30 || projY >= Hero.posY - 30 && projY <= Hero.posY)) {
            int defence;
            defence = Hero.stats[9] - 1 << 1;
            if (Hero.activeItem == 7) {
                defence += 2;
            }
            damage -= defence;
            if (damage <= 0) {
                damage = 1;
            }
            Hero.stats[14] -= damage;
            // hurtTimer starts at 6 only when it is not already running, so repeated hits do not
            // extend it.
            if (Hero.hurtTimer == 0) {
                Hero.hurtTimer = 6;
            }
            if (Hero.stats[14] <= 0) {
                Hero.stats[14] = 0;
            }
            if (Hero.stats[14] <= 30 && Hero.stats[14] >= 25) {
                showMessage(37);
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves one frame of projectiles in six passes: hero and hostile shots cancel each other,
     * hero shots damage enemies, hostile shots and touch hazards damage the hero, animation frames
     * advance, positions move along moveTable, and anything off screen is removed.
     */
    final void updateProjectiles() {
        for (short i = 0; i < projectiles.length; i++) {
            // Each hero shot that does not pierce destroys at most one overlapping hostile shot
            // that does not pierce, and both vanish.
            if (projectiles[i][0] == 1 && projectiles[i][5] == 0 && projectileDefs[projectiles[i][1]][8] == 0) {
                for (short j = 0; j < projectiles.length; j++) {
                    if (projectiles[j][0] == 1 && projectiles[j][5] == 1 && projectileDefs[projectiles[j][1]][8] == 0 && (projectiles[i][3] <= projectiles[j][3] && projectiles[i][3] + projectileDefs[projectiles[i][1]][2] >= projectiles[j][3] || projectiles[i][3] >= projectiles[j][3] && projectiles[i][3] <= projectiles[j][3] + projectileDefs[projectiles[j][1]][2]) && (projectiles[i][4] <= projectiles[j][4] && projectiles[i][4] + projectileDefs[projectiles[i][1]][3] >= projectiles[j][4] || projectiles[i][4] >= projectiles[j][4] && projectiles[i][4] <= projectiles[j][4] + projectileDefs[projectiles[j][1]][3])) {
                        projectiles[j][0] = 0;
                        projectiles[i][0] = 0;
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 1) {
                if (projectiles[i][5] == 0) {
                    if (projectileDefs[projectiles[i][1]][8] == 0) {
                        int nearestX, matchType, closestIdx;
                        matchType = 0;
                        closestIdx = 0;
                        // A shot moving right hits the target with the smallest left x, starting
                        // from a sentinel of 200, so a target at x 200 or more is never picked.
                        // All later loops compare against the same nearestX, so only the single
                        // nearest enemy of any kind takes the damage.
                        if (projectiles[i][2] == 0) {
                            nearestX = 200;
                            for (int j = 0; j < soldiers.length; j++) {
                                if (soldiers[j][0] == 1 && overlapsProjectile(i, soldiers[j][4], soldiers[j][5] - 0x1E, 0x28, 0x1E) && soldiers[j][4] < nearestX) {
                                    nearestX = soldiers[j][4];
                                    closestIdx = j;
                                }
                            }
                            for (int j = 0; j < axSoldiers.length; j++) {
                                if (axSoldiers[j][0] == 1 && overlapsProjectile(i, axSoldiers[j][4], axSoldiers[j][5] - 0x22, 0x22, 0x22) && axSoldiers[j][4] < nearestX) {
                                    nearestX = axSoldiers[j][4];
                                    closestIdx = j;
                                    matchType = 1;
                                }
                            }
                            if (miceState[0] == 1 && overlapsProjectile(i, miceState[3], miceState[4] - 22, 0x28, 22) && miceState[3] < nearestX) {
                                nearestX = miceState[3];
                                closestIdx = 0;
                                matchType = 2;
                            }
                            for (short j = 0; j < flyers.length; j++) {
                                if (flyers[j][0] == 1 && overlapsProjectile(i, flyers[j][4], flyers[j][5] - 17, 17 + 6, 17) && flyers[j][4] < nearestX) {
                                    nearestX = flyers[j][4];
                                    closestIdx = j;
                                    matchType = 5;
                                }
                            }
                            for (short j = 0; j < hooks.length; j++) {
                                if (hooks[j][0] == 1 && overlapsProjectile(i, hooks[j][3], hooks[j][4] - 15, 0x17, 15) && hooks[j][3] < nearestX) {
                                    nearestX = hooks[j][3];
                                    closestIdx = j;
                                    matchType = 6;
                                }
                            }
                            for (int j = 0; j < gulpers.length; j++) {
                                if (gulpers[j][0] == 1 && overlapsProjectile(i, gulpers[j][4], gulpers[j][5] - 0x1E, 0x1E, 0x1E) && gulpers[j][4] < nearestX) {
                                    nearestX = gulpers[j][4];
                                    closestIdx = j;
                                    matchType = 7;
                                }
                            }
                            if (Level.bossMode == 1) {
                                switch (bossState[3]) {
                                    default:
                                        break;
                                    case 0:
                                        if (bossState[4] == 0) {
                                            if (overlapsProjectile(i, bossState[5], bossState[6] - 0x30, 24, 0x30) && bossState[5] < nearestX) {
                                                nearestX = bossState[5];
                                                closestIdx = 0;
                                                matchType = 8;
                                            }
                                        } else {
                                            if (overlapsProjectile(i, bossState[5] + 20, bossState[6] - 0x30, 24, 0x30) && bossState[5] + 20 < nearestX) {
                                                nearestX = bossState[5] + 20;
                                                closestIdx = 0;
                                                matchType = 8;
                                            }
                                        }
                                        break;
                                    case 0x01:
                                        if (overlapsProjectile(i, bossState[5], bossState[6] - 0x3C, 75, 0x3C) && bossState[5] < nearestX) {
                                            nearestX = bossState[5];
                                            closestIdx = 0;
                                            matchType = 8;
                                        }
                                        break;
                                    case 0x02:
                                        if (overlapsProjectile(i, bossState[5] + 4, bossState[6] - 38, 36, 38) && bossState[5] + 4 < nearestX) {
                                            nearestX = bossState[5] + 4;
                                            closestIdx = 0;
                                            matchType = 8;
                                        }
                                        break;
                                    case 0x03:
                                        if (overlapsProjectile(i, bossState[5] + 2, bossState[6] - 35, 0x22, 35) && bossState[5] + 2 < nearestX) {
                                            nearestX = bossState[5] + 2;
                                            closestIdx = 0;
                                            matchType = 8;
                                        }
                                        break;
                                }
                            }
                            if (nearestX != 0xC8) {
                                projectiles[i][0] = 0;
                                damageEnemy(matchType, closestIdx, projectiles[i][9]);
                            }
                            continue;
                        }
                        // A shot moving left picks the target whose right edge is furthest right,
                        // starting from the sentinel -100.
                        nearestX = -100;
                        for (int j = 0; j < soldiers.length; j++) {
                            if (soldiers[j][0] == 1 && overlapsProjectile(i, soldiers[j][4], soldiers[j][5] - 0x1E, 0x28, 0x1E) && soldiers[j][4] + 0x28 > nearestX) {
                                nearestX = soldiers[j][4] + 0x28;
                                closestIdx = j;
                            }
                        }
                        for (int j = 0; j < axSoldiers.length; j++) {
                            if (axSoldiers[j][0] == 1 && overlapsProjectile(i, axSoldiers[j][4], axSoldiers[j][5] - 0x22, 0x22, 0x22) && axSoldiers[j][4] + 0x22 > nearestX) {
                                nearestX = axSoldiers[j][4] + 0x22;
                                closestIdx = j;
                                matchType = 1;
                            }
                        }
                        if (miceState[0] == 1 && overlapsProjectile(i, miceState[3], miceState[4] - 22, 0x28, 22) && miceState[3] + 0x28 > nearestX) {
                            nearestX = miceState[3] + 0x28;
                            closestIdx = 0;
                            matchType = 2;
                        }
                        for (int j = 0; j < flyers.length; j++) {
                            if (flyers[j][0] == 1 && overlapsProjectile(i, flyers[j][4], flyers[j][5] - 17, 17 + 6, 17) && flyers[j][4] + 17 + 6 > nearestX) {
                                nearestX = flyers[j][4] + 17 + 6;
                                closestIdx = j;
                                matchType = 5;
                            }
                        }
                        for (short j = 0; j < hooks.length; j++) {
                            if (hooks[j][0] == 1 && overlapsProjectile(i, hooks[j][3], hooks[j][4] - 15, 0x17, 15) && hooks[j][3] + 20 > nearestX) {
                                nearestX = hooks[j][3] + 20;
                                closestIdx = j;
                                matchType = 6;
                            }
                        }
                        for (short j = 0; j < gulpers.length; j++) {
                            if (gulpers[j][0] == 1 && overlapsProjectile(i, gulpers[j][4], gulpers[j][5] - 0x1E, 0x1E, 0x1E) && gulpers[j][4] + 0x1E > nearestX) {
                                nearestX = gulpers[j][4] + 0x1E;
                                closestIdx = j;
                                matchType = 7;
                            }
                        }
                        if (Level.bossMode == 1) {
                            switch (bossState[3]) {
                                default:
                                    break;
                                case 0:
                                    if (bossState[4] == 0) {
                                        if (overlapsProjectile(i, bossState[5], bossState[6] - 0x30, 24, 0x30) && bossState[5] + 24 > nearestX) {
                                            nearestX = bossState[5] + 24;
                                            closestIdx = 0;
                                            matchType = 8;
                                        }
                                    } else {
                                        if (overlapsProjectile(i, bossState[5] + 20, bossState[6] - 0x30, 24, 0x30) && bossState[5] + 44 > nearestX) {
                                            nearestX = bossState[5] + 44;
                                            closestIdx = 0;
                                            matchType = 8;
                                        }
                                    }
                                    break;
                                case 0x01:
                                    if (overlapsProjectile(i, bossState[5], bossState[6] - 0x3C, 75, 0x3C) && bossState[5] + 75 > nearestX) {
                                        nearestX = bossState[5] + 75;
                                        closestIdx = 0;
                                        matchType = 8;
                                    }
                                    break;
                                case 0x02:
                                    if (overlapsProjectile(i, bossState[5] + 4, bossState[6] - 38, 36, 38) && bossState[5] + 40 > nearestX) {
                                        nearestX = bossState[5] + 40;
                                        closestIdx = 0;
                                        matchType = 8;
                                    }
                                    break;
                                case 0x03:
                                    if (overlapsProjectile(i, bossState[5] + 2, bossState[6] - 35, 0x22, 35) && bossState[5] + 36 > nearestX) {
                                        nearestX = bossState[5] + 36;
                                        closestIdx = 0;
                                        matchType = 8;
                                    }
                                    break;
                            }
                        }
                        if (nearestX != -100) {
                            projectiles[i][0] = 0;
                            damageEnemy(matchType, closestIdx, projectiles[i][9]);
                        }
                        continue;
                    }
                    // Piercing shots hurt every overlapping target on every frame and stay alive.
                    for (int j = 0; j < soldiers.length; j++) {
                        if (soldiers[j][0] == 1 && overlapsProjectile(i, soldiers[j][4], soldiers[j][5] - 0x1E, 0x28, 0x1E)) {
                            damageEnemy(0, j, projectiles[i][9]);
                        }
                    }
                    for (int j = 0; j < axSoldiers.length; j++) {
                        if (axSoldiers[j][0] == 1 && overlapsProjectile(i, axSoldiers[j][4], axSoldiers[j][5] - 0x22, 0x22, 0x22)) {
                            damageEnemy(1, j, projectiles[i][9]);
                        }
                    }
                    if (miceState[0] == 1 && overlapsProjectile(i, miceState[3], miceState[4] - 22, 0x28, 22)) {
                        damageEnemy(2, 0, projectiles[i][9]);
                    }
                    for (int j = 0; j < flyers.length; j++) {
                        if (flyers[j][0] == 1 && overlapsProjectile(i, flyers[j][4], flyers[j][5] - 17, 17 + 6, 17)) {
                            damageEnemy(5, j, projectiles[i][9]);
                        }
                    }
                    for (short j = 0; j < hooks.length; j++) {
                        if (hooks[j][0] == 1 && overlapsProjectile(i, hooks[j][3], hooks[j][4] - 15, 20, 15)) {
                            damageEnemy(6, j, projectiles[i][9]);
                        }
                    }
                    for (short j = 0; j < gulpers.length; j++) {
                        if (gulpers[j][0] == 1 && overlapsProjectile(i, gulpers[j][4], gulpers[j][5] - 0x1E, 0x1E, 0x1E)) {
                            damageEnemy(7, j, projectiles[i][9]);
                        }
                    }
                    if (Level.bossMode == 1) {
                        switch (bossState[3]) {
                            default:
                                break;
                            case 0:
                                if (bossState[4] == 0) {
                                    if (overlapsProjectile(i, bossState[5], bossState[6] - 0x30, 24, 0x30)) {
                                        damageEnemy(0x08, 0, projectiles[i][9]);
                                    }
                                } else {
                                    if (overlapsProjectile(i, bossState[5] + 20, bossState[6] - 0x30, 24, 0x30)) {
                                        damageEnemy(0x08, 0, projectiles[i][9]);
                                    }
                                }
                                break;
                            case 0x01:
                                if (overlapsProjectile(i, bossState[5], bossState[6] - 0x3C, 75, 0x3C)) {
                                    damageEnemy(0x08, 0, projectiles[i][9]);
                                }
                                break;
                            case 0x02:
                                if (overlapsProjectile(i, bossState[5] + 4, bossState[6] - 38, 36, 38)) {
                                    damageEnemy(0x08, 0, projectiles[i][9]);
                                }
                                break;
                            case 0x03:
                                if (overlapsProjectile(i, bossState[5] + 2, bossState[6] - 35, 0x22, 35)) {
                                    damageEnemy(0x08, 0, projectiles[i][9]);
                                }
                                break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < projectiles.length; i++) {
            // Hostile shots that do not pierce vanish on hitting the hero; piercing ones hit on
            // every frame they overlap.
            if (projectiles[i][0] == 1 && projectiles[i][5] == 1) {
                if (projectileDefs[projectiles[i][1]][8] == 0) {
                    if (damagePlayer(projectiles[i][3], projectiles[i][4], projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][3], projectiles[i][9])) {
                        projectiles[i][0] = 0;
                    }
                } else {
                    damagePlayer(projectiles[i][3], projectiles[i][4], projectileDefs[projectiles[i][1]][2], projectileDefs[projectiles[i][1]][3], projectiles[i][9]);
                }
            }
        }
        // Flyers, hooks and rising smoke plumes deal 1 damage per frame of contact.
        for (short i = 0; i < flyers.length; i++) {
            if (flyers[i][0] == 1) {
                damagePlayer(flyers[i][4] + 4, flyers[i][5] - 0xF, 0xF, 0xF, 1);
            }
        }
        for (short i = 0; i < hooks.length; i++) {
            if (hooks[i][0] == 1) {
                damagePlayer(hooks[i][3] + 2, hooks[i][4] - 0xF, 0x10, 0xF, 1);
            }
        }
        for (short i = 0; i < smokes.length; i++) {
            if (smokes[i][0] == 1) {
                if (smokes[i][1] > 0) {
                    damagePlayer(smokes[i][3] + 2, smokes[i][4] - smokes[i][2], 7, smokes[i][2], 1);
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 1) {
                // At the last frame, modes 0, 4 and 5 remove the shot, 1 and 2 loop back to frame
                // 0, and 3 keeps the last frame.
                if (projectiles[i][6] < projectileDefs[projectiles[i][1]][7] - 1) {
                    projectiles[i][6]++;
                } else {
                    switch (projectileDefs[projectiles[i][1]][6]) {
                        default:
                            break;
                        case 0:
                            projectiles[i][0] = 0;
                            break;
                        case 1:
                        case 2:
                            projectiles[i][6] = 0;
                            break;
                        case 4:
                        case 5:
                            projectiles[i][0] = 0;
                            break;
                    }
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 1 && projectiles[i][7] != -1) {
                // [8] counts steps in the current row. Each step moves dx, mirrored when facing
                // left, and dy. After the row's step count, the chain moves to the next row, or
                // ends the shot at -1. For example, row {4, 0, -1, 5} gives five 4-px steps, then
                // removal.
                if (projectiles[i][8] < moveTable[projectiles[i][7]][3]) {
                    projectiles[i][8]++;
                    if (projectiles[i][2] == 0) {
                        projectiles[i][3] += moveTable[projectiles[i][7]][0];
                    } else {
                        projectiles[i][3] -= moveTable[projectiles[i][7]][0];
                    }
                    projectiles[i][4] += moveTable[projectiles[i][7]][1];
                } else if (moveTable[projectiles[i][7]][2] == -1) {
                    projectiles[i][0] = 0;
                } else {
                    projectiles[i][8] = 0;
                    projectiles[i][7] = moveTable[projectiles[i][7]][2];
                    if (projectiles[i][2] == 0) {
                        projectiles[i][3] += moveTable[projectiles[i][7]][0];
                    } else {
                        projectiles[i][3] -= moveTable[projectiles[i][7]][0];
                    }
                    projectiles[i][4] += moveTable[projectiles[i][7]][1];
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 1) {
                // Shots are removed once fully outside 0 to screenWidth horizontally or 0 to
                // GameCanvas.bottomY vertically.
                if (projectiles[i][3] >= GameCanvas.screenWidth || projectiles[i][3] + projectileDefs[projectiles[i][1]][2] <= 0) {
                    projectiles[i][0] = 0;
                }
                if (projectiles[i][4] >= GameCanvas.bottomY || projectiles[i][4] + projectileDefs[projectiles[i][1]][3] <= 0) {
                    projectiles[i][0] = 0;
                }
            }
        }
    }

    /**
     * Fills the first free soldier slot and returns false when all eight are busy. Hit points come
     * to 70 on levels 1 and 2 and 80 on 3 and 4. type 0 is a map soldier, 1 a wave soldier dropped
     * onto the floor under x + 20, and 2 a summoned soldier that starts in the appear effect.
     */
    private boolean spawnSoldier(int objectIdx, int x, int y, int type) {
        for (int i = 0; i < soldiers.length; i++) {
            if (soldiers[i][0] == 0) {
                soldiers[i][0] = 1;
                soldiers[i][4] = x;
                soldiers[i][5] = y;
                if (x >= 120) {
                    soldiers[i][6] = 2;
                } else {
                    soldiers[i][6] = 0;
                }
                // hit points grow every two levels
                soldiers[i][7] = 60 + 10 * (levelNumber + 1 >> 1);
                soldiers[i][8] = 0;
                soldiers[i][2] = 0;
                soldiers[i][3] = objectIdx;
                soldiers[i][1] = type;
                switch (type) {
                    default:
                        break;
                    case 1:
                        soldiers[i][5] = findGroundY(x + 20, 60, 0xDC, 0);
                        break;
                    case 2:
                        soldiers[i][1] = 0;
                        soldiers[i][0] = 3;
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Hangs a hook from a map object with 50 hit points. Its head descends to 20 px above the
     * first floor found within 120 px below the object, or to y 100 when there is none.
     */
    private void spawnHook(short objectIdx) {
        for (short i = 0; i < hooks.length; i++) {
            if (hooks[i][0] == 0) {
                hooks[i][0] = 1;
                hooks[i][1] = 0;
                hooks[i][2] = objectIdx;
                hooks[i][3] = objects[objectIdx][2];
                hooks[i][4] = objects[objectIdx][3];
                hooks[i][5] = 50;
                hooks[i][6] = objects[objectIdx][4];
                hooks[i][7] = 0;
                int groundY;
                groundY = findGroundY(hooks[i][3] + 2, hooks[i][4], hooks[i][4] + 120, 0);
                if (groundY == -1) {
                    hooks[i][8] = 100;
                } else {
                    hooks[i][8] = groundY - 20;
                }
                return;
            }
        }
    }

    /**
     * Loads the gulper sheet on first use, then fills the first free slot, doing nothing when all
     * five are busy. Gulpers have 150 hit points and face left at x 120 or more. Types 0, 1 and 2
     * mean map, wave and summoned, as for spawnSoldier.
     */
    private void spawnGulper(int objectIdx, int x, int y, int type) {
        if (gulpSheet == null) {
            try {
                gulpSheet = Image.createImage("/gulp.png");
            } catch (Exception e) {
            }
        }
        for (short i = 0; i < gulpers.length; i++) {
            if (gulpers[i][0] == 0) {
                gulpers[i][2] = 1;
                gulpers[i][3] = objectIdx;
                gulpers[i][4] = x;
                gulpers[i][5] = y;
                if (gulpers[i][4] >= 0x78) {
                    gulpers[i][6] = 2;
                } else {
                    gulpers[i][6] = 0;
                }
                gulpers[i][7] = 150;
                gulpers[i][8] = 0;
                gulpers[i][9] = 0;
                gulpers[i][0] = 1;
                gulpers[i][1] = type;
                switch (type) {
                    default:
                        break;
                    case 1:
                        gulpers[i][5] = findGroundY(gulpers[i][4] + 20, 60, 0xDC, 1);
                        break;
                    case 2:
                        gulpers[i][1] = 0;
                        gulpers[i][0] = 3;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Checks overlap between the hero box (x to x + 30, y - 30 to y) and the given rectangle; the
     * enemy sight and reach checks all go through it.
     */
    private static boolean playerInRect(int left, int right, int top, int bottom) {
        if ((Hero.posX <= left && Hero.posX + 30 >= left || Hero.posX >= left && Hero.posX <= right) && (Hero.posY - 30 <= top && Hero.posY >= top || Hero.posY - 30 >= top && Hero.posY - 30 <= bottom)) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the ax soldier sheet when it is null, as after a boss screen released it, then fills
     * the first free slot with 100 hit points and a 40-frame wait before the first roll.
     */
    private void spawnAxSoldier(int objectIdx, int x, int y) {
        if (axSoldierSheet == null) {
            try {
                axSoldierSheet = Image.createImage("/axsoldier.png");
            } catch (Exception e) {
            }
        }
        for (short i = 0; i < axSoldiers.length; i++) {
            if (axSoldiers[i][0] == 0) {
                axSoldiers[i][0] = 1;
                axSoldiers[i][1] = 0;
                axSoldiers[i][2] = 0;
                axSoldiers[i][3] = objectIdx;
                axSoldiers[i][4] = x;
                axSoldiers[i][5] = y;
                if (x >= 0x78) {
                    axSoldiers[i][6] = 2;
                } else {
                    axSoldiers[i][6] = 0;
                }
                axSoldiers[i][7] = 100;
                axSoldiers[i][8] = 40;
                axSoldiers[i][9] = 0;
                return;
            }
        }
    }

    /**
     * Records which enemy the HUD health bar follows; update clears it when that enemy goes away.
     */
    private void setTargetBar(int type, int index, int maxHp, int curHp) {
        targetBar[0] = 1;
        targetBar[1] = type;
        targetBar[2] = index;
        targetBar[3] = maxHp;
        targetBar[4] = curHp;
    }

    /**
     * Applies a hero shot's damage by enemy kind (0 soldier, 1 ax soldier, 2 mouse, 5 flyer, 6
     * hook, 7 gulper, 8 boss). It points the HUD bar at the target while the target survives.
     */
    private void damageEnemy(int enemyType, int enemyIdx, int damage) {
        switch (enemyType) {
            default:
                break;
            case 0:
                // Any hit interrupts the soldier with the hurt state, whatever it was doing.
                soldiers[enemyIdx][1] = 4;
                soldiers[enemyIdx][7] -= damage;
                soldiers[enemyIdx][8] = 0;
                soldiers[enemyIdx][2] = 0;
                if (soldiers[enemyIdx][7] <= 0) {
                    soldiers[enemyIdx][7] = 0;
                    if (soldiers[enemyIdx][3] >= 0) {
                        soldiers[enemyIdx][0] = 2;
                    } else {
                        soldiers[enemyIdx][0] = 0;
                    }
                    soldiers[enemyIdx][8] = 50 + randomRange(200);
                    spawnSparks(soldiers[enemyIdx][4] + 20, soldiers[enemyIdx][5] - 15, 10, 10, 6);
                    spawnPickup(-1, soldiers[enemyIdx][4], soldiers[enemyIdx][5] - 20, -1);
                    // In wave mode 5, the fight ends once no spawned soldier (index -1) is still
                    // alive, waiting or appearing. The one just killed has already been freed, so
                    // it does not count.
                    if (Level.bossMode == 5) {
                        boolean bossDefeated;
                        bossDefeated = true;
                        for (short i = 0; i < soldiers.length; i++) {
                            if (soldiers[i][3] == -1 && soldiers[i][0] > 0) {
                                bossDefeated = false;
                                break;
                            }
                        }
                        if (bossDefeated) {
                            Level.bossMode = 2;
                            bossState[8] = 30;
                            Level.bossPhase = 2;
                        }
                    }
                }
                if (soldiers[enemyIdx][0] == 1) {
                    setTargetBar(0, enemyIdx, 60 + 10 * (levelNumber + 1 >> 1), soldiers[enemyIdx][7]);
                }
                break;
            case 1:
                // Six frames of hurt follow, then a counter-strike (state 3 leads to state 1).
                axSoldiers[enemyIdx][8] = 6;
                axSoldiers[enemyIdx][1] = 3;
                axSoldiers[enemyIdx][7] -= damage;
                axSoldiers[enemyIdx][2] = 0;
                if (axSoldiers[enemyIdx][7] <= 0) {
                    axSoldiers[enemyIdx][0] = 2;
                    axSoldiers[enemyIdx][8] = 50 + randomRange(200);
                    spawnSparks(axSoldiers[enemyIdx][4] + 17, axSoldiers[enemyIdx][5] - 17, 10, 10, 6);
                    spawnPickup(-1, axSoldiers[enemyIdx][4], axSoldiers[enemyIdx][5] - 20, -1);
                }
                if (axSoldiers[enemyIdx][0] == 1) {
                    setTargetBar(1, enemyIdx, 100, axSoldiers[enemyIdx][7]);
                }
                break;
            case 2:
                // Each hit stuns the mouse for 2 frames and may drop a pickup: randomRange(24) - 1
                // is 0 to 23, and only 0 to 7 spawn, one time in three. Its death is handled in
                // update.
                miceState[8] = 2;
                miceState[7] = 2;
                miceState[6] -= damage;
                spawnPickup(-1, miceState[3] + 20, miceState[4] - 16, randomRange(24) - 1);
                break;
            case 5:
                flyers[enemyIdx][8] = 2;
                flyers[enemyIdx][1] = 2;
                flyers[enemyIdx][7] -= damage;
                flyers[enemyIdx][2] = 0;
                if (flyers[enemyIdx][7] <= 0) {
                    flyers[enemyIdx][0] = 0;
                    spawnSparks(flyers[enemyIdx][4] + 11, flyers[enemyIdx][5] - 8, 6, 6, 4);
                    spawnPickup(-1, flyers[enemyIdx][4], flyers[enemyIdx][5] - 20, -1);
                    // A destroyed flyer respawns at once from its map object and re-enters after
                    // the entry delay.
                    spawnFlyer(flyers[enemyIdx][3], objects[flyers[enemyIdx][3]][2], objects[flyers[enemyIdx][3]][3]);
                }
                if (flyers[enemyIdx][0] == 1) {
                    setTargetBar(2, enemyIdx, 50, flyers[enemyIdx][7]);
                }
                break;
            case 6:
                hooks[enemyIdx][5] -= damage;
                if (hooks[enemyIdx][5] <= 0) {
                    // The slot is freed before spawnHook, which takes the first free slot. When
                    // that slot is this one, the lines after it turn the fresh hook into a
                    // 40-frame respawn wait.
                    hooks[enemyIdx][0] = 0;
                    spawnSparks(hooks[enemyIdx][3] + 11, hooks[enemyIdx][4] - 8, 6, 6, 3);
                    spawnHook((short) hooks[enemyIdx][2]);
                    hooks[enemyIdx][6] = 40;
                    hooks[enemyIdx][0] = 2;
                }
                if (hooks[enemyIdx][0] == 1) {
                    setTargetBar(3, enemyIdx, 50, hooks[enemyIdx][5]);
                }
                break;
            case 7:
                // A gulper hit only sets the 5-frame freeze and does not change its behaviour.
                gulpers[enemyIdx][9] = 5;
                gulpers[enemyIdx][7] -= damage;
                if (gulpers[enemyIdx][7] <= 0) {
                    gulpers[enemyIdx][8] = 100 + randomRange(300);
                    if (gulpers[enemyIdx][3] >= 0) {
                        gulpers[enemyIdx][0] = 2;
                    } else {
                        gulpers[enemyIdx][0] = 0;
                    }
                    spawnSparks(gulpers[enemyIdx][4] + 20, gulpers[enemyIdx][5] - 15, 10, 10, 6);
                    spawnPickup(-1, gulpers[enemyIdx][4], gulpers[enemyIdx][5] - 20, -1);
                    if (Level.bossMode == 5) {
                        boolean bossDefeated;
                        bossDefeated = true;
                        for (short i = 0; i < gulpers.length; i++) {
                            if (gulpers[i][3] == -1 && gulpers[i][0] > 0) {
                                bossDefeated = false;
                                break;
                            }
                        }
                        if (bossDefeated) {
                            Level.bossMode = 2;
                            bossState[8] = 30;
                            Level.bossPhase = 2;
                        }
                    }
                }
                if (gulpers[enemyIdx][0] == 1) {
                    setTargetBar(4, enemyIdx, 150, gulpers[enemyIdx][7]);
                }
                break;
            case 8:
                // The 6-frame blink restarts only after the previous one has ended, but damage
                // lands on every hit.
                if (bossState[15] == 0) {
                    bossState[15] = 6;
                }
                bossState[7] -= damage;
                if (bossState[7] <= 0) {
                    // The boss's death starts the 30-frame victory countdown and drops five
                    // pickups 10 px apart with kinds 0 to 15, so about half of them appear.
                    Level.bossMode = 2;
                    Level.bossPhase = 2;
                    bossState[8] = 30;
                    spawnSparks(bossState[5] + 20, bossState[6] - 15, 20, 20, 8);
                    for (short i = 0; i < 5; i++) {
                        spawnPickup(-1, bossState[5] - 30 + i * 10, bossState[6] - 30, randomRange(16) - 1);
                    }
                }
                if (Level.bossMode == 1) {
                    // Kinds 5 to 8 of the HUD bar select the boss portrait by boss type.
                    setTargetBar(5 + bossState[3], 0, 800 + levelNumber * 100, bossState[7]);
                }
                break;
        }
    }

    /**
     * Replaces all records in the game's record store with one 200-byte record. It holds the
     * level, map, objectDone flags, hero x and y as little-endian 16-bit values, facing, power-up
     * and every stat as little-endian 16-bit. The whole layout must fit in 200 bytes, and loadGame
     * reads it back in the same order.
     */
    public final void saveGame() {
        RecordStore gameStore = null;
        try {
            gameStore = RecordStore.openRecordStore("GodPower", true);
            RecordEnumeration recordEnum = gameStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                gameStore.deleteRecord(recordEnum.nextRecordId());
            }
            byte[] saveData = new byte[200];
            saveData[0] = (byte) levelNumber;
            saveData[1] = (byte) currentMap;
            int offset = 2;
            for (short i = 0; i < objectDone.length; i++) {
                saveData[offset++] = (byte) objectDone[i];
            }
            // loadGame reads the position as unsigned, so a negative x is stored as 0.
            if (Hero.posX < 0) {
                Hero.posX = 0;
            }
            saveData[offset++] = (byte) (Hero.posX);
            saveData[offset++] = (byte) (Hero.posX >> 8);
            saveData[offset++] = (byte) Hero.posY;
            saveData[offset++] = (byte) (Hero.posY >> 8);
            saveData[offset++] = (byte) Hero.facing;
            saveData[offset++] = (byte) Hero.activeItem;
            // The loader reads stats as unsigned 16-bit, so a dialogRow of -1 is stored as 100.
            if (GameCanvas.dialogRow == -1) {
                Hero.stats[17] = 100;
            } else {
                Hero.stats[17] = GameCanvas.dialogRow;
            }
            for (short i = 0; i < Hero.stats.length; i++) {
                saveData[offset++] = (byte) Hero.stats[i];
                saveData[offset++] = (byte) (Hero.stats[i] >> 8);
            }
            int recordId;
            // The record is added and then written again under the id it received; store errors
            // are only printed.
            recordId = gameStore.addRecord(saveData, 0, saveData.length);
            gameStore.setRecord(recordId, saveData, 0, saveData.length);
            if (gameStore != null) {
                gameStore.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception e) {
            (e).printStackTrace();
        }
    }

    /**
     * Restores the first saved record and returns true, or false when there is none or reading
     * fails. loadLevel rebuilds the level from its start, then the saved map replaces the starting
     * map. The objectDone flags are restored before spawnObjects, so collected items and opened
     * doors stay as they were.
     */
    public final boolean loadGame() {
        boolean hasSave;
        RecordStore gameStore = null;
        try {
            hasSave = false;
            gameStore = RecordStore.openRecordStore("GodPower", true);
            RecordEnumeration recordEnum = gameStore.enumerateRecords(null, null, true);
            if (recordEnum.hasNextElement()) {
                byte[] saveData = gameStore.getRecord(recordEnum.nextRecordId());
                loadLevel(saveData[0] & 0xFF);
                currentMap = (short) (saveData[1] & 0xFF);
                // loadLevel already built the starting screen; loading again for the saved map
                // replaces it.
                loadObjects();
                int offset = 2;
                for (short i = 0; i < objectDone.length; i++) {
                    objectDone[i] = (short) (saveData[offset++] & 0xFF);
                }
                Hero.posX = saveData[offset++] & 0xFF;
                Hero.posX += (saveData[offset++] & 0xFF) << 8;
                Hero.posY = saveData[offset++] & 0xFF;
                Hero.posY += (saveData[offset++] & 0xFF) << 8;
                Hero.facing = (short) (saveData[offset++] & 0xFF);
                Hero.activeItem = saveData[offset++] & 0xFF;
                for (short i = 0; i < Hero.stats.length; i++) {
                    Hero.stats[i] = saveData[offset++] & 0xFF;
                    Hero.stats[i] += (saveData[offset++] & 0xFF) << 8;
                }
                spawnObjects();
                hasSave = true;
            }
            if (gameStore != null) {
                gameStore.closeRecordStore();
            }
            return hasSave;
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception e) {
            (e).printStackTrace();
        }
        return false;
    }

    /**
     * Draws the same head icon that the HUD bar uses for boss type 3 (kind 8).
     */
    final void drawIcon(Graphics g, int x, int y) {
        GameCanvas.drawRegionClipped(g, headSheet, 0x3B, 0x1C, 0x13, 0x14, x, y);
    }

    /**
     * Draws a mirrored portrait at the bottom right, chosen by the speaker code.
     */
    final void drawSpeaker(Graphics g, int speaker) {
        switch (speaker) {
            case 0x01:
                g.drawRegion(soldierImages[0x01], 0, 0, 39, 33, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - 41, GameCanvas.bottomY - 37, 0);
                break;
            case 0x02:
                g.drawRegion(bossImages[0x02], 0x2C, 0x00, 0x16, 0x31, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - 25, GameCanvas.bottomY - 50, 0);
                break;
            case 0x03:
                g.drawRegion(bossImages[0x00], 0, 5, 75, 51, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - 40, GameCanvas.bottomY - 50, 0);
                break;
            case 0x04:
                // The gulper sheet is loaded only when a gulper spawns, so it is fetched here when
                // missing.
                if (gulpSheet == null) {
                    try {
                        gulpSheet = Image.createImage("/gulp.png");
                    } catch (Exception e) {
                    }
                }
                g.drawRegion(gulpSheet, 214, 0, 30, 40, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - 30, GameCanvas.bottomY - 43, 0);
                break;
            case 0x05:
                g.drawImage(bossImages[0x02], GameCanvas.screenWidth - 30, GameCanvas.bottomY - 45, 0);
                break;
        }
    }
}
