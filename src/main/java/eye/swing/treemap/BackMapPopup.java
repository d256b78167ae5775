package eye.swing.treemap;

import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.swing.widget.MigPanel;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * Popup over a treemap cell: the cell's row (without the page's hidden columns) above the buttons
 * that a subclass adds for the row's position.
 */
public abstract class BackMapPopup extends ResultPopup {
	protected final BackMapView view;
	/** The clicked cell's row. */
	protected LinkedEyeMap<Object> value;

	public BackMapPopup(BackMapView view) {
		this.view = view;
	}

	@Override
	public void init() {
		setColor(Color.darkGray);
	}

	@Override
	public void doBegin() {
		super.doBegin();
		value = view.getPicked();
		panel.removeAll();
		List<String> hidden = Env.getPage().getHiddenColumns();
		StringBuilder html = new StringBuilder("<HTML><b>" + value.get("Company") + " (" + value.get("Ticker")
				+ ")</b><table>");
		for (Map.Entry<String, Object> e : value.entrySet()) {
			String key = e.getKey();
			if (key.equals("Return")) {
				HtmlUtil.emitRow(key, html, NumberUtil.formatAsPercent(100 * NumberUtil.toDouble(e.getValue())));
			} else if (!hidden.contains(key) && !key.startsWith("_") && !key.matches("id|Company|Ticker")) {
				HtmlUtil.emitRow(key, html, e.getValue() instanceof Double ? NumberUtil.formatDecimal(
						Math.round((Double) e.getValue() * 100) / 100.0) : e.getValue());
			}
		}
		panel.add(new JLabel(html.append("</table>").toString()), new CC().wrap());
		MigPanel holder = new MigPanel();
		addButtons(holder);
		panel.add(holder, new CC().growX());
	}

	/**
	 * The user's position in the row's ticker, or null when none is held.
	 */
	public EyePosition getPosition() {
		return PositionService.get().getPosition((String) value.get("id"));
	}

	protected abstract void addButtons(MigPanel holder);
}
