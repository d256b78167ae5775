package eye.swing.stock;

import eye.page.folio.UpdateOrderVodel;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderType;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.widget.MigPanel;
import eye.util.UserException;
import eye.vodel.FieldVodel;
import eye.vodel.page.Env;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

/**
 * Dialog that edits one order of the order table: OK stores it under the same order id through the
 * brokerage and reloads the page, or shows why the order is wrong and stays open.
 */
public class UpdateOrderView extends EyeDialog {
	private final UpdateOrderVodel vodel;
	private final Map<FieldVodel, JTextField> fields = new LinkedHashMap<FieldVodel, JTextField>();

	private UpdateOrderView(UpdateOrderVodel vodel) {
		this.vodel = vodel;
		setTitle("Edit Order");
	}

	/**
	 * Queues the vodel's order and stores it through the brokerage; returns why the order is
	 * wrong (nothing stored), or null.
	 */
	public static String save(UpdateOrderVodel vodel) {
		vodel.orders = null;
		String error = vodel.addOrder();
		if (error == null) {
			SimBrokerageService.get().addOrders(vodel.orders);
			SimBrokerageService.get().updatePortfolio();
		}
		return error;
	}

	public static void showDialog(UpdateOrderVodel vodel) {
		new UpdateOrderView(vodel).display();
	}

	@Override
	protected JComponent createContent() {
		MigPanel panel = new MigPanel(MigPanel.layoutLC().wrapAfter(2).minWidth("300"));
		panel.add(new JLabel("<HTML><b>" + vodel.orderType + "</b> order " + vodel.orderId), new CC().spanX());
		boolean cash = vodel.orderType == OrderType.CASH;
		if (!cash) {
			addField(panel, "Ticker", vodel.ticker);
			addField(panel, "Shares", vodel.shares);
		}
		addField(panel, cash ? "Amount" : "Price", vodel.price);
		addField(panel, "Date", vodel.date);
		return panel;
	}

	/**
	 * Takes the typed values; the order is stored in the background and the dialog closes once it
	 * is.
	 */
	@Override
	protected boolean run() {
		for (Map.Entry<FieldVodel, JTextField> e : fields.entrySet()) {
			String text = e.getValue().getText().trim();
			if (text.isEmpty()) {
				throw new UserException(e.getValue().getName() + " needs a value", true);
			}
			e.getKey().setValue(e.getKey().parse(text), false);
		}
		new EyeWorker() {
			String error;

			@Override
			protected void doInBackground() {
				error = save(vodel);
			}

			@Override
			protected void done() {
				if (error != null) {
					ServiceEnv.report(error);
				} else {
					dispose();
					Env.getPage().reload();
				}
			}
		}.execute();
		return false;
	}

	private void addField(MigPanel panel, String label, FieldVodel field) {
		JTextField text = new JTextField(field.formatValueForEdit(), 14);
		text.setName(label);
		panel.add(new JLabel(label));
		panel.add(text);
		fields.put(field, text);
	}
}
