package eye.vodel.common;

/** A text field shown as a box of several lines. */
public class TextBoxVodel extends StringVodel {

  public TextBoxVodel(String name) {
    super(name);
  }
}
