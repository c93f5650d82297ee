/*
 * Shows tables from an XML namespace document that is read from a zip archive fetched over TCP, in
 * a tree-and-table layout. init sets the address, loads the layout when this instance owns the
 * view, loads the namespace and shows the first table. Choosing a tree node runs selectTable,
 * which opens the table's Device by class name, builds the column header and fills one view row
 * per "data" child. Cell edits go through the device while it is started and into the model
 * otherwise. Static row caches are shared across calls and must be reset whenever rows or the
 * current table change.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import unnamed.XmlView;
import unnamed.ZipLoader;
import unnamed.ModelListener;
import unnamed.ViewListener;
import unnamed.Device;

/**
 * Subclasses supply the address-dependent parts: getBasePath feeds resolvePath, and canRetry
 * decides whether a failed namespace load gets a second attempt.
 */
public abstract class RdvAbstract extends XmlView implements ModelListener,
ViewListener {
  // model
	public Object namespace = null;
  // view
  public Object headerDoc, focusedNode, tableView, currentTable, columnsDoc, treeView, mainSplitPanel,
  statusPanel, messageLabel, toolbar, stat1, stat2, stat3;
  /**
   * deviceClassName lets openDevice keep the running device when a new table names the same class,
   * and headerName lets buildHeader skip re-parsing an unchanged header file.
   */
  private String deviceClassName = "", headerName = "";
  
  public Device device = null;
  /**
   * unanimIcon is shown on the "animate" button while the device is stopped, and animIcon while it
   * runs.
   */
  public Image unanimIcon = null, animIcon = null;
  public Applet applet = null;
  public Object tcpAddressField = null;
  
  // configuration, model
  public int rate = 500;
  /**
   * A null or empty address makes loadNamespace return null without any connection attempt.
   */
  public String tcpAddress;
  /**
   * In an applet this is replaced by the document base port, which java.net.URL reports as -1 when
   * the URL names no port.
   */
  public int tcpPort = 80;
  public String zipName = "namespace.zip";

  // variables used to make table access as fast as possible
  public static int lastAccessedViewRow = -1;
  /**
   * Each cache pairs a row index with its node, and -1 marks it empty. The fields are static, so
   * every instance shares them, and a stale pair would return the old node for the same index
   * until resetRowCache runs.
   */
  public static Object lastAccessedViewRowNode = null;
  public static int lastAccessedModelRow = -1;
  public static Object lastAccessedModelRowNode = null;
  /**
   * With ownsView false, init loads no layout, showTable builds no tree, and selectTable stops
   * right after setting currentTable, so no device is opened and no rows are built.
   */
  public boolean ownsView = true;
  
  public RdvAbstract() {
    this(true);
  }
  
  public RdvAbstract(boolean ownsView) {
    this.ownsView = ownsView;
  }
  
  /**
   * ownsView keeps its field default of true here.
   */
  public RdvAbstract(Applet applet) {
    this.applet = applet;
  }
  
  /**
   * The order matters: the address must be known before loadNamespace, and the layout must exist
   * before showTable, which fills treeView.
   */
  public void init() {
    if (this.applet != null) {
      // requested address:port
      this.tcpAddress = applet.getDocumentBase().getHost();
      this.tcpPort = applet.getDocumentBase().getPort();
    } else {
      // A standalone instance keeps any address already set and falls back to localhost only when
      // none is set.
      if (tcpAddress == null) {
        tcpAddress = "localhost";
      }
    }
    
    if (this.ownsView) {
      loadLayout("/rdv.xml");
    }
    this.namespace = loadNamespace();
    
    // loadNamespace returns null only when the address is empty, because its fallback tag covers
    // every other failure, so init stops here without showing anything.
    if (namespace == null) {
      return;
    }
    // Row 0 makes the first table the initial selection.
    showTable(0);
  }
  
  /**
   * A parse failure is only printed, so the lookups below still run and may leave widget fields
   * null.
   */
  public void loadLayout(String layout) {
    try {
      add(parse(layout));
    } catch (Exception e1) {
      System.out.println(e1.getMessage());
      e1.printStackTrace();
    }
    try {
      treeView = find("treeView");
      toolbar = find("toolbar");
      mainSplitPanel = find("mainSplitPanel");
      tableView = find(mainSplitPanel, "tableView");
      statusPanel = find("statusPanel");
      stat1 = find(statusPanel, "stat1");
      stat2 = find(statusPanel, "stat2");
      stat3 = find(statusPanel, "stat3");
      messageLabel = find(statusPanel, "message");
      tcpAddressField = find("tcpAddress");
      unanimIcon = getIcon("/unanim.gif", false);
      animIcon = getIcon("/anim.gif");
      // Standalone instances go through applyTheme so that a subclass can override the theme,
      // while applets get the fixed colors directly.
      if (applet != null) {
        setThemeColors();
      } else {
        applyTheme();
      }
      
      // In an applet the address field is read-only because the address comes from the document
      // base. Standalone, the address and zip name are forced back to their defaults, overriding
      // any earlier value, and the password menu is disabled.
      if  (applet != null) {
        setBoolean(find("p1"), "border", true);
        setBoolean(tcpAddressField, "editable", false);
      } else {
        tcpAddress = "localhost";
        zipName = "namespace.zip";
        Object menu = find("changePassword");
        if (menu != null) {
          setBoolean(menu, "enabled", false);
        }
      }
      updateTcpAddress(applet);
    } catch (Exception e) {
      message(e);
    }
  }
  
  public Object loadNamespace() {
    return loadNamespace(true);
  }
  
  // when loading fails, retries once if the subclass allows it
  private Object loadNamespace(boolean first) {
    InputStream isNamespace = null;
    Object ret = null;
    try {
        if (tcpAddress == null || tcpAddress.length() == 0) {
          return ret;
        }
        // The zip path comes from resolvePath: a base path of "app/" and "namespace.zip" give
        // "/app/namespace.zip".
        ZipLoader loader = new ZipLoader(tcpAddress, tcpPort, resolvePath(tcpAddress, zipName));
        isNamespace = loader.openEntry("namespace.xml");
        ret = parseNamespace(isNamespace);
    } catch (Exception e) {
      message(e);
    } finally {
      // Closing in finally releases the entry stream even when parsing throws.
      try {
        if (isNamespace != null) {
          isNamespace.close();
        }
      } catch (Exception e) {
        message("Error closing file:" + e.getMessage());
      }
    }
    
    if (ret == null) {
      if (first && canRetry(tcpAddress, tcpPort)) {
        // retry with other options
        return loadNamespace(false);
      } else if (ret == null) {
        ret = createTag(null, "definitions");
      }
    }
    return ret;
  }

  /**
   * Clears the tree and table, drops cached rows, and reloads the namespace if it was lost. It
   * then adds one tree node per "table" child, labelled with that table's "name" text.
   */
  public void showTable(int row) {
    try {
      if (ownsView) {
        removeAll(treeView);
        clearTable();
      }
      resetRowCache();
      
      if (namespace == null) {
        namespace = loadNamespace();
      }
      
      int branches = count(namespace, "table");
      // With no tables the tree stays empty and nothing is selected.
      if (branches == 0) {
        return;
      }
      if (ownsView) {
        Object treeSubitem;
        for (int i = 0; i < branches; i++) {
          treeSubitem = create("node");
          String s = textOf(child(child(namespace, "table", i), "name", 0));
          setString(treeSubitem, "text", s);
          add(treeView, treeSubitem);
        }
        
        // -1 selects the last table
        if (row == -1) {
          row = branches - 1;
        }
        Object treeItem = getItem(treeView, row);
        if (treeItem != null) {
          setSelected(treeView, treeItem, true);
          // Firing the tree's action for the chosen item lets whatever the layout binds to it run,
          // as it would after a user click.
          fireAction(treeView, treeItem);
          requestFocus(treeView);
        }
      }
    } catch (Exception e) {
      message(e);
    }
  }
  
  public void rowSelected() {
    message("");
  }
  
  /**
   * Both header fields are nulled so the next buildHeader parses the header files again, and the
   * device is stopped because its table is being removed.
   */
  public void clearTable() {
    remove(headerDoc);
    
    removeAll(tableView);
    removeAll(headerDoc);
    headerDoc = null;
    columnsDoc = null;
    stopAnimation();
  }
  
  /**
   * The table comes from the tree's current selection. row only names the table row to select
   * afterwards, and values below -1 are rejected.
   */
  public void selectTable(int row) {
    try {
      resetRowCache();
      stopAnimation();
      
      if (row < -1) {
        message("bad tree index " + row);
        return;
      }
      
      currentTable = child(namespace, "table", getSelectedIndex(treeView));
 
      if (currentTable == null) {
        return;
      }

      // openDevice and buildHeader must run before refreshTable, because rows are built from the
      // columns that buildHeader loads. A rate that is missing or not a number throws from
      // parseInt; the exception is reported and the old rate is kept.
      if (ownsView) {
        openDevice(currentTable);
        buildHeader(currentTable);
        onTableSelected(currentTable);
        refreshTable(row);
        Object rateField = find("rateField");
        rate = Integer.parseInt(readRate(currentTable));
        setString(rateField, "text", readRate(currentTable));
      }
    } catch (Exception e) {
      message(e);
    }
  }
  
  public void afterRowChange(int row) { 
  }
  
  /**
   * Only the tree or the table is recorded, so animateUnanimate can hand focus back to the last
   * one of them that held it.
   */
  public boolean setFocus(Object node) {
    if (node == this.tableView || node == this.treeView) {
      this.focusedNode = node;
    }
    return super.setFocus(node);
  }

  // Form events
  public void treeNodeSelected() {
    // A newly chosen table always starts with its first row selected.
    message("");
    selectTable(0);

    requestFocus(treeView);
  }
  
  /**
   * Requests beyond the end are clamped. Example: 5 rows and row 9 select row 4. An empty table or
   * a negative index selects nothing and skips afterRowChange.
   */
  private void selectRow(int rowNb) {
    int size = getRowCount();
    if (rowNb >= size) {
      rowNb = size - 1;
    }
    if (rowNb >= 0) {
      int oldRowNb = getSelectedIndex(tableView);
      if (oldRowNb != rowNb) {
        if (oldRowNb >= 0) {
          setSelected(tableView, getItem(tableView, oldRowNb), false);
        }
        setSelected(tableView, getItem(tableView, rowNb), true);
      }
      afterRowChange(rowNb);
    }
  }
  
  private void resetRowCache() {
    RdvAbstract.lastAccessedViewRow = -1;
    RdvAbstract.lastAccessedViewRowNode = null;
    RdvAbstract.lastAccessedModelRow = -1;
    RdvAbstract.lastAccessedModelRowNode = null;
  }
  
  public void onTableSelected(Object view) {
    
  }
  
  /**
   * A layout without a "tooltip" column yields -1, so every column is then shown as cell text.
   */
  public void refreshTable(int selectedRow) {
    int nColumns = getColumnCount();
    int nRows = getRowCount();
    int valueIndex = getNumberColumnName("tooltip");
    
    for (int i = 0; i < nRows; i++) {
      buildRow(i, nColumns, valueIndex);
    }
    selectRow(selectedRow); 

    // shows selection and bounds
    updateSelectionBounds();
    repaint(mainSplitPanel);
  }
  
  /**
   * Calling getModelRowNode first primes the model cache, so each getModelCell call in the loop
   * reuses the row node. The tooltip column's text goes onto the row itself, but its empty cell is
   * still added so that later columns keep their positions.
   */
  private void buildRow(int i, int nColumns, int valueIndex) {
    getModelRowNode(i);
    Object row = XmlView.create("row");
    for (int j = 0; j < nColumns; j++) {
      Object modelCell = getModelCell(i, j);
      Object viewCell = createCell(i, j);
      setBoolean(viewCell, "i18n", false); // we set off translation on cell texts
      String s = "";
      if (modelCell != null) {
        s = textOf(modelCell);
      }
      if (s == null) {
        s = "";
      }
      if (j == valueIndex) {
        if (!s.equals("")) {
          setString(row, "tooltip", s);
        }
      } else {
        setString(viewCell, "text", s);
      }
      add(row, viewCell);
    }
    add(tableView, row);
  }

  public void onAnimate() {
    
  }
  // view handling...
  public Object createCell(int row, int col) {
    Object cell = XmlView.create("cell");
    setString(cell, "name", "cell" + row + "_" + col);
    return cell;
  }
  
  // NOTE: we return the text only, and ignore the style (color, font, etc)
  public String getViewCellValue(int row, int col) {
    // Reuses the shared view cache, so repeated reads of one row look it up only once.
    if (lastAccessedViewRow != row) {
      lastAccessedViewRow = row;
      lastAccessedViewRowNode = getItem(tableView, row);
    }
    Object cell = getItem(lastAccessedViewRowNode, col);
    return getString(cell, "text");
  }

  /**
   * Value columns are reformatted for display, and any exception, including a column without a
   * type, leaves the raw text as it is.
   */
  public void setViewCellValue(int row, int col, String s) {
    /* update view */
    Object rowNode = getViewRowNode(row);
    try {
      if (getColumnType(col).equals("value")) {
        s = getGoodFormat(row, s);
      }
    } catch (Exception e) {
      // nothing to do...
    }
    if (s == null) {
      s = "";
    }

    Object cellNode = getItem(rowNode, col);
    setString(cellNode, "text", s);
  }
  
  // model handling...
  
  /**
   * formats a raw value according to the format, type and precision
   * attributes of the given model row
   */
  public String getGoodFormat(int row, String s) throws Exception {
    String retVal = s;
    Object node = getModelRowNode(row);
    if (s != null && !s.equals("")) {
      String format = getModelCellValue(node, "format");
      if (format == null || format == "")
        return retVal;
      if (format.equals("unsigned") || format.equals("signed")) {
        long out;
        try {
          out = Long.parseLong(retVal);
        } catch(Exception e) {
          message("can't convert to long " + retVal);
          return "";
        }

        if (format.equals("signed")) {
          // getModelCellValue returns "" for a missing tag, so type is never null here.
          String type = getModelCellValue(node, "type");

          if((type.equals("register")
              || type.equals("coils")
              || type.equals("discrete input")
              || type.equals("input register"))
              && out > Short.MAX_VALUE) {
            out = out - 0x10000L;
          }

          if((type.equals("int32") || type.equals("int32swap")) && out > Integer.MAX_VALUE) {
            out = out - 0x100000000L;
          }
        }

        String precision = getModelCellValue(node, "precision");
        if (precision != null && precision.length() > 0) {
        	// Scaling happens after the sign correction and rounds to the nearest long. A
        	// precision that is not a number throws from calcCoeff.
        	out = Math.round(out * calcCoeff(precision));
        }
        
        retVal = Long.toString(out);
      } else if (format.equals("hexa")) {
        long out = Long.parseLong(retVal);
        retVal = "16#" + Long.toHexString(out);
      } else if (format.equals("bits")) {
        long out = Long.parseLong(retVal);
        retVal = "2#" + Long.toBinaryString(out);
      }else if (format.equals("ascii")) {
        char out = (char)Long.parseLong(retVal);
        retVal = "'" + out + "'";
      } else if(format.equals("message")) {
        int out = Integer.parseInt(retVal);
        switch(out) {
          case 1:
            retVal = "A message";
            break;
          case 2:
            retVal = "A second message";
            break;
          default:
            retVal = "default message";
            break;
        }
      }
    }
    return retVal;
  }
  
  public static double calcCoeff(String coeff) throws Exception {
    return Double.valueOf(coeff);
  }
  
  public void displayStats(String a, String b, String c) {
    setString(stat1, "text", a);
    setString(stat2, "text", b);
    setString(stat3, "text", c);
  }
  
  /**
   * Looks up the row only when the index differs from the cached one. Example: reading columns 0
   * to 4 of row 7 looks up the seventh "data" child once.
   */
  public Object getModelRowNode(int row) {
    if (lastAccessedModelRow != row) {
      lastAccessedModelRow = row;
      lastAccessedModelRowNode = child(currentTable, "data", row);
    }
    return lastAccessedModelRowNode;
  }
  
  public Object getViewRowNode(int row) {
    if (lastAccessedViewRow != row) {
      lastAccessedViewRow = row;
      lastAccessedViewRowNode = getItem(tableView, row);
    }
    return lastAccessedViewRowNode;
  }
  
  /**
   * The column's "name" attribute doubles as the child tag to read, so a column named "value"
   * reads the row's "value" element.
   */
  public Object getModelCell(int row, int col) {
    return child(getModelRowNode(row), getColumnType(col), 0);
  }

  public String getModelCellValue(int row, int col) {
    return getModelCellValue(getModelRowNode(row), col);
  }
  
  public String getModelCellValue(Object node, int col) {
    return getModelCellValue(node, getColumnType(col));
  }
  
  /**
   * A missing tag and a tag without text both read as "", so callers never see null.
   */
  public String getModelCellValue(Object node, String name) {
    Object cell = child(node, name, 0);

    if (cell == null) {
      return "";
    }
    String value = textOf(cell);
    if (value == null) {
      return "";
    }
    return value;
  }
  
  /**
   * Columns are the "column" elements of the parsed header: "text" holds the label and "name"
   * holds the model tag.
   */
  public Object getColumnNode(int col) {
    return child(columnsDoc, "column", col);
  }
  
  public String getColumnName(int col) {
    return attr(getColumnNode(col), "text");
  }
  
  public String getColumnType(int col) {
    return attr(getColumnNode(col), "name");
  }
  
  public int getColumnCount() {
    return count(columnsDoc, "column");
  }

  public int getNumberColumnValue() {
    return getNumberColumnName("value");
  }
  
  /**
   * Returns the first column whose type matches, or -1 when there is none.
   */
  public int getNumberColumnName(String columnName) {
    int result = -1;
    int nColumns = getColumnCount();
    
    for (int i = 0; i < nColumns; i++) {
      if (getColumnType(i).equals(columnName)) {
         result = i;
         break;
      }
    }
    
    return result; 
  }
 
  public int getRowCount() {
    return count(currentTable, "data");
  }
  
  /**
   * The table's "header" attribute names the header resource, or defaultHeaderName when it is
   * absent. The same name with a built header reuses the widget. Otherwise the file is parsed
   * twice, as widgets and as a DOM for the columns. Without a view headerDoc stays null, so the
   * columns are always re-parsed.
   */
  public void buildHeader(Object n) {
     
     try {
       String headerName = attrValue(n, "header");
       if (headerName == null) {
         headerName = this.defaultHeaderName();
       }

       boolean sameHeader = false;
       if (this.headerDoc != null && headerName.equals(this.headerName)) {
         sameHeader = true;
       }
       if (sameHeader) {
         if (ownsView) {
           removeAll(tableView);
           add(tableView, headerDoc);
         }
       } else {
      
         if (ownsView) {
           clearTable();
           headerDoc = parse("/" + headerName);
         }
         columnsDoc = parseDOM("/" + headerName);

         this.headerName = headerName;
         if (ownsView) {
           add(tableView, headerDoc);
         }
       }
     } catch (IOException e) {
       message(e);
     }
  }
  
  // keeps the current device when the requested class is unchanged
  private Device openDevice(Object table) {
    try {
      String className = textOf(child(table, "device", 0));
      if (className == null) {
        throw new Exception("missing device class declaration in <device> tag");
      }
      if (this.device != null) {
        device.stop();
      }
      if (device == null || !className.equals(deviceClassName)) {
        if (device != null) {
          this.device.dispose();
          this.device = null;
        }
        // Loading without initialising defers static setup until newInstance, after the Device
        // type check has passed.
        Class<?> deviceClass = Class.forName(className, false, RdvAbstract.class.getClassLoader());
        if (!Device.class.isAssignableFrom(deviceClass)) {
          throw new Exception("class " + className + " declared in <device> tag is not a device");
        }
        this.device = (Device)deviceClass.newInstance();
        device.setModel(this);
        device.setView(this);
      }
      deviceClassName = className;
      return device;
    } catch(Exception e) {
      message(e);
      return null;
    }
  }
  
  public String readRate(Object table) {
    return textOf(child(table, "rate", 0));
  }
  
  // model handling...
  // writes value into the field (or tag) designed by row and col
  public boolean setModelCellValue(int row, int col, String value) {
    return setModelCellValue(getModelRowNode(row), col, value);
  }
  
  public boolean setModelCellValue(Object node, int col, String value) {
    return setModelCellValue(node, getColumnType(col), value);
  }

  /**
   * A null value becomes "", and a null name or node returns false. While the device runs, only
   * the "value" column is written, through the device, after converting prefixed text back to
   * decimal ("16#ff" gives "255", "2#101" gives "5", "'A'" gives "65"). Other columns are ignored
   * and still return true.
   */
  public boolean setModelCellValue(Object node, String name, String value) {

    if(value == null) {
      value = "";
    }
    if(name == null) {
      return false;
    }
    if(node == null) {
      return false;
    }
    // device running: write through the device
    if(isDeviceRunning()) {
      if(name.equals("value")) {
        try {
           if(value.startsWith("2#")) { //binary
             value = Long.valueOf(value.substring(2), 2).toString();
           }
           else if(value.startsWith("16#")) { //hexadecimal
             value = Long.valueOf(value.substring(3), 16).toString();
           }
           else if(value.startsWith("'")) { //ascii
             // A lone quote has no second character, which throws and returns false.
             value =  String.valueOf((long)value.charAt(1));
           }
        } catch (Exception ex) {
          message("Syntaxe error: " + ex.getMessage());
          return false;
        }

        try {
          device.write(node, value);
        } catch(Exception e) {
          message(e.getMessage());
          return false;
        }
      }
    } else {// device stopped: update the model
      // While the device is stopped the model is edited directly, and a missing tag is created
      // only for non-empty values.
      Object cell = child(node, name, 0);
      if (cell == null && !value.equals("")) {
        cell = createTag(node, name, 0);
      }

      if (cell != null) {
        setText(cell, value);
      }
    }
    return true;
  }
  
  public boolean setModelValue(int row, String value) {
    return setModelCellValue(row, getNumberColumnName("value"), value);
  }
  
  /**
   * The label is touched only when this instance owns the view, while the trace is printed in
   * every case.
   */
  public void message(Exception e) {
    if (this.ownsView) {
      setString(messageLabel, "text", e.getMessage());
    }
    e.printStackTrace();
  }

  public void message(String s) {
    setString(messageLabel, "text", s);
  }
  
  public void applyTheme() {
    setThemeColors();
  }
  
  /**
   * A fixed font and a fixed color palette passed to setColors.
   */
  public void setThemeColors() {
    setFont(new Font("Tahoma", Font.PLAIN, 11));
    setColors(0xDAEFFF, 0x000000, 0xFFFFFF, 0x909090, 0xB0B0B0, 0xEDEDED, 0xC7C5B2, 0xE68B2C, 0xFFFFCC);
  }
  
  // Animate Stop events
  public void animateUnanimate() {
    // Does nothing until a table is selected, then toggles the device between started and stopped.
    if (currentTable == null) {
        return;
    }
    message("");
    requestFocus(getFocusedNode());
    if ((device != null) && device.isStarted()) {
      stopAnimation();
    } else {
      startAnimation();
    }
    onAnimate();
  }

  /**
   * If start fails, including when no device was opened, the icon and tooltip stay in the stopped
   * state.
   */
  public void startAnimation() {
    try {
      device.start();
      setIcon(find("animate"), "icon", animIcon);
      setString(find("animate"), "tooltip", "Stop animation");
    } catch (Exception e) {
      message(e.getMessage());
    } 
  }

  /**
   * The button is reset even without a device, so clearTable can call this at any time.
   */
  public void stopAnimation() {
    if (device != null) {
      device.stop();
    }
    setIcon(find("animate"), "icon", unanimIcon);
    setString(find("animate"), "tooltip", "Start animation");
  }
  
  public boolean isDeviceRunning() {
    return device != null? device.isStarted(): false;
  }

  public void messageDialog(String message) {
    messageDialog("RDE", message);
  }
  
  /**
   * Builds the box from "/messageDialog.xml", sets its caption and body, and focuses its "ok"
   * button. closeDialog removes it again.
   */
  public void messageDialog(String title, String message) {
    try {
      Object box = parse("/messageDialog.xml");
      setString(box, "text", title);
      setString(find(box, "messageBody"), "text", message);
      add(box);
      requestFocus(find(box, "ok"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void closeDialog(Object dialog) {
    remove(dialog);
  }
  
  public String getTcpAddress() { 
    return tcpAddress;
  }
  
  public int getRate() {
    return rate;
  }
  
  public Object getFocusedNode() {
    return this.focusedNode;
  }
  
  /**
   * An applet shows only the document host. Standalone shows "address:zip", for example
   * "localhost:namespace.zip".
   */
  public void updateTcpAddress(Applet applet) {
    if (applet != null) {
      tcpAddress = applet.getDocumentBase().getHost();
      if(tcpAddressField == null) {
        System.out.println("missing tcpAddress identifier in rde.xml");
        return;
      }
      setString(tcpAddressField, "text", tcpAddress);
    } else {
      setString(tcpAddressField, "text", tcpAddress + ":" + zipName);
    }
  }
  
  /**
   * lays out the table view and scrolls the selected row into view
   */
  public void updateSelectionBounds() {
    doLayout(tableView);
    Rectangle r = getRectangle(getSelectedItem(tableView), "bounds");
    if (r == null) {
      return;
    }
    scrollToVisible(tableView, r.x, r.y, 0, r.height);  
  }
  
  /**
   * The device is stopped before the parent tears the view down.
   */
  public boolean destroy() {
    stopAnimation();
    super.destroy();
    return true;
  }
  
  // abstract methods
  public abstract String getHttpRoot(String tcpAddress);
  public abstract String getBasePath(String tcpAddress);
  /**
   * Consulted only after the first load attempt fails.
   */
  public abstract boolean canRetry(String tcpAddress, int tcpPort);
  public abstract String getDefaultUnitId();
  
  /**
   * Used when a table has no "header" attribute.
   */
  public String defaultHeaderName () {
  	return "dataheader.xml";
  }
  
  /**
   * True only when s has no dot: "10" gives true and "0.1" gives false.
   */
  public boolean isMultiplier(String s) {
    if(s.indexOf(".") == -1) {
        return true;
    }
    return false;
  }
  
  /**
   * An empty base path returns name unchanged. Otherwise surrounding slashes are trimmed and one
   * leading slash is added: "/app/" gives "/app/namespace.zip", and "/" gives "/namespace.zip".
   * name must be non-empty, and a leading slash on it is not doubled.
   */
  public String resolvePath(String tcpAddress, String name) {
    String basePath = getBasePath(tcpAddress);
    String path = "";
    if (basePath.length() == 0) {
      return name;
    }
    boolean lastSlash = basePath.charAt(basePath.length() - 1) == '/';
    boolean firstSlash = basePath.charAt(0) == '/';
    if (lastSlash) {
      basePath = basePath.substring(0, basePath.length() - 1);
    }
    if (firstSlash && basePath.length() > 0) {
      basePath = basePath.substring(1);
    }
    if (basePath.length() > 0) {
      path = "/" + basePath;
    }

    if (name.charAt(0) == '/') {
      path += name;
    } else {
      path += "/" + name;
    }
    return path;
  }
  
}
