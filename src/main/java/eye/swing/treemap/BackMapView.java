/*
 * Draws the source table's rows as a treemap and turns a click on a cell into a picked row plus a
 * popup. Painting and clicking both call layoutCells, which rebuilds the layout from the table
 * each time, so cells always match the current rows and component size. Rows whose "RawWeight" is
 * not above zero, including NaN, get no cell. A subclass supplies the popup, which reads the
 * picked row back through getPicked, so the row must be set before the popup is shown.
 */
package eye.swing.treemap;

import eye.swing.AbstractView;
import eye.transfer.EyeTable;
import eye.util.LinkedEyeMap;
import eye.vodel.common.TickerMapVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A treemap of the vodel's rows: each row with a positive "RawWeight" gets a cell of that share of
 * the area, green for a gain and red for a loss ("Return"); a click picks the row and shows the
 * popup.
 */
public abstract class BackMapView extends AbstractView<TickerMapVodel> {
	private ResultPopup popup;

	@Override
	public void display() {
		setPreferredSize(new Dimension(300, 250));
		// The popup is created once per display and reused for every click.
		popup = createPopup();
		// Any change to the source model only repaints, and the repaint lays the cells out anew.
		vodel.getSource().addTableModelListener(e -> repaint());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Cells never overlap, so the first cell holding the point is the clicked one.
				for (Map.Entry<Integer, Rectangle> cell : layoutCells().entrySet()) {
					if (cell.getValue().contains(e.getPoint())) {
						// This goes before show because the popup's doBegin reads the picked row.
						vodel.setValue(getRow(cell.getKey()), false);
						popup.show(BackMapView.this, e.getX(), e.getY());
						return;
					}
				}
			}
		});
	}

	/**
	 * The cell of each shown row, largest first, by splitting the area in two halves of about
	 * equal weight across its longer side.
	 */
	private Map<Integer, Rectangle> layoutCells() {
		EyeTable table = vodel.getSource().getTable();
		List<Integer> rows = new ArrayList<Integer>();
		for (int row = 0; row < table.getRowCount(); row++) {
			if (getWeight(row) > 0) {
				rows.add(row);
			}
		}
		// Sorting by the negated weight puts the heaviest rows first, which split relies on to
		// give big rows their own halves early.
		rows.sort(Comparator.comparingDouble(row -> -getWeight(row)));
		Map<Integer, Rectangle> cells = new LinkedHashMap<Integer, Rectangle>();
		// Cells fill only the area inside the border insets.
		Insets in = getInsets();
		split(rows, 0, rows.size(), in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom,
				cells);
		return cells;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Map<Integer, Rectangle> cells = layoutCells();
		FontMetrics fm = g.getFontMetrics();
		if (cells.isEmpty()) {
			g.drawString("No holdings", getInsets().left + 10, getInsets().top + 20);
		}
		EyeTable table = vodel.getSource().getTable();
		for (Map.Entry<Integer, Rectangle> cell : cells.entrySet()) {
			Rectangle r = cell.getValue();
			double ret = table.getDoubleAt(cell.getKey(), "Return");
			// Colour strength grows with the size of the return and is full from 30%; a return of
			// 0.15 gives strength 0.5 and saturation 0.6.
			float strength = (float) Math.min(1, Math.abs(ret) / 0.3);
			g.setColor(Color.getHSBColor(ret >= 0 ? 0.33f : 0f, 0.2f + 0.8f * strength, 0.8f));
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(Color.white);
			g.drawRect(r.x, r.y, r.width, r.height);
			// The return is shown in percent to one decimal: 0.1234 gives round(123.4) = 123, then
			// 12.3%.
			String text = table.getValueAt(cell.getKey(), "Ticker") + " " + Math.round(ret * 1000) / 10.0 + "%";
			// The label is drawn only when it fits inside the cell, so small cells stay blank.
			if (fm.stringWidth(text) < r.width - 4 && fm.getHeight() < r.height) {
				g.setColor(Color.black);
				g.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2, r.y + (r.height + fm.getAscent()) / 2);
			}
		}
	}

	protected abstract ResultPopup createPopup();

	/** The picked row. */
	LinkedEyeMap<Object> getPicked() {
		return vodel.getValue();
	}

	private LinkedEyeMap<Object> getRow(int row) {
		EyeTable table = vodel.getSource().getTable();
		LinkedEyeMap<Object> map = new LinkedEyeMap<Object>();
		for (int col = 0; col < table.getColumnCount(); col++) {
			// Each column's value goes in under its column name, giving the popup a map of the
			// row.
			map.put(table.getColumnNames().get(col), table.getValueAt(row, col));
		}
		return map;
	}

	private double getWeight(int row) {
		return vodel.getSource().getTable().getDoubleAt(row, "RawWeight");
	}

	private void split(List<Integer> rows, int from, int to, int x, int y, int w, int h, Map<Integer, Rectangle> cells) {
		if (to - from == 1) {
			cells.put(rows.get(from), new Rectangle(x, y, w, h));
		}
		if (to - from <= 1) {
			return;
		}
		double total = 0;
		for (int i = from; i < to; i++) {
			total += getWeight(rows.get(i));
		}
		double first = getWeight(rows.get(from));
		int mid = from + 1;
		// The first part takes rows while it stays within half the total weight, and always leaves
		// at least one row for the second part.
		while (mid < to - 1 && first + getWeight(rows.get(mid)) <= total / 2) {
			first += getWeight(rows.get(mid++));
		}
		double share = first / total;
		// The cut runs across the longer side. For weights 5, 3, 2 in 300x250, share 0.5 gives a
		// 150-wide left cell; the rest is cut by height at share 0.6, giving 150x150 and 150x100.
		if (w >= h) {
			int w1 = (int) Math.round(w * share);
			split(rows, from, mid, x, y, w1, h, cells);
			split(rows, mid, to, x + w1, y, w - w1, h, cells);
		} else {
			int h1 = (int) Math.round(h * share);
			split(rows, from, mid, x, y, w, h1, cells);
			split(rows, mid, to, x, y + h1, w, h - h1, cells);
		}
	}
}
