package eye.vodel.common;

/**
 * A map of tickers (a treemap): one row of its table per ticker; the value is the picked ticker's
 * row.
 */
public class TickerMapVodel extends TableVodel {

  public TickerMapVodel(String name) {
    super(name);
  }
}
