package cta.archiver;

import com.sri.mps.MPSService;
import com.sri.util.Utilities;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A <code>CouponService</code> object is a persistent service that generates
 * coupons in a background thread.
 *
 **/
public class CouponService extends MPSService {


  /***************************************************************************
   * Private and protected constants and fields
   ***************************************************************************/

  /**
   * CVS version string
   **/
  public static final String version_string = "$Id: CouponService.java,v 1.8 2008/02/27 20:01:35 jdoe Exp $";

  /**
   * UTC time zone.
   **/
  public static final TimeZone UTC_TimeZone = TimeZone.getTimeZone("UTC");

  /**
   * Maximum time to wait for a coupon to be property released.  Measured
   * in milliseconds of <code>System.currentTimeMillis()</code> time.
   **/
  public final static long CouponWaitTime = 2000;

  /**
   * Maximum times in which to wait for a coupon to be property released
   * for the maximum wait time.
   **/
  public final static int CouponWaitCount = 5;

  /**
   * An empty string, the initial user name.
   **/
  public final static String EmptyString = "";

  /**
   * The coupon substitution sequence string.
   **/
  public final static String SubsCoupon = "%c";

  /**
   * The expiration date substitution sequence string.
   **/
  public final static String SubsExpiration = "%e";

  /**
   * The generation date substitution sequence string.
   **/
  public final static String SubsGeneration = "%g";

  /**
   * The user name substitution sequence string.
   **/
  public final static String SubsUsername = "%n";

  /**
   * The generated push URL substitution sequence string.
   **/
  public final static String SubsURLSpec = "%us";

  /**
   * The push URL content substitution sequence string.
   **/
  public final static String SubsURLContent = "%uc";

  /**
   * The push URL return code substitution sequence string.
   **/
  public final static String SubsURLReturn = "%ur";

  /**
   * The push URL content type substitution sequence string.
   **/
  public final static String SubsURLType = "%ut";

  /**
   * All possible substitution sequence parts.
   **/
  public final static String[] SubsList = {
    SubsCoupon, SubsExpiration, SubsGeneration, SubsUsername,
    SubsURLSpec, SubsURLContent, SubsURLReturn, SubsURLType
  };
  //****


  /***************************************************************************
   * Public constants and fields
   ***************************************************************************/

  /**
   * A description of the substitution specifications to be used in the
   * descriptions of string elements that may do substitutions.
   **/
  public final static String SubstitutionDescription =
    "The string may contain substitution sequences that begin with the percent " +
    "('%') character.  The sequence '" + SubsCoupon + "' is replaced with the " +
    "generated coupon string.  The sequence '" + SubsCoupon + "(<begin>,<end>)' " +
    "is replaced with the <begin> through and including the <end> characters of " +
    "the generated coupon string (the first character is at index zero; " +
    "'" + SubsCoupon + "(1,4)' on \"foobar\" would produce \"ooba\").  " +
    "The sequence '" + SubsExpiration + "' is replaced with the expiration date " +
    "as the number of millisecons from Unix epoch time.  " +
    "The sequence '" + SubsExpiration + "(<simple-date-format>)' is replaced " +
    "with the expiration date, in the specified simple date format in the UTC " +
    "time zone.  " +
    "The sequence '" + SubsGeneration + "' is replaced with the generation date " +
    "as the number of millisecons from Unix epoch time.  " +
    "The sequence '" + SubsGeneration + "(<simple-date-format>)' is replaced " +
    "with the generation date, in the specified simple date format in the UTC " +
    "time zone.  " +
    "The sequence '" + SubsUsername + "' is replaced with the current user name " +
    "in the series of successful coupon generations.  ";

  /**
   * A description of the substitution specifications, including URL results,
   * to be used in the descriptions of string elements that may do substitutions.
   **/
  public final static String SubstitutionURLDescription =
    "The string may contain substitution sequences that begin with the percent " +
    "('%') character.  The sequence '" + SubsCoupon + "' is replaced with the " +
    "generated coupon string.  The sequence '" + SubsCoupon + "(<begin>,<end>)' " +
    "is replaced with the <begin> through and including the <end> characters of " +
    "the generated coupon string (the first character is at index zero; " +
    "'" + SubsCoupon + "(1,4)' on \"foobar\" would produce \"ooba\").  " +
    "The sequence '" + SubsExpiration + "' is replaced with the expiration date " +
    "as the number of millisecons from Unix epoch time.  " +
    "The sequence '" + SubsExpiration + "(<simple-date-format>)' is replaced " +
    "with the expiration date, in the specified simple date format in the UTC " +
    "time zone.  " +
    "The sequence '" + SubsGeneration + "' is replaced with the generation date " +
    "as the number of millisecons from Unix epoch time.  " +
    "The sequence '" + SubsGeneration + "(<simple-date-format>)' is replaced " +
    "with the generation date, in the specified simple date format in the UTC " +
    "time zone.  " +
    "The sequence '" + SubsUsername + "' is replaced with the current user name " +
    "in the series of successful coupon generations.  " +
    "The sequence '" + SubsURLContent + "' is replaced with the content " +
    "returned from the URL.  " +
    "The sequence '" + SubsURLReturn + "' is replaced with the URL (HTTP) " +
    "return code.  " +
    "The sequence '" + SubsURLSpec + "' is replaced with the generated URL " +
    "string.  " +
    "The sequence '" + SubsURLType + "' is replaced with the content type " +
    "returned from the URL.  ";

  /**
   * The <code>content</code> XML node tag.
   **/
  public static final String content_XMLTag = "Content";

  /**
   * The <code>content</code> default value.
   **/
  public static final String content_default =
    "\"" + SubsCoupon +
    "\" expires " + SubsExpiration + "(EEEE, yyyy/MM/dd HH:mm:ss z)";

  /**
   * The <code>content</code> text description.
   **/
  public static final String content_text =
    "The coupon message content format string.  " + SubstitutionURLDescription +
    "Optional (default: '" + content_default + "').";

