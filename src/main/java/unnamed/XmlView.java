/*
 * Turns XML layout resources into a tree of Node objects and a matching Swing component hierarchy,
 * then keeps the two in step. parse reads a resource, convert copies each DOM element's
 * attributes, trimmed text and child elements into Nodes, and build gives each known tag a
 * component, attaches its children and applies its properties through update. Afterwards callers
 * change things only through the Node API. set* and setText-like property calls go through update,
 * while add and remove go through changed, which rebuilds a tree's items or refreshes a table. The
 * shared quiet flag stops programmatic selections and reloads from running actions. Colours and
 * font given to the view are pushed down the hierarchy by style.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * A Swing panel that builds its widgets from XML layout files on the class path, and calls the
 * public method of the view that a widget names in its action attribute. Every widget, item and
 * plain tag is handed out as a {@link Node}.
 */
public class XmlView extends JPanel {

  /** A tag: its attributes (also a widget's properties), text, children and Swing component. */
  public static class Node {
    final String name;
    /**
     * Parsed values are Strings, but set can also store a Boolean or an Image here, so readers go
     * through attrValue, whose toString turns Boolean false into "false" for the checks in update.
     */
    final Map<String, Object> attrs = new HashMap<>();
    final List<Node> kids = new ArrayList<>();
    /**
     * arg is looked up once, in build, from the name between the action's parentheses; invoke then
     * passes it as the single argument.
     */
    Node parent, arg; // arg: the node handed to the action method
    String text;
    /**
     * Null for tags with no widget, such as items, headers, rows and cells; update and changed
     * then act on the nearest ancestor that has one.
     */
    Component c;

    Node(String name) {
      this.name = name;
    }

    // the text that a tree shows for its items
    public String toString() {
      return String.valueOf(attrs.getOrDefault("text", ""));
    }
  }

  private final Node root = new Node("view");
  private boolean quiet; // set while the code selects or changes items, so that no action is called
  /**
   * Nine RGB values indexed in setColors' order: 0 background, 1 text, 2 text background, 3
   * border, 4 disabled, 5 hover, 6 press, 7 focus, 8 select. Null until setColors is called, and
   * while null, buttons and style keep Swing's own colours.
   */
  private int[] colors;
  /**
   * Null until setFont runs after construction, and style only applies a non-null font.
   */
  private Font font;

  public XmlView() {
    super(new BorderLayout());
    // Giving root this panel as its component means add(node) puts widgets straight into the
    // panel, and widgetOf always stops here for attached nodes.
    root.c = this;
  }

  // parsing
  public Node parse(String path) throws IOException {
    // The parsed top node is also passed as the file, so the argument named in an action is looked
    // up only inside this same file. The result is not attached to root until add is called.
    Node n = parseDOM(path);
    build(n, n);
    return n;
  }

  public Node parseDOM(String path) throws IOException {
    // Class.getResourceAsStream resolves a path without a leading slash against this class's
    // package. The stream is closed after parsing, whether or not parsing fails.
    try (InputStream in = XmlView.class.getResourceAsStream(path)) {
      if (in == null) {
        throw new IOException("missing resource " + path);
      }
      return parseNamespace(in);
    }
  }

