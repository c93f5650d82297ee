/*
 * Runs the standalone viewer and its applet form against a local HTTP server that serves an
 * in-memory zip of the namespace file, then checks the tree, table, messages, value formatting,
 * writes and animation through Swing widgets found by type. Every touch of Swing goes through edt,
 * which runs the code on the event dispatch thread and waits for it. Checks that depend on the
 * device's polling use waitFor instead of asserting at once.
 */
package com.zentevo.rdelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each test starts the viewer as Rdv.main does, against the zip of stubs/namespace.xml served here.
public class RdvTest {
  private static HttpServer server;

  @BeforeClass
  public static void serveNamespace() throws Exception {
    // The zip is built once for the whole class, holding a single entry named namespace.xml, read
    // from a path relative to the working directory.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("namespace.xml"));
      out.write(Files.readAllBytes(Paths.get("stubs/namespace.xml")));
    }
    // Port 0 lets the system pick a free port, and tests read it back from getAddress.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/namespace.zip", exchange -> {
      // The length is sent up front, so the client reads exactly the zip's bytes.
      exchange.sendResponseHeaders(200, zip.size());
      exchange.getResponseBody().write(zip.toByteArray());
      exchange.close();
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  private static <T> T edt(Callable<T> call) throws Exception {
    // An assertion or exception thrown inside call comes back from get wrapped in
    // ExecutionException, so it still fails the test.
    FutureTask<T> task = new FutureTask<>(call);
    SwingUtilities.invokeLater(task);
    return task.get();
  }

  private static Rdv start(int port) throws Exception {
    return edt(() -> {
      Rdv rdv = new Rdv();
      // As in main, the port is set before init, which loads the namespace.
      rdv.tcpPort = port;
      rdv.init();
      return rdv;
    });
  }

