/*
 * Defines the SQL for four network event tables and hands them to TableManager through the
 * NET_EVENT_TABLES array passed to its constructor. Each table supplies a name prefix, a column
 * definition, an insert fragment and an optional update fragment; the fragments start at the
 * parenthesised column list or at SET, without a table name. reports is the parent table, and
 * reports_aux, sources and destinations each reference reports.reportid with cascading delete and
 * update. A report row must therefore exist before any child row that names its reportid.
 */
package cta.archiver.net_event;

import cta.archiver.TableManager;

import java.sql.Connection;

public class NetEventTableManager
	extends TableManager {
        /** Available for RCS version identification */
        public static final String version_string =
            "$Id: NetEventTableManager.java,v 1.3 2007/11/09 23:35:00 jdoe Exp $";

    /**
     * Each *_TABLE constant must equal the position of its entry in NET_EVENT_TABLES, so reports
     * is 0 and the others follow as 1 to 3.
     */
    static final int REPORTS_TABLE = 0;
    private static final String REPORTS_PREFIX = "reports";
    /**
     * reportid is the only key, so each report is stored once. complete starts at 'F' and only
     * takes 'T' or 'F'.
     */
    private static final String REPORTS_DEFN =
        "(reportid BIGINT UNSIGNED NOT NULL, " +
	"author_id VARCHAR(255), " +
	"policy_id VARCHAR(255), " +
	"observer_id BIGINT UNSIGNED, " +
	"observer_name VARCHAR(255), " +
	"alert_report_id BIGINT UNSIGNED, " +
	"alert_count BIGINT UNSIGNED, " +
	"time_sanitization_flag BIGINT UNSIGNED, " +
	"alert_gen_time DATETIME, " +
	"alert_start DATETIME, " +
	"alert_end DATETIME, " +
	"event_id VARCHAR(255), " +
	"source_ipaddress VARCHAR(255), " +
	"ippolicy ENUM('SHA1','HMAC','PPRE','masked','replaced','oct_repl','removed','none') DEFAULT 'none', " +
	"hit_count INT, " +
	"ip_proto VARCHAR(255), " +
	"outcome VARCHAR(255), " +
	"complete ENUM('T','F') DEFAULT 'F', " +
        "PRIMARY KEY (reportid), " +
	"INDEX author_id (author_id), " +
	"INDEX alert_start (alert_start), " +
	"INDEX alert_report_id (alert_report_id), " +
	"INDEX source_ipaddress (source_ipaddress) )";
    /**
     * 18 columns but only 17 placeholders: complete is fixed to 'F' in the SQL, so callers bind
     * reportid through outcome as parameters 1 to 17, in this order.
     */
    private static final String REPORTS_INSERT =
        "(reportid, author_id, policy_id, observer_id, observer_name, alert_report_id, " +
	"alert_count, time_sanitization_flag, " +
	"alert_gen_time, alert_start, alert_end, " +
	"event_id, source_ipaddress, ippolicy, hit_count, " +
	"ip_proto, outcome, complete) VALUES " +
        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'F')";
    /**
     * The only update fragment among the four tables. Its single parameter is the reportid whose
     * row is marked complete.
     */
    private static final String REPORTS_UPDATE =
	"SET complete = 'T' WHERE reportid = ?";

    static final int REPORTS_AUX_TABLE = 1;
    private static final String REPORTS_AUX_PREFIX = "reports_aux";
    /**
     * Keyed on reportid alone, so a report has at most one aux row, and the cascade removes that
     * row when its report is deleted.
     */
    private static final String REPORTS_AUX_DEFN =
	"(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
	"correlated_merge_policy LONGTEXT, " +
	"alert_raw LONGBLOB, " +
	"compression ENUM('none','zlib','gzip','bzip2') DEFAULT 'none', " +
        "PRIMARY KEY (reportid), " +
        "FOREIGN KEY (reportid) " +
        "REFERENCES reports (reportid) ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String REPORTS_AUX_INSERT = 
        "(reportid, correlated_merge_policy, alert_raw, compression) VALUES " +
        "(?, ?, ?, ?)";

    static final int SOURCES_TABLE = 2;
    private static final String SOURCES_PREFIX = "sources";
    /**
     * The key (reportid, port) allows one row per source port per report, so a repeated port for
     * the same report breaks the key.
     */
    private static final String SOURCES_DEFN =
        "(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
        "port INT NOT NULL DEFAULT '0', " +
        "portpolicy ENUM('replaced','removed','none') DEFAULT 'none', " +
        "hit_count INT, " +
        "PRIMARY KEY  (reportid, port), " +
	"INDEX port (port, portpolicy), " +
        "FOREIGN KEY (reportid) " +
        "REFERENCES reports (reportid) ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String SOURCES_INSERT =
        "(reportid, port, portpolicy, hit_count) VALUES (?, ?, ?, ?)";

    static final int DESTINATIONS_TABLE = 3;
    private static final String DESTINATIONS_PREFIX = "destinations";
    /**
     * The key spans reportid, ipaddress and port, so one address may appear with several ports,
     * and one port with several addresses, under a single report.
     */
    private static final String DESTINATIONS_DEFN =
        "(reportid BIGINT UNSIGNED NOT NULL DEFAULT '0', " +
        "ipaddress VARCHAR(255) NOT NULL DEFAULT '', " +
        "ippolicy ENUM('SHA1','HMAC','PPRE','masked','replaced','oct_repl','removed','none') DEFAULT 'none', " +
        "port INT NOT NULL DEFAULT '0', " +
        "portpolicy ENUM('replaced','removed','none') DEFAULT 'none', " +
        "hit_count INT, " +
        "PRIMARY KEY  (reportid, ipaddress, port), " +
	"INDEX ipaddress (ipaddress, ippolicy), " +
	"INDEX port (port, portpolicy), " +
        "FOREIGN KEY (reportid) " +
        "REFERENCES reports (reportid) ON DELETE CASCADE ON UPDATE CASCADE )";
    private static final String DESTINATIONS_INSERT =
        "(reportid, ipaddress, ippolicy, port, portpolicy, hit_count) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * The other three entries pass null as the update fragment, so only reports has an update
     * statement.
     */
    private static final TableEntry[] NET_EVENT_TABLES = {
        new TableEntry(REPORTS_PREFIX, REPORTS_DEFN, REPORTS_INSERT, REPORTS_UPDATE),
	new TableEntry(REPORTS_AUX_PREFIX, REPORTS_AUX_DEFN, REPORTS_AUX_INSERT, null),
	new TableEntry(SOURCES_PREFIX, SOURCES_DEFN, SOURCES_INSERT, null),
	new TableEntry(DESTINATIONS_PREFIX, DESTINATIONS_DEFN, DESTINATIONS_INSERT, null)
    };

    /**
     * Both arguments and the table list go to TableManager unchanged.
     */
    public NetEventTableManager(Connection dbConn, int tablesHtBase) {
        super(dbConn, tablesHtBase, NET_EVENT_TABLES);
    }
}
