package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the game's screens, sprites and texts rest on, on the game's own classes (no frames run). */
public class RulesTest {
   /**
    * One GameScreen is shared and the tests change its fields, so each test sets the state it
    * reads.
    */
   static GameScreen game;

   @BeforeClass
   public static void game() throws Exception {
      Phone.init();
      new ShooterMidlet();
      game = (GameScreen) AppMidlet.getScreen();
      java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("runAction", int.class);
      load.setAccessible(true);
      load.invoke(game, 17); // the fonts, as the start-up's loading does
      load.invoke(game, 5); // the screen's sizes
   }

   /** A paged list's page-down stops where the last page begins. */
   @Test
   public void pageDownStopsAtTheLastPage() {
      game.reset();
      // With 10 lines at 4 a page, the last page starts at 10 - 4 = 6; five presses would go past
      // it without the stop.
      game.push(40, 10, 10, 0, true); // four lines a page, ten lines: the last page starts at 6
      game.pointerKeys = 0;
      for (int i = 0; i < 5; i++) {
         game.hitKeys = 65792;
         game.scrollByKeys();
      }
      game.hitKeys = 16416;
      game.scrollByKeys();
      game.hitKeys = 0;
      assertEquals(6, game.getFirstLine());
   }

   /** A filled rectangle keeps its colour whatever its low half is. */
   @Test
   public void rectangleColour() {
      short[] data = {0, 1, 0, 0, 0, 0, 0, -1, 15, 1, 253, (short) 0x8000, 0, 5, 5, 0, 0, 0, 0};
      Image img = Image.createImage(10, 10);
      new TiledLayer(data, null, new ImageSprite[0]).paint(img.getGraphics(), 0, -1, 0, 0, 0);
      int[] px = new int[1];
      img.getRGB(px, 0, 1, 1, 1, 1, 1);
      // The alpha byte is masked off, so only the RGB value is compared.
      assertEquals(0x008000, px[0] & 0xFFFFFF);
   }

   /** In one collision pass, an enemy bullet after a player bullet still moves by its own step. */
   @Test
   public void enemyBulletKeepsItsStep() {
      game.loadStageSprites(0, 29); // the bullet and effect sheets
      game.spriteSheets[21] = game.spriteSheets[24];
      game.initBullets();
      game.initMissiles();
      ((Hero) game).dead = true;
      for (int k = 0; k < 2; k++) {
         int[] d = game.projectiles[k].indexes;
         d[0] = 0;
         d[27] = 1;
         d[26] = 800;
         d[14] = 0;
         d[16] = 0;
         d[17] = 0;
         // Projectile 1 is processed after projectile 0 in the same pass.
         d[29] = k;
      }
      game.projectileCount = 2;
      game.checkCollisions(80, 40);
      // It starts at 0 with a step of 800, so it must end at exactly 800, not at a step taken from
      // the bullet before it.
      assertEquals(800, game.projectiles[1].indexes[14]);
   }

   /** Text that switches to a taller fallback font is drawn whole, as that font draws it. */
   @Test
   public void fallbackFontKeepsItsHeight() {
      BitmapFont.registerFont(new int[] {1001}, "/fontmetalwhite.font", "/fontmetalwhite.png");
      BitmapFont.registerFont(new int[] {1002}, "/fontmetalwhitebig.font", "/fontmetalwhitebig.png");
      BitmapFont small = new BitmapFont(1001);
      BitmapFont big = new BitmapFont(1002);
      small.setFallbackFonts(new BitmapFont[] {big});
      // "~1" switches to the first fallback. The g, j, p, Q and y descenders would be cut off if
      // the small font's height were used.
      assertArrayEquals(draw(big, "AgjpQy"), draw(small, "~1AgjpQy"));
   }

   private static int[] draw(BitmapFont f, String text) {
      Image img = Image.createImage(200, 30);
      Graphics g = img.getGraphics();
      // The whole image is filled first, so every pixel compared is set.
      g.fillRect(0, 0, 200, 30);
      f.drawChars(g, text.toCharArray(), 2, 2, Graphics.TOP | Graphics.LEFT);
      int[] px = new int[200 * 30];
      img.getRGB(px, 0, 200, 0, 0, 200, 30);
      return px;
   }

