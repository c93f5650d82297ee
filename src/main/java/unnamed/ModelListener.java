package unnamed;

/** The rows that a device polls, as the viewer's model gives them. */
public interface ModelListener {
  int getRowCount();
  Object getModelRowNode(int row);
  String getModelCellValue(Object node, String name);
  int getNumberColumnValue();
  int getRate();
}
