/*
 * Describes the single sensor_list table and hands it to TableManager. Its column order drives the
 * parameter positions that NetQueryMessageProcessor binds.
 */
package cta.archiver.net_query;

import cta.archiver.TableManager;

import java.sql.Connection;

public class NetQueryTableManager
	extends TableManager {
        /** Available for RCS version identification */
        public static final String version_string =
            "$Id: NetQueryTableManager.java,v 1.1 2007/11/09 23:35:03 jdoe Exp $";

	/**
	 * Must stay 0, the position of the only entry in NET_QUERY_TABLES.
	 */
	static final int SENSOR_LIST_TABLE = 0;
	private static final String SENSOR_LIST_PREFIX = "sensor_list";
	/**
	 * The primary key spans all six identity columns, so a sensor differing in any one of them
	 * gets its own row. want_updates alone also allows '2'.
	 */
	private static final String SENSOR_LIST_DEFN =
	    "(package_name VARCHAR(20), " +
	    "package_version VARCHAR(20), " +
	    "package_release VARCHAR(20), " +
	    "author_id VARCHAR(20), " +
	    "observer_id BIGINT UNSIGNED, " +
	    "observer_name VARCHAR(255), " +
	    "want_coupon ENUM('0','1') DEFAULT '0', " +
	    "want_motd ENUM('0','1') DEFAULT '0', " +
	    "want_updates ENUM('0','1','2') DEFAULT '0', " +
	    "insertion_time DATETIME, " +
	    "last_query DATETIME, " +
	    "PRIMARY KEY (package_name, package_version, package_release, author_id, observer_id, observer_name) )";
        /**
         * Columns 1 to 10 mirror the order of SENSOR_LIST_UPDATE. insertion_time is added as
         * parameter 11.
         */
        private static final String SENSOR_LIST_INSERT =
	    "(want_coupon, want_motd, want_updates, last_query, " +
	    "package_name, package_version, package_release, " +
	    "author_id, observer_id, observer_name, insertion_time) VALUES " +
	    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        /**
         * Parameters 1 to 4 are the SET values and 5 to 10 the key columns in WHERE.
         * insertion_time is not touched, so it keeps the time of the first insert.
         */
        private static final String SENSOR_LIST_UPDATE =
	    "SET want_coupon = ?, " +
	    "want_motd = ?, " +
	    "want_updates = ?, " +
	    "last_query = ? WHERE " +
	    "(package_name = ?) AND " +
	    "(package_version = ?) AND " +
	    "(package_release = ?) AND " +
	    "(author_id = ?) AND " +
	    "(observer_id = ?) AND " +
	    "(observer_name = ?)";

	private static final TableEntry[] NET_QUERY_TABLES = {
	    new TableEntry(SENSOR_LIST_PREFIX, SENSOR_LIST_DEFN,
			   SENSOR_LIST_INSERT, SENSOR_LIST_UPDATE)
	};

	public NetQueryTableManager(Connection dbConn, int tablesHtBase) {
            super(dbConn, tablesHtBase, NET_QUERY_TABLES);
        } // end NetQueryTableManager()
} // end class NetQueryTableManager
