/*
 * Runs one side-scrolling battle stage. It keeps the stage position as a world and level pair,
 * draws a tiled map into a wrapping offscreen buffer, and decodes run-length collision rows around
 * the view. It also fires scripted events and timed spawns, and owns fixed pools of bullets,
 * hazards, coins, particles and enemies. scrollBy drives movement: it advances scrollPosX,
 * refreshes the collision window and redraws the buffer columns that scrolling exposes. The
 * per-frame update, collision and draw methods all read scrollPosX, the pools and the per-slot
 * visibility flag that updateSprites sets. The pool init methods, called from beginStage, must run
 * before any spawn, update or draw call, and createBuffer must run before renderBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The battle stage
public abstract class BattleStage extends Player3 {

   public int mode2 = 0;
   /**
    * World and level packed as world * 4 + level, so each world has levels 0 to 3; stageOf and
    * subStageOf unpack it.
    */
   public int progress2 = 0;
   /**
    * Horizontal scroll position of the view in fixed-point units; FixedMath.toInt turns it into
    * pixels for drawing.
    */
   public int scrollPosX;
   public int startDelay;
   public int mapWidth;
   public int mapHeight;
   public int liveCount;
   public int reserveCount;
   public int lastSpawnIndex;
   public int spawnEventCount;
   /**
    * Timed spawn records walked by updateSpawns. Their indexes[0] holds a state: 0 waiting for the
    * scroll trigger, 1 repeating, 2 finished.
    */
   public EffectTimer[] spawnEvents;
   public int enemySlotCount;
   /**
    * Enemy pool of 20 entries; enemySlotCount is one past the highest entry that may still be
    * active, so loops stop there.
    */
   public Creature2[] enemies;
   /**
    * frontLayerMode and backLayerMode gate map drawing: a value of 1 turns the matching pair of
    * layers off in drawLayer and scrollBuffer.
    */
   public int frontLayerMode;
   public int backLayerMode;
   public int mapStyle;
   public int scoreBonus;
   public int heldCount;
   /**
    * Each short packs two back-layer tiles: the high byte is layer 0 and the low byte is layer 1.
    * tileMeta packs the two front layers as 16-bit halves.
    */
   public short[] tileData;
   public int[] tileMeta;
   public AnimationPlayer[] sprites;
   public byte[] runLengthData;
   public int cursor;
   public int slotCount;
   /**
    * Eight ints per slot: [0] active when 1, [2] type, [3] x, [4] y, [5] hittable when nonzero,
    * [6] hit points, [7] on-screen flag rebuilt by updateSprites.
    */
   public int[] slotData;
   /**
    * Four ints per slot type: x offset, y offset, width and height of its hit box, indexed by type
    * * 4.
    */
   public int[] slotBounds;
   public int eventIndex;
   public int eventCount;
   /**
    * Flat script of five ints per entry, consumed by tryTriggerEvent in order through eventIndex.
    */
   public int[] eventScript;
   public int eventType;
   public int eventTime;
   public int eventDelay;
   public int eventPhase;
   public int delayTimer;
   public int eventParam;
   public int limitTimer;
   public transient boolean started;
   private boolean paused2;
   private int delayRemaining;
   public int endTime;
   public int variant;
   public boolean variantValid;
   public int projectileCount;
   public boolean needsTrim;
   public GameCharacter[] projectiles;
   public Projectile[] particles;
   public Creature[] hazards;
   public Missile[] coins;
   public boolean coinsActive;
   public Graphics bufferGraphics;
   public Image bufferImage;
   public int scrollColumn = 0;
   public int scrollRemainder;
   public int scrollStep;
   public int scrollOffset = 0;
   public int bufferColumns;
   public int bufferRows;
   /**
    * Blink countdown; -1 means no blinking. startFlash sets it and tickFlash lowers it by the
    * frame step.
    */
   public int flashTimer2 = -1;
   /**
    * Map column that byte 0 of each rowBuffer row holds; cellAt subtracts it from absolute
    * columns.
    */
   public int windowColumn;
   /**
    * Offsets into runLengthData where each collision row starts. It needs rowCount + 1 entries
    * because row r ends where row r + 1 starts.
    */
   public short[] rowStarts;
   public int rowBytes;
   public int rowCount;
   /**
    * Decoded collision window, rowCount rows of rowBytes cells each, stored row by row.
    */
   public byte[] rowBuffer;

   public final void setProgress(int stage) {
      // Sets the level to 0 of the given world, e.g. stage 2 gives 8, which stageOf reads back as
      // 2 and subStageOf as 0.
      this.progress2 = stage * 4;
   }

   public static int stageOf(int progress) {
      return progress / 4;
   }

   public final int getStage() { return stageOf(this.progress2); }

   public final int countFreeInStage(int stage) {
      // Slots 0 to 15 are the sixteen progress values of four worlds. Since isBlocked always
      // returns false here, this yields 4 for stages 0 to 3 and 0 for any other stage.
      int count = 0;

      for(int slot = 0; slot <= 15; ++slot) {
         if(stageOf(slot) == stage && !isBlocked()) {
            ++count;
         }
      }

      return count;
   }

   public final int findNthFree(int nth) {
      // Counts unblocked slots from 0 and returns the one whose zero-based rank is nth. If nth is
      // 16 or more, the loop runs out and the method returns 16.
      int count = 0;
      int slot = 0;

      for(; slot <= 15; ++slot) {
         if(!isBlocked()) {
            if(count == nth) {
               return slot;
            }

            ++count;
         }
      }

      return slot;
   }

   public static boolean isBlocked() {
      return false;
   }

   // true when the next level belongs to another world (the mission ends here)
   public final boolean crossesBoundary(int progress) {
      // Example: progress 7 is world 1 level 3, and progress 8 is world 2, so this returns true.
      // Progress 5 and 6 are both world 1, so it returns false.
      return stageOf(progress) != stageOf(progress + 1);
   }

   public static int subStageOf(int progress) {
      return progress % 4;
   }

   public final int getSubStage() { return subStageOf(this.progress2); }

   public final void resetLevel() {
      // Half the width beyond the 240-pixel play view, giving the margin that centres the view on
      // the canvas.
      this.rounds = (this.canvasWidth - 240) / 2;
      this.comboCount = ScreenMath.scaleFixed(24);
      this.comboCount -= 10;
      this.frontLayerMode = 1;
      this.backLayerMode = 1;
      this.mapStyle = 1;
      // Drops every map, collision and script array so that nothing from the previous level
      // survives until the loader fills them again. Both layer modes are set to 1, so drawLayer
      // draws nothing in the meantime.
      this.tileData = null;
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.tileMeta = null;
      this.runLengthData = null;
      this.cursor = 0;
      this.slotCount = 0;
      this.slotData = null;
      this.spawnEventCount = 0;
      this.spawnEvents = null;
      this.eventScript = null;
      this.eventIndex = 0;
      this.eventCount = 0;
      this.clearEvent();
   }

   public final void beginStage(int world, int level, boolean resumed) {
      // Only level 3 of worlds 0 to 3 gets a variant equal to its world number, e.g. world 2 level
      // 3 gives variant 2. Every other level leaves variant at -1 with variantValid false.
      this.variantValid = true;
      this.variant = -1;
      if(world == 0 && level == 3) {
         this.variant = 0;
      } else if(world == 1 && level == 3) {
         this.variant = 1;
      } else if(world == 2 && level == 3) {
         this.variant = 2;
      } else if(world == 3 && level == 3) {
         this.variant = 3;
      } else {
         this.variantValid = false;
      }

      // Pools are allocated before clearEvent and the particle statics are set, so later calls
      // find them non-null.
      this.initBullets();
      this.initMissiles();
      this.initCoins();
      this.initParticles();
      this.initEnemies();
      this.clearEvent();
      ParticleSystem.initStatics(resumed);
      this.scrollPosX = 0;
      // A resumed stage starts the view 648 units in instead of at 0, the same point
      // tryTriggerEvent uses to end training mode.
      if(resumed) {
         this.scrollPosX = ScreenMath.toFixedLong(648);
      }

      this.startDelay = ScreenMath.toFixedLong(56);
      this.setMode(this.variant);
      // For a variant level, event type 3 is armed at once and endTime marks the scroll position
      // at which updateEvent finishes it. The plain case only adds a fixed 32-unit margin after
      // the start delay.
      if(this.variant >= 0) {
         this.eventType = 3;
         this.eventTime = ScreenMath.toFixedLong(32);
         this.eventDelay = ScreenMath.toFixedLong(0);
         this.eventPhase = 0;
         this.eventParam = 0;
         this.delayTimer = 0;
         this.startDelay = this.gfx.getTimerLimit();
         this.endTime = this.scrollPosX + this.startDelay + this.gfx.getDamageLimit();
      } else {
         this.endTime = this.scrollPosX + this.startDelay + ScreenMath.toFixedLong(32);
      }

   }

   public final int tileAt(int layer, int index) {
      // Example: tileData 0x1203 gives 0x12 for layer 0 and 0x03 for layer 1. tileMeta 0x00050003
      // gives 5 for layer 2 and 3 for any layer above 2.
      if(layer == 0) {
         return (this.tileData[index] & 0xff00) >> 8;
      } else if(layer == 1) {
         return this.tileData[index] & 255;
      } else {
         return layer == 2?(this.tileMeta[index] & 0xffff0000) >> 16:this.tileMeta[index] & 0xffff;
      }
   }

   public final void drawTileCell(Graphics g, int tile, int x, int y, int clipTop, int clipHeight) {
      // The high bits pick the sheet frame and the low four bits pick the 16-pixel column. The
      // whole strip is painted shifted left so that only the chosen column falls inside the
      // 16-pixel clip. Example: tile 0x23 uses frame 2 and is painted at x - 48.
      int frameOffset = tile >> 4;
      int column = tile & 15;
      // The clip never starts above clipTop, so tiles cannot draw into the band at the top of the
      // screen.
      g.setClip(x, y > clipTop?y:clipTop, 16, clipHeight);
      this.gfx.spriteSheets[27].paint(g, 0 + frameOffset, -1, x - column * 16, y, 0);
   }

   public final void drawSpriteCell(Graphics g, int tile, int x, int y, int clipTop) {
      // Bits above 8 add to frame 2; the low byte is a cell whose low nibble is the column and
      // high nibble the row. Example: 0x135 uses frame 3 and is painted at x - 80, y - 48 so that
      // cell (5, 3) lands in the clip.
      int frameOffset = tile >> 8;
      int cell = tile & 255;
      int column = cell & 15;
      int row = (cell & 240) >> 4;
      g.setClip(x, y > clipTop?y:clipTop, 16, 16);
      this.gfx.spriteSheets[27].paint(g, 2 + frameOffset, -1, x - column * 16, y - row * 16, 0);
   }

   public final void createBuffer() {
      // Built once and kept. 17 columns give 272 pixels, two columns more than the 240-pixel view,
      // so a partly scrolled column and the next one to be drawn always fit. 14 rows give 224
      // pixels.
      if(this.bufferGraphics == null) {
         this.bufferColumns = 17;
         this.bufferRows = 14;
         this.bufferImage = Image.createImage(this.bufferColumns * 16, this.bufferRows * 16);
         this.bufferGraphics = this.bufferImage.getGraphics();
         this.bufferGraphics.setColor(0);
         this.bufferGraphics.fillRect(0, 0, this.bufferColumns * 16, this.bufferRows * 16);
      }
   }

   public final void renderBuffer(boolean reset) {
      // A reset starts the buffer at map column 0. Without it, the buffer is redrawn from the
      // current scrollColumn.
      if(reset) {
         this.scrollColumn = 0;
         this.scrollRemainder = 0;
         this.scrollStep = 0;
      }

      this.scrollOffset = 0;
      this.drawLayer(this.bufferGraphics, 0, this.scrollColumn, 0, this.bufferColumns, this.bufferRows, this.scrollOffset, ScreenMath.scaleFixed(24), 0);
      this.drawLayer(this.bufferGraphics, 1, this.scrollColumn, 0, this.bufferColumns, this.bufferRows, this.scrollOffset, ScreenMath.scaleFixed(24), 0);
      this.drawLayer(this.bufferGraphics, 2, this.scrollColumn, 0, this.bufferColumns, this.bufferRows, this.scrollOffset, 0, 0);
      this.drawLayer(this.bufferGraphics, 3, this.scrollColumn, 0, this.bufferColumns, this.bufferRows, this.scrollOffset, 0, 0);
      // Sets the ring write position to the last buffer column (256 for 17 columns). That matches
      // scrollBuffer, which draws map column scrollColumn + 16 there on the next rightward step,
      // and makes drawBackground start reading at buffer x 0.
      this.scrollOffset = (this.bufferColumns - 1) * 16;
   }

   public final void drawLayer(Graphics g, int layer, int startColumn, int startRow, int columns, int rows, int x, int y, int height) {
      // A height of zero or less means the full 224-pixel buffer height.
      int clipHeight = height <= 0?224:height;
      int clipTop = ScreenMath.scaleFixed(24);
      this.pushClip(g);
      // Back layers 0 and 1 take the else branch only when backLayerMode is not 1. Front layers 2
      // and 3 draw only when frontLayerMode is not 1. So a mode of 1 draws nothing for that pair.
      if(layer != 0 && layer != 1 || this.backLayerMode == 1) {
         if((layer == 2 || layer == 3) && this.frontLayerMode != 1) {
            int drawY = y;

            // Front layers are a full grid indexed row * mapWidth + column. Both loops stop at the
            // map edge even if more rows or columns were asked for, and a tile of 0 is left empty.
            for(int row = startRow; row < startRow + rows && row < this.mapHeight; ++row) {
               int drawX = x;

               for(int column = startColumn; column < startColumn + columns && column < this.mapWidth; ++column) {
                  int tile;
                  if((tile = this.tileAt(layer, row * this.mapWidth + column)) > 0) {
                     this.drawSpriteCell(g, tile, drawX, drawY, clipTop);
                  }

                  drawX += 16;
               }

               drawY += 16;
            }
         }
      } else {
         // Back layers hold one entry per column, not per cell, and are drawn as tall strips
         // clipped to clipHeight. Stored values are one-based, so a stored 1 draws sheet column 0.
         for(int column = startColumn; column < startColumn + columns && column < this.mapWidth; ++column) {
            int tile;
            if((tile = this.tileAt(layer, column)) > 0) {
               --tile;
               this.drawTileCell(g, tile, x, y - startRow * 16, clipTop, clipHeight);
            }

            x += 16;
         }
      }

      this.popClip(g);
   }

   public final void scrollBuffer() {
      // The buffer is a ring of bufferColumns * 16 pixels, and scrollOffset is the pixel column
      // where the next exposed map column goes.
      int clipTop = ScreenMath.scaleFixed(24);
      int column;
      int offset;
      if(this.scrollStep > 0) {
         // Moving right draws the column one past the visible ones at the old offset, then
         // advances the offset. Example with 272 pixels: offset 256 and step 1 draw at 256, and
         // the offset becomes (272 + 272) % 272 = 0.
         column = this.scrollColumn + (this.bufferColumns - 1);
         offset = this.scrollOffset;
         this.scrollOffset += this.scrollStep * 16;
         this.scrollOffset = (this.scrollOffset + this.bufferColumns * 16) % (this.bufferColumns * 16);
      } else {
         // Moving left first steps the offset back, e.g. 0 becomes (-16 + 272) % 272 = 256, then
         // draws map column scrollColumn - 2 there. Adding the buffer width before the modulo
         // keeps the result non-negative.
         column = this.scrollColumn - 2;
         this.scrollOffset += this.scrollStep * 16;
         this.scrollOffset = (this.scrollOffset + this.bufferColumns * 16) % (this.bufferColumns * 16);
         offset = this.scrollOffset;
      }

      // Columns left of the map start are skipped. Exactly |scrollStep| columns are redrawn, 14
      // rows each, which is the full buffer height.
      if(this.backLayerMode != 1 && column >= 0) {
         this.drawLayer(this.bufferGraphics, 0, column, 0, Math.abs(this.scrollStep), 14, offset, clipTop, 0);
         this.drawLayer(this.bufferGraphics, 1, column, 0, Math.abs(this.scrollStep), 14, offset, clipTop, 0);
      }

      if(this.frontLayerMode != 1 && column >= 0) {
         this.drawLayer(this.bufferGraphics, 2, column, 0, Math.abs(this.scrollStep), 14, offset, 0, 0);
         this.drawLayer(this.bufferGraphics, 3, column, 0, Math.abs(this.scrollStep), 14, offset, 0, 0);
      }

   }

   public final void scrollBy(int dx) {
      // Sub-tile movement builds up in scrollRemainder. scrollStep is the number of whole 16-pixel
      // tiles it now holds, truncated toward zero, so leftward movement gives negative steps and a
      // negative remainder.
      this.scrollRemainder += dx;
      this.scrollStep = this.scrollRemainder / FixedMath.fromInt(16);
      if(this.scrollStep != 0) {
         this.scrollRemainder %= FixedMath.fromInt(16);
      }

      this.scrollPosX += dx;
      // The collision window starts 24 tiles left of the view position, clamped at column 0, and
      // is refreshed before the buffer redraw.
      int firstColumn = PlayerState.toTileIndex(this.scrollPosX) - 24;
      if(firstColumn < 0) {
         firstColumn = 0;
      }

      this.loadCollisionWindow(firstColumn, false);
      // scrollBuffer computes the columns to draw from the old scrollColumn, so scrollColumn may
      // only advance after it returns.
      if(this.scrollStep != 0) {
         this.scrollBuffer();
         this.scrollColumn += this.scrollStep;
         this.scrollStep = 0;
      }

   }

   public final void clearEvent() {
      // -1 in every event field means no event is active. paused2 follows hintsEnabled inversely,
      // so phase-1 events end on their own only when hints are off.
      this.eventType = -1;
      this.eventTime = -1;
      this.eventDelay = -1;
      this.eventPhase = -1;
      this.delayTimer = -1;
      this.paused2 = !this.gfx.hintsEnabled;
   }

   // the event script holds 5 ints per entry: type, time, lead, phase, parameter
   public final int tryTriggerEvent(int step) {
      // Returns how far the view may move this frame. An exhausted script leaves the step
      // unchanged; eventScript must be non-null whenever eventCount is above zero.
      if(this.eventIndex >= this.eventCount * 5) {
         return step;
      }

      // Crossing 648 units in training mode ends training and hints once, may show the stage title
      // on level 0 in mode 1, and marks every HUD part dirty.
      if(this.gfx.trainingMode && this.scrollPosX + step > ScreenMath.toFixedLong(648)) {
         this.gfx.hintsEnabled = false;
         this.gfx.trainingMode = false;
         if(this.mode2 == 1 && subStageOf(this.progress2) == 0) {
            this.gfx.showStageTitle();
         }

         this.gfx.hudDirtyFlags = -1;
      }

      if(this.scrollPosX + step >= ScreenMath.toFixedLong(this.eventScript[this.eventIndex + 1])) {
         // Type 2 entries are skipped as soon as they are reached, without stopping the scroll.
         if(this.eventScript[this.eventIndex + 0] == 2) {
            this.eventIndex += 5;
            return step;
         } else {
            this.eventType = this.eventScript[this.eventIndex + 0];
            this.eventTime = ScreenMath.toFixedLong(this.eventScript[this.eventIndex + 1]);
            // The start of the lead-in window is the event position minus the entry's lead,
            // clamped at 0.
            this.eventDelay = this.eventTime - ScreenMath.toFixedLong(this.eventScript[this.eventIndex + 2]);
            if(this.eventDelay < 0) {
               this.eventDelay = 0;
            }

            this.eventPhase = this.eventScript[this.eventIndex + 3];
            this.eventParam = this.eventScript[this.eventIndex + 4];
            this.delayTimer = ScreenMath.fromFrames(this.eventParam);
            this.limitTimer = ScreenMath.fromFrames(this.eventParam);
            this.started = false;
            this.eventIndex += 5;
            // Cuts the step so the view stops exactly on the event position, i.e. eventTime -
            // scrollPosX. Example: scrollPosX 100, step 10 and an event at 105 give 10 - (110 -
            // 105) = 5.
            return step - (this.scrollPosX + step - this.eventTime);
         }
      }

      return step;
   }

   public final void startFlash() {
      // Runs about three 1000-unit blink periods before the timer goes negative.
      this.flashTimer2 = 2999;
   }

   public final void tickFlash(int step) {
      this.flashTimer2 -= step;
   }

   public final void stopFlash() {
      this.flashTimer2 = -1;
   }

   public final boolean isFlashing() {
      if(this.flashTimer2 < 0) {
         return false;
      } else {
         // Lit during the lower half of each 1000-unit period. Example: 2999 gives 999, not lit;
         // 2400 gives 400, lit.
         return this.flashTimer2 % 1000 < 500;
      }
   }

   public final void drawHud(Graphics g) {
      TiledLayer hud;
      // Skipped while sheet 30 is not loaded; frame 23 is drawn at x 240, right of the play view.
      if((hud = this.gfx.spriteSheets[30]) != null) {
         hud.paint(g, 23, -1, 240, this.gfx.hudLayout[0], 0);
      }

   }

   public final void updateEvent(int step) {
      this.tickFlash(step);
      // Phase 0 events end when a condition is met; phase 1 events end on a countdown.
      if(this.eventPhase == 0) {
         if(this.eventType == 0) {
            // Type 0 ends when no enemy is alive and no spawn record is still counted in
            // reserveCount.
            if(this.liveCount <= 0 && this.reserveCount <= 0) {
               this.startFlash();
               this.clearEvent();
               return;
            }
         } else if(this.eventType == 1 && !this.exitingLevel) {
            if(this.liveCount <= 0 && this.reserveCount <= 0) {
               // Once the field is clear and coins are still active, a one-time 120-frame wait
               // starts. A key press while coins are active cuts the other timer to 20 frames.
               // Whichever timer runs out first ends the level.
               if(this.coinsActive && !this.started) {
                  this.started = true;
                  this.delayTimer = ScreenMath.fromFrames(120);
               }

               if(this.coinsActive && this.isAnyKeyDown()) {
                  this.limitTimer = ScreenMath.fromFrames(20);
               }

               this.limitTimer -= ScreenMath.identityValue(step);
               this.delayTimer -= ScreenMath.identityValue(step);
               if(this.delayTimer <= 0 || this.limitTimer <= 0) {
                  this.setBusy(false);
                  // In mode 1, when the next level is in another world, the sounds switch and a
                  // closing message is shown before exitingLevel is set.
                  if(this.gfx.mode2 == 1 && this.gfx.crossesBoundary(this.progress2)) {
                     this.gfx.stopAllSounds();
                     this.gfx.playSound(7);
                     this.gfx.activeCanvasView = this.gfx.fontWhite == this.gfx.fontWhiteBig ? this.gfx.fontYellow : this.gfx.fontWhite;
                     this.gfx.showText(DialogHelper.getText(131250), true);
                  }

                  // Setting exitingLevel keeps this branch from running again on later frames.
                  this.exitingLevel = true;
                  return;
               }
            }
         } else if(this.variant >= 0 && this.eventType == 3 && this.absX() >= this.endTime) {
            this.resetBoss();
            this.variant = -1;
            return;
         }
      } else if(this.eventPhase == 1) {
         // Counts down by a fixed 60 per call whatever the step, and ends the event only while
         // paused2 is set.
         this.delayRemaining -= 60;
         if(this.paused2 && this.delayRemaining <= 0) {
            this.startFlash();
            this.clearEvent();
            this.paused2 = false;
         }
      }

   }

   public final void setDelay(boolean paused, int delay) {
      this.paused2 = paused;
      this.delayRemaining = delay;
   }

   // fills the cells of each row inside the window from the run-length encoded data
   public final void loadCollisionWindow(int column, boolean force) {
      // Redecodes only when the window must move at least 8 columns right or any distance left.
      // Smaller rightward moves keep the old window. With windowColumn still 0, only a forced call
      // fills the first window.
      if(force || this.windowColumn + 8 <= column || this.windowColumn > column) {
         // On a rightward move, the overlapping cells are copied to the front of each row and only
         // the new cells are decoded. A leftward or forced move decodes each row from cell 0.
         int shift = force?0:column - this.windowColumn;
         this.windowColumn = column;

         for(int row = 0; row < this.rowCount; ++row) {
            int runEnd = 0;
            int pos = this.rowStarts[row];
            short end = this.rowStarts[row + 1];
            int rowBase = row * this.rowBytes;
            int filled = 0;
            if(shift > 0) {
               filled = this.rowBytes - shift;
               System.arraycopy(this.rowBuffer, rowBase + shift, this.rowBuffer, rowBase, this.rowBytes - shift);
            }

            int firstMissing = filled + this.windowColumn;

            decode:
            while(pos < end) {
               // Each run is a value byte and an unsigned length byte, and runEnd is the map
               // column where the previous run ended. Example: runs (3, 5) and (0, 10) cover
               // columns 0 to 4 with 3 and 5 to 14 with 0. With windowColumn 2 and 8 cells, cells
               // 0 to 2 get 3 and cells 3 to 7 get 0.
               int nextEnd = runEnd + (this.runLengthData[pos + 1] & 255);
               // Runs that end before the first cell still to be filled are skipped without
               // writing.
               if(firstMissing < nextEnd) {
                  byte value = this.runLengthData[pos];

                  while(true) {
                     // Stops the whole row as soon as the window is full, even if runs remain.
                     if(filled == this.rowBytes) {
                        break decode;
                     }

                     if(filled + this.windowColumn >= nextEnd) {
                        break;
                     }

                     this.rowBuffer[rowBase + filled] = value;
                     ++filled;
                  }
               }

               pos += 2;
               runEnd = nextEnd;
            }
         }
      }

   }

   public final int cellAt(int x, int y) {
      // Takes an absolute map column. Returns -1 for any cell outside the decoded window or row
      // range, otherwise the signed byte stored there.
      x -= this.windowColumn;
      if(x >= 0 && y >= 0 && x < this.rowBytes && y < this.rowCount) {
         int index = x + y * this.rowBytes;
         return this.rowBuffer[index];
      } else {
         return -1;
      }
   }

   public final void setSlotType(int slot, int type) {
      this.slotData[slot * 8 + 2] = type;
      if(this.sprites[slot] != null) {
         // A slot that already has a sprite restarts its animation on the new type. One without a
         // sprite gets it when updateSprites next finds it on screen.
         this.sprites[slot].startAnimation(0 + type, 0, 0, true);
      }

   }

   public final boolean isTargetCleared(int slot) {
      // Any state other than 1, including 0 after collideSlots destroys it, counts as cleared.
      return this.slotData[slot * 8 + 0] != 1;
   }

   public final void updateSprites() {
      if(this.gfx.spriteSheets[29] == null) {
         return;
      }

      // The right edge of the view, 15 tiles past scrollPosX.
      int viewRight = this.scrollPosX + 15 * FixedMath.fromInt(16);

      for(int slot = 0; slot < this.slotCount; ++slot) {
         int base = slot * 8;
         // The visibility flag is rebuilt every call. drawSprites, findSlotHit and collideSlots
         // only consider slots whose flag is 1, so this should run before them each frame.
         this.slotData[base + 7] = 0;
         if(this.slotData[base + 0] == 1) {
            int type = this.slotData[base + 2];
            int left = this.slotData[base + 3] + this.slotBounds[type * 4 + 0];
            // Visible when the hit box's right edge is at or past the view's left edge and its
            // left edge is at or before the view's right edge.
            if(FixedMath.fromInt(left + this.slotBounds[type * 4 + 2]) >= this.scrollPosX && FixedMath.fromInt(left) <= viewRight) {
               this.slotData[base + 7] = 1;
               int stage = this.gfx.getStage();
               // Sprites are created when a slot comes into view and dropped when it leaves or
               // goes inactive, so only visible slots hold an AnimationPlayer.
               if(this.sprites[slot] == null) {
                  this.sprites[slot] = new AnimationPlayer(this.gfx.spriteSheets[29], 0, true);
                  // In stage 2 type 4, and in stage 3 types 0 and 1, the animation starts with 1
                  // instead of 0 in its second argument.
                  if(stage == 2 && type == 4 || stage == 3 && (type == 0 || type == 1)) {
                     this.sprites[slot].startAnimation(0 + type, 1, 0, true);
                  } else {
                     this.sprites[slot].startAnimation(0 + type, 0, 0, true);
                  }
               } else if(stage != 2 || type != 5 || this.absX() >= FixedMath.fromInt(this.slotData[base + 3])) {
                  this.sprites[slot].advanceFrame();
               }
            } else if(this.sprites[slot] != null) {
               this.sprites[slot] = null;
            }
         } else {
            this.sprites[slot] = null;
         }
      }
   }

   public final void drawSprites(Graphics g, int pass) {
      if(this.gfx.spriteSheets[29] == null) {
         return;
      }

      for(int slot = 0; slot < this.slotCount; ++slot) {
         int base = slot * 8;
         if(this.sprites[slot] != null && this.slotData[base + 7] == 1) {
            int type = this.slotData[base + 2];
            int stage = this.gfx.getStage();
            // Pass 3 draws only stage-3 type-3 slots; every other pass draws all visible slots.
            // Screen x is the slot x minus the scroll in pixels.
            if(pass != 3 || stage == 3 && type == 3) {
               this.sprites[slot].paintFrame(g, this.slotData[base + 3] - FixedMath.toInt(this.scrollPosX), this.slotData[base + 4], 0);
            }
         }
      }

   }

   public final void drawBackground(Graphics g) {
      int bufferWidth = this.bufferColumns * 16;
      // Buffer x of the first screen pixel. Right after renderBuffer, with offset 256 and no
      // remainder, it is (256 + 16) % 272 = 0.
      int start = (this.scrollOffset + 16 + FixedMath.toInt(this.scrollRemainder)) % bufferWidth;
      int firstWidth = bufferWidth - start;
      if(firstWidth > 240) {
         firstWidth = 240;
      }

      if(0 > ScreenMath.scaleFixed(24) / 16) {
         this.pushClip(g);
         g.setClip(0, 0, 240, 0);
         this.drawLayer(g, 0, FixedMath.toInt(this.scrollPosX) / 16, 0, 16, 0, -(FixedMath.toInt(this.scrollPosX) % 16), ScreenMath.scaleFixed(24), 0 - ScreenMath.scaleFixed(24));
         this.drawLayer(g, 1, FixedMath.toInt(this.scrollPosX) / 16, 0, 16, 0, -(FixedMath.toInt(this.scrollPosX) % 16), ScreenMath.scaleFixed(24), 0 - ScreenMath.scaleFixed(24));
         this.popClip(g);
      }

      this.pushClip(g);
      g.clipRect(0, 0, firstWidth, 224);
      g.drawImage(this.bufferImage, -start, 0, 0);
      this.popClip(g);
      // When the view wraps past the ring's end, the rest is drawn from buffer x 0. Example: start
      // 200 draws 72 pixels from the end, then 168 pixels from x 0 at screen x 72.
      if(firstWidth < 240) {
         int secondWidth = start;
         if(firstWidth + secondWidth > 240) {
            secondWidth = 240 - firstWidth;
         }

         this.pushClip(g);
         g.clipRect(firstWidth, 0, secondWidth, 224);
         g.drawImage(this.bufferImage, firstWidth, 0, 0);
         this.popClip(g);
      }

   }

   public final void initBullets() {
      // Thirty bullets are allocated up front and reused. projectileCount is a high-water mark
      // that loops use as their bound.
      this.phase = 0;
      this.projectiles = new GameCharacter[30];

      for(int i = 0; i < 30; ++i) {
         this.projectiles[i] = new GameCharacter();
      }

      this.projectileCount = 0;
   }

   public final int spawnBullet(int action, int x, int y, int angle, int range, int targetX, int targetY, int damage) {
      // Takes the first inactive entry and raises the high-water mark if needed. Returns -1 when
      // all 30 are in use.
      for(int i = 0; i < 30; ++i) {
         if(!this.projectiles[i].isActive()) {
            this.projectiles[i].spawnAt(action, x, y, angle, range, targetX, targetY, damage);
            this.projectileCount = Math.max(this.projectileCount, i + 1);
            return i;
         }
      }

      return -1;
   }

   public final void movePlayerBullets(int dx, int dy) {
      for(int i = 0; i < this.projectileCount; ++i) {
         if(this.projectiles[i].isActive()) {
            this.projectiles[i].move(dx, dy);
         }
      }

   }

   public final void drawBullets(Graphics g) {
      for(int i = 0; i < this.projectileCount; ++i) {
         if(this.projectiles[i].isActive()) {
            this.projectiles[i].render(g);
         }
      }

   }

   public final void triggerBlast(int step) {
      // Only active bullets with a nonzero flag at indexes[29] get action 6.
      for(int i = 0; i < this.projectileCount; ++i) {
         if(this.projectiles[i].isActive() && this.projectiles[i].indexes[29] != 0) {
            this.projectiles[i].handleAction(false, 6, 0, 0, step);
         }
      }

   }

   public final void trimBullets() {
      // Runs only when needsTrim was set, and lowers projectileCount to just past the last active
      // bullet. Example: active bullets at 0 and 4 with a count of 10 give 5.
      if(this.needsTrim) {
         this.needsTrim = false;

         for(int i = this.projectileCount - 1; i >= 0; --i) {
            if(this.projectiles[i].isActive()) {
               return;
            }

            this.projectileCount = i;
         }

      }
   }

   public final void checkCollisions(int step, int altStep) {
      boolean bossStage = this.gfx.isBossStage(this.gfx.progress2);
      int frameStep = step;

      for(int index = 0; index < this.projectileCount; ++index) {
         // step is restored for each bullet, because bullets with indexes[29] zero switch to
         // altStep below.
         step = frameStep;
         GameCharacter bullet = this.projectiles[index];
         if(bullet.isActive()) {
            bullet.update(step);
            if(bullet.isActive()) {
               int[] box = bullet.getBounds();
               if(bullet.indexes[29] == 0) {
                  step = altStep;
               }

               // When indexes[27] is set, the box is moved ahead by the bullet's velocity times
               // the step, so the tests use where it will be.
               if(bullet.indexes[27] != 0) {
                  box[0] += FixedMath.toInt(ScreenMath.multiplyFixed(bullet.indexes[26], step));
                  box[1] += FixedMath.toInt(ScreenMath.multiplyFixed(bullet.indexes[16], step));
               }

               int type = bullet.getType();
               // Bullets with indexes[29] zero are tested against enemies, other bullets, events,
               // slots and hazards. The rest are tested against the player further down.
               if(bullet.indexes[29] == 0) {
                  boolean consumed = false;

                  for(int enemy = 0; enemy < this.enemySlotCount; ++enemy) {
                     if(this.enemies[enemy] != null && this.enemies[enemy].isActive() && this.enemies[enemy].indexes[55] != 1) {
                        this.enemies[enemy].tryAttack(bullet, step, enemy);
                        // A change of type means the enemy took the bullet, so nothing else is
                        // tested for it this frame.
                        if(bullet.getType() != type) {
                           consumed = true;
                           break;
                        }
                     }
                  }

                  if(consumed) {
                     continue;
                  }

                  // A bullet with action value 1 hits other bullets whose action value 0 is
                  // nonzero. Type 9 targets get gravity; others lose hit points at indexes[18] and
                  // take action 2 at half speed once those reach 0.
                  if(bullet.getActionValue(1) == 1) {
                     for(int other = 0; other < this.projectileCount; ++other) {
                        GameCharacter target = this.projectiles[other];
                        if(target.isActive() && target.getActionValue(0) != 0 && target != bullet && Rect.intersects(box, target.getBounds())) {
                           if(target.getType() == 9) {
                              target.applyGravity(step);
                           } else {
                              target.indexes[18] -= bullet.getDamage();
                              if(target.indexes[18] <= 0) {
                                 target.handleAction(true, 2, target.indexes[26] / 2, target.indexes[16] / 2, step);
                              }
                           }

                           bullet.handleAction(true, 2, bullet.indexes[26] / 2, bullet.indexes[16] / 2, step);
                           if(!bullet.isActive()) {
                              break;
                           }
                        }
                     }
                  }

                  if(!bullet.isActive()) {
                     continue;
                  }

                  if(this.stateId == 1) {
                     this.gfx.processEvent(bullet, step);
                     if(!bullet.isActive()) {
                        continue;
                     }
                  }

                  this.collideSlots(bullet, step);
                  if(!bullet.isActive()) {
                     continue;
                  }

                  for(int hazard = 0; hazard < 4; ++hazard) {
                     if(this.hazards[hazard].isActive()) {
                        this.hazards[hazard].checkHit(bullet, step);
                     }
                  }

                  continue;
               }

               if(!this.dead) {
                  if(bullet.isInteractable()) {
                     // Types 30 and 4 do damage only when toggleFlag(0, false) returns true, but
                     // they still take action 1.
                     boolean guarded = bullet.getType() == 30 || bullet.getType() == 4;

                     // Without a power-up the player's frame box is tested. With one, the two
                     // vehicle rectangles are tested and a hit goes to hitVehicle.
                     if(!this.gfx.isPowerUp()) {
                        if(Rect.intersects(box, this.frameBuf)) {
                           if(!guarded || bullet.toggleFlag(0, false)) {
                              this.hurt(bullet.getDamage());
                           }

                           bullet.handleAction(true, 1, bullet.indexes[26] / 2, bullet.indexes[16] / 2, step);
                        }
                     } else if(Rect.intersects(box, super.vehicleRect)
                           || Rect.intersects(box, super.vehicleBounds)) {
                        if(!guarded || bullet.toggleFlag(0, false)) {
                           this.gfx.hitVehicle();
                        }

                        bullet.handleAction(true, 1, bullet.indexes[26] / 2, bullet.indexes[16] / 2, step);
                     }
                  }

                  if(bossStage && type == 11 && this.stateId == 1) {
                     this.gfx.processEvent(bullet, step);
                  }
               }
            }
         }
      }

   }

   public final void initMissiles() {
      // Four hazard entries are reused in place, with no high-water mark.
      this.hazards = new Creature[4];

      for(int i = 0; i < 4; ++i) {
         this.hazards[i] = new Creature();
      }

   }

   public final int spawnMissile(int x, int y, int kind, int count, int param) {
      for(int i = 0; i < 4; ++i) {
         if(!this.hazards[i].isActive()) {
            // Kind 0 hazards add to mCount when spawned; the count argument is passed on reduced
            // by one. Returns -1 when all four are busy.
            if(kind == 0) {
               this.mCount += 1;
            }

            this.hazards[i].spawn(x, y, kind, count - 1, param);
            return i;
         }
      }

      return -1;
   }

   public final void updateMissiles(int step) {
      for(int i = 0; i < 4; ++i) {
         if(this.hazards[i].isActive()) {
            this.hazards[i].update(step);
         }
      }

   }

   public final void drawMissiles(Graphics g) {
      for(int i = 0; i < 4; ++i) {
         if(this.hazards[i].isActive()) {
            // Draws against gfx.scrollPosX rather than this object's field.
            this.hazards[i].render(g, this.gfx.scrollPosX);
         }
      }

   }

   public final void initCoins() {
      this.coins = new Missile[8];

      for(int i = 0; i < 8; ++i) {
         this.coins[i] = new Missile();
      }

   }

   public final void spawnCoin(int x, int y, int kind) {
      // A coin is dropped without notice when all eight entries are busy.
      for(int i = 0; i < 8; ++i) {
         if(!this.coins[i].isActive()) {
            this.coins[i].spawn(x, y, kind);
            return;
         }
      }

   }

   public final void updateCoins(int step) {
      // Recomputed every call. The type-1 level-end wait in updateEvent reads it.
      this.coinsActive = false;

      for(int i = 0; i < 8; ++i) {
         if(this.coins[i].isActive()) {
            this.coinsActive = true;
            this.coins[i].update(step);
         }
      }

   }

   public final void drawCoins(Graphics g) {
      for(int i = 0; i < 8; ++i) {
         if(this.coins[i].isActive()) {
            this.coins[i].paint(g, this.gfx.scrollPosX);
         }
      }

   }

   public final int findSlotHit(int x, int y, int width, int height) {
      // Writes into the shared hitBox array, so its contents change on every call.
      int[] box = this.hitBox;
      int maxType;
      // Stage 1 tests only type 0 slots and stages 2 and 3 test types 0 and 1. Any other stage
      // returns the no-hit value at once.
      if(this.gfx.getStage() == 1) {
         maxType = 0;
      } else {
         if(this.gfx.getStage() != 2 && this.gfx.getStage() != 3) {
            return -858993460;
         }

         maxType = 1;
      }

      for(int slot = 0; slot < this.slotCount; ++slot) {
         int base = slot * 8;
         if(this.slotData[base + 7] != 0 && this.slotData[base + 0] != 0 && this.slotData[base + 5] != 0) {
            int type = this.slotData[base + 2];
            if(type <= maxType) {
               int boundsBase = type * 4;
               box[0] = FixedMath.fromInt(this.slotData[base + 3] + this.slotBounds[boundsBase + 0]);
               box[1] = FixedMath.fromInt(this.slotData[base + 4] + this.slotBounds[boundsBase + 1]);
               box[2] = FixedMath.fromInt(this.slotBounds[boundsBase + 2]);
               box[3] = FixedMath.fromInt(this.slotBounds[boundsBase + 3]);
               // A hit needs the probe's right edge x + width inside the slot's horizontal span,
               // and its vertical span covering the slot's top edge. The result is one unit above
               // that top, where the probe can rest.
               int front = x + width;
               if(front >= Rect.getX(box) && front <= Rect.getRight(box)) {
                  if(y <= Rect.getY(box) && y + height >= Rect.getY(box)) {
                     return Rect.getY(box) - 1;
                  }
               }
            }
         }
      }

      // -858993460 is the fixed no-hit value; callers compare against it.
      return -858993460;
   }

   public final int collideSlots(GameCharacter bullet, int step) {
      if(this.gfx.spriteSheets[29] == null) {
         return 0;
      }

      for(int slot = 0; slot < this.slotCount; ++slot) {
         int base = slot * 8;
         if(this.slotData[base + 7] != 0 && this.slotData[base + 0] != 0 && this.slotData[base + 5] != 0) {
            int[] box = this.hitBox;
            int boundsBase = this.slotData[base + 2] * 4;
            // The box is built from raw slot values, without the fromInt conversion that
            // findSlotHit applies.
            box[0] = this.slotData[base + 3] + this.slotBounds[boundsBase + 0];
            box[1] = this.slotData[base + 4] + this.slotBounds[boundsBase + 1];
            box[2] = this.slotBounds[boundsBase + 2];
            box[3] = this.slotBounds[boundsBase + 3];
            if(Rect.intersects(bullet.getBounds(), box)) {
               // Any hit costs the bullet action 3 and scores 100. Hit points drop only when they
               // are above 0, so a slot with 0 absorbs bullets without being destroyed.
               bullet.handleAction(true, 3, 0, 0, step);
               this.addBonusScore(100, bullet.getType());
               if(this.slotData[base + 6] > 0) {
                  this.slotData[base + 6] -= bullet.getDamage();
                  if(this.slotData[base + 6] <= 0) {
                     this.slotData[base + 0] = 0;
                     // Flags 9 ask emitSpread for 2 small and 2 large particles over the slot's
                     // size. Returns 1 on the first slot destroyed, otherwise 0.
                     this.emitSpread(9, this.slotData[base + 3], this.slotData[base + 4], this.slotBounds[boundsBase + 2], this.slotBounds[boundsBase + 3], 4);
                     return 1;
                  }
               }
            }
         }
      }

      return 0;
   }

   public final void initParticles() {
      this.particles = new Projectile[40];

      for(int i = 0; i < 40; ++i) {
         this.particles[i] = new Projectile();
      }

   }

   public final void updateParticles(int step) {
      for(int i = 0; i < 40; ++i) {
         if(this.particles[i].isActive()) {
            this.particles[i].advance(step);
         }
      }

   }

   public final void drawParticles(Graphics g) {
      for(int i = 0; i < 40; ++i) {
         // drawSprite is called on all 40 entries, active or not.
         this.particles[i].drawSprite(g);
      }

   }

   public final boolean fireCannon(int x, int y) {
      this.gfx.playSound(10);
      int width = ScreenMath.scaleFixed(102400);
      int speed = ScreenMath.scaleFixed(12288);
      int[] colors = new int[]{-2130718688, -2133798784, -2130730432};
      int sizeFrom = ScreenMath.scaleFixed(65536);
      int sizeTo = ScreenMath.scaleFixed(73728);
      // Keeps the cloud inside the view: its x stays between scrollPosX plus half its width and
      // 240 pixels past scrollPosX minus its full width.
      if(x < this.scrollPosX + width / 2) {
         x = this.scrollPosX + width / 2;
      }

      if(x > this.scrollPosX + FixedMath.fromInt(240) - width) {
         x = this.scrollPosX + FixedMath.fromInt(240) - width;
      }

      new ParticleSystem(ParticleSystem.MODE_CLOUD_EXPLOSION, 120, 120, x, y, colors, -2132364365, true, 20, speed, width, sizeFrom, sizeTo).setHold(0);
      return true;
   }

   public final void spawnExplosion(TileSet tiles, int key, int group, int x, int y) {
      int[] colors = new int[]{-13095896, -9603706, -11579585};
      this.spawnExplosionColored(tiles, key, group, x, y, colors);
   }

   public final void spawnExplosionColored(TileSet tiles, int key, int group, int x, int y, int[] colors) {
      // A negative key skips the explosion.
      if(key >= 0) {
         int speed = ScreenMath.scaleFixed(61440);
         int size = ScreenMath.scaleFixed(65536);
         int[][] points = readPathPoints(tiles, key, group);
         new ParticleSystem(ParticleSystem.MODE_TUMBLE_SPIN, x, y, colors, 20, speed, size, points);
      }

   }

   public final ParticleSystem createShockwave(boolean persistent, int x, int y) {
      int width = ScreenMath.scaleFixed(12288);
      int speed = ScreenMath.scaleFixed(8192);
      int[] colors = new int[]{-13619152, -12833732, -16777216};
      int sizeFrom = ScreenMath.scaleFixed(4096);
      int sizeTo = ScreenMath.scaleFixed(32768);
      ParticleSystem system = new ParticleSystem(ParticleSystem.MODE_DOUBLE_IMAGE, 0, 200, x, y, colors, 1614823488, false, 35, speed, width, sizeFrom, sizeTo);
      // A non-persistent shockwave gets a hold of 3000; a persistent one keeps the constructor's
      // default.
      if(!persistent) {
         system.setHold(3000);
      }

      return system;
   }

   public final ParticleSystem createBlast(int x, int y, int[] colors, int startSize, int endSize) {
      int width = ScreenMath.scaleFixed(12288);
      int speed = ScreenMath.scaleFixed(8192);
      // Sizes are given in units of 4096 before scaling, e.g. startSize 2 becomes
      // scaleFixed(8192).
      int sizeFrom = ScreenMath.scaleFixed(startSize * 4096);
      int sizeTo = ScreenMath.scaleFixed(endSize * 4096);
      ParticleSystem system = new ParticleSystem(ParticleSystem.MODE_ORBIT_SPARKLE, 70, 70, x, y, colors, 809517120, true, 20, speed, width, sizeFrom, sizeTo);
      system.setHold(0);
      return system;
   }

   public static int[][] readPathPoints(TileSet tiles, int key, int group) {
      // Allocates one four-int row per match. Each search begins one past the previous match,
      // starting at 1. If a search fails early, the remaining rows stay zero.
      int count = tiles.countMatches(key, group);
      int[][] points = new int[count][4];
      int position = 0;

      for(int i = 0; i < count && (position = tiles.searchFrom(points[i], key, group, position + 1)) >= 0; ++i) {
         ;
      }

      return points;
   }

   public final void spawnSparks(int x, int y, int smallCount, int largeCount) {
      // A 16-unit scatter around the point; the frame range of -16 makes later particles pick a
      // random frame.
      this.emitParticles(x, y, 16, 16, smallCount, largeCount, -16);
   }

   public final void emitParticles(int x, int y, int rangeX, int rangeY, int smallCount, int largeCount, int frameRange) {
      int maxFrame = 1;

      // Walks the pool once. Small particles (kind 1) come first, then large ones with a random
      // kind from 6 to 8. It stops when both counts are used up or the pool ends.
      for(int i = 0; i < 40; ++i) {
         int nextFrame;
         if(!this.particles[i].isActive()) {
            if(--smallCount >= 0) {
               this.particles[i].spawn(x + MathUtil.randomInRange(-rangeX, rangeX), y + MathUtil.randomInRange(-rangeY, rangeY), 1, MathUtil.randomInRange(0, maxFrame));
            } else {
               if(--largeCount < 0) {
                  break;
               }

               this.particles[i].spawn(x + MathUtil.randomInRange(-rangeX, rangeX), y + MathUtil.randomInRange(-rangeY, rangeY), MathUtil.randomInRange(6, 8), MathUtil.randomInRange(0, maxFrame));
            }

            // The frame chosen here applies to the next particle spawned, so the first one always
            // draws from 0 to 1. A positive frameRange is used as is, anything else gives a random
            // value between frameRange and its negation, and 0 becomes 1.
            nextFrame = frameRange;
            if(frameRange <= 0) {
               nextFrame = MathUtil.randomInRange(frameRange, -frameRange);
            }

            maxFrame = nextFrame;
            if(maxFrame == 0) {
               maxFrame = 1;
            }
         }
      }

   }

   // the low three bits of flags set the number of small particles, the next three bits the number of large ones
   public final void emitSpread(int flags, int x, int y, int width, int height, int frameRange) {
      // Within each group of bits the lowest set bit wins. Example: flags 9 give 2 small and 2
      // large, and flags 6 give 4 to 8 small because bit 2 is checked before bit 4. Particles
      // scatter by half the width and height around x, y.
      int rangeX = width / 2;
      int rangeY = height / 2;
      int smallCount = 0;
      int largeCount = 0;
      if((flags & 1) != 0) {
         smallCount = 2;
      } else if((flags & 2) != 0) {
         smallCount = MathUtil.randomInRange(4, 8);
      } else if((flags & 4) != 0) {
         smallCount = MathUtil.randomInRange(8, 10);
      }

      if((flags & 8) != 0) {
         largeCount = 2;
      } else if((flags & 16) != 0) {
         largeCount = MathUtil.randomInRange(2, 4);
      } else if((flags & 32) != 0) {
         largeCount = MathUtil.randomInRange(4, 6);
      }

      this.emitParticles(x, y, rangeX, rangeY, smallCount, largeCount, frameRange);
   }

   public final void spawnParticle(int x, int y, int kind) {
      // Takes the first free entry with frame 0; dropped when the pool is full.
      for(int i = 0; i < 40; ++i) {
         if(!this.particles[i].isActive()) {
            this.particles[i].spawn(x, y, kind, 0);
            return;
         }
      }

   }

   public final void spawnJitteredParticle(int x, int y) {
      for(int i = 0; i < 40; ++i) {
         if(!this.particles[i].isActive()) {
            // Offsets the position by up to 4 units on each axis and uses kind 0.
            int offsetX = MathUtil.randomInRange(-4, 4);
            int offsetY = MathUtil.randomInRange(-4, 4);
            this.particles[i].spawn(x + offsetX, y + offsetY, 0, 0);
            return;
         }
      }

   }

   public final void initEnemies() {
      this.liveCount = 0;
      this.reserveCount = 0;
      this.lastSpawnIndex = -1;
      // Fresh array of 20 null entries, so inactive enemies from the last stage are not carried
      // over.
      this.enemies = new Creature2[20];
      this.enemySlotCount = 0;
   }

   public final void updateEnemies(int step) {
      for(int i = 0; i < this.enemySlotCount; ++i) {
         if (this.enemies[i] != null) {
            if (this.enemies[i].isActive()) {
               this.enemies[i].tick(this.scrollPosX, step);
            }

            // A finished enemy is released and its entry cleared. enemySlotCount then shrinks past
            // any trailing empty or inactive entries, which also shortens this loop.
            if (!this.enemies[i].isActive()) {
               this.enemies[i].release();
               this.enemies[i] = null;

               for(int last = this.enemySlotCount - 1; last >= 0 && (this.enemies[last] == null
                     || !this.enemies[last].isActive()); --last) {
                  this.enemySlotCount = last;
               }
            }
         }
      }

   }

   public final void drawEnemies(Graphics g) {
      // Two passes set drawing order: flag 1 at indexes[24] draws first and flag 0 second. Any
      // other value passes both tests and is painted twice.
      for(int i = 0; i < this.enemySlotCount; ++i) {
         if (this.enemies[i] != null
               && this.enemies[i].isActive()
               && this.enemies[i].indexes[24] != 0) {
            this.enemies[i].paint(g, this.scrollPosX);
         }
      }

      for(int i = 0; i < this.enemySlotCount; ++i) {
         if (this.enemies[i] != null
               && this.enemies[i].isActive()
               && this.enemies[i].indexes[24] != 1) {
            this.enemies[i].paint(g, this.scrollPosX);
         }
      }

   }

   public final int spawnEnemy(int owner, int type, int kind, int param, int x, int y, int unused, short[] keyframes, int option) {
      // Reuses the first empty or inactive entry. If createState returns null, -1 is returned
      // without trying later entries. Success raises the slot count and liveCount.
      for(int i = 0; i < 20; ++i) {
         if(this.enemies[i] == null || !this.enemies[i].isActive()) {
            this.enemies[i] = MovingSprite.createState(owner, type, kind, param, x, y, keyframes, option);
            if(this.enemies[i] != null) {
               this.enemySlotCount = Math.max(this.enemySlotCount, i + 1);
               ++this.liveCount;
               return i;
            }

            return -1;
         }
      }

      return -1;
   }

   public final void updateSpawns() {
      for(int index = 0; index < this.spawnEventCount; ++index) {
         EffectTimer event = this.spawnEvents[index];
         // indexes[2] is the trigger scroll, indexes[5] the end scroll, [1] the spawn type, [3] y
         // and [10] a retry flag. reserveCount counts records of known types from their first
         // counted spawn until they finish.
         int state = event.indexes[0];
         if(state == 2) {
            continue;
         }

         if(state == 1) {
            // Past its end position the record is finished for good, and it is removed from
            // reserveCount if its type is known.
            if(this.scrollPosX >= event.indexes[5]) {
               event.indexes[0] = 2;
               if(!MovingSprite.isKnownType(event.indexes[1])) {
                  continue;
               }

               this.reserveCount--;
            } else {
               // While running, it spawns again only when its countdown is reached and the retry
               // flag is set. Types 21 and up do not respawn here.
               if(!event.countdownReached() || event.indexes[10] != 1) {
                  continue;
               }

               if(event.indexes[1] < 21) {
                  int kind = event.indexes[9];
                  int owner = -1;
                  // Kind 100 means kind 0 owned by this record, and it clears the retry flag.
                  if(kind == 100) {
                     event.indexes[10] = 0;
                     kind = 0;
                     owner = index;
                  }

                  if(PlayerState.isMoveCode(kind - 1)) {
                     ++this.totalHits;
                  }

                  this.countBadHit(event.indexes[1]);
                  this.spawnEnemy(owner, event.indexes[1], kind, event.indexes[4], this.scrollPosX, event.indexes[3], 1, event.getKeyframes(), event.indexes[11]);
               }

               // A tickFrame result of 2 removes a known-type record from reserveCount.
               if(event.tickFrame() != 2 || !MovingSprite.isKnownType(event.indexes[1])) {
                  continue;
               }

               this.reserveCount--;
            }
         } else {
            if(state != 0 || this.scrollPosX < event.indexes[2]) {
               continue;
            }

            boolean spawned = false;
            // Type 20 calls init with a position 240 pixels plus 31 units past the trigger, and
            // counts as spawned.
            if(event.indexes[1] == 20) {
               spawned = true;
               this.init(1, event.indexes[2] + FixedMath.fromInt(240) + ScreenMath.toFixedLong(31), event.indexes[3], true);
            } else if(event.indexes[1] >= 21) {
               if(PlayerState.isMoveCode(event.getKeyframes()[5] - 1)) {
                  ++this.totalHits;
               }

               int result = this.spawnMissile(event.indexes[2] + FixedMath.fromInt(240), event.indexes[3], event.indexes[1] - 21, event.getKeyframes()[5], event.getKeyframes()[1]);

               spawned = result >= 0;
               if(event.indexes[1] >= 22 && result >= 0) {
                  this.lastSpawnIndex = result;
               }
            } else {
               int kind = event.indexes[9];
               int owner = -1;
               if(kind == 100) {
                  event.indexes[10] = 0;
                  kind = 0;
                  owner = index;
               }

               if(PlayerState.isMoveCode(kind - 1)) {
                  ++this.totalHits;
               }

               // Records with 1275 at indexes[7] also wait for their countdown. A failed spawn in
               // either branch sets the retry flag so the running state tries again.
               if(event.indexes[7] == 1275) {
                  if(event.countdownReached()) {
                     this.countBadHit(event.indexes[1]);
                     int result = this.spawnEnemy(owner, event.indexes[1], kind, event.indexes[4], event.indexes[2], event.indexes[3], 1, event.getKeyframes(), event.indexes[11]);
                     spawned = result >= 0;
                     if(result < 0) {
                        event.indexes[10] = 1;
                     }
                  }
               } else {
                  this.countBadHit(event.indexes[1]);
                  int result = this.spawnEnemy(owner, event.indexes[1], kind, event.indexes[4], event.indexes[2], event.indexes[3], 1, event.getKeyframes(), event.indexes[11]);
                  spawned = result >= 0;
                  if(result < 0) {
                     event.indexes[10] = 1;
                  }
               }
            }

            int frame = event.tickFrame();
            // The record is counted in reserveCount only when something spawned and tickFrame
            // returned 1.
            if(!spawned || frame != 1) {
               continue;
            }

            this.reserveCount += 1;
         }
      }
   }
}
