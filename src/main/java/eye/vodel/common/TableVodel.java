package eye.vodel.common;

import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.vodel.FieldVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table: its source holds the record's table of the vodel's name; the value is the selected row
 * as a map of column name to value. A clicked row runs rowSelectedAction, or else shows a popup
 * with the row and the row buttons.
 */
public class TableVodel extends FieldVodel<LinkedEyeMap<Object>> {
  public List<ButtonVodel> rowButtons = new ArrayList<ButtonVodel>();
  public Runnable rowSelectedAction;
  public boolean usePopup = true;
  private final EyeTableModel source;

  public TableVodel(String name) {
    setName(name);
    EyeTable table = new EyeTable();
    table.setName(name);
    source = new EyeTableModel(table);
  }

  /** The row to select when the table is shown or changes, -1 for none. */
  public int getDefaultSelectedRow() {
    return -1;
  }

  /** Names of rows kept in place when the table is sorted. */
  public String[] getFixedRows() {
    return new String[0];
  }

  public EyeTableModel getSource() {
    return source;
  }

  /** The selected row as HTML for the row popup, or null when no row is selected. */
  public String getValueAsHtml() {
    if (value == null)
      return null;
    StringBuilder html = new StringBuilder("<HTML><table width=100%>");
    for (Map.Entry<String, Object> e : value.entrySet())
      if (!e.getKey().startsWith("_"))
        HtmlUtil.emitRow(e.getKey(), html, e.getValue());
    return html.append("</table>").toString();
  }

  /** Called once the row buttons are added: makes them children of this table. */
  public void normalize() {
    for (ButtonVodel button : rowButtons)
      if (!children.contains(button))
        add(button);
  }

  /**
   * A record's table replaces the source's; the picked row stays the value, so a row popup that is
   * open acts on the row it shows.
   */
  @Override
  public void setRecordValue(Object recordValue) {
    EyeTable table = (EyeTable) recordValue;
    if (table == null) {
      table = new EyeTable();
      table.setName(name);
    }
    // the view reads the source on the rendering thread, so the table is swapped there
    EyeTable loaded = table;
    RenderingService rendering = ServiceUtil.getServiceIfStarted(RenderingService.class);
    if (rendering == null)
      source.setTable(loaded);
    else
      rendering.runOnRenderingThread(() -> source.setTable(loaded));
  }

  @Override
  protected void appendPrettyValue(StringBuilder sb) {
    sb.append(": ").append(source.getRowCount()).append(" rows");
  }
}
