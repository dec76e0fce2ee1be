package com.melnetix.nakedking_orcVer;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GameScene extends BaseView
  {
  static byte difficulty;
  Bitmap backgroundImage;
  Bitmap[] bodyBitmaps;
  byte[] equipSlots;
  MMain game;
  int pendingAction;
  byte levelIndex;
  int parTime;
  byte screenMode;
  byte kingType;
  int animTimer;
  int actionTimer;
  int animFrame2;
  int baseX2;
  int baseTargetX;
  int effectCount;
  boolean bossActive;
  boolean bossReady;
  int bonusBase;
  int scoreDisplay;
  int bonusLevel;
  int hitTimer;
  boolean rewardClaimed;
  byte subState;
  int hintKind;
  int elapsedSeconds;
  int subTimer;
  String timeText;
  String footerText;
  int bitmapMeta;
  int animFrame3;
  Sprite[][] enemyPool;
  Sprite[][] gridB;
  Sprite[][] gridC;
  byte[] bufferA;
  byte[] bufferB;
  byte[] bufferC;
  int cacheCountA;
  int cacheCountB;
  int cacheCountC;
  int resultTimer;
  byte cycleIndex;
  byte lastDir;
  int tallyStep;
  int tallyTimer;
  int clearTime;
  byte rewardType;
  int lastHitX;
  Player[] blocks;
  int unlockIndex;
  int bonusPoints;
  byte fullBonus;
  int bulletCount;
  int enemyCount;
  int cycleLength;
  int pass;
  int cursor;
  Enemy[] enemies;
  BattleUnit[] bullets;
  Enemy bossUnit;
  BattleUnit bonusBoard;
  InfoCard[] effects;
  Sprite2 banner;
  Building[] effects2;
  Bitmap[] effectBitmaps;
  Paint paint2 = new Paint();
  Matrix matrix = new Matrix();
  Bitmap[] bodyBitmaps2 = null;
  int[] itemAmounts = new int[6];
  byte[] keyQueue2 = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
  int[] cycleSequence = null;

  // Applies an attack from a unit or a missile in the given direction and returns the x of what was hit, or -1.
  // Directions 0/2 hit enemies, 1/3 hit battle units, 4/5 latch onto a building.
  public int attack(Unit attacker, Missile missile, int range, int rangeY, byte direction, int damage)
    {
    int result = -1;
    boolean absorbed = false;
    Player body = null;
    if (attacker != null)
      {
      body = attacker.body;
      }
    else if (missile != null)
      {
      body = missile.body;
      }
    // If both attacker and missile are null, body stays null and this line throws, so callers must
    // pass at least one of them.
    int x = body.getX();
    int y = body.getY();
    int width = body.width;
    int hitX;
    // Directions 0 and 1 stop at the first target hit, while 2 and 3 keep going through every
    // target in range. Because of this, the returned x is the last one hit.
    if (direction != 0 && direction != 2)
      {
      if (direction != 1 && direction != 3)
        {
        // Directions 4 and 5 latch the body onto a kind-3 building instead of dealing damage. A
        // free building (side 0) is claimed for side 1 or 2, and one building takes at most 3
        // latches. The body x is snapped to the building centre.
        if (direction == 4)
          {
          for (int n = 0; n < effectCount; n++)
            {
            if (effects2[n].kind == 3 && (effects2[n].side == 0 || effects2[n].side == 1))
              {
              int buildingX = effects2[n].x;
              int buildingWidth = effects2[n].width;
              if (width / 2 + x + scale(range) >= buildingX - buildingWidth / 2
                  && buildingWidth / 2 + buildingX >= x - width / 2 - scale(range) && effects2[n].active
                  && effects2[n].hitCount < 3)
                {
                // The first building in reach wins, so buildings earlier in effects2 take
                // precedence.
                body.setX(buildingX);
                effects2[n].side = 1;
                effects2[n].hitCount++;
                return buildingX;
                }
              }
            }
          return result;
          }
        if (direction == 5)
          {
          for (int n = 0; n < effectCount; n++)
            {
            if (effects2[n].kind == 3 && (effects2[n].side == 0 || effects2[n].side == 2))
              {
              int buildingX = effects2[n].x;
              int buildingWidth = effects2[n].width;
              if (width / 2 + x + scale(range) >= buildingX - buildingWidth / 2
                  && buildingWidth / 2 + buildingX >= x - width / 2 - scale(range) && effects2[n].active
                  && effects2[n].hitCount < 3)
                {
                body.setX(buildingX);
                effects2[n].side = 2;
                effects2[n].hitCount++;
                return buildingX;
                }
              }
            }
          }
        return result;
        }
      int n = 0;
      while (true)
        {
        if (n >= bulletCount)
          {
          hitX = result;
          break;
          }
        if (bullets[n] != null && bullets[n].alive && !bullets[n].body.hidden)
          {
          hitX = bullets[n].getX();
          int targetY = bullets[n].getY();
          // This mirrors the enemy window the other way. The unit's edge may trail up to range
          // plus 30 (both scaled) behind the attacker's back edge, and its centre must not be past
          // x plus the scaled range.
          if (bullets[n].body.width / 2 + hitX >= x - width / 2 - scale(range) - scale(30) && scale(range) + x >= hitX
              && y - rangeY < targetY && targetY < y + rangeY)
            {
            byte type = bullets[n].type;
            if (attacker != null)
              {
              // Attacker type 71 only damages type-0 units and never reaches buildings. Every
              // other attacker ignores type-0 units.
              if (attacker.type == 71)
                {
                if (type == 0)
                  {
                  bullets[n].hit(damage, 2);
                  absorbed = true;
                  hitX = result;
                  break;
                  }
                }
              else if (type != 0)
                {
                // attackMode 7 only halts the first unit in range, without damage. absorbed is
                // left as it was, so buildings may still be hit.
                if (attacker.attackMode == 7)
                  {
                  bullets[n].stopMoving();
                  break;
                  }
                if (attacker.attackMode == 8)
                  {
                  bullets[n].hit(damage, 2);
                  bullets[n].setStunned(true, 5);
                  result = hitX;
                  }
                else if (!bullets[n].shielded)
                  {
                  if (bullets[n].invincible)
                    {
                    bullets[n].hit(0, 2);
                    }
                  else
                    {
                    bullets[n].hit(damage, 2);
                    }
                  absorbed = true;
                  bonusBoard = bullets[n];
                  if (attacker.type == 63 && MMain.random(10) < 3)
                    {
                    bullets[n].setBurning(true, 15);
                    }
                  if (direction == 1)
                    {
                    absorbed = true;
                    break;
                    }
                  result = hitX;
                  }
                }
              }
            else if (missile != null && type != 0)
              {
              if (bullets[n].invincible)
                {
                bullets[n].hit(0, 2);
                }
              else if (bullets[n].shielded)
                {
                // A shielded unit is only opened by missile kinds 3, 11 or 8, and only while
                // unlockFlags[5] is not 1. Other missiles leave it untouched.
                if ((missile.kind == 3 || missile.kind == 11 || missile.kind == 8) && SaveData.unlockFlags[5] != 1)
                  {
                  bullets[n].setShield(false, 0);
                  bullets[n].hit(damage, 2);
                  }
                }
              else
                {
                if (missile.effect == 0)
                  {
                  bullets[n].setBurning(true, 10);
                  }
                else if (missile.effect == 2)
                  {
                  if (MMain.random(15) < 1)
                    {
                    bullets[n].setBurning(true, 8);
                    }
                  }
                else if (missile.effect == 3)
                  {
                  if (missile.power > 0)
                    {
                    bullets[n].setSlowed(true, 3);
                    }
                  }
                else if (missile.effect == 4)
                  {
                  bullets[n].setSlowed(true, 3);
                  }
                else if (missile.effect == 5)
                  {
                  if (MMain.random(3) < 1)
                    {
                    bullets[n].stopMoving();
                    bullets[n].knockDown();
                    }
                  }
                else if (missile.effect == 6)
                  {
                  if (MMain.random(3) < 1)
                    {
                    bullets[n].setConfused(true);
                    }
                  }
                else if (missile.kind == 15)
                  {
                  damage /= 3;
                  }
                bullets[n].hit(damage, 2);
                }
              // these missile kinds pass through instead of stopping at the first target
              absorbed = missile.kind != 4 && missile.kind != 12 && missile.kind != 1;
              bonusBoard = bullets[n];
              if (direction == 1)
                {
                break;
                }
              result = hitX;
              }
            }
          }
        n++;
        }
      // Buildings on this side are only hit when no unit took the blow. Side 3 buildings are
      // reachable from both directions, and side 1 only from directions 1 and 3.
      if (!absorbed)
        {
        for (int k = 0; k < effectCount; k++)
          {
          if (effects2[k].active && (effects2[k].side == 1 || effects2[k].side == 3))
            {
            result = effects2[k].x;
            int buildingWidth = effects2[k].width;
            boolean inRange = false;
            if (attacker != null && width / 2 + x + scale(range) >= result - buildingWidth / 2
                && buildingWidth / 2 + result >= x - width / 2 - scale(range) && attacker.type != 71)
              {
              inRange = true;
              }
            if (missile != null)
              {
              if (missile.kind != 3 && missile.kind != 11)
                {
                // Missile kinds 9 and 15 never hit buildings on this side. Kinds 3 and 11 also
                // need enough height to clear the building.
                if (missile.kind != 9 && missile.kind != 15 && width / 2 + x + scale(range) >= result - buildingWidth / 2
                    && buildingWidth / 2 + result >= x - width / 2 - scale(range))
                  {
                  inRange = true;
                  }
                }
              else if (width / 2 + x + scale(range) >= result - buildingWidth / 2
                  && buildingWidth / 2 + result >= x - width / 2 - scale(range)
                  && missile.getHeight() > Screen.groundY - effects2[k].height)
                {
                inRange = true;
                }
              }
            if (inRange)
              {
              // Against buildings, melee weaponType 4 triples damage on this path but only doubles
              // it on the enemy path, and missile kind 8 doubles it.
              if (attacker != null)
                {
                if (attacker.weaponType == 4)
                  {
                  damage *= 3;
                  }
                }
              else if (missile != null && missile.kind == 8)
                {
                damage *= 2;
                }
              effects2[k].hit(damage, 2);
              if (direction == 1)
                {
                return result;
                }
              hitX = result;
              }
            }
          }
        return hitX;
        }
      }
    else
      {
      int n = 0;
      while (true)
        {
        if (n >= enemyCount)
          {
          hitX = result;
          break;
          }
        // Type 21 is never targeted. Hidden or dead enemies are also skipped, and null slots are
        // allowed anywhere below enemyCount.
        if (enemies[n] != null && enemies[n].alive && enemies[n].type != 21 && !enemies[n].body.hidden)
          {
          int enemyX = enemies[n].getX();
          int enemyY = enemies[n].getY();
          int enemyWidth = enemies[n].body.width;
          // The enemy window is one-sided. The target centre must be at or beyond x minus the
          // scaled range, and its near edge may reach a further scaled 30 past the attacker's
          // front edge. The vertical test is strict on both ends, so a target exactly rangeY away
          // is missed.
          if (width / 2 + x + scale(range) >= enemyX - enemyWidth / 2 - scale(30) && enemyX >= x - scale(range)
              && y - rangeY < enemyY && enemyY < y + rangeY)
            {
            byte type = enemies[n].type;
            // Types 53 and 72 in mode 0 can only be hit by attacker types 17 or 58. In any other
            // mode they take every hit.
            if (type != 53 && type != 72)
              {
              // Type 55 only reacts to missile kinds 3 and 11, and type 52 only to missile kinds
              // 0, 3, 11 and 15.
              if (type == 55)
                {
                if (missile != null && (missile.kind == 3 || missile.kind == 11))
                  {
                  result = enemyX;
                  }
                }
              else if (type == 52)
                {
                if (missile != null && (missile.kind == 0 || missile.kind == 3 || missile.kind == 15 || missile.kind == 11))
                  {
                  result = enemyX;
                  }
                }
              else if (type != 36 && type != 37)
                {
                if (type == 68)
                  {
                  if (missile != null && (missile.kind == 3 || missile.kind == 11))
                    {
                    enemies[n].breakArmor();
                    result = enemyX;
                    }
                  else
                    {
                    result = enemyX;
                    }
                  }
                else if (type == 71)
                  {
                  if (attacker != null && attacker.attackMode == 6)
                    {
                    enemies[n].activate(true);
                    result = enemyX;
                    }
                  }
                else if (attacker != null)
                  {
                  // attackMode 6 is meant for type 71. Against any other live enemy in range it
                  // abandons the whole attack with -1, but hits already applied to earlier enemies
                  // stay applied.
                  if (attacker.attackMode == 6)
                    {
                    return -1;
                    }
                  // Attacker type 102 only hits enemies with weaponType 9 or attackMode 2.
                  if (attacker.type == 102)
                    {
                    if (enemies[n].weaponType != 9 && enemies[n].attackMode != 2)
                      {
                      result = -1;
                      }
                    else
                      {
                      result = enemyX;
                      }
                    }
                  else
                    {
                    result = enemyX;
                    }
                  }
                else
                  {
                  result = enemyX;
                  }
                }
              else if (enemies[n].shielded)
                {
                if (missile != null)
                  {
                  if (missile.kind == 3 || missile.kind == 11)
                    {
                    enemies[n].setShield(false, 0);
                    result = enemyX;
                    }
                  }
                else if (attacker != null && (attacker.type == 17 || attacker.type == 58))
                  {
                  enemies[n].setShield(false, 0);
                  result = enemyX;
                  }
                }
              else
                {
                result = enemyX;
                }
              }
            else if (enemies[n].mode == 0)
              {
              if (attacker != null && (attacker.type == 17 || attacker.type == 58))
                {
                if (attacker.type == 58)
                  {
                  absorbed = false;
                  result = enemyX;
                  }
                else if (attacker.type == 17)
                  {
                  result = enemyX;
                  }
                }
              }
            else
              {
              result = enemyX;
              }
            if (result != -1)
              {
              if (missile != null)
                {
                // Missile kind 1 does not absorb the blow, so buildings behind the enemy are still
                // checked.
                absorbed = missile.kind != 1;
                int roll = MMain.random(15);
                if (missile.effect == 0)
                  {
                  enemies[n].setBurning(true, 10);
                  }
                else if (missile.effect == 2)
                  {
                  if (roll < 1)
                    {
                    enemies[n].setBurning(true, 8);
                    }
                  }
                else if (missile.effect == 1 && roll < 1)
                  {
                  enemies[n].setStunned(true, 5);
                  }
                if (type == 42)
                  {
                  if (missile.kind == 1)
                    {
                    enemies[n].onFireHit();
                    }
                  }
                else if (type == 46)
                  {
                  if (missile.kind == 11)
                    {
                    enemies[n].boost(50);
                    BaseView.setKingHelp(15);
                    }
                  }
                else if (type == 75 && (missile.kind == 1 || missile.kind == 11))
                  {
                  enemies[n].onSpecialHit();
                  }
                }
              else
                {
                absorbed = true;
                }
              enemies[n].hit(damage, 2);
              // The last enemy struck is kept in bossUnit, and its x in lastHitX.
              bossUnit = enemies[n];
              lastHitX = enemyX;
              if (direction == 0)
                {
                hitX = result;
                break;
                }
              }
            }
          }
        n++;
        }
      // For directions 0 and 2, the buildings checked are those on side 2 or side 3.
      if (!absorbed)
        {
        for (int k = 0; k < effectCount; k++)
          {
          if (effects2[k].active && (effects2[k].side == 2 || effects2[k].side == 3))
            {
            result = effects2[k].x;
            int buildingWidth = effects2[k].width;
            boolean inRange = false;
            if (missile != null)
              {
              if (missile.kind == 3)
                {
                if (width / 2 + x + scale(range) >= result - buildingWidth / 2
                    && buildingWidth / 2 + result >= x - width / 2 - scale(range)
                    && missile.getHeight() > Screen.groundY - effects2[k].height)
                  {
                  inRange = true;
                  }
                }
              else if (width / 2 + x + scale(range) >= result - buildingWidth / 2
                  && buildingWidth / 2 + result >= x - width / 2 - scale(range))
                {
                inRange = true;
                }
              }
            if (attacker != null && attacker.type != 18 && width / 2 + x + scale(range) >= result - buildingWidth / 2
                && buildingWidth / 2 + result >= x - width / 2 - scale(range))
              {
              inRange = true;
              }
            if (inRange)
              {
              if (attacker != null && attacker.weaponType == 4)
                {
                damage *= 2;
                }
              effects2[k].hit(damage, 2);
              if (direction == 0)
                {
                return result;
                }
              hitX = result;
              }
            }
          }
        return hitX;
        }
      }
    return hitX;
    }

  // Distance from x to the nearest building (when asked) or else to the nearest battle unit in range; -1 if none.
  public int findTargetDistance(boolean checkBuildings, int x, int minRange, int maxRange)
    {
    boolean found = false;
    int distance = -1;
    if (checkBuildings)
      {
      for (int n = 0; n < effectCount; n++)
        {
        if (effects2[n].active && (effects2[n].side == 1 || effects2[n].side == 3))
          {
          int edge = effects2[n].x + effects2[n].width / 2;
          if (x - maxRange <= edge)
            {
            distance = Math.abs(edge - x);
            found = true;
            break;
            }
          }
        }
      }
    if (!found)
      {
      for (int n = 0; n < bulletCount; n++)
        {
        if (bullets[n] != null && bullets[n].alive && bullets[n].type != 0)
          {
          int unitX = bullets[n].getX();
          // The unit window runs from x-maxRange-60 to x-minRange, so only units on the low-x side
          // are found. When buildings were requested, only unit types 18 and 19 count here.
          if (x - maxRange - 60 <= unitX && unitX <= x - minRange)
            {
            if (!checkBuildings)
              {
              return Math.abs(unitX - x);
              }
            if (bullets[n].type == 18 || bullets[n].type == 19)
              {
              return Math.abs(unitX - x);
              }
            }
          }
        }
      return distance;
      }
    return distance;
    }

  public void initCaches()
    {
    cacheCountA = 0;
    cacheCountB = 0;
    cacheCountC = 0;
    // A -1 in each buffer marks an empty slot. The pools hold 20, 15 and 20 rows, and each buffer
    // matches its pool in size.
    enemyPool = new Sprite[20][];
    bufferA = new byte[20];
    for (int n = 0; n < 20; n++)
      {
      bufferA[n] = -1;
      }
    gridB = new Sprite[15][];
    bufferB = new byte[15];
    for (int n = 0; n < 15; n++)
      {
      bufferB[n] = -1;
      }
    gridC = new Sprite[20][];
    bufferC = new byte[20];
    for (int n = 0; n < 20; n++)
      {
      bufferC[n] = -1;
      }
    }

  protected void setScreenMode(byte screenMode)
    {
    // Re-entering the current mode does nothing, so repeated calls neither reset input state nor
    // replay sounds.
    if (this.screenMode != screenMode)
      {
      this.screenMode = screenMode;
      keyHeld = false;
      keyPressed = false;
      keyTimer = 0;
      animFrame3 = 0;
      if (screenMode == 5)
        {
        animFrame2 = 1;
        }
      else if (screenMode == 7)
        {
        pendingAction = 1;
        soundPlayer.play(35, false);
        }
      else
        {
        if (screenMode == 3)
          {
          for (int n = 0; n < enemyCount; n++)
            {
            if (enemies[n] != null && enemies[n].alive)
              {
              enemies[n].onBattleEnd();
              }
            }
          // The full bonus is lost if baseX2 has not reached baseTargetX when the battle is won.
          if (baseX2 < baseTargetX)
            {
            fullBonus = 0;
            }
          if (levelIndex < 4)
            {
            bonusPoints += MMain.random(3) + 10;
            }
          actionTimer = 0;
          resultTimer = 0;
          setVib((byte) 4);
          soundPlayer.stop();
          return;
          }
        if (screenMode == 6)
          {
          for (int n = 0; n < bulletCount; n++)
            {
            if (bullets[n] != null && bullets[n].alive)
              {
              bullets[n].onBattleEnd();
              }
            }
          bodyBitmaps = MMain.loadImages(ImageRes.gameOverImages, 0, 5);
          animTimer = 0;
          setVib((byte) 4);
          // Item counts are copied back into SaveData before save(true), so the saved record holds
          // the amounts from this run.
          for (int n = 0; n < itemAmounts.length; n++)
            {
            SaveData.items[n] = itemAmounts[n];
            }
          if (levelIndex < 4)
            {
            bonusPoints += MMain.random(3) + 3;
            }
          updateRecords();
          save(true);
          soundPlayer.stop();
          // bonusEvent is reset first and stays -1 unless events are enabled, a coin flip passes,
          // and the difficulty is 0 or 2.
          MMain.bonusEvent = -1;
          if (MMain.bonusEventsEnabled && MMain.random(2) == 0)
            {
            if (difficulty == 0)
              {
              MMain.bonusEvent = MMain.random(3) + 4;
              return;
              }
            if (difficulty == 2)
              {
              MMain.bonusEvent = MMain.random(4) + 4;
              return;
              }
            }
          return;
          }
        if (screenMode == 4)
          {
          rewardType = 1;
          actionTimer = 1;
          scoreDisplay = 0;
          // Worked example: clearTime 200 and stage 2 give (300-200)*3 = 300 plus
          // (2*100+100)*3+500 = 1400, so bonusBase is 1700. The time part drops to 0 from 300
          // seconds on.
          bonusBase = (clearTime >= 300 ? 0 : (300 - clearTime) * 3) + ((MMain.stage * 100 + 100) * 3 + 500);
          if (bonusBase < 500)
            {
            bonusBase = 500;
            }
          tallyTimer = 0;
          tallyStep = 0;
          int count;
          if (difficulty == 0)
            {
            // On difficulty 0 the effect count follows the bonus: 1700 gives 17, and it is capped
            // at 30.
            count = bonusBase / 100;
            if (count > 30)
              {
              count = 30;
              }
            }
          else
            {
            count = MMain.random(3) + 5;
            }
          startEffect((byte) 4, count);
          bonusLevel = 1;
          if (bossReady)
            {
            if (clearTime < 300)
              {
              bonusLevel = 3;
              }
            else if (clearTime < 360)
              {
              bonusLevel = 2;
              }
            }
          else if (clearTime < parTime / 2 + 90)
            {
            bonusLevel = 3;
            }
          else if (clearTime <= parTime / 2 + 120)
            {
            bonusLevel = 2;
            }
          if (difficulty == 0)
            {
            byte reward = equipSlots[4];
            if (reward > 0)
              {
              // Reward id 16 is handled as a special reward with its own timer. Any other positive
              // id is recorded at the slot after its rewardTable index. keyQueue2 holds 9 entries,
              // so a match must sit at index 7 or lower.
              if (reward != 16)
                {
                rewardType = 0;
                actionTimer = 1;
                for (int n = 0; n < SaveData.rewardTable.length; n++)
                  {
                  if (SaveData.rewardTable[n] == equipSlots[4])
                    {
                    // Returning here skips the unlock branch below, which only runs for
                    // difficulties 2 and 4.
                    keyQueue2[n + 1] = SaveData.rewardSlots[n + 1] = equipSlots[4];
                    return;
                    }
                  }
                return;
                }
              rewardType = 4;
              actionTimer = 1;
              hitTimer = 16;
              rewardClaimed = false;
              }
            else if (bossActive)
              {
              rewardType = 0;
              actionTimer = 1;
              soundPlayer.play(22, false);
              }
            }
          else if ((difficulty == 2 || difficulty == 4) && unlockIndex > -1)
            {
            SaveData.unlockFlags[unlockIndex] = 1;
            save(true);
            }
          }
        else if (screenMode == 11)
          {
          subState = 0;
          subTimer = 0;
          if (hintKind == 1)
            {
            // Seconds are not zero-padded, so 125 seconds shows as "2 : 5".
            timeText = scoreLabels[3] + Integer.toString(elapsedSeconds / 60) + " : "
                + Integer.toString(elapsedSeconds % 60);
            }
          else if (hintKind == 0)
            {
            timeText = scoreLabels[2] + Integer.toString(elapsedSeconds);
            }
          else
            {
            timeText = scoreLabels[4] + Integer.toString(elapsedSeconds);
            }
          footerText = "TIP : " + tips[MMain.random(tips.length)];
          }
        }
      }
    }

  // Builds a sequence of baseLength (plus a random extra) values taken in turn from the first three pattern entries.
  public void setupCycle(byte cycleIndex, byte baseLength, byte extraRange, byte[] pattern)
    {
    int length = baseLength;
    this.cycleIndex = cycleIndex;
    lastDir = -1;
    pass = 0;
    cursor = 0;
    // The old sequence is dropped before System.gc() so its memory can be reclaimed before the new
    // array is allocated.
    cycleSequence = null;
    System.gc();
    // The random extra is only added when extraRange is above 1. Otherwise the length is exactly
    // baseLength.
    cycleLength = extraRange > 1 ? length + MMain.random(extraRange) : length;
    cycleSequence = new int[cycleLength];
    int offset = MMain.random(3);
    for (int n = 0; n < cycleSequence.length; n++)
      {
      // The values rotate through the first three pattern entries from a random start, offset by
      // 21. For example, pattern {1,2,3} with offset 1 gives 23, 24, 22, 23, and so on. pattern
      // must hold at least 3 entries.
      cycleSequence[n] = pattern[(n + offset) % 3] + 21;
      }
    }
  }