  /**
   * The <code>expiration</code> XML node tag.
   **/
  public static final String expiration_XMLTag = "Expiration";

  /**
   * The <code>expiration</code> default value.
   **/
  public static final long expiration_default = 9 * 24 * 3600000L;

  /**
   * The <code>expiration</code> text description.
   **/
  public static final String expiration_text =
    "The expiration time interval, in milliseconds, from when the coupon is generated. " +
    "Optional (default: " + expiration_default + ").";

  /**
   * The <code>failure_interval</code> XML node tag.
   **/
  public static final String failure_interval_XMLTag = "Failure_Interval";

  /**
   * The <code>failure_interval</code> default value.
   **/
  public static final long failure_interval_default = 15 * 60 * 1000L;

  /**
   * The <code>failure_interval</code> text description.
   **/
  public static final String failure_interval_text =
    "The interval between generation of new coupons after a  failure.  " +
    "Optional (default: " + failure_interval_default + ").";

  /**
   * The <code>generator</code> XML node tag.
   **/
  public static final String generator_XMLTag = "Generator";

  /**
   * The <code>generator</code> text description.
   **/
  public static final String generator_text =
    "The service can maintain a log of the generated coupons in the indicated " +
    "file.  " +
    "Optional (default: RandomString()).";

  /**
   * The <code>interval</code> XML node tag.
   **/
  public static final String interval_XMLTag = "Interval";

  /**
   * The <code>interval</code> default value.
   **/
  public static final long interval_default = 7 * 24 * 3600000L;

  /**
   * The <code>interval</code> text description.
   **/
  public static final String interval_text =
    "The interval between generation of new coupons.  " +
    "Optional (default: " + interval_default + ").";

  /**
   * The <code>log</code> XML node tag.
   **/
  public static final String log_XMLTag = "Log";

  /**
   * The <code>log</code> text description.
   **/
  public static final String log_text =
    "The service can maintain a log of the generated coupons in the indicated " +
    "file.  " +
    "Optional (default: no log).";

  /**
   * The <code>log_append</code> XML node tag.
   **/
  public static final String log_append_XMLTag = "Log_Append";

  /**
   * The <code>log_append</code> default value.
   **/
  public static final boolean log_append_default = true;

  /**
   * The <code>log_append</code> text description.
   **/
  public static final String log_append_text =
    "Indicates if the log file is to be appended to or rewritten for each " +
    "generated coupon.  " +
    "Optional (default: '" + log_append_default + "').";

  /**
   * The <code>log_content</code> XML node tag.
   **/
  public static final String log_content_XMLTag = "Log_Content";

  /**
   * The <code>log_content</code> text description.
   **/
  public static final String log_content_text =
    "The coupon message log content format string.  " + SubstitutionURLDescription +
    "Optional (default: use the same output as the content string).";

  /**
   * The <code>push_url</code> XML node tag.
   **/
  public static final String push_url_XMLTag = "Push_URL";

  /**
   * The <code>push_url</code> text description.
   **/
  public static final String push_url_text =
    "The coupon message push URL format string.  After substitution, this URL " +
    "is accessed.  If the access fails, the new coupon is not released and the " +
    "failure interval is used for the next wait cycle.  " +
    "Otherwise, the results of the access are made available for subsequent " +
    "substitutions.  " + SubstitutionDescription +
    "Optional (default: no URL posting).";

  /**
   * The <code>usernames</code> XML node tag.
   **/
  public static final String usernames_XMLTag = "Usernames";

  /**
   * The <code>usernames</code> text description.
   **/
  public static final String usernames_text =
    "A list of user names to be cycled through on each successful coupon " +
    "generation. " +
    "Optional (default: no user names).";

  /**
   * The <code>username_index</code> XML node tag.
   **/
  public static final String username_index_XMLTag = "Username_Index";

  /**
   * The <code>username_index</code> text description.
   **/
  public static final String username_index_text =
    "The starting index into the list of user names to be cycled through on " +
    "each successful coupon generation. " +
    "Optional (default: 0).";

  /**
   * The <code>username_index_file</code> XML node tag.
   **/
  public static final String username_index_file_XMLTag = "Username_Index_File";

  /**
   * The <code>username_index_file</code> text description.
   **/
  public static final String username_index_file_text =
    "A file in which to store the current user name index each time it is " +
    "successfully updated. " +
    "Optional (default: no file).";

  /**
   * The <code>username_index_name</code> XML node tag.
   **/
  public static final String username_index_name_XMLTag = "Username_Index_Name";

  /**
   * The <code>username_index_name</code> default value.
   **/
  public static final String username_index_name_default = "username_index";

  /**
   * The <code>username_index_name</code> text description.
   **/
  public static final String username_index_name_text =
    "If the user name index file is specified, this parameter specifies the " +
    "name portion of the <name>=<value> string written to the file. " +
    "Optional (default: \"" + username_index_name_default + "\").";




  /**
   * The coupon message content format string.
   **/
  public String content;

  /**
   * The content text format list
   **/
  protected SubsElement[] content_list;

  /**
   * The number of milliseconds from generation at which the coupon expires.
   **/
  public long expiration;

  /**
   * The number of milliseconds between generation of new coupons after a
   * failure.
   **/
  public long failure_interval;

  /**
   * The object to use to generate coupons.  It must not be <code>null</code>.
   *
   * @see com.sri.util.RandomString
   **/
  public Object generator;

  /**
   * The number of coupon generations produced since being loaded.
   **/
  public long gen_count;

  /**
   * The number of coupon generations that failed since being loaded.
   **/
  public long gen_failed;

  /**
   * The time of the last coupon generation, as milliseconds from the Unix
   * epoch, or zero if no coupon has been generated.
   **/
  public long gen_last;

  /**
   * The number of milliseconds between generation of new coupons.
   **/
  public long interval;

