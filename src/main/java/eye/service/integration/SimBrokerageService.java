package eye.service.integration;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.BooleanUtil;
import eye.util.NumberUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The simulated brokerage: trades the portfolio id through the server's Brokerage actions and
 * keeps PositionService in step with that portfolio's holdings.
 */
public class SimBrokerageService extends BrokerageService {
	/** the portfolio traded, 0 for none */
	public long id;
	private ImageIcon icon;

	public SimBrokerageService() {
		useLazyInit = true;
	}

	/** the current simulator, registered as the brokerage when there is none */
	public static SimBrokerageService get() {
		return ServiceUtil.requireService(SimBrokerageService.class);
	}

	/** the current simulator, once the client is signed in to trade with it */
	public static SimBrokerageService require() {
		return get().ready();
	}

	/** Sends the orders (a new one has id 0; an order with an id replaces that order) for the portfolio. */
	public void addOrders(List<? extends StockOrder> orders) {
		EyeTable table = new EyeTable();
		table.setName("orders");
		table.addColumn("order-id", null);
		table.addColumn("order-type", EyeType.String);
		table.addColumn("ticker-id", EyeType.String);
		table.addColumn("shares", EyeType.Float);
		table.addColumn("price", EyeType.Float);
		table.addColumn("available-change", EyeType.Float);
		table.addColumn("date", EyeType.DateOnly);
		for (StockOrder order : orders) {
			order.inferType();
			order.ensureBuyingPower();
			order.validate();
			table.addRow(order.getId(), order.getOrderType().name(), order.getTickerId(), order.getShares(),
					order.getPrice(), order.getBuyingPowerChange(), order.getDate());
		}
		EyeRecord record = new EyeRecord();
		record.add(table);
		ConnectionService.get().put("Brokerage/addOrders", record, portfolioArgs());
	}

	public ImageIcon getIcon() {
		if (icon == null) {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0x2E7D32));
			g.fillRoundRect(0, 0, 32, 32, 10, 10);
			g.setColor(Color.white);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
			g.drawString("S", 9, 24);
			g.dispose();
			icon = new ImageIcon(image);
		}
		return icon;
	}

	/** the signed-in account's portfolios */
	public ArrayList<EyeRef> getPortfolioData() {
		EyeTable table = (EyeTable) ConnectionService.get().get("AccountControl/holdings", null).require("portfolios");
		ArrayList<EyeRef> refs = new ArrayList<EyeRef>();
		for (int row = 0; row < table.getRowCount(); row++) {
			refs.add(new EyeRef(EyeType.portfolio, NumberUtil.toLong(table.getValueAt(row, "id")),
					(String) table.getValueAt(row, "label")));
		}
		return refs;
	}

	/** Reloads the portfolio's positions into PositionService, and whether it may be traded. */
	public void updatePortfolio() {
		EyeRecord reply = ConnectionService.get().get("Brokerage/updatePortfolio", portfolioArgs());
		live = BooleanUtil.isTrue(reply.get("live"));
		PositionService positions = PositionService.get();
		positions.resetPositions();
		positions.loadPositions((EyeTable) reply.require("positions"));
	}

	@Override
	protected void init() {
		EqClientAuthService.get();
	}

	private Map<String, String> portfolioArgs() {
		return Collections.singletonMap("portfolioId", String.valueOf(id));
	}
}
