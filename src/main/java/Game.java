/*
 * Runs a MIDP game canvas on its own thread at a fixed 50 ms tick. Key callbacks only record held
 * keys and the last pressed key; each step hands that key to pressed, advances play or the stage
 * intro, picks the music and redraws. The state byte selects both how pressed reacts and what draw
 * paints, and setState resets the per-screen timer and cursor. Play keeps a 9 by 9 grid of tiles,
 * a ball, a face sprite and 16 effect slots, which loadStage fills from the stages package and
 * nextStage advances while saving the furthest stage reached. init must run before the loop, since
 * it builds every sheet that drawing uses and starts the thread.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Runs the game: the loop thread, the screens and play. States: 0 title, 1 help, 2 about,
 * 3 settings, 4 play, 5 stage intro, 6 main menu, 7 game over, 8 high scores, 9 stage map,
 * 10 ending.
 */
public class Game extends GameCanvas implements Runnable {
   /**
    * Kept so that the main menu's exit entry can call destroyApp on it.
    */
   public GameMidlet midlet;
   /**
    * The loop thread; init starts a new one only when none is alive.
    */
   public Thread loop = null;
   /**
    * run checks it once per tick, so clearing it ends the loop after the current tick's sleep.
    */
   public boolean running = false;
   /**
    * Set by hideNotify and cleared by showNotify; while it is set, run keeps its timing but skips
    * step, so nothing moves or draws.
    */
   public boolean hidden = false;

   /** Frame counter; type 32 resets it for its coin time. */
   public static int tick = 0;
   /** Where the play area's top left corner is on the screen. */
   public static int offX = 16;
   /**
    * draw recomputes both offsets every frame from the screen size, centring the 144 pixel wide
    * area (9 cells of 16) and pinning it to the bottom: on a 240 by 320 screen offX is 48 and offY
    * is 176.
    */
   public static int offY = 32;
   /** Whether the keys that now mean left and right are held, read once a tick. */
   public static boolean leftKey, leftKeyAlt, rightKey, rightKeyAlt;
   /** True while a track plays; MusicPlayer.stop clears it. */
   public static boolean musicPlaying = false;

   /** The key indexes that mean left (4, 10) and right (6, 12); type 28 swaps them. */
   public byte flashOne = 4, flashTwo = 10, flashThree = 6, flashFour = 12;
   /** Held keys by index: 0-9 the number keys, 10 left, 11 up, 12 right, 13 down, 14 fire, 15 soft keys. */
   public boolean[] held = new boolean[16];
   /** The last key pressed, handled by the loop on its next tick (-1 for none). */
   public int pendingKey = -1;

   /**
    * Private so that every change goes through setState, which also resets the timer and the
    * cursor.
    */
   private byte state = 0;
   /**
    * Ticks since the last setState; the stage intro leaves on its own after 40 ticks (about 2 s at
    * 50 ms a tick), and the game over and ending screens ignore keys for their first 20.
    */
   public int screenTimer = 0;
   /**
    * The cursor of whichever list is shown: main menu entries, pause entries, settings rows, or
    * the 0 to 19 slot on the stage map.
    */
   public int menuIndex = 0;
   public boolean paused = false;
   /**
    * When init resumes a game that was in play, it sets paused from this.
    */
   public byte pauseState = 0;
   /** A game left for the menu, which the main menu's continue entry takes up. */
   public boolean gameKept = false;
   /** The state help returns to. */
   public byte backState = 6;
   /**
    * While set, the game over screen edits name instead of waiting for a key to leave.
    */
   public boolean naming = false;
   /**
    * Five letters from A to Z; up and down cycle the letter at nameIndex, wrapping at both ends.
    */
   public char[] name = "AAAAA".toCharArray();
   public int nameIndex = 0;

   /**
    * Indexed grid[row][column]; each tile sits at column*16, row*16 within the play area, and a
    * null cell is empty.
    */
   public Unit[][] grid = new Unit[9][9];
   /**
    * players[0] is the ball, whose velocity[4] holds the lives; players[1] is the face drawn in
    * the HUD.
    */
   public Sprite[] players = new Sprite[2];
   /**
    * Effect slots; play frees a slot once its unit's animation has finished.
    */
   public Unit[] units = new Unit[16];
   /**
    * Set by play when no block or coin is left and TYPE_VALUES[31] is 0; loadStage clears it.
    */
   public boolean resetRequested = false;
   /**
    * Once set, play counts goneTimer up and calls nextStage on the 31st tick, since the test is
    * ++goneTimer > 30.
    */
   public boolean spriteGone = false;
   public int goneTimer = 0;
   /**
    * In mode 0 the stages run 1 to 5 in each world and are chosen from the stage map; the main
    * menu starts mode 1 at world 5, stage 1. loadStage resets speed to 1.
    */
   public byte mode = 0, world = 1, stage = 1, currentVariant = 0, speed = 1;
   public int score = 0;
   /** The furthest stage of mode 0 reached, 0 to 19. */
   public int progress = 0;

