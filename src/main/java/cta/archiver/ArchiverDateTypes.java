/*
 * Pairs each Archive_Date configuration keyword with a distinct integer code from 0 to 4. Archiver
 * compares the configured keyword case-insensitively against the keyword strings and stores the
 * matching code in archiveDateRef. The process_time code is Archiver's default reference.
 */
package cta.archiver;

public interface ArchiverDateTypes {

    public final static String version_string =
        "$Id: ArchiverDateTypes.java,v 1.4 2007/11/29 18:06:52 devuser Exp $";

    // Constants to specify date/time references for archiving.
    public final static String ARCHIVE_DATE_NONE_KW = "none";
    public final static int ARCHIVE_DATE_NONE = 0; // no date/time
    public final static String ARCHIVE_DATE_ALERT_GEN_KW = "alert_gen_time";
    public final static int ARCHIVE_DATE_ALERT_GEN = 1; // alert generation
    public final static String ARCHIVE_DATE_ALERT_START_KW = "alert_start_time";
    public final static int ARCHIVE_DATE_ALERT_START = 2; // alert start
    public final static String ARCHIVE_DATE_PROCESS_KW = "process_time";
    public final static int ARCHIVE_DATE_PROCESS = 3; // message processing
    public final static String ARCHIVE_DATE_ALERT_END_KW = "alert_end_time";
    public final static int ARCHIVE_DATE_ALERT_END = 4; // alert end

}
