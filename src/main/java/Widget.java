/*
 * Abstract base for drawable game objects, holding a position, a type, grid fields and a
 * frame-sequence animation; subclasses supply paint, update and reset. setAnimation picks a
 * sequence and shows its first value, advance walks through it and wraps to the start, and
 * isAnimationFinished reports whether a given sequence has just shown its last value.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public static byte KIND_DEFAULT = 0;
   public static byte KIND_ALTERNATE = 1;
   public byte state;
   public byte frame;
   public boolean active;
   public Level owner = null;
   public static Game engine = null;
   public byte[] animation;
   public byte frameIndex;
   public byte column;
   public byte row;
   public byte xGrid;
   public byte variant;
   public byte yGrid;
   public int timer;
   public byte type;
   public boolean visible;
   public int x = 0;
   public int y = 0;

   public Widget(Game game, Level level, int x, int y, byte type) {
      variant = 0;
      state = 0;
      timer = 0;
      row = 0;
      xGrid = 0;
      visible = true;
      column = 0;
      this.type = 0;
      yGrid = 0;
      active = false;
      frameIndex = 0;
      frame = 0;
      // engine is static, so every widget shares the game of the most recently constructed one.
      Widget.engine = game;
      this.owner = level;
      this.x = x;
      this.y = y;
      this.type = type;
   }

   public abstract void paint(Graphics graphics);

   /**
    * Compares arrays by reference. For {6, 7}, two advances leave frameIndex at 2, which counts as
    * finished; a third advance wraps to 0 and shows 6 again.
    */
   public boolean isAnimationFinished(byte[] sequence) {
      if (this.animation != sequence) {
         return false;
      } else if (this.frameIndex >= sequence.length) {
         return true;
      } else {
         return false;
      }
   }

   // Advances to the next frame, wrapping to the start of the sequence.
   public void advance() {
      if (this.animation == null) {
         return;
      }

      if (this.frameIndex >= this.animation.length || this.frameIndex < 0) {
         this.frameIndex = 0;
      }

      this.frame = this.animation[this.frameIndex];
      this.frameIndex++;
   }

   public abstract void update();

   /**
    * Passing the sequence already playing keeps frameIndex, yet frame still shows the first value
    * until the next advance. A null or empty array throws at the frame assignment.
    */
   public void setAnimation(byte[] animation) {
      if (this.animation != animation) {
         this.frameIndex = 0;
         this.animation = animation;
      }

      this.frame = this.animation[0];
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public abstract void reset();
}
