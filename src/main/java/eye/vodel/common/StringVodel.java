/*
 * A text field whose parse returns the typed text unchanged, so an edit is stored exactly as
 * typed.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

/** A one-line text field. */
public class StringVodel extends FieldVodel<String> {

  public StringVodel(String name) {
    setName(name);
  }

  @Override
  public String parse(String text) {
    return text;
  }
}
