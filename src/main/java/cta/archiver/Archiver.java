/*
 * Archives EMERALD messages to a database through a message processor class chosen in the
 * configuration. The constructor runs processInitNode on the initialization node, logs the
 * settings and turns the Archive_Date keyword into an integer code. It then builds a
 * BlobCompressor and loads the processor by reflection, passing the module itself to the
 * processor's constructor. Each later setup step runs only while isGood() holds, and statusGood
 * never returns to true once cleared. process(Hashtable) takes the message and blob under the
 * configured keys and hands them to the processor, counting successes and consecutive failures. A
 * lost connection triggers a reconnect and a retry; a failed reconnect or too many consecutive
 * failures closes the processor and throws MPSModuleTerminationException.
 */
package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.mps.MPSModule;
import com.sri.mps.MPSModuleTerminationException;
import com.sri.mps.MPSSignal_Finished;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * The Archiver class contains the code for the MPS module "Archiver".
 *
 * Archiver handles messages of a specified type.  Each EmeraldMessage
 * and its blob are handed to a message processor (an implementation
 * of MessageProcessorInterface loaded by class name), which archives
 * them to the database.
 *
 * See the XML tag definition string constants below for an overview
 * of the module's configuration parameters.
 */

public class Archiver
	extends MPSModule
	implements ArchiverDateTypes
{

    // Tag names, defaults and descriptions for XML configuration entries.
    public final static String version_string =
        "$Id: Archiver.java,v 1.14 2007/11/29 18:06:52 devuser Exp $";

    public final static String messageType_XMLTag = "Message_Type";
    public final static String messageType_text =
	"Short name of message type to be processed.  Required.";

    public final static String mpClassName_XMLTag = "Message_Class";
    public final static String mpClassName_text =
	"Name of message processor class corresponding to Message_Type.  Required.";
    public final static String tmClassName_XMLTag = "Table_Class";
    public final static String tmClassName_text =
	"Name of table manager class corresponding to Message_Type.  Required.";

    /**
     * These values feed both the public defaults and the initial values of dbRetryLimit and
     * dbRetryInterval.
     */
    private final static int DB_RETRY_LIMIT_DEFAULT = 5;
    private final static int DB_RETRY_INTERVAL_DEFAULT = 10;

    public final static String dbDriver_XMLTag = "DB_driver";
    public final static String dbDriver_text =
	"Class name of JDBC 3.0 compatible driver for alert database.  Required";
    public final static String dbURL_XMLTag = "DB_URL";
    public final static String dbURL_text =
	"URL of database instance where alerts will be archived.  Required";
    public final static String dbUser_XMLTag = "DB_user";
    public final static String dbUser_text = "Username for database access.  Required";
    public final static String dbPassword_XMLTag = "DB_password";
    public final static String dbPassword_text = "Password for database access.  Required";

    public final static String dbRetryLimit_XMLTag = "DB_retry_limit";
    public final static int dbRetryLimit_default = DB_RETRY_LIMIT_DEFAULT;
    public final static String dbRetryLimit_text =
	"Limit on number of consecutive attempts to reestablish lost DB connection.  Optional, default: " +
	dbRetryLimit_default;
    public final static String dbRetryInterval_XMLTag = "DB_retry_interval";
    public final static int dbRetryInterval_default = DB_RETRY_INTERVAL_DEFAULT;
    public final static String dbRetryInterval_text =
	"Number of seconds between attempts to reestablish lost DB connection.  Optional, default: " +
	dbRetryInterval_default;

    public final static String archiveDateKW_XMLTag = "Archive_Date";
    public final static String archiveDateKW_default = ARCHIVE_DATE_PROCESS_KW;
    public final static String archiveDateKW_text =
	"Date reference for alert archiving.  One of: " +
	ARCHIVE_DATE_NONE_KW + " " +
	ARCHIVE_DATE_ALERT_GEN_KW + " " +
	ARCHIVE_DATE_ALERT_START_KW + " " +
	ARCHIVE_DATE_ALERT_END_KW + " " +
	ARCHIVE_DATE_PROCESS_KW + ".  Optional, default: " +
	archiveDateKW_default;

    public final static String useLocalTime_XMLTag = "Use_Local_Time";
    public final static boolean useLocalTime_default = false;
    public final static String useLocalTime_text =
	"Use local time zone for date/time references.  Optional, default: " +
	useLocalTime_default;

    public final static String message_key_XMLTag = "MessageKey";
    public final static String message_key_default = "message";
    public final static String message_key_text =
	"The key name for the EMERALD message.  Optional, default: " +
	message_key_default;
    public final static String blob_key_XMLTag = "BlobKey";
    public final static String blob_key_default = "blob";
    public final static String blob_key_text =
	"The key name for the EMERALD blob.  Optional, default: " +
	blob_key_default;

    public final static String blobCompress_XMLTag = "blob_compress";
    public final static String blobCompress_default = "none";
    public final static String blobCompress_text =
	"The compression type to apply to BLOBs (none, zlib, gzip).  Optional, default: " +
	blobCompress_default;
    public final static String blobCompressThreshold_XMLTag = "blob_compress_threshold";
    /**
     * BlobCompressor stores blobs shorter than this unchanged. With 512, a 511-byte blob is kept
     * as is and a 512-byte blob is compressed.
     */
    public final static int blobCompressThreshold_default = 512; // bytes
    public final static String blobCompressThreshold_text =
	"Minimum BLOB size (in bytes) to which compression in applied.  Optional, default: " +
	blobCompressThreshold_default;

    /**
     * Only setStatusBad writes this field, so once an error clears it the module stays bad.
     */
    private boolean statusGood = true; // default is optimistic

    public String messageType = null;
    public String mpClassName = null;
    public String tmClassName = null;

    public String dbDriver = null;
    public String dbURL = null;
    public String dbUser = null;
    public String dbPassword = null;
    public int dbRetryLimit = DB_RETRY_LIMIT_DEFAULT;
    public int dbRetryInterval = DB_RETRY_INTERVAL_DEFAULT;

    public String archiveDateKW = ARCHIVE_DATE_PROCESS_KW;
    /**
     * Holds one of the ArchiverDateTypes codes. The constructor sets it only when the keyword is
     * recognized.
     */
    protected int archiveDateRef;
    public boolean useLocalTime = false;

    public String message_key = "message";
    public String blob_key = "blob";

    public String blobCompress = "none";
    public int blobCompressThreshold = blobCompressThreshold_default;
    /**
     * Stays null if setup fails before the compressor is built.
     */
    public BlobCompressor blobCompressor = null;

    private MessageProcessorInterface messageProcessor = null;

    /**
     * No code here changes this from 10. Because incrErrCount pre-increments, the 11th consecutive
     * failure aborts.
     */
    private int dbErrLimit = DEFAULT_DB_ERR_LIMIT;
    private int dbErrCount = 0;

    // Counter for number of successful database insertions performed.
    private long dbInsertionCount = 0;

    public static final int DEFAULT_DB_ERR_LIMIT = 10;

    /**
     * Default constructor.
     */
    protected Archiver() {
    }

    /**
     * Sets field values from the XML initialization node, then sets up
     * the BLOB compressor and loads the message processor class.
     */
    public Archiver(Node initNode) {

	this();
	processInitNode(initNode);

	// The setting values are logged only if initialization has not already failed. dbPassword is
	// left out of the log.
	if (isGood()) {
	    logInformative(messageType_XMLTag + ": " + messageType);
	    logInformative(mpClassName_XMLTag + ": " + mpClassName);
	    logInformative(tmClassName_XMLTag + ": " + tmClassName);
	    logInformative(dbDriver_XMLTag + ": " + dbDriver);
	    logInformative(dbURL_XMLTag + ": " + dbURL);
	    logInformative(dbUser_XMLTag + ": " + dbUser);
	    logInformative(dbRetryLimit_XMLTag + ": " + dbRetryLimit);
	    logInformative(dbRetryInterval_XMLTag + ": " + dbRetryInterval);
	    logInformative(archiveDateKW_XMLTag + ": " + archiveDateKW);
	    logInformative(useLocalTime_XMLTag + ": " + useLocalTime);
	    logInformative(message_key_XMLTag + ": " + message_key);
	    logInformative(blob_key_XMLTag + ": " + blob_key);
	    logInformative(blobCompress_XMLTag + ": " + blobCompress);
	    logInformative(blobCompressThreshold_XMLTag + ": " + blobCompressThreshold);

	    // Determine where to get archiving date.
	    if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_NONE_KW)) {
		// Keywords are compared case-insensitively, so "NONE" also selects code 0.
		archiveDateRef = ARCHIVE_DATE_NONE;
	    } else
		if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_GEN_KW)) {
		    archiveDateRef = ARCHIVE_DATE_ALERT_GEN;
		} else
		    if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_START_KW)) {
			archiveDateRef = ARCHIVE_DATE_ALERT_START;
		    } else
			if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_PROCESS_KW)) {
			    archiveDateRef = ARCHIVE_DATE_PROCESS;
			} else
			    if (archiveDateKW.equalsIgnoreCase(ARCHIVE_DATE_ALERT_END_KW)) {
				archiveDateRef = ARCHIVE_DATE_ALERT_END;
			    } else {
				// An unknown keyword such as "alert_time" marks the module bad, which skips
				// creating both the compressor and the processor.
				logError("Unrecognized value for XML tag " + archiveDateKW_XMLTag + ": " + archiveDateKW);
				setStatusBad();
			    }
	}

	if (isGood()) {
	    try {
		// BlobCompressor throws for any method other than none, zlib or gzip, ignoring case.
		blobCompressor = new BlobCompressor(blobCompress, blobCompressThreshold);
	    } catch (Exception e) {
		logError(e);
		logError("BLOB compressor initialization failed.");
		setStatusBad();
	    }
	}

	if (isGood()) {

	    // Instantiate the MessageProcessor.
	    Class mpClass = null;

	    try {
		// A missing class throws ClassNotFoundException, which the catch below turns into a bad
		// status.
		mpClass =
		    Archiver.class.getClassLoader().loadClass(mpClassName);
		logInformative("Loaded message processor class " + mpClass.getName() +
			       " for message type " + messageType);

		// The message processor constructor takes the Archiver module.
		Class[] paramTypes = { Archiver.class };
		// The processor class needs a public constructor taking exactly one Archiver, or
		// NoSuchMethodException is thrown.
		Constructor mpCon = mpClass.getConstructor(paramTypes);

		// Create the MessageProcessor class.
		Object[] params = { this };

		// A class that does not implement MessageProcessorInterface fails this cast. On any
		// failure messageProcessor stays null, and process() then treats that as fatal.
		messageProcessor = (MessageProcessorInterface) mpCon.newInstance(params);

	    } 
	    catch (Exception e) {
		logError("Message processor initialization failed.");
		logError(e);
		setStatusBad();
	    } 

	}

    }

    private void setStatusBad() {
	statusGood = false;
    }

    private boolean isStatusGood() {
	return statusGood;
    }


    /**
     * Returns true if module initialized successfully, false otherwise.
     */
    public synchronized boolean isGood() {
	// Both the inherited module status and this class's own flag must be good.
	return super.isGood() && isStatusGood();
    }

    public boolean isLostConnection(String sqlState) {
	// Only SQLState 08S01 counts as a lost connection. Any other state, including null, is treated
	// as an ordinary error that is not retried.
	if ("08S01".equals(sqlState)) {
	    return true;
	}
	return false;
    }

    private void abort(Exception e) {
	// abort declares no throws clause, so the termination exception must be unchecked. It
	// propagates straight out of process().
	setStatusBad(); // all errors fatal to Archiver
	messageProcessor.close();
	throw new MPSModuleTerminationException
	    ("Unrecoverable error in " + my_class_name +
	     " module " + MPSModule_name + ".  Giving up.", e);
    }

    private void incrErrCount() {
	// With the limit at 10, failures 1 to 10 are only counted and failure 11 aborts.
	if (++dbErrCount > dbErrLimit) {
	    Exception e = new RuntimeException("DB error limit exceeded");
	    abort(e);
	}

    }

    private void resetErrCount() {
	// Called after every success, so the limit applies only to an unbroken run of failures.
	dbErrCount = 0;
    }

    /**
     * Returns the number of messages successfully archived
     * by this module.
     */
    public long getInsertionCount() {
	// Counts only calls where the processor returned true. A message retried after a reconnect is
	// counted once if it then succeeds.
	return dbInsertionCount;
    }

    /**
     * Returns the same table so later modules receive it unchanged. Null comes back only when the
     * input itself is null.
     */
    public synchronized Object process(Hashtable hashTable)
	throws MPSModuleTerminationException
    {

	if (hashTable == null) {
	    logError("Received null Hashtable.  Cannot process.");
	    return null;
	}

	EmeraldMessage message =
	    (EmeraldMessage) hashTable.get(message_key);
	if (message == null) {
	    logError("Key '" + message_key +
		     "' not found in Hashtable.  Cannot process.");
	    // A missing message or blob is logged and passed through, without touching the error
	    // count.
	    return hashTable;
	}

	byte[] blob = (byte[]) hashTable.get(blob_key);
	if (blob == null) {
	    logError("Key '" + blob_key +
		     "' not found in Hashtable.  Cannot process.");
	    return hashTable;
	}

	// Reached only when loading the processor in the constructor failed.
	if (messageProcessor == null) {
	    logError("Fatal error: no message processor.  Module terminating.");
	    throw new MPSModuleTerminationException("messageProcessor null");
	}

	boolean retry;

	do {
	    // Cleared on every pass so that only a successful reconnect in this pass causes another
	    // attempt.
	    retry = false; // retry only after a lost connection was reestablished
	    try {
		// A false result counts as a failure but is never retried.
		if (messageProcessor.process(message, blob)) {
		    resetErrCount();
		    ++dbInsertionCount;
		} else {
		    logError("messageProcessor.process() failed.");
		    incrErrCount();
		}
	    } catch (SQLException e) {
		logError("SQL exception in messageProcessor.process():");
		logError(e);
		// The failure is counted before the state is checked. A lost connection therefore adds to
		// the count even when the reconnect works, and can abort before any reconnect is tried.
		incrErrCount();
		String sqlState = e.getSQLState();
		if (isLostConnection(sqlState)) {
		    logError("DB connection lost.");
		    // On success the same message and blob are sent again on the next pass of the loop.
		    if (messageProcessor.reconnect(dbRetryLimit, dbRetryInterval)) {
			retry = true;
		    } else {
			Exception ae = new RuntimeException("Fatal DB error");
			abort(ae);
		    }
		}
	    } catch (MPSModuleTerminationException e) {
		// Without this rethrow, an abort raised by incrErrCount in the try block would be
		// swallowed by the generic catch below.
		throw e; // abort() has closed the processor already
	    } catch (Exception e) {
		logError("Exception in messageProcessor.process():");
		logError(e);
		incrErrCount();
	    }

	} while (retry);

	return hashTable;
    }

    public synchronized Object process(MPSSignal_Finished signal)
    {
	logInformative("Received MPSSignal_Finished.  Cleaning up.");
	// Null when the constructor failed to load the processor, so there is nothing to close.
	if (messageProcessor != null) {
	    messageProcessor.close();
	}
	return signal;
    }
}
