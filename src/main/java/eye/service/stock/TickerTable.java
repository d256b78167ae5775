package eye.service.stock;

import eye.transfer.EyeTable;

/**
 * A table with one row per ticker, the ticker id in its first column.
 */
public class TickerTable extends EyeTable {
}
