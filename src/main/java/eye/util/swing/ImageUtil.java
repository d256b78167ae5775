package eye.util.swing;

import eye.swing.Sizes;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Image helpers for Swing.
 */
public class ImageUtil {

   /**
    * The icon drawn at the given size (in size units, scaled for the screen).
    */
   public static ImageIcon getScaledIcon(ImageIcon icon, int width, int height) {
      return new ImageIcon(icon.getImage().getScaledInstance(Sizes.scale(width), Sizes.scale(height),
            Image.SCALE_SMOOTH));
   }
}
