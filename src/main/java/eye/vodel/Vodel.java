package eye.vodel;

import eye.util.PrettyPrintable;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a page's view-model: a name, label and type, children, read-only state and the widget
 * that the rendering service made for it.
 */
public class Vodel implements PrettyPrintable {
  protected String name;
  protected String label;
  protected String type;
  protected Vodel parent;
  protected final List<Vodel> children = new ArrayList<Vodel>();
  protected boolean readOnly;
  protected Object widget;

  /** Makes child a child of this vodel and returns it. */
  public <V extends Vodel> V add(V child) {
    child.parent = this;
    children.add(child);
    return child;
  }

  public List<Vodel> getChildren() {
    return children;
  }

  public String getLabel() {
    return label;
  }

  public String getName() {
    return name;
  }

  /** The page this vodel belongs to, or null while it is not added to one. */
  public PageVodel getPage() {
    return parent == null ? null : parent.getPage();
  }

  public String getType() {
    return type;
  }

  /** The widget the rendering service made for this vodel, or null before rendering. */
  public Object getWidget() {
    return widget;
  }

  /** Belongs to a page that is still open. */
  public boolean isLive() {
    return parent != null && parent.isLive();
  }

  /** Read only when set so here or on any parent. */
  public boolean isReadOnly() {
    return readOnly || parent != null && parent.isReadOnly();
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setWidget(Object widget) {
    this.widget = widget;
  }

  /** A short handle for logs, e.g. "TableVodel:student-table". */
  public String toHandle() {
    Class<?> c = getClass();
    while (c.isAnonymousClass())
      c = c.getSuperclass();
    return c.getSimpleName() + (name == null ? "" : ":" + name);
  }

  /** One line per vodel (handle, label, value), children indented below. */
  @Override
  public void toPrettyString(String indent, StringBuilder sb) {
    sb.append(indent).append(toHandle());
    if (label != null)
      sb.append(" '").append(label).append('\'');
    if (readOnly)
      sb.append(" (read only)");
    appendPrettyValue(sb);
    sb.append('\n');
    for (Vodel child : children)
      child.toPrettyString(indent + "  ", sb);
  }

  protected void appendPrettyValue(StringBuilder sb) {
  }
}