  public Node parseNamespace(InputStream in) throws IOException {
    try {
      // IOExceptions pass through unchanged, while parser set-up and syntax errors are wrapped so
      // callers deal with one exception type.
      return convert(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private static Node convert(Element e) {
    Node n = new Node(e.getTagName());
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      n.attrs.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    StringBuilder text = new StringBuilder();
    // Only direct Text children count, and CDATA sections are Text in DOM. Text on both sides of a
    // child element is joined, so "a<b/>c" gives "ac", and comments are skipped.
    for (org.w3c.dom.Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) {
      if (k instanceof Element) {
        Node kid = convert((Element) k);
        kid.parent = n;
        n.kids.add(kid);
      } else if (k instanceof Text) {
        text.append(k.getNodeValue());
      }
    }
    // For example "  500\n" is stored as "500", while text that is only whitespace is stored as
    // null rather than "".
    n.text = text.toString().trim().isEmpty() ? null : text.toString().trim();
    return n;
  }

  public static Node create(String name) {
    return new Node(name);
  }

  // plain nodes
  public Node child(Object node, String name, int index) {
    if (node != null) {
      for (Node k : ((Node) node).kids) {
        // The post-decrement counts only kids with a matching name. With kids [row, header, row],
        // child(n, "row", 1) skips the header and returns the third kid.
        if (k.name.equals(name) && index-- == 0) {
          return k;
        }
      }
    }
    return null;
  }

  public int count(Object node, String name) {
    int n = 0;
    // Stops at the first index with no match, so a null node or a node without such kids gives 0.
    while (child(node, name, n) != null) {
      n++;
    }
    return n;
  }

  public String textOf(Object node) {
    return node == null ? null : ((Node) node).text;
  }

  public String attr(Object node, String key) {
    // Never null: a missing key or a null node both give "", so callers can call equals on the
    // result directly.
    String value = attrValue(node, key);
    return value == null ? "" : value;
  }

  public String attrValue(Object node, String key) {
    Object value = node == null ? null : ((Node) node).attrs.get(key);
    return value == null ? null : value.toString();
  }

  public Node createTag(Object parent, String name) {
    // Appends at the end. With a null parent the index is 0 and the node is left detached.
    return createTag(parent, name, parent == null ? 0 : ((Node) parent).kids.size());
  }

  public Node createTag(Object parent, String name, int index) {
    Node n = new Node(name);
    if (parent != null) {
      n.parent = (Node) parent;
      // Only the Node tree changes: no component is made and the widget is not refreshed. The
      // index must lie in 0..kids.size(), or List.add throws.
      n.parent.kids.add(index, n);
    }
    return n;
  }

  public void setText(Object node, String text) {
    ((Node) node).text = text;
  }

  // widgets
  private void build(Node n, Node file) {
    // The component is made before the children so they have a container to join, and update runs
    // last so properties are applied once the children are in place.
    n.c = widget(n);
    if (n.c instanceof JComponent) {
      n.c.addFocusListener(new FocusAdapter() {
        public void focusGained(FocusEvent e) {
          setFocus(n);
        }
      });
    }
    String action = attr(n, "action");
    // The index must be above 0, so the action needs a name before '('. The closing ')' is assumed
    // to be the last character: for "select(tables)" the argument name is "tables". If no node in
    // the file has that name, arg stays null and invoke looks for a method with no parameters.
    if (action.indexOf('(') > 0) {
      n.arg = find(file, action.substring(action.indexOf('(') + 1, action.length() - 1));
    }
    for (Node k : n.kids) {
      build(k, file);
      if (k.c != null) {
        ((Container) n.c).add(wrap(k.c), attrValue(k, "place"));
      }
    }
    update(n);
  }

  private Component widget(Node n) {
    switch (n.name) {
      case "panel":
        // Any layout attribute, whatever its value, selects BorderLayout, and without one children
        // flow from the left.
        return new JPanel(n.attrs.containsKey("layout") ? new BorderLayout() : new FlowLayout(FlowLayout.LEFT));
      case "toolbar":
        return new JToolBar();
      case "splitpane":
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, null, null);
        // Divider is required: a missing one gives "" here, parseInt throws NumberFormatException,
        // and the whole parse fails. The same holds for a text field's columns.
        split.setDividerLocation(Integer.parseInt(attr(n, "divider")));
        return split;
      case "label":
        return new JLabel();
      case "textfield":
        JTextField field = new JTextField(Integer.parseInt(attr(n, "columns")));
        // Capping the maximum at the preferred size keeps layouts that honour maximum sizes from
        // stretching the field.
        field.setMaximumSize(field.getPreferredSize());
        return field;
      case "button":
        JButton button = new JButton();
        button.addActionListener(e -> invoke(n));
        button.setRolloverEnabled(true);
        button.getModel().addChangeListener(e -> {
          if (colors != null) {
            // Pressed takes precedence over rollover. Index 6 is used when pressed, 5 on hover and
            // 0 otherwise, and only once setColors has run.
            button.setBackground(color(button.getModel().isPressed() ? 6 : button.getModel().isRollover() ? 5 : 0));
          }
        });
        return button;
      case "tree":
        // The hidden root holds one DefaultMutableTreeNode per item, each wrapping the Node, so
        // the tree shows Node.toString(). changed rebuilds these.
        JTree tree = new JTree(new DefaultMutableTreeNode());
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(e -> {
          if (!quiet) {
            invoke(n);
          }
        });
        return tree;
      case "table":
        return table(n);
      case "dialog":
        // The owner is the panel's window when the dialog is built, and that window may be null if
        // the panel is not shown yet.
        return new JDialog(SwingUtilities.getWindowAncestor(this));
      default:
        return null;
    }
  }

  // a table shows its "header" child's columns and its "row" items with their "cell" items
  private JTable table(Node n) {
    // The model stores nothing itself and reads the Node tree on every call, so a change needs
    // only a table event. Rows are the non-header kids, columns are the header's column kids, and
    // a cell is the row's item at that column. A row with five cells under six columns gives null
    // in the sixth column.
    JTable table = new JTable(new AbstractTableModel() {
      public int getRowCount() {
        return items(n).size();
      }

      public int getColumnCount() {
        return count(child(n, "header", 0), "column");
      }

      public String getColumnName(int col) {
        return attr(child(child(n, "header", 0), "column", col), "text");
      }

      public Object getValueAt(int row, int col) {
        return getString(getItem(getItem(n, row), col), "text");
      }
    }) {
      public String getToolTipText(MouseEvent e) {
        // rowAtPoint gives -1 outside the rows, getItem then gives null, and so the tip is null.
        return getString(getItem(n, rowAtPoint(e.getPoint())), "tooltip");
      }
    };
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(e -> {
      // Skipping adjusting events runs the action once per finished selection change, not during a
      // mouse drag.
      if (!quiet && !e.getValueIsAdjusting()) {
        invoke(n);
      }
    });
    return table;
  }

  private static Component wrap(Component c) {
    return c instanceof JTree || c instanceof JTable ? new JScrollPane(c) : c;
  }

  private static Component comp(Object node) {
    return node == null ? null : ((Node) node).c;
  }

  private static List<Node> items(Object node) {
    List<Node> items = new ArrayList<>();
    if (node != null) {
      items.addAll(((Node) node).kids);
      // The header is left out so it never shows as a row. Every other kid counts as an item,
      // whatever its tag.
      items.removeIf(k -> k.name.equals("header"));
    }
    return items;
  }

  // the node itself when it is a widget, else its nearest widget ancestor
  private static Node widgetOf(Node n) {
    while (n != null && n.c == null) {
      n = n.parent;
    }
    return n;
  }

  // shows a node's properties on its component, or repaints the widget that shows the item
  private void update(Node n) {
    // A node without a component is data shown by a widget, such as a cell, and the table reads
    // attrs while painting, so a repaint is enough to show the new value.
    Component c = n.c;
    if (c == null) {
      Node w = widgetOf(n);
      if (w != null) {
        w.c.repaint();
      }
      return;
    }
    String text = attrValue(n, "text");
    if (c instanceof JDialog) {
      ((JDialog) c).setTitle(text);
    } else if (c instanceof JLabel) {
      ((JLabel) c).setText(text);
    } else if (c instanceof AbstractButton) {
      ((AbstractButton) c).setText(text);
      Object icon = n.attrs.get("icon");
      if (icon != null) {
        ((AbstractButton) c).setIcon(new ImageIcon(icon instanceof Image ? (Image) icon : getIcon((String) icon)));
      }
    } else if (c instanceof JTextComponent) {
      ((JTextComponent) c).setText(text);
      ((JTextComponent) c).setEditable(!attr(n, "editable").equals("false"));
    }
    if (c instanceof JComponent) {
      if (n.attrs.containsKey("tooltip")) { // a null tip would also end a table's row tips
        ((JComponent) c).setToolTipText(attrValue(n, "tooltip"));
      }
      // Each update with border "true" sets a fresh line border: colour 3 if colours were given,
      // else gray.
      if (attr(n, "border").equals("true")) {
        ((JComponent) c).setBorder(new LineBorder(colors == null ? Color.GRAY : color(3)));
      }
    }
    c.setEnabled(!attr(n, "enabled").equals("false"));
  }

  // shows that a node's children changed
  private void changed(Node n) {
    // A tree is rebuilt from the direct kids of its widget, so only the first level shows. A table
    // fires a structure change, which also rebuilds its columns from the header.
    Node w = widgetOf(n);
    if (w == null) {
      return;
    }
    quiet = true; // the selection that a change clears calls no action
    if (w.c instanceof JTree) {
      DefaultTreeModel model = (DefaultTreeModel) ((JTree) w.c).getModel();
      DefaultMutableTreeNode top = (DefaultMutableTreeNode) model.getRoot();
      top.removeAllChildren();
      for (Node k : w.kids) {
        top.add(new DefaultMutableTreeNode(k));
      }
      model.reload();
    } else if (w.c instanceof JTable) {
      ((AbstractTableModel) ((JTable) w.c).getModel()).fireTableStructureChanged();
    }
    quiet = false;
    // Layout is redone after adding or removing components or items, since sizes may change.
    w.c.revalidate();
    w.c.repaint();
  }

  // the widget tree
  public void add(Object node) {
    add(root, node);
  }

  public void add(Object parent, Object child) {
    Node p = (Node) parent, k = (Node) child;
    if (p == null || k == null) {
      return;
    }
    k.parent = p;
    p.kids.add(k);
    // Windows are not placed in the panel: they get the view's style, are packed, centred on the
    // panel and shown. Other widgets join the parent's component, which must be a Container, and
    // they are not styled here.
    if (k.c instanceof Window) {
      style(k.c);
      ((Window) k.c).pack();
      ((Window) k.c).setLocationRelativeTo(this);
      k.c.setVisible(true);
    } else if (k.c != null) {
      ((Container) p.c).add(wrap(k.c), attrValue(k, "place"));
    }
    changed(p);
  }

  public void remove(Object node) {
    Node n = (Node) node;
    // Detached nodes and root itself have no parent and are ignored.
    if (n == null || n.parent == null) {
      return;
    }
    Node p = n.parent;
    p.kids.remove(n);
    n.parent = null;
    if (n.c instanceof Window) {
      ((Window) n.c).dispose();
    } else if (n.c != null && n.c.getParent() != null) {
      n.c.getParent().remove(n.c);
    }
    changed(p);
  }

  public void removeAll(Object node) {
    if (node != null) {
      // The copy is needed because remove deletes from the same kids list.
      for (Node k : new ArrayList<>(((Node) node).kids)) {
        remove(k);
      }
    }
  }

  public Node find(String name) {
    return find(root, name);
  }

  public Node find(Object parent, String name) {
    Node n = (Node) parent;
    // Depth-first in document order, and the start node itself can match, so the first node
    // carrying that name attribute wins.
    if (n == null || name.equals(n.attrs.get("name"))) {
      return n;
    }
    for (Node k : n.kids) {
      Node found = find(k, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  // properties
  private void set(Object node, String key, Object value) {
    // The value is stored, then update shows it at once, on the component itself or by repainting
    // the widget that shows this item.
    if (node != null) {
      ((Node) node).attrs.put(key, value);
      update((Node) node);
    }
  }

  public void setString(Object node, String key, String value) {
    set(node, key, value);
  }

  /**
   * Unlike attr, this returns null when the key is missing.
   */
  public String getString(Object node, String key) {
    return attrValue(node, key);
  }

  public void setBoolean(Object node, String key, boolean value) {
    set(node, key, value);
  }

  public void setIcon(Object node, String key, Image icon) {
    set(node, key, icon);
  }

  public Image getIcon(String path) {
    return getIcon(path, true);
  }

  /**
   * ImageIcon waits until the image is loaded, while Toolkit.getImage loads it lazily on first
   * use.
   */
  public Image getIcon(String path, boolean preload) {
    return preload ? new ImageIcon(XmlView.class.getResource(path)).getImage()
        : Toolkit.getDefaultToolkit().getImage(XmlView.class.getResource(path));
  }

  // items
  public Node getItem(Object node, int index) {
    List<Node> items = items(node);
    // Out-of-range indexes, including the -1 for no selection, give null.
    return index >= 0 && index < items.size() ? items.get(index) : null;
  }

  public int getSelectedIndex(Object node) {
    Component c = comp(node);
    // Gives -1 when nothing is selected or the node is neither a tree nor a table.
    return c instanceof JTree ? ((JTree) c).getMinSelectionRow() : c instanceof JTable ? ((JTable) c).getSelectedRow() : -1;
  }

  public Node getSelectedItem(Object node) {
    return getItem(node, getSelectedIndex(node));
  }

  public void setSelected(Object node, Object item, boolean selected) {
    Component c = comp(node);
    // An item that is not under this node does nothing. quiet keeps the selection change from
    // running the widget's action.
    int i = items(node).indexOf(item);
    if (i < 0) {
      return;
    }
    quiet = true;
    if (c instanceof JTree) {
      if (selected) {
        ((JTree) c).setSelectionRow(i);
      } else {
        ((JTree) c).removeSelectionRow(i);
      }
    } else if (c instanceof JTable) {
      if (selected) {
        ((JTable) c).setRowSelectionInterval(i, i);
      } else {
        ((JTable) c).removeRowSelectionInterval(i, i);
      }
    }
    quiet = false;
  }

  // events
  public void fireAction(Object node, Object item) {
    // The item is ignored, and the action runs with the argument stored at build time.
    if (node != null) {
      invoke((Node) node);
    }
  }

  // calls the view's public method that the action attribute names, with the node of its argument
  private void invoke(Node n) {
    // The name is the text before '(': "select(tables)" gives "select", and an action without
    // parentheses is used whole.
    String name = attr(n, "action").split("\\(")[0];
    try {
      // getMethods lists the runtime class's public methods, inherited ones included. The first
      // method with the matching name and parameter count is called, and if none matches nothing
      // happens. Failures, including exceptions thrown by the action, are printed and not
      // rethrown.
      for (Method m : getClass().getMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == (n.arg == null ? 0 : 1)) {
          m.invoke(this, n.arg == null ? new Object[0] : new Object[] {n.arg});
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // focus and layout
  public void requestFocus(Object node) {
    setFocus(node);
  }

  public boolean setFocus(Object node) {
    Component c = comp(node);
    // If the component already has focus this returns true without a request; otherwise it returns
    // requestFocusInWindow's answer.
    return c != null && (c.isFocusOwner() || c.requestFocusInWindow());
  }

  public void repaint(Object node) {
    if (comp(node) != null) {
      comp(node).repaint();
    }
  }

  public void doLayout(Object node) {
    if (comp(node) != null) {
      comp(node).doLayout();
    }
  }

  // the bounds of a table's row
  public Rectangle getRectangle(Object item, String key) {
    Node row = (Node) item;
    if (row == null || !(comp(row.parent) instanceof JTable)) {
      return null;
    }
    JTable table = (JTable) row.parent.c;
    // The key is not used. The row's rectangle is taken at column 0 and widened to the table's
    // full width.
    Rectangle r = table.getCellRect(items(row.parent).indexOf(row), 0, true);
    r.width = table.getWidth();
    return r;
  }

  public void scrollToVisible(Object node, int x, int y, int width, int height) {
    if (comp(node) instanceof JComponent) {
      ((JComponent) comp(node)).scrollRectToVisible(new Rectangle(x, y, width, height));
    }
  }

  // look and life
  public void setColors(int background, int text, int textbackground, int border, int disable, int hover,
      int press, int focus, int select) {
    // The argument order fixes the indexes that color, the button listener and style use.
    colors = new int[] {background, text, textbackground, border, disable, hover, press, focus, select};
    style(this);
  }

  public void setFont(Font font) {
    super.setFont(font);
    if (root != null) { // null while JPanel's constructor sets the look and feel's font
      this.font = font;
      style(this);
    }
  }

  private Color color(int part) {
    // Color(int) takes the low 24 bits as RGB and makes the colour opaque.
    return new Color(colors[part]);
  }

  // gives a component and those inside it the font and colours that the view was given
  private void style(Component c) {
    // The panel itself already got the font from super.setFont, so only the components inside it
    // are changed.
    if (font != null && c != this) {
      c.setFont(font);
    }
    if (colors != null) {
      // Text fields, trees, tables and scroll viewports use the text background (2), and
      // everything else uses the plain background (0).
      boolean field = c instanceof JTextComponent || c instanceof JTree || c instanceof JTable || c instanceof JViewport;
      c.setBackground(color(field ? 2 : 0));
      c.setForeground(color(1));
      if (c instanceof JTextComponent) {
        ((JTextComponent) c).setDisabledTextColor(color(4));
        ((JTextComponent) c).setSelectionColor(color(8));
        ((JTextComponent) c).setBorder(new LineBorder(color(3)));
      } else if (c instanceof JTable) {
        ((JTable) c).setSelectionBackground(color(8));
        ((JTable) c).setSelectionForeground(color(1));
        ((JTable) c).setGridColor(color(3));
      } else if (c instanceof JTree) {
        // The cast relies on the tree still using its default renderer.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) ((JTree) c).getCellRenderer();
        renderer.setBackgroundNonSelectionColor(color(2));
        renderer.setBackgroundSelectionColor(color(8));
        renderer.setTextNonSelectionColor(color(1));
        renderer.setTextSelectionColor(color(1));
        renderer.setBorderSelectionColor(color(7));
      }
    }
    // Recursion reaches nested components, but dialogs lie outside this panel's hierarchy, which
    // is why add styles them separately.
    if (c instanceof Container) {
      for (Component k : ((Container) c).getComponents()) {
        style(k);
      }
    }
  }

  public boolean destroy() {
    // Every node directly under root is removed, which disposes dialogs and takes components out
    // of the panel. The result is always true.
    removeAll(root);
    return true;
  }
}
