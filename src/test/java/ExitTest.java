/*
 * Chooses the main menu's exit and checks that a form is shown, that the game loop has stopped and
 * that the download address constant is set. It then sends OK and waits up to 2 s for the emulator
 * to drop the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import com.vellavik.utils.KUtils60;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitShowsTheDownloadFormAndOkEndsTheMidlet() throws Exception {
      Displayable form = Emulator.exit();
      assertTrue(form instanceof Form);
      assertFalse(Emulator.midlet.game.running);
      assertEquals("http://localhost:8080/download", KUtils60.URL);
      Emulator.command(form, Command.OK);
      for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; i++)
         Thread.sleep(50);
      assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
