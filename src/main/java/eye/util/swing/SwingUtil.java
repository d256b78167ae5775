package eye.util.swing;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Swing helpers that work before the client's window and logging exist.
 */
public class SwingUtil {

   /**
    * Tells the user about a startup problem: on standard error and, with a display, in a
    * message box that waits for the user.
    */
   public static void emergencyStartupReport(String msg) {
      System.err.println(msg);
      if (!GraphicsEnvironment.isHeadless()) {
         JOptionPane.showMessageDialog(null, msg, "Startup problem", JOptionPane.WARNING_MESSAGE);
      }
   }
}
