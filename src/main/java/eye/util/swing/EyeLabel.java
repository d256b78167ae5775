package eye.util.swing;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label in a given font.
 */
public class EyeLabel extends JLabel {

   public EyeLabel(String text, Font font) {
      super(text);
      setFont(font);
   }
}
