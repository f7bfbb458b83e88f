/*
 * Holds and runs one level of a side-scrolling action game: it reads a level map resource split
 * into a grid of screens, loads the current screen's objects, and fills fixed-size slot tables for
 * soldiers, axe throwers, a mouse, flyers, chains, knights, bullets, pickups, rising bars, spark
 * bursts and an optional boss. Each frame a caller runs update() to advance every actor,
 * updateBullets() to move shots and apply hits, then drawScene(), drawBullets() and drawHud() to
 * render. Player position and stats live in static fields of Player, which most methods read and
 * write directly. loadMainImages() must run before loadLevel(), which writes into the soldier
 * image array it creates, and loadFrames() must run before pickups or bullets are spawned or
 * drawn. saveGame() and loadGame() store the level, screen, section flags, position and stats in a
 * record store.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameWorld
{
  /**
   * Trajectory table from script 5; a row is used as dx, dy, next row index (-1 ends the chain)
   * and, for bullets, the number of steps to take before moving to the next row.
   */
  private int trajectories[][];//运动轨迹
  /**
   * Objects of the current screen, seven ints each: active flag, type, x, y, a type-specific
   * parameter, draw layer 0 to 2, and an index into sectionFlags. Rebuilt by loadObjects() every
   * time the screen changes.
   */
  private int objects[][];//游戏场景
  /**
   * Particle positions for spark bursts: each of the 8 rows is one particle, and columns idx*2 and
   * idx*2+1 hold its x and y for spark slot idx, so the 10 columns cover the 5 sparkEffects slots.
   */
  private int sparkPoints[][];//移动的动画
  /**
   * Per-frame movement of each of the 8 spark particles, added to the matching sparkPoints row by
   * updateSparks().
   */
  private int sparkOffsets[][];//运动规则
  /**
   * Spark burst slots: [0] active flag, [1] frames elapsed, [2] lifetime in frames.
   */
  private int sparkEffects[][];//爆炸效果
		
  /**
   * touchesBoss() sets 1 and interact() sets 6; drawScene() draws the plain marker for 0 or 6 and
   * otherwise frame hitEffect-1 of bossEffectImage.
   */
  public static short hitEffect;//0为无效果
  private Image tileImages[];//场景绘制图
  private Image hudImage;
  private Image barImage;//主角生命值及魔法值
  private Image missileImage;
  private Image effect1Image;
  private Image cloudImage;//云朵
  private Image ladderImage;//梯子
  private Image soldierImages[];//士兵姿态、动作图
  private Image axSoldierImage;//抛斧兵姿态、动作图
  private Image miceImage;//老鼠
  private Image doorImage;//门
  private Image gulpImage;//骑士
  private Image headImage;//顶部头像
  private Image bossImages[];//boss
  /**
   * Boss data. For a fought boss, initBoss() lays it out as mode, action, animation frame, boss
   * kind, facing (0 right, 2 left), x, ground y, hit points, timer, three frame widths, an extra
   * value, unused slot, decision timer and hit-flash timer. For wave levels bossShoot() reads it
   * as enemy kind, waves left, enemies per wave, spawn side, spawned this wave and spawn delay.
   */
  private int bossState[];
  private Image bossEffectImage;
  private Image powerImage;
  /**
   * 0 no boss, 1 boss fight run by updateBoss(), 2 countdown in bossState[8] that then sets 3, 4
   * enemy waves from bossShoot(), 5 waves finished and damageEnemy() waits for the last wave enemy
   * to die.
   */
  public static short bossPhase;
  /**
   * Screen index holding the boss; spawnObjects() calls setupBoss() there and checkScreenEdge()
   * will not let the player walk off it sideways.
   */
  private short checkpoint;//关口

  /**
   * Width of the screen grid; a screen index is row * columns + column, so screenIndex / columns
   * is the row and screenIndex % columns the column.
   */
  private short columns;
  private short rows;
  public static short level;//关卡
  /**
   * One persistence flag per collectable or door in the level, sized by a byte of the map header;
   * 1 means taken or opened, and spawnObjects() reads them so such objects stay gone on re-entry.
   */
  private short sectionFlags[];
  /**
   * One row per screen: byte offset of that screen's object records from the start of the map
   * file, and the number of records.
   */
  private int sectionTable[][];
  /**
   * Start screen, start x and start y from the map header.
   */
  private int startPos[];
  /**
   * Screen size in map units; actors leaving 0..mapWidth or falling below mapHeight are removed or
   * trigger a screen change.
   */
  private short mapWidth;
  private short mapHeight;
  private short screenIndex;
  /**
   * Source rectangles (x, y, width, height) in the HUD image; rows 0 and 1 are HUD parts and a
   * pickup's kind selects its row, so width and height also serve as the pickup's hit box.
   */
  private int frameRects[][];//绘制各个场景时的坐标
  /**
   * One row per shot type: source rectangle at 0 to 3, image choice at 4 (nonzero uses
   * bossEffectImage, 1 is not drawn), first trajectory row at 5, animation mode at 6, frame count
   * at 7, piercing flag at 8 (0 means the shot stops at its first hit), vertical anchor at 9, base
   * damage at 10 and damage per power level at 11.
   */
  private int shotTypes[][];//子弹类型以及对应参数
  /**
   * Rising bars: [0] 0 free, 2 waiting to start, 1 running; [1] phase; [2] current height; [3] x;
   * [4] base y; [5] start delay; [6] rest time at the bottom; [7] phase countdown.
   */
  private int floatingBars[][];
  /**
   * Soldier slots: [0] 0 free, 1 alive, 2 waiting to respawn, 3 playing the appear effect; [1]
   * action; [2] frame; [3] owning object index or -1 for boss-spawned; [4] x; [5] feet y; [6]
   * facing; [7] hit points; [8] timer.
   */
  private int soldiers[][];//士兵
  /**
   * Bullet slots: [0] active; [1] shot type; [2] direction (0 right); [3] x; [4] y; [5] owner, 0
   * player and 1 enemy; [6] animation frame; [7] trajectory row or -1; [8] steps taken on that
   * row; [9] damage.
   */
  private int bullets[][];//子弹
  /**
   * Pickup slots: [0] 0 free, 1 resting, 2 flying or falling; [1] object index or -1; [2]
   * sectionFlags index or -1; [3] x; [4] y; [5] kind; [6] animation frame; [7] trajectory row
   * while flying, frame delay while resting.
   */
  private int pickups[][];//物品提拾
  /**
   * Axe thrower slots with the soldier layout, plus [9] as the number of throws left in a volley.
   */
  private int walkers[][];//斧兵
  /**
   * Single mouse: [0] 0 gone, 1 active, 2 waiting to enter; [1] object index; [2] frame; [3] x;
   * [4] feet y; [5] facing; [6] hit points; [7] timer; [8] action.
   */
  private int miceState[];
  /**
   * Flyer slots: [0] 0 free, 1 active, 2 waiting to enter; [1] action; [2] frame; [3] object
   * index; [4] x; [5] feet y; [6] facing; [7] hit points; [8] timer.
   */
  private int flyers[][];//飞鸟
  /**
   * Chain slots: [0] 0 free, 1 active, 2 waiting to respawn, 3 appear effect; [1] phase; [2]
   * anchor object index; [3] x; [4] y of the hanging body; [5] hit points; [6] respawn delay; [7]
   * timer; [8] lowest y it descends to.
   */
  private int chains[][];//绳索
  private int alarm[];
  /**
   * Knight slots with the soldier layout, plus [9] as a hurt timer that pauses the knight and
   * makes drawScene() blink it.
   */
  private int knights[][];//骑士
  /**
   * Thousands, hundreds, tens and units of the star count, recomputed by updateDigits().
   */
  private short digits[];
  /**
   * Star count the digits were last computed from; update() recomputes only when Player.stats[4]
   * differs.
   */
  private int lastStars;
  /**
   * Counts down one per update(); drawHud() uses 20, 19 and 18 as the banner's slide-in frames and
   * shows the text from 17 down to 1.
   */
  private int messageTimer;
  private String messages[];//自定义文字，如(保存完毕)
  private int messageIndex;//自定义索引
  Random random;
  Font font;
  private int targetX;
  private int targetY;
	
  /**
   * Fills the message strings, chosen later by index through showMessage() and applyPickup(), and
   * the spark movement table.
   */
  private void initTables()
  {
    messages = (new String[]
    {
      "\u5F97\u5230\u56DE\u8840\u5242", "\u5F97\u5230\u51DD\u795E\u6DB2", "\u751F\u547D\u4E0A\u9650\u52A0+10", "\u6CD5\u529B\u4E0A\u9650\u52A0+10", "\u5F97\u5230\u94B1\u888B",
      "\u5C04\u65E5\u5F13\u653B\u51FB\u529B\u589E\u5F3A", "\u706D\u9B54\u65A9\u653B\u51FB\u529B\u589E\u5F3A", "\u9632\u5FA1\u529B\u589E\u52A0", "\u5F97\u5230\u94A5\u5319", "\u5F97\u5230\u661F\u5E01",
      "\u5C04\u65E5\u5F13\u5347\u7EA7", "\u706D\u9B54\u65A9\u5347\u7EA7", "\u7D2B\u7535\u7834\u5347\u7EA7", "\u5B9D\u7BB1", "\u5269\u4F59\u65F6\u95F4\u589E\u52A0",
      "\u7A7A\u7684\u5B9D\u7BB1", "\u4E00\u6247\u4E0A\u9501\u7684\u95E8", "\u6CA1\u6709\u94A5\u5319", "\u6CD5\u529B\u4E0D\u8DB3", "\u6570\u636E\u4FDD\u5B58\u4E2D...",
      "\u4FDD\u5B58\u5B8C\u6BD5", "4/6\u952E\u5DE6\u53F3\u524D\u8FDB", "2\u952E\u8DF3\u8DC3", "5\u952E'\u706D\u9B54\u65A9'\u653B\u51FB", "1\u952E'\u5C04\u65E5\u5F13'\u653B\u51FB",
      "3\u952E'\u7A7F\u4E91\u523A'\u653B\u51FB", "0\u952E'\u7D2B\u7535\u7834'\u653B\u51FB", "*\u952E\u4F7F\u7528'\u56DE\u8840\u5242'", "#\u952E\u4F7F\u7528'\u51DD\u795E\u6DB2'", "'\u94A5\u5319'\u53EF\u6253\u5F00\u4E0A\u9501\u7684\u95E8",
      "\u5728\u5750\u6807\u5904\u63095\u952E\u53EF\u5B58\u6863", "\u5546\u5E97\u53EF\u8D2D\u4E70\u9053\u5177", "\u5B9D\u7BB1\u53EF\u5F97\u5230\u672A\u77E5\u7684\u5B9D\u7269", "\u901A\u5173\u65F6\u95F4\u589E\u957F",
      "\u6F06\u9ED1\u7684\u5C71\u6D1E...\u53EF\u4EE5\u8FDB\u5165", "\u5371\u9669....", "\u5269\u4F59\u65F6\u95F4\u4E0D\u8DB3...", "\u4E25\u91CD\u53D7\u4F24...", "\u65F6\u95F4\u5230..."
    });
    sparkOffsets = (new int[][]
      {
        {
          -2, -1
        }, {
          -1, -2
        }, {
          1, -3
        }, {
          2, -3
        }, {
          2, 1
        }, {
          3, 2
        }, {
          -1, 3
        }, {
          -2, 4
        }
      });
    sparkPoints = new int[8][10];
  }
	
  /**
   * Starts a rising bar in the first free slot at the object's x and y, with the object's
   * parameter as start delay and 40 frames of rest; with every slot busy the request is dropped.
   */
  private void spawnBar(int objIndex)
  {
    for (short idx = 0; idx < floatingBars.length; idx++)
    {
      if (floatingBars[idx][0] != 0)
      {
        continue;
      }
      floatingBars[idx][0] = 2;
      floatingBars[idx][1] = 0;
      floatingBars[idx][2] = 0;
      floatingBars[idx][3] = objects[objIndex][2];
      floatingBars[idx][4] = objects[objIndex][3];
      floatingBars[idx][5] = objects[objIndex][4];
      floatingBars[idx][6] = 40;
      floatingBars[idx][7] = floatingBars[idx][6];
      return;
    }

  }

  /**
   * Frees every pickup slot that is in use.
   */
  void clearPickups()
  {
    for (short idx = 0; idx < pickups.length; idx++)
    {
      if (pickups[idx][0] > 0)
      {
        pickups[idx][0] = 0;
      }
    }
  }

  /**
   * Steps each rising bar. A waiting bar counts down its delay, then enters phase 1 and grows 6
   * per frame until its height reaches 24 (0, 6, 12, 18, 24); phase 2 holds for 10 frames, phase 3
   * shrinks by 6 back to 0, and phase 0 rests for the value in [6] before growing again.
   * updateBullets() hurts the player while the height is above 0.
   */
  private void updateBars()
  {
    for (short idx = 0; idx < floatingBars.length; idx++)
    {
      switch (floatingBars[idx][0])
      {
      case 1: // '\001'
        switch (floatingBars[idx][1])
        {
        case 0: // '\0'
        case 2: // '\002'
          // Phases 0 and 2 share the countdown; incrementing the phase moves 0 to 1 (grow) and 2
          // to 3 (shrink).
          if (floatingBars[idx][7] > 0)
          {
            floatingBars[idx][7]--;
          }
          else
          {
            floatingBars[idx][7] = 0;
            floatingBars[idx][1]++;
          }
          break;

        case 1: // '\001'
          if (floatingBars[idx][2] < 24)
          {
            floatingBars[idx][2] += 6;
          }
          else
          {
            floatingBars[idx][1] = 2;
            floatingBars[idx][7] = 10;
          }
          break;

        case 3: // '\003'
          if (floatingBars[idx][2] > 0)
          {
            floatingBars[idx][2] -= 6;
          }
          else
          {
            floatingBars[idx][1] = 0;
            floatingBars[idx][7] = floatingBars[idx][6];
          }
          break;
        }
        break;

      // Start delay from the map object; on reaching 0 the bar becomes active and begins growing
      // at once with height 0.
      case 2: // '\002'
        if (floatingBars[idx][5] > 0)
        {
          floatingBars[idx][5]--;
        }
        else
        {
          floatingBars[idx][0] = 1;
          floatingBars[idx][7] = 0;
          floatingBars[idx][1] = 1;
        }
        break;
      }
    }

  }

  /**
   * Starts a burst in the first free spark slot at (x, y) lasting life frames; full table drops
   * the request. Each quadrant seeds two particles at random offsets of 1..w and 1..h, and the
   * minus 2 centres the 5 by 5 dot, so for x 100 and w 10 an up-left particle starts between 88
   * and 97.
   */
  private void spawnSparks(int x, int y, int w, int h, int life)
  {
    for (short idx = 0; idx < sparkEffects.length; idx++)
    {
      if (sparkEffects[idx][0] != 0)
      {
        continue;
      }
      sparkEffects[idx][0] = 1;
      sparkEffects[idx][1] = 0;
      sparkEffects[idx][2] = life;

      int unusedA = 1;
      int unusedB = -1;
      // Quadrant 0 goes up-left, 1 up-right, 2 down-right and 3 down-left; the signs only place
      // the start points, while sparkOffsets sets the later drift.
      for (int quadrant = 0; quadrant < 4; quadrant++)
      {
        int signX = (quadrant == 1 || quadrant == 2) ? 1 : -1;
        int signY = quadrant < 2 ? -1 : 1;
        sparkPoints[quadrant * 2][idx * 2] = x + signX * randomRange(w) - 2;
        sparkPoints[quadrant * 2][idx * 2 + 1] = y + signY * randomRange(h) - 2;
        sparkPoints[quadrant * 2 + 1][idx * 2] = x + signX * randomRange(w) - 2;
        sparkPoints[quadrant * 2 + 1][idx * 2 + 1] = y + signY * randomRange(h) - 2;
      }
      return;
    }
  }

  /**
   * Moves all 8 particles of each active burst by their fixed offsets once per frame and frees the
   * slot after its lifetime, so a burst of life 6 drifts 6 steps.
   */
  private void updateSparks()
  {
    for (short idx = 0; idx < sparkEffects.length; idx++)
    {
      if (sparkEffects[idx][0] != 1)
      {
        continue;
      }
      if (sparkEffects[idx][1] < sparkEffects[idx][2])
      {
        sparkEffects[idx][1]++;
        for (int point = 0; point < 8; point++)
        {
          sparkPoints[point][idx * 2] += sparkOffsets[point][0];
          sparkPoints[point][idx * 2 + 1] += sparkOffsets[point][1];
        }

      }
      else
      {
        sparkEffects[idx][0] = 0;
      }
    }

  }
	
  /**
   * Returns false while any spark burst is still playing.
   */
  boolean isIdle()
  {
    for (int idx = 0; idx < sparkEffects.length; idx++)
    {
      if (sparkEffects[idx][0] == 1)
      {
        return false;
      }
    }

    return true;
  }
	
  /**
   * Returns true when the player is within 20 units on both axes of an active type-4 object whose
   * parameter is above 0, also setting hitEffect to 1 and reloading the effect image that
   * drawScene() then uses for that object; a failed load is ignored.
   */
  boolean touchesBoss()
  {
    for (int idx = 0; idx < objects.length; idx++)
    {
      if (objects[idx][0] == 1 && objects[idx][1] == 4 && objects[idx][4] > 0 && Math.abs(objects[idx][2] - Player.posX) <= 20 && Math.abs(objects[idx][3] - Player.posY) <= 20)
      {
        hitEffect = 1;
        try
        {
          bossEffectImage = null;
          bossEffectImage = Image.createImage("/effect.png");
        }
        catch (Exception exception) { }
        return true;
      }
    }

    return false;
  }
	
  /**
   * Runs one frame of world logic; bullets are handled separately by updateBullets().
   */
  void update()
  {
    updateSoldiers();//动态士兵
    updatePickups();
    updateSparks();
    updateWalkers();//斧兵
    updateFlyers();//空中浮物
    updateChains();//升降逻辑
    updateKnights();//骑士
    // The mouse image is only kept while the mouse exists; it is dropped here and reloaded when a
    // new mouse enters.
    if (miceState[0] > 0)//动态老鼠
    {
      updateMice();
    }
    else if (miceImage != null)
    {
      miceImage = null;
    }

    if (lastStars != Player.stats[4])
    {
      updateDigits();
    }
    if (messageTimer > 0)//动态渲染自定义文字，如保存游戏完毕等
    {
      messageTimer--;
    }
    updateBars();
    // The enemy health bar in the HUD targets one slot; once that enemy leaves the alive state, or
    // the boss runs out of hit points, the bar is switched off.
    if (pendingAction[0] == 1)
    {
      switch (pendingAction[1])
      {
      case 0: // '\0'
        if (soldiers[pendingAction[2]][0] != 1)
        {
          pendingAction[0] = 0;
        }
        break;

      case 1: // '\001'
        if (walkers[pendingAction[2]][0] != 1)
        {
          pendingAction[0] = 0;
        }
        break;

      case 2: // '\002'
        if (flyers[pendingAction[2]][0] != 1)
        {
          pendingAction[0] = 0;
        }
        break;

      case 3: // '\003'
        if (chains[pendingAction[2]][0] != 1)
        {
          pendingAction[0] = 0;
        }
        break;

      case 4: // '\004'
        if (knights[pendingAction[2]][0] != 1)
        {
          pendingAction[0] = 0;
        }
        break;

      case 5: // '\005'
        if (bossState[7] <= 0)
        {
          pendingAction[0] = 0;
        }
        break;
      }
    }
    // Phase 3 and phase 5 need no work here; phase 5 ends in damageEnemy() when the last wave
    // enemy dies.
    switch (bossPhase)
    {
    case 1: // '\001'
      updateBoss();
      break;

    case 2: // '\002'
      if (bossState[8] > 0)
      {
        bossState[8]--;
        break;
      }
      bossPhase = 3;
      break;

    case 4: // '\004'
      bossShoot();
      break;
    }
  }
	
  private void updateDigits()
  {
    lastStars = Player.stats[4];
    // Splits the coin count into thousands, hundreds, tens and units. For example, 1234 gives 1, 2,
    // 3 and 4.
    digits[0] = (short)(lastStars / 1000);
    digits[1] = (short)((lastStars - digits[0] * 1000) / 100);
    digits[2] = (short)((lastStars - digits[0] * 1000 - digits[1] * 100) / 10);
    digits[3] = (short)(lastStars % 10);
  }

  /**
   * Only the tables, digit array and random source are set up here; images, scripts and the map
   * come from loadMainImages(), loadEffectImages(), loadFrames() and loadLevel().
   */
  public GameWorld()
  {
    initTables();
    digits = new short[4];
    random = new Random();
    level = 1;
  }

  /**
   * Loads the frame rectangles, shot types and trajectories; must run before anything that spawns
   * or draws pickups and bullets.
   */
  void loadFrames(GameCanvas canvas)
  {
    frameRects = canvas.loadScripts(3);
    shotTypes = canvas.loadScripts(4);//射击类型
    trajectories = canvas.loadScripts(5);
  }
	
  /**
   * Seeds the cached star count from stats[0]; update() compares the cache with stats[4] and
   * recomputes the digits whenever they differ.
   */
  void syncScore()
  {
    lastStars = Player.stats[0];
  }
	
  /**
   * Returns a value from 1 to max inclusive; the unsigned shift clears the sign bit so the
   * remainder is never negative, and randomRange(8) - 1 gives 0..7.
   */
  private int randomRange(int max)
  {
    return ((random.nextInt() >>> 1) % max) + 1;
  }

  /**
   * Errors are printed and stop the remaining loads, leaving those images null.
   */
  void loadMainImages()
  {
    try
    {
      soldierImages = new Image[3];//士兵姿态、动作
      soldierImages[0] = Image.createImage("/soldier.png");
      tileImages = new Image[4];//场景基本显示图
      for (int i = 0; i < 4; i++)
      {
        tileImages[i] = Image.createImage((new StringBuffer()).append("/file").append(String.valueOf(i)).append(".png").toString());
      }

      hudImage = Image.createImage("/eat.png");
      missileImage = Image.createImage("/missile.png");
      cloudImage = Image.createImage("/cloud.png");
      ladderImage = Image.createImage("/ladder.png");
    }
    catch (Exception e)
    {
      System.out.println((new StringBuffer()).append("initerror: ").append(e.toString()).toString());
      e.printStackTrace();
    }
  }
	
  void loadEffectImages()
  {
    try
    {
      effect1Image = Image.createImage("/effect1.png");
      axSoldierImage = Image.createImage("/axsoldier.png");//抛斧兵姿态、动作
      barImage = Image.createImage("/box.png");//生命显示步
      doorImage = Image.createImage("/door.png");//门
      gulpImage = Image.createImage("/gulp.png");//骑士
      headImage = Image.createImage("/head.png");//头像
      powerImage = Image.createImage("/power.png");
    }
    catch (Exception e)
    {
      System.out.println((new StringBuffer()).append("initerror: ").append(e.toString()).toString());
      e.printStackTrace();
    }
  }
	
  /**
   * Resets boss and state, reads the map header and screen table for the level, loads the soldier
   * sprites for its stage and spawns the start screen. On any read failure the exception is
   * printed and the level is left partly loaded.
   */
  void loadLevel(int lvl)
  {
    level = (short)lvl;
    bossPhase = 0;
    bossImages = null;
    bossEffectImage = null;
    bossState = null;
    hitEffect = 0;
    gameState = 0;
    try
    {
      // Header layout: columns, rows, screen width, screen height, start screen, start x and start
      // y as little-endian 16-bit values, number of section flags, checkpoint screen, then four
      // bytes per screen.
      InputStream resourceAsStream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(String.valueOf(lvl)).append(".map").toString());
      System.gc();
      objects = (int[][])null;
      sectionTable = (int[][])null;
      columns = (short)(resourceAsStream.read() & 0xff);//读取地图定义
      rows = (short)(resourceAsStream.read() & 0xff);
      mapWidth = (short)(resourceAsStream.read() & 0xff);
      mapHeight = (short)(resourceAsStream.read() & 0xff);
      startPos = new int[3];
      startPos[0] = resourceAsStream.read() & 0xff;
      screenIndex = (short)startPos[0];
      startPos[1] = resourceAsStream.read() & 0xff;
      startPos[1] += (resourceAsStream.read() & 0xff) << 8;
      startPos[2] = resourceAsStream.read() & 0xff;
      startPos[2] += (resourceAsStream.read() & 0xff) << 8;
      // 16-bit values above 50000 stand for negatives, so a stored 65526 becomes -10.
      if (startPos[1] > 50000)
      {
        startPos[1] -= 65536;
      }
      if (startPos[2] > 50000)
      {
        startPos[2] -= 65536;
      }
      Player.posX = startPos[1];//更新坐标
      Player.posY = startPos[2];
      sectionFlags = new short[resourceAsStream.read() & 0xff];
      checkpoint = (short)(resourceAsStream.read() & 0xff);
      // The screen table entries are an offset and an object count, each stored as a little-endian
      // 16-bit value.
      short total = (short)(columns * rows);
      sectionTable = new int[total][2];
      for (int k = 0; k < total; k++)
      {
        sectionTable[k][0] = resourceAsStream.read() & 0xff;
        sectionTable[k][0] += (resourceAsStream.read() & 0xff) << 8;
        sectionTable[k][1] = resourceAsStream.read() & 0xff;
        sectionTable[k][1] += (resourceAsStream.read() & 0xff) << 8;
      }

      resourceAsStream.close();
      Object unused = null;
      // Slot 0 keeps the base soldier image from loadMainImages(); slots 1 and 2 are per-stage and
      // replaced here.
      soldierImages[1] = null;
      soldierImages[2] = null;
      if (lvl == 1)
      {
        soldierImages[1] = Image.createImage("/soldier11.png");//一阶段士兵姿态、动作
        soldierImages[2] = Image.createImage("/soldier12.png");//一阶段士兵姿态、动作
      }
      else
      {
        // Stage number is (lvl + 1) >> 1, so levels 2 and 3 load stage 1 and 2 sprites
        // respectively: level 2 gives 1, level 3 gives 2, level 4 gives 2.
        soldierImages[1] = Image.createImage((new StringBuffer()).append("/soldier").append(String.valueOf(lvl + 1 >> 1)).append("1.png").toString());//其它阶段士兵姿态、动作
        soldierImages[2] = Image.createImage((new StringBuffer()).append("/soldier").append(String.valueOf(lvl + 1 >> 1)).append("2.png").toString());//其它阶段士兵姿态、动作
      }
      loadObjects();//读取所有物体以及对象
      spawnObjects();//出现物体及对象
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    System.gc();
    // The countdown in stats[16] starts at 200 for levels 1 and 2 and at 100 afterwards;
    // applyPickup() kind 14 adds time up to 200.
    if (lvl > 2)
    {
      Player.stats[16] = 100;
    }
    else
    {
      Player.stats[16] = 200;
    }
  }
	
  /**
   * Allocates fresh actor tables of fixed size, which discards every actor of the previous screen;
   * the sizes limit how many of each kind can exist at once.
   */
  private void allocateArrays()
  {
    soldiers = (int[][])null;//士兵
    bullets = (int[][])null;//子弹
    miceState = null;//老鼠
    pickups = (int[][])null;//提拾道具
    sparkEffects = (int[][])null;//爆炸效果
    walkers = (int[][])null;//斧兵
    flyers = (int[][])null;
    floatingBars = (int[][])null;
    chains = (int[][])null;
    knights = (int[][])null;//骑士
    pendingAction = null;
    alarm = null;

    soldiers = new int[8][10];
    bullets = new int[20][10];
    pickups = new int[10][8];
    sparkEffects = new int[5][6];//爆炸效果
    walkers = new int[4][10];
    miceState = new int[9];
    flyers = new int[7][10];
    floatingBars = new int[6][8];
    chains = new int[6][10];
    knights = new int[5][10];
    pendingAction = new int[5];
    alarm = new int[4];
  }

  /**
   * Reads the object records of screenIndex from the level map into objects after resetting all
   * actor tables; spawnObjects() must follow to bring them to life. Errors are printed and leave
   * objects empty or null.
   */
  private void loadObjects()
  {
    allocateArrays();
    objects = (int[][])null;
    bossEffectImage = null;
    System.gc();

    try
    {
      InputStream resourceAsStream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(String.valueOf(level)).append(".map").toString());
      //读取当前画面对应的数据
      System.gc();
      // The stored offset is from the start of the file, so the skip runs on a freshly opened
      // stream.
      resourceAsStream.skip(sectionTable[screenIndex][0]);
      int count = sectionTable[screenIndex][1];
      int index = 0;
      byte rawData[] = new byte[count * 10];
      resourceAsStream.read(rawData);
      resourceAsStream.close();
      Object unused1 = null;
      objects = new int[count][7];
      int pos = 0;
      while (index < count)
      //每个物体占10个字节，前2个字节跳过
      {
        // Record layout after the two skipped bytes: type, x and y as little-endian 16-bit values,
        // parameter, draw layer, sectionFlags index.
        objects[index][0] = 1;
        pos += 2;
        objects[index][1] = rawData[pos++] & 0xff;//物体类型
        objects[index][2] = rawData[pos++] & 0xff;
        objects[index][2] += (rawData[pos++] & 0xff) << 8;
        if (objects[index][2] > 50000)
        {
          objects[index][2] -= 65536;
        }
        objects[index][3] = rawData[pos++] & 0xff;
        objects[index][3] += (rawData[pos++] & 0xff) << 8;
        if (objects[index][3] > 50000)
        {
          objects[index][3] -= 65536;
        }
        objects[index][4] = rawData[pos++] & 0xff;
        objects[index][5] = rawData[pos++] & 0xff;
        objects[index][6] = rawData[pos++] & 0xff;
        index++;
      }
      resourceAsStream = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    System.gc();
  }
	
  /**
   * Turns the loaded objects into live actors, pickups, bars and messages, sets up the boss on the
   * checkpoint screen, and returns true when the screen contains a door, whose position is left in
   * targetX and targetY (the last door if there are several).
   */
  private boolean spawnObjects()//出现物体及对象
  {
    boolean flag = false;
    for (short idx = 0; idx < objects.length; idx++)
    {
      switch (objects[idx][1])
      {
      case 4: // '\004'
        // Only a type-4 object with a positive parameter is recorded in alarm.
        if (objects[idx][4] > 0)
        {
          alarm[0] = 1;
          alarm[1] = objects[idx][2];
          alarm[2] = objects[idx][3];
          alarm[3] = 0;


        }
        break;
      case 6: // '\006'
        // A pickup whose flag is unset appears as stored; once its flag is set, only a closed
        // chest (13) reappears, turned into an open chest (15), and other collected items stay
        // gone.
        if (sectionFlags[objects[idx][6]] == 0)
        {
          spawnPickup(idx, objects[idx][2], objects[idx][3],-1);
          continue;
        }
        if (objects[idx][4] == 13)
        {
          objects[idx][4] = 15;
          spawnPickup(idx, objects[idx][2], objects[idx][3],-1);
          continue;
        }
        break;
      case 7: // '\007'
        // Object parameter picks the enemy: 0 soldier, 1 axe thrower, 2 knight, 5 flyer, 7 mouse.
        switch (objects[idx][4])
        {
        case 0: // '\0'
          spawnSoldier(idx, objects[idx][2], objects[idx][3], 0);
          break;

        case 1: // '\001'
          spawnWalker(idx, objects[idx][2], objects[idx][3]);
          break;

        case 2: // '\002'
          spawnKnight(idx, objects[idx][2], objects[idx][3],0);
          break;
        case 5: // '\005'
          spawnFlyer(idx, objects[idx][2], objects[idx][3]);
          break;

        case 7: // '\007'
          // The mouse appears once per flag: it waits 100 frames in state 2, then enters from the
          // right edge facing left when its map x is 88 or more, or from the left edge otherwise,
          // with 400 hit points.
          if (sectionFlags[objects[idx][6]] == 0)
          {
            sectionFlags[objects[idx][6]] = 1;
            miceState[0] = 2;
            miceState[1] = idx;
            miceState[2] = 0;
            miceState[4] = objects[idx][3];
            if (objects[idx][2] >= 88)
            {
              miceState[5] = 2;//方向
              miceState[3] = mapWidth - 35;//更新屏幕边沿坐标
            }
            else
            {
              miceState[5] = 0;
              miceState[3] = -35;
            }
            miceState[6] = 400;
            miceState[7] = 100;
            miceState[8] = 0;
          }
          break;
        default:
          break;
        }
        break;

      case 8: // '\b'
        spawnBar(idx);
        break;
      case 9: // '\t'
        flag = true;
        targetX = objects[idx][2];//对象坐标x,y
        targetY = objects[idx][3];
        // A locked door whose flag is set was opened before and is shown as an open door.
        if (sectionFlags[objects[idx][6]] == 1)
        {
          objects[idx][1] = 10;
        }
        break;
      case 10: // '\n'
        flag = true;
        targetX = objects[idx][2];//对象坐标x,y
        targetY = objects[idx][3];
        break;
      case 12: // '\f'
        spawnChain(idx);
        break;
      case 13: // '\r'
        // Shows tutorial message 21 plus the parameter; raising the timer to 34 keeps it hidden
        // for 14 frames, because drawHud() only draws the banner from 20 down.
        showMessage(21 + objects[idx][4]);//自定义文字
        messageTimer = 34;
        break;
      }
    }
    if (checkpoint == screenIndex)
    {
      setupBoss();
    }
    return flag;
  }

  /**
   * Enters checkpoint mode and prepares the boss of the current level; level 1 has none. Even
   * levels load three boss images and a full fight through initBoss(); odd levels use enemy waves,
   * and level 7 goes straight to the closing countdown. A failed image load ends setup silently.
   */
  private void setupBoss()
  {
    try
    {
      gameState = 1;//进入关口模式
      if (level <= 1)
      {
        return;
      }
      if (level % 2 == 0)
      {
        bossImages = new Image[3];
        bossState = new int[16];
        bossPhase = 1;
        for (short idx = 0; idx < 3; idx++)
        {
          bossImages[idx] = Image.createImage((new StringBuffer()).append("/boss").append(String.valueOf(level)).append(String.valueOf(idx)).append(".png").toString());
        }

      }
      else
      {
        bossPhase = 4;//boss出现
      }
      switch (level)
      {
      case 2: // '\002'
        initBoss(0, 38, 44, 44, 49);//boss属性初始化
        break;

      case 3: // '\003'
        // Wave data for bossShoot(): soldiers, waves counter 6 (waves run while it is 0 or more,
        // so 7 waves), 5 enemies per wave.
        bossState = (new int[]
        {
          0, 6, 5, 0, 0, 0, 0, 0, 0
        });//boss状态初始化
        break;

      case 4: // '\004'
        initBoss(1, 75, 75, 58, 55);//boss属性初始化
        bossEffectImage = Image.createImage("/missile2.png");
        break;

      case 5: // '\005'
        bossPhase = 4;//boss出现
        bossState = (new int[]
        {
          1, 6, 5, 0, 0, 0, 0, 0, 0
        });//boss状态初始化
        break;

      case 6: // '\006'
        initBoss(2, 40, 46, 30, 42);
        break;
      // Level 7 replaces the wave phase set above with a 30-frame countdown to phase 3.
      case 7: // '\007'
        bossPhase = 2;
        bossState = new int[9];
        bossState[8] = 30;
        break;

      case 8: // '\b'
        initBoss(3, 37, 41, 35, 36);//boss属性初始化
        bossEffectImage = Image.createImage("/missile2.png");
        break;
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Spawns wave enemies one at a time, 18 frames apart, at x 146 or -10 alternating sides each
   * wave; after the wave size is reached it waits 55 frames and counts one wave off. When the wave
   * counter drops below 0 the boss phase moves to 5.
   */
  private void bossShoot()
  {
    if (bossState[1] >= 0)
    {
      if (bossState[5] == 0)
      {
        if (bossState[0] == 0)
        {
          if (bossState[3] == 0)
          {
            // Kind 1 makes spawnSoldier() search for ground below y 50 instead of using it
            // directly.
            spawnSoldier(-1, 146, 50, 1);//生成士兵
          }
          else
          {
            spawnSoldier(-1, -10, 50, 1);
          }
        }
        else if (bossState[3] == 0)
        {
          spawnKnight(-1, -10, 50, 1);//生成骑士
        }
        else
        {
          spawnKnight(-1, 146, 50, 1);
        }
        bossState[4]++;
        if (bossState[4] >= bossState[2])
        {
          bossState[1]--;
          bossState[4] = 0;
          bossState[5] = 55;
          if (bossState[3] == 0)
          {
            bossState[3] = 2;
          }
          else
          {
            bossState[3] = 0;
          }
        }
        else
        {
          bossState[5] = 18;
        }
      }
      else
      {
        bossState[5]--;
      }
    }
    else if (bossPhase == 4)
    {
      bossPhase = 5;
    }
  }

  /**
   * Steps the boss. Mode 1 is the fight, 2 a 5-frame vanish that moves the boss under the player,
   * 3 a 20-frame wait and 4 a 5-frame reappear that ends in an attack. In mode 1 the action is 0
   * idle, 1 walk, 3 choose next move, 4 main attack, 5 second attack and 6 summon.
   */
  private void updateBoss()
  {
    if (bossState[15] > 0)
    {
      bossState[15]--;
    }
    if (bossState[14] > 0)
    {
      bossState[14]--;
    }
    // The decision timer forces a new choice whenever it runs out, whatever the current action.
    if (bossState[14] == 0)
    {
      bossState[1] = 3;
    }
    switch (bossState[0])
    {
    case 1: // '\001'
      switch (bossState[1])
      {
      case 0: // '\0'
        if (bossState[8] == 0)
        {
          // Roll 1..10: 8 to 10 idles 10 more frames, 1 and 2 walk on, 3 turns round and walks, 4
          // to 7 choose an attack.
          int roll = randomRange(10);
          if (roll < 4 || roll > 7)
          {
            if (roll > 7)
            {
              bossState[8] = 10;
            }
            else if (roll <= 2)
            {
              bossState[1] = 1;
            }
            else
            {
              bossState[1] = 1;
              if (bossState[4] == 0)
              {
                bossState[4] = 2;
              }
              else
              {
                bossState[4] = 0;
              }
            }
          }
          else
          {
            bossState[1] = 3;
          }
        }
        else
        {
          bossState[8]--;
        }
        break;

      case 1: // '\001'
        if (bossState[2] < 3)
        {
          bossState[2]++;
        }
        else
        {
          bossState[2] = 0;
        }
        if (bossState[4] == 0)
        {
          // Uses half the walk frame width so the boss turns when its middle would pass a screen
          // edge, then idles 10 frames.
          if (bossState[5] + (bossState[9] >> 1) + 6 >= mapWidth)
          {
            bossState[4] = 2;
            bossState[1] = 0;
            bossState[8] = 10;
          }
          else
          {
            bossState[5] += 6;
          }
        }
        else if (bossState[5] + (bossState[9] >> 1) - 6 <= 0)
        {
          bossState[4] = 0;
          bossState[1] = 0;
          bossState[8] = 10;
        }
        else
        {
          bossState[5] -= 6;
        }
        if (bossState[14] <= 8)
        {
          bossState[1] = 3;
        }
        break;

      case 3: // '\003'
        // Faces the player and picks an attack by distance: beyond 40 a random ranged or summon
        // move depending on kind, from 20 to 40 a kind-specific move, under 20 the main attack.
        // The next forced decision comes in 61 to 100 frames.
        if (bossState[5] < Player.posX)
        {
          bossState[4] = 0;
        }
        else
        {
          bossState[4] = 2;
        }
        int gap = Math.abs(Player.posX - bossState[5]);
        bossState[2] = 0;
        bossState[8] = 0;
        bossState[14] = 60 + randomRange(40);
        if (gap > 40)
        {
          switch (randomRange(3))
          {
          case 1: // '\001'
            if (bossState[3] == 0)
            {
              bossState[1] = 5;
              // Attack sprites can be wider than the walk sprite; when facing left x is shifted by
              // the width difference so the boss's right edge stays put, and the end of the attack
              // shifts it back.
              bossState[5] -= bossState[11] - bossState[9];
            }
            else if (bossState[3] == 2)
            {
              // Boss kind 2 vanishes and reappears under the player through modes 2 to 4.
              bossState[0] = 2;
              bossState[4] = 0;
              bossState[14] = 20;
            }
            else
            {
              bossState[1] = 1;
              bossState[14] = 8;
            }
            break;

          case 2: // '\002'
           if (bossState[3] == 0)
            {
              bossState[1] = 1;
              bossState[14] = 8;
            }
            else
            {
              bossState[1] = 6;
              bossState[8] = 3;
              bossState[5] -= bossState[11] - bossState[9];
            }
            break;

          case 3: // '\003'
            bossState[1] = 1;
            bossState[14] = 8;
            break;
          }
        }
        else if (gap <= 40 && gap >= 20)
        {
          switch (bossState[3])
          {
          case 1: // '\001'
            bossState[1] = 4;
            if (bossState[4] == 2)
            {
              bossState[5] -= bossState[10] - bossState[9];
            }
            break;

          case 3: // '\003'
            bossState[1] = 5;
            bossState[5] -= bossState[11] - bossState[9];
            break;

          default:
            bossState[1] = 1;
            bossState[14] = 8;
            break;
          }
        }
        else
        {
          bossState[1] = 4;
          if (bossState[4] == 2)
          {
            bossState[5] -= bossState[10] - bossState[9];
          }
        }
        break;

      case 4: // '\004'
        // Frames go 0, 1, 2; the shot is fired on frame 2 and the next step returns to idle. Shot
        // type is 10 plus the boss kind, except kind 1 fires two type-11 shots side by side.
        if (bossState[2] < 2)
        {
          bossState[2]++;
          if (bossState[2] == 2)
          {
            switch (bossState[3])
            {
            case 0: // '\0'
              spawnBullet(10, bossState[4], bossState[4] == 0 ? bossState[5] + 14 : bossState[5] + 30, bossState[6] - 23, 1, 0);
              break;
            case 1: // '\001'
              spawnBullet(11, bossState[4], bossState[4] == 0 ? bossState[5] - 10 : bossState[5] + 37, bossState[6], 1, 0);
              spawnBullet(11, bossState[4], bossState[4] == 0 ? bossState[5] + 37 : bossState[5] + 85, bossState[6], 1, 0);
              break;
            case 2: // '\002'
              spawnBullet(12, bossState[4], bossState[4] == 0 ? bossState[5] + 46 : bossState[5], bossState[6] - 17, 1, 0);
              break;
            case 3: // '\003'
              spawnBullet(13, bossState[4], bossState[4] == 0 ? bossState[5] + 46 : bossState[5], bossState[6] - 17, 1, 0);
              break;
            default:
             break;
            }
          }
        }
        else
        {
          bossState[2] = 0;
          bossState[1] = 0;
          bossState[8] = 10;
          if (bossState[4] == 2)
          {
            bossState[5] += bossState[10] - bossState[9];
          }
        }
        break;

      case 5: // '\005'
        if (bossState[2] < 1)
        {
          bossState[2]++;
          if (bossState[3] == 0)
          {
            spawnBullet(14, bossState[4], bossState[4] == 0 ? bossState[5] + 23 : bossState[5] + 18, bossState[6] - 23, 1, 0);
          }
          else
          {
            spawnBullet(11, bossState[4], bossState[4] == 0 ? bossState[5] - 40 : bossState[5] + 18, bossState[6], 1, 0);
            spawnBullet(11, bossState[4], bossState[4] == 0 ? bossState[5] + 18 : bossState[5] + 76, bossState[6], 1, 0);
          }
        }
        else
        {
          bossState[2] = 0;
          bossState[1] = 0;
          bossState[8] = 10;
          bossState[5] += bossState[11] - bossState[9];
        }
        break;

      case 6: // '\006'
        // Spawns one minion per frame while the timer counts down from 3, placing them 20 apart:
        // at x+20, x and x-20. They start with the appear effect.
        if (bossState[8] > 0)
        {
          bossState[8]--;
          switch (bossState[3])
          {
          case 1: // '\001'
            spawnSoldier(-1, (bossState[5] - 20) + bossState[8] * 20, bossState[6], 2);
            break;

          case 2: // '\002'
            spawnKnight(-1, (bossState[5] - 20) + bossState[8] * 20, bossState[6], 2);
            break;

          case 3: // '\003'
            if (randomRange(2) == 1)
            {
              spawnSoldier(-1, (bossState[5] - 20) + bossState[8] * 20, bossState[6], 2);
            }
            else
            {
              spawnKnight(-1, (bossState[5] - 20) + bossState[8] * 20, bossState[6], 2);
            }
            break;
          default:
           break;
          }
        }
        else
        {
          bossState[2] = 0;
          bossState[1] = 0;
          bossState[8] = 10;
          bossState[5] += bossState[11] - bossState[9];
        }
        break;
      default:
        break;
      }
      break;

    case 2: // '\002'
      // Vanish animation: after 5 frames the boss waits 20 frames, then reappears at the player's
      // x.
      bossState[8]++;
      if (bossState[8] >= 5)
      {
        bossState[8] = 20;
        bossState[0] = 3;
        bossState[5] = Player.posX;
      }
      break;

    case 3: // '\003'
      if (bossState[8] > 0)
      {
        bossState[8]--;
      }
      else
      {
        bossState[0] = 4;
      }
      break;
    case 4: // '\004'
      bossState[8]++;
      if (bossState[8] >= 5)
      {
        bossState[8] = 0;
        bossState[0] = 1;
        bossState[1] = 4;
      }
      break;
    default:
     break;
    }
  }

  /**
   * Sets a fought boss to idle in mode 1 at x screenWidth - 50 with 800 + level * 100 hit points
   * (1000 on level 2) and a 100-frame first decision. Its ground is searched from y 60 to 160, and
   * the result is -1 if no platform lies there.
   */
  private void initBoss(int kind, int frameW, int stepA, int stepB, int extra)
  {
    bossState[0] = 1;
    bossState[1] = 0;
    bossState[2] = 0;
    bossState[3] = kind;
    bossState[4] = 0;
    bossState[5] = GameCanvas.screenWidth - 50;
    bossState[6] = 60;
    bossState[7] = 800 + level * 100;
    bossState[8] = 0;
    bossState[9] = frameW;
    bossState[10] = stepA;
    bossState[11] = stepB;
    bossState[12] = extra;
    bossState[13] = 0;
    bossState[14] = 100;
    bossState[15] = 0;
    bossState[6] = findPlatformY(bossState[5], bossState[6], bossState[6] + 100, 1);
  }
	
  /**
   * Handles the player touching a chest: a closed chest opens, sets its flag and grants a random
   * pickup kind 0..7, an open chest only shows message 15. Returns true if a chest was touched.
   */
  public boolean checkPickupHit()
  {
    for (short idx = 0; idx < pickups.length; idx++)
    {
      if (pickups[idx][0] != 1 || pickups[idx][5] != 13 && pickups[idx][5] != 15)
      {
        continue;
      }
      // Player box is 30 wide and 25 tall above the feet; this is the negation of the overlap test
      // in updatePickups(), so untouched chests are skipped.
      if (((Player.posX > pickups[idx][3] || Player.posX + 30 < pickups[idx][3]) && (Player.posX < pickups[idx][3] || Player.posX > pickups[idx][3] + frameRects[pickups[idx][5]][2])) || ((Player.posY - 25 > pickups[idx][4] || Player.posY < pickups[idx][4]) && (Player.posY - 25 < pickups[idx][4] || Player.posY - 25 > pickups[idx][4] + frameRects[pickups[idx][5]][3])))
      {
        continue;
      }
      if (pickups[idx][5] == 15)
      {
        showMessage(15);
      }
      else
      {
        pickups[idx][5] = 15;
        sectionFlags[pickups[idx][2]] = 1;
        applyPickup(randomRange(8) - 1);
      }
      return true;
    }

    return false;
  }
	
  /**
   * Puts a pickup in the first free slot. A map object (objIndex 0 or more) rests in place with
   * its own kind and flag. A drop rolls kind 0..99 when kind is -1, so only about 8 in 100 rolls
   * give anything, discards kinds 8 and above, and skips max-health or max-mana raises once those
   * stats reach 300 + 100 * level or 400 + 100 * level; it then pops up along trajectory 3.
   */
  private void spawnPickup(int objIndex, int x, int y, int kind)
  {
    for (short idx = 0; idx < pickups.length; idx++)
    {
      if (pickups[idx][0] != 0)
      {
        continue;
      }
      if (objIndex >= 0)
      {
        pickups[idx][0] = 1;
        pickups[idx][1] = objIndex;
        pickups[idx][5] = objects[objIndex][4];
        pickups[idx][2] = objects[objIndex][6];
        pickups[idx][7] = 0;
      }
      else
      {
        int pickupKind;
        if (kind == -1)
        {
          pickupKind = randomRange(100) - 1;
        }
        else
        {
          pickupKind = kind;
        }
        if (pickupKind >= 8)
        {
          return;
        }
        if (pickupKind == 2 && Player.stats[2] >= 300 + 100 * level)
        {
          return;
        }
        if (pickupKind == 3 && Player.stats[3] >= 400 + 100 * level)
        {
          return;
        }
        pickups[idx][0] = 2;
        pickups[idx][2] = -1;
        pickups[idx][1] = -1;
        pickups[idx][5] = pickupKind;
        pickups[idx][7] = 3;
      }
      pickups[idx][3] = x;
      pickups[idx][4] = y;
      pickups[idx][6] = 0;
      return;
    }

  }

  /**
   * Animates and collects resting pickups and moves dropped ones until they land.
   */
  private void updatePickups()
  {
    for (short idx = 0; idx < pickups.length; idx++)
    {
      switch (pickups[idx][0])
      {
      case 1: // '\001'
        // Kind 9 cycles through 4 frames, advancing every second frame.
        if (pickups[idx][5] == 9)
        {
          if (pickups[idx][7] < 1)
          {
            pickups[idx][7]++;
          }
          else
          {
            pickups[idx][7] = 0;
            if (pickups[idx][6] < 3)
            {
              pickups[idx][6]++;
            }
            else
            {
              pickups[idx][6] = 0;
            }
          }
        }
        // Chests (13 and 15) are left to checkPickupHit(); other kinds are collected on contact,
        // play sound 1, set their flag so they do not reappear, and apply their effect.
        if (pickups[idx][5] != 13 && pickups[idx][5] != 15 && ((Player.posX <= pickups[idx][3] && Player.posX + 30 >= pickups[idx][3]) || (Player.posX >= pickups[idx][3] && Player.posX <= pickups[idx][3] + frameRects[pickups[idx][5]][2])) && ((Player.posY - 25 <= pickups[idx][4] && Player.posY >= pickups[idx][4]) || (Player.posY - 25 >= pickups[idx][4] && Player.posY - 25 <= pickups[idx][4] + frameRects[pickups[idx][5]][3])))
        {
          GameCanvas.pendingSound = 1;
          pickups[idx][0] = 0;
          if (pickups[idx][2] >= 0)
          {
            sectionFlags[pickups[idx][2]] = 1;
          }
          applyPickup(pickups[idx][5]);
        }
        break;

      case 2: // '\002'

        // Follows the trajectory chain until the next row is -1, then falls 10 per frame looking
        // for ground within 10 units below the pickup's bottom; it rests 6 units above the found
        // surface or is removed once below the screen.
        if (pickups[idx][7] != -1)
        {
          pickups[idx][3] += trajectories[pickups[idx][7]][0];
          pickups[idx][4] += trajectories[pickups[idx][7]][1];
          pickups[idx][7] = trajectories[pickups[idx][7]][2];
        }
        else
        {
          int groundY = findPlatformY(pickups[idx][3] + (frameRects[pickups[idx][5]][2] >> 1), pickups[idx][4] + frameRects[pickups[idx][5]][3], pickups[idx][4] + frameRects[pickups[idx][5]][3] + 10, 0);
          if (groundY >= 0)
          {
            pickups[idx][4] = (groundY - frameRects[pickups[idx][5]][3]) - 6;
            pickups[idx][0] = 1;
          }
          else
          {
            pickups[idx][4] += 10;
            if (pickups[idx][4] > mapHeight)
            {
              pickups[idx][0] = 0;
            }
          }
        }
        break;
      }
    }

  }
	
  /**
   * Shows message number kind and applies the effect: 0 and 1 add one item up to 99, 2 and 3 raise
   * a maximum by 10 up to 1000, 4 adds 1..4 to stats[4] up to 9999, 5 to 7 start a 400-frame
   * status, 8 adds a key up to 4, 9 adds one to stats[4], 10 to 12 raise an upgrade up to 3, 14
   * adds 10 time up to 200.
   */
  private void applyPickup(int kind)
  {
    showMessage(kind);
    switch (kind)
    {
    case 0: // '\0'
    case 1: // '\001'
      if (Player.stats[kind] < 99)
      {
        Player.stats[kind]++;
      }
      break;
    case 2: // '\002'
    case 3: // '\003'
      if (Player.stats[kind] + 10 < 1000)
      {
        Player.stats[kind] += 10;
      }
      else
      {
        Player.stats[kind] = 1000;
      }
      break;

    case 4: // '\004'
      int bonus = randomRange(4);
      if (Player.stats[kind] + bonus < 9999)
      {
        Player.stats[kind] += bonus;
      }
      else
      {
        Player.stats[kind] = 9999;
      }
      break;

    case 5: // '\005'
    case 6: // '\006'
    case 7: // '\007'
      Player.statusKind = kind;
      Player.stats[kind] = 400;
      break;

    case 8: // '\b'
      if (Player.stats[kind] < 4)
      {
        Player.stats[kind]++;
      }
      break;

    case 9: // '\t'
      if (Player.stats[4] < 9999)
      {
        Player.stats[4]++;
      }
      break;
    case 10: // '\n'
    case 11: // '\013'
    case 12: // '\f'
      if (Player.stats[kind] < 3)
      {
        Player.stats[kind]++;
      }
      break;

    case 14: // '\016'
      if (Player.stats[16] + 10 < 200)
      {
        Player.stats[16] += 10;
      }
      else
      {
        Player.stats[16] = 200;
      }
      break;

    case 13: // '\r'
    default:
     break;
    }
  }

  /**
   * Starts a flyer in the first free slot; it enters from the right edge at mapWidth - 22 facing
   * left if its map x is 88 or more, otherwise from the left edge, after a delay of 40 + 6 * slot
   * frames so several flyers do not enter together.
   */
  private void spawnFlyer(int objIndex, int x, int y)
  {
    for (int idx = 0; idx < flyers.length; idx++)
    {
      if (flyers[idx][0] != 0)
      {
        continue;
      }
      flyers[idx][0] = 2;
      flyers[idx][1] = 0;
      flyers[idx][2] = 0;
      flyers[idx][3] = objIndex;
      flyers[idx][4] = x;
      flyers[idx][5] = y;
      if (x >= 88)
      {
        flyers[idx][6] = 2;
        flyers[idx][4] = mapWidth - 22;
      }
      else
      {
        flyers[idx][4] = 0;
        flyers[idx][6] = 0;
      }
      flyers[idx][7] = 50;
      flyers[idx][8] = 40 + idx * 6;
      return;
    }

  }

  /**
   * Action 0 runs along the ground 7 per frame, action 1 falls 10 per frame until ground, action 2
   * is a short stun after a hit; a flyer leaving the screen respawns from its map object.
   */
  private void updateFlyers()
  {
    for (short idx = 0; idx < flyers.length; idx++)
    {
      switch (flyers[idx][0])
      {
      case 1: // '\001'
        switch (flyers[idx][1])
        {
        case 0: // '\0'
          if (flyers[idx][2] == 0)
          {
            flyers[idx][2] = 1;//动画上下摇摆
          }
          else
          {
            flyers[idx][2] = 0;
          }
          int groundY = findPlatformY(flyers[idx][4] + 11, flyers[idx][5] - 5, flyers[idx][5] + 10, 1);
          // No ground under the flyer: it steps 6 forward and starts falling.
          if (groundY == -1)
          {
            flyers[idx][1] = 1;
            if (flyers[idx][6] == 0)
            {
              flyers[idx][4] += 6;
            }
            else
            {
              flyers[idx][4] -= 6;
            }
          }
          else
          {
            if (flyers[idx][5] != groundY)
            {
              flyers[idx][5] = groundY;
            }
            if (flyers[idx][6] == 0)
              flyers[idx][4] += 7;
            else
              flyers[idx][4] -= 7;
          }
          break;

        case 1: // '\001'
          groundY = findPlatformY(flyers[idx][4] + 11, flyers[idx][5], flyers[idx][5] + 10, 1);
          if (groundY == -1)
          {
            flyers[idx][5] += 10;
          }
          else
          {
            flyers[idx][1] = 0;
            flyers[idx][5] = groundY;
          }
          break;

        case 2: // '\002'
          if (flyers[idx][8] > 0)
          {
            flyers[idx][8]--;
          }
          else
          {
            flyers[idx][8] = 0;
            flyers[idx][1] = 0;
          }
          break;
        }
        if (flyers[idx][4] > mapWidth || flyers[idx][4] + 22 < 0 || flyers[idx][5] - 17 > mapHeight)
        {
          flyers[idx][0] = 0;
          spawnFlyer(flyers[idx][3], objects[flyers[idx][3]][2], objects[flyers[idx][3]][3]);
        }
        break;

      case 2: // '\002'
        if (flyers[idx][8] > 0)
        {
          flyers[idx][8]--;
        }
        else
        {
          flyers[idx][8] = 0;
          flyers[idx][0] = 1;
        }
        break;
      }
    }
  }
	
  /**
   * Draws the HUD: item counts, the targeted enemy's health bar, the message banner, the status
   * timer, keys, health and mana bars and the time bar.
   */
  void drawHud(Graphics graphics)
  {
    font = Font.getFont(0, 0, 8);
    graphics.setFont(font);
    GameCanvas.drawClipped(graphics, hudImage, frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3], 2, 4);
    GameCanvas.drawClipped(graphics, hudImage, 125, 29, 8, 7, 16, 19);
    // Two-digit count drawn as glyphs 8 units apart starting at x 44 of the HUD image;
    // applyPickup() keeps the count at 99 or less.
    GameCanvas.drawClipped(graphics, hudImage, 44 + 8 * (Player.stats[0] / 10), 28, 8, 8, 23, 19);
    GameCanvas.drawClipped(graphics, hudImage, 44 + 8 * (Player.stats[0] % 10), 28, 8, 8, 31, 19);
    GameCanvas.drawClipped(graphics, hudImage, frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3], 38, 4);
    GameCanvas.drawClipped(graphics, hudImage, 125, 29, 8, 7, 54, 19);
    GameCanvas.drawClipped(graphics, hudImage, 44 + 8 * (Player.stats[1] / 10), 28, 8, 8, 63, 19);
    GameCanvas.drawClipped(graphics, hudImage, 44 + 8 * (Player.stats[1] % 10), 28, 8, 8, 71, 19);
    if (pendingAction[0] == 1)
    {
      GameCanvas.drawClipped(graphics, headImage, 24, 20, 38, 6, GameCanvas.screenWidth - 38, 24);
      switch (pendingAction[1])
      {
      case 0: // '\0'
        GameCanvas.drawClipped(graphics, headImage, 24, 0, 19, 20, GameCanvas.screenWidth - 19, 5);
        break;

      case 1: // '\001'
        GameCanvas.drawClipped(graphics, headImage, 0, 0, 24, 24, GameCanvas.screenWidth - 24, 0);
        break;

      case 2: // '\002'
        GameCanvas.drawSprite(graphics, missileImage, 70, 72, 23, 17, 2, GameCanvas.screenWidth - 32, 7);
        break;

      case 3: // '\003'
        GameCanvas.drawClipped(graphics, missileImage, 72, 54, 20, 15, GameCanvas.screenWidth - 20, 9);
        break;

      case 4: // '\004'
        GameCanvas.drawClipped(graphics, headImage, 43, 0, 19, 17, GameCanvas.screenWidth - 19, 8);
        break;

      case 5: // '\005'
        GameCanvas.drawClipped(graphics, headImage, 62, 0, 16, 15, GameCanvas.screenWidth - 16, 9);
        break;

      case 6: // '\006'
        GameCanvas.drawClipped(graphics, headImage, 0, 26, 28, 22, GameCanvas.screenWidth - 28, 2);
        break;

      case 7: // '\007'
        GameCanvas.drawClipped(graphics, headImage, 28, 26, 29, 15, GameCanvas.screenWidth - 29, 9);
        break;

      case 8: // '\b'
        GameCanvas.drawClipped(graphics, headImage, 59, 28, 19, 20, GameCanvas.screenWidth - 19, 4);
        break;
      }
      graphics.setColor(0, 255, 0);
      // Bar width is current over maximum hit points times 36, so 35 of 70 gives 18.
      int barWidth = (pendingAction[4] * 36) / pendingAction[3];
      graphics.fillRect(GameCanvas.screenWidth - barWidth, 26, barWidth, 2);
    }
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, GameCanvas.screenHeight - 32, GameCanvas.screenWidth, 32);
    // Banner slides in over three frames: 20 draws a quarter-height bar, 19 half, 18 full with no
    // text, then 17 to 1 show the text centred.
    switch (messageTimer)
    {
    case 18: // '\022'
      graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
      break;

    case 19: // '\023'
      graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 1);
      break;

    case 20: // '\024'
      graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 2);
      break;

    default:
      if (messageTimer > 0 && messageTimer < 20)
      {
        graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
        graphics.setColor(255, 255, 255);
        graphics.drawString(messages[messageIndex], GameCanvas.screenWidth - font.stringWidth(messages[messageIndex]) >> 1, 4, 0);
      }
      break;
    }
    if (Player.statusKind > 0)
    {
      GameCanvas.drawClipped(graphics, powerImage, 0, 0, 80, 40, 0, GameCanvas.screenHeight - 72);
      GameCanvas.drawClipped(graphics, powerImage, (Player.statusKind - 5) * 12, 40, 12, 13, 28, GameCanvas.screenHeight - 67);
      graphics.setColor(0, 255, 0);
      // Status time starts at 400, so the bar starts 50 units long.
      graphics.fillRect(28, GameCanvas.screenHeight - 45, Player.stats[Player.statusKind] >> 3, 2);
    }
    for (short idx = 0; idx < Player.stats[8]; idx++)
    {
      GameCanvas.drawClipped(graphics, hudImage, 169, 15, 10, 17, (GameCanvas.screenWidth - 10) - 10 * idx, GameCanvas.screenHeight - 49);
    }

    graphics.setColor(255, 0, 0);
    // Health and mana bars are 64 units at full, scaled by current over maximum; they assume
    // stats[2] and stats[3] are not zero.
    graphics.fillRect(7, GameCanvas.screenHeight - 24, (64 * Player.stats[14]) / Player.stats[2], 4);
    graphics.setColor(0, 0, 255);
    graphics.fillRect(104, GameCanvas.screenHeight - 24, (64 * Player.stats[15]) / Player.stats[3], 4);
    graphics.drawImage(barImage, 0, GameCanvas.screenHeight - 32, 0);
    graphics.setColor(255, 255, 0);
    // Time bar is drawn in 32-unit blocks plus a remainder, so 200 gives 6 full blocks and 8 more
    // units, with a marker at the end.
    int fullBlocks = Player.stats[16] / 32;
    for (short idx = 0; idx < fullBlocks; idx++)
    {
      GameCanvas.drawClipped(graphics, hudImage, 62, 25, 32, 3, idx * 32, GameCanvas.screenHeight - 32);
    }

    GameCanvas.drawClipped(graphics, hudImage, 62, 25, Player.stats[16] % 32, 3, fullBlocks * 32, GameCanvas.screenHeight - 32);
    GameCanvas.drawClipped(graphics, powerImage, 69, 42, 11, 11, Player.stats[16] - 5, GameCanvas.screenHeight - 37);
  }
	
  /**
   * Draws a stats page: five text rows spaced by the font height or 20, whichever is larger, and a
   * row of bar blocks at y 110.
   */
  void drawStats(Graphics graphics)
  {
    font = Font.getFont(0, 0, 8);
    graphics.setFont(font);
    int height;
    if (font.getHeight() > 20)
    {
      height = font.getHeight();
    }
    else
    {
      height = 20;
    }
    graphics.setColor(0, 128, 192);
    graphics.drawString((new StringBuffer()).append("\u7B49\u7EA7\uFF1A").append(String.valueOf(Player.stats[9])).append("\u7EA7").toString(), 58, 8, 0);
    graphics.drawString((new StringBuffer()).append("\u751F\u547D\uFF1A").append(String.valueOf(Player.stats[14])).append("/").append(String.valueOf(Player.stats[2])).toString(), 58, 8 + height, 0);
    graphics.drawString((new StringBuffer()).append("\u6CD5\u529B\uFF1A").append(String.valueOf(Player.stats[15])).append("/").append(String.valueOf(Player.stats[3])).toString(), 58, 8 + 2 * height, 0);
    graphics.drawString((new StringBuffer()).append("\u661F\u5E01\uFF1A").append(String.valueOf(Player.stats[4])).toString(), 58, 8 + 3 * height, 0);
    graphics.drawString((new StringBuffer()).append("\u5269\u4F59\u65F6\u95F4\uFF1A").append(String.valueOf(Player.stats[16])).toString(), 58, 8 + 4 * height, 0);
    for (short idx = 0; idx < 6; idx++)
    {
      GameCanvas.drawClipped(graphics, hudImage, 62, 25, 32, 3,idx * 32, 110);
    }

  }
	
  /**
   * Sends every alive soldier to the respawn wait with staggered timers (90, 120, 150 and so on),
   * so they reappear at their map positions one after another.
   */
  void activateSoldiers()
  {
    for (int idx = 0; idx < soldiers.length; idx++)
    {
      if (soldiers[idx][0] == 1)
      {
        soldiers[idx][0] = 2;
        soldiers[idx][8] = 90 + idx * 30;
      }
    }

  }
	
  /**
   * Draws active bullets except types whose image choice is 1, then the spark bursts. Animation
   * modes 0 and 3 use one frame, 1 and 4 step frames downward, 2 and 5 step them rightward.
   */
  void drawBullets(Graphics graphics)
  {
    for (short idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] != 1 || shotTypes[bullets[idx][1]][4] == 1)
      {
        continue;
      }
      switch (shotTypes[bullets[idx][1]][6])
      {
      case 0: // '\0'
      case 3: // '\003'
        GameCanvas.drawSprite(graphics, missileImage, shotTypes[bullets[idx][1]][0], shotTypes[bullets[idx][1]][1], shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][3], bullets[idx][2], bullets[idx][3], bullets[idx][4]);
        break;

      case 1: // '\001'
      case 4: // '\004'
        GameCanvas.drawSprite(graphics, shotTypes[bullets[idx][1]][4] != 0 ? bossEffectImage : missileImage, shotTypes[bullets[idx][1]][0], shotTypes[bullets[idx][1]][1] + bullets[idx][6] * shotTypes[bullets[idx][1]][3], shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][3], bullets[idx][2], bullets[idx][3],
          bullets[idx][4]);
        break;

      case 2: // '\002'
      case 5: // '\005'
        GameCanvas.drawSprite(graphics, shotTypes[bullets[idx][1]][4] != 0 ? bossEffectImage : missileImage, shotTypes[bullets[idx][1]][0] + bullets[idx][6] * shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][1], shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][3], bullets[idx][2], bullets[idx][3],
          bullets[idx][4]);
        break;
      }
    }

    for (short idx = 0; idx < sparkEffects.length; idx++)
    {
      if (sparkEffects[idx][0] != 1)
      {
        continue;
      }
      for (int point = 0; point < 8; point++)
      {
        GameCanvas.drawClipped(graphics, missileImage, 85, 49, 5, 5, sparkPoints[point][idx * 2], sparkPoints[point][idx * 2 + 1]);
      }

    }

  }
	
  /**
   * Draws the fighting boss with its bottom at its ground y; during the 6-frame hit flash it is
   * skipped at counts 5 and 2 so it blinks.
   */
  private void drawBoss(Graphics graphics)
  {
    switch (bossState[0])
    {
    case 1: // '\001'
      if (bossState[15] != 5 && bossState[15] != 2)
      {
        switch (bossState[1])
        {
        case 0: // '\0'
        case 3: // '\003'
          GameCanvas.drawSprite(graphics, bossImages[0], 0, 0, bossState[9], bossImages[0].getHeight(), bossState[4], bossState[5], bossState[6] - bossImages[0].getHeight());
          break;

        case 1: // '\001'
          GameCanvas.drawSprite(graphics, bossImages[0], bossState[2] * bossState[9], 0, bossState[9], bossImages[0].getHeight(), bossState[4], bossState[5], bossState[6] - bossImages[0].getHeight());
          break;

        case 4: // '\004'
          GameCanvas.drawSprite(graphics, bossImages[1], bossState[2] * bossState[10], 0, bossState[10], bossImages[1].getHeight(), bossState[4], bossState[5], bossState[6] - bossImages[1].getHeight());
          break;

        case 5: // '\005'
          GameCanvas.drawSprite(graphics, bossImages[2], bossState[2] * bossState[11], 0, bossState[11], bossImages[2].getHeight(), bossState[4], bossState[5], bossState[6] - bossImages[2].getHeight());
          break;

        case 6: // '\006'
          if (bossState[3] == 3)
          {
            GameCanvas.drawSprite(graphics, bossImages[2], 35, 13, 35, 26, bossState[4], bossState[5], bossState[6] - 26);
          }
          else
          {
            GameCanvas.drawSprite(graphics, bossImages[2], 0, 0, bossImages[2].getWidth(), bossImages[2].getHeight(), bossState[4], bossState[5], bossState[6] - bossImages[2].getHeight());
          }
          break;
        }
      }
      break;

    case 2: // '\002'
    case 4: // '\004'
      GameCanvas.drawSprite(graphics, effect1Image, bossState[8] * 31, 0, 31, 27, 0, bossState[5], bossState[6] - 27);
      break;
    }
  }
	
  /**
   * Moves the player dist units (direction 0 is right) and stops them at blocking tiles: type 3
   * blocks moving right, type 2 blocks moving left. A tile blocks when its band from y+10 to y+30
   * overlaps top..bottom; for example x 100, dist 5, span 20 and a wall at 118 gives 98 instead of
   * 105.
   */
  void movePlayerX(short dir, int dist, int span, int top, int bottom)
  {
    int newX;
    if (dir == 0)
    {
      newX = Player.posX + dist;
    }
    else
    {
      newX = Player.posX - dist;
    }
    if (dir == 0)
    {
      for (short idx2 = 0; idx2 < objects.length; idx2++)
      {
        if (objects[idx2][0] == 1 && objects[idx2][1] == 3 && ((Player.posX < objects[idx2][2] && Player.posX + dist + span >= objects[idx2][2]) || (Player.posX >= objects[idx2][2] && Player.posX <= objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())) && ((top < objects[idx2][3] + 10 && bottom >= objects[idx2][3] + 10) || (top >= objects[idx2][3] + 10 && top <= objects[idx2][3] + 30)) && newX > objects[idx2][2] - span)
        {
          newX = objects[idx2][2] - span;
        }
      }

    }
    else
    {
      for (short idx2 = 0; idx2 < objects.length; idx2++)
      {
        if (objects[idx2][0] == 1 && objects[idx2][1] == 2 && ((newX < objects[idx2][2] && Player.posX + span >= objects[idx2][2]) || (newX >= objects[idx2][2] && newX <= objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())) && ((top < objects[idx2][3] + 10 && bottom >= objects[idx2][3] + 10) || (top >= objects[idx2][3] + 10 && top <= objects[idx2][3] + 30)) && newX < objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())
        {
          newX = objects[idx2][2] + tileImages[objects[idx2][1]].getWidth();
        }
      }

    }
    Player.posX = newX;
  }
	
  /**
   * Same blocking rule as movePlayerX() for any actor, returning the new x; callers treat a result
   * equal to x as being blocked.
   */
  private int clampMove(short dir, int x, int dist, int span, int top, int bottom)
  {
    int result;
    if (dir == 0)
    {
      result = x + dist;
    }
    else
    {
      result = x - dist;
    }
    if (dir == 0)
    {
      for (short idx2 = 0; idx2 < objects.length; idx2++)
      {
        if (objects[idx2][0] == 1 && objects[idx2][1] == 3 && ((x < objects[idx2][2] && x + dist + span >= objects[idx2][2]) || (x >= objects[idx2][2] && x <= objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())) && ((top < objects[idx2][3] + 10 && bottom >= objects[idx2][3] + 10) || (top >= objects[idx2][3] + 10 && top <= objects[idx2][3] + 30)) && result > objects[idx2][2] - span)
        {
          result = objects[idx2][2] - span;
        }
      }

    }
    else
    {
      for (short idx2 = 0; idx2 < objects.length; idx2++)
      {
        if (objects[idx2][0] == 1 && objects[idx2][1] == 2 && ((result < objects[idx2][2] && x + span >= objects[idx2][2]) || (result >= objects[idx2][2] && result <= objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())) && ((top < objects[idx2][3] + 10 && bottom >= objects[idx2][3] + 10) || (top >= objects[idx2][3] + 10 && top <= objects[idx2][3] + 30)) && result < objects[idx2][2] + tileImages[objects[idx2][1]].getWidth())
        {
          result = objects[idx2][2] + tileImages[objects[idx2][1]].getWidth();
        }
      }

    }
    return result;
  }
	
  /**
   * Draws the screen background (sky and clouds on the top row of screens, black below), the
   * objects layer by layer, then pickups, bars, flyers, soldiers, knights, the mouse, axe
   * throwers, chains and the boss.
   */
  void drawScene(Graphics graphics)
  {
    if (screenIndex / columns == 0)
    {//第一层
      graphics.setColor(24, 24, 74);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.drawImage(cloudImage, 0, 0, 0);
    }
    else//其它层
    {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    for (int layer = 0; layer < 3; layer++)
    {
      for (int idx = 0; idx < objects.length; idx++)
      {
        if (objects[idx][0] != 1 || objects[idx][5] != layer)
        {
          continue;
        }
        switch (objects[idx][1])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
          graphics.drawImage(tileImages[objects[idx][1]], objects[idx][2], objects[idx][3], 0);
          break;
        case 4: // '\004'
          if (objects[idx][4] > 0)
          {
            // Type-4 objects show the plain marker until touchesBoss() sets an effect frame.
            if (hitEffect == 0 || hitEffect == 6)
            {
              GameCanvas.drawClipped(graphics, powerImage, 38, 39, 30, 14, objects[idx][2], objects[idx][3] - 8);
            }
            else
            {
              GameCanvas.drawClipped(graphics, bossEffectImage, 39 * (hitEffect - 1), 0, 39, 36, objects[idx][2], objects[idx][3] - 30);
            }
          }
          break;
        case 5: // '\005'
          // Ladder height comes from the object parameter.
          GameCanvas.drawClipped(graphics, ladderImage, 0, 0, 36, objects[idx][4], objects[idx][2], objects[idx][3]);
          break;
        case 9: // '\t'
          GameCanvas.drawClipped(graphics, doorImage, 0, 0, 32, 49, objects[idx][2], objects[idx][3] - 49);
          break;
        case 10: // '\n'
          GameCanvas.drawClipped(graphics, doorImage, 32, 0, 32, 49, objects[idx][2], objects[idx][3] - 49);
          break;
        case 11: // '\013'
          GameCanvas.drawClipped(graphics, doorImage, 64, 0, 32, 49, objects[idx][2], objects[idx][3] - 49);
          if (objects[idx][4] == 1)
          {
            GameCanvas.drawClipped(graphics, missileImage, 92, 64, 23, 8, objects[idx][2] + 5, objects[idx][3] - 44);
          }
          break;
        }
      }
    }
    for (short idx = 0; idx < pickups.length; idx++)
    {
      switch (pickups[idx][0])
      {
      case 1: // '\001'
        switch (pickups[idx][5])
        {
        case 9: // '\t'
          GameCanvas.drawClipped(graphics, hudImage, frameRects[pickups[idx][5]][0] + 15 * pickups[idx][6], frameRects[pickups[idx][5]][1], frameRects[pickups[idx][5]][2], frameRects[pickups[idx][5]][3], pickups[idx][3], pickups[idx][4]);
          break;
        default:
          GameCanvas.drawClipped(graphics, hudImage, frameRects[pickups[idx][5]][0], frameRects[pickups[idx][5]][1], frameRects[pickups[idx][5]][2], frameRects[pickups[idx][5]][3], pickups[idx][3], pickups[idx][4]);
          break;
        }
        break;

      case 2: // '\002'
        GameCanvas.drawClipped(graphics, hudImage, frameRects[pickups[idx][5]][0], frameRects[pickups[idx][5]][1], frameRects[pickups[idx][5]][2], frameRects[pickups[idx][5]][3], pickups[idx][3], pickups[idx][4]);
        break;
      }
    }
    for (short idx = 0; idx < floatingBars.length; idx++)
    {
      if (floatingBars[idx][0] > 0)
      {
        if (floatingBars[idx][1] > 0)
        {
          GameCanvas.drawSprite(graphics, missileImage, 84, 25, 11, floatingBars[idx][2], 0, floatingBars[idx][3], floatingBars[idx][4] - floatingBars[idx][2]);
        }
        GameCanvas.drawSprite(graphics, missileImage, 75, 69, 11, 3, 0, floatingBars[idx][3], floatingBars[idx][4] - 3);
      }
    }
    for (short idx = 0; idx < flyers.length; idx++)
    {
      if (flyers[idx][0] == 1)
      {
        GameCanvas.drawSprite(graphics, missileImage, 69 + flyers[idx][2] * 23, 72, 23, 17, flyers[idx][6], flyers[idx][4], flyers[idx][5] - 17);
      }
    }

    for (int idx = 0; idx < soldiers.length; idx++)
    {
      if (soldiers[idx][0] == 1)
      {
        switch (soldiers[idx][1])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 5: // '\005'
          GameCanvas.drawSprite(graphics, soldierImages[1], soldiers[idx][2] * 40, 0, 40, 33, soldiers[idx][6], soldiers[idx][4], soldiers[idx][5] - 33);
          break;

        case 3: // '\003'
          GameCanvas.drawSprite(graphics, soldierImages[2], soldiers[idx][2] * 42, 0, 42, 33, soldiers[idx][6], soldiers[idx][4], soldiers[idx][5] - 33);
          break;

        case 4: // '\004'
          GameCanvas.drawSprite(graphics, soldierImages[0], 0, 0, 39, 33, soldiers[idx][6], soldiers[idx][4], soldiers[idx][5] - 33);
          break;
        }
      }
      else if (soldiers[idx][0] == 3)
      {
        GameCanvas.drawSprite(graphics, effect1Image, soldiers[idx][8] * 31, 0, 31, 27, 0, soldiers[idx][4], soldiers[idx][5] - 27);
      }
    }

    for (int idx = 0; idx < knights.length; idx++)
    {
      if (knights[idx][0] == 1)
      {
        // A hurt knight is skipped at timer values 1 and 5 so it blinks.
        if (knights[idx][9] == 1 || knights[idx][9] == 5)
        {
          continue;
        }
        switch (knights[idx][1])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
          GameCanvas.drawSprite(graphics, gulpImage, knights[idx][2] * 35, 4, 35, 36, knights[idx][6], knights[idx][4], knights[idx][5] - 36);
          break;

        case 2: // '\002'
          GameCanvas.drawSprite(graphics, gulpImage, 140 + knights[idx][2] * 37, 7, 37, 33, knights[idx][6], knights[idx][4], knights[idx][5] - 33);
          break;

        case 3: // '\003'
          if (knights[idx][2] == 0)
          {
            GameCanvas.drawSprite(graphics, gulpImage, 214, 0, 30, 40, knights[idx][6], knights[idx][4], knights[idx][5] - 40);
          }
          else
          {
            GameCanvas.drawSprite(graphics, gulpImage, 244, 8, 55, 32, knights[idx][6], knights[idx][4], knights[idx][5] - 32);
          }
          break;
        }
      }
      else if (knights[idx][0] == 3)
      {
        GameCanvas.drawSprite(graphics, effect1Image, knights[idx][8] * 31, 0, 31, 27, 0, knights[idx][4], knights[idx][5] - 27);
      }
    }

    if (miceState[0] == 1)
    {
      GameCanvas.drawSprite(graphics, miceImage, 40 * miceState[2], 0, 40, 22, miceState[5], miceState[3], miceState[4] - 22);
    }
		
    for (int idx = 0; idx < walkers.length; idx++)
    {
      if (walkers[idx][0] == 1)
      {
        if (walkers[idx][1] == 3)
        {
          // A hurt axe thrower is skipped at timer values 5 and 2 so it blinks.
          if (walkers[idx][8] == 5 || walkers[idx][8] == 2)
          {
            continue;
          }
          GameCanvas.drawSprite(graphics, axSoldierImage, 34 * walkers[idx][2], 0, 34, 39, walkers[idx][6], walkers[idx][4], walkers[idx][5] - 39);
        }
        else
        {
          GameCanvas.drawSprite(graphics, axSoldierImage, 34 * walkers[idx][2], 0, 34, 39, walkers[idx][6], walkers[idx][4], walkers[idx][5] - 39);
        }
      }
      else if (walkers[idx][0] == 3)
      {
        GameCanvas.drawSprite(graphics, effect1Image, walkers[idx][8] * 31, 0, 31, 27, 0, objects[walkers[idx][3]][2], objects[walkers[idx][3]][3] - 27);
      }
    }

    for (short idx = 0; idx < chains.length; idx++)
    {
      if (chains[idx][0] > 0)
      {
        // The anchor is drawn while the slot is in any state; the line and body only while the
        // chain is active.
        GameCanvas.drawClipped(graphics, soldierImages[0], 78, 0, 28, 22, chains[idx][3] - 4, objects[chains[idx][2]][3] - 24);
      }
      if (chains[idx][0] == 1)
      {
        graphics.setColor(255, 255, 255);
        graphics.drawLine(chains[idx][3] + 10, objects[chains[idx][2]][3] - 13, chains[idx][3] + 10, chains[idx][4] - 3);
        GameCanvas.drawClipped(graphics, missileImage, 72, 54, 20, 15, chains[idx][3], chains[idx][4] - 15);
      }
      else if (chains[idx][0] == 3)
      {
        GameCanvas.drawSprite(graphics, effect1Image, chains[idx][7] * 31, 0, 31, 27, 0, chains[idx][3] - 5, chains[idx][4] - 27);
      }
    }

    if (bossPhase == 1)
    {
      drawBoss(graphics);
    }
  }
	
  /**
   * Returns the standing y of the first solid tile (types 0, 2 and 3) under x, allowing 4 units
   * either side, whose top surface (y + 10) lies within minY..maxY; mode 0 returns y + 10 and
   * other modes y + 8. Returns -1 when none is found.
   */
  int findPlatformY(int x, int minY, int maxY, int mode)
  {
    for (short idx = 0; idx < objects.length; idx++)
    {
      if (objects[idx][0] == 1 && objects[idx][1] < 4 && objects[idx][1] != 1 && ((x - 4 < objects[idx][2] && x + 4 >= objects[idx][2]) || (x - 4 >= objects[idx][2] && x - 4 <= objects[idx][2] + tileImages[objects[idx][1]].getWidth())) && objects[idx][3] + 10 >= minY && objects[idx][3] + 10 <= maxY)
      {
        return mode != 0 ? objects[idx][3] + 8 : objects[idx][3] + 10;
      }
    }

    return -1;
  }
	
  /**
   * Ignores ids outside the message table. A message replacing a visible one starts at 18,
   * skipping the slide-in.
   */
  void showMessage(int messageId)
  {
    if (messageId < messages.length)
    {
      messageIndex = messageId;
      if (messageTimer > 0)
      {
        messageTimer = 18;
      }
      else
      {
        messageTimer = 20;
      }
    }
  }
	
  /**
   * Handles the player crossing a screen edge and returns false only when they fell below the
   * screen while not on a ladder. Walking past the right or left edge loads the next screen in
   * that row, unless this is the last column or the boss screen, in which case the player is
   * pushed back inside.
   */
  boolean checkScreenEdge(Player player)
  {
    if (Player.facing == 0)
    {
      if (Player.posX + 18 >= mapWidth)
      {
        if (screenIndex % columns < columns - 1)
        {
          if (checkpoint != screenIndex)
          {
            screenIndex++;
            loadObjects();
            spawnObjects();
            // New screen entered from the left: the player starts just off the left edge and is
            // set to action 5 and updated once at the new position.
            Player.posX = -16;
            player.setAction(5);
            player.update(this);
          }
          else
          {
            Player.posX = mapWidth - 20;
          }
        }
        else
        {
          Player.posX = mapWidth - 20;
        }
        return true;
      }
    }
    else if (Player.posX + 18 <= 0)
    {
      if (screenIndex % columns > 0)
      {
        if (checkpoint != screenIndex)
        {
          screenIndex--;
          loadObjects();
          spawnObjects();
          Player.posX = mapWidth - 20;
          player.setAction(5);
          player.update(this);
        }
        else
        {
          Player.posX = -16;
        }
      }
      else
      {
        Player.posX = -16;
      }
      return true;
    }
    // On a ladder, climbing past the top loads the screen above and past the bottom the screen
    // below, and the ladder is found again at the new position.
    if (Player.targetIndex >= 0)
    {
      if (Player.posY - 18 <= 0)
      {
        screenIndex -= columns;
        loadObjects();
        spawnObjects();
        Player.posY = mapHeight - 2;
        Player.targetIndex = findLadder(Player.posX + 10, Player.posY);
        return true;
      }
      if (Player.posY >= mapHeight)
      {
        screenIndex += columns;
        loadObjects();
        spawnObjects();
        Player.posY = 20;
        Player.targetIndex = findLadder(Player.posX + 10, Player.posY);
        return true;
      }
    }
    else if (Player.posY >= mapHeight)
    {
      return false;
    }
    return true;
  }
	
  /**
   * Returns the index of the ladder (36 wide, parameter as height) under x with y inside it, or
   * -1.
   */
  int findLadder(int x, int y)
  {
    for (int idx = 0; idx < objects.length; idx++)
    {
      if (objects[idx][0] == 1 && objects[idx][1] == 5 && ((x - 4 < objects[idx][2] && x + 4 >= objects[idx][2]) || (x - 4 > objects[idx][2] && x - 4 <= objects[idx][2] + 36)) && y >= objects[idx][3] && y <= objects[idx][3] + objects[idx][4])
      {
        return idx;
      }
    }

    return -1;
  }
	
  /**
   * Uses the door at (x, y), door being 32 wide and 49 tall above its base: a locked door shows
   * message 16, an open door moves to the screen in its parameter, type 11 with parameter 0 places
   * the player and sets action 13, otherwise hitEffect 6. Returns false when a door was used and
   * true when none was found.
   */
  boolean interact(int x, int y, Player player)
  {
    for (int idx = 0; idx < objects.length; idx++)
    {
      if (objects[idx][0] != 1 || (objects[idx][1] != 9 && objects[idx][1] != 11 && objects[idx][1] != 10) || ((x - 4 >= objects[idx][2] || x + 4 < objects[idx][2]) && (x - 4 <= objects[idx][2] || x - 4 > objects[idx][2] + 32)) || y < objects[idx][3] - 49 || y > objects[idx][3])
      {
        continue;
      }
      switch (objects[idx][1])
      {
      case 9: // '\t'
        showMessage(16);
        break;
      case 10: // '\n'
        screenIndex = (short)objects[idx][4];
        loadObjects();
        // If the destination has a door the player appears at it, otherwise at (0, 44).
        if (spawnObjects())
        {
          Player.posX = targetX;
          Player.posY = targetY + 4;
        }
        else
        {
          Player.posX = 0;
          Player.posY = 44;
          player.setAction(5);
        }
        break;
      case 11: // '\013'
        if (objects[idx][4] == 0)
        {
          Player.posX = objects[idx][2] + 12;//更新坐标
          Player.posY = objects[idx][3] - 28;
          player.setAction(13);
        }
        else
        {
          hitEffect = 6;
        }
        break;
      }
      return false;
    }
		
    return true;
  }
	
  /**
   * Opens a locked door at (x, y) with a key, setting its flag so it stays open; without a key
   * message 17 is shown. Returns false when a locked door was found and true otherwise.
   */
  boolean tryCollect(int x, int y)
  {
    for (int idx = 0; idx < objects.length; idx++)
    {
      if (objects[idx][0] != 1 || (objects[idx][1] != 9 && objects[idx][1] != 11 && objects[idx][1] != 10) || ((x - 4 >= objects[idx][2] || x + 4 < objects[idx][2]) && (x - 4 <= objects[idx][2] || x - 4 > objects[idx][2] + 32)) || y < objects[idx][3] - 49 || y > objects[idx][3] || objects[idx][1] != 9)
      {
        continue;
      }
      if (Player.stats[8] > 0)
      {
        Player.stats[8]--;
        objects[idx][1] = 10;
        sectionFlags[objects[idx][6]] = 1;
      }
      else
      {
        showMessage(17);
      }
      return false;
    }

    return true;
  }

  int bottomOf(int i)
  {
    return objects[i][3] + objects[i][4];
  }
  int leftOf(int i)
  {
    return objects[i][2];
  }
  int topOf(int i)
  {
    return objects[i][3];
  }

  /**
   * Fires a bullet into the first free slot; with all 20 busy the shot is lost. A right-moving
   * shot's left edge is at x and a left-moving shot's right edge is at x, and the vertical anchor
   * puts y at the top, bottom or middle. Damage is base plus power times the per-power value plus
   * player level times 5: base 10, power 2, per-power 3 and level 1 give 21.
   */
  void spawnBullet(int shotType, int dir, int x, int y,int kind, int power)
  {

    for (int slot = 0; slot < bullets.length; slot++)
    {
      if (bullets[slot][0] != 0)
      {
        continue;
      }
      bullets[slot][0] = 1;
      bullets[slot][1] = shotType;
      bullets[slot][2] = dir;
      if (dir == 0)
      {
        bullets[slot][3] = x;
      }
      else
      {
        bullets[slot][3] = x - shotTypes[shotType][2];
      }
      if (shotTypes[shotType][9] == 0)
      {
        bullets[slot][4] = y;
      }
      else if (shotTypes[shotType][9] == 1)
      {
        bullets[slot][4] = y - shotTypes[shotType][3];
      }
      else if (shotTypes[shotType][9] == 2)
      {
        bullets[slot][4] = y - (shotTypes[shotType][3] >> 1);
      }
      bullets[slot][5] = kind;
      bullets[slot][6] = 0;
      bullets[slot][7] = shotTypes[shotType][5];
      bullets[slot][8] = 0;
      bullets[slot][9] = shotTypes[shotType][10] + power * shotTypes[shotType][11] + Player.stats[9] * 5;
      return;
    }

  }
	
  /**
   * Kills the mouse when its hit points run out, dropping four items of kind 0..7 spaced 10 apart.
   * Otherwise action 0 walks 10 per frame, action 1 falls, action 2 is the stun after a hit;
   * leaving the screen removes it, and state 2 counts down its entry delay and loads its image.
   */
  private void updateMice()
  {
    if (miceState[6] <= 0)
    {
      miceState[0] = 0;
      spawnSparks(miceState[3] + 20, miceState[4] - 10, 10, 10, 5);
      for (short idx = 0; idx < 4; idx++)
      {
        spawnPickup(-1, miceState[3] - 20 + 10 * idx, miceState[4] - 16, randomRange(8) - 1);
      }

      miceImage = null;
    }
    else
    {
      switch (miceState[0])
      {
      case 1: // '\001'
        switch (miceState[8])
        {
        case 0: // '\0'
          if (miceState[2] == 0)
          {
            miceState[2] = 1;
          }
          else
          {
            miceState[2] = 0;
          }
          int groundY = findPlatformY(miceState[3] + 20, miceState[4] - 5, miceState[4] + 10, 0);
          if (groundY == -1)
          {
            miceState[8] = 1;
           if (miceState[5] == 0)
              miceState[3] += 20;
            else
              miceState[3] -= 20;
          }
          else
          {
            if (miceState[4] != groundY)
            {
              miceState[4] = groundY;
            }
            if (miceState[5] == 0)
              miceState[3] += 10;
            else
              miceState[3] -= 10;
          }
          break;

        case 1: // '\001'
          groundY = findPlatformY(miceState[3] + 20, miceState[4], miceState[4] + 10, 0);
          if (groundY == -1)
          {
            miceState[4] += 10;
          }
          else
          {
            miceState[8] = 0;
            miceState[4] = groundY;
          }
          break;

        case 2: // '\002'
          if (miceState[7] > 0)
          {
            miceState[7]--;
          }
          else
          {
            miceState[7] = 0;
            miceState[8] = 0;
          }
          break;
        }
        if (miceState[3] > mapWidth || miceState[3] + 40 < 0 || miceState[4] - 22 > mapHeight)
        {
          miceImage = null;
          miceState[0] = 0;
        }
        break;
      case 2:
        if (miceState[7] > 0)
        {
          miceState[7]--;
        }
        else
        {
          miceState[7] = 0;
          miceState[8] = 0;
          miceState[0] = 1;
          try
          {
            miceImage = Image.createImage("/mice.png");
          }
          catch (Exception e) { }
        }
        break;
      default:
       break;
      }
    }
  }

  /**
   * True when the bullet's rectangle and the given rectangle overlap on both axes, each axis
   * tested as two intervals where one starts inside the other.
   */
  private boolean overlapsBullet(int shot, int x, int y, int w, int h)
  {
    if (((bullets[shot][3] <= x && bullets[shot][3] + shotTypes[bullets[shot][1]][2] >= x) || (bullets[shot][3] >= x && bullets[shot][3] <= x + w)) && ((bullets[shot][4] <= y && bullets[shot][4] + shotTypes[bullets[shot][1]][3] >= y) || (bullets[shot][4] >= y && bullets[shot][4] <= y + h)))
    {
      return true;
    }
    return false;
  }

  /**
   * Resolves a single-hit player bullet: among overlapping targets it keeps the one met first
   * along the flight, then removes the bullet and damages only that target. Type codes for
   * damageEnemy() are 0 soldier, 1 axe thrower, 2 mouse, 5 flyer, 6 chain, 7 knight, 8 boss.
   */
  private void aimBullet(int shot)
  {
    int type = 0;
    int spare = 0;
    int hitIndex = 0;
    if (bullets[shot][2] == 0)//往右射击
    {
      // Moving right, the nearest target has the smallest left x; 200 is the no-hit value, so a
      // target must start left of 200 to be chosen.
      int bestX = 200;
      for (int idx = 0; idx < soldiers.length; idx++)
      {
        if (soldiers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, soldiers[idx][4], soldiers[idx][5] - 30, 40, 30))
        {
          if (soldiers[idx][4] < bestX)
          {
            bestX = soldiers[idx][4];
            hitIndex = idx;//被子弹击中的士兵代号（索引）
          }
        }
      }

      for (int idx = 0; idx < walkers.length; idx++)
      {
        if (walkers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, walkers[idx][4], walkers[idx][5] - 34, 34, 34))
        {
          if (walkers[idx][4] < bestX)
          {
            bestX = walkers[idx][4];
            hitIndex = idx;
            type = 1;
          }
        }
      }

      if (miceState[0] == 1 && overlapsBullet(shot, miceState[3], miceState[4] - 22, 40, 22))
      {
        if (miceState[3] < bestX)
        {
          bestX = miceState[3];
          hitIndex = 0;
          type = 2;
        }
      }
      for (short idx = 0; idx < flyers.length; idx++)
      {
        if (flyers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, flyers[idx][4], flyers[idx][5] - 17, 23, 17))
        {
          if (flyers[idx][4] < bestX)
          {
            bestX = flyers[idx][4];
            hitIndex = idx;
            type = 5;
          }
        }
      }
      for (short idx = 0; idx < chains.length; idx++)
      {
        if (chains[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, chains[idx][3], chains[idx][4] - 15, 23, 15))
        {
          if (chains[idx][3] < bestX)
          {
            bestX = chains[idx][3];
            hitIndex = idx;
            type = 6;
          }
        }
      }
      for (int idx = 0; idx < knights.length; idx++)
      {
        if (knights[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, knights[idx][4], knights[idx][5] - 30, 30, 30))
        {
          if (knights[idx][4] < bestX)
          {
            bestX = knights[idx][4];
            hitIndex = idx;
            type = 7;
          }
        }
      }
      if (bossPhase == 1)
      {
        switch (bossState[3])
        {
        case 0: // '\0'
          // Boss kind 0's hit box sits 20 further right when it faces left.
          if (bossState[4] == 0)
          {
            if (overlapsBullet(shot, bossState[5], bossState[6] - 48, 24, 48))
            {
              if (bossState[5] < bestX)
              {
                bestX = bossState[5];
                hitIndex = 0;
                type = 8;
              }
            }
          }
          else if (overlapsBullet(shot, bossState[5] + 20, bossState[6] - 48, 24, 48))
          {
            if (bossState[5] + 20 < bestX)
            {
              bestX = bossState[5] + 20;
              hitIndex = 0;
              type = 8;
            }
          }
          break;

        case 1: // '\001'
          if (overlapsBullet(shot, bossState[5], bossState[6] - 60, 75, 60))
          {
            if (bossState[5] < bestX)
            {
              bestX = bossState[5];
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        case 2: // '\002'
          if (overlapsBullet(shot, bossState[5] + 4, bossState[6] - 38, 36, 38))
          {
            if (bossState[5] + 4 < bestX)
            {
              bestX = bossState[5] + 4;
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        case 3: // '\003'
          if (overlapsBullet(shot, bossState[5] + 2, bossState[6] - 35, 34, 35))
          {
            if (bossState[5] + 2 < bestX)
            {
              bestX = bossState[5] + 2;
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        }
      }
      if (bestX != 200)
      {
        bullets[shot][0] = 0;
        damageEnemy(type, hitIndex, bullets[shot][9]);
        return;
      }
    }
    else
    //往左边射击状态
    {
      // Moving left, the nearest target has the largest right edge; -100 is the no-hit value.
      int bestX = -100;
      for (int idx = 0; idx < soldiers.length; idx++)
      {
        if (soldiers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, soldiers[idx][4], soldiers[idx][5] - 30, 40, 30))
        {
          if (soldiers[idx][4] + 40 > bestX)
          {
            bestX = soldiers[idx][4] + 40;
            hitIndex = idx;
          }
        }
      }
      for (int idx = 0; idx < walkers.length; idx++)
      {
        if (walkers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, walkers[idx][4], walkers[idx][5] - 34, 34, 34))
        {
          if (walkers[idx][4] + 34 > bestX)
          {
            bestX = walkers[idx][4] + 34;
            hitIndex = idx;
            type = 1;
          }
        }
      }
      if (miceState[0] == 1 && overlapsBullet(shot, miceState[3], miceState[4] - 22, 40, 22))
      {
        if (miceState[3] + 40 > bestX)
        {
          bestX = miceState[3] + 40;
          hitIndex = 0;
          type = 2;
        }
      }
      for (int idx = 0; idx < flyers.length; idx++)
      {
        if (flyers[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, flyers[idx][4], flyers[idx][5] - 17, 23, 17))
        {
          if (flyers[idx][4] + 23 > bestX)
          {
            bestX = flyers[idx][4] + 23;
            hitIndex = idx;
            type = 5;
          }
        }
      }
      for (int idx = 0; idx < chains.length; idx++)
      {
        if (chains[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, chains[idx][3], chains[idx][4] - 15, 23, 15))
        {
          if (chains[idx][3] + 20 > bestX)
          {
            bestX = chains[idx][3] + 20;
            hitIndex = idx;
            type = 6;
          }
        }
      }
      for (short idx = 0; idx < knights.length; idx++)
      {
        if (knights[idx][0] != 1)
          continue;
        if (overlapsBullet(shot, knights[idx][4], knights[idx][5] - 30, 30, 30))
        {
          if (knights[idx][4] + 30 > bestX)
          {
            bestX = knights[idx][4] + 30;
            hitIndex = idx;
            type = 7;
          }
        }
      }
      if (bossPhase == 1)
      {
        switch (bossState[3])
        {
        case 0: // '\0'
          if (bossState[4] == 0)
          {
            if (overlapsBullet(shot, bossState[5], bossState[6] - 48, 24, 48))
            {
              if (bossState[5] + 24 > bestX)
              {
                bestX = bossState[5] + 24;
                hitIndex = 0;
                type = 8;
              }
            }
          }
          else if (overlapsBullet(shot, bossState[5] + 20, bossState[6] - 48, 24, 48))
          {
            if (bossState[5] + 44 > bestX)
            {
              bestX = bossState[5] + 44;
              hitIndex = 0;
              type = 8;
            }
          }
          break;

        case 1: // '\001'
          if (overlapsBullet(shot, bossState[5], bossState[6] - 60, 75, 60))
          {
            if (bossState[5] + 75 > bestX)
            {
              bestX = bossState[5] + 75;
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        case 2: // '\002'
          if (overlapsBullet(shot, bossState[5] + 4, bossState[6] - 38, 36, 38))
          {
            if (bossState[5] + 40 > bestX)
            {
              bestX = bossState[5] + 40;
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        case 3: // '\003'
          if (overlapsBullet(shot, bossState[5] + 2, bossState[6] - 35, 34, 35))
          {
            if (bossState[5] + 36 > bestX)
            {
              bestX = bossState[5] + 36;
              hitIndex = 0;
              type = 8;
            }
          }
          break;
        }
      }
      if (bestX != -100)
      {
        bullets[shot][0] = 0;
        damageEnemy(type, hitIndex, bullets[shot][9]);
        return;
      }
    }
  }
	
  /**
   * Damages the player if the given box overlaps the player's box (x+4 to x+30, y-30 to y) and
   * returns whether it did. Damage drops by 2 per player level above 1 and by 2 more under status
   * 7, never below 1: 10 at level 3 with status 7 gives 4.
   */
  private boolean damagePlayer(int hitX, int hitY, int hitW, int hitH, int dmg)
  {
    if (((hitX > Player.posX + 4 || hitX + hitW < Player.posX + 4) && (hitX < Player.posX + 4 || hitX > Player.posX + 30)) || ((hitY > Player.posY - 30 || hitY + hitH < Player.posY - 30) && (hitY < Player.posY - 30 || hitY > Player.posY)))
    {
      return false;
    }
    int finalDamage = dmg - (Player.stats[9] - 1) * 2 - (Player.statusKind != 7 ? 0 : 2);
    if (finalDamage < 1)
    {
      finalDamage = 1;
    }
    Player.stats[14] -= finalDamage;
    // Starts the hurt display only if none is running.
    if (Player.drawMode == 0)
    {
      Player.drawMode = 6;
    }
    if (Player.stats[14] <= 0)
    {
      Player.stats[14] = 0;
    }
    // Warning message 37 appears when health lands between 25 and 30.
    if (Player.stats[14] <= 30 && Player.stats[14] >= 25)
    {
      showMessage(37);
    }
    return true;
  }
	
  /**
   * Runs bullet combat and movement for one frame in a fixed order: single-hit player and enemy
   * shots cancel each other, player shots hit enemies, enemy shots and contact hazards hit the
   * player, animations advance, trajectories move shots, and shots leaving the screen are removed.
   */
  void updateBullets()
  {
    for (short idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] != 1 || bullets[idx][5] != 0 || shotTypes[bullets[idx][1]][8] != 0)
      {
        continue;
      }
      // Each player shot cancels at most one enemy shot per frame, then the inner search stops.
      for (short idx2 = 0; idx2 < bullets.length; idx2++)
      {
        if (bullets[idx2][0] != 1 || bullets[idx2][5] != 1 || shotTypes[bullets[idx2][1]][8] != 0)
        {
          continue;
        }
        if (((bullets[idx][3] > bullets[idx2][3] || bullets[idx][3] + shotTypes[bullets[idx][1]][2] < bullets[idx2][3]) && (bullets[idx][3] < bullets[idx2][3] || bullets[idx][3] > bullets[idx2][3] + shotTypes[bullets[idx2][1]][2])) || ((bullets[idx][4] > bullets[idx2][4] || bullets[idx][4] + shotTypes[bullets[idx][1]][3] < bullets[idx2][4]) && (bullets[idx][4] < bullets[idx2][4] || bullets[idx][4] > bullets[idx2][4] + shotTypes[bullets[idx2][1]][3]))) continue;
        bullets[idx2][0] = 0;
        bullets[idx][0] = 0;
        break;
      }

    }
		
    for (int idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] != 1 || bullets[idx][5] != 0)
        continue;
      // Single-hit shots go through aimBullet(); piercing shots damage every target they overlap,
      // on every frame they overlap it.
      if (shotTypes[bullets[idx][1]][8] == 0)
      {
        aimBullet(idx);//往左右射击
      }
      else
      {
        for (int idx2 = 0; idx2 < soldiers.length; idx2++)
        {
          if (soldiers[idx2][0] != 1)
            continue;
          if (overlapsBullet(idx, soldiers[idx2][4], soldiers[idx2][5] - 30, 40, 30))
          {
            damageEnemy(0, idx2, bullets[idx][9]);
          }
        }
        for (int idx2 = 0; idx2 < walkers.length; idx2++)
        {
          if (walkers[idx2][0] != 1)
            continue;
          if (overlapsBullet(idx, walkers[idx2][4], walkers[idx2][5] - 34, 34, 34))
          {
            damageEnemy(1, idx2, bullets[idx][9]);
          }
        }

        if (miceState[0] == 1 && overlapsBullet(idx, miceState[3], miceState[4] - 22, 40, 22))
        {
          damageEnemy(2, 0, bullets[idx][9]);
        }
        for (int idx2 = 0; idx2 < flyers.length; idx2++)
        {
          if (flyers[idx2][0] != 1)
            continue;
          if (overlapsBullet(idx, flyers[idx2][4], flyers[idx2][5] - 17, 23, 17))
          {
            damageEnemy(5, idx2, bullets[idx][9]);
          }
        }
        for (short idx2 = 0; idx2 < chains.length; idx2++)
        {
          if (chains[idx2][0] != 1)
            continue;
          if (overlapsBullet(idx, chains[idx2][3], chains[idx2][4] - 15, 20, 15))
          {
            damageEnemy(6, idx2, bullets[idx][9]);
          }
        }
        for (short idx2 = 0; idx2 < knights.length; idx2++)
        {
          if (knights[idx2][0] != 1)
            continue;
          if (overlapsBullet(idx, knights[idx2][4], knights[idx2][5] - 30, 30, 30))
          {
            damageEnemy(7, idx2, bullets[idx][9]);
          }
        }
        if (bossPhase == 1)
        {
          switch (bossState[3])
          {
          case 0: // '\0'
            if (bossState[4] == 0)
            {
              if (overlapsBullet(idx, bossState[5], bossState[6] - 48, 24, 48))
              {
                damageEnemy(8, 0, bullets[idx][9]);
              }
            }
            else if (overlapsBullet(idx, bossState[5] + 20, bossState[6] - 48, 24, 48))
            {
              damageEnemy(8, 0, bullets[idx][9]);
            }
            break;

          case 1: // '\001'
            if (overlapsBullet(idx, bossState[5], bossState[6] - 60, 75, 60))
            {
              damageEnemy(8, 0, bullets[idx][9]);
            }
            break;

          case 2: // '\002'
            if (overlapsBullet(idx, bossState[5] + 4, bossState[6] - 38, 36, 38))
            {
              damageEnemy(8, 0, bullets[idx][9]);
            }
            break;

          case 3: // '\003'
            if (overlapsBullet(idx, bossState[5] + 2, bossState[6] - 35, 34, 35))
            {
              damageEnemy(8, 0, bullets[idx][9]);
            }
            break;
          }
        }
      }
    }
		
    for (int idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] == 1 && bullets[idx][5] == 1)
      {
        if (shotTypes[bullets[idx][1]][8] == 0)
        {
          // Single-hit enemy shots vanish on hitting the player; piercing ones stay and can hit
          // again next frame.
          if (damagePlayer(bullets[idx][3], bullets[idx][4], shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][3], bullets[idx][9]))
          {
            bullets[idx][0] = 0;
          }
        }
        else
        {
          damagePlayer(bullets[idx][3], bullets[idx][4], shotTypes[bullets[idx][1]][2], shotTypes[bullets[idx][1]][3], bullets[idx][9]);
        }
      }
    }

    // Flyers, chains and raised bars deal 1 damage each frame the player touches them.
    for (short idx = 0; idx < flyers.length; idx++)
    {
      if (flyers[idx][0] == 1)
        damagePlayer(flyers[idx][4] + 4, flyers[idx][5] - 15, 15, 15, 1);
    }
    for (short idx = 0; idx < chains.length; idx++)
    {
      if (chains[idx][0] == 1)
        damagePlayer(chains[idx][3] + 2, chains[idx][4] - 15, 16, 15, 1);
    }
    for (short idx = 0; idx < floatingBars.length; idx++)
    {
      if (floatingBars[idx][0] == 1 && floatingBars[idx][1] > 0)
        damagePlayer(floatingBars[idx][3] + 2, floatingBars[idx][4] - floatingBars[idx][2], 7, floatingBars[idx][2], 1);
    }
    for (int idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] == 1)
      {
        if (bullets[idx][6] < shotTypes[bullets[idx][1]][7] - 1)
        {
          bullets[idx][6]++;
        }
        else
        {
          // After the last frame, modes 0, 4 and 5 remove the shot, modes 1 and 2 loop, and mode 3
          // holds its last frame.
          switch (shotTypes[bullets[idx][1]][6])
          {
          case 0: // '\0'
            bullets[idx][0] = 0;
            break;

          case 1: // '\001'
          case 2: // '\002'
            bullets[idx][6] = 0;
            break;

          case 4: // '\004'
          case 5: // '\005'
            bullets[idx][0] = 0;
            break;
          }
        }
      }
    }

    for (int idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] != 1 || bullets[idx][7] == -1)
        continue;
      // A row moves the shot dx (mirrored for left-moving shots) and dy per frame for its step
      // count; then the chain moves to the next row and applies its first step at once, or removes
      // the shot when the next row is -1.
      if (bullets[idx][8] < trajectories[bullets[idx][7]][3])
      {
        bullets[idx][8]++;
        if (bullets[idx][2] == 0)
        {
          bullets[idx][3] += trajectories[bullets[idx][7]][0];
        }
        else
        {
          bullets[idx][3] -= trajectories[bullets[idx][7]][0];
        }
        bullets[idx][4] += trajectories[bullets[idx][7]][1];
      }
      else if (trajectories[bullets[idx][7]][2] == -1)
      {
        bullets[idx][0] = 0;
      }
      else
      {
        bullets[idx][8] = 0;
        bullets[idx][7] = trajectories[bullets[idx][7]][2];
        if (bullets[idx][2] == 0)
        {
          bullets[idx][3] += trajectories[bullets[idx][7]][0];
        }
        else
        {
          bullets[idx][3] -= trajectories[bullets[idx][7]][0];
        }
        bullets[idx][4] += trajectories[bullets[idx][7]][1];
      }
    }

    for (int idx = 0; idx < bullets.length; idx++)
    {
      if (bullets[idx][0] != 1)
        continue;
      if (bullets[idx][3] >= GameCanvas.screenWidth || bullets[idx][3] + shotTypes[bullets[idx][1]][2] <= 0)
        bullets[idx][0] = 0;
      if (bullets[idx][4] >= GameCanvas.screenHeight || bullets[idx][4] + shotTypes[bullets[idx][1]][3] <= 0)
        bullets[idx][0] = 0;
    }

  }
	
  /**
   * Places a soldier in the first free slot and returns false if none is free. Hit points are 60 +
   * 10 * ((level + 1) >> 1), so 70 on level 1 and 80 on level 4. Kind 1 drops the soldier onto
   * ground found below x + 20 between y 50 and 140, and kind 2 starts it with the appear effect.
   */
  private boolean spawnSoldier(int objIndex, int x, int y, int kind)
  {
    for (int idx = 0; idx < soldiers.length; idx++)
    {
      if (soldiers[idx][0] != 0)
      {
        continue;
      }
      soldiers[idx][0] = 1;
      soldiers[idx][4] = x;
      soldiers[idx][5] = y;
      if (x >= 88)
      {
        soldiers[idx][6] = 2;
      }
      else
      {
        soldiers[idx][6] = 0;
      }
      soldiers[idx][7] = 60 + 10 * (level + 1 >> 1);
      soldiers[idx][8] = 0;
      soldiers[idx][2] = 0;
      soldiers[idx][3] = objIndex;
      soldiers[idx][1] = kind;
      switch (kind)
      {
      case 1: // '\001'
        soldiers[idx][5] = findPlatformY(x + 20, 50, 140, 0);
        break;
      case 2:
        soldiers[idx][1] = 0;
        soldiers[idx][0] = 3;
        break;
      }
      return true;
    }

    return false;
  }

  /**
   * Hangs a chain from the object with 50 hit points and the object parameter as respawn delay; it
   * descends to 20 above the first platform within 120 below, or to y 100 when there is none.
   */
  private void spawnChain(short objIndex)
  {
    for (short idx = 0; idx < chains.length; idx++)
    {
      if (chains[idx][0] != 0)
      {
        continue;
      }
      chains[idx][0] = 1;
      chains[idx][1] = 0;
      chains[idx][2] = objIndex;
      chains[idx][3] = objects[objIndex][2];
      chains[idx][4] = objects[objIndex][3];
      chains[idx][5] = 50;
      chains[idx][6] = objects[objIndex][4];
      chains[idx][7] = 0;
      //下降的最低位置
      int groundY = findPlatformY(chains[idx][3] + 2, chains[idx][4], chains[idx][4] + 120, 0);
      if (groundY == -1)
      {
        chains[idx][8] = 100;
      }
      else
      {
        chains[idx][8] = groundY - 20;
      }
      return;
    }

  }
	
  /**
   * Places a knight with 150 hit points in the first free slot; a full table drops it. Kind 1
   * lands on ground found at x 20 or 156 depending on facing, not at the given x, and kind 2
   * starts with the appear effect.
   */
  private void spawnKnight(int objIndex, int x, int y, int kind)
  {
    for (short idx = 0; idx < knights.length; idx++)
    {
      if (knights[idx][0] != 0)
      {
        continue;
      }
      knights[idx][2] = 1;
      knights[idx][3] = objIndex;
      knights[idx][4] = x;
      knights[idx][5] = y;
      if (knights[idx][4] >= 88)
      {
        knights[idx][6] = 2;
      }
      else
      {
        knights[idx][6] = 0;
      }
      knights[idx][7] = 150;
      knights[idx][8] = 0;
      knights[idx][9] = 0;
      knights[idx][0] = 1;
      knights[idx][1] = kind;
      switch (kind)
      {
      case 1: // '\001'
        knights[idx][5] = findPlatformY(knights[idx][6] == 0 ? 20 : 156, 50, 150, 1);
        break;
      case 2:
        knights[idx][1] = 0;
        knights[idx][0] = 3;
        break;
      }
      return;
    }

  }
		
	/**
	 * Steps each knight. A hurt timer freezes it; otherwise action 0 watches, 1 walks, 2 fires a
	 * ranged shot, 3 lunges, 4 waits then decides, 5 falls. Dead knights from the map wait, play
	 * the appear effect and respawn.
	 */
	private void updateKnights()
	{
		for (short idx = 0; idx < knights.length; idx++)
		{
			switch (knights[idx][0])
			{
				case 1:
					if (knights[idx][9] > 0)
					{
						knights[idx][9]--;
						break;
					}
					else{
						switch (knights[idx][1])
						{
						case 0: 
							boolean inRange;//碰撞检测
							// Looks 130 ahead when facing right and 100 ahead when facing left;
							// seeing the player goes to the decide action.
							if(knights[idx][6] == 0)
								inRange = overlapsPlayer(knights[idx][4], knights[idx][4] + 130,knights[idx][5] - 30, knights[idx][5]);
							else
								inRange = overlapsPlayer(knights[idx][4] - 100, knights[idx][4] + 40,knights[idx][5] - 30, knights[idx][5]);
							if(inRange)
							{
								knights[idx][1] = 4;
								knights[idx][8] = 0;
							}
							else if (knights[idx][8] < 20)
							{
								knights[idx][8]++;
							}
							else
							{
								// After 20 idle frames the knight faces the screen's far side and
								// walks, turning at once if there is no ground ahead.
								if(knights[idx][4] >= 88)
								{
									knights[idx][6] = 2;
								}
								else
								{
									knights[idx][6] = 0;
								}
								knights[idx][8] = 0;
								knights[idx][1] = 1;
								int groundY;//地形
								if(knights[idx][6] == 0)
									groundY = findPlatformY(knights[idx][4] + 40,
										knights[idx][5] - 5, knights[idx][5] + 5, 1);
								else
									groundY = findPlatformY(knights[idx][4] - 5,
										knights[idx][5] - 5, knights[idx][5] + 5, 1);
								if (groundY == -1)
								{
									if(knights[idx][6] == 0)
										knights[idx][6] = 2;
									else
										knights[idx][6] = 0;
								}	
							}
							break;
						case 1: 
							if(knights[idx][2] < 3)
								knights[idx][2]++;
							else
								knights[idx][2] = 0;
							if(knights[idx][6] == 0)
								inRange = overlapsPlayer(knights[idx][4],
									knights[idx][4]+35,knights[idx][5]-30, knights[idx][5]);
							else
								inRange = overlapsPlayer(knights[idx][4],
									knights[idx][4]+35,knights[idx][5]-30, knights[idx][5]);
							if (knights[idx][8] != 0)
								knights[idx][8] = 0;
							// Player within reach: go to the lunge with its second frame.
							if(inRange)
							{
								knights[idx][2] = 0;
								knights[idx][1] = 3;
								knights[idx][2] = 1;
							}
							else
							{
								int groundY;//地形
								if(knights[idx][6] == 0)
									groundY = findPlatformY(knights[idx][4] + 40,
										knights[idx][5] - 5, knights[idx][5] + 5, 1);
								else
									groundY = findPlatformY(knights[idx][4] - 5,
										knights[idx][5] - 5, knights[idx][5] + 5, 1);
								// No ground ahead: turn and fall.
								if (groundY == -1)
								{
									if(knights[idx][6] == 0)
										knights[idx][6] = 2;
									else
										knights[idx][6] = 0;
									knights[idx][1] = 5;
									knights[idx][8] = 0;
								}
								else
								{
									if(knights[idx][5] != groundY)
									{
										knights[idx][5] = groundY;
									}
									boolean allowMove = true;//碰撞检测
									if(knights[idx][6] == 0)
									{
										if(knights[idx][4] + 30 <= mapWidth)
										{
											int clamped = clampMove((short)knights[idx][6], knights[idx][4], 6, 36, knights[idx][5] - 30, knights[idx][5] - 3);
											if(knights[idx][4] == clamped)
												allowMove = false;
											else
												knights[idx][4] = clamped;
										}
										else allowMove = false;
										// Blocked by a wall or at the screen edge: bounce 10 back,
										// switch to idle or walking at random and turn round.
										if(!allowMove)
										{
											knights[idx][4]+=10;
											knights[idx][1] = randomRange(2)-1;
											knights[idx][2] = 1;
											knights[idx][6]=2;
										}
									}
									else
									{
										if(knights[idx][4] > 0)
										{
											int clamped = clampMove((short)knights[idx][6], knights[idx][4], 6, 36, knights[idx][5] - 30, knights[idx][5] - 3);
											if(knights[idx][4] == clamped)
												allowMove = false;
											else
												knights[idx][4] = clamped;
										}
										else allowMove = false;
										if(!allowMove)
										{
											knights[idx][4]-=10;
											knights[idx][1] = randomRange(2)-1;
											knights[idx][2] = 1;
											knights[idx][6]=0;
										}
									}
								}
							}
							break;
						case 2: 
							knights[idx][8]++;
							// Shot type 8 leaves on tick 2; after tick 3 the knight goes back to
							// deciding.
							if(knights[idx][8]==2)
							{
								knights[idx][2] = 1;
								spawnBullet(8, knights[idx][6], knights[idx][6] == 0 ? knights[idx][4] + 31: knights[idx][4] + 7, knights[idx][5] - 17, 1, level);
							}
							else
								if (knights[idx][8] > 3)
								{
									knights[idx][2] = 1;
									knights[idx][1] = 4;
									knights[idx][8] = 0;
								}
							break;
						case 3: 
							knights[idx][2] = 1;
							// The lunge sprite is 19 wider, so a left-facing knight moves 19 left
							// for one frame and back afterwards, firing hit shot 9 on the first
							// frame.
							if (knights[idx][8] == 0)
							{
								knights[idx][8]++;
								knights[idx][2] = 1;
								if(knights[idx][6]==2)
									knights[idx][4]-=19;
								spawnBullet(9, knights[idx][6], knights[idx][6] == 0 ? knights[idx][4]: knights[idx][4] + 55, knights[idx][5], 1, level);
							}
							else
							{
								if(knights[idx][6]==2)
									knights[idx][4]+=19;
								knights[idx][1] = 4;
								knights[idx][8] = 0;
							}
							break;
						case 4:
							if(knights[idx][8] < 5)
							{
								knights[idx][8]++;
							}
							else
							{
								knights[idx][8]=0;
								knights[idx][2]=0;
								// Faces the player: within 30 it lunges, otherwise it walks, with
								// a 1 in 4 chance of a ranged shot when the player is 80 or more
								// away.
								if(Player.posX>=knights[idx][4])
								{
									knights[idx][6] = 0;
									if(Player.posX <= 30+knights[idx][4])
									{
										knights[idx][1]=3;
									}
									else
									{
										knights[idx][1]=1;
										if(randomRange(4)==1 && Player.posX>=knights[idx][4]+80)
											knights[idx][1]=2;
									}
								}
								else
								{
									knights[idx][6] = 2;
									if(knights[idx][4] <= Player.posX+30)
									{
										knights[idx][1]=3;
									}
									else
									{
										knights[idx][1]=1;
										if(randomRange(4)==1 && Player.posX<=knights[idx][4]-80)
											knights[idx][1]=2;
									}
								}
							}
							break;
						case 5:
							int groundY = findPlatformY(knights[idx][4] + 17, knights[idx][5], knights[idx][5] + 10, 1);
							if(groundY ==-1)
								knights[idx][5]+=10;
							else
							{
								knights[idx][5] = groundY;
								knights[idx][1] = 0;
								knights[idx][8] = 0;
							}
							// Fell off the screen: a map knight waits 101 to 200 frames to
							// respawn, a boss-spawned one is freed.
							if(knights[idx][5]-35>=mapHeight){
								knights[idx][0]=0;
								if (knights[idx][3] >= 0)
									knights[idx][0] = 2;
								knights[idx][8] = 100 + randomRange(100);
							}
							break;
						}
					}
					break;

				case 2:
					if (knights[idx][8] > 0)
					{
						knights[idx][8]--;
					}
					else
					{
						knights[idx][0] = 3;
						knights[idx][8] = 0;
						knights[idx][4] = objects[knights[idx][3]][2];
						knights[idx][5] = objects[knights[idx][3]][3];
					}
					break;

				// After the 5-frame appear effect a map knight is respawned through spawnKnight()
				// after its slot is freed, and a boss-spawned knight simply becomes active.
				case 3: 
					knights[idx][8]++;
					if (knights[idx][8] >= 5)
					{
						knights[idx][0] = 0;
						if (knights[idx][3] == -1)
							knights[idx][0] = 1;
						else
							spawnKnight(knights[idx][3], objects[knights[idx][3]][2], objects[knights[idx][3]][3],0);
					}
					break;
			}
		}

	}
	
	/**
	 * Moves each chain between its anchor and lowest point: phase 0 waits, 1 descends 4 per frame,
	 * 2 waits 10, 3 climbs 4 per frame and waits 10 again. A destroyed chain waits its respawn
	 * delay, plays the 5-frame appear effect and hangs again.
	 */
	private void updateChains()
	{
		for(short idx=0;idx<chains.length;idx++)
		{
			switch(chains[idx][0])
			{
			case 1: 
				switch(chains[idx][1])
				{
				case 0: 
				case 2: 
					if(chains[idx][7] > 0)
						chains[idx][7]--;
					else
						chains[idx][1]++;
					break;

				case 1: 
					if(chains[idx][4] + 4 < chains[idx][8])
					{
						chains[idx][4] += 4;
					}
					else
					{
						chains[idx][4] = chains[idx][8];
						chains[idx][1] = 2;
						chains[idx][7] = 10;
					}
					break;

				case 3: 
					if(chains[idx][4] - 4 > objects[chains[idx][2]][3])
					{
						chains[idx][4] -= 4;
					}
					else
					{
						chains[idx][4] = objects[chains[idx][2]][3];
						chains[idx][1] = 0;
						chains[idx][7] = 10;
					}
					break;
				}
				break;

			case 2: 
				if(chains[idx][7] < chains[idx][6])
					chains[idx][7]++;
				else
				{
					chains[idx][0] = 3;
					chains[idx][7] = 0;
				}
				break;

			case 3: 
				chains[idx][7]++;
				if(chains[idx][7] >= 5)
				{
					chains[idx][7]=10;
					chains[idx][0] = 1;
				}
			}
		}
	}
	
	/**
	 * True when the player's box (x to x+30, y-30 to y) overlaps the zone left..right by
	 * top..bottom, each axis tested as two one-sided interval checks.
	 */
	private boolean overlapsPlayer(int left, int right, int top, int bottom)
	{
		if(((Player.posX <= left && Player.posX + 30 >= left) || 
				(Player.posX >= left &&Player.posX <= right)) &&
				((Player.posY - 30 <= top && Player.posY >= top) || 
						(Player.posY - 30 >= top  && Player.posY - 30 <= bottom)))
			return true;
		else return false;
	}
	
	/**
	 * Places an axe thrower with 100 hit points and a 40-frame first wait in the first free slot,
	 * facing left when its x is 88 or more.
	 */
	private void spawnWalker(int objIndex, int x, int y)
	{
		for (short idx = 0; idx < walkers.length; idx++)
		{
			if (walkers[idx][0] == 0){

				walkers[idx][0] = 1;
				walkers[idx][1] = 0;
				walkers[idx][2] = 0;
				walkers[idx][3] = objIndex;
				walkers[idx][4] = x;
				walkers[idx][5] = y;
				if (x >= 88)
					walkers[idx][6] = 2;
				else
					walkers[idx][6] = 0;
				walkers[idx][7] = 100;
				walkers[idx][8] = 40;
				walkers[idx][9] = 0;
				return;
			}
		}

	}

	/**
	 * Action 0 watches and waits, 1 throws once, 2 throws a volley, 3 is hurt, 4 pauses. Dead
	 * throwers wait, play the appear effect and respawn at their map object.
	 */
	private void updateWalkers()
	{
		for (short idx = 0; idx < walkers.length; idx++)
		{
			switch (walkers[idx][0])
			{
			case 1: 
				switch (walkers[idx][1])
				{
				case 0:
					// Player within 30 behind to 60 ahead: pause 15 frames facing the player.
					if(overlapsPlayer(walkers[idx][4] - 30, walkers[idx][4] + 60,walkers[idx][5] - 30, walkers[idx][5]))
					{
						walkers[idx][8]=15;
						walkers[idx][1] = 4;
						if(Player.posX >= walkers[idx][4])
							walkers[idx][6] = 0;
						else
							walkers[idx][6] = 2;
					}
					else{
						if (walkers[idx][8] > 0)
						{
							walkers[idx][8]--;
						}
						else
						{
							// Roll 1..12 when the wait ends: 6 pauses 4 frames, 2 or 3 starts a
							// volley, anything else waits 50 more.
							int roll = randomRange(12);
							if(roll==6)
							{
								walkers[idx][9] = randomRange(4);
								walkers[idx][1] = 4;
								walkers[idx][8] = 4;
							}
							else if(roll==2||roll==3)
							{
								walkers[idx][1] = 2;
							}
							else
								walkers[idx][8] = 50;
						}
					}
					break;
				case 1: 
					walkers[idx][2]++;
					if(walkers[idx][2]<2)
						break;
					else if(walkers[idx][2]==2)
						spawnBullet(7, walkers[idx][6], walkers[idx][6] == 0 ? walkers[idx][4] + 23: walkers[idx][4] + 10, walkers[idx][5] - 7, 1, level);
					else
					{
						walkers[idx][2] = 0;
						walkers[idx][1] = 0;
						walkers[idx][8] = 50;
					}
					break;
				case 2: 
					if (walkers[idx][8] > 0)
					{
						walkers[idx][8]--;
					}
					else{
						// Throws on the second frame and counts the volley down; with more throws
						// left it waits 4 frames and repeats, otherwise it rests 40. A volley
						// started with 0 left fires once and ends.
						walkers[idx][2]++;
						if(walkers[idx][2]<2)
							break;
						else if(walkers[idx][2]==2)
						{
							spawnBullet(7, walkers[idx][6], walkers[idx][6] == 0 ? walkers[idx][4] + 23: walkers[idx][4] + 10, walkers[idx][5] - 7, 1, level);
							walkers[idx][9]--;
						}
						else if(walkers[idx][9]>0)
						{
							walkers[idx][2] = 0;
							walkers[idx][8] = 4;
						}
						else
						{
							walkers[idx][2] = 0;
							walkers[idx][1] = 0;
							walkers[idx][8] = 40;
						}
					}	
					break;
				case 3: 
					// After the hurt pause the thrower throws back once.
					if (walkers[idx][8] > 0)
					{
						walkers[idx][8]--;
					}
					else
					{
						walkers[idx][8] = 0;
						walkers[idx][2] = 0;
						walkers[idx][1] = 1;
					}
					break;
				case 4: 
					if (walkers[idx][8] > 0)
					{
						walkers[idx][8]--;
					}
					else
					{
						walkers[idx][8] = 40;
						walkers[idx][2] = 0;
						walkers[idx][1] = 0;
					}
					break;
				}
				break;

			case 2: 
				if (walkers[idx][8] > 0)
				{
					walkers[idx][8]--;
				}
				else
				{
					walkers[idx][0] = 3;
					walkers[idx][8] = 0;
				}
				break;

			case 3: 
				walkers[idx][8]++;
				if (walkers[idx][8] >= 5)
				{
					walkers[idx][0] = 0;
					spawnWalker(walkers[idx][3], objects[walkers[idx][3]][2], objects[walkers[idx][3]][3]);
				}
				break;
			}
		}

	}
	
	/**
	 * Points the HUD enemy bar at one target: kind, slot, maximum and current hit points.
	 */
	private void setPendingAction(int type, int index, int param, int value)
	{
		pendingAction[0] = 1;
		pendingAction[1] = type;
		pendingAction[2] = index;
		pendingAction[3] = param;
		pendingAction[4] = value;
	}
	
	/**
	 * Applies amount to the enemy given by kind and slot. Deaths play sparks, roll a drop and free
	 * or schedule the slot, and survivors become the HUD bar's target.
	 */
	private void damageEnemy(int kind, int index, int amount)
	{
		switch (kind)
		{
		case 0: 
			soldiers[index][1] = 4;
			soldiers[index][7] -= amount;
			soldiers[index][8] = 0;
			soldiers[index][2] = 0;
			// Dead map soldiers wait 51 to 250 frames to respawn; boss-spawned ones are freed.
			if(soldiers[index][7]<=0)
			{
				soldiers[index][7] = 0;
				if (soldiers[index][3] >= 0)
					soldiers[index][0] = 2;
				else
					soldiers[index][0] = 0;
				soldiers[index][8] = 50 + randomRange(200);
				spawnSparks(soldiers[index][4] + 20, soldiers[index][5] - 15, 10, 10, 6);
				spawnPickup(-1, soldiers[index][4], soldiers[index][5]- 20, -1);
				// In the last wave phase, once no boss-spawned soldier slot is in use, the
				// countdown in phase 2 begins and gameState becomes 2.
				if(bossPhase == 5)
				{
					boolean allDead = true;
					for (short idx = 0; idx < soldiers.length; idx++)
					{
						if (soldiers[idx][3] == -1 && soldiers[idx][0] > 0)
						{
							allDead = false;
							break;
						}

					}
					if (allDead)
					{
						bossPhase = 2;
						bossState[8] = 30;
						gameState = 2;
					}
				}
			}	
			if(soldiers[index][0]==1)
				setPendingAction(0,index,60+10*(level+1>>1),soldiers[index][7]);
			break;
		case 1: 
			// A hit thrower pauses 6 frames in its hurt action and then throws back.
			walkers[index][8] = 6;
			walkers[index][1] = 3;
			walkers[index][7] -= amount;
			walkers[index][2] = 0;
			if(walkers[index][7] <= 0)
			{
				walkers[index][0] = 2;
				walkers[index][8] = 50 +randomRange(200);
				spawnSparks(walkers[index][4]+17, walkers[index][5] -17, 10, 10, 6);
				spawnPickup(-1, walkers[index][4], walkers[index][5] - 20, -1);
			}if(walkers[index][0]==1)
				setPendingAction(1,index,100,walkers[index][7]);
			break;
		case 2:
			miceState[8] = 2;
			miceState[7] = 2;
			miceState[6] -= amount;
			// Each hit rolls kind 0..23, so only about one hit in three drops something.
			spawnPickup(-1, miceState[3]+20, miceState[4]-16, randomRange(24)-1);
			break;
		case 5:
			flyers[index][8] = 2;
			flyers[index][1] = 2;
			flyers[index][7] -= amount;
			flyers[index][2] = 0;
			if(flyers[index][7]<=0)
			{
				flyers[index][0]=0;
				spawnSparks(flyers[index][4]+11, flyers[index][5] -8, 6, 6, 4);
				spawnPickup(-1, flyers[index][4], flyers[index][5]- 20, -1);
				spawnFlyer(flyers[index][3], objects[flyers[index][3]][2], objects[flyers[index][3]][3]);
			}
			if(flyers[index][0]==1)
				setPendingAction(2,index,50,flyers[index][7]);
			break;
		case 6:
			chains[index][5] -= amount;
			if(chains[index][5]<=0)
			{
				// spawnChain() reinitialises the first free slot, which is this one unless an
				// earlier slot is free; the slot is then set to wait 40 frames before appearing.
				chains[index][0]=0;
				spawnSparks(chains[index][3]+11, chains[index][4] -8, 6, 6, 3);
				spawnChain((short)chains[index][2]);
				chains[index][6]=40;
				chains[index][0]=2;
			}
			if(chains[index][0]==1)
				setPendingAction(3,index,50,chains[index][5]);
			break;
		case 7:
			knights[index][9] = 5;
			knights[index][7] -= amount;
			if(knights[index][7]<=0)
			{
				knights[index][8] = 100 + randomRange(300);
				if (knights[index][3] >= 0)
					knights[index][0] = 2;
				else
					knights[index][0] = 0;
				spawnSparks(knights[index][4] + 20, knights[index][5] - 15, 10, 10, 6);
				spawnPickup(-1, knights[index][4], knights[index][5]- 20, -1);
				if(bossPhase == 5){
					boolean allDead = true;
					for (short idx = 0; idx < knights.length; idx++)
					{
						if (knights[idx][3] == -1 && knights[idx][0] > 0)
						{
							allDead = false;
							break;
						}

					}
					if (allDead)
					{
						bossPhase = 2;
						bossState[8] = 30;
						gameState = 2;
					}
				}
			}
			if(knights[index][0]==1)
				setPendingAction(4,index,150,knights[index][7]);
			break;	
		case 8:
			// The hit flash is only restarted once the previous one is over.
			if (bossState[15] == 0)
				bossState[15] = 6;
			bossState[7] -= amount;
			// Boss death: 30-frame countdown, gameState 2, a large burst and five drop rolls of
			// kind 0..15.
			if(bossState[7]<=0)
			{
				bossPhase = 2;
				gameState = 2;
				bossState[8] = 30;
				spawnSparks(bossState[5] + 20, bossState[6]-15, 20, 20, 8);
				for(short blast=0; blast<5; blast++)
					spawnPickup(-1, bossState[5] - 30 + blast*10, bossState[6] - 30, randomRange(16)-1);
			}
			// The HUD icon index is 5 plus the boss kind.
			if(bossPhase==1)
				setPendingAction(5+bossState[3],0,800+level*100,bossState[7]);
			break;

		}
	}
	
	/**
	 * Steps each soldier: action 0 watches and patrols, 1 walks, 2 aims, 3 fires, 4 is hurt, 5
	 * falls. Dead or fallen map soldiers wait, play the appear effect and respawn.
	 */
	private void updateSoldiers()
	{
		int spare = 0;
		for (short idx = 0; idx < soldiers.length; idx++)
		{
			switch (soldiers[idx][0])
			{
			case 1:
				switch (soldiers[idx][1])
				{
				case 0:{
					
					boolean inRange;//碰撞检测
					// Looks 90 ahead when facing right and 50 ahead plus 40 behind when facing
					// left, in a band 15 tall at upper body height.
					if(soldiers[idx][6] == 0)
						inRange = overlapsPlayer(soldiers[idx][4], soldiers[idx][4] + 90,
								soldiers[idx][5] - 30, soldiers[idx][5] - 15);
					else
						inRange = overlapsPlayer(soldiers[idx][4] - 50, soldiers[idx][4] + 40,
								soldiers[idx][5] - 30, soldiers[idx][5] - 15);
					if(inRange){	
						soldiers[idx][1] = 1;
						soldiers[idx][2] = 0;
						soldiers[idx][8] = 0;
					}
					else if(soldiers[idx][8] > 0){	
						soldiers[idx][8]--;
					}
					else{	
						// After waiting the soldier faces the far half of the screen and probes
						// one step; if blocked or without ground ahead it turns, then it starts
						// walking.
						soldiers[idx][8] = 0;
						if(soldiers[idx][4] >= 88){
							soldiers[idx][6] = 2;
						} else
							soldiers[idx][6] = 0;
						boolean allowMove = true;//碰撞检测
						int clamped = clampMove((short)soldiers[idx][6], soldiers[idx][4], 5, 40,
								soldiers[idx][5] - 30, soldiers[idx][5] - 3);
						if(soldiers[idx][4] == clamped){	
							allowMove = false;
						}
						if(!allowMove)
						{
							if(soldiers[idx][6] == 0)
								soldiers[idx][6] = 2;
							else soldiers[idx][6] = 0;
						}
						else
						{
							int groundY;//地形
							if(soldiers[idx][6] == 0)
								groundY = findPlatformY(soldiers[idx][4] + 30,
										soldiers[idx][5] - 5, soldiers[idx][5] + 15, 0);
							else
								groundY = findPlatformY(soldiers[idx][4] + 5,
										soldiers[idx][5] - 5, soldiers[idx][5] + 15, 0);
							if(groundY == -1)
							{	
								if(soldiers[idx][6] == 0)
									soldiers[idx][6] = 2;
								else soldiers[idx][6] = 0;
							}
							else if(soldiers[idx][5] != groundY)
								soldiers[idx][5] = groundY;
						}
						soldiers[idx][1] = 1;
						soldiers[idx][2] = 0;
					}
					break;
				}
				case 1:
					boolean inRange;//碰撞检测
					if(soldiers[idx][6] == 0)
						inRange = overlapsPlayer(soldiers[idx][4], soldiers[idx][4] + 30,
								soldiers[idx][5] - 30, soldiers[idx][5] - 15);
					else
						inRange = overlapsPlayer(soldiers[idx][4] + 5, soldiers[idx][4] + 35,
								soldiers[idx][5] - 30, soldiers[idx][5] - 15);
					// Close enough to shoot: aim next.
					if(inRange){	
						soldiers[idx][8] = 0;
						soldiers[idx][1] = 2;
					}
					else{	
						if (soldiers[idx][2] < 3)
						{
							soldiers[idx][2]++;
						}
						else
						{
							soldiers[idx][2] = 0;
						}
						int clamped = clampMove((short)soldiers[idx][6], soldiers[idx][4], 5, 40,
								soldiers[idx][5] - 30, soldiers[idx][5] - 3);
						// Blocked, at a ledge or at the screen edge, the soldier stops and idles
						// 20 frames; at a ledge it also steps 5 back from the drop.
						if(clamped == soldiers[idx][4]){	
							soldiers[idx][1] = 0;
							soldiers[idx][8] = 20;
							break;
						}
						soldiers[idx][4] = clamped;
						int groundY = findPlatformY(soldiers[idx][6] == 0 ? soldiers[idx][4] + 25 : soldiers[idx][4] + 10, 
								soldiers[idx][5] - 5, soldiers[idx][5] + 5, 0);
						if(groundY == -1){	
							soldiers[idx][1] = 0;
							soldiers[idx][8] = 20;
							if(soldiers[idx][6]==0)
								soldiers[idx][4]-=5;
							else 
								soldiers[idx][4]+=5;
						}
						else{
							if(soldiers[idx][5] != groundY)
							{
								soldiers[idx][5] = groundY;
							}
							if((soldiers[idx][4]<=0&&soldiers[idx][6]==2)||
									(soldiers[idx][4]+40>=mapWidth&&soldiers[idx][6]==0))
							{
								soldiers[idx][1] = 0;
								soldiers[idx][8] = 20;
							}
						}
					}
					break;

				case 2: 
					if (soldiers[idx][8] > 0)
					{
						soldiers[idx][8]--;
					}
					else
					{
						soldiers[idx][8] = 0;
						soldiers[idx][1] = 3;
						soldiers[idx][2] = 0;
					}
					break;
				case 3:
					// Shot type 6 leaves on the second frame; then the soldier faces the player if
					// near and walks again.
					if(soldiers[idx][2] < 2)
					{
						soldiers[idx][2]++;
						if(soldiers[idx][2] == 2)
							spawnBullet(6, soldiers[idx][6], soldiers[idx][6] == 0 ? soldiers[idx][4] + 31: soldiers[idx][4] + 11, soldiers[idx][5] + 1, 1,level);
					}
					else
					{
						if(overlapsPlayer(soldiers[idx][4] - 40, soldiers[idx][4] + 80, soldiers[idx][5] - 30, soldiers[idx][5] - 15))
						{
							if(Player.posX > soldiers[idx][4]+10)
								soldiers[idx][6] = 0;
							else
								soldiers[idx][6] = 2;
						}
						soldiers[idx][2] = 0;
						soldiers[idx][1] = 1;
						soldiers[idx][8] = 0;
					}
					break;
				case 4:
					// Frames alternate to flicker; after two ticks the soldier checks its footing,
					// falling if nothing is under it or turning to the player and idling if it
					// stands.
					if(soldiers[idx][2]==0)
						soldiers[idx][2] = 1;
					else
						soldiers[idx][2] = 0;
					if(soldiers[idx][8]<2){
						soldiers[idx][8]++;
					}
					else
					{
						int groundY;//地形
						groundY = findPlatformY(soldiers[idx][4] + 20,
								soldiers[idx][5] - 5, soldiers[idx][5] + 5, 0);
						if (groundY == -1)
						{
							soldiers[idx][8] = 0;
							soldiers[idx][1] = 5;
						}
						else
						{
							if(soldiers[idx][5] != groundY)
							{
								soldiers[idx][5] = groundY;
							}
							if(Player.posX>soldiers[idx][4]+10)
								soldiers[idx][6] = 0;
							else
								soldiers[idx][6] = 2;
							soldiers[idx][8] = 0;
							soldiers[idx][1] = 0;
						}
						soldiers[idx][2] = 0;
					}
					break;
				case 5:
					int groundY = findPlatformY(soldiers[idx][4] + 20, soldiers[idx][5], soldiers[idx][5] + 10, 0);
					if(groundY ==-1)
					{
						soldiers[idx][5]+=10;
						// Fell below the screen: map soldiers wait 51 to 250 frames to respawn,
						// boss-spawned ones are freed.
						if(soldiers[idx][5]-30>=mapHeight){
							if (soldiers[idx][3] >= 0)
								soldiers[idx][0] = 2;
							else
								soldiers[idx][0] = 0;
							soldiers[idx][8] = 50 + randomRange(200);
						}
					}
					else
					{
						if(soldiers[idx][5] != groundY)
							soldiers[idx][5] = groundY;
						soldiers[idx][2] = 0;
						soldiers[idx][1] = 0;
						soldiers[idx][8] = 0;
					}
					break;
				}
				break;
			// The appear effect is drawn at the map object's position, where the soldier respawns.
			case 2: 
				if (soldiers[idx][8] > 0)
				{
					soldiers[idx][8]--;
				}
				else
				{
					soldiers[idx][0] = 3;
					soldiers[idx][4] = objects[soldiers[idx][3]][2];
					soldiers[idx][5] = objects[soldiers[idx][3]][3];
					soldiers[idx][8] = 0;
				}
				break;
			// After 5 effect frames a map soldier is respawned through spawnSoldier() after its
			// slot is freed, and a boss-spawned soldier becomes active where it is.
			case 3: 
				soldiers[idx][8]++;
				if (soldiers[idx][8] >= 5)
				{
					soldiers[idx][0] = 0;
					if (soldiers[idx][3] == -1)
						soldiers[idx][0] = 1;//一个个出现
					else
						spawnSoldier(soldiers[idx][3], objects[soldiers[idx][3]][2], objects[soldiers[idx][3]][3],0);//原地出现
					
				}
				break;
			}
		}
	}
	
    /**
     * Replaces any saved record with one 200-byte record: level, screen, each section flag, x and
     * y as little-endian 16-bit values (x raised to 0 if negative), facing, status kind, then
     * every stat as a 16-bit value. loadGame() reads the same layout, so the two must change
     * together.
     */
    public void saveGame()
	{
		try {
			RecordStore store = RecordStore.openRecordStore("GodPower", true);
			RecordEnumeration enum1 = store.enumerateRecords(null, null, true);
			int recID = 0;

			while (enum1.hasNextElement()) {
				recID = enum1.nextRecordId();
				store.deleteRecord(recID);
			}

			byte[] input = new byte[200];
			input[0] = (byte)(level & 0xff);
			input[1] = (byte)(screenIndex & 0xff);
			int k = 2;

			int i;
			for(i=0; i<sectionFlags.length; ++i) {
				input[k++] = (byte)(sectionFlags[i] & 0xff);
			}

			if(Player.posX < 0) Player.posX = 0;

			input[k]=(byte)(Player.posX & 0xff);
			input[k+1]=(byte)(Player.posX >> 8 & 0xff);
			input[k+2]=(byte)(Player.posY & 0xff);
			input[k+3]=(byte)(Player.posY >> 8 & 0xff);
			k+=4;

			input[k]=(byte)(Player.facing & 0xff);
			input[k + 1] = (byte)(Player.statusKind & 0xff);
			k+=2;

			// stats[17] carries GameCanvas.scriptIndex into the save, with 100 standing for -1.
			if(GameCanvas.scriptIndex==-1)
				Player.stats[17] = 100;
			else
				Player.stats[17] = GameCanvas.scriptIndex;

			for(i=0; i<Player.stats.length; ++i){
				input[k] = (byte)(Player.stats[i] & 0xff);
				input[(k+1)] = (byte)(Player.stats[i] >> 8 & 0xff);
				k=k+2;
			}
			recID = store.addRecord(input, 0, input.length);
			store.setRecord(recID, input, 0, input.length);
			input = null;
			if(store != null)
			{
				store.closeRecordStore();
				store = null;
			}
		}catch(RecordStoreException ex) {
			ex.printStackTrace();
		}catch(Exception exception) {
			exception.printStackTrace();
		}

	}
    
	
	/**
	 * Restores the first saved record and returns true, or false when there is none or reading
	 * fails. loadLevel() first sets up the saved level and its start screen; the saved screen is
	 * then loaded and its flags restored before spawnObjects(), so items already taken stay gone,
	 * and the saved stats replace the time reset done by loadLevel().
	 */
	public boolean loadGame()
	{
		try{
			boolean flag = false;
			RecordStore store = RecordStore.openRecordStore("GodPower", true);
			RecordEnumeration enum1 = store.enumerateRecords(null, null, true);

			if(enum1.hasNextElement())
			{
				int recID = enum1.nextRecordId();
				byte[] input = store.getRecord(recID);
				loadLevel((short)(input[0] & 0xff));
				screenIndex = (short)(input[1] & 0xff);
				loadObjects();
				int k = 2;
				for(int i=0; i<sectionFlags.length; ++i)
				{
					sectionFlags[i] = (short)(input[k] & 0xff);
					++k;
				}
				Player.posX = input[k] & 0xff;
				Player.posX += (input[k + 1] & 0xff) << 8;
				Player.posY = input[k + 2] & 0xff;
				Player.posY += (input[k + 3] & 0xff) << 8;

				Player.facing = (short)(input[k + 4] & 0xff);
				Player.statusKind = (short)(input[k + 5] & 0xff);
				k+=6;

				for(int i=0; i<Player.stats.length; ++i) 
				{
					Player.stats[i] = input[k] & 0xff;
					Player.stats[i] += (input[k+1] & 0xff) << 8;
					k+=2;
				}
				spawnObjects();
				flag = true;
			}
			if(store != null)
			{
				store.closeRecordStore();
				store = null;
			}
			return flag;
		}catch(RecordStoreException ex)
		{
			ex.printStackTrace();
		}catch(Exception exception) 
		{
			exception.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Draws the head icon at (x, y).
	 */
	void drawHeadIcon(Graphics graphics, int x, int y)
	{
		GameCanvas.drawClipped(graphics, headImage, 59, 28, 19, 20, x, y);

	}
	
	
	
	/**
	 * Draws a portrait for id 1 to 5 in the lower right corner; ids 2, 3 and 5 read boss images,
	 * so a boss with images must be loaded, and id 4 loads the knight image if it is missing.
	 */
	void drawItemIcon(Graphics graphics, int id)
	{
		switch(id)
		{
		default:
			break;
			
		case 1: 
			GameCanvas.drawSprite(graphics, soldierImages[1],
					0, 0, 39, 33, 2, GameCanvas.screenWidth-41, GameCanvas.screenHeight - 37);
			break;

		case 2: 
			GameCanvas.drawSprite(graphics, bossImages[2], 
					44, 0, 22, 49, 2, GameCanvas.screenWidth - 25, GameCanvas.screenHeight - 50);
			break;

		case 3: 
			GameCanvas.drawSprite(graphics, bossImages[0], 
					0, 5, 75, 51, 2, GameCanvas.screenWidth-40, GameCanvas.screenHeight -50);
			break;

		case 4: 
			if(gulpImage == null)
				try{
					gulpImage = Image.createImage("/gulp.png");
				}catch(Exception exception)
				{ }
			GameCanvas.drawSprite(graphics, gulpImage, 
					214, 0, 30, 40, 2, GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 43);
			break;

		case 5: 
			graphics.drawImage(bossImages[2], GameCanvas.screenWidth-30,GameCanvas.screenHeight-45, 0);
			break;
		}
	}

	/**
	 * HUD enemy bar target set by setPendingAction(): active flag, target kind, slot, maximum and
	 * current hit points; update() switches it off when the target is gone.
	 */
	private int[] pendingAction;
	/**
	 * 0 normal play, 1 on the boss screen after setupBoss(), 2 once the boss or its last wave is
	 * defeated; loadLevel() resets it to 0.
	 */
	public static short gameState;
}
