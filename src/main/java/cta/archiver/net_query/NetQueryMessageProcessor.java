/*
 * Stores sensor query messages as rows of the sensor_list table. storeMessage reads the message
 * fields into a SensorListEntry, then tries an UPDATE keyed on the six identity fields, and runs
 * an INSERT only when the update matched no row or returned an unexpected count. Absent request
 * flags default to "0". The current time from SQLCurrentTimeString becomes last_query and, on
 * insert, insertion_time as well. Prepared statements, logging and the time string come from
 * MessageProcessor, and initPSAllFields must succeed before either statement is used.
 */
package cta.archiver.net_query;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;

import cta.anonymizer.emerald.EmeraldNetQueryFields;
import cta.archiver.Archiver;
import cta.archiver.MessageProcessor;
import cta.archiver.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class NetQueryMessageProcessor
	extends MessageProcessor
	implements EmeraldNetQueryFields {
        /** Available for RCS version identification */
        public static final String version_string =
            "$Id: NetQueryMessageProcessor.java,v 1.2 2007/11/14 23:31:21 asmith Exp $";

	/**
	 * Holds one count for the single message type NQSensorIDQueryV0 passed to super.
	 */
	public static final int[] ANEF_numFields = { NQSensorIDQueryV0NumFields };

	public NetQueryMessageProcessor(Archiver archiver)
	throws ClassNotFoundException, SQLException {
	super(archiver, NQSensorIDQueryV0, ANEF_numFields);
	} // end NetQueryMessageProcessor()

	private static final int SENSOR_LIST_TABLE = 0;

	/**
	 * Indexes into message.fields, read by getValue.
	 */
	private static final int ePACKAGE_NAME = 0;
	private static final int ePACKAGE_VERSION = 1;
	private static final int ePACKAGE_RELEASE = 2;
	private static final int eAUTHOR_ID = 3;
	private static final int eOBSERVER_ID = 4;
	private static final int eOBSERVER_NAME = 5;
	private static final int eWANT_COUPON = 6;
	private static final int eWANT_MOTD = 7;
	private static final int eWANT_UPDATES = 8;

	/**
	 * These are 1-based JDBC parameter positions. The UPDATE and the INSERT list the four SET
	 * columns first and then the six key columns, so one set of numbers fits both statements.
	 * Position 11, insertion_time, exists only in the INSERT.
	 */
	private static final int SENSOR_LIST_WANT_COUPON = 1;
	private static final int SENSOR_LIST_WANT_MOTD = 2;
	private static final int SENSOR_LIST_WANT_UPDATES = 3;
	private static final int SENSOR_LIST_LAST_QUERY = 4;

	private static final int SENSOR_LIST_PACKAGE_NAME = 5;
	private static final int SENSOR_LIST_PACKAGE_VERSION = 6;
	private static final int SENSOR_LIST_PACKAGE_RELEASE = 7;
	private static final int SENSOR_LIST_AUTHOR_ID = 8;
	private static final int SENSOR_LIST_OBSERVER_ID = 9;
	private static final int SENSOR_LIST_OBSERVER_NAME = 10;
	private static final int SENSOR_LIST_INSERTION_TIME = 11;

	/**
	 * Zero-based: entry i describes parameter i+1, which is why each comment is one less than the
	 * matching SENSOR_LIST_* constant.
	 */
	private static final int[] SENSOR_LIST_TYPES = {
	    Types.VARCHAR,	/* 0 = INSERT WANT_COUPON */
	    Types.VARCHAR,	/* 1 = INSERT WANT_MOTD */
	    Types.VARCHAR,	/* 2 = INSERT WANT_UPDATES */
	    Types.TIMESTAMP,	/* 3 = INSERT LAST_QUERY */
	    Types.VARCHAR,	/* 4 = INSERT PACKAGE_NAME */
	    Types.VARCHAR,	/* 5 = INSERT PACKAGE_VERSION */
	    Types.VARCHAR,	/* 6 = INSERT PACKAGE_RELEASE */
	    Types.VARCHAR,	/* 7 = INSERT AUTHOR_ID */
	    Types.BIGINT,	/* 8 = INSERT OBSERVER_ID */
	    Types.VARCHAR,	/* 9 = INSERT OBSERVER_NAME */
	    Types.TIMESTAMP	/* 10 = INSERT INSERTION_TIME */
	};

	/**
	 * Indexed by Table.iTable; sensor_list is the only row.
	 */
	private static final int[][] TABLE_FIELD_TYPES = {
	    SENSOR_LIST_TYPES,
	};

	protected int[] tableFieldTypes(Table table) {
	    return TABLE_FIELD_TYPES[table.iTable];
	} // end tableFieldTypes()

	public boolean storeMessage(EmeraldMessage message, 
				    byte[] blob, Table[] tables)
	throws SQLException {
	    Table sensorListTable = tables[SENSOR_LIST_TABLE];
	    // If statement preparation fails, the message is rejected before any field is read.
	    if (!initPSAllFields(sensorListTable)) {
		logError("initPSAllFields failed for table " +
			 sensorListTable.name);
		return false;
	    }

	    SensorListEntry sle = new SensorListEntry(message);
	    // Rejecting here guarantees that observer_id is non-null when set() calls longValue() on
	    // it.
	    if (sle.invalid()) {
		logError("Failed to extract required fields from " +
			 message);
		return false;
	    }

	    // An update count of 1 means the sensor was already listed. A count of 0 falls through to
	    // the insert, and any other count is logged and also falls through.
	    PreparedStatement ps = sensorListTable.psUpdate;
	    if (sle.set(ps, false)) {
		try {
		    int ps_ret = ps.executeUpdate();
		    if (ps_ret == 1) {
			return true;
		    }
		    if (ps_ret != 0) {
			logError("Unexpected return value for UPDATE on " +
				 "table " +
				 sensorListTable.name + ": " + ps_ret);
		    }
		} catch (SQLException sql_e) {
                    // SQLException is logged and rethrown so the caller sees database failures.
                    // Any other Throwable only makes this method return false.
                    logWarning(sql_e);
                    throw sql_e;
                } catch (Throwable t) {
		    logError(t);
		    return false;
		}
	    }

	    // Passing true also binds parameter 11 (insertion_time), which the UPDATE lacks.
	    ps = sensorListTable.psInsert;
	    if (sle.set(ps, true)) {
		try {
		    int ps_ret = ps.executeUpdate();
		    if (ps_ret == 1) {
			return true;
		    }
		    // Any count other than 1, including 0, is logged, and the method ends by returning
		    // false.
		    logError("Unexpected return value for INSERT on " +
			     "table " +
			     sensorListTable.name + ": " + ps_ret);
		} catch (SQLException sql_e) {
                    logWarning(sql_e);
                    throw sql_e;
                } catch (Throwable t) {
		    logError(t);
		}
	    }

	    return false;
	} // end storeMessage()

	private class SensorListEntry {
	    String package_name = null;
	    String package_version = null;
	    String package_release = null;
	    String author_id = null;
	    Number observer_id = null;
	    String observer_name = null;
	    String want_coupon = null;
	    String want_motd = null;
	    String want_updates = null;
	    String last_query = null;

	    /**
	     * The result of extract is ignored here; callers check invalid() instead.
	     */
	    public SensorListEntry(EmeraldMessage message) {
		extract(message);
	    } // end SensorListEntry()

	    public boolean
	    extract(EmeraldMessage message) {
		/* required fields */
		package_name = getStringValue(message, ePACKAGE_NAME);
		package_version = getStringValue(message, ePACKAGE_VERSION);
		package_release = getStringValue(message, ePACKAGE_RELEASE);
		// author_id is filled only when the field holds a short[]. Any other type leaves it null,
		// which makes the entry invalid.
		author_id = getHexValue(message, eAUTHOR_ID);
		observer_id = getNumberValue(message, eOBSERVER_ID);
		observer_name = getStringValue(message, eOBSERVER_NAME);

		/* optional fields */
		want_coupon = getStringValue(message, eWANT_COUPON);
		want_motd = getStringValue(message, eWANT_MOTD);
		want_updates = getStringValue(message, eWANT_UPDATES);
		last_query = SQLCurrentTimeString();

		// Absent flags become "0", which matches the column defaults. For example, a message
		// without eWANT_MOTD still stores want_motd = '0'.
		if (want_coupon == null) {
		    want_coupon = "0";
		}
		if (want_motd == null) {
		    want_motd = "0";
		}
		if (want_updates == null) {
		    want_updates = "0";
		}

		// Returns invalid(), so true means a required field is missing, not that extraction
		// worked.
		return invalid();
	    } // end extract()

	    /**
	     * Once extract has run, the three want_* flags are never null. Only the six required
	     * fields or last_query can make this true.
	     */
	    public boolean invalid() {
		return package_name == null ||
		    package_version == null ||
		    package_release == null ||
		    author_id == null ||
		    observer_id == null ||
		    observer_name == null ||
		    want_coupon == null ||
		    want_motd == null ||
		    want_updates == null ||
		    last_query == null;
	    } // end invalid()

	    /**
	     * Any exception while binding is logged and turned into false, so storeMessage skips that
	     * statement.
	     */
	    public boolean set(PreparedStatement ps, boolean is_insert) {
		boolean ret_val = true;
		try {
		    ps.setString(SENSOR_LIST_WANT_COUPON, want_coupon);
		    ps.setString(SENSOR_LIST_WANT_MOTD, want_motd);
		    ps.setString(SENSOR_LIST_WANT_UPDATES, want_updates);
		    ps.setString(SENSOR_LIST_LAST_QUERY, last_query);
		    ps.setString(SENSOR_LIST_PACKAGE_NAME, package_name);
		    ps.setString(SENSOR_LIST_PACKAGE_VERSION, package_version);
		    ps.setString(SENSOR_LIST_PACKAGE_RELEASE, package_release);
		    ps.setString(SENSOR_LIST_AUTHOR_ID, author_id);
		    ps.setLong(SENSOR_LIST_OBSERVER_ID, observer_id.longValue());
		    ps.setString(SENSOR_LIST_OBSERVER_NAME, observer_name);
		    if (is_insert) {
			ps.setString(SENSOR_LIST_INSERTION_TIME, last_query);
		    }
		} catch (Throwable t) {
		    logError(t);
		    ret_val = false;
		}
		return ret_val;
	    } // end set()
	} // end class SensorListEntry

	/**
	 * All three return null because sensor_list has no generation, start or end time columns.
	 */
	protected String genTimeFieldName() {
	    return null;
	} // end genTimeFieldName()

	protected String startTimeFieldName() {
	    return null;
	} // end startTimeFieldName()

	protected String endTimeFieldName() {
	    return null;
	} // end endTimeFieldName()

	protected String getHexValue(EmeraldMessage message, int ms_index) {
	    String ret_val = null;
	    Object val = getValue(message, ms_index);

	    // Only short[] values are converted by getHexString; anything else yields null.
	    if (val != null && val instanceof short []) {
		ret_val = getHexString((short[])val);
	    }

	    return ret_val;
	} // end getHexValue()

	protected Number getNumberValue(EmeraldMessage message, int ms_index) {
	    Number ret_val = null;
	    Object val = getValue(message, ms_index);

	    // Present values that are not a Number yield null, which marks observer_id as missing.
	    if (val != null && val instanceof Number) {
		ret_val = (Number)val;
	    }

	    return ret_val;
	} // end getNumberValue()

	protected String getStringValue(EmeraldMessage message, int ms_index) {
	    String ret_val = null;
	    Object val = getValue(message, ms_index);

	    // Any present value of any type is stored through its toString().
	    if (val != null) {
		ret_val = val.toString();
	    }

	    return ret_val;
	} // end getStringValue()

	protected Object getValue(EmeraldMessage message, int ms_index) {
	    Object ret_val = null;

	    try {
		// A bad index or a null field entry is caught, logged and returned as null. A field that
		// exists but is not present returns null without a log.
		EmeraldMessageField field = message.fields[ms_index];
		if (field.isPresent) {
		    ret_val = field.value;
		}
	    } catch (Throwable t) {
		logError(t);
	    }

	    return ret_val;
	} // end getValue()
} // end class NetQueryMessageProcessor
