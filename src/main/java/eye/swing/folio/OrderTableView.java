/*
 * Order table that adds an Import Trades button for users who are neither students nor professors.
 * The button opens an ImportStockDialog. Confirmed orders are added to the brokerage service, the
 * portfolio is updated in the background, and then the page reloads.
 */
package eye.swing.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.OrderTableVodel;
import eye.page.folio.PortfolioPage;
import eye.service.integration.SimBrokerageService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.common.table.TableView;
import eye.swing.stock.ImportStockDialog;
import eye.swing.stock.UpdateOrderView;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

public class OrderTableView extends TableView<OrderTableVodel> {
	private EyeButton importTrades;

	public void display() {
		super.display();
		PortfolioPage page = (PortfolioPage) Env.getPage();

		if (!EqClientAuthService.get().isStudent() && !page.professor) { // no upload for students or professors
			importTrades = tableWidget.addButton(new EyeButton(
					"Import Trades") {
				public void actionPerformed(ActionEvent e) {
					// The label shows "Loading..." until the dialog's cleanup restores it, which
					// happens only if the button is still on screen.
					this.setText("Loading...");

					new ImportStockDialog() {
						@Override
						protected void cleanup(){
							super.cleanup();
							if (importTrades.isShowing()){
								importTrades.setText("Import Trades");
							}
						}
						@Override
						protected void doAddOrders() {
							new EyeWorker() {

								@Override
								protected void doInBackground() {
									SimBrokerageService.get().addOrders(
											orderVodel.orders);
									SimBrokerageService.get()
											.updatePortfolio();
								}

								@Override
								protected void done() {
									page.reload();
								}

							}.execute();
						}
					}.display();
				}
			}, null);
		}
	}

	
	public void editOrder() {
		// The order id check runs only when assertions are enabled.
		assert vodel.editOrder.orderId > 0;
		UpdateOrderView.showDialog(vodel.editOrder);
	}

	@Override
	protected String getDefaultHiddenColumns() {
		// Besides the base defaults, this also hides the order-id and is-pending columns.
		return "id owner type order-id  is-pending";
	}
	

}
