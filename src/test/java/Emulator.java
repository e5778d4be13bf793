import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the suite once for all tests, headless in this JVM, and drives its game tick by tick. */
public class Emulator {
   static GameMidlet midlet;
   static boolean loopStarted;
   static byte startState;

   static synchronized GameMidlet start() throws Exception {
      if (midlet == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "src/main/jad/game.jad", "GameMidlet"});
         for (int i = 0; i < 400 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).game != null); i++)
            Thread.sleep(50);
         midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
         loopStarted = midlet.game.loop.isAlive();
         startState = midlet.game.getState();
      }
      return midlet;
   }

   /** The running game with its loop stopped, so that the test drives its ticks with step(). */
   static Game stopped() throws Exception {
      Game game = start().game;
      game.running = false;
      game.loop.join();
      return game;
   }

   static void steps(Game game, int count) {
      for (int i = 0; i < count; i++)
         game.step();
   }

   static void press(Game game, int keyCode) {
      game.keyPressed(keyCode);
      game.step();
      game.keyReleased(keyCode);
   }

   /** Play of the stage, past its intro. */
   static Game play(int mode, int world, int stage) throws Exception {
      Game game = stopped();
      game.newGame(mode, world, stage);
      press(game, Canvas.KEY_NUM5);
      return game;
   }

   /** Play on an empty grid. */
   static Game emptyPlay() throws Exception {
      Game game = play(0, 1, 1);
      game.grid = new Unit[9][9];
      return game;
   }

   static Unit place(Game game, int row, int column, int type) {
      game.grid[row][column] = new Unit(game, type < 9 ? game.blockSheet() : game.nullOwner, column * 16, row * 16, (byte) type);
      return game.grid[row][column];
   }

   /** Puts the ball under the tile cell, going up, so that the next tick hits it from below. */
   static void below(Game game, int row, int column) {
      game.players[0].setPosition(column * 16 + 1, row * 16 + 18);
      game.players[0].velocity[1] = -3;
   }

   /** The ball hits the tile from below, and the tile acts on it. */
   static void hit(Game game, int row, int column) {
      below(game, row, column);
      steps(game, 2);
   }

   /** Chooses the main menu's exit; returns what the display then shows. */
   static Displayable exit() throws Exception {
      Game game = stopped();
      game.setState((byte) 6);
      press(game, Canvas.KEY_NUM2);
      press(game, Canvas.KEY_NUM5);
      for (int i = 0; i < 40 && Display.getDisplay(midlet).getCurrent() == game; i++)
         Thread.sleep(50);
      return Display.getDisplay(midlet).getCurrent();
   }

   /** Gives the command of that type on the displayable to its listener, as the phone does. */
   static void command(Displayable displayable, int type) throws Exception {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      Vector all = (Vector) commands.invoke(displayable);
      for (int i = 0; i < all.size(); i++)
         if (((Command) all.elementAt(i)).getCommandType() == type)
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) all.elementAt(i), displayable);
   }

   /** Clears the stage's blocks, waits for the exit to open and drops the ball into it. */
   static void clearStage(Game game) {
      Unit exit = null;
      for (int row = 0; row < 9; row++)
         for (int column = 0; column < 9; column++) {
            Unit unit = game.grid[row][column];
            if (unit != null && unit.type == 31)
               exit = unit;
            else if (unit != null && (unit.type < 14 || unit.type == 56 || unit.type == 57))
               game.markTile(row, column);
         }
      steps(game, 15);
      game.players[0].setPosition(exit.x + 1, exit.y - 14);
      game.players[0].velocity[1] = 3;
      for (int i = 0; i < 60 && !game.spriteGone; i++)
         game.step();
      steps(game, 31);
   }
}