  /**
   * The name (path) of a log file in which generated coupons are recorded.
   * If <code>null</code>, no coupons are recorded.
   **/
  public File log;

  /**
   * Indicates if the log file is to be appended to or rewritten for subsequent
   * generated coupons.  If <code>true</code>, the log file is appended to.
   * Otherwise, the log file is rewritten for each new generated coupon.
   **/
  public boolean log_append;

  /**
   * The coupon message log content format string, or <code>null</code>.
   **/
  public String log_content;

  /**
   * The log content format list
   **/
  protected SubsElement[] log_content_list;

  /**
   * A message posting URL format string.  If it is not <code>null</code>,
   * the URL is accessed after creation of a new coupon but before release.  If
   * the access fails, then the coupon is not released.
   **/
  public String push_url;

  /**
   * The posting URL format list
   **/
  protected SubsElement[] push_url_list;

  /**
   * The current coupon string
   **/
  protected String text;

  /**
   * The service thread, or <code>null</code> if it is not running.
   **/
  protected MyThread thread;

  /**
   * The current index into the usernames list.  This value is used on
   * initialization, until updated by the first coupon generation.
   **/
  public int username_index;

  /**
   * An optional file to store the current username index, if not
   * <code>null</code>.
   **/
  public File username_index_file;

  /**
   * The name of the username index stored in the optional username index
   * file.  This value is only used if <code>username_index_file</code> is not
   * <code>null</code>.
   **/
  public String username_index_name;

  /**
   * The most recent user name for the last successful coupon generation.
   **/
  protected String username_last;

  /**
   * A list of user names to be cycled through on each coupon generation.
   * If the list is empty, no usernames are included.
   **/
  public String[] usernames;

  /**
   * The generation count field.
   *
   * @see #thread_status()
   **/
  public static final String ThStFieldCounter = "count";


  /***************************************************************************
   * Constructor methods
   ***************************************************************************/

  /**
   * Standard constructor.
   **/
  public CouponService()
  {
    // The default content parses into four elements: a quote, %c, the literal '" expires ', and %e
    // with a date pattern formatted in UTC.
    content = content_default;
    content_list = null;
    // Default 9 × 24 × 3,600,000 = 777,600,000 ms, so %e is 9 days after %g.
    expiration = expiration_default;
    // Default 15 × 60 × 1000 = 900,000 ms, the wait after a failed push.
    failure_interval = failure_interval_default;
    // The coupon text is whatever generator.toString() returns.
    generator = new com.sri.util.RandomString();
    gen_count = 0;
    gen_failed = 0;
    gen_last = 0;
    interval = interval_default;
    log = null;
    log_append = log_append_default;
    log_content = null;
    log_content_list = null;
    push_url = null;
    push_url_list = null;
    text = null;
    thread = null;
    username_index = 0;
    username_index_file = null;
    username_index_name = username_index_name_default;
    // Empty rather than null, so %n expands to an empty string when no user name list is given.
    username_last = EmptyString;
    usernames = null;
  }


  /**
   * Initializing constructor.
   *
   * @param xmlNode   An XML node that defines my configruation, or
   *                  <code>null</code> for default configuration.
   **/
  public CouponService(Node xmlNode)
    throws Exception
  {
    // Defaults are assigned first, so the fields hold them before the node is processed.
    this();
    processInitNode(xmlNode);
  }


  /***************************************************************************
   * Access methods
   ***************************************************************************/

  /**
   * Tests to ensure that this <code>CouponService</code> object is valid
   * and ready to be used.
   *
   * @see MPSService#isGood()
   **/
  public synchronized boolean isGood()
  {
    // A null content would make couponString and generate_coupon throw at their synchronized
    // blocks, and a null generator would fail in generate_coupon.
    return super.isGood() && (content != null) && (generator != null);
  }


  /**
   * Processes XML nodes init data for this service, then initializes
   * the coupon generation.
   *
   * @param init_node  The XML node that defines configuration information
   *                   for this module.
   *
   * @see #initialize_service()
   */
  public synchronized void processInitNode(Node init_node)
  {
    super.processInitNode(init_node);
    // The format lists are built from the field values as they stand after the base class call.
    initialize_service();
  }


  /**
   * Performs the service initialization.  Called during creation and may be
   * called subsequently to reset the service.
   **/
  private void initialize_service()
  {
    // The format lists are rebuilt from the current strings each time this runs. A string that is
    // null keeps whatever list was built before.
    if ( content != null )
    {
      content_list = substitution_list(content);
    }//endif substitution content to use

    if ( log_content != null )
    {
      log_content_list = substitution_list(log_content);
    }//endif substitution content to use

    if ( push_url != null )
    {
      push_url_list = substitution_list(push_url);
    }//endif substitution message posting URL

    // compute last/initial user name
    if ( (usernames != null) && (usernames.length == 0) )
    {
      // An empty list is treated the same as no list, so the rotation code never indexes a
      // zero-length array.
      usernames = null;
    }
    if ( usernames != null )
    {
      // Out-of-range start indexes are clamped rather than rejected: with three names, -1 becomes
      // 0 and 5 becomes 2.
      if ( username_index < 0 )
      {
        username_index = 0;
      }
      else if ( username_index >= usernames.length )
      {
        username_index = usernames.length - 1;
      }
      // The first coupon uses the configured starting name; generate_coupon moves to the next name
      // only after that coupon is released.
      username_last = usernames[username_index];
    }

    // Calling this again on a running service does not start a second thread; thread_start
    // launches one only when none is recorded.
    thread_start();
  }//end initialize_service()