  /**
   * Searches depth first in component order, without looking inside matches, so get(0) is the
   * first such widget in the hierarchy.
   */
  private static <T> List<T> widgets(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) {
        found.add(type.cast(k));
      } else if (k instanceof Container) {
        found.addAll(widgets((Container) k, type));
      }
    }
    return found;
  }

  private static String message(Rdv rdv) {
    return rdv.getString(rdv.messageLabel, "text");
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Checks on the event dispatch thread up to 50 times, 100 ms apart (about five seconds), and
    // the final assert fails the test if the condition still does not hold.
    for (int i = 0; i < 50 && !edt(condition); i++) {
      Thread.sleep(100);
    }
    assertTrue(edt(condition));
  }

  private static JDialog shownDialog() {
    // Returns the first showing JDialog among all the windows the application knows.
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) {
        return (JDialog) w;
      }
    }
    return null;
  }

  @Test
  public void listsTablesOfNamespaceFetchedOverHttp() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    JTree tree = widgets(rdv, JTree.class).get(0);
    edt(() -> {
      assertEquals(2, tree.getRowCount());
      assertEquals("Registers", tree.getPathForRow(0).getLastPathComponent().toString());
      assertEquals("Status", tree.getPathForRow(1).getLastPathComponent().toString());
      assertEquals("localhost:namespace.zip", widgets(rdv, JTextField.class).get(1).getText());
      return null;
    });
  }

  @Test
  public void failedFetchLeavesEmptyNamespaceAndShowsError() throws Exception {
    int closedPort;
    // Closing the socket frees a port that nothing listens on, so the fetch is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Rdv rdv = start(closedPort);
    assertEquals(0, rdv.count(rdv.namespace, "table"));
    assertEquals(0, widgets(rdv, JTree.class).get(0).getRowCount());
    assertTrue(widgets(rdv, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).contains("refused")));
  }

  @Test
  public void resolvePathJoinsBasePathAndName() {
    Rdv rdv = new Rdv() {
      public String getBasePath(String base) {
        return base;
      }
    };
    // With getBasePath returning its argument, the cases trace the joining: "" gives the bare
    // name, "/" and "/app/" are prefixed as they are, and "app" with "/namespace.zip" gives
    // "/app/namespace.zip" with a single slash between.
    assertEquals("namespace.zip", rdv.resolvePath("", "namespace.zip"));
    assertEquals("/namespace.zip", rdv.resolvePath("/", "namespace.zip"));
    assertEquals("/app/namespace.zip", rdv.resolvePath("/app/", "namespace.zip"));
    assertEquals("/app/namespace.zip", rdv.resolvePath("app", "/namespace.zip"));
  }

  @Test
  public void showsSelectedTableAndSwitchesTables() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    JTable table = widgets(rdv, JTable.class).get(0);
    edt(() -> {
      assertEquals("Name", table.getColumnName(0));
      assertEquals(3, table.getRowCount());
      assertEquals("speed", table.getValueAt(0, 0));
      assertEquals("65535", table.getValueAt(0, 4));
      assertNull(table.getValueAt(0, 5));
      // y is two pixels into the first row and x is 5, so the synthetic mouse event falls on row
      // 0.
      int y = table.getCellRect(0, 0, true).y + 2;
      assertEquals("Axis speed", table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, 5, y, 0, false)));
      assertEquals(0, table.getSelectedRow());
      assertEquals("500", widgets(rdv, JTextField.class).get(0).getText());
      rdv.showTable(-1);
      Object header = rdv.headerDoc;
      assertEquals(4, table.getRowCount());
      assertEquals("flags", table.getValueAt(0, 0));
      assertEquals(250, rdv.getRate());
      widgets(rdv, JTree.class).get(0).setSelectionRow(0);
      assertEquals(3, table.getRowCount());
      assertEquals("speed", table.getValueAt(0, 0));
      // After switching away and back, the same header object is shown again.
      assertSame(header, rdv.headerDoc);
      return null;
    });
  }

  @Test
  public void selectTableReportsBadDeclarations() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    edt(() -> {
      Object table = rdv.child(rdv.namespace, "table", 0);
      // A rate that is not a number yields parseInt's NumberFormatException message in the message
      // label. The next cases show a class that is not a device, then a table without a device
      // tag.
      rdv.setText(rdv.child(table, "rate", 0), "fast");
      rdv.selectTable(0);
      assertEquals("For input string: \"fast\"", message(rdv));
      rdv.setText(rdv.child(table, "rate", 0), "500");
      rdv.setText(rdv.child(table, "device", 0), "java.lang.String");
      rdv.selectTable(0);
      assertEquals("class java.lang.String declared in <device> tag is not a device", message(rdv));
      rdv.remove(rdv.child(table, "device", 0));
      rdv.selectTable(0);
      assertEquals("missing device class declaration in <device> tag", message(rdv));
      return null;
    });
  }

  @Test
  public void animateShowsFormattedValuesAndStatsUntilStopped() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    JTable table = widgets(rdv, JTable.class).get(0);
    JButton animate = widgets(rdv, JButton.class).get(0);
    edt(() -> {
      animate.doClick();
      assertEquals("Stop animation", animate.getToolTipText());
      assertSame(rdv.animIcon, ((ImageIcon) animate.getIcon()).getImage());
      return null;
    });
    // Values arrive by polling on the device's own schedule, so the test waits for them instead of
    // asserting at once.
    waitFor(() -> "-1".equals(table.getValueAt(0, 4)) && "123".equals(table.getValueAt(2, 4)));
    assertTrue(widgets(rdv, JLabel.class).stream().anyMatch(l -> "rows: 3".equals(l.getText())));
    edt(() -> {
      animate.doClick();
      assertFalse(rdv.isDeviceRunning());
      assertEquals("Start animation", animate.getToolTipText());
      assertSame(rdv.unanimIcon, ((ImageIcon) animate.getIcon()).getImage());
      return null;
    });
  }

  @Test
  public void writesThroughRunningDeviceAndEditsStoppedModel() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    JTable table = widgets(rdv, JTable.class).get(0);
    edt(() -> {
      rdv.showTable(-1);
      rdv.startAnimation();
      // The values use radix#digits and quoted characters; a lone quote is rejected with a
      // message, and setModelValue returns false.
      assertTrue(rdv.setModelValue(0, "2#101"));
      assertTrue(rdv.setModelValue(1, "16#ff"));
      assertTrue(rdv.setModelValue(2, "'B'"));
      assertFalse(rdv.setModelValue(3, "'"));
      assertTrue(message(rdv).startsWith("Syntaxe error: "));
      return null;
    });
    waitFor(() -> "16#5".equals(table.getValueAt(0, 4)) && "2#11111111".equals(table.getValueAt(1, 4))
        && "'B'".equals(table.getValueAt(2, 4)));
    edt(() -> {
      rdv.stopAnimation();
      Object row = rdv.getModelRowNode(0);
      // Once animation is stopped, writes go into the model row instead; an empty unit removes the
      // unit tag.
      assertTrue(rdv.setModelValue(0, "7"));
      assertEquals("7", rdv.getModelCellValue(row, "value"));
      rdv.setModelCellValue(row, "unit", "");
      assertEquals(0, rdv.count(row, "unit"));
      rdv.setModelCellValue(row, "unit", "V");
      assertEquals("V", rdv.getModelCellValue(row, "unit"));
      rdv.startAnimation();
      rdv.destroy();
      assertFalse(rdv.isDeviceRunning());
      return null;
    });
  }

  @Test
  public void getGoodFormatAppliesEachRowsFormat() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    edt(() -> {
      // The traced results show each row's own format: row 0 shows 65535 as -1 and leaves 32767,
      // row 1 shows 4294967295 as -1, row 2 shows 1234 as 123, and non-numeric text gives "".
      assertEquals("-1", rdv.getGoodFormat(0, "65535"));
      assertEquals("32767", rdv.getGoodFormat(0, "32767"));
      assertEquals("-1", rdv.getGoodFormat(1, "4294967295"));
      assertEquals("123", rdv.getGoodFormat(2, "1234"));
      assertEquals("", rdv.getGoodFormat(0, "abc"));
      rdv.showTable(-1);
      assertEquals("16#ff", rdv.getGoodFormat(0, "255"));
      assertEquals("2#101", rdv.getGoodFormat(1, "5"));
      assertEquals("'A'", rdv.getGoodFormat(2, "65"));
      assertEquals("A second message", rdv.getGoodFormat(3, "2"));
      assertEquals("default message", rdv.getGoodFormat(3, "9"));
      return null;
    });
  }

  @Test
  public void messageDialogShowsAndOkClosesIt() throws Exception {
    Rdv rdv = start(server.getAddress().getPort());
    edt(() -> {
      rdv.messageDialog("Title", "Body");
      JDialog dialog = shownDialog();
      assertEquals("Title", dialog.getTitle());
      assertEquals("Body", widgets(dialog, JLabel.class).get(0).getText());
      widgets(dialog, JButton.class).get(0).doClick();
      assertFalse(dialog.isShowing());
      // Without a title the dialog is titled "RDE".
      rdv.messageDialog("Body");
      assertEquals("RDE", shownDialog().getTitle());
      return null;
    });
  }

  @Test
  public void appletLoadsNamespaceFromDocumentBase() throws Exception {
    URL base = new URL("http://localhost:" + server.getAddress().getPort() + "/");
    RdvApplet applet = edt(RdvApplet::new);
    // The proxy answers every stub call with the server's root URL, which is what the applet's
    // document base lookup needs.
    applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class}, (proxy, method, args) -> base));
    edt(() -> {
      applet.init();
      assertEquals(2, widgets(applet, JTree.class).get(0).getRowCount());
      JTextField address = widgets(applet, JTextField.class).get(1);
      assertEquals("localhost", address.getText());
      // In the applet the address field shows only the host, and it cannot be edited.
      assertFalse(address.isEditable());
      return null;
    });
  }
}
