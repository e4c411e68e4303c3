package cta.archiver;

import com.sri.util.Logger;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

  /** TableManager class for minimum requirements needed to generate INSERT and
   *  UPDATE operations with auto-assigned template-based rowIDs. 
   */
public abstract class TableManager implements TableManagerInterface {
  public static final String version_string =
    "$Id: TableManager.java,v 1.12 2007/11/28 16:44:47 jsmith Exp $";

  /** Strings defining one table */
  public static class TableEntry {
    /** Prefix for the table name (the suffix is optional).  Also used
    *   as the key for the table's dbTables hash entry */
    public String prefix;
    /** SQL statement defining the table, not including the CREATE TABLE 
    *   command and the table name */
    public String defn;    
    /** SQL statement specifying INSERT fields, not including the INSERT INTO 
    *   command and the table name */
    public String insert; 
    /** SQL statement specifying UPDATE fields, not including the UPDATE command 
    *   and the table name */
    public String update; 

    public TableEntry(
      String prefix, String defn, String insert, String update) {

      this.prefix = prefix;
      this.defn = defn;
      this.insert = insert;
      this.update = update;
    }
  }

  // supply default constructor values for classes that don't use TableEntry
  public TableManager(Connection dbConn, int tablesHtBase) {
    // With this constructor TableList is null, so a subclass must override numTables and the table
    // accessors. The other constructor calls numTables before subclass fields are set.
    this(dbConn, tablesHtBase, null);
  }

  public TableManager(
    Connection dbConn, int tablesHtBase, TableEntry []TableList) {
    this.TableList = TableList;

    this.dbConn = dbConn;
    // Capacity scales with the table count. Example: base 30 and 4 tables give an initial capacity
    // of 120.
    dbTables = new Hashtable(tablesHtBase * numTables());
    PRNG = new SecureRandom();
  }

   /** Inserts an optional suffix into a table name. 
    *  @param prefix Table name prefix
    *  @param suffix Optional table name suffix
    *  @return The constructed name 
    */
  public String getTableName(String prefix, String suffix) {

    // Example: prefix P and suffix 14000 give P_14000; a null suffix returns the prefix unchanged.
    return (suffix == null ? prefix : prefix + "_" + suffix);
  }

  private static final int TM_ID_BITS = 27;

  private static final int COUNTER_BITS = 36;

  private static final long BIT_MASKS[] = {
    0xFF,
    0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F
  };


  /** Generates the initial value for a new Table's rowID column: TM_ID_BITS
   * random high bits followed by a zeroed counter of COUNTER_BITS bits.
   */
   private long genInitialRowID() {

    long result = 0;
    int nBytes = 4;
    byte[] bytes = new byte[nBytes];
    PRNG.nextBytes(bytes);

    // 27 % 8 = 3 selects mask 0x07, so the first byte gives 3 bits and the other three bytes give
    // 24, for 27 in all. Mask index 0 is 0xFF for a multiple of 8. nBytes must stay equal to
    // TM_ID_BITS / 8 rounded up.
    result |= (bytes[0] & BIT_MASKS[TM_ID_BITS % Byte.SIZE]);
    for (int i = 1; i < nBytes; i++) {
      result <<= Byte.SIZE;
      result |= (bytes[i] & 0xff);
    }
    // The 27 random bits land in bits 36..62, leaving bit 63 clear, so the value is never negative
    // and the low 36 bits count from zero. Example: bytes {0xFF, 0, 0, 1} give 0x07000001 << 36.
    // TM_ID_BITS + COUNTER_BITS must stay at most 63.
    result <<= COUNTER_BITS;
    return result;
  }

  private static final String CREATE_TABLE_PREAMBLE = "CREATE TABLE IF NOT EXISTS";
  private static final String INSERT_PREAMBLE = "INSERT INTO";
  private static final String UPDATE_PREAMBLE = "UPDATE";

  /** Creates a table.

    @param tableName The name of the table to create
    @param iTable The table index 
    @return True on success.
	  */
  private boolean createTable(String tableName, int iTable) 
    throws SQLException {

    boolean result = false;
    // IF NOT EXISTS keeps this from failing for a table already in the database but not yet cached
    // in dbTables. A referenced table takes the same suffix: sources_14000 references
    // reports_14000.
    String suffix = tableName.substring(tableName(iTable).length());
    String cmd = CREATE_TABLE_PREAMBLE + " " + tableName + " " 
      + tableDefn(iTable).replaceAll("REFERENCES (\\w+) ", "REFERENCES $1" + suffix + " ");

    // Create a table
    Statement stmt = null;
    stmt = dbConn.createStatement();
    try {
      stmt.executeUpdate(cmd);
      // A failure throws from executeUpdate, so this method returns true whenever it returns.
      result = true;
      Logger.LogSignificant("Table " + tableName + " has been created.");
    } finally {
      if (stmt != null) {
        try {stmt.close();
        } catch(SQLException e) {
	  Logger.LogError(e.toString());
	  Logger.LogError("Statement close() failed (ignored).");
        }
      }
    }
    return result;
  }


