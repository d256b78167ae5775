package eye.util.swing;

import eye.util.UserException;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens pages in the desktop's browser.
 */
public class BrowserUtil {

   /**
    * Uses the desktop's browse action, else xdg-open; when neither works the user is told where
    * the page is.
    */
   public static void launch(String url) {
      try {
         if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
         } else {
            new ProcessBuilder("xdg-open", url).start();
         }
      } catch (Exception e) {
         throw new UserException("Could not open a browser; the page is at " + url, e);
      }
   }
}