   /**
    * Frame sheets built once by init: 13 by 13 frames for the ball sheets, 24 by 24 for the exit,
    * face and effects, 16 by 16 for tiles.
    */
   public Level defaultOwner, outOfBoundsOwner, exitOwner, nullOwner, currentLevel, hud;
   /**
    * One 16 px block sheet for each stage 1 to 5 of mode 0, chosen through blockSheet.
    */
   public Level[] ownerTable;
   /**
    * Refilled on every settings frame, so the language names follow the current language.
    */
   public String[] languageText = new String[6];
   /**
    * The entries of the last list drawn.
    */
   public String[] menuPage;
   public Font fontCache;
   public Image[] imageCache;
   public Image menuImage, titleImage, pauseImage, hudImage, bgImage, spriteSheet, tileSheet, levelSheet, introSheet, endSheet, effectSheet, menuSheet, dialogSheet, creditsSheet, helpSheet;
   public MusicPlayer soundPlayer;
   public Player[] soundCache;
   public HighScores scoreboard;

   public Game(GameMidlet midlet) {
      // false keeps key events flowing to keyPressed and keyReleased, which all input handling
      // depends on.
      super(false);
      this.midlet = midlet;
   }

   /** Loads everything on the first call; a later call brings the game back as pauseApp left it. */
   public void init() {
      // ResourceManager.ready is static, so the loading happens once and every later init only
      // resumes.
      if (!ResourceManager.ready) {
         // Switched to full screen before anything is drawn, so getWidth and getHeight give the
         // whole display that draw lays out.
         setFullScreenMode(true);
         ResourceManager.loadSettings();
         fontCache = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         spriteSheet = ResourceManager.loadImage("ball", "sprites");
         defaultOwner = new Level(spriteSheet, 13, 13);
         outOfBoundsOwner = new Level(ResourceManager.loadImage("lose", "sprites"), 13, 13);
         exitOwner = new Level(ResourceManager.loadImage("exit", "sprites"), 24, 24);
         hud = new Level(ResourceManager.loadImage("face", "sprites"), 24, 24);
         effectSheet = ResourceManager.loadImage("fx", "sprites");
         currentLevel = new Level(effectSheet, 24, 24);
         tileSheet = ResourceManager.loadImage("bonus", "tiles");
         nullOwner = new Level(tileSheet, 16, 16);
         imageCache = new Image[5];
         ownerTable = new Level[5];
         // Loads b0 to b4, one block sheet per stage of mode 0.
         for (int i = 0; i < 5; i++) {
            imageCache[i] = ResourceManager.loadImage("b" + i, "tiles");
            ownerTable[i] = new Level(imageCache[i], 16, 16);
         }
         titleImage = ResourceManager.loadImage("title", "ui");
         menuImage = ResourceManager.loadImage("menu", "ui");
         menuSheet = ResourceManager.loadImage("cursor", "ui");
         pauseImage = ResourceManager.loadImage("pause", "ui");
         hudImage = ResourceManager.loadImage("hud", "ui");
         bgImage = ResourceManager.loadImage("bg", "ui");
         levelSheet = ResourceManager.loadImage("map", "ui");
         introSheet = ResourceManager.loadImage("intro", "ui");
         endSheet = ResourceManager.loadImage("end", "ui");
         dialogSheet = ResourceManager.loadImage("dialog", "ui");
         creditsSheet = ResourceManager.loadImage("credits", "ui");
         helpSheet = ResourceManager.loadImage("help", "ui");
         scoreboard = new HighScores();
         soundPlayer = new MusicPlayer(ResourceManager.MUSIC_FILES);
         // The sound setting maps to volume 99 when on and 0 when off; toggleSound keeps the same
         // rule.
         soundPlayer.setVolume(ResourceManager.settingEnabled ? 99 : 0);
         soundCache = soundPlayer.players;
         // With the read flag true, this returns the stored byte, or the given 0 when the record
         // is empty.
         progress = ResourceManager.accessRecordByte(true, 0, "progress");
         ResourceManager.ready = true;
         setState((byte) 0);
      } else if (state == 4) {
         // When play resumes, a pauseState of 1 brings the game back paused.
         paused = pauseState == 1;
      }
      // A fresh key array and no pending key, so a key that was held or pressed before the pause
      // cannot act after it.
      held = new boolean[16];
      pendingKey = -1;
      // Starts a loop only when none is alive, so a repeated init never runs two loops at once.
      if (loop == null || !loop.isAlive()) {
         running = true;
         loop = new Thread(this);
         loop.start();
      }
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         if (!hidden)
            step();
         // Sleeps for the rest of the 50 ms tick, but always at least 5 ms: a step of 48 ms leaves
         // 2 and sleeps 5, and one of 60 ms also sleeps 5, so slow ticks run late rather than back
         // to back.
         long wait = 50 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException e) {
         }
      }
   }

   /** One tick: the pending key, the state's work, the music and the frame. */
   public void step() {
      // The key is taken and cleared before it is handled, so each press acts once; of two presses
      // within one tick only the later is handled.
      int key = pendingKey;
      pendingKey = -1;
      screenTimer++;
      if (key >= 0)
         pressed(key);
      // The exit has released the game's resources: nothing is left to run or draw.
      if (helpSheet == null)
         return;
      // Play advances only in state 4 and only unpaused; the intro, state 5, turns into play by
      // itself after 40 ticks, or earlier when fire is pressed.
      if (state == 4 && !paused)
         play();
      else if (state == 5 && screenTimer > 40)
         setState((byte) 4);
      music();
      // Draws into the canvas's off-screen buffer, which flushGraphics then shows.
      draw(getGraphics());
      flushGraphics();
   }

   public byte getState() {
      return state;
   }

   public void setState(byte state) {
      this.state = state;
      screenTimer = 0;
      menuIndex = 0;
      // Game over drops the kept game, so after it the main menu's continue entry does nothing.
      if (state == 7)
         gameKept = false;
   }

   public boolean checkLeft(boolean key, boolean keyAlt) {
      // True when either of the two keys is held.
      return key || keyAlt;
   }

   public boolean checkRight(boolean key, boolean keyAlt) {
      // Same rule as checkLeft: true when either key is held.
      return checkLeft(key, keyAlt);
   }

   /** Bomb fuses stand still while the ball is out of play. */
   public boolean isAnimating() {
      return players[0].state != 0;
   }

   public void markTile(int row, int column) {
      // An emptied cell no longer counts as a block, and it is no longer reset or drawn.
      grid[row][column] = null;
   }

   /** The sheet of the blocks of this stage. */
   public Level blockSheet() {
      // In mode 0, stages 1 to 5 pick sheets 0 to 4, so stage 3 gives ownerTable[2]; every other
      // mode uses sheet 2.
      return mode == 0 ? ownerTable[stage - 1] : ownerTable[2];
   }

   /** A tick of play. */
   public void play() {
      // Counts ticks of play since the stage loaded; at 50 ms a tick, the coin time's limit of 150
      // is about 7.5 s.
      tick++;
      Sprite ball = players[0];
      // Read through the flash fields, so swapping those indexes reverses left and right without
      // changing the key table.
      leftKey = held[flashOne];
      leftKeyAlt = held[flashTwo];
      rightKey = held[flashThree];
      rightKeyAlt = held[flashFour];
      // The bounce gets faster with the speed, and so does the hit strength that types 7 and 8 read.
      ball.velocity[1] = (byte) (ball.velocity[1] < 0 ? -(speed + 2) : speed + 2);
      ball.velocity[3] = (byte) ((speed + 1) / 2);
      // Blocks are the types below 14 and the coins 56 and 57; this count decides whether the
      // stage is cleared.
      int blocks = 0;
      for (int row = 0; row < 9; row++)
         for (int column = 0; column < 9; column++) {
            // Each tile acts first, so a tile can empty its own cell before the checks below look
            // at it.
            if (grid[row][column] != null)
               grid[row][column].reset();
            // A gate opened to type 0 (an effect's type) leaves its cell empty.
            if (grid[row][column] != null && grid[row][column].type == 0)
               markTile(row, column);
            if (grid[row][column] != null && (grid[row][column].type < 14 || grid[row][column].type == 56 || grid[row][column].type == 57))
               blocks++;
         }
      // The tiles act on the hits of the last tick before the ball moves, so the ball takes up the
      // sheet a tile gives it (outOfBoundsOwner, exitOwner) before it is drawn.
      ball.reset();
      // The ball goes first, then the face, then the effects, which therefore see this tick's
      // ball.
      players[1].reset();
      for (int i = 0; i < units.length; i++)
         if (units[i] != null) {
            units[i].reset();
            // An effect whose animation has finished is removed, which frees its slot for the next
            // effect.
            if (units[i].animation != null && units[i].isAnimationFinished(units[i].animation))
               units[i] = null;
         }
      // The coin time of type 32 is over: the coins still there turn back into their blocks.
      if (ResourceManager.TYPE_VALUES[32] == 1 && tick >= 150) {
         // Coin time ends at tick 150: each remaining coin takes back the type saved for its cell
         // and the stage's block sheet.
         ResourceManager.TYPE_VALUES[32] = 0;
         for (int row = 0; row < 9; row++)
            for (int column = 0; column < 9; column++)
               if (grid[row][column] != null && (grid[row][column].type == 56 || grid[row][column].type == 57)) {
                  grid[row][column].type = ResourceManager.savedTypes[row][column];
                  grid[row][column].owner = blockSheet();
               }
      }
      if (blocks == 0 && ResourceManager.TYPE_VALUES[31] == 0)
         resetRequested = true;
      // Once the ball is gone, 31 more ticks (about 1.5 s) pass before the next stage loads.
      if (spriteGone && ++goneTimer > 30)
         nextStage();
   }

   /** Starts a game in the given mode at the given stage. */
   public void newGame(int mode, int world, int stage) {
      this.mode = (byte) mode;
      this.world = (byte) world;
      this.stage = (byte) stage;
      score = 0;
      // There is no ball yet, so loadStage starts the lives at 3 instead of carrying them over.
      players[0] = null;
      // When the stage is missing, only mode, world, stage and score change, and the screen stays
      // as it was.
      if (loadStage()) {
         gameKept = true;
         paused = false;
         setState((byte) 5);
      }
   }

   /** Loads the map of mode, world and stage from stages.pkg: its ball colour, then 81 tile types by row. */
   public boolean loadStage() {
      // The entry name joins mode, world and stage with underscores, so mode 0, world 2, stage 3
      // reads 0_2_3. A missing entry gives null and false, which nextStage takes as the end of the
      // game.
      byte[] data = ResourceManager.readPackageEntry("/stages.pkg", mode + "_" + world + "_" + stage);
      if (data == null)
         return false;
      // Lives carry over from the previous ball; a new game has no ball and starts with 3.
      byte lives = players[0] == null ? 3 : players[0].velocity[4];
      grid = new Unit[9][9];
      units = new Unit[16];
      // Clears TYPE_VALUES 27 to 40, so values set during the last stage, among them the coin time
      // at 32, start from 0.
      for (int i = 27; i < 41; i++)
         ResourceManager.TYPE_VALUES[i] = 0;
      // Back to left on 4 and 10 and right on 6 and 12, undoing any swap.
      flashOne = 4;
      flashTwo = 10;
      flashThree = 6;
      flashFour = 12;
      Sprite.flags = new byte[]{0, 0, 0, 0, 0, 1};
      resetRequested = false;
      spriteGone = false;
      goneTimer = 0;
      // tick restarts, so the coin time limit counts from this stage.
      tick = 0;
      speed = 1;
      // The first byte is the stage's ball colour, which both sprites take as their variant.
      currentVariant = data[0];
      // Bytes 1 to 81 fill the grid row by row: byte i + 1 goes to row i / 9, column i % 9, so i =
      // 10 is row 1, column 1 at 16, 16. A 0 leaves the cell empty.
      for (int i = 0; i < 81; i++)
         if (data[i + 1] != 0)
            grid[i / 9][i % 9] = new Unit(this, data[i + 1] < 9 || data[i + 1] == 14 ? blockSheet() : nullOwner, i % 9 * 16, i / 9 * 16, data[i + 1]);
      // The start cell is read as column, then row, and scaled by 16 to pixels.
      byte[] start = ResourceManager.LAYOUTS[mode][world][stage];
      players[0] = new Sprite(this, defaultOwner, start[0] * 16, start[1] * 16, Widget.KIND_DEFAULT);
      // Index 1 is the vertical speed, which play then rescales; index 3 is the hit strength and
      // index 4 the lives.
      players[0].velocity = new byte[]{3, 3, 0, 1, lives};
      players[0].variant = currentVariant;
      // drawPlay overwrites the face's position every frame.
      players[1] = new Sprite(this, hud, 0, 0, Widget.KIND_ALTERNATE);
      players[1].variant = currentVariant;
      return true;
   }

   /** The ball went through the exit: the next stage, the next world, or the ending. */
   public void nextStage() {
      // progress becomes the 0-based map slot after the stage just finished: finishing world 2,
      // stage 3 gives (2 - 1) * 5 + 3 = 8, the slot of world 2, stage 4. It changes only in mode
      // 0, only upward and only while below 19.
      if (mode == 0 && (world - 1) * 5 + stage > progress && progress < 19) {
         progress = (world - 1) * 5 + stage;
         saveProgress();
      }
      stage++;
      // In mode 0 a sixth stage rolls over to stage 1 of the next world; other modes keep counting
      // stages in the same world.
      if (mode == 0 && stage > 5) {
         world++;
         stage = 1;
      }
      if (loadStage()) {
         setState((byte) 5);
      } else {
         setState((byte) 10);
         gameKept = false;
      }
   }

   public void saveProgress() {
      ResourceManager.accessRecordByte(false, progress, "progress");
   }

   /** Writes the settings and the high scores. */
   public void flushRecords() {
      // The high scores are saved only when the table exists, which is once init has run.
      ResourceManager.saveSettings();
      if (scoreboard != null)
         scoreboard.save();
   }

   /** Track 1 in play, track 0 elsewhere, none while the sound is off. */
   public void music() {
      // The track is -1 with sound off, 1 during unpaused play and the stage intro, and 0 on every
      // other screen, the pause menu included.
      int track = !ResourceManager.settingEnabled ? -1 : (state == 4 && !paused) || state == 5 ? 1 : 0;
      // A track starts only when none plays or the wanted one differs, so a playing track is not
      // restarted every tick; because MusicPlayer.stop clears musicPlaying, the track starts again
      // after hideNotify.
      if (track < 0 && musicPlaying) {
         soundPlayer.stop();
      } else if (track >= 0 && (!musicPlaying || soundPlayer.currentTrack != track)) {
         soundPlayer.play(track, 99);
         musicPlaying = true;
      }
   }

   public void toggleSound() {
      // Flips the setting, matches the volume and saves at once, so the choice survives a restart.
      ResourceManager.settingEnabled = !ResourceManager.settingEnabled;
      soundPlayer.setVolume(ResourceManager.settingEnabled ? 99 : 0);
      ResourceManager.saveSettings();
   }

   /** Whether the score enters the table of five. */
   public boolean entersTable() {
      // A table with room takes any score; a full one takes only a score above its last entry.
      return scoreboard.scores.length < HighScores.maxEntries || score > scoreboard.scores[scoreboard.scores.length - 1];
   }

   protected void keyPressed(int keyCode) {
      int key = keyIndex(keyCode);
      if (key >= 0) {
         // held feeds the left and right reads of play; pendingKey feeds the next step's pressed.
         held[key] = true;
         pendingKey = key;
      }
   }

   protected void keyReleased(int keyCode) {
      int key = keyIndex(keyCode);
      // A release only clears the held flag; a pending press is still handled.
      if (key >= 0)
         held[key] = false;
   }

   protected void hideNotify() {
      hidden = true;
      // Keys released while hidden never reach keyReleased, so all held keys are dropped.
      held = new boolean[16];
      // The player exists only after init, so a hide before loading skips the stop.
      if (soundPlayer != null)
         soundPlayer.stop();
   }

   protected void showNotify() {
      hidden = false;
   }

   public int keyIndex(int keyCode) {
      // The number keys 0 to 9 map to indexes 0 to 9.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
         return keyCode - KEY_NUM0;
      // Key codes -6 and -7, star and pound all become index 15, the soft key index.
      if (keyCode == -6 || keyCode == -7 || keyCode == KEY_STAR || keyCode == KEY_POUND)
         return 15;
      // getGameAction throws IllegalArgumentException for a code it does not know; that case gives
      // -1, like any action that is not mapped.
      try {
         switch (getGameAction(keyCode)) {
         case LEFT:
            return 10;
         case UP:
            return 11;
         case RIGHT:
            return 12;
         case DOWN:
            return 13;
         case FIRE:
            return 14;
         }
      } catch (Exception e) {
      }
      return -1;
   }

   /** Moves menuIndex through count entries with up and down; true when fire chooses one. */
   public boolean choose(int key, int count) {
      // Adds count - 1 instead of subtracting 1, so the index never goes negative: with 3 entries,
      // up from 0 gives (0 + 2) % 3 = 2.
      if (key == 11)
         menuIndex = (menuIndex + count - 1) % count;
      else if (key == 13)
         menuIndex = (menuIndex + 1) % count;
      // Up and down have already moved the cursor, so only fire returns true.
      return key == 14;
   }

   /** The sound setting's text: on or off. */
   public String soundText() {
      // Index 0 of the pair is the text for on, index 1 the text for off.
      return ResourceManager.getText(ResourceManager.IDS_17_AND_28[ResourceManager.settingEnabled ? 0 : 1]);
   }

   /** A key pressed, on the state shown. */
   public void pressed(int key) {
      // The number keys 2, 4, 6, 8 and 5 act as up, left, right, down and fire.
      key = key == 2 ? 11 : key == 4 ? 10 : key == 6 ? 12 : key == 8 ? 13 : key == 5 ? 14 : key;
      boolean soft = key == 15;
      switch (state) {
      // Any key leaves the title or the high scores for the main menu.
      case 0:
      case 8:
         setState((byte) 6);
         break;
      case 1:
      case 2:
         // Help and about go back where they came from: the main menu, or play with its pause menu
         // still open, since paused stays set.
         setState(backState);
         break;
      case 3:
         // The rows are sound, language and back; a soft key, or fire on back, leaves. With a soft
         // key choose is never called, so the cursor does not move.
         if (soft || (choose(key, 3) && menuIndex == 2)) {
            setState((byte) 6);
         } else if (menuIndex == 0 && (key == 14 || key == 10 || key == 12)) {
            toggleSound();
         } else if (menuIndex == 1 && (key == 14 || key == 12)) {
            // Right or fire steps to the next of six languages, wrapping from 5 to 0.
            ResourceManager.language = (byte) ((ResourceManager.language + 1) % 6);
            ResourceManager.saveSettings();
         } else if (menuIndex == 1 && key == 10) {
            // Adding 5 modulo 6 steps back by one, so 0 becomes 5; each change is saved at once.
            ResourceManager.language = (byte) ((ResourceManager.language + 5) % 6);
            ResourceManager.saveSettings();
         }
         break;
      case 4:
         // In play, a soft key opens the pause menu at its first entry; play reads all other keys
         // from held.
         if (!paused) {
            if (soft) {
               paused = true;
               menuIndex = 0;
            }
         } else if (soft) {
            // In the pause menu, a soft key resumes.
            paused = false;
         } else if (choose(key, 4)) {
            // The entries are resume, sound, main menu and help, in that order.
            if (menuIndex == 0) {
               paused = false;
            } else if (menuIndex == 1) {
               toggleSound();
            } else if (menuIndex == 2) {
               // Leaving for the main menu keeps gameKept, so continue comes back to this game,
               // unpaused.
               paused = false;
               setState((byte) 6);
            } else {
               // Help returns to state 4, where the game is still paused.
               backState = 4;
               setState((byte) 1);
            }
         }
         break;
      case 5:
         // Fire skips the rest of the intro.
         if (key == 14)
            setState((byte) 4);
         break;
      case 6:
         // The entry count comes from IDS_FROM_0, so menuChosen's cases must follow the same
         // order.
         if (choose(key, ResourceManager.IDS_FROM_0.length))
            menuChosen();
         break;
      case 7:
         // While naming, up and down change the letter under the cursor, left and right move the
         // cursor over the five places with wrap, and fire stores the name and shows the table.
         if (naming) {
            if (key == 11)
               name[nameIndex] = (char) (name[nameIndex] == 'Z' ? 'A' : name[nameIndex] + 1);
            else if (key == 13)
               name[nameIndex] = (char) (name[nameIndex] == 'A' ? 'Z' : name[nameIndex] - 1);
            else if (key == 10)
               nameIndex = (nameIndex + 4) % 5;
            else if (key == 12)
               nameIndex = (nameIndex + 1) % 5;
            else if (key == 14) {
               // The high scores screen marks the row this insertion sets as insertIndex.
               scoreboard.insertScore(score, new String(name));
               naming = false;
               setState((byte) 8);
            }
         } else if (screenTimer > 20) {
            if (entersTable()) {
               naming = true;
               nameIndex = 0;
            } else {
               setState((byte) 8);
            }
         }
         break;
      case 9:
         // The map holds 20 slots, five to a world: left and right step one and up and down step
         // five, all modulo 20, so up from slot 2 gives 17.
         if (soft) {
            setState((byte) 6);
         } else if (key == 10) {
            menuIndex = (menuIndex + 19) % 20;
         } else if (key == 12) {
            menuIndex = (menuIndex + 1) % 20;
         } else if (key == 11) {
            menuIndex = (menuIndex + 15) % 20;
         } else if (key == 13) {
            menuIndex = (menuIndex + 5) % 20;
         } else if (key == 14 && menuIndex <= progress) {
            newGame(0, menuIndex / 5 + 1, menuIndex % 5 + 1);
         }
         break;
      case 10:
         // After 20 ticks any key leaves the ending for the game over screen, where the score can
         // enter the table.
         if (screenTimer > 20)
            setState((byte) 7);
         break;
      }
   }

   /** The main menu's entries, in the order of IDS_FROM_0. */
   public void menuChosen() {
      // The cases follow IDS_FROM_0: stage map, the mode 1 game, continue, settings, high scores,
      // help, about, and exit for any index past them.
      switch (menuIndex) {
      case 0:
         setState((byte) 9);
         // Set after setState, which zeroes menuIndex, so the map opens on the furthest stage
         // reached.
         menuIndex = progress;
         break;
      case 1:
         newGame(1, 5, 1);
         break;
      case 2:
         // Continue works only while a game is kept; otherwise the menu stays.
         if (gameKept)
            setState((byte) 4);
         break;
      case 3:
         setState((byte) 3);
         break;
      case 4:
         setState((byte) 8);
         break;
      case 5:
         backState = 6;
         setState((byte) 1);
         break;
      case 6:
         setState((byte) 2);
         break;
      default:
         // Stops the loop and the music before handing over to the MIDlet's destroyApp.
         running = false;
         soundPlayer.stop();
         midlet.destroyApp(true);
      }
   }

   public void draw(Graphics g) {
      int width = getWidth();
      offX = (width - 144) / 2;
      offY = getHeight() - 144;
      g.setFont(fontCache);
      g.setColor(0);
      // The whole screen is cleared to black every frame before the state draws.
      g.fillRect(0, 0, width, getHeight());
      switch (state) {
      case 0:
         // Two empty lines separate the title text from the prompt under it.
         page(g, titleImage, ResourceManager.getText(34) + "\n\n\n" + ResourceManager.getText(ResourceManager.ID_7));
         break;
      case 1:
         page(g, helpSheet, ResourceManager.getText(29));
         break;
      case 2:
         page(g, creditsSheet, ResourceManager.getText(30));
         break;
      case 3:
         // The language names are read in the current language on each frame, so they change as
         // soon as the language does.
         for (int i = 0; i < 6; i++)
            languageText[i] = ResourceManager.getText(ResourceManager.IDS_FROM_19[i]);
         // The first id is the title; the rows show the sound state and the current language's
         // name after their labels.
         list(g, menuImage, ResourceManager.IDS_FROM_12[0], new String[]{
            ResourceManager.getText(ResourceManager.IDS_FROM_12[1]) + ": " + soundText(),
            ResourceManager.getText(ResourceManager.IDS_FROM_12[2]) + ": " + languageText[ResourceManager.language],
            ResourceManager.getText(ResourceManager.IDS_FROM_12[3])});
         break;
      case 6:
         list(g, menuImage, 34, texts(ResourceManager.IDS_FROM_0));
         break;
      case 8:
         String table = ResourceManager.getText(ResourceManager.ID_4) + "\n";
         for (int i = 0; i < scoreboard.scores.length; i++)
            table += "\n" + (i == scoreboard.insertIndex ? "> " : "") + (i + 1) + ". " + scoreboard.names[i] + "  " + scoreboard.scores[i];
         page(g, menuImage, table);
         break;
      case 9:
         g.drawImage(levelSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.setColor(0xffffff);
         g.drawString(ResourceManager.getText(33), width / 2, 4, Graphics.TOP | Graphics.HCENTER);
         for (int i = 0; i < 20; i++) {
            // Slots up to progress are green and open; later ones are grey.
            g.setColor(i <= progress ? 0x40c040 : 0x606060);
            g.fillRect(ResourceManager.SLOT_POSITIONS[i][0], ResourceManager.SLOT_POSITIONS[i][1], 12, 12);
         }
         g.setColor(0xffff00);
         // A 15 px square starting 2 px before the 12 px slot frames it with 2 px to spare on each
         // side.
         g.drawRect(ResourceManager.SLOT_POSITIONS[menuIndex][0] - 2, ResourceManager.SLOT_POSITIONS[menuIndex][1] - 2, 15, 15);
         break;
      default:
         // Play, the stage intro, game over and the ending all draw the play area, and drawPlay
         // adds their own screen on top.
         drawPlay(g);
      }
   }

   /** The play area, the effects, the ball, the HUD and the face, and the screen over them. */
   public void drawPlay(Graphics g) {
      // Drawn back to front: HUD, background, tiles, ball, effects over the ball, then the face.
      g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(bgImage, offX, offY, Graphics.TOP | Graphics.LEFT);
      for (int row = 0; row < 9; row++)
         for (int column = 0; column < 9; column++)
            if (grid[row][column] != null)
               grid[row][column].paint(g);
      players[0].paint(g);
      for (int i = 0; i < units.length; i++)
         if (units[i] != null)
            units[i].paint(g);
      // The face is placed relative to the play area like the other sprites, so subtracting the
      // offsets puts it at 2, 4 on the screen.
      players[1].setPosition(2 - offX, 4 - offY);
      players[1].paint(g);
      g.setColor(0xffffff);
      g.drawString(ResourceManager.getText(ResourceManager.ID_18) + " " + score, 30, 2, Graphics.TOP | Graphics.LEFT);
      // The lives shown are the ball's velocity[4].
      g.drawString(ResourceManager.getText(31) + " " + players[0].velocity[4], 30, 16, Graphics.TOP | Graphics.LEFT);
      g.drawString(ResourceManager.getText(ResourceManager.ID_16) + " " + world + "-" + stage, getWidth() - 2, 16, Graphics.TOP | Graphics.RIGHT);
      if (state == 4 && paused) {
         // texts builds a fresh array, so appending the sound state to entry 1 leaves the ids
         // untouched.
         String[] entries = texts(ResourceManager.IDS_FROM_8);
         entries[1] += ": " + soundText();
         list(g, pauseImage, 32, entries);
      } else if (state == 5) {
         page(g, introSheet, ResourceManager.getText(ResourceManager.ID_16) + " " + world + "-" + stage);
      } else if (state == 7) {
         // The name lines appear only while naming; a line of nameIndex spaces puts the caret
         // under the letter being edited: at nameIndex 2, substring(3) of five spaces leaves two.
         page(g, dialogSheet, ResourceManager.getText(ResourceManager.ID_25) + "\n" + ResourceManager.getText(ResourceManager.ID_18) + " " + score
            + (naming ? "\n\n" + ResourceManager.getText(ResourceManager.ID_26) + "\n" + new String(name) + "\n" + "     ".substring(5 - nameIndex) + "^" : ""));
      } else if (state == 10) {
         page(g, endSheet, ResourceManager.getText(ResourceManager.ID_27) + "\n" + ResourceManager.getText(ResourceManager.ID_18) + " " + score);
      }
   }

   public String[] texts(short[] ids) {
      String[] result = new String[ids.length];
      for (int i = 0; i < ids.length; i++)
         result[i] = ResourceManager.getText(ids[i]);
      return result;
   }

   /** An image centred on the screen with lines of text ('\n' apart) centred over it. */
   public void page(Graphics g, Image image, String text) {
      g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      g.setColor(0xffffff);
      int lines = 1;
      for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
         lines++;
      // The first line starts half the text's height above the centre: 3 lines of a 12 px font on
      // a 320 px screen start at y 142.
      int y = (getHeight() - lines * fontCache.getHeight()) / 2;
      // start <= length lets a text ending in '\n' draw a last empty line; after the last line
      // start passes the length, which ends the loop.
      for (int start = 0; start <= text.length(); y += fontCache.getHeight()) {
         int end = text.indexOf('\n', start);
         if (end < 0)
            end = text.length();
         g.drawString(text.substring(start, end), getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
         start = end + 1;
      }
   }

   /** A titled menu with the entry at menuIndex marked. */
   public void list(Graphics g, Image image, int title, String[] entries) {
      menuPage = entries;
      g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      int line = fontCache.getHeight() + 2;
      // The title and entries take entries.length + 2 lines of font height plus 2 and are centred
      // vertically; one line stays empty between the title and the first entry.
      int y = (getHeight() - (entries.length + 2) * line) / 2;
      g.setColor(0xffff00);
      g.drawString(ResourceManager.getText(title), getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < entries.length; i++) {
         y += line;
         if (i == menuIndex)
            g.drawImage(menuSheet, getWidth() / 2, y + line + line / 2, Graphics.VCENTER | Graphics.HCENTER);
         g.setColor(0xffffff);
         g.drawString(entries[i], getWidth() / 2, y + line, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
