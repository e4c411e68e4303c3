package cta.archiver;

import java.sql.SQLException;

  /** Creates and prepares the database tables of one message type. */
public interface TableManagerInterface {

  /** Creates the tables (if any are missing) with the optional name suffix
   *  and prepares their statements.
   *  @return The Table objects, or null on failure.
   */
  public Table[] prepareTables(String suffix) throws SQLException;

  /** Returns the number of tables. */
  public int numTables();

  /** SQL statement defining the table. */
  public String tableDefn(int iTable);

  /** Prefix for the table name. */
  public String tableName(int iTable);

  /** SQL statement specifying INSERT fields. */
  public String tableInsert(int iTable);

  /** SQL statement specifying UPDATE fields. */
  public String tableUpdate(int iTable);

  /** Inserts an optional suffix into a table name. */
  public String getTableName(String prefix, String suffix);
} // interface TableManagerInterface
