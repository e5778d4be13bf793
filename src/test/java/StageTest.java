/*
 * Checks stage flow: clearing advances stage or world and saves progress, a mode's last stage goes
 * through an ending to the scores, the stage map refuses stages past progress, a high score takes
 * a name, insertScore keeps order and persists, and every shipped stage loads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StageTest {
   @Test
   public void clearedStageLeadsToTheNextAndItsProgressIsKept() throws Exception {
      Game game = Emulator.play(0, 1, 4);
      // Clearing stage 4 stores 4 in the progress record; after world 1's stage 5, play moves to
      // world 2 stage 1 and progress reads 5.
      Emulator.clearStage(game);
      assertEquals(5, game.getState());
      assertEquals(5, game.stage);
      assertEquals(4, ResourceManager.accessRecordByte(true, 0, "progress"));
      Emulator.press(game, Canvas.KEY_NUM5);
      Emulator.clearStage(game);
      assertEquals(2, game.world);
      assertEquals(1, game.stage);
      assertEquals(5, ResourceManager.accessRecordByte(true, 0, "progress"));
   }

   @Test
   public void lastStageOfAModeLeadsToTheEndingThenTheScores() throws Exception {
      Game game = Emulator.play(1, 5, 15);
      Emulator.clearStage(game);
      assertEquals(10, game.getState());
      Emulator.steps(game, 21);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(7, game.getState());
   }

   @Test
   public void stageMapRefusesAStageNotReached() throws Exception {
      Game game = Emulator.stopped();
      game.progress = 2;
      game.setState((byte) 6);
      // NUM5 opens the map at menuIndex 2 with progress 2; index 3 refuses NUM5, while index 2
      // starts stage 3, one above the index.
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(9, game.getState());
      assertEquals(2, game.menuIndex);
      Emulator.press(game, Canvas.KEY_NUM6);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(9, game.getState());
      Emulator.press(game, Canvas.KEY_NUM4);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(5, game.getState());
      assertEquals(3, game.stage);
   }

   @Test
   public void gameOverWithAHighScoreTakesANameThatTheTableKeeps() throws Exception {
      Game game = Emulator.play(0, 1, 1);
      game.score = 12345;
      game.players[0].velocity[4] = 1;
      game.players[0].setPosition(50, -10);
      // The loop stops on state 7; 21 more steps pass before NUM5 opens name entry.
      for (int i = 0; i < 60 && game.getState() != 7; i++)
         game.step();
      Emulator.steps(game, 21);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertTrue(game.naming);
      // NUM2, NUM6 and NUM8 yield the name BZAAA, and NUM5 ends entry in state 8.
      Emulator.press(game, Canvas.KEY_NUM2);
      Emulator.press(game, Canvas.KEY_NUM6);
      Emulator.press(game, Canvas.KEY_NUM8);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(8, game.getState());
      HighScores table = new HighScores();
      assertEquals("BZAAA", table.names[table.insertIndex]);
      assertEquals(12345, table.scores[table.insertIndex]);
   }

   @Test
   public void insertScoreKeepsTheOrderTiesBelowAndGrowsAShortList() {
      HighScores table = new HighScores();
      table.scores = new int[]{50, 40, 30, 20, 10};
      table.names = new String[]{"a", "b", "c", "d", "e"};
      // 35 enters at index 2 and drops 10 from the full list; a tie with 40 goes below the old 40
      // at index 2; 5 is below all five and gives insertIndex 6.
      table.insertScore(35, "x");
      assertArrayEquals(new int[]{50, 40, 35, 30, 20}, table.scores);
      assertEquals(2, table.insertIndex);
      table.insertScore(40, "t");
      assertEquals("t", table.names[2]);
      table.insertScore(5, "z");
      assertEquals(6, table.insertIndex);
      // A one-entry list grows to two, and a fresh HighScores loads the same table with
      // insertIndex 1.
      table.scores = new int[]{30};
      table.names = new String[]{"a"};
      table.insertScore(10, "s");
      assertArrayEquals(new int[]{30, 10}, table.scores);
      assertEquals(1, table.insertIndex);
      HighScores saved = new HighScores();
      assertArrayEquals(table.scores, saved.scores);
      assertArrayEquals(table.names, saved.names);
      assertEquals(1, saved.insertIndex);
   }

   @Test
   public void everyShippedStageLoadsWithAnExitBlocksAndAFreeStartCell() throws Exception {
      Game game = Emulator.stopped();
      // Rows hold mode, world and stage count.
      int[][] stages = {{0, 1, 5}, {0, 2, 5}, {0, 3, 5}, {0, 4, 5}, {1, 5, 15}};
      for (int i = 0; i < stages.length; i++)
         for (int stage = 1; stage <= stages[i][2]; stage++) {
            game.mode = (byte) stages[i][0];
            game.world = (byte) stages[i][1];
            game.stage = (byte) stage;
            assertTrue(game.loadStage());
            int exits = 0, blocks = 0;
            for (int row = 0; row < 9; row++)
               for (int column = 0; column < 9; column++)
                  if (game.grid[row][column] != null && game.grid[row][column].type == 31)
                     exits++;
                  else if (game.grid[row][column] != null && game.grid[row][column].type < 14)
                     blocks++;
            assertEquals(1, exits);
            assertTrue(blocks > 0);
            // Player pixels over 16 give the start cell, which must be empty.
            assertNull(game.grid[game.players[0].y / 16][game.players[0].x / 16]);
         }
      // Mode 1 world 5 remains from the last row, so stage 16 is past its fifteen and fails to
      // load.
      game.stage = 16;
      assertFalse(game.loadStage());
   }
}
