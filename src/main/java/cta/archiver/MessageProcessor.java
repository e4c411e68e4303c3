package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.util.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

  /** Message strategy for message parsing, data storage and archive management.
   * Base class.
   */
public abstract class MessageProcessor extends Logger implements 
  MessageProcessorInterface, ArchiverDateTypes, EmeraldMessageFieldTypes {

  public static final String version_string =
    "$Id: MessageProcessor.java,v 1.6 2007/11/28 16:44:47 jsmith Exp $";

  protected Archiver archiver;
  private long messageID;
  private int numFields[];
  private EmeraldMessageDateFactory messageDateFactory;
  private Connection dbConn;
  private TableManagerInterface tableManager;
  private String genTimeFieldName;
  private String startTimeFieldName;
  private String endTimeFieldName;

  /** Returns the name of the message field containing GEN_TIME, or null if
   *  GEN_TIME is not present 
   */
  protected abstract String genTimeFieldName();

  /** Returns the name of the message field containing START_TIME, or null if
   *  START_TIME is not present 
   */
  protected abstract String startTimeFieldName();

  /** Returns the name of the message field containing END_TIME, or null if
   *  END_TIME is not present 
   */
  protected abstract String endTimeFieldName();

  /** Returns an array of field types (EmeraldMessageFieldTypes constants)
   *  indexed by the MessageProcessor table flag specified as an argument 
   */
  protected abstract int[] tableFieldTypes(Table t);

  /** Stores one validated message in the prepared tables; true if stored. */
  public abstract boolean storeMessage(
    EmeraldMessage message, byte[] blob, Table[] tables) throws SQLException;

 /** Selects the EmeraldTimeStamp field with the specified name.
    @param message The message to be parsed
    @param fieldName The name of the EmeraldTimeStamp field
    @return The time field, or null if the named field was not found or was
	    not an EmeraldTimeStamp
  */
  private static EmeraldTimeStamp getTimeField(
    EmeraldMessage message, String fieldName) {

    EmeraldMessageField field = message.findField(fieldName);
    if (field == null) {
      // no such data field
      LogError("No field '" + fieldName + "' found in message.  ");
      return null;

    } else if (field.fType != eTypeTimeStamp) {
      // wrong data type
      LogError(
        "Field type mismatch: " + "expected " + eTypeTimeStamp + ", found " 
        + field.fType + ".");
      return null;
    } 
    // The cast relies on the type check above; a field whose type code is not 9 has already been
    // rejected with null.
    return (EmeraldTimeStamp)field.value;
  }

  /** Reads an EmeraldTimeStamp Field and converts it to a SQLDate.  Returns
      null if an error is encountered.
  */
  private static SQLDate GetSQLDate(
    EmeraldMessage message, String field_name) {

    SQLDate ret_val = null;

    // A null field name means the subclass has no such field, so the current time is used and this
    // path yields a date. Null comes back only when a named field is missing or has the wrong
    // type.
    if (field_name != null) {
      EmeraldTimeStamp timeStamp = getTimeField(message, field_name);

      if (timeStamp!=null)
        ret_val = new SQLDate(timeStamp.getTime());
    }
    else
      ret_val = new SQLDate(System.currentTimeMillis());

    return ret_val;
  }
  
  /** Interface for classes that select dates for archive management from the
   *  data in an EmeraldMessage instance. 
   */
  private static interface EmeraldMessageDateFactory {
    public SQLDate getMessageDate(EmeraldMessage message);
  }

  /** Use the processing date rather than a date from the EmeraldMessage. */
  private class EmeraldMessageDateProcessTime implements 
    EmeraldMessageDateFactory {

    public SQLDate getMessageDate(EmeraldMessage message) {
      return new SQLDate();
    }
  }

  /** Use GEN_TIME from the EmeraldMessage. */
  private class EmeraldMessageDateAlertGenTime implements 
     EmeraldMessageDateFactory {

    public SQLDate getMessageDate(EmeraldMessage message) {
      return GetSQLDate(message, genTimeFieldName);
    }
  }

  /** Use START_TIME from the EmeraldMessage. */
  private class EmeraldMessageDateAlertStartTime implements 
    EmeraldMessageDateFactory {

    public SQLDate getMessageDate(EmeraldMessage message) {
      return GetSQLDate(message, startTimeFieldName);
    }
  }

  /** Use END_TIME from the EmeraldMessage. */
  private class EmeraldMessageDateAlertEndTime implements 
     EmeraldMessageDateFactory {

    public SQLDate getMessageDate(EmeraldMessage message) {
      return GetSQLDate(message, endTimeFieldName);
    }
  }

  /**
   * Connects to the database and binds a TableManager. Throws if archiveDateRef is outside 0..4,
   * if the driver class cannot be loaded, if the connection fails, or if no TableManager can be
   * generated.
   */
  protected MessageProcessor(
    Archiver archiver, long messageID, int numFields[]) 
    		throws ClassNotFoundException, SQLException {

    this.archiver = archiver;
    this.messageID = messageID;
    this.numFields = numFields;

    // These abstract methods run before any subclass constructor body or field initializer, so
    // overrides must return constants rather than read subclass state. The names are cached once
    // here and the date factories read the cached copies.
    genTimeFieldName = genTimeFieldName();
    startTimeFieldName = startTimeFieldName();
    endTimeFieldName = endTimeFieldName();

    // set up a messageDateFactory so that we can read the file creation time
    // from the message fields
    switch (archiver.archiveDateRef) {

    // With no factory, process() passes a null suffix, so tables are not split by date.
    case ARCHIVE_DATE_NONE:
      messageDateFactory = null;
      break;

    // Values 1, 2 and 4 read a time field from the message; value 3 ignores the message contents.
    case ARCHIVE_DATE_ALERT_GEN:
      messageDateFactory = new EmeraldMessageDateAlertGenTime();
      break;

    case ARCHIVE_DATE_ALERT_START:
      messageDateFactory = new EmeraldMessageDateAlertStartTime();
      break;

    case ARCHIVE_DATE_PROCESS:
      messageDateFactory = new EmeraldMessageDateProcessTime();
      break;

    case ARCHIVE_DATE_ALERT_END:
      messageDateFactory = new EmeraldMessageDateAlertEndTime();
      break;

    default:
      throw new IllegalArgumentException(
        "Illegal value for archiver.archiveDateRef: "
        + archiver.archiveDateRef);
    }

    // Loading the driver class lets DriverManager find it for getConnection below.
    Class.forName(archiver.dbDriver);
    logInformative(archiver.dbDriver + " loaded");

    dbConn =
      DriverManager.getConnection(
        archiver.dbURL, archiver.dbUser, archiver.dbPassword);
    logInformative(
      "Connected to " + archiver.dbURL + " as user " + archiver.dbUser);

    tableManager = TableManagerFactory.generate(
      archiver.tmClassName, dbConn);

    if (tableManager == null) {
      dbConn.close(); // no processor is made, so nothing else could close it
      throw new IllegalArgumentException("tableManager is null");
    }
  }

  public String messageType() {
    return archiver.messageType;
  }

  /** Returns the message ID associated with this message processor. */
  public long messageID() {
    return messageID;
  }

  /** Returns the valid field counts associated with this message processor. */
  public int[] numFields() {
    return numFields;
  }

  /** Returns 1, 2, 3, etc., if the given number of fields corresponds to
      the first, second, third, etc. entry in the numFields list; returns 0 if
      the given number of fields does not appear in that list. Derived classes
      can override. 
  */
  public int messageVersion(int msgNumFields) {

    // The first match wins, so a count listed twice never returns the later version. Example:
    // numFields {10, 12} and a 12-field message give version 2.
    for (int i=0; i<numFields.length; i++)
      if (msgNumFields == numFields[i]) return i+1;
    return 0;
  }

  /** Returns numFields[version-1], if version is between 1 and 
      numFields.length inclusive; otherwise throws an 
      IllegalArgumentException.  Derived classes can override.
  */
  public int numFields(int version) {

    // Inverse of messageVersion. Example: numFields {10, 12} and version 2 give 12.
    if (version < 1 || version > numFields.length)
      throw new IllegalArgumentException("Invalid version " + version);
    return numFields[version-1];
  }

  /** Creates a string containing the hexadecimal representation of the bytes 
      in the array.

    @param binary The byte array
    @return The hexadecimal representation of the array
  */
  protected static String getHexString(short[] binary) {
    char hex[] = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    int upper, lower;
    StringBuffer buf;
    // Null in gives null out; an empty array gives an empty string.
    if (binary == null) return null;
    buf = new StringBuffer(2 * binary.length);

    for (int i = 0; i < binary.length; i++) {
      // Only the low 8 bits of each short are rendered, always as two characters; higher bits are
      // dropped. Example: {0x0F, 0x1AB} gives "0fab".
      lower = binary[i] & 0x0F;
      upper = (binary[i] >> 4) & 0x0F;
      buf.append(hex[upper]);
      buf.append(hex[lower]);
    }
    return buf.toString();
  }

  /** Creates a string containing a comma-separated list of numbers.

    @param nums The number list
    @return The text representation of the list
  */
  protected static String getShortListString(short nums[]) {

    String string;

    // Null gives null and an empty array gives an empty string. Example: {1, 2, 3} gives "1,2,3"
    // with no spaces.
    if (nums == null)
      return null;

    string = new String();
    for (int i = 0; i < nums.length; i++) {
      if (i > 0)
	string += ",";
      string += nums[i];
    }
    return string;
  }

  /** Returns an SQL date string for the EmeraldTimeStamp object, honoring
   * archiver.useLocalTime.
   */
  protected String eTStoSQLstring(EmeraldTimeStamp eTS) {

    SQLDate date = new SQLDate(eTS.getTime());
    // The same useLocalTime switch picks local or GMT days for the table suffix in process().
    return archiver.useLocalTime ? date.toString() : date.toStringGMT();
  }

  /** Returns an SQL date string for the current time, honoring
   * archiver.useLocalTime.
   */
  protected String SQLCurrentTimeString() {

    SQLDate date = new SQLDate(System.currentTimeMillis());
    return archiver.useLocalTime ? date.toString() : date.toStringGMT();
  }

  /* Tests validity of a field name.
      @param field A field belonging to an EmeraldMessage
      @param name The field name
      @return true if name is the same as field.name (intern's match); return
          false otherwise.
   */
  protected boolean matchFieldName(EmeraldMessageField field, String name) {

    // Identity comparison is a fast path for interned names; equal strings held in different
    // instances still match through equals below.
    if (field.name == name) return true;

    // fallback on String.equals() to compare by value
    if (!field.name.equals(name)) return false;
    return true;
  }

  /** Tests validity of a field name while logging errors.
    @param field A field belonging to an EmeraldMessage
    @param name The field name
    @return true if matchFieldName(field, name); return false otherwise.
      matchFieldName() failure is logged as an error.
   */
  protected boolean checkFieldName(EmeraldMessageField field, String name) {

    if (!matchFieldName(field, name)) {
      logError(
        "Expected field '" + name + "'; found '" + field.name + "'");
      return false;
    }
    return true;
  }

  /** Checks the type of an EmeraldMessageField.

    @param field The message field
    @param type The expected type (cf. EmeraldMessageFieldTypes)
    @return true if the type is valid, false if the type doesn't match
  */
  protected boolean matchFieldType(EmeraldMessageField field, int type) {

    if (field.fType != type)
      return false;
    return true;
  }

  /** Checks the type of an EmeraldMessageField while logging errors.

    @param field The message field
    @param type The expected type (cf. EmeraldMessageFieldTypes)
    @return true if matchFieldType(field, type); return false otherwise.
        matchFieldType() failure is logged as an error.
  */
  protected boolean checkFieldType(EmeraldMessageField field, int type) {

    if (!matchFieldType(field, type)) {
      logError("Expected field type " + type + "; found " + field.fType);
      return false;
    }
    return true;
  }

  /** Initializes all PreparedStatement parameters to null values of the
   * appropriate SQL types.
   * @param table The Table entry from the table array associated with the 
   * PreparedStatement object
   * @return true if successful
   */
  protected boolean initPSAllFields(Table table) {
    // Only the INSERT statement is touched; the UPDATE statement keeps its parameters.
    PreparedStatement ps = table.psInsert;
    int sqlFieldTypes[] = tableFieldTypes(table);

    try {
      // JDBC parameters are 1-based, so entry i sets parameter i+1, and each entry is passed to
      // setNull as the SQL type. The array length decides how many parameters are cleared.
      for (int i = 0; i < sqlFieldTypes.length; i++) {
	ps.setNull(i + 1, sqlFieldTypes[i]);
      }
    } catch (SQLException e) {
      logError(e);
      return false;
    }
    return true;
  }

  /** Initializes PreparedStatement parameters that may be undefined, setting
   *  specified parameters to null values of the appropriate SQL types.  
   * @param table The Table entry from the table array associated with the 
   * PreparedStatement object
   * @param psParams An array containing the index of the parameter to be
   * initialized if there is a corresponding field in the table array.
   * Note that PreparedStatement indices start at 1 whereas the field indices
   * in psParams start at 0.  The parameter is not initialized if the
   * corresponding value in psParams is zero.
   * @return true if successful
   */
  protected boolean initPSFields(Table table, int[] psParams) {
    PreparedStatement ps = table.psInsert;
    int sqlFieldTypes[] = tableFieldTypes(table);

    try {
      for (int i = 0; i < psParams.length; i++) {
        // Entries are 1-based parameter indices and 0 means skip. Example: psParams {0, 3} nulls
        // only parameter 3, using sqlFieldTypes[2] as its type.
        if (psParams[i] > 0)
	  ps.setNull(psParams[i], sqlFieldTypes[psParams[i] - 1]);
      }
    } catch (SQLException e) {
      logError(e);
      return false;
    }
    return true;
  }

  /** Sets a PreparedStatement row id parameter value to the given row id. 
   * @param table The Table entry from the table array associated with the 
   * PreparedStatement object
   * @param index The parameter index of the row id within the
   * PreparedStatement object.
   * @param rowID The row id value
   * @return true if successful
   */
  protected boolean setPSRowID(Table table, int index, long rowID) {
    // Only the INSERT statement receives the value; an SQLException is logged and reported as
    // false.
    PreparedStatement ps = table.psInsert;
    try {ps.setLong(index, rowID);
    } catch (SQLException e) {
      logError(e);
      return false;
    }
    return true;
  }

  /** Sets a PreparedStatement sub id parameter value to the given sub id.
   * @param table The Table entry from the table array associated with the 
   * PreparedStatement object
   * @param index The parameter index of the sub id within the
   * PreparedStatement object.
   * @param subID The sub id value
   * @return true if successful
   */
  protected boolean setPSSubID(Table table, int index, int subID) {
    PreparedStatement ps = table.psInsert;
    try {ps.setInt(index, subID);
    } catch (SQLException e) {
      logError(e);
      return false;
    }
    return true;
  }

  /* Validates an EmeraldMessage.

    @param message The EmeraldMessage to be validated
    @return true if the messageID and number of fields match those of this
       message processor, otherwise false
  */
  private boolean validate(EmeraldMessage message) {

    // A null message is logged as an error; a mismatched ID or field count is logged only as
    // informative, and the message is skipped.
    if (message==null) {
      logError("validate: null message");
      return false;
    }
    if (message.messageID != messageID()) {
      logInformative(
        "validate: " + "expected messageID 0x" 
        + java.lang.Long.toHexString(messageID()) + "; found 0x"
        + java.lang.Long.toHexString(message.messageID));
      return false;
    }

    // find a match for message.numFields() in numFields()
    int numFields[] = numFields();
    boolean validNumFields = false;
    String validList = "";
    for (int i=0; i<numFields.length; i++) {
      if (message.numFields() == numFields[i]) {
        validNumFields = true;
        break;
      }
      // validList is read only when no count matches, so it then holds every entry. Example: {10,
      // 12, 14} reads "10, 12 or 14", {10, 12} reads "10 or 12", and {10} reads "10".
      validList += Integer.toString(numFields[i]);
      if (i<numFields.length-2) validList += ", ";
      if (i==numFields.length-2) validList += " or ";
    }

    if (!validNumFields) {
      logInformative(
        "validate: " + "expected " + validList + " fields; found "
	+ message.numFields());
      return false;
    }
    return true;
  }

  /** Processes one message, creating database tables and storing table and
   * blob data as required.
   *
   * @param message The EmeraldMessage being processed
   * @param blob A binary object associated with the message, or null
   * if no object is associated 
   * @return true if successful, otherwise false.  Note that in some cases
   * false will be returned on success, if the message has been deliberately
   * skipped.
   * @throws SQLException
   */
  public boolean process(EmeraldMessage message, byte blob[]) 
    throws SQLException {

    SQLDate messageDate;
    // A skipped message returns false just as a failure does, so callers cannot tell them apart by
    // the return value.
    if (!validate(message)) {
      logInformative("Message skipped");
      return false;
    }

    messageDate = null;
    if (messageDateFactory != null) {
      messageDate = messageDateFactory.getMessageDate(message);
      // With a factory set, a null date means a named time field was missing or had the wrong
      // type; the message is dropped rather than filed under another date.
      if (messageDate == null) {
	// getMessageDate() should have already logged an error
	logError("No archive date reference.  Message skipped.");
	return false;
      }
    }

    String suffix = null;
    if (messageDate != null) {
      // Let TableManager decide whether/how to use suffix
      int days = (archiver.useLocalTime ? messageDate.toDays() : 
        messageDate.toDaysGMT());
      suffix = String.valueOf(days);
    }

    // A null result is treated as failure and nothing is stored.
    Table tables[] = tableManager.prepareTables(suffix);
    if (tables == null)
      return false;

    return storeMessage(message, blob, tables);
  }

  /** Reestablishes a database connection after failure.
    @param retryLimit The maximum number of consecutive failed connect 
      attempts before returning with failure
    @param retryInterval The number of seconds to sleep between connect
      attempts
   @return true if reconnected, false if not
  */
  public boolean reconnect(int retryLimit, int retryInterval) {

    // release references to the database connection and tables
    tableManager = null;

    // get ready to reconnect
    String dbURL = archiver.dbURL;
    String dbUser = archiver.dbUser;
    String dbPassword = archiver.dbPassword;

    // The old connection is closed before each attempt, so a failed attempt leaves dbConn null for
    // the check below. Example: retryLimit 3 and retryInterval 5 make at most 3 attempts with two
    // 5-second waits, none after the last.
    while (retryLimit-- > 0) {
      try {
        logSignificant("Attempting to reconnect to DB.");

        // release the old database connection
        if (dbConn != null) {
          if (!dbConn.isClosed()) dbConn.close();
	  dbConn = null;
	}

        // reconnect
        dbConn =
          DriverManager.getConnection(dbURL, dbUser, dbPassword);
        logSignificant(
          "Reconnected to " + dbURL + " as user " + dbUser);
        break;

      } catch(Exception e) {
        logError(e);
        logError("Reconnection attempt failed.");

        // drop the failed connection
        dbConn = null;

        if (retryLimit>0) {
          logSignificant(
	    "Will retry in " + retryInterval + " seconds."); 
	  try {
            // An interrupt only cuts this wait short; the retry loop carries on.
            Thread.sleep(retryInterval*1000);
          } catch(InterruptedException e2) {
            logSignificant("Sleep interrupted: " + e2);
          }
        }
      }
    }
    if (dbConn==null) {
      logError("Retry limit exceeded; cannot reconnect to DB.");
      return false;
    }

    // bind a new TableManager to the new dbConn
    tableManager = TableManagerFactory.generate(
      archiver.tmClassName, dbConn);
    // The new manager starts with no cached tables, so its tables and statements are prepared
    // again on the new connection at the next prepareTables call.
    if (tableManager==null) {
      logError("could not generate a new TableManager");
      return false;
    }
    return true;
  }

  public void close() {

    // Compressor statistics are reported even when no database connection is open.
    if (archiver.blobCompressor != null) 
      archiver.blobCompressor.reportStats(LOG_INFORMATIVE);

    // Errors from closing are logged and never thrown, so close() always returns normally.
    try {
      // Closing the connection causes close() of all associated 
      // PreparedStatements
      if (dbConn != null) {
        dbConn.close();
        logInformative("Database session closed.");
      }
    } catch(Exception e) {
      logError(e);
    }
  }
}
