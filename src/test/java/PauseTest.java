/*
 * Checks pausing through the Emulator helpers: key code -6 freezes play, pause-menu choices change
 * state, GameMidlet's pauseApp and startApp keep the same game and loop, and flushRecords stores
 * settings and scores for later loads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PauseTest {
   @Test
   public void pauseKeyStopsThePlayAndItsMenuResumesIt() throws Exception {
      Game game = Emulator.play(0, 1, 1);
      Emulator.press(game, -6);
      assertTrue(game.paused);
      int y = game.players[0].y;
      // Five steps while paused must leave y unchanged.
      Emulator.steps(game, 5);
      assertEquals(y, game.players[0].y);
      MenuTest.choose(game, 3);
      assertEquals(1, game.getState());
      // NUM5 from state 1 returns to state 4 still paused, so it takes choice 0 to clear the flag.
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(4, game.getState());
      assertTrue(game.paused);
      MenuTest.choose(game, 0);
      assertFalse(game.paused);
      Emulator.steps(game, 2);
      assertTrue(y != game.players[0].y);
   }

   @Test
   public void platformPauseAndStartLeadWhereGameMidletSaysAndKeepTheGame() throws Exception {
      GameMidlet midlet = Emulator.start();
      Game game = Emulator.play(0, 1, 2);
      game.score = 77;
      game.players[0].velocity[4] = 2;
      Emulator.press(game, -6);
      // NUM6 is still held at the platform pause, which is why held[6] must be false after
      // resuming.
      game.keyPressed(Canvas.KEY_NUM6);
      midlet.pauseApp();
      assertEquals(1, game.pauseState);
      assertEquals(game.progress, ResourceManager.accessRecordByte(true, -1, "progress"));
      midlet.startApp();
      Thread loop = game.loop;
      // The second startApp must neither build a new Game nor start another loop thread.
      midlet.startApp();
      assertSame(game, midlet.game);
      assertSame(loop, game.loop);
      assertTrue(loop.isAlive());
      assertEquals(4, game.getState());
      assertTrue(game.paused);
      assertFalse(game.held[6]);
      assertEquals(2, game.stage);
      assertEquals(77, game.score);
      assertEquals(2, game.players[0].velocity[4]);

      game = Emulator.stopped();
      game.paused = false;
      midlet.pauseApp();
      // paused was false before pauseApp and is forced true between the calls; startApp must bring
      // back false.
      game.paused = true;
      midlet.startApp();
      assertFalse(game.paused);

      game = Emulator.stopped();
      game.setState((byte) 5);
      midlet.pauseApp();
      assertEquals(6, game.getState());
      MenuTest.choose(game, 2);
      assertEquals(4, game.getState());
      assertEquals(2, game.stage);

      game.setState((byte) 7);
      game.players[0].velocity[4] = 0;
      midlet.pauseApp();
      assertEquals(7, game.getState());
   }

   @Test
   public void flushRecordsLeavesSettingsAndScoresForANewStart() throws Exception {
      Game game = Emulator.stopped();
      ResourceManager.language = 3;
      ResourceManager.settingEnabled = false;
      game.scoreboard.scores[0] = 999;
      game.flushRecords();
      // Resetting the statics before loadSettings makes the asserts prove the values came from the
      // flushed record.
      ResourceManager.language = 0;
      ResourceManager.settingEnabled = true;
      ResourceManager.loadSettings();
      assertEquals(3, ResourceManager.language);
      assertFalse(ResourceManager.settingEnabled);
      assertEquals(999, new HighScores().scores[0]);
   }
}
