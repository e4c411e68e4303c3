package cta.archiver;

import java.sql.PreparedStatement;

  /** One database table as prepared by a TableManager: its full name, its
   *  index in the manager's table list, its prepared statements and the
   *  row id counter for its rowID column.
   */
public class Table {

  /** The full table name, including the optional suffix */
  public String name;
  /** The index of the table in the TableManager's table list */
  public int iTable;
  /** True once the table is known to exist in the database */
  public boolean exists = false;
  /** Prepared INSERT statement, or null */
  public PreparedStatement psInsert = null;
  /** Prepared UPDATE statement, or null */
  public PreparedStatement psUpdate = null;
  /** Errors since the statements were last prepared; > 0 means unusable */
  public int errCount = 0;

  private long initialRowID;
  private long rowCount = 0;

  public Table(String name, int iTable, long initialRowID) {
    this.name = name;
    this.iTable = iTable;
    this.initialRowID = initialRowID;
  }

  /** Returns the next row id: the initial row id plus the number of ids
   *  handed out before this one.
   */
  public synchronized long nextRowID() {
    return initialRowID + rowCount++;
  }
} // class Table
