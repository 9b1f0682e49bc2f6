/*
 * Runs the in-game play screen: a staged level loader, a per-frame update, a bytecode interpreter
 * for level scripts, and the drawing of world, HUD and fade bars. step() does one loading stage
 * per call and advances GameCore.loadStep, so the stages must run in order; for example, stage 7
 * picks the player that stages 8 to 12 depend on. After loading, onUpdate() ticks the world and
 * the player, and runScript() reads opcodes and short operands from Level2 until it has to wait.
 * All methods share static state such as player, phase, keysOwned, the fade fields and the two
 * helper actors below.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameEngine
{
  /**
   * Set by the constructor and handed to setActiveSprites in loading stage 6.
   */
  private static GameScreen instance = null;
  /**
   * Created on demand in loading stage 7 and released in onLevelStart. While onScreen it is drawn
   * in world space at the end of drawBackdrop.
   */
  private static Actor pushHint;
  /**
   * Its posX and posY hold screen pixels, not 16.16 world values: onUpdate rewrites them each
   * frame from the player position minus the camera. Its subState stores the last key passed to
   * showKeyPrompt.
   */
  private static Actor keyPrompt;

  /**
   * Key bits set by script op 0x1a while its wait condition holds. Op 0x06 and loading stage 9
   * clear it.
   */
  static int scriptKeys;

  // sine values scaled by 10000, in 10-degree steps
  private static int[] sinTable =
  {
    0,
    1736,
    3420,
    5000,
    6428,
    7660,
    8660,
    9397,
    9848,
    10000,
    9848,
    9397,
    8660,
    7660,
    6428,
    5000,
    3420,
    1736,
    1,
    -1736,
    -3420,
    -5000,
    -6428,
    -7660,
    -8660,
    -9397,
    -9848,
    -10000,
    -9848,
    -9397,
    -8660,
    -7660,
    -6428,
    -5000,
    -3420,
    -1736,
    0,
    1736,
    3420,
    5000,
    6428,
    7660,
    8660,
    9397,
    9848,
    10000
  };

  /**
   * Registers the single instance that loading stage 6 uses and sizes the view to the current
   * screen.
   */
  public GameScreen()
  {
    instance = this;
    layoutScreen(GameCore.screenWidth, GameCore.screenHeight);
  }

  /**
   * Performs one stage per call and then increments GameCore.loadStep, so the caller repeats it
   * until stage 12 hands control to play. Steps 1, 2 and any past 12 do nothing but still advance.
   * Input stays locked on every call until stage 12 unlocks it.
   */
  static final void step()
  {
    GameCore.inputLocked = true;
    switch(GameCore.loadStep) {
      case 0:
        phase = 4;
        Resources.load();
        GameMenuScreen.releaseMenuImages();
        break;
      case 3:
        if (player != null) {
          player.release();
          player = null;
        }
        Level2.resetCamera();
        EntityManager.clearAll();
        break;
      case 4:
        PlatformUtil.collectGarbage();
        PlatformUtil.sleepMillis(150);
        break;
      case 5:
        layoutScreen(GameCore.screenWidth, GameCore.screenHeight);
        Level2.state = 0;
        // Loads map layers only when currentLevel has an entry; otherwise the previous layers
        // stay.
        if (currentLevel < levelBackMaps.length) {
          Level2.loadLayer(
            "/a",
            levelMainMaps[currentLevel],
            levelBackMaps[currentLevel],
            levelFrontMaps[currentLevel]
          );
        }
        fadeSpeed = 0;
        fadeHeight = 0;
        break;
      case 6:
        setActiveSprites(null, instance);
        break;
      case 7:
        if (pushHint == null) {
          pushHint = new Actor((short)0);
          pushHint.resetAnimator();
        }
        if (keyPrompt == null) {
          keyPrompt = new Actor((short)1);
          keyPrompt.resetAnimator();
        }
        Actor[] actors = Level2.tileMap.entities;
        // Numbers each map entity by its array position. The actor in mode 4 or mode 3 becomes the
        // player, and any other actor goes to the entity manager under its mode. If several actors
        // have a player mode, the last one wins.
        for (short i = 0; i < actors.length; ++i) {
          Actor actor = actors[i];
          actor.linkId = i;
          switch (actor.mode) {
            case 4:
              player = actor;
              player.resetAnimator();
              Sprite2.acquire(2);
              EntityManager.initProjectiles(3);
              Level2.scrollSpeed = 0;
              break;
            case 3:
              player = actor;
              player.resetAnimator();
              Sprite2.acquire(3);
              Sprite2.acquire(8);
              EntityManager.initWormShots(16);
              // Starts the camera so the player sits a quarter of the view width from the left
              // edge, as it would on a horizontally scrolling stage.
              Level2.scrollSpeed = 138782;
              Level2.state = 5;
              Level2.scrollTo(
                (player.posX >> 16) - (viewWidth / 4),
                player.centerY()
              );
              break;
            default:
              EntityManager.registerEntity(actor, actor.mode);
          }
          // Reserves sprite data for every actor, the player included. flushUnused afterwards
          // drops whatever no actor claimed.
          Sprite2.acquire(actor.typeId);
        }
        EntityManager.sortPending();
        EntityManager.updateEntities();
        Sprite2.flushUnused();
        break;
      case 8:
        Level2.setTitleImage(
          levelTitleImages[currentLevel],
          spriteRangeY[currentLevel],
          levelTitleCentered[currentLevel],
          levelTitleSingle[currentLevel]
        );
        // The icon slots filled here (8 to 12 for mode 4; 8, 13 and 14 for mode 3) are the same
        // slots onLevelStart clears.
        if (player.mode == 4) {
          GameMenuScreen.loadIcon(4, 8);
          GameMenuScreen.loadIcon(3, 10);
          GameMenuScreen.loadIcon(0, 9);
          GameMenuScreen.loadIcon(1, 11);
          GameMenuScreen.loadIcon(2, 12);
        } else if (player.mode == 3) {
          GameMenuScreen.loadIcon(5, 8);
          GameMenuScreen.loadIcon(6, 13);
          GameMenuScreen.loadIcon(7, 14);
        }
        break;
      case 9:
        scriptKeys = 0;
        player.start(0, Level2.tileMap);
        // A value of -1 means no checkpoint; onPlayerDeath respawns only when both coordinates are
        // above zero.
        respawnX = -1;
        respawnY = -1;
        setKeyPromptPlaying(true);
        showKeyPrompt(-1);
        hidePushHint();
        break;
      case 10:
        playTicks = 0;
        shakeTime = 0;
        score = 0;
        coins = 0;
        bulletCount = 2;
        livesLeft = 0;
        powerLevel = 0;
        finalHealth = 0;
        RandomUtil.fillArray(keysOwned, 0);
        RandomUtil.fillArray(levelStats, 0);
        break;
      case 11:
        Level2.followTarget(player, viewWidth, viewHeight);
        Level2.updateCamera();
        break;
      case 12:
        GameCore.gameState = 3;
        GameCore.nextState = 3;
        GameCore.inputLocked = false;
        resetKeyState();
        SoundManager.stopEffect();
        Level2.resetCamera();
        Level2.resetScripts();
        // When an opening dialogue is shown, play starts in phase 3 with the player frozen;
        // onUpdate switches back to phase 1 once the dialogue ends.
        if (SoundManager.showNextDialogue((byte)0)) {
          phase = 3;
          player.active = false;
        } else {
          phase = 1;
        }
        pausedPhase = phase;
        loadLevelTrack();
        // Re-lays out the view if the screen width changed since stage 5 laid it out.
        if (GameCore.screenWidth != viewWidth) {
          onResize(GameCore.screenWidth, GameCore.screenHeight);
        }
        break;
      default:
        break;
    }
    ++GameCore.loadStep;
  }

  /**
   * Undoes a level load: it clears entities and the map, releases the player and both helper
   * actors so stage 7 creates them again, and empties icon slots 8 to 14.
   */
  public final void onLevelStart()
  {
    fadeSpeed = 0;
    fadeHeight = 0;
    EntityManager.clearAll();
    Level2.clearLevel();
    bulletCount = 2;
    livesLeft = 0;
    powerLevel = 0;
    if (player != null) {
      player.release();
      player = null;
    }
    if (pushHint != null) {
      pushHint.release();
      pushHint = null;
    }
    if (keyPrompt != null) {
      keyPrompt.release();
      keyPrompt = null;
    }
    Sprite2.flushUnused();
    Effect.clearAll();
    GameMenuScreen.clearIcon(8);
    GameMenuScreen.clearIcon(9);
    GameMenuScreen.clearIcon(10);
    GameMenuScreen.clearIcon(11);
    GameMenuScreen.clearIcon(12);
    GameMenuScreen.clearIcon(13);
    GameMenuScreen.clearIcon(14);
  }

  /**
   * Respawns at the checkpoint recorded by script op 0x13 and resets special entities. A
   * checkpoint at pixel 0 on either axis counts as none. Without one, level type 8 moves to state
   * 5 and every other level type moves to state 3.
   */
  static final void onPlayerDeath()
  {
    if(respawnX > 0 && respawnY > 0) {
      player.reset(respawnX, respawnY);
      EntityManager.resetSpecialEntities(7);
    } else {
      if(levelTypes[currentLevel] == 8)
        changeState(5);
      else
        changeState(3);
    }
  }

  protected final void onUpdate()
  {
    // A true result from tickEffect ends the current text. Phase 2 (modal text from op 0x00)
    // simply returns to play. Phase 3 shows the next dialogue, switches to a pending state, or
    // resumes play, and it returns early in the first two cases so the world does not tick that
    // frame.
    if (SoundManager.tickEffect(lastKey)) {
      if (phase == 2) {
        phase = 1;
        resetKeyState();
      }
      if (phase == 3) {
        resetKeyState();
        if (SoundManager.showNextDialogue((byte)-1))
          return;
        else if (SoundManager.pendingState != -1) {
          changeState(SoundManager.pendingState);
          return;
        }
        else
          phase = 1;
      }
      player.active = true;
    }

    // The world advances only while closeKeys is -1. playTicks also stops counting while paused,
    // but tickCount does not.
    if (SoundManager.closeKeys == -1) {
      tickCount += 1;
      if (!paused) {
        playTicks += 1;
      }
      Level2.tickLevel();
      // Trigger zones are skipped for the listed player sub-states. The probe point is 18 pixels
      // above the player's feet.
      if ((player.mode == 4 && player.subState != 15 && player.subState != 20 && player.subState != 16) ||
          (player.mode == 3 && player.subState != 4)) {
        Level2.checkTriggerZone(lastKey, player.posX >> 16, (player.posY >> 16) - 18);
      }
      EntityManager.updateAllEntities(player);
      // Held keys (keyMask) and the key pressed this frame (lastKey) are merged, so a single tap
      // still reaches the player.
      player.tick(keyMask | lastKey);
      Level2.followTarget(player, viewWidth, viewHeight);
      if (keyPrompt != null) {
        keyPrompt.posX = (player.posX >> 16) - Level2.cameraX;
        keyPrompt.posY = player.centerY() - Level2.cameraY;
        // Keeps the prompt 108 pixels from the screen edge it points toward. For example, on a
        // 240-pixel screen a prompt for key 8 at x = 200 is pulled back to 132.
        if (keyPrompt.posX < 108 && keyPrompt.subState == 4) {
          keyPrompt.posX = 108;
        } else if (keyPrompt.posX > GameCore.screenWidth - 108 && keyPrompt.subState == 8) {
          keyPrompt.posX = GameCore.screenWidth - 108;
        }
        keyPrompt.animator.advance();
      }
    }

    // lastKey lasts one frame. keyMask is also dropped when dragState is 2, and dragState is reset
    // every frame.
    lastKey = 0;
    if (dragState == 2) {
      keyMask = 0;
    }
    dragState = 0;
  }

  /**
   * Runs script commands until none are left or a wait is active. Each opcode reads its own fixed
   * number of shorts, in order, from the script stream, so an operand count that does not match
   * the data puts every later command out of step.
   */
  static final void runScript()
  {
    short s1, s2, s3, s4;
    while (Level2.hasCommands()) {
      if (Level2.isWaiting())
        return;
      switch(Level2.nextOp()) {
        case 0x00:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          s3 = Level2.readShort();
          s4 = Level2.readShort();
          // An operand of 1 makes the text modal: phase 2 freezes the player until onUpdate sees
          // the text finish. Any other value shows it without blocking.
          if (s3 == 1) {
            phase = 2;
            player.active = false;
            SoundManager.showText(s1, s2, 66, s4);
            resetKeyState();
          } else {
            SoundManager.showText(s1, s2, -1, s4);
          }
          break;
        case 0x01:
          s1 = Level2.readShort();
          Level2.waitTicks(s1);
          break;
        case 0x03:
          SoundManager.hideEffect();
          break;
        case 0x04:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          s3 = Level2.readShort();
          player.active = false;
          SoundManager.showText(s2, s3, 1 << s1, -1);
          break;
        case 0x05:
          player.active = false;
          break;
        case 0x06:
          player.active = true;
          scriptKeys = 0;
          break;
        case 0x07:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          Level2.moveCamera(s1, s2);
          break;
        case 0x08:
          s1 = Level2.readShort();
          Level2.selectCameraBounds(s1);
          break;
        case 0x09:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          EntityManager.setEntityAnim(s1, s2);
          break;
        case 0x0a:
          s1 = Level2.readShort();      // cond
          s2 = Level2.readShort();      // obj
          s3 = Level2.readShort();      // val
          s4 = Level2.readShort();      // ticks before the check repeats
          short s5 = Level2.readShort();// jump label
          boolean conditionMet = false;
          Actor actor = EntityManager.getEntityById(s2);
          if (actor != null) {
            // Condition codes tested on entity s2. A missing entity leaves conditionMet false, so
            // the script jumps to label s5.
            switch(s1) {
              case 0:
                if (actor.animator.playing == (s3 == 1))
                  conditionMet = true;
                break;
              case 7:
                if (actor.flags == s3)
                  conditionMet = true;
                break;
              case 1:
                // Compares a tile value read at the current script position with the object in the
                // cell under the entity's body centre (posY minus half the height). For example,
                // with 16-pixel tiles, pixel x 40 gives column 2.
                int tile = Level2.readTileAt(Level2.scriptPos);
                int tileX = (actor.posX >> 16) / Level2.tileMap.tileSize;
                int tileY = ((actor.posY >> 16) - actor.animator.getHeight() / 2) / Level2.tileMap.tileSize;
                if (tile == Level2.tileMap.findObjectAt(tileX, tileY)) {
                  conditionMet = true;
                }
                break;
              case 6:
                if (actor.animator.mirror == player.animator.mirror) {
                  conditionMet = true;
                }
                break;
              case 2:
                int dist = RandomUtil.distance(actor.posX >> 16, actor.posY >> 16, player.posX >> 16, player.posY >> 16);
                // True when the player is within the entity's right extent plus 36 pixels.
                if (dist <= actor.animator.getRight() + 36) {
                  conditionMet = true;
                }
                break;
              case 3:
                if (actor.animator.getAnimIndex() == s3)
                  conditionMet = true;
                break;
              case 4:
                if (actor.subState != s3)
                  conditionMet = true;
                break;
              case 5:
                if (actor.subState == s3)
                  conditionMet = true;
                break;
              case 8:
                // Starts at index 2 because slots 0 and 1 hold the counters applyPowerUp writes;
                // only collected item types sit from slot 2 on.
                for (int i = 2; i < keysOwned.length; ++i) {
                  if (keysOwned[i] == s3) {
                    conditionMet = true;
                    break;
                  }
                }
                break;
            }
          }
          // A failed check jumps to label s5. A passed check with s4 above zero moves the script
          // position back by 7 and waits s4 ticks before checking again. With s4 of zero, the
          // script continues to the next command.
          if (!conditionMet) {
            Level2.jumpScript(s5);
          } else if (s4 > 0) {
            Level2.rewindAndWait((short)-7, s4);
          }
          break;
        case 0x0b:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          s3 = Level2.readShort();
          s4 = Level2.readShort();
          Actor entity = EntityManager.getEntityById(s1);
          if (entity != null) {
            // Mode 10 entities only store the target cell and speed. Other entities are sent with
            // moveTo, and mode 5 picks animation 3 above speed 25, animation 2 above speed 5, and
            // leaves the animation alone at speed 5 or less.
            if (entity.mode == 10) {
              entity.targetCell = s2;
              entity.savedTargetCell = s2;
              entity.targetSpeed = s4;
            }
            else {
              entity.moveTo(s2, s4);
              if (entity.mode == 5) {
                if (s4 > 25) {
                  entity.setAnimIfChanged(3);
                }
                else if (s4 > 5) {
                  entity.setAnimIfChanged(2);
                }
              }
              else if (entity.mode == 13) {
                entity.setAnimIfChanged(2);
              }
            }
            // When s3 is 1 the script is held, and the value holdScript returns is kept in the
            // entity's lastCell.
            if (s3 == 1) {
              entity.lastCell = Level2.holdScript(true, (short)-1);
            }
          }
          break;
        case 0x0c:
          s1 = Level2.readShort();
          Level2.activateExit(s1);
          break;
        case 0x0d:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          EntityManager.getEntityById(s1).linkTo(
            EntityManager.getEntityById(s2)
          );
          break;
        case 0x0e:
          // The operand is read only to keep the stream aligned before switching to state 2.
          s1 = Level2.readShort();
          boolean flag = false;
          changeState(2);
          break;
        case 0x0f:
          // hide entity
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.animator.playing = false;
          entity.onScreen = false;
          break;
        case 0x10:
          // show entity
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.animator.playing = true;
          entity.onScreen = true;
          break;
        case 0x11:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          s3 = Level2.readShort();
          if (EntityManager.getEntityById(s1).mode == 5) {
            ((EnemyActor)EntityManager.getEntityById(s1)).setLinkedIds(s2, false, s3);
          } else if (EntityManager.getEntityById(s1).mode == 6) {
            ((Lever)EntityManager.getEntityById(s1)).setLinkedIds(s2, false, s3);
          }
          break;
        case 0x12:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          s3 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.setSubState(s2, s3);
          break;
        case 0x13:
          // Skips one operand, then records the player's current pixel position as the checkpoint
          // used by onPlayerDeath.
          Level2.readShort();
          flag = false;
          respawnX = player.posX >> 16; 
          respawnY = player.posY >> 16; 
          break;
        case 0x14:
          s1 = Level2.readShort();
          // Heals by s1 and caps the result at maxHealth.
          player.health += s1;
          if (player.health > player.maxHealth)
            player.health = player.maxHealth;
          break;
        case 0x15:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.mode = (byte)s2;
          entity.pathIndex = -1;
          switch(entity.mode) {
            case 7:
              entity.alive = true;
              break;
          }
          break;
        case 0x16:
          // The first operand is skipped; a second operand of 1 vibrates for 100.
          Level2.readShort();
          flag = false;
          if (Level2.readShort() == 1) flag = true;
          if (flag) {
            vibrateIfEnabled(100);
          }
          break;
        case 0x17:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          ((PlayerSprite)player).useLever(entity, s2);
          break;
        case 0x18:
          ((PlayerSprite)player).finishLever();
          break;
        case 0x19:
          s1 = Level2.readShort();
          Level2.stopScript(s1);
          break;
        // While the player's sub-state matches s2 (flag 1) or differs from it (flag 0), keys s1
        // are fed through scriptKeys and the command repeats after one tick. Otherwise scriptKeys
        // is cleared and the script continues.
        case 0x1a:
          s1 = Level2.readShort();
          flag = false;
          if (Level2.readShort() == 1) flag = true;
          s2 = Level2.readShort();
          if (flag) {
            if (s2 == player.subState) {
              scriptKeys = s1;
              Level2.rewindAndWait((short)-5, (short)1);
            } else {
              scriptKeys = 0;
            }
          } else {
            if (s2 != player.subState) {
              scriptKeys = s1;
              Level2.rewindAndWait((short)-5, (short)1);
            } else {
              scriptKeys = 0;
            }
          }
          break;
        case 0x1b:
          flag = false;
          if (Level2.readShort() == 1) flag = true;
          boolean hold = false;
          if (Level2.readShort() == 1) hold = true;
          Level2.setScriptHold(hold);
          // Flag 1 grows the black bars 10 pixels per frame, and any other value shrinks them.
          // paintFade stops at 0 or 50 and releases the hold set here.
          fadeSpeed = (flag ? 1 : -1) * 10;
          break;
        case 0x1c:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          EntityManager.getEntityById(s1).deathEventId = s2;
          break;
        case 0x1d:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          Actor source = EntityManager.getEntityById(s2);
          entity.posX = source.posX;
          entity.posY = source.posY;
          entity.pathIndex = -1;
          break;
        case 0x1e:
          Level2.setTile(Level2.readShort(), Level2.readShort());
          break;
        case 0x1f:
          s1 = Level2.readShort();
          s2 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.animator.mirror = (byte)s2;
          break;
        case 0x20:
          // Java evaluates arguments left to right, so the seven values come out of the stream in
          // order. The last argument packs two operands: the first is shifted left 12 bits and
          // ORed with the second, so 3 and 5 give 0x3005.
          EntityManager.addLine(
            Level2.readShort(),
            Level2.readShort(),
            Level2.readShort(),
            Level2.readShort(),
            Level2.readShort(),
            Level2.readShort(),
            (Level2.readShort() << 12) | Level2.readShort()
          );
          break;
        case 0x21:
          s1 = Level2.readShort();
          // Clipping is turned on only when the operand is 0.
          flag = (byte)Level2.readShort() == 0;
          EntityManager.getEntityById(s1).clipEnabled = flag;
          break;
        case 0x22:
          HeroSprite.spawnAt(
            EntityManager.getEntityById(Level2.readShort()),
            Level2.readShort(),
            Level2.readShort()
          );
          break;
        case 0x23:
          s1 = Level2.readShort();
          Level2.setSpawn(s1);
          break;
        case 0x24:
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          ((PlayerSprite)player).useLever(entity, (short)-1);
          break;
        case 0x25:
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          s2 = Level2.readShort();
          // Converts tile index s2 to a tile position and shifts it into the 16.16 fixed-point
          // form used for posX and posY.
          entity.posX = Level2.tileX(s2) << 16;
          entity.posY = Level2.tileY(s2) << 16;
          break;
        case 0x26:
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          entity.reset(-99, -99);
          break;
        case 0x27:
          s1 = Level2.readShort();
          entity = EntityManager.getEntityById(s1);
          s2 = Level2.readShort();
          entity.animator.maskIndex = (byte)s2;
          break;
      }
    }
  }

  /**
   * Fills the upper and lower halves with the level's two colours. In phase 3 it draws the title
   * screen in place of the world; otherwise it draws layers back to front: back map, main map,
   * entities, player and mobs, companion, effects, front map and push hint.
   */
  protected final void drawBackdrop(Renderer g)
  {
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    g.setColor(levelTopColors[currentLevel]);
    g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight / 2);
    g.setColor(levelBottomColors[currentLevel]);
    g.fillRect(0, GameCore.screenHeight / 2, GameCore.screenWidth, GameCore.screenHeight / 2);
    if (phase == 3) {
      if (Level2.titleImage == null) {
        g.setColor(0xede5d2);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        return;
      }
      if (Level2.titleCentered) {
        g.drawSprite(
          Level2.titleImage, GameCore.screenWidth >> 1, 0,
          Graphics.TOP | Graphics.HCENTER
        );
      } else {
        g.drawSprite(
          Level2.titleImage, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1,
          Graphics.VCENTER | Graphics.HCENTER
        );
      }
      // If the title image is narrower than the screen and not marked single, copies are drawn
      // edge to edge on both sides. For example, with a 240-pixel screen and a 200-pixel image,
      // the left copy ends at x 21 and the right copy starts at x 220.
      int w = Level2.titleImage.image.getWidth();
      if (w < GameCore.screenWidth) {
        if (!Level2.titleSingle) {
          if (Level2.titleCentered) {
            g.drawSprite(
              Level2.titleImage, ((GameCore.screenWidth - w) >> 1) + 1, 0,
              Graphics.TOP | Graphics.RIGHT
            );
            g.drawSprite(
              Level2.titleImage, (GameCore.screenWidth + w) >> 1, 0,
              Graphics.TOP | Graphics.LEFT
            );
          } else {
            g.drawSprite(
              Level2.titleImage, ((GameCore.screenWidth - w) >> 1) + 1, GameCore.screenHeight >> 1,
              Graphics.VCENTER | Graphics.RIGHT
            );
            g.drawSprite(
              Level2.titleImage, (GameCore.screenWidth + w) >> 1, GameCore.screenHeight >> 1,
              Graphics.VCENTER | Graphics.LEFT
            );
          }
        }
      }
      return;
    }

    Level2.clipToView(g);
    if (Level2.backLayer != null) {
      Level2.backLayer.drawMap(Level2.cameraX, Level2.cameraY);
    }

    if (Level2.tileMap != null) {
      Level2.tileMap.drawMap(Level2.cameraX, Level2.cameraY);
      EntityManager.drawEntities(g, Level2.cameraX, Level2.cameraY);
      // When the player is blocked, mobs are drawn first so the player appears in front of them;
      // otherwise the player goes underneath.
      if (player.blocked) {
        EntityManager.drawMobs(g, Level2.cameraX, Level2.cameraY);
        player.draw(g, Level2.cameraX, Level2.cameraY);
      } else {
        player.draw(g, Level2.cameraX, Level2.cameraY);
        EntityManager.drawMobs(g, Level2.cameraX, Level2.cameraY);
      }
      if (player.mode == 4 && PlayerSprite.companion != null) {
        PlayerSprite.companion.draw(g, Level2.cameraX, Level2.cameraY);
      }
      EntityManager.drawEffects(g, Level2.cameraX, Level2.cameraY);
    }
    if (Level2.frontLayer != null) {
      Level2.frontLayer.drawMap(Level2.cameraX, Level2.cameraY);
    }
    // The push hint uses world coordinates, like the map, but is clipped to the view rather than
    // the full screen.
    g.setClip(0, 0, viewWidth, viewHeight);
    if (pushHint.onScreen) {
      pushHint.draw(g, Level2.cameraX, Level2.cameraY);
      pushHint.animator.advance();
    }
  }

  /**
   * Draws black bars at the top and bottom, each fadeHeight pixels tall, and moves fadeHeight by
   * fadeSpeed first. At 10 per frame the bars take 5 frames to reach 50. Hitting either limit
   * stops the fade and releases the script hold from op 0x1b.
   */
  public static void paintFade(Renderer g)
  {
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    fadeHeight += fadeSpeed;
    if (fadeHeight > 50) {
      fadeSpeed = 0;
      fadeHeight = 50;
      Level2.setScriptHold(false);
    } else if (fadeHeight < 0) {
      fadeSpeed = 0;
      fadeHeight = 0;
      Level2.setScriptHold(false);
    }
    if (fadeHeight > 0) {
      g.setColor(0x0);
      g.fillRect(0, 0, GameCore.screenWidth, fadeHeight);
      g.fillRect(0, GameCore.screenHeight - fadeHeight, GameCore.screenWidth, fadeHeight);
    }
  }

  protected final void drawOverlay(Renderer g)
  {
    int i;
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    if (keyPrompt != null) {
      keyPrompt.animator.draw(keyPrompt.posX, keyPrompt.posY);
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }
    
    // The health bar is 134 pixels wide at (46, 15): a 4-pixel grey track with a fill scaled to
    // health, drawn as three stripes of 1, 2 and 1 pixels for shading.
    i = player.scaledHealth(134);
    g.setColor(0x5a6070);
    g.fillRect(46, 15, 134, 4);
    g.setColor(0xefb8b9);
    g.fillRect(46, 15, i, 1);
    g.setColor(0xd12f32);
    g.fillRect(46, 16, i, 2);
    g.setColor(0xa62528);
    g.fillRect(46, 18, i, 1);

    if (player.mode == 4) {
      g.drawSprite(GameCore.sprites[8], 0, 5, Graphics.TOP | Graphics.LEFT);
      // The key counter from keysOwned[0] is hidden on level types 2, 4, 6, 7 and 8.
      if (levelTypes[currentLevel] != 4 &&
          levelTypes[currentLevel] != 6 &&
          levelTypes[currentLevel] != 7 &&
          levelTypes[currentLevel] != 2 &&
          levelTypes[currentLevel] != 8) {
        RandomUtil.drawFrame(GameCore.sprites[11], 44, 27, 0x5, 0x1, 0x0, 0x0);
        RandomUtil.drawNumber(GameCore.sprites[12], keysOwned[0], 0x1, 57, 34, 0x0, false);
      }
      i = 63;
      boolean ownsItem8 = false;
      // Collected item types 1 to 3 are drawn 15 pixels apart from x 63. Item 8 is not listed and
      // shows only on level type 5.
      for (int j = 2; j < keysOwned.length; ++j) {
        if (keysOwned[j] == 1 || keysOwned[j] == 2 || keysOwned[j] == 3) {
          RandomUtil.drawFrame(GameCore.sprites[11], i, 26, 0x5, 0x1, keysOwned[j], 0x0);
          i += 15;
        } else
        if (keysOwned[j] == 8) {
          ownsItem8 = true;
        }
      }
      if (levelTypes[currentLevel] == 5) {
        g.drawSprite(GameCore.sprites[10], 96, 25, Graphics.TOP | Graphics.LEFT);
        if (ownsItem8) {
          RandomUtil.drawFrame(GameCore.sprites[11], 96, 27, 0x5, 0x1, 0x4, 0x0);
        }
      }
    } else {
      g.drawSprite(GameCore.sprites[8], 0, 5, Graphics.TOP | Graphics.LEFT);
    }
    if (player.mode == 4) {
      if (player.animator.maskIndex != 0) {
        g.drawSprite(GameCore.sprites[9], 1, 5, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Clips the meter to a width of (13 - Level.spawnDelay)/13 of the image. A spawnDelay of 13
      // hides it, and 0 shows it in full.
      g.setClip(35, 36,
        GameCore.sprites[13].image.getWidth() * (13 - Level.spawnDelay) / 13,
        GameCore.sprites[13].image.getHeight()
      );
      g.drawSprite(GameCore.sprites[13], 35, 36, Graphics.TOP | Graphics.LEFT);
    }
    if (player.mode == 3) {
      Level.drawRadar(g);
    }
    paintFade(g);
  }

  public static void showPushHint(int i, int x, int y)
  {
    pushHint.setAnimIfChanged(0);
    // Converts screen-pixel input to the 16.16 form that draw expects.
    pushHint.posX = x << 16;
    pushHint.posY = y << 16;
    pushHint.onScreen = true;
  }

  public static void hidePushHint()
  {
    pushHint.animator.playing = false;
    pushHint.onScreen = false;
  }

  public static void setKeyPromptPlaying(boolean playing)
  {
    if(keyPrompt == null) {
      return;
    }
    keyPrompt.animator.playing = playing;
  }

  /**
   * Maps a key code to a prompt animation, and any unlisted code uses animation 0. The code is
   * stored in subState for the edge clamp in onUpdate. A key of -1 only stops the animation and
   * leaves subState unchanged.
   */
  public static void showKeyPrompt(int key)
  {
    if(keyPrompt == null) {
      return;
    }
    int animIndex = 0;
    switch(key) {
      case  128:
        animIndex = 0;
        break;
      case 4:
        animIndex = 1;
        break;
      case 8:
        animIndex = 2;
        break;
      case 16:
        animIndex = 3;
        break;
      case 32:
        animIndex = 4;
        break;
      case 2:
        animIndex = 5;
        break;
      case -1:
        setKeyPromptPlaying(false);
        return;
    }
    keyPrompt.setAnimIfChanged(animIndex);
    keyPrompt.subState = (byte)key;
  }

  /**
   * Item types 1, 2, 3 and 8 are appended to keysOwned at index bulletCount, which starts at 2.
   * Type 6 raises powerLevel into slot 1. Type 4 raises livesLeft into slot 0 and levelStats[4].
   * Types 7 and 5 damage or heal, using 15 and 25 when amount is not positive, and healing is
   * capped at maxHealth.
   */
  public static void applyPowerUp(int type, int amount)
  {
    switch(type) {
      case 3:
        keysOwned[bulletCount++] = 3;
        break;
      case 2:
        keysOwned[bulletCount++] = 2;
        break;
      case 1:
        keysOwned[bulletCount++] = 1;
        break;
      case 8:
        keysOwned[bulletCount++] = 8;
        break;
      case 6:
        keysOwned[1] = ++powerLevel;
        break;
      case 4:
        keysOwned[0] = levelStats[4] = ++livesLeft;
        break;
      case 7:
        if(amount > 0)
          player.takeDamage(amount);
        else
          player.takeDamage(15);
        break;
      case 5:
        if(amount > 0)
          player.health += amount;
        else
          player.health += 25;
        if(player.health > player.maxHealth) {
          player.health = player.maxHealth;
        }
        break;
    }
  }

  /**
   * Steers mover toward a 16.16 target by turning its heading (degrees) and then rebuilding its
   * velocity from that heading.
   */
  public static void moveTowards(Actor mover, int targetX, int targetY, int step, int speed)
  {
    long xDiff  = targetX - mover.posX;
    long yDiff = targetY - mover.posY;
    // Converts the angle from 256 steps per turn to degrees, shifts it by 90, and wraps it into 0
    // to 359.
    int angle = RandomUtil.angle((int)(-yDiff >> 16), (int)(-xDiff >> 16));
    angle = (angle * 360) / 256;
    angle -= 90;
    angle += angle >= 0 ? 0 : 360;
    int angleDiff = Math.abs(mover.heading - angle);
    // If the heading is already within step degrees of the target direction and the mover is
    // moving in x, nothing changes.
    if(angleDiff < step || angleDiff > 360 - step)
      if(mover.velX != 0) {
        return;
      }
    // Prevents division by zero in the slope tests below.
    if(xDiff == 0L)
      xDiff = 1L;
    long xProduct = mover.velX * xDiff;
    long yProduct = mover.velY * yDiff;
    // Each axis where the current velocity points away from the target adds 20 extra degrees to
    // the turn.
    byte xBias = xProduct >= 0L ? (byte)0 : 20;
    byte yBias = yProduct >= 0L ? (byte)0 : 20;
    // Compares the slope toward the target with the velocity direction to decide which way to
    // turn.
    if(xDiff > 0L) {
      if(yDiff * mover.velX / xDiff > (long)mover.velY)
        mover.heading += step + xBias + yBias;
      else
        mover.heading -= step + xBias + yBias;
    } else
    if(yDiff * mover.velX / xDiff < (long)mover.velY)
      mover.heading += step + xBias + yBias;
    else
      mover.heading -= step + xBias + yBias;

    // Wraps the heading into 0 to 360; 360 is kept and indexes the table safely.
    mover.heading = mover.heading <= 360 ?
      mover.heading >= 0 ? mover.heading : mover.heading + 360 :
      mover.heading - 360;
    // The values come from the sine table times speed times 36. For example, heading 90 at speed 5
    // gives vx = 180 and vy = 0, and vx becomes 180 << 16 / 100 = 117964. vy is negated because
    // screen y grows downward.
    int vx = (sinTable[mover.heading / 10] * speed * 36) / 10000;
    int vy = (sinTable[(450 - mover.heading) / 10] * speed * 36) / 10000;
    mover.setVelocity(
      (vx << 16) / 100,
      (int)(((long)vy * -1) << 16) / 100
    );
  }
}
