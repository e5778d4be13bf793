import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sheet: one image cut into frames of one size, numbered left to right, then top to bottom.
 */
public class Level {
   public Image image;
   public int width;
   public int height;

   public Level(Image image, int width, int height) {
      this.image = image;
      this.width = width;
      this.height = height;
   }

   /** Draws frame frame at x, y; mode is the Sprite.TRANS_* transform passed to drawRegion. */
   public void paint(Graphics g, int x, int y, byte frame, byte mode) {
      int columns = image.getWidth() / width;
      g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, mode, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