  /**
   * Wait for the service to have a valid coupon string, which is released each
   * time a coupon is generated.  If the service is not running, this method
   * will start it.
   *
   * @see MPSService#isGood()
   **/
  public String couponString()
  {
    // Starting the thread here means the first caller triggers generation even if
    // initialize_service never ran.
    thread_start();
    // The content string object is the monitor shared with generate_coupon, which sets text and
    // calls notifyAll on it. Reassigning content between the two would leave the waiter on a
    // different object. A null content throws here, which isGood checks for.
    synchronized (content)
    {
      // Waits at most CouponWaitCount times CouponWaitTime, 5 × 2000 = 10,000 ms, and returns null
      // if no coupon has been released by then. Once text is set the loop exits at once, so later
      // calls do not wait.
      for (int i = 0;
           (i < CouponWaitCount) && (text == null);
           i++)
      {
        // An interruption only ends the current wait; the loop goes on to the next count.
        try
        {
          content.wait(CouponWaitTime);
        }
        catch (InterruptedException ie)
        {
          // do nothing
        }
        catch (Throwable t)
        {
          logError(t);
        }//end try
      }//end for max wait times until coupon text available
      return text;
    }//end synchronized content
  }//end couponString()


  /**
   * Retrieves the time of the last coupon generation.
   *
   * @return  The time of the last generation, or <code>null</code> if no
   *          coupon has been generated yet.
   **/
  public Date lastGenTime()
  {
    Date ret_val = null;
    // Zero is the not-generated marker for gen_last; it is set by the constructor and replaced
    // only when a coupon is released.
    if ( gen_last != 0 )
    {
      ret_val = new Date(gen_last);
    }
    return ret_val;
  }//end lastGenTime()


  /**
   * Retrieves the formatted content of the last coupon generation.
   *
   * @return The coupon content of the last successful generation, or
   *         <code>null</code> if no such content exists.
   **/
  public String couponText()
  {
    // Unlike couponString, this neither waits nor starts the thread, and it returns null before
    // the first released coupon.
    return text;
  }//end couponText()


  /**
   * Provides a printable string representation of this object.
   *
   * @see #couponString()
   **/
  public String toString()
  {
    // Printing the object calls couponString, so it can block for up to 10 seconds and start the
    // service thread.
    return couponString();
  }//end toString()


  /***************************************************************************
   * Action methods
   ***************************************************************************/

  /**
   * Generate a new coupon.
   *
   * @return the time interval, in milliseconds, until the next coupon is to
   *         be generated.
   **/
  protected long generate_coupon()
  {
    long now = Utilities.CurrentTime();
    String coupon = generator.toString();
    com.sri.util.net.ExtendedURL url = null;

    // The push happens before release. On failure the previous text stays current, gen_count and
    // the user name do not advance, and the next attempt comes after failure_interval instead of
    // interval.
    if ( push_url_list != null )
    {
      // url is still null here, so any URL result sequences in the push URL format expand to empty
      // strings.
      String url_spec = substitution_text(push_url_list, coupon, now, null);
      url = new com.sri.util.net.ExtendedURL(url_spec);
      if ( !url.fetchSuccessful() )
      {
        gen_failed++;
        logError("URL post failure #" + gen_failed + " for " + url_spec);
        logError("Generated coupon not released.");
        // The failure is also written to the coupon log, so with log_append false it replaces the
        // last coupon entry.
        log_coupon("FAILED: " + url_spec + " code " + url.getHTTPcode());
        return failure_interval;
      }
      else
      {
        logInformative("URL post for " + url_spec +
                       " returned " + url.getHTTPcode() +
                       " content type " + url.getContentType());
      }//end if unsuccessful posting
    }//endif pushing URL content

    // text, gen_count and gen_last change together under the content monitor, and notifyAll wakes
    // every caller blocked in couponString.
    synchronized (content)
    {
      // %n here sees the username_last value from before this generation's rotation below.
      text = substitution_text(content_list, coupon, now, url);
      gen_count++;
      gen_last = now;
      content.notifyAll();
    }//end synchronized content

    // Create the log message, if content substitution is not been specified
    // then use determined content string.
    String log_text = text;
    // Without a separate log format, the log receives exactly the released text.
    if ( log_content_list != null )
    {
      log_text = substitution_text(log_content_list, coupon, now, url);
    }//endif separate log content format
    log_coupon(log_text);

    // If username list, update index and username
    if ( usernames != null )
    {
      // Rotation happens only after a released coupon. With three names the index goes 0, 1, 2, 0,
      // and the next coupon uses the new name.
      username_index++;
      if ( username_index >= usernames.length )
      {
        username_index = 0;
      }
      username_last = usernames[username_index];
      if ( username_index_file != null )
      {
        // The file is rewritten, not appended, so it holds a single line such as
        // "username_index=2" for the latest index.
        write_file(username_index_name + "=" + username_index,
                   username_index_file, false,
                   "username index");
      }//endif log file
    }//endif using a username list

    // With the default interval this is 7 × 24 × 3,600,000 = 604,800,000 ms.
    return interval;
  }//end generate_coupon


  /**
   * Records a generated coupon in the optional log file.  May be overriden by
   * a subclass.
   *
   * @param message  The coupon text to record.
   **/
  protected void log_coupon(String message)
  {
    if ( log != null )
    {
      if ( message != null )
      {
        // A null message is skipped, and nothing is written when no log file is set.
        write_file(message, log, log_append, "coupon log");
      }//end if valid text to log
    }//end if there is a log file defined
  }//end log_coupon()


  /**
   * Writes a message to a file.
   *
   * @param message      The message to write.
   * @param file         The file to write to.
   * @param file_append  <code>true</code> if the file is to be appended to,
   *                     <code>false</code> if it is to be (re)written.
   * @param what         A description of the file for error messages.
   **/
  protected void write_file(String message, File file, boolean file_append, String what)
  {
    // open the output beforehand to eliminate unwanted output when
    // the log file cannot be opened for write or append
    java.io.PrintStream file_out = null;
    try
    {
      // When file_append is false the file is truncated, so each write leaves only the latest
      // message.
      java.io.FileOutputStream out_stream = new java.io.FileOutputStream(file, file_append);
      file_out = new java.io.PrintStream(out_stream);
    }
    catch (Throwable t)
    {
      logError("Unable to open " + what + ": " + file);
      logError(t);
    }//end try

    if ( file_out != null )
    {
      try
      {
        file_out.println(message);
        file_out.close();
      }
      catch (Throwable t)
      {
        logError("Unable to write " + what + ": " + file);
        logError(t);
      }//end try
    }//end if valid output file
  }//end write_file()


