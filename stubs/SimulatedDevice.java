// Stand-in for the robot controller's registers, which are hardware: one register a model row,
// at first that row's "value" cell, polled with a Swing timer at the model's rate.
import java.util.HashMap;
import java.util.Map;
import javax.swing.Timer;
import unnamed.Device;
import unnamed.ModelListener;
import unnamed.ViewListener;

public class SimulatedDevice implements Device {
  private ModelListener model;
  private ViewListener view;
  private final Map<Object, String> registers = new HashMap<>();
  private Timer timer;
  private long polls;

  public void setModel(ModelListener model) {
    this.model = model;
  }

  public void setView(ViewListener view) {
    this.view = view;
  }

  public void start() throws Exception {
    stop();
    timer = new Timer(model.getRate(), e -> poll());
    timer.start();
  }

  private void poll() {
    int rows = model.getRowCount();
    for (int i = 0; i < rows; i++) {
      view.setViewCellValue(i, model.getNumberColumnValue(), register(model.getModelRowNode(i)));
    }
    view.displayStats("polls: " + ++polls, "rows: " + rows, "rate: " + model.getRate() + " ms");
  }

  private String register(Object row) {
    return registers.computeIfAbsent(row, r -> model.getModelCellValue(r, "value"));
  }

  public void write(Object node, String value) {
    registers.put(node, value);
  }

  public void stop() {
    if (timer != null) {
      timer.stop();
    }
  }

  public void dispose() {
    stop();
  }

  public boolean isStarted() {
    return timer != null && timer.isRunning();
  }
}
