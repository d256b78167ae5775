package eye.swing.common;

import com.jidesoft.list.StyledListCellRenderer;

import eye.page.stock.EyeRef;
import eye.swing.AbstractView;
import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * A field holding a list of record references (type "RefList"), shown as a list of their labels
 * from which the user can remove entries.
 */
public class RefListView extends AbstractView<FieldVodel<List<EyeRef>>> {
	private final DefaultListModel<EyeRef> model = new DefaultListModel<EyeRef>();

	@Override
	public void display() {
		EyeList<EyeRef> list = new EyeList<EyeRef>() {
			@Override
			protected void customize(StyledListCellRenderer render, EyeRef value, int index) {
				render.setText(value.recordLabel);
			}

			@Override
			protected void remove(EyeRef ref) {
				List<EyeRef> refs = new ArrayList<EyeRef>(vodel.getValue());
				refs.remove(ref);
				vodel.setValue(refs, true);
			}
		};
		list.setModel(model);
		add(list, BorderLayout.CENTER);
		refresh();
	}

	@Override
	public void refresh() {
		model.clear();
		if (vodel.getValue() != null) {
			model.addAll(vodel.getValue());
		}
		super.refresh();
	}
}