  /***************************************************************************
   * Thread methods
   ***************************************************************************/

  /**
   * A simple counter used to generate the next thread name.
   *
   * @see #GetThreadName()
   **/
  private static long ThreadCounter = 0;

  /**
   * Starts the service thread if has not yet been started.  The thread is
   * defined as a daemon so that it will not prevent JVM exit.
   *
   * @see MyThread
   **/
  public synchronized void thread_start()
  {
    // Synchronized with thread_end, active and thread_ended, so at most one thread is recorded as
    // active at a time.
    if ( thread == null )
    {
      logInformative("Creating coupon service thread.");
      thread = new MyThread();
      thread.start();
    }//end if need to launch thread
  }//end thread_start()


  /**
   * Signals the service thread to end.  The thread will end, but this method
   * will return before the thread ends.
   **/
  public synchronized void thread_end()
  {
    // The running thread notices only at its next loop check, which may be a whole interval later.
    // A thread_start before then records a new thread, and the old one stops at that check because
    // it is no longer the active one.
    thread = null; // indicates thread should end
  }//end thread_end()


  /**
   * Tests to determine if the specified thread is still the active thread
   * for this service.  Used by the service thread to determine if it should
   * continue executing.
   *
   * @param test_thread  The thread to test.
   *
   * @return    <code>true</code> if <code>test_thread</code> should be active,
   *            <code>false</code> if it should terminate.
   **/
  private synchronized boolean active(Object test_thread)
  {
    // Identity comparison: a thread that was replaced or cleared sees false and leaves its loop.
    return thread == test_thread;
  }//end active()


  /**
   * Signifies to the service that the designated thread had ended.
   *
   * @param test_thread  The thread that has ended.
   **/
  private synchronized void thread_ended(Object test_thread)
  {
    // Only the recorded thread clears the field, so an old thread ending late does not discard a
    // newer one.
    if ( thread == test_thread )
    {
      thread = null;
    }//end if service should stop running
  }//end thread_ended()


  /**
   * Returns a unique, human-readable name for the next service thread.
   * Note that class synchronization is used for thread class name generation
   * to eliminate multi-instance race conditions.
   **/
  private String GetThreadName()
  {
    //=========================================================================
    synchronized (version_string)
    {
      // version_string is one shared static object, so this lock serializes the static counter
      // across all instances. Numbers run T1, T2, and so on across the whole JVM, combined with
      // the module name.
      ThreadCounter++;
      return "CouponService(" + MPSModule_name + ",T" + ThreadCounter + ")";
    }//end synchronized (static class lock)
    //=========================================================================
  }//end GetThreadName()


  /***************************************************************************
   * Internal class definitions
   ***************************************************************************/

  /**
   * An <code>CouponService.MyThread</code> object is a thread that generates
   * coupons on a reguar interval.
   * When it terminates, the containing <code>CouponService</code> object's
   * thread identifier is cleared.
   *
   * @see CouponService
   **/
  protected class MyThread extends com.sri.util.LoggerThread
  {

    /******************************************************************
     * Private and protected constants and fields
     ******************************************************************/

    /**
     * The number of coupon generation cycles run by this thread.
     */
    private long counter = 0;

    /******************************************************************
     * Constructor methods
     ******************************************************************/

    /**
     * Standard constructor.
     **/
    public MyThread()
    {
      // GetThreadName runs before the thread exists, while thread_start holds this service's lock.
      super(GetThreadName());
      setDaemon(true); //allows JVM to exit
    }//end Ctor MyThread


    /******************************************************************
     * Public instance modifying methods.
     ******************************************************************/

    /**
     * Override from parent class. The field "count" returns the
     * number of generation cycles run by this thread.
     * All other possible argument fields are handled by
     * the super class thread_status(String).
     *
     * @param field      The status field name.
     *
     * @see    #ThStFieldCounter
     */
    public Object thread_status(String field)
    {
      Object ret_val = null;
      if (field.equalsIgnoreCase(ThStFieldCounter))
      {
        // The field name is matched ignoring case, so "COUNT" also returns the counter.
        ret_val =  new Long(this.counter);
      }
      else
      {
        ret_val = super.thread_status(field);
      }//end if-else for status field
      return ret_val;
    }//end thread_status


    /**
     * Override from parent class. The returned string
     * contains a new field ThStFieldCounter before
     * the super class status information.
     *
     * @return    The counter field followed by the super
     *            class status.
     *
     * @see    #ThStFieldCounter
     */
    public String thread_status()
    {
      // The result begins with a comma, for example ",count=3", followed by the base class text.
      return ("," + ThStFieldCounter + "=" + this.counter)
        + super.thread_status();
    }//end thread_status


    /******************************************************************
     * Protected instance modifying methods.
     ******************************************************************/

    /**
     * When run, this thread generates random coupons
     * until stopped by the master
     * object.
     **/
    public void run()
    {
      logInformative("Coupon service thread started.");
      try
      {
        // Each cycle generates first and then waits, so a coupon is produced as soon as the thread
        // starts.
        while ( active(this) )
        {
          counter++; // Hits this first, so counter is set before first sleep
          long this_interval = generate_coupon();
          // This gives one unit per second of the interval, with a minimum of 10. The default
          // interval gives 604,800, the failure interval gives 900, and anything under 10,000 ms
          // gives 10.
          int max_interrupts = (int) (this_interval / 1000);
          if ( max_interrupts < 10)
          {
            max_interrupts = 10;
          }
          Utilities.WaitFor(this_interval, max_interrupts);
        }//end while thread should remain active
      }
      catch (Throwable t)
      {
        // Any throwable ends the loop. thread_ended then clears the field, so a later thread_start
        // or couponString call starts a new thread.
        logError(t);
      }//end try
      thread_ended(this);
      logInformative("Coupon service thread terminated.");
    }//end run


  }//end class MyThread


