package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;

/**
 * The standalone viewer: namespace.zip sits at the root of the controller's web server, and there
 * are no other settings to retry with.
 */
public class Rdv extends RdvAbstract {

  public Rdv() {
  }

  public Rdv(Applet applet) {
    super(applet);
  }

  public String getHttpRoot(String tcpAddress) {
    return "http://" + tcpAddress + ":" + tcpPort + getBasePath(tcpAddress);
  }

  public String getBasePath(String tcpAddress) {
    return "/";
  }

  public boolean canRetry(String tcpAddress, int tcpPort) {
    return false;
  }

  public String getDefaultUnitId() {
    return "1";
  }

  // the first argument, when given, is the controller's web port
  public static void main(String[] args) {
    EventQueue.invokeLater(() -> {
      Rdv view = new Rdv();
      if (args.length > 0) {
        view.tcpPort = Integer.parseInt(args[0]);
      }
      JFrame frame = new JFrame("RDV");
      frame.add(view);
      frame.setSize(900, 500);
      frame.setVisible(true);
      view.init();
      frame.validate();
      frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          view.destroy();
          System.exit(0);
        }
      });
    });
  }
}
