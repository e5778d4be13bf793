/*
 * Drives the game with simulated key presses through the shared emulator, one step per press. The
 * tests check the menu screens, the saved language, the sound setting with its music, and the
 * record helpers. All tests share one game and one set of settings, so each test first sets the
 * state it starts from.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

public class MenuTest {
   static void choose(Game game, int entry) {
      // setState zeroes the cursor, so pressing down entry times and then fire chooses that entry.
      for (int i = 0; i < entry; i++)
         Emulator.press(game, Canvas.KEY_NUM8);
      Emulator.press(game, Canvas.KEY_NUM5);
   }

   @Test
   public void titleLeadsToTheMenuAndEachEntryToItsScreen() throws Exception {
      Game game = Emulator.stopped();
      assertEquals(0, Emulator.startState);
      game.setState((byte) 0);
      // Any key leaves the title for the main menu.
      Emulator.press(game, Canvas.KEY_NUM1);
      assertEquals(6, game.getState());
      // Up from entry 0 wraps to the last entry, 7, which shows the menu has eight entries; down
      // then wraps back to 0.
      Emulator.press(game, Canvas.KEY_NUM2);
      assertEquals(7, game.menuIndex);
      Emulator.press(game, Canvas.KEY_NUM8);

      // Continue with no kept game leaves the menu showing.
      choose(game, 2);
      assertEquals(6, game.getState());
      // Up twice brings the cursor from 2 back to 0.
      Emulator.press(game, Canvas.KEY_NUM2);
      Emulator.press(game, Canvas.KEY_NUM2);
      choose(game, 0);
      assertEquals(9, game.getState());
      // Code -6 is a soft key, which leaves the stage map.
      Emulator.press(game, -6);
      choose(game, 1);
      assertEquals(5, game.getState());
      assertEquals(1, game.mode);
      Emulator.press(game, Canvas.KEY_NUM5);
      assertEquals(4, game.getState());
      // The soft key pauses; the pause menu's third entry returns to the main menu, and continue
      // then resumes the mode 1 game unpaused.
      Emulator.press(game, -7);
      choose(game, 2);
      assertEquals(6, game.getState());
      choose(game, 2);
      assertEquals(4, game.getState());
      assertFalse(game.paused);
      assertEquals(5, game.world);

      Emulator.press(game, -7);
      choose(game, 2);
      int[] screens = {3, 8, 1, 2};
      // Entries 3 to 6 open settings, high scores, help and about, and a soft key returns from
      // each.
      for (int i = 0; i < screens.length; i++) {
         choose(game, 3 + i);
         assertEquals(screens[i], game.getState());
         Emulator.press(game, -6);
         assertEquals(6, game.getState());
      }
   }

   @Test
   public void languageIsSavedAndTheTextsFollowIt() throws Exception {
      Game game = Emulator.stopped();
      game.setState((byte) 3);
      ResourceManager.language = 0;
      // Down moves to the language row and right steps the language on by one; the second right
      // makes it 2, which loadSettings must read back.
      Emulator.press(game, Canvas.KEY_NUM8);
      Emulator.press(game, Canvas.KEY_NUM6);
      assertEquals("New game", ResourceManager.getText(0));
      Emulator.press(game, Canvas.KEY_NUM6);
      assertArrayEquals(new String[]{"Nouvelle partie", "Quitter"}, ResourceManager.getTexts(new byte[]{0, 6}));
      ResourceManager.language = 0;
      ResourceManager.loadSettings();
      assertEquals(2, ResourceManager.language);
      // Left twice steps back from language 2 to 0.
      Emulator.press(game, Canvas.KEY_NUM4);
      Emulator.press(game, Canvas.KEY_NUM4);
      assertEquals("新游戏", game.texts(ResourceManager.IDS_FROM_0)[0]);
   }

   @Test
   public void musicPlaysWithSoundOnAndStopsWithItOff() throws Exception {
      Game game = Emulator.stopped();
      game.setState((byte) 3);
      // Turns the sound off first, so the next fire turns it on.
      if (ResourceManager.settingEnabled)
         Emulator.press(game, Canvas.KEY_NUM5);
      Player menuTrack = game.soundPlayer.players[0];
      assertFalse(Game.musicPlaying);
      Emulator.press(game, Canvas.KEY_NUM5);
      // The test waits up to 2 s for the player to report STARTED.
      for (int i = 0; i < 40 && menuTrack.getState() != Player.STARTED; i++)
         Thread.sleep(50);
      assertEquals(Player.STARTED, menuTrack.getState());
      assertTrue(Game.musicPlaying);

      // Turning the sound off stops the track at once, is saved, and keeps music from starting on
      // later steps.
      Emulator.press(game, Canvas.KEY_NUM5);
      assertFalse(Game.musicPlaying);
      assertFalse(menuTrack.getState() == Player.STARTED);
      ResourceManager.settingEnabled = true;
      ResourceManager.loadSettings();
      assertFalse(ResourceManager.settingEnabled);
      Emulator.steps(game, 3);
      assertFalse(Game.musicPlaying);

      // With a missing file, play, setVolume and stop must all return without an exception.
      MusicPlayer missing = new MusicPlayer(new String[]{"/missing.mid"});
      missing.play(0, 50);
      missing.setVolume(50);
      missing.stop();
   }

   @Test
   public void accessRecordReplacesAndReadsRecordOne() {
      // An empty record reads as null and the byte helper returns its given default, 7; a write
      // returns null and replaces record one, as the later reads show.
      assertNull(ResourceManager.accessRecord(true, null, "test"));
      assertEquals(7, ResourceManager.accessRecordByte(true, 7, "test"));
      assertNull(ResourceManager.accessRecord(false, new byte[]{1, 2}, "test"));
      assertArrayEquals(new byte[]{1, 2}, ResourceManager.accessRecord(true, null, "test"));
      ResourceManager.accessRecordByte(false, 3, "test");
      assertArrayEquals(new byte[]{3}, ResourceManager.accessRecord(true, null, "test"));
   }
}