  /***************************************************************************
   * Parsing helper methods
   ***************************************************************************/

  /**
   * Parses a string to integer, with error handling.
   *
   * @param text     The text to parse.
   * @param subs_text The for error message description.
   * @param what     The text for error message description.
   * @param err_default The default value to use if the value cannot be parsed.
   *
   * @return the parsed value, or <code>err_default</code> if the text cannot
   *         be processed into a positive integer.
   **/
  private int parseInt(String text, String subs_text, String what, int err_default)
  {
    // Negative and unparsable values both give err_default after logging; zero is accepted.
    int ret_val = err_default;
    try
    {
      ret_val = Integer.parseInt(text);
      if ( ret_val < 0 )
      {
        logError("Invalid integer " + what + " index: " + text +
                 " in: " + subs_text);
        ret_val = err_default;
      }//end if positive
    }
    catch (Throwable t)
    {
      logError("Invalid integer " + what + " index: " + text +
               " in: " + subs_text);
      logError(t);
    }//end try
    return ret_val;
  }//end parseInt()


  /**
   * Substitution sequence element list type.
   **/
  private static SubsElement[] SubsElmtListType = new SubsElement[0];


  /**
   * Parses a substitution string into separate substitution sequence
   * elements.
   *
   * @param subs_text The string to parse.
   *
   * @return the list of substitution sequence elements.
   **/
  protected SubsElement[] substitution_list(String subs_text)
  {
    // An empty template yields an empty array, which substitution_text turns into an empty string.
    Vector list = new Vector();

    String remainder = subs_text;
    while ( remainder.length() > 0 )
    {
      // Each pass picks the earliest occurrence of any sequence. No two sequences can match at the
      // same index, because they differ within their first three characters, so list order never
      // decides a tie.
      int index = Integer.MAX_VALUE;
      String subs = null;

      for (int i = 0;
           i < SubsList.length;
           i++)
      {
        int ix_test = remainder.indexOf(SubsList[i]);
        if ( (ix_test >= 0) && (ix_test < index) )
        {
          index = ix_test;
          subs = SubsList[i];
        }
      }//end for each substitution element

      // Done processing the tring?
      if ( subs == null )
      {
        // Trailing text with no sequence becomes one literal element, and a '%' that starts no
        // known sequence stays literal.
        list.add(new SubsElement(remainder));
        break;
      }

      // If there is a non-substitution prefix, add it
      if ( index > 0 )
      {
        String constant = remainder.substring(0, index);
        list.add(new SubsElement(constant));
      }

      // Skip the substitution sequence and continue parsing
      index += subs.length();
      // For "ab%c(1,4)x", index 2 plus length 2 gives 4, and the remainder becomes "(1,4)x".
      remainder = remainder.substring(index);

      // Parse the substitution sequence
      if ( subs == SubsCoupon )
      {

        // A coupon sequence with no parenthesis right after it takes the whole coupon (begin 0,
        // end -1).
        int cp_begin = 0;
        int cp_end   = -1;
        if (    (remainder.length() > 0)
             && (remainder.charAt(0) == '(') )
        {
          // Substring parsing
          int ix_close = remainder.indexOf(')');
          String range = null;
          if ( ix_close < 0 )
          {
            logError("No closing parenthesis on coupon sub-string range: " +
                     subs_text);
            // Without a closing parenthesis the rest of the template is consumed as the range, so
            // no text after it is parsed.
            range = remainder;
            remainder = "";
          }
          else
          {
            range = remainder.substring(1, ix_close);
            remainder = remainder.substring(ix_close + 1);
          }//end if no closing parenthesis

          int ix_comma = range.indexOf(',');
          if ( ix_comma < 0 )
          {
            logError("No comma separator in coupon sub-string range: " + range +
                     " in: " + subs_text);
          }
          else
          {
            // Both bounds must be non-negative. A bad begin falls back to 0 and a bad end falls
            // back to -1, which means the rest of the coupon. The inclusive end is then made
            // exclusive: '%c(1,4)' gives begin 1 and end 5, and on "foobar" substring(1, 5) is
            // "ooba".
            cp_begin = parseInt(range.substring(0, ix_comma),
                                subs_text, "begin", 0);
            cp_end   = parseInt(range.substring(ix_comma + 1),
                                subs_text, "end", -1);
            // the end index is inclusive, convert it to exclusive
            if ( (cp_end >= 0) && (++cp_end <= cp_begin) )
            {
              // Reached when the exclusive end is not past the begin. For example, '%c(4,2)' gives
              // begin 4 and end 3. The element is still added and formats as an empty string.
              logError("Invalid coupon sub-string range: " + range +
                       " in: " + subs_text);
            }
          }//end if no range separator
        }//end if string substring parsing is specified
        list.add(new SubsElementCoupon(cp_begin, cp_end));

      }//end if couon substitution sequence
      else if ( subs == SubsUsername )
      {
        list.add(new SubsElementUsername());
      }
      else if ( subs.charAt(1) == 'u' )
      {
        list.add(new SubsElementURL(subs));
      }
      else if (    (remainder.length() > 0)
                && (remainder.charAt(0) == '(') )
      {

        // Only %e and %g reach this branch. A parenthesis after them selects a date pattern that
        // ends at the first ')', so the pattern itself cannot contain one.
        int ix_close = remainder.indexOf(')');
        String sdf = null;
        if ( ix_close < 0 )
        {
          logError("No closing parenthesis on format: " + subs_text);
          // As with the coupon range, a missing ')' makes the rest of the template the pattern.
          sdf = remainder;
          remainder = "";
        }
        else
        {
          sdf = remainder.substring(1, ix_close);
          remainder = remainder.substring(ix_close + 1);
        }//end if no closing parenthesis

        list.add(new SubsElementTimeFormatted(subs, sdf));
      }
      else
      {
        list.add(new SubsElementTime(subs));
      }//end parse substitution sequence

    }//end while string remaining

    // The shared zero-length array only fixes the element type of the returned array.
    return (SubsElement[]) list.toArray(SubsElmtListType);
  }//end substitution_list()


