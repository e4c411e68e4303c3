package cta.archiver;

import com.sri.util.Logger;

import java.lang.reflect.Constructor;
import java.sql.Connection;

public class TableManagerFactory {

  public static final String version_string =
    "$Id: TableManagerFactory.java,v 1.3 2007/11/09 23:34:58 mjones Exp $";

  private static final int TABLES_HT_BASE_DEFAULT = 30;

  /** Generates a TableManager for a database connection
      @param tmClassName The name of the TableManager of interest
      @param dbConn The database connection
      @param tablesHtBase Base size for the manager's table hash
      @return A TableManager for the specified connection, or null on failure
   */
  public static TableManagerInterface generate(
    String tmClassName, Connection dbConn, int tablesHtBase) {

    TableManagerInterface tableManager = null;

    try {
      // The class must implement TableManagerInterface and have a public constructor taking
      // (Connection, int). A missing class, a missing constructor, a failing constructor or a
      // wrong type is logged and yields null.
      Class tmClass =
        TableManagerFactory.class.getClassLoader().loadClass(tmClassName);
      Logger.LogInformative("Loaded table manager class " + tmClass.getName());

      Class paramTypes[] = { Connection.class, Integer.TYPE };
      Constructor tmCon =
        tmClass.getConstructor(paramTypes);
      if (tmCon != null) {
	Object params[] = {dbConn, new Integer(tablesHtBase)};
	tableManager = (TableManagerInterface)tmCon.newInstance(params);
      } else {
	Logger.LogError(
	  "Failed to find required constructor for class " + tmClass.getName());
      }
    } catch(Exception e) {
      Logger.LogError(e);
      tableManager = null;
    }
    return tableManager;
  }

  public static TableManagerInterface generate(
    String tmClassName, Connection dbConn) {

    // In TableManager the base is multiplied by the table count to size its table hash.
    return generate(tmClassName, dbConn, TABLES_HT_BASE_DEFAULT);
  }
}
