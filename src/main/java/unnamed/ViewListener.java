package unnamed;

/** Where a device shows what it reads. */
public interface ViewListener {
  void setViewCellValue(int row, int col, String s);
  void displayStats(String a, String b, String c);
}
