package eye.transfer;

/**
 * The type of a table column (how its cells are kept) or of the record a page shows.
 */
public enum EyeType {
   DateOnly, Float, String, course, homework, pickFilter, portfolio
}
