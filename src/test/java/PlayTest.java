/*
 * Checks play through the Emulator: held keys move the ball a fixed distance per step, and hitting
 * cells of various type codes breaks, recolours, weakens or triggers tiles, ends a try, opens the
 * exit or starts a timed effect. emptyPlay gives a grid the tests fill with place, and hit sends
 * the ball into one cell.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class PlayTest {
   @Test
   public void suiteStartsAndHeldKeysSteerTheBall() throws Exception {
      GameMidlet midlet = Emulator.start();
      assertTrue(Emulator.loopStarted);
      assertSame(midlet.game, Display.getDisplay(midlet).getCurrent());
      Game game = Emulator.play(0, 1, 1);
      assertEquals(4, game.getState());
      int x = game.players[0].x;
      game.keyPressed(Canvas.KEY_NUM6);
      // Five steps with NUM6 held add 15 to x, three pixels per step.
      Emulator.steps(game, 5);
      game.keyReleased(Canvas.KEY_NUM6);
      assertEquals(x + 15, game.players[0].x);
      game.keyPressed(game.getKeyCode(Canvas.LEFT));
      // Two steps left take 6 off x + 15, giving x + 9, and after release two more steps leave x
      // alone.
      Emulator.steps(game, 2);
      game.keyReleased(game.getKeyCode(Canvas.LEFT));
      assertEquals(x + 9, game.players[0].x);
      Emulator.steps(game, 2);
      assertEquals(x + 9, game.players[0].x);
   }

   @Test
   public void blockBreaksOnlyForItsColourTheRainbowOrItsKey() throws Exception {
      Game game = Emulator.emptyPlay();
      Emulator.place(game, 2, 4, 1);
      game.players[0].variant = 1;
      // Variant 1 leaves the type 1 block; variant 0 breaks it for 20 points, and variant 5 breaks
      // the type 2 block below.
      Emulator.hit(game, 2, 4);
      assertNotNull(game.grid[2][4]);
      game.players[0].variant = 0;
      int score = game.score;
      Emulator.hit(game, 2, 4);
      assertNull(game.grid[2][4]);
      assertEquals(score + 20, game.score);

      Emulator.place(game, 2, 4, 2);
      game.players[0].variant = 5;
      Emulator.hit(game, 2, 4);
      assertNull(game.grid[2][4]);

      game.players[0].variant = 0;
      Emulator.place(game, 0, 0, 2);
      Emulator.place(game, 2, 4, 37);
      // With variant 0, hitting type 37 and taking one step clears the type 2 block at 0,0.
      Emulator.hit(game, 2, 4);
      game.step();
      assertNull(game.grid[0][0]);
   }

   @Test
   public void colourChangersChangeBallAndFaceFromTheirSide() throws Exception {
      Game game = Emulator.emptyPlay();
      Emulator.place(game, 2, 4, 21);
      Emulator.hit(game, 2, 4);
      assertEquals(1, game.players[0].variant);
      assertEquals(1, game.players[1].variant);
      // After type 21 set variant 1, type 17 leaves it at 1 and type 60 raises it to 2, but type
      // 60 leaves variant 5 as it is.
      Emulator.place(game, 2, 4, 17);
      Emulator.hit(game, 2, 4);
      assertEquals(1, game.players[0].variant);
      Emulator.place(game, 2, 4, 60);
      Emulator.hit(game, 2, 4);
      assertEquals(2, game.players[0].variant);
      game.players[0].variant = 5;
      Emulator.place(game, 2, 4, 60);
      Emulator.hit(game, 2, 4);
      assertEquals(5, game.players[0].variant);
   }

   @Test
   public void multiHitBlocksStepDownByHitStrength() throws Exception {
      Game game = Emulator.emptyPlay();
      Unit block = Emulator.place(game, 2, 4, 8);
      Emulator.hit(game, 2, 4);
      assertEquals(7, block.type);
      // One hit takes type 8 to 7, but with speed 3 the same hit takes 8 to 6.
      game.speed = 3;
      block.type = 8;
      Emulator.hit(game, 2, 4);
      assertEquals(6, block.type);
      Emulator.hit(game, 2, 4);
      assertTrue(game.grid[2][4] == null || block.type >= 33);
   }

   @Test
   public void spikesAndBombsCostATryUnlessShielded() throws Exception {
      Game game = Emulator.emptyPlay();
      Emulator.place(game, 2, 4, 35);
      Emulator.hit(game, 2, 4);
      Emulator.place(game, 2, 4, 30);
      Emulator.hit(game, 2, 4);
      assertEquals(0, game.players[0].state);
      // Right after type 35 a type 30 hit leaves state 0; 150 steps later it sets state 1 and the
      // out-of-bounds owner.
      Emulator.steps(game, 150);
      Emulator.hit(game, 2, 4);
      assertEquals(1, game.players[0].state);
      assertSame(game.outOfBoundsOwner, game.players[0].owner);

      game = Emulator.emptyPlay();
      Emulator.place(game, 2, 4, 29);
      Emulator.hit(game, 2, 4);
      Emulator.steps(game, 80);
      // The ball is moved to pixel 32,32, cell 2,2; within six steps the type 29 cell at 2,4
      // empties and state turns 1.
      game.players[0].setPosition(2 * 16, 2 * 16);
      Emulator.steps(game, 6);
      assertNull(game.grid[2][4]);
      assertEquals(1, game.players[0].state);
   }

   @Test
   public void lostTryRecoversAtStartCellAndLastOneEndsTheGame() throws Exception {
      Game game = Emulator.emptyPlay();
      game.players[0].setPosition(-10, 50);
      game.step();
      assertEquals(1, game.players[0].state);
      // The loop stops once state is back to 0, so recovery takes at most 60 steps and ends at x =
      // 48, column 3.
      for (int i = 0; i < 60 && game.players[0].state != 0; i++)
         game.step();
      assertEquals(0, game.players[0].state);
      assertEquals(2, game.players[0].velocity[4]);
      assertSame(game.defaultOwner, game.players[0].owner);
      assertEquals(3 * 16, game.players[0].x);

      // With velocity[4] at 1, leaving through the top reaches state 7 within 30 steps.
      game.players[0].velocity[4] = 1;
      game.players[0].setPosition(50, -10);
      Emulator.steps(game, 30);
      assertEquals(7, game.getState());
   }

   @Test
   public void exitOpensWhenNoBlockIsLeftAndTakesTheBallToTheNextStage() throws Exception {
      Game game = Emulator.emptyPlay();
      Unit exit = Emulator.place(game, 8, 0, 31);
      Emulator.place(game, 2, 4, 1);
      Emulator.steps(game, 3);
      assertEquals(0, exit.variant);
      Emulator.below(game, 2, 4);
      Emulator.steps(game, 20);
      assertEquals(2, exit.variant);
      // y = 114 is 14 pixels above the top of row 8 at 128, where the exit sits in column 0.
      game.players[0].setPosition(1, 8 * 16 - 14);
      game.players[0].velocity[1] = 3;
      Emulator.steps(game, 15);
      assertTrue(game.spriteGone);
      Emulator.steps(game, 31);
      assertEquals(5, game.getState());
      assertEquals(2, game.stage);
   }

   @Test
   public void coinTimeEndsWithCoinsTurnedBackIntoBlocks() throws Exception {
      Game game = Emulator.emptyPlay();
      Emulator.place(game, 0, 0, 3);
      Emulator.place(game, 0, 1, 4);
      Emulator.place(game, 2, 4, 32);
      Emulator.hit(game, 2, 4);
      assertTrue(game.grid[0][0].type == 56 || game.grid[0][0].type == 57);
      // The coins last 150 steps after the hit: 149 leave types 56 or 57 and the next restores 3
      // and 4.
      Emulator.steps(game, 149);
      assertTrue(game.grid[0][0].type == 56 || game.grid[0][0].type == 57);
      game.step();
      assertEquals(3, game.grid[0][0].type);
      assertEquals(4, game.grid[0][1].type);
      assertEquals(0, ResourceManager.TYPE_VALUES[32]);
   }

   @Test
   public void swapTileTurnsLeftIntoRightFor150Ticks() throws Exception {
      Game game = Emulator.emptyPlay();
      Emulator.place(game, 2, 4, 28);
      Emulator.hit(game, 2, 4);
      int x = game.players[0].x;
      // After type 28, two steps of NUM4 add 6 to x as NUM6 would; 150 steps later the same
      // presses bring x back.
      game.keyPressed(Canvas.KEY_NUM4);
      Emulator.steps(game, 2);
      game.keyReleased(Canvas.KEY_NUM4);
      assertEquals(x + 6, game.players[0].x);
      Emulator.steps(game, 150);
      game.keyPressed(Canvas.KEY_NUM4);
      Emulator.steps(game, 2);
      game.keyReleased(Canvas.KEY_NUM4);
      assertEquals(x, game.players[0].x);
   }

   @Test
   public void readPackageEntryFindsEntriesOfARealPackage() {
      byte[] stage = ResourceManager.readPackageEntry("/stages.pkg", "0_1_1");
      assertEquals(82, stage.length);
      // The 82-byte entry ends in 31, the exit type these tests use; an unknown name or a
      // non-package file gives null.
      assertEquals(31, stage[81]);
      assertNull(ResourceManager.readPackageEntry("/stages.pkg", "0_9_9"));
      assertNull(ResourceManager.readPackageEntry("/en.lng", "0_1_1"));
   }
}