  /**
   * Generates a substitution sequence string.
   *
   * @param list   The list of substitution sequence elements.
   * @param coupon The coupon text.
   * @param now    The current time.
   * @param url    The URL information, or <code>null</code> if there is none.
   *
   * @return the result of the substitution.
   **/
  protected String substitution_text(SubsElement[] list, String coupon, long now, com.sri.util.net.ExtendedURL url)
  {
    String ret_val = "";
    for (int i = 0;
         i < list.length;
         i++)
    {
      // Elements are formatted in template order and concatenated.
      ret_val += list[i].format(coupon, now, url);
    }//end for each substitution sequence element in the list
    return ret_val;
  }//end substitution_text()


  /**
   * Reformats a substitution sequence string from an array of substitution
   * sequence elements.
   *
   * @param list   The list of substitution sequence elements.
   *
   * @return the string version of the substitution sequence.
   **/
  protected String substitution_format(SubsElement[] list)
  {
    String ret_val = "";
    for (int i = 0;
         i < list.length;
         i++)
    {
      ret_val += list[i];
    }//end for each substitution sequence element in the list
    return ret_val;
  }//end substitution_format()


  /**
   * Description of a substituion sequence element in a string.
   **/
  protected class SubsElement
  {

    /**
     * The text of the substution element.
     **/
    protected String subs;


    /**
     * Constructor.
     *
     * @param subs   The substituion sequence element text.
     **/
    public SubsElement(String subs)
    {
      this.subs = subs;
    }//end SubsElement


