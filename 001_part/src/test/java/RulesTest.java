import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, in a level of the real level packs (city 0, building 1).
 */
public class RulesTest {

   Game g;
   Level level;

   @Before
   public void level() throws Exception {
      // Wiped before the new Game so no test depends on what an earlier test stored.
      Game.wipe();
      g = new Game();
      g.playNextBuilding();
      level = g.m.level;
   }

   Unit unit(int kind) {
      return new Unit(kind, 0, level.pickRandomMovePoint(), -1, -1, level);
   }

   /** A unit filled to capacity is finished, pays its reward and counts for the building of its kind only. */
   @Test
   public void fillFinishesPaysAndScores() {
      int energy = PlayerStats.getEnergy(false);
      Unit own = unit(0);
      Unit other = unit(1);
      level.units[62] = own;
      level.units[63] = other;
      // Column 2 is the kind's capacity, so a pending fill of that amount fills the unit in one
      // frame.
      own.setPending(0, null, GameTables.unitTable[0][2]);
      other.setPending(0, null, GameTables.unitTable[1][2]);
      g.frames(1);
      assertTrue(own.isFinished());
      assertEquals(4, own.getActivity());
      // The 100 frames let both units leave; only the kind-0 unit adds score, but both add their
      // column-5 reward to energy.
      g.frames(100);
      assertEquals(1, PlayerStats.getScore(false));
      assertEquals(energy + GameTables.unitTable[0][5] + GameTables.unitTable[1][5], PlayerStats.getEnergy(false));
   }

   /** A unit whose fill runs out leaves without pay. */
   @Test
   public void emptyUnitLeaves() {
      Unit u = unit(0);
      level.units[63] = u;
      // Draining by column 1 empties the unit, so it ends stuck and unfinished.
      u.setPending(0, null, -GameTables.unitTable[0][1]);
      g.frames(1);
      assertTrue(u.isStuck());
      assertFalse(u.isFinished());
   }

   /** A customer serves at its rate, half again for each stage of five visitors served to the full, up to stage 2. */
   @Test
   public void customerRateAndStages() {
      Customer c = level.customers[0];
      int rate = c.getRate();
      // With rate 10 the checks expect 15 after 5 visitors, 20 after 10, and still 20 after 15,
      // because the stage stops at 2.
      int[] served = {5, 5, 5};
      int[] stage = {1, 2, 2};
      for (int round = 0; round < 3; round++) {
         for (int i = 0; i < served[round]; i++) {
            Unit u = unit(0);
            c.attach(u, 0, 1);
            // Flag 1024 marks the visitor as served to the full before release.
            u.flags |= 1024;
            c.release(u);
         }
         assertEquals(stage[round], c.getStage());
         assertEquals(rate + rate * stage[round] / 2, c.getRate());
      }
      assertTrue(c.hasBonus());
   }

   /** Removing the selected last customer leaves a customer selected, and the direction keys go on from it. */
   @Test
   public void removingTheSelectedLastCustomer() {
      int last = level.customerCount - 1;
      level.selectCustomer(last);
      level.removeCustomer(last);
      // Key 52 is a direction key; the selection it moves from must still point at a live
      // customer.
      g.key(52);
      assertTrue(level.customers[level.selectedCustomer] != null);
   }

   /** The sine table is whole at 90 degrees and mirrored about it; a smooth curve downwards stays between its ends. */
   @Test
   public void sineAndSmoothCurve() {
      // Sine values are scaled so that 4096 is whole.
      assertEquals(4096, FixedMath2.sin(90));
      assertEquals(FixedMath2.sin(1), FixedMath2.sin(179));
      assertEquals(-FixedMath2.sin(1), FixedMath2.sin(359));
      for (int step = 0; step <= 10; step++) {
         int v = FixedMath2.smoothInterpolate(1000, 0, step, 0, 10, 0, 0);
         assertTrue(v >= 0 && v <= 1000);
      }
   }

   /** A player made from one sequence to loop keeps playing; a popup shows the icons it is given. */
   @Test
   public void loopingPlayerAndPopupIcons() throws Exception {
      Sprite s = new Sprite(-1, false);
      s.frameDurations[0] = 10;
      SpritePlayer p = new SpritePlayer(s, true);
      // Advancing 25, past the 10 of frame 0, must not finish a looping player.
      p.advanceTime(25);
      assertFalse(p.isFinished());
      MenuPanel.open(6, null, new String[] {"a"}, new SpritePlayer[] {p}, 0);
      // The fields are private, so they are read by reflection to check that the popup holds the
      // same player instance.
      java.lang.reflect.Field menu = MenuPanel.class.getDeclaredField("menu");
      java.lang.reflect.Field sprites = Menu.class.getDeclaredField("sprites");
      menu.setAccessible(true);
      sprites.setAccessible(true);
      assertTrue(((SpritePlayer[]) sprites.get(menu.get(null)))[0] == p);
   }

   /** Waves come while the level runs; at its end the spawner stops, every unit leaves and the result follows. */
   @Test
   public void wavesStopAtTheEnd() {
      g.frames(250);
      int units = 0;
      for (int i = 0; i < level.units.length; i++) {
         units += level.units[i] != null ? 1 : 0;
      }
      assertTrue(units > 0);
      // Moving play time to the limit ends the level on the next frame.
      level.playTime = level.timeLimit;
      g.frames(1);
      assertFalse(WaveSpawner.isEnabled());
      assertTrue(g.framesWhile(43, 60000) != 43);
      assertTrue(WaveSpawner.allUnitsDead(level.units));
   }

   /** Buildings are played in turn 1, 2, 3 at each level; city level 6 opens the next city, 9 closes the city. */
   @Test
   public void cityProgression() {
      Game map = new Game();
      // Buildings take turns 1, 2, 3, so six city levels play each building twice.
      int[] party = {1, 2, 3, 1, 2, 3};
      for (int cityLevel = 0; cityLevel < 6; cityLevel++) {
         assertEquals(cityLevel, CityScreen.getCityLevel(0));
         map.key(53);
         assertEquals(party[cityLevel], CityScreen.getBuilding());
         // Raising the building's level by one stands for a played building; after six rounds the
         // city level is 6 and city 1 opens.
         CityScreen.setBuildingSlot(0, party[cityLevel], CityScreen.getBuildingLevel(0, party[cityLevel]) + 1, true);
         assertFalse(CityScreen.isCityOwned(1));
         map.soft(5);
      }
      assertTrue(CityScreen.isCityOwned(1));
      for (int b = 1; b <= 3; b++) {
         // Three buildings at level 3 make city level 9, which closes the city.
         CityScreen.setBuildingSlot(0, b, 3, true);
      }
      map.key(53);
      assertEquals(41, map.m.screen);
      assertEquals(202, MenuPanel.menuType);
   }
}
