/*
 * Chooses the main menu's exit through the headless emulator and checks that a form replaces the
 * game. It then sends the form's BACK command and waits up to 2 s for the MIDlet to end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitBackTest {
   @Test
   public void theFormsOtherCommandEndsTheMidlet() throws Exception {
      Displayable form = Emulator.exit();
      assertTrue(form instanceof Form);
      Emulator.command(form, Command.BACK);
      for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; i++)
         Thread.sleep(50);
      assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