   /** A crop of more than 64 KB of rows is a PNG that reads back as the source's pixels. */
   @Test
   public void largeCropIsAValidPng() throws Exception {
      // The crop has 300 rows of 301 bytes (filter byte plus 300 pixels), 90300 in all, which is
      // more than 64 KB.
      byte[] png = PngWriter.cropPng(indexedPng(400, 300), 10, 0, 300, 300, 0, 0, 0);
      Image.createImage(png, 0, png.length);
      java.awt.image.Raster r = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png)).getRaster();
      for (int y = 0; y < 300; y++) {
         for (int x = 0; x < 300; x++) {
            // The source pattern shifted by the 10-pixel left edge of the crop.
            assertEquals(((x + 10) * 7 + y * 3) & 3, r.getSample(x, y, 0));
         }
      }
   }

   /** A palette PNG of w x h stored in 32 KB blocks, as the game's sprite sheets are. */
   static byte[] indexedPng(int w, int h) throws Exception {
      // Each row is a filter byte of 0 (none) followed by w palette indexes, so a row is w + 1
      // bytes.
      byte[] raw = new byte[(w + 1) * h];
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            raw[y * (w + 1) + 1 + x] = (byte) ((x * 7 + y * 3) & 3);
         }
      }
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      // A zlib header, followed by deflate stored blocks.
      z.write(0x78);
      z.write(0xDA);
      // For 400 x 300 that is 401 * 300 = 120300 bytes: three blocks of 32768 and one of 21996.
      for (int off = 0; off < raw.length; off += 32768) {
         int len = Math.min(32768, raw.length - off);
         // Only the last block has the final-block bit set.
         z.write(off + len >= raw.length ? 1 : 0);
         z.write(len);
         z.write(len >> 8);
         // Stored blocks carry LEN and then its ones' complement NLEN, both little-endian; write()
         // keeps only the low byte.
         z.write(~len);
         z.write(~len >> 8);
         z.write(raw, off, len);
      }
      Adler32 adler = new Adler32();
      adler.update(raw);
      // The zlib trailer is the Adler-32 of the uncompressed data, big-endian.
      new DataOutputStream(z).writeInt((int) adler.getValue());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(out);
      o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream h2 = new DataOutputStream(header);
      h2.writeInt(w);
      h2.writeInt(h);
      // Bit depth 8, colour type 3 (palette), then default compression and filter, no interlace.
      h2.write(new byte[] {8, 3, 0, 0, 0});
      chunk(o, "IHDR", header.toByteArray());
      // Four RGB entries, covering the indexes 0..3 that the pattern uses.
      chunk(o, "PLTE", new byte[] {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255});
      chunk(o, "IDAT", z.toByteArray());
      chunk(o, "IEND", new byte[0]);
      return out.toByteArray();
   }

   static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
      o.writeInt(data.length);
      o.writeBytes(type);
      o.write(data);
      CRC32 crc = new CRC32();
      // The CRC covers the chunk type and the data, not the length.
      crc.update(type.getBytes("ISO-8859-1"));
      crc.update(data);
      o.writeInt((int) crc.getValue());
   }

   /** A tagged name without its closing marker, or a tag at the text's end, gives the fallback. */
   @Test
   public void taggedNameWithoutClosingMarker() {
      assertEquals("x", ScreenMath.extractTagged("x", "ax?12"));
      assertEquals("x", ScreenMath.extractTagged("x", "ax"));
      // With both markers present, the tag is returned markers included.
      assertEquals("?12?", ScreenMath.extractTagged("x", "ax?12?b"));
   }

   /** A dropped charge (action 18) keeps its 32-tick fuse; a trail shot (action 21) draws its head over its trail. */
   @Test
   public void chargeFuseAndTrailShotHead() {
      game.loadStageSprites(0, 29); // the bullet and effect sheets
      game.spriteSheets[33] = TiledLayer.loadLevel("?235?", "/stage01boss.png");
      game.spriteSheets[0] = TiledLayer.loadLevel("?20?", "/soldier00mine.png,/soldier00shield.png,/soldier00normal.png,/soldier00rocket.png");
      GameCharacter charge = new GameCharacter();
      charge.spawnAt(18, FixedMath.fromInt(120), FixedMath.fromInt(100), 0, 0, 0, 0, 10);
      assertEquals(ScreenMath.ticksToMillis(32), charge.indexes[34]);
      GameCharacter shot = new GameCharacter();
      shot.spawnAt(21, FixedMath.fromInt(120), FixedMath.fromInt(100), 9047, 0, FixedMath.fromInt(60), FixedMath.fromInt(200), 10);
      int[][] trail = (int[][]) shot.getObject(3);
      for (int i = 0; i < trail.length; i++) {
         // With the trail off-screen, any pixel that is not white comes from the head.
         trail[i][0] = trail[i][1] = FixedMath.fromInt(-500); // the trail lies off the screen
      }
      Image img = Image.createImage(240, 320);
      Graphics g = img.getGraphics();
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 240, 320);
      shot.render(g);
      int[] px = new int[240 * 320];
      img.getRGB(px, 0, 240, 0, 0, 240, 320);
      int drawn = 0;
      for (int i = 0; i < px.length; i++) {
         drawn += (px[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
      }
      assertTrue(drawn > 0);
   }

   /** A rank-list row wraps at the width beside its rank badge, whatever box was measured last. */
   @Test
   public void rankRowWrapsBesideTheBadge() {
      game.loadMenuAssets(6);
      char[] text = "ONE TWO THREE FOUR FIVE SIX".toCharArray();
      Rect.clear(game.hitBox);
      // The first layout is measured with the hit box cleared; the second changes the box width
      // and must wrap the same.
      int lines = game.layoutText(text, null, 0, 10, -1, false).length;
      game.hitBox[2] = 120;
      assertEquals(lines, game.layoutText(text, null, 0, 10, -1, false).length);
   }

   /** A creature that runs into the hero on the ground hurts him only while it moves toward him. */
   @Test
   public void creatureHurtsOnlyMovingTowardTheHero() {
      Hero hero = game;
      hero.dead = false;
      hero.inAir = false;
      hero.recoveryTimer = 0;
      // Energy is large enough that a hit reduces it without ending the test on a death.
      hero.energy = 1000000;
      game.spriteSheets[13] = TiledLayer.loadLevel("?213?", "/motorbike.png");
      PatrolMonster m = new PatrolMonster(true);
      int[] box = {100, 100, 20, 20};
      hero.frameBuf = box;
      // The monster gets the same box as the hero, so they overlap and only the direction decides.
      System.arraycopy(box, 0, m.indexes, 82, 4);
      m.indexes[14] = hero.absX() + FixedMath.fromInt(10); // right of the hero
      m.indexes[28] = FixedMath.fromInt(1); // moving right, away from him
      m.checkHeroContact(false);
      assertEquals(1000000, hero.energy);
      m.indexes[28] = -FixedMath.fromInt(1);
      m.checkHeroContact(false);
      assertTrue(hero.energy < 1000000);
   }

   /** A nickname answer without a name keeps the stored one. */
   @Test
   public void emptyNicknameAnswerKeepsTheName() {
      game.onNickname(null);
      // The display text stays empty instead of being replaced by a null name.
      assertEquals(0, game.getDisplayText(false).length);
   }

   /** A type-2 script entry is passed over whole; the entry after it fires with its own type and value. */
   @Test
   public void scriptEntryOfType2IsPassedOverWhole() {
      // Two entries of five ints: type 2 at position 10, then type 0 at position 20.
      game.eventScript = new int[] {2, 10, 0, 0, 0, 0, 20, 5, 1, 7};
      game.eventCount = 2;
      game.eventIndex = 0;
      game.scrollPosX = ScreenMath.toFixedLong(10);
      game.tryTriggerEvent(0);
      // The index moves by a whole entry, 5, not by part of one.
      assertEquals(5, game.eventIndex);
      game.scrollPosX = ScreenMath.toFixedLong(20);
      game.tryTriggerEvent(0);
      assertEquals(0, game.eventType);
      assertEquals(7, game.eventParam);
   }

   /** A boss is hit where it stands, not at the origin; a weak-spot hit without a second box stays a weak-spot hit. */
   @Test
   public void bossHitBoxes() {
      ModeController m = game;
      m.frameSet = new AnimationPlayer(TiledLayer.loadLevel("?235?", "/stage01boss.png"), 0, true);
      m.scrollX = FixedMath.fromInt(200);
      m.scrollY = FixedMath.fromInt(150);
      m.spawnY = 0;
      m.locked = true;
      // The boss stands at 200,150, so a box at 225,100 hits and one near the origin misses.
      assertTrue(game.handleCollision(new int[] {225, 100, 10, 10}));
      assertFalse(game.handleCollision(new int[] {0, -30, 10, 10}));

      short[] d = new short[3 + 62 * 7 + 4 + 48 * 5]; // 62 parts; part 1 has its frame box and box 47 only
      d[1] = 62;
      d[2] = 2;
      // The slot data starts after the 3-short header and 62 entries of 7 shorts: 3 + 434 = 437.
      int slots = 3 + 62 * 7;
      int e = 3 + 7;
      d[e] = -40;
      d[e + 1] = -40;
      d[e + 2] = 80;
      d[e + 3] = 80;
      d[e + 5] = (short) slots;
      d[e + 6] = 1;
      d[slots] = 47;
      d[slots + 1] = -5;
      d[slots + 2] = -5;
      // Box 47 is 10 x 10 at -5,-5, centred on the part's position.
      d[slots + 4 + 47 * 5 + 3] = 10;
      d[slots + 4 + 47 * 5 + 4] = 10;
      game.loadStageSprites(0, 29); // the bullet and effect sheets
      game.initSlots(29);
      GameCharacter shot = new GameCharacter();
      shot.indexes[0] = 6;
      int[] b = shot.getBounds();
      b[0] = 98;
      b[1] = 98;
      b[2] = 4;
      b[3] = 4;
      // The shot's box, 98..102, is centred on the boss at 100,100, inside both the frame box and
      // box 47.
      shot.indexes[14] = shot.indexes[15] = FixedMath.fromInt(100);
      m.secondarySprite = new TileSet(d, new int[0], new ImageSprite[0]);
      m.scrollX = m.scrollY = FixedMath.fromInt(100);
      Monster3 boss = game;
      boss.heading = 0;
      assertTrue(boss.takeShot2(shot, 0));
      assertTrue(boss.flipped);
   }

   /** The sweeping boss moves toward the height of its sweep from above it too. */
   @Test
   public void sweepMovesTowardItsHeight() {
      TileSet sheet = TiledLayer.loadLevel("?238?", "/stage03boss0.png,/stage03bossred.png");
      ModeController m = game;
      m.secondarySprite = sheet;
      m.frameSets = new AnimationPlayer[] {new AnimationPlayer(sheet, 1, true), new AnimationPlayer(sheet, 5, true),
            new AnimationPlayer(sheet, 7, true)};
      m.bossState = 3;
      m.attackMode = 1;
      m.frameIndex = 0;
      m.triggered = false;
      game.scrollPosX = 0;
      m.scrollX = ScreenMath.toFixed(925696);
      // The boss starts at 10, above its sweep height, and the next update must move it down.
      m.scrollY = FixedMath.fromInt(10);
      game.updateMonster(16);
      assertTrue(m.scrollY > FixedMath.fromInt(10));
   }

   /** A best-results row of two lines moves the rows below it by nothing: each row has its own place. */
   @Test
   public void gridRowOfTwoLinesKeepsTheRowsBelow() {
      char[][] one = {"STAGE".toCharArray()};
      char[][] two = {"STAGE".toCharArray(), "ONE".toCharArray()};
      assertEquals(separators(new char[][][] {one, one, one, one}), separators(new char[][][] {two, one, one, one}));
   }

   private static String separators(char[][][] pages) {
      MenuModel model = new MenuModel();
      model.allocate(pages.length);
      for (int i = 0; i < pages.length; i++) {
         model.addPage(i, pages[i], 0);
      }
      Image img = Image.createImage(240, 320);
      game.paintGridItems(img.getGraphics(), model, 0, 320);
      int[] px = new int[320];
      // Separator rows are found by their colour in one pixel column just inside the padding; the
      // result is their y values as a string.
      img.getRGB(px, 0, 1, game.padding + 3, 0, 1, 320);
      String rows = "";
      for (int y = 0; y < 320; y++) {
         rows += (px[y] & 0xFFFFFF) == 0xB6BFF6 ? y + " " : "";
      }
      return rows;
   }
}