  /** Creates table if it doesn't already exist, and prepares its INSERT and
   * UPDATE statements if they are defined and not yet prepared.
   *
   * @param iTable The index of the table to create
   * @param suffix The optional suffix, or null
   * @return The Table instance
   * @throws SQLException A SQLException was encountered
   */
  private Table prepareTable(int iTable, String suffix) throws SQLException {

    // make sure the table exists
    String tableName = getTableName(tableName(iTable), suffix);
    // Each table name is created and cached once per manager; a new name, such as one with a new
    // day suffix, gets its own Table with a fresh random row id base.
    Table table = (Table)dbTables.get(tableName);
    if (table == null) {
      Logger.LogInformative(
	"Table " + tableName + " not found.  Will create.");
      table = new Table(tableName, iTable, genInitialRowID());
      dbTables.put(tableName, table);
    } else {
      Logger.LogTrivial("Table " + tableName + " found.");
    }

    if (table.exists == false) 
      table.exists = createTable(tableName, iTable);

    // Prepare the insert access method, if we need to.
    if (table.exists) {
      try {
        String tableInsert = tableInsert(iTable);
        String tableUpdate = tableUpdate(iTable);

	// If an insert operation is defined...
	if (table.psInsert == null && tableInsert != null) {
          String cmd = INSERT_PREAMBLE + " " + tableName + " " + tableInsert;
	  // Prepare the statement, once per connection, success presumed
	  table.psInsert = dbConn.prepareStatement(cmd);
	  // errCount resets only when a statement is newly prepared; a failed preparation leaves the
	  // statement null, so the next call tries again.
	  table.errCount = 0;

	  Logger.LogSignificant(
	    "Prepared INSERT statement for table " + tableName);
        }

	// If an update operation is defined...
	if (table.psUpdate == null && tableUpdate != null) {
          String cmd = UPDATE_PREAMBLE + " " + tableName + " " + tableUpdate;
	  // Prepare the statement, once per connection, success presumed
	  table.psUpdate = dbConn.prepareStatement(cmd);
	  table.errCount = 0;

	  Logger.LogSignificant(
	    "Prepared UPDATE statement for table " + tableName);
        }

      } catch(SQLException e) {
        Logger.LogError(e.toString());
	table.errCount++;
      }
    } else {
        table.errCount++;
    }
    return table;
  }

  /** Creates a list of tables (if any are missing), handling all errors.
   * @return The associated Table objects, or null on failure.
   */
  public Table[] prepareTables(String suffix) throws SQLException {

    int numTables = numTables();
    Table tables[] = new Table[numTables];
    boolean success = true;

    // for all tables...
    for (int iTable = 0; iTable < numTables; iTable++) {

      // Prepare the table or return a table with an errCount > 0
      tables[iTable] = prepareTable(iTable, suffix);
      if (tables[iTable] == null) {  // Paranoia
	success = false;
      } else if (tables[iTable].errCount > 0) {
        // error already logged
        success = false;
      }
    }
    // Any table with errCount > 0 fails the whole call; tables prepared earlier in the loop stay
    // cached for the next call.
    if (!success) {
      return null;
    }
    return tables;
  }

  /** Returns the number of tables to create. */
  public int numTables() { return TableList.length; }

  /** SQL statement defining the table. */
  public String tableDefn(int iTable) { return TableList[iTable].defn; }

  /** Prefix for the table name (the suffix is optional).  Also used
   *  as the key for the table's dbTables hash entry */
  public String tableName(int iTable) { return TableList[iTable].prefix; }

  /** SQL statement specifying INSERT fields, not including the INSERT INTO 
   *  command and the table name */
  public String tableInsert(int iTable) { return TableList[iTable].insert; }

  /** SQL statement specifying UPDATE fields, not including the UPDATE command 
   *  and the table name */
  public String tableUpdate(int iTable) { return TableList[iTable].update; }

  private Connection dbConn;
  private Hashtable dbTables;
  private SecureRandom PRNG; //Source for randomness
  private TableEntry[] TableList = null;
} // class TableManager
