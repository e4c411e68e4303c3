package cta.archiver.net_event;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldTimeStamp;

import cta.archiver.Archiver;
import cta.archiver.MessageProcessor;
import cta.archiver.Table;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores NetEventAlert messages (ID 0x416c7230) in the tables of NetEventTableManager: one
 * reports row, its reports_aux row with the (compressed) blob, one sources row per source port
 * and one destinations row per destination address and port, all under one report id.
 */
public class NetEventMessageProcessor
	extends MessageProcessor {

	/**
	 * Fifteen report fields, then the sources and destinations field arrays.
	 */
	public static final int[] NEA_numFields = { 17 };

	public NetEventMessageProcessor(Archiver archiver)
	throws ClassNotFoundException, SQLException {
	super(archiver, 0x416c7230L, NEA_numFields);
	} // end NetEventMessageProcessor()

	/**
	 * Indexes into message.fields. The report fields follow the reports columns; an address or
	 * author field may carry, instead of its own name, the name of the anonymization policy
	 * applied to it.
	 */
	private static final int eSOURCE_IPADDRESS = 11;
	private static final int eSOURCES = 15;
	private static final int eDESTINATIONS = 16;

	/**
	 * Expected names (null: may be renamed) and types of the message fields, and of the
	 * sub-fields of a sources entry (port, hit_count) and a destinations entry (ipaddress, port,
	 * hit_count).
	 */
	private static final String[] FIELD_NAMES = {
	    null, "policy_id", "observer_id", "observer_name", "alert_report_id",
	    "alert_count", "time_sanitization_flag", "alert_gen_time", "alert_start",
	    "alert_end", "event_id", null, "hit_count", "ip_proto", "outcome",
	    "sources", "destinations"
	};
	private static final int[] FIELD_TYPES = {
	    eTypeUCharVector, eTypeUCharVector, eTypeULong, eTypeString, eTypeULong,
	    eTypeULong, eTypeUChar, eTypeTimeStamp, eTypeTimeStamp,
	    eTypeTimeStamp, eTypeString, eTypeUCharVector, eTypeULong, eTypeString, eTypeString,
	    eTypeFieldArray, eTypeFieldArray
	};
	private static final String[] SOURCE_NAMES = { null, "hit_count" };
	private static final int[] SOURCE_TYPES = { eTypeUShort, eTypeULong };
	private static final String[] DESTINATION_NAMES = { null, null, "hit_count" };
	private static final int[] DESTINATION_TYPES = {
	    eTypeUCharVector, eTypeUShort, eTypeULong
	};

	/**
	 * 1-based parameter positions in the INSERT statements. REPORTS_PARAMS[i] is the parameter
	 * of message field i; all of them may be left null.
	 */
	private static final int[] REPORTS_PARAMS = {
	    2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17
	};
	private static final int REPORTS_IPPOLICY = 14;
	private static final int[] REPORTS_AUX_NULLS = { 2 };	/* correlated_merge_policy */
	private static final int[] SOURCES_NULLS = { 4 };	/* hit_count */
	private static final int[] DESTINATIONS_NULLS = { 6 };	/* hit_count */

	/**
	 * Index i holds the SQL type of parameter i+1, one entry per INSERT placeholder.
	 */
	private static final int[] REPORTS_TYPES = {
	    Types.BIGINT,	/* 0 = reportid */
	    Types.VARCHAR,	/* 1 = author_id */
	    Types.VARCHAR,	/* 2 = policy_id */
	    Types.BIGINT,	/* 3 = observer_id */
	    Types.VARCHAR,	/* 4 = observer_name */
	    Types.BIGINT,	/* 5 = alert_report_id */
	    Types.BIGINT,	/* 6 = alert_count */
	    Types.BIGINT,	/* 7 = time_sanitization_flag */
	    Types.TIMESTAMP,	/* 8 = alert_gen_time */
	    Types.TIMESTAMP,	/* 9 = alert_start */
	    Types.TIMESTAMP,	/* 10 = alert_end */
	    Types.VARCHAR,	/* 11 = event_id */
	    Types.VARCHAR,	/* 12 = source_ipaddress */
	    Types.VARCHAR,	/* 13 = ippolicy */
	    Types.INTEGER,	/* 14 = hit_count */
	    Types.VARCHAR,	/* 15 = ip_proto */
	    Types.VARCHAR	/* 16 = outcome */
	};
	private static final int[] REPORTS_AUX_TYPES = {
	    Types.BIGINT,	/* 0 = reportid */
	    Types.LONGVARCHAR,	/* 1 = correlated_merge_policy */
	    Types.LONGVARBINARY,	/* 2 = alert_raw */
	    Types.VARCHAR	/* 3 = compression */
	};
	private static final int[] SOURCES_TYPES = {
	    Types.BIGINT,	/* 0 = reportid */
	    Types.INTEGER,	/* 1 = port */
	    Types.VARCHAR,	/* 2 = portpolicy */
	    Types.INTEGER	/* 3 = hit_count */
	};
	private static final int[] DESTINATIONS_TYPES = {
	    Types.BIGINT,	/* 0 = reportid */
	    Types.VARCHAR,	/* 1 = ipaddress */
	    Types.VARCHAR,	/* 2 = ippolicy */
	    Types.INTEGER,	/* 3 = port */
	    Types.VARCHAR,	/* 4 = portpolicy */
	    Types.INTEGER	/* 5 = hit_count */
	};

	/**
	 * Indexed by table.iTable, in the order of NetEventTableManager's table list.
	 */
	private static final int[][] TABLE_FIELD_TYPES = {
	    REPORTS_TYPES,
	    REPORTS_AUX_TYPES,
	    SOURCES_TYPES,
	    DESTINATIONS_TYPES
	};

	protected int[] tableFieldTypes(Table table) {
	    return TABLE_FIELD_TYPES[table.iTable];
	} // end tableFieldTypes()

	/**
	 * Inserts the reports row (complete 'F'), the reports_aux, sources and destinations rows,
	 * then sets complete to 'T'. Returns true only when every statement wrote its row; a report
	 * left at 'F' lacks some of its rows. SQLExceptions are logged and rethrown.
	 */
	public boolean storeMessage(EmeraldMessage message,
				    byte[] blob, Table[] tables)
	throws SQLException {
	    EmeraldMessageField[] fields = message.fields;
	    boolean valid = true;
	    for (int i = 0; i < fields.length; i++) {
		valid = checkField(fields[i], FIELD_NAMES[i], FIELD_TYPES[i]) && valid;
	    }
	    Vector sources = valid ?
		getEntries(fields[eSOURCES], SOURCE_NAMES, SOURCE_TYPES) : null;
	    Vector destinations = valid ?
		getEntries(fields[eDESTINATIONS], DESTINATION_NAMES, DESTINATION_TYPES) : null;
	    if (sources == null || destinations == null) {
		logError("Unexpected field layout in " + message);
		return false;
	    }

	    byte[] alert_raw = archiver.blobCompressor.compress(blob);
	    if (alert_raw == null) {
		logError("Blob compression failed for " + message.headerInfo());
		return false;
	    }

	    Table reportsTable = tables[NetEventTableManager.REPORTS_TABLE];
	    Table auxTable = tables[NetEventTableManager.REPORTS_AUX_TABLE];
	    Table sourcesTable = tables[NetEventTableManager.SOURCES_TABLE];
	    Table destinationsTable = tables[NetEventTableManager.DESTINATIONS_TABLE];
	    long reportID = reportsTable.nextRowID();

	    try {
		if (!initPSFields(reportsTable, REPORTS_PARAMS) ||
		    !setPSRowID(reportsTable, 1, reportID)) {
		    return false;
		}
		PreparedStatement ps = reportsTable.psInsert;
		for (int i = 0; i < REPORTS_PARAMS.length; i++) {
		    if (i != eSOURCE_IPADDRESS) {
			setValue(ps, REPORTS_PARAMS[i], fields[i]);
		    }
		}
		String ippolicy = getPolicy(fields[eSOURCE_IPADDRESS], "source_ipaddress");
		ps.setString(REPORTS_PARAMS[eSOURCE_IPADDRESS],
			     getAddressString(fields[eSOURCE_IPADDRESS], ippolicy));
		ps.setString(REPORTS_IPPOLICY, ippolicy);
		if (!insert(reportsTable)) {
		    return false;
		}

		if (!initPSFields(auxTable, REPORTS_AUX_NULLS) ||
		    !setPSRowID(auxTable, 1, reportID)) {
		    return false;
		}
		auxTable.psInsert.setBytes(3, alert_raw);
		auxTable.psInsert.setString(4, archiver.blobCompressor.getMethod(blob));
		if (!insert(auxTable)) {
		    return false;
		}

		for (int i = 0; i < sources.size(); i++) {
		    Entry entry = (Entry)sources.get(i);
		    if (!initPSFields(sourcesTable, SOURCES_NULLS) ||
			!setPSRowID(sourcesTable, 1, reportID) ||
			!setPSSubID(sourcesTable, 2, entry.port)) {
			return false;
		    }
		    sourcesTable.psInsert.setString(3, entry.portpolicy);
		    if (entry.hit_count != null) {
			sourcesTable.psInsert.setLong(4, entry.hit_count.longValue());
		    }
		    if (!insert(sourcesTable)) {
			return false;
		    }
		}

		for (int i = 0; i < destinations.size(); i++) {
		    Entry entry = (Entry)destinations.get(i);
		    if (!initPSFields(destinationsTable, DESTINATIONS_NULLS) ||
			!setPSRowID(destinationsTable, 1, reportID) ||
			!setPSSubID(destinationsTable, 4, entry.port)) {
			return false;
		    }
		    ps = destinationsTable.psInsert;
		    ps.setString(2, entry.ipaddress);
		    ps.setString(3, entry.ippolicy);
		    ps.setString(5, entry.portpolicy);
		    if (entry.hit_count != null) {
			ps.setLong(6, entry.hit_count.longValue());
		    }
		    if (!insert(destinationsTable)) {
			return false;
		    }
		}

		ps = reportsTable.psUpdate;
		ps.setLong(1, reportID);
		int ps_ret = ps.executeUpdate();
		if (ps_ret != 1) {
		    logError("Unexpected return value for UPDATE on table " +
			     reportsTable.name + ": " + ps_ret);
		    return false;
		}
		return true;
	    } catch (SQLException sql_e) {
		// Database errors reach the caller instead of becoming false.
		logWarning(sql_e);
		throw sql_e;
	    }
	} // end storeMessage()

	private boolean insert(Table table)
	throws SQLException {
	    int ps_ret = table.psInsert.executeUpdate();
	    if (ps_ret != 1) {
		logError("Unexpected return value for INSERT on table " +
			 table.name + ": " + ps_ret);
	    }
	    return ps_ret == 1;
	} // end insert()

	/**
	 * One sources or destinations row.
	 */
	private static class Entry {
	    String ipaddress;
	    String ippolicy;
	    int port;
	    String portpolicy;
	    Long hit_count;
	} // end class Entry

	/**
	 * The entries of a sources or destinations field array, one per port (or per address and
	 * port), as the primary keys of those tables allow: anonymization may give several entries
	 * the same value (a removed port is 0, a removed address ""), and their hit counts are then
	 * added up under the first entry's policies, a missing count counting as 1 (as in
	 * AggregationVector.GetMergeCount). Returns null if an entry has another layout.
	 */
	private Vector getEntries(EmeraldMessageField array, String[] names, int[] types) {
	    Vector entries = new Vector();
	    Hashtable byKey = new Hashtable();
	    int len = array.isPresent ? array.getFieldVectorLen() : 0;
	    for (int i = 0; i < len; i++) {
		EmeraldMessageField entryField = array.getMessageFieldElement(i);
		if (entryField.getFieldVectorLen() != names.length) {
		    logError("Expected " + names.length + " fields in " + entryField);
		    return null;
		}
		EmeraldMessageField[] sub = new EmeraldMessageField[names.length];
		for (int j = 0; j < names.length; j++) {
		    sub[j] = entryField.getMessageFieldElement(j);
		    if (!checkField(sub[j], names[j], types[j])) {
			return null;
		    }
		}
		// The port and hit count are the last two sub-fields; a destination has its
		// address first.
		Entry entry = new Entry();
		EmeraldMessageField port = sub[names.length - 2];
		EmeraldMessageField hit_count = sub[names.length - 1];
		entry.port = isSet(port) ? ((Number)port.value).intValue() : 0;
		entry.portpolicy = getPolicy(port, "port");
		entry.hit_count = isSet(hit_count) ? Long.valueOf(((Number)hit_count.value).longValue()) : null;
		if (names.length == 3) {
		    entry.ippolicy = getPolicy(sub[0], "ipaddress");
		    entry.ipaddress = getAddressString(sub[0], entry.ippolicy);
		    if (entry.ipaddress == null) {
			entry.ipaddress = "";
		    }
		}
		String key = entry.ipaddress + " " + entry.port;
		Entry first = (Entry)byKey.get(key);
		if (first == null) {
		    byKey.put(key, entry);
		    entries.add(entry);
		} else {
		    first.hit_count = Long.valueOf((entry.hit_count == null ? 1 : entry.hit_count.longValue()) +
			(first.hit_count == null ? 1 : first.hit_count.longValue()));
		}
	    }
	    return entries;
	} // end getEntries()

	/**
	 * A null name skips the name check, for fields that may carry a policy name instead.
	 */
	private boolean checkField(EmeraldMessageField field, String name, int type) {
	    return (name == null || checkFieldName(field, name)) &&
		checkFieldType(field, type);
	} // end checkField()

	private static boolean isSet(EmeraldMessageField field) {
	    return field.isPresent && field.value != null;
	} // end isSet()

	/**
	 * The policy applied to a field: the policy name it carries, or "none" when it kept its
	 * template name (the value was kept).
	 */
	private String getPolicy(EmeraldMessageField field, String templateName) {
	    return matchFieldName(field, templateName) ? "none" : field.name;
	} // end getPolicy()

	/**
	 * An address as text (dotted IPv4, IPv6), a hashed one (SHA1, HMAC) or one of another length
	 * as hex digits; null when the field has no value.
	 */
	protected String getAddressString(EmeraldMessageField field, String policy) {
	    if (!isSet(field)) {
		return null;
	    }
	    short[] bytes = (short[])field.value;
	    if ((bytes.length == 4 || bytes.length == 16) &&
		!policy.equals("SHA1") && !policy.equals("HMAC")) {
		byte[] addr = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
		    addr[i] = (byte)bytes[i];
		}
		try {
		    return InetAddress.getByAddress(addr).getHostAddress();
		} catch (Exception e) {
		    logError(e);
		}
	    }
	    return getHexString(bytes);
	} // end getAddressString()

	/**
	 * Binds a present field by its type: bytes as hex digits, time stamps as SQL date strings,
	 * text as is, numbers as long. An absent field keeps the null set by initPSFields.
	 */
	private void setValue(PreparedStatement ps, int param, EmeraldMessageField field)
	throws SQLException {
	    if (!isSet(field)) {
		return;
	    }
	    switch (field.fType) {
	    case eTypeUCharVector:
		ps.setString(param, getHexString((short[])field.value));
		break;
	    case eTypeTimeStamp:
		ps.setString(param, eTStoSQLstring((EmeraldTimeStamp)field.value));
		break;
	    case eTypeString:
		ps.setString(param, field.value.toString());
		break;
	    default:
		ps.setLong(param, ((Number)field.value).longValue());
	    }
	} // end setValue()

	/**
	 * The alert template's time fields, for Archive_Date alert_gen_time, alert_start_time and
	 * alert_end_time.
	 */
	protected String genTimeFieldName() {
	    return "alert_gen_time";
	} // end genTimeFieldName()

	protected String startTimeFieldName() {
	    return "alert_start";
	} // end startTimeFieldName()

	protected String endTimeFieldName() {
	    return "alert_end";
	} // end endTimeFieldName()
} // end class NetEventMessageProcessor
