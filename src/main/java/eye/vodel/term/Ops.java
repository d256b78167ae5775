package eye.vodel.term;

/**
 * The operators of terms; its class also names the logging category of term operations.
 */
public class Ops {
}
