// Stand-in for a browser's applet support, which no browser has on Java 17: it gives RdvApplet
// the document base http://localhost:PORT/ and runs its life cycle in a Frame.
import com.zentevo.rdelite.RdvApplet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost {
  public static void main(String[] args) throws Exception {
    URL base = new URL("http://localhost:" + args[0] + "/");
    RdvApplet applet = new RdvApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        return base;
      }

      public URL getCodeBase() {
        return base;
      }

      public String getParameter(String name) {
        return null;
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(int width, int height) {
      }
    });
    Frame frame = new Frame("RDV applet");
    frame.add(applet);
    frame.setSize(900, 500);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
  }
}
