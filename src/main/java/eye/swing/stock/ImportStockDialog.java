package eye.swing.stock;

import eye.page.stock.OrderVodel;
import eye.service.ServiceEnv;
import eye.swing.EyeDialog;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.UserException;
import eye.util.swing.EyeLabel;
import eye.vodel.FieldVodel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog where the user enters trades, one a line; OK queues them in orderVodel.orders by the order
 * rules and hands them to doAddOrders(), or shows the first wrong line and stays open.
 */
public abstract class ImportStockDialog extends EyeDialog {
	protected OrderVodel orderVodel = new OrderVodel();
	private final JTextArea trades = new JTextArea(10, 40);

	public ImportStockDialog() {
		setTitle("Import Trades");
	}

	/**
	 * Queues the trades of the text (symbol, shares (negative to sell or short), price, date; split
	 * by commas, tabs or spaces) in orderVodel.orders; returns what is wrong with the first bad line
	 * (then nothing is queued), or null.
	 */
	public static String addTrades(OrderVodel orderVodel, String text) {
		orderVodel.orders = null;
		int n = 0;
		for (String line : text.split("\n")) {
			n++;
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] cells = line.trim().split("[,;\\s]+");
			String error;
			if (cells.length != 4) {
				error = "needs symbol, shares, price and date";
			} else {
				try {
					set(orderVodel.ticker, cells[0]);
					set(orderVodel.shares, cells[1]);
					set(orderVodel.price, cells[2]);
					set(orderVodel.date, cells[3]);
					error = orderVodel.addOrder();
				} catch (UserException e) {
					error = e.getMessage();
				}
			}
			if (error != null) {
				orderVodel.orders = null;
				return "Line " + n + " (" + line.trim() + "): " + error;
			}
		}
		return orderVodel.orders == null ? "Enter at least one trade" : null;
	}

	@SuppressWarnings("unchecked")
	private static void set(FieldVodel field, String text) {
		field.setValue(field.parse(text), false);
	}

	@Override
	protected JComponent createContent() {
		EyePanel panel = new EyePanel(new JScrollPane(trades), "Trades");
		panel.add(new EyeLabel("<HTML>One trade a line: symbol, shares (negative to sell or short), price, date"
				+ "<br>e.g. HPQ, 100, 27.31, 2024-01-05", Styles.Fonts.instructions), BorderLayout.NORTH);
		return panel;
	}

	/**
	 * Adds the queued orderVodel.orders to the portfolio.
	 */
	protected abstract void doAddOrders();

	@Override
	protected boolean run() {
		String error = addTrades(orderVodel, trades.getText());
		if (error != null) {
			ServiceEnv.report(error);
			return false;
		}
		doAddOrders();
		return true;
	}
}
