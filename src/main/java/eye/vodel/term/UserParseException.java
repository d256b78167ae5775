package eye.vodel.term;

import eye.util.UserException;

/**
 * Text the user typed that cannot be parsed; an expected error, shown by its message.
 */
public class UserParseException extends UserException {

  public UserParseException(String message) {
    super(message, true);
  }
}
