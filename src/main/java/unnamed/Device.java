package unnamed;

/**
 * A device driver that polls a controller for the rows of the model and shows what it reads in
 * the view.
 */
public interface Device {
  void setModel(ModelListener model);
  void setView(ViewListener view);
  void start() throws Exception;
  void stop();
  void dispose();
  boolean isStarted();
  void write(Object node, String value) throws Exception;
}
