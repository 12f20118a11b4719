package cz.calnora.eet.babisjevul;

/**
 * One row of the report lists: a named interval [from, to) with its total. A NaN sum means the
 * total is not known yet (rows that ask for a date first). Stored closings carry their receipt id,
 * sending state and status.
 */
public class Report {
  public String name;
  public String title;
  public long from;
  public long to;
  public double sum;
  /**
   * Filled only for stored closings; the constructor leaves receiptId, isSent and status at their
   * defaults.
   */
  public long receiptId;
  public boolean isSent;
  public String status;

  public Report(String name, String title, long from, long to, double sum) {
    this.name = name;
    this.title = title;
    this.from = from;
    this.to = to;
    this.sum = sum;
  }
}