    /**
     * Formats the substitution element into a string.
     *
     * @return the text version of the substitution sequence.
     **/
    public String toString()
    {
      return subs;
    }//end toString()


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      return subs;
    }//end format()


  }//end class SubsElement


  /**
   * Description of a coupon substituion sequence element in a string.
   **/
  protected class SubsElementCoupon
    extends SubsElement
  {

    /**
     * The beginning substring location.
     **/
    protected int cp_begin;


    /**
     * The ending substring location, or -1 if the entire string is to be used.
     **/
    protected int cp_end;


    /**
     * Constructor.
     *
     * @param cp_begin  The beginning substring location, or zero if the string
     *                  is to start at the beginning.
     * @param cp_end    The ending substring location, or -1 if the string is
     *                  to end at the end.
     **/
    public SubsElementCoupon(int cp_begin, int cp_end)
    {
      super(SubsCoupon);
      this.cp_begin = cp_begin;
      this.cp_end   = cp_end;
    }//end SubsElementCoupon


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      int end_index = coupon.length();
      // An end of -1 (no range), or one past the coupon length, uses the whole coupon, so
      // '%c(2,99)' on "foobar" gives "obar". A begin at or past the end yields an empty string
      // instead of an exception.
      if ( (cp_end > 0) && (cp_end < end_index) )
      {
        end_index = cp_end;
      }
      String ret_val = "";
      if ( cp_begin < end_index )
      {
        ret_val = coupon.substring(cp_begin, end_index);
      }
      return ret_val;
    }//end format()


  }//end class SubsElementCoupon


  /**
   * Description of a user name substituion sequence element in a string.
   **/
  protected class SubsElementUsername
    extends SubsElement
  {

    /**
     * Constructor.
     **/
    public SubsElementUsername()
    {
      super(SubsUsername);
    }//end SubsElementUsername


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      // Reads the field at format time, so the value depends on when rotation last ran.
      return username_last;
    }//end format()


  }//end class SubsElementUsername


  /**
   * Description of a time substituion sequence element in a string.
   **/
  protected class SubsElementTime
    extends SubsElement
  {

    /**
     * Constructor.
     *
     * @param subs_text   The named substituion sequence text.
     **/
    public SubsElementTime(String subs_text)
    {
      super(subs_text);
    }//end SubsElementTime


    /**
     * Returns the appropriate time.
     *
     * @param now    The current time.
     **/
    public long get_time(long now)
    {
      long ret_val = now;
      // %g uses the generation time itself and %e adds expiration. With the default, a coupon
      // generated at 1,000,000 ms shows %e as 778,600,000.
      if ( subs == SubsExpiration )
      {
        ret_val += expiration;
      }
      return ret_val;
    }//end get_time()


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      return Long.toString(get_time(time));
    }//end format()


  }//end class SubsElementTime


  /**
   * Description of a URL result substituion sequence element in a string.
   **/
  protected class SubsElementURL
    extends SubsElement
  {

    /**
     * Constructor.
     *
     * @param subs_text   The named substituion sequence text.
     **/
    public SubsElementURL(String subs_text)
    {
      super(subs_text);
    }//end SubsElementURL


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      String ret_val = "";
      // Without URL data, as when formatting the push URL itself, every URL sequence expands to an
      // empty string.
      if ( url != null )
      {
        if ( subs == SubsURLContent )
        {
          ret_val = url.getContentString();
        }
        else if ( subs == SubsURLReturn )
        {
          // Appending to the empty string turns the code into its decimal text.
          ret_val += url.getHTTPcode();
        }
        else if ( subs == SubsURLSpec )
        {
          ret_val = url.getString();
        }
        else if ( subs == SubsURLType )
        {
          ret_val = url.getContentType();
        }
      }//end if there is URL information
      return ret_val;
    }//end format()


  }//end class SubsElementURL


  /**
   * Description of a elapsed time substitution sequence element in a string.
   **/
  protected class SubsElementTimeFormatted
    extends SubsElementTime
  {

    /**
     * A simple date formatter used to format the time string.
     **/
    protected java.text.SimpleDateFormat date_formatter;


    /**
     * Constructor.
     *
     * @param subs_text   The enclosing substituion sequence text.
     * @param date_format   The date format.
     **/
    public SubsElementTimeFormatted(String subs_text, String date_format)
    {
      super(subs_text);
      try
      {
        date_formatter = new java.text.SimpleDateFormat(date_format);
        // Formatting uses UTC whatever the JVM default zone is.
        date_formatter.setTimeZone(UTC_TimeZone);
      }
      catch (Throwable t)
      {
        logError("Unable to interpret date format: " + date_format);
        logError(t);
      }//end try
    }//end SubsElementTimeFormatted


    /**
     * Formats the substitution element into a string.
     *
     * @return the text version of the substitution sequence.
     **/
    public String toString()
    {
      return subs + "(" + date_formatter.toPattern() + ")";
    }//end toString()


    /**
     * Substitute the values into the string.
     *
     * @param coupon The coupon text.
     * @param time   The current time.
     * @param url    The URL information, or <code>null</code> if there is none.
     *
     * @return the result of the substitution.
     **/
    public String format(String coupon, long time, com.sri.util.net.ExtendedURL url)
    {
      Date ts = new Date(get_time(time));
      // A pattern that could not be read gives the plain time, as without a pattern.
      return (date_formatter == null) ? super.format(coupon, time, url) : date_formatter.format(ts);
    }//end format()


  }//end class SubsElementTimeFormatted


  /***************************************************************************
   * Static methodh
   ***************************************************************************/

  //****************************************************************************
  // Description:
  //  This main program is used to run a coupon generation service from the
  // command line.  By default, all values are what the CouponService object
  // constructor uses.
  //****************************************************************************
  public static void main(String[] argv)
  {
    LogSetLevel(LOG_ERROR);

    // The no-argument constructor starts no thread, so every command line setting is applied
    // before initialize_service parses the formats and starts generation.
    CouponService cs = new CouponService();
    long main_runtime  = 24; // Default run time in hours, 0 means forever
    long main_waittime = 2 * 60 * 1000; // Default main wait time in ms

    // First, process the command line arguments
    for (int i = 0;
         i < argv.length;
         i++)
    {
      try
      {
        // An empty argument throws on charAt, and the catch below turns that into the usage
        // message.
        if ( argv[i].charAt(0) != '-' )
        {
          bail("Invalid argument, must start with a \"-\": " + argv[i]);
        }//end if argument marker missing
        int ix_eq = argv[i].indexOf('=');
        if ( ix_eq < 0 )
        {
          bail("Invalid argument, must contain an \"=\": " + argv[i]);
        }//end if argument assignment missing
        String arg_name  = argv[i].substring(1, ix_eq);
        String arg_value = argv[i].substring(1 + ix_eq);

        // Handle main program's arguments
        if ( arg_name.equals("runtime") )
        {
          main_runtime = com.sri.util.ObjectParsing.ParseLong(arg_value, 0);
        }
        else if ( arg_name.equals("waittime") )
        {
          main_waittime = com.sri.util.ObjectParsing.ParseLong(arg_value, 0);
        }
        else if ( arg_name.equals("diag_level") )
        {
          LogSetLevel(arg_value);
        }
        else
        {
          // Handle CouponService arguments
          cs.setFromString(arg_name, arg_value);
        }//end if-else processing arguemnt
      }
      catch (Throwable t)
      {
        t.printStackTrace();
        bail("Invalid argument: " + argv[i]);
      }//end try
    }//end for each command line argument

    // Perform initialization and launch grinder
    cs.initialize_service();

    // Now that the coupons are generating, run for a specified time.
    long now = 0;
    // Hours to milliseconds: the default 24 gives 86,400,000.
    main_runtime *= 3600000;
    long main_expires = System.currentTimeMillis() + main_runtime;
    do
    {
      Utilities.WaitFor(main_waittime);
      // With a runtime of 0, now stays 0 and 0 <= main_expires holds on every check, so the loop
      // never ends. The coupon thread is a daemon, so this loop is what keeps the process alive.
      if ( main_runtime > 0 )
      {
        now = System.currentTimeMillis();
      }//endif time limited runtime
    }
    while ( now <= main_expires );

  }//end main()


  /**
   * Prints invocation abort message with list of valid arguments and then
   * exits.
   *
   * @param message   The exit message.
   */
  private static void bail(String message)
  {
    System.err.println(message);
    System.err.println("");
    System.err.println("Valid arguments are:");
    System.err.println(
      "  -" + content_XMLTag          + "=<string-value>          The content string.");
    System.err.println(
      "  -" + expiration_XMLTag       + "=<long-value>         The expiration time, in milliseconds.");
    System.err.println(
      "  -" + failure_interval_XMLTag + "=<long-value>   The interval to use on push failure, in milliseconds.");
    System.err.println(
      "  -" + generator_XMLTag        + "=<object-def>          The coupon text generator object.");
    System.err.println(
      "  -" + interval_XMLTag         + "=<long-value>           The time between coupons, in milliseconds.");
    System.err.println(
      "  -" + log_XMLTag              + "=<path>                      The path to the log file.");
    System.err.println(
      "  -" + log_append_XMLTag       + "=<boolean-value>      Append or rewrite the log file with each coupon.");
    System.err.println(
      "  -" + log_content_XMLTag      + "=<string-value>      The log file content string.");
    System.err.println(
      "  -" + push_url_XMLTag         + "=<string-value>         The push URL substitution string.");
    System.err.println(
      "  -runtime=<long-value>            The number of hours to run the service.");
    System.err.println("");
    System.err.flush();
    // Exits with status 1, so the catch in main never sees a return from bail.
    System.exit(1);
  }//end bail()
  //****


}//end class CouponService
