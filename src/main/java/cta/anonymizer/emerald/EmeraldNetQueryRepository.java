package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.emerald.message.EmeraldTransport;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responds to network system queries for package updates, coupons, and the
 * message of the day.
 */

public class EmeraldNetQueryRepository extends EmeraldNetQuery {

    public static final String version_string =
        "$Id: EmeraldNetQueryRepository.java,v 1.6 2008/11/18 23:47:48 jdoe Exp $";

    /**
     * Attribute name we use to store the EMERALD message source in a message
     * so we can redirect the response back over the correct transport.
     */

    public static final String MessageAttributeSource = "source";

    /**
     * Regular expression used to split a version string into version fields.
     */

    public static final Pattern VersionSplitter =
        Pattern.compile("\\s*\\.\\s*");

    public static final String coupon_XMLTag = "Coupon";
    public static final String coupon_text =
        "The coupon text to return in a query.  Optional (default is no " +
        "coupon text).";

    public static final String coupon_service_name_XMLTag = "Coupon_Service";
    public static final String coupon_service_name_text =
        "The name of the coupon service to provide coupon text to return in " +
        "a query.  Optional (default is no coupon text service).";

    public static final String message_key_XMLTag = "Message_Map_Key";
    public static final String message_key_default = "message";
    public static final String message_key_text =
        "The key name to use to obtain an EMERALD message from a dispatched " +
        "Map entity.  Optional (default \"" + message_key_default + "\").";

    public static final String motd_XMLTag = "Message_Of_The_Day";
    public static final String motd_text =
        "The message of the day text to return in a query.  Optional " +
        "(default is no message of the day).";

    public static final String respond_XMLTag = "Respond";
    public static final boolean respond_default = true;
    public static final String respond_text =
        "Determines if responses to NetQuery requests are to be generated. " +
        " Whether true or false, messages are still subject to validity " +
        "checks and interval suppression for subsequent modules.  Optional " +
        "(default " + respond_default + ")";

    public static final String response_interval_XMLTag = "Response_Interval";
    public static final long response_interval_default = 30000L;
    public static final String response_interval_text =
        "The smallest time interval between NetQuery responses, in " +
        "milliseconds.  Any requests received within a shorter interval " +
        "will be ignored.  Optional (default " + response_interval_default +
        " milliseconds).";

    public static final String updates_XMLTag = "Updates";
    public static final String updates_text =
        "Consists of \"" + EmeraldNetQueryRepository.updates_PackageTag +
        "\" tags indicating the " +
        "latest update information for each package.  The \"" +
        EmeraldNetQueryRepository.updates_PackageNameAttribute +
        "\" attribute of a node is matched " +
        "with the \"package_name\" field value to select an entry.  A " +
        "matching node then compares the value of the \"" +
        EmeraldNetQueryRepository.updates_PackageVersionAttribute +
        "\" attribute with the " +
        "\"package_version\" field value: an update notice is enabled if " +
        "they do not match (if a package is to be replaced by one of a " +
        "different name, use \"discontinued\" as the version attribute).  " +
        "If an update is enabled and both the \"" +
        EmeraldNetQueryRepository.updates_PackageUpdNameAttribute + "\" and \"" +
        EmeraldNetQueryRepository.updates_PackageUpdVersionAttribute +
        "\" attributes are specified, " +
        "these attributes are compared with the \"\" and \"\" fields, " +
        "respectively, if present in the request message.  Otherwise, the \""
        + EmeraldNetQueryRepository.updates_PackageNameAttribute + "\" and \"" +
        EmeraldNetQueryRepository.updates_PackageVersionAttribute +
        "\" attributes are similarly compared with the request fields.  " +
        "If the request is missing the fields or the strings do not match, " +
        "then an update is sent.  The \"" +
        EmeraldNetQueryRepository.updates_PackageURLAttribute +
        "\" attribute identifies a URL string to transmit as the update, or " +
        "the \"" + EmeraldNetQueryRepository.updates_PackageFileAttribute +
        "\" attribute may be used " +
        "to identify the update content when content downloads are " +
        "requested.  The optional \"" +
        EmeraldNetQueryRepository.updates_PackageNoticeAttribute +
        "\" attribute allows for an arbitrary text message notice.  " +
        "Optional (default is no update entries).";
    public static final String updates_PackageTag = "package";
    public static final String updates_PackageFileAttribute = "file";
    public static final String updates_PackageNameAttribute = "name";
    public static final String updates_PackageNoticeAttribute = "notice";
    public static final String updates_PackageUpdNameAttribute = "upd_name";
    public static final String updates_PackageUpdVersionAttribute =
        "upd_version";
    public static final String updates_PackageURLAttribute = "url";
    public static final String updates_PackageVersionAttribute = "version";

    /**
     * Coupon string, or <I>null</I> if none.
     */

    public String coupon = null;

    /**
     * Cached coupon service module object, or <I>null</I> if none.
     */

    protected Object coupon_service = null;

    /**
     * The name of a coupon service module whose string value supplies the
     * coupon text, or <I>null</I> if none.
     */

    public String coupon_service_name = null;

    /**
     * Count of invalid messages received.
     */

    public long invalid_count = 0L;

    /**
     * The key name for the EMERALD message in the dispatched Map.
     */

    public String message_key = message_key_default;

    /**
     * Message of the day string, or <I>null</I> if none.
     */

    public String motd = null;

    /**
     * Determines if responses are to be generated.
     */

    public boolean respond = respond_default;

    /**
     * The number of responses generated.
     */

    protected long response_count = 0L;

    /**
     * The smallest time interval between responses to the same sensor.  Any
     * request received in a shorter interval is ignored.  Time in
     * milliseconds.
     */

    public long response_interval = response_interval_default;

    /**
     * Sensor entries indexed by sensor key.  Access to this map and its
     * contents is to be synchronized.
     */

    protected Map sensors = new TreeMap();

    /**
     * Package update information indexed by package name, or <I>EmptyMap</I>
     * if none.  Access to this map is to be synchronized.
     */

    protected Map updates = EmptyMap;

    protected EmeraldNetQueryRepository() {super();}

    /**
     * Construct an internal instance with the given initialization node.
     *
     * @param init_node an initialization node.
     */

    public EmeraldNetQueryRepository(Node init_node) {
        this();
        processInitNode(init_node);
    }

    public synchronized void processInitNode(Node init_node){
        super.processInitNode(init_node);
        // The lookup uses whatever coupon_service_name holds after the superclass has processed
        // the node, and runs once per initialization.
        if (coupon_service_name != null) {
            coupon_service = MPSServiceProxy.GetServiceModule
                (coupon_service_name);
        }
    }

    // setFromNode

    /*+
     * Set an initialization parameter from the given node.  If the given name
     * is for the update entries, the update file content is also obtained and
     * stored for subsequent transmission if update is requested and needed.
     *+*/

    public synchronized boolean setFromNode(Node node, String node_name)
      throws Exception {
        if (node_name != null && node_name.equals(updates_XMLTag)) {
            // Each Updates node replaces the whole table rather than merging, so only the last
            // such node's entries remain.
            updates = new TreeMap();
            NodeList list = node.getChildNodes();
            if (list != null) {
                int num_fields = list.getLength();
                for (int i = 0; i < num_fields; ++i) {
                    add_update_entry(list.item(i));
                }
            }
            return true;
        } else {
            return super.setFromNode(node, node_name);
        }
    }

    protected void add_update_entry(Node node) {
        String tag = node.getNodeName();
        String name = GetAttribute(node, updates_PackageNameAttribute);
        String version = GetAttribute(node, updates_PackageVersionAttribute);
        if (updates_PackageTag.equals(tag) && name != null &&
          version != null) {
            UpdateEntry ue = new UpdateEntry(name, version, node);
            // A later package element with the same name replaces an earlier one.
            updates.put(name, ue);
        } else {
            // Any other child, including non-element nodes, is logged and skipped.
            logError("Invalid update entry node: ", node);
        }
    }

    // property getters

    /**
     * Get number of responses generated so far.
     */

    public long get_response_count() {return response_count;}

    /**
     * Obtain <I>EmeraldMessage</I> from map, and process it.
     *
     * @param map Map object containing EMERALD sensor information under key
     * <I>message_key</I>.
     *
     * @return <I>map</I> if the message was accepted by
     * <I>process(EmeraldMessage)</I>, or null if the message is missing,
     * ill-formed or must be ignored.
     */

    public Object process(Map map) {
        Object ret_val = null;
        if (map != null) {
          // A value under message_key that is not an EmeraldMessage throws ClassCastException. A
          // null map returns null without logging.
          EmeraldMessage message =
              (EmeraldMessage)map.get(message_key);
          if (message == null) {
              logError("Key '" + message_key +
                "' not found in Hashtable.  Cannot process.");
          } else {
            // The map, not the message, is returned, so later modules receive the same dispatched
            // map.
            if (process(message) != null) ret_val = map;
          }
        }
        return ret_val;
    }

    /**
     * Process EMERALD message, which is checked for proper content, and if
     * found satisfactory then the sensor entry is checked for too frequent
     * responses.  If valid and not too frequent, an NetQuery response is
     * generated if enabled, unless message source information is missing or
     * no response message was found.
     *
     * @param message EMERALD message.
     *
     * @return <I>message</I> if the message is well-formed (author, sensor
     * name, etc. fields are all examined) and not too frequent, or null if
     * the message is ill-formed or otherwise unable to be handled (including
     * too-frequent responses).
     */

    public synchronized Object process(EmeraldMessage message) {
        Object ret_val = null;
        String authorID = getAuthorID(message);
        Number observerID = getObserverID(message);
        String observerName = getStringField(message, "observer_name");
        String packageName = getStringField(message, "package_name");
        String packageRelease = getStringField(message, "package_release");
        String packageVersion = getStringField(message, "package_version");
        // All six fields must be present. A message missing any of them counts as invalid and
        // leaves no sensor entry behind.
        if (authorID != null && observerID != null && observerName != null &&
          packageName != null && packageRelease != null &&
          packageVersion != null) {
            SensorKey skey =
                new SensorKey(authorID, observerID.longValue(), observerName);
            SensorEntry se = null;
            // The sensor entry is created on the first valid message from a key and kept after
            // that. Entries are never removed here, so the map grows with each distinct sensor.
            synchronized(sensors) {
                se = (SensorEntry)sensors.get(skey);
                if (se == null) {
                    se = new SensorEntry(skey);
                    sensors.put(skey, se);
                }
            }
            EmeraldTransport source = null;
            EmeraldMessageSource msg_source =
                (EmeraldMessageSource)message.getAttribute
                (MessageAttributeSource);
            // A source that is not an EmeraldTransport, or one that is inactive or cannot send,
            // leaves source null. The message is still rate-checked and returned, but no response
            // goes out.
            if (msg_source != null &&
              msg_source instanceof EmeraldTransport) {
                source = (EmeraldTransport)msg_source;
                if (!source.is_active() || !source.can_send()) {
                    source = null;
                }
            }
            Object[] log_message = {message, " from ", msg_source, " author ",
              authorID};
            if (source == null) {
                logInformative("Unable to use message source ", log_message);
            }
            // This is called only here, inside this synchronized method, so the SensorEntry
            // counters change under this object's lock.
            if (se.are_we_there_yet(log_message)) {
                // The message is returned once it passes the interval check, even if no response
                // is queued.
                ret_val = message;

                EmeraldMessage response = null;
                if (respond) {
                    response = message_service.getMessage
                      (sensorid_response_name);
                }
                if (source != null && response != null) {
                    logInformative("Responding to ", log_message);

                    // The coupon field is overwritten from the service's toString() on every
                    // response, so the service's current text replaces any configured coupon.
                    if (coupon_service != null) coupon = coupon_service.toString();

                    // An absent or false flag sends null instead of the text.
                    setField(response, "motd",
                        getBooleanField(message, "want_motd", false) ?
                        motd : null);
                    setField(response, "coupon",
                        getBooleanField(message, "want_coupon", false) ?
                        coupon : null);

                    // A missing want_updates defaults to 2. A value of 0 skips updates; 1 sends
                    // name, version and notice only; above 1 also sends content when the entry
                    // holds it.
                    short want_updates = getUcharField(message,
                        "want_updates", 2);

                    // find the update entry for the package, if updates are wanted

                    UpdateEntry ue = null;
                    if (want_updates > 0) {
                        ue = (UpdateEntry)updates.get(packageName);
                    }

                    // see if the sensor has the latest version installed

                    if (ue != null && ue.version_match(packageVersion)) {
                        ue = null;
                    }

                    // see if the sensor already reports the update package

                    if (ue != null) {
                        String UpdPackageName =
                            getStringField(message, "upd_package_name");
                        String UpdPackageVersion =
                            getStringField(message, "upd_package_version");

                        // The update is withheld only when the sensor reports both fields and both
                        // equal the entry's upd_name and upd_version exactly.
                        if (UpdPackageName != null &&
                          UpdPackageVersion != null &&
                          UpdPackageName.equals(ue.upd_name) &&
                          UpdPackageVersion.equals(ue.upd_version)) {
                            ue = null;
                        }
                    }

                    // Every update field is set on each response, null when no update applies.
                    setField(response, "package_name",
                      ue == null ? null : ue.upd_name);
                    setField(response, "package_version",
                      ue == null ? null : ue.upd_version);
                    setField(response, "package_notice",
                      ue == null ? null : ue.notice);

                    Object upd_type = null;
                    Object upd_size = null;
                    Object upd_data = null;
                    // upd_data is null for a file that was too large or unreadable. Such an entry
                    // can announce an update but never carries content.
                    if (ue != null && want_updates > 1 &&
                      ue.upd_data != null) {
                        upd_type = ue.upd_type;
                        upd_size = ue.upd_size;
                        upd_data = ue.upd_data;
                    }
                    setField(response, "upd_data_type", upd_type);
                    setField(response, "upd_data_size", upd_size);
                    setField(response, "upd_data", upd_data);

                    source.queueMessage(response);
                    ++response_count;
                }
            }
        } else {
            ++invalid_count;
            logInformative("Missing or invalid data: ", message);
        }
        return ret_val;
    }

    // Key identifying a sensor by author, observer ID and observer name,
    // ordered for use in the sensor map.

    protected class SensorKey implements Comparable {

        public String authorID;
        public long observerID;
        public String observerName;

        public SensorKey(String authorID, long observerID,
          String observerName) {
            this.authorID = authorID;
            this.observerID = observerID;
            this.observerName = observerName;
        }

        // Comparable

        public int compareTo(Object o) {return compareTo((SensorKey)o);}

        /**
         * Compares this object with another SensorKey.
         */

        public int compareTo(SensorKey se) {
            // Keys order by author ID, then observer ID numerically, then observer name. A TreeMap
            // needs this consistent total order to find an existing sensor. process() never builds
            // a key with null parts.
            int ret_val = authorID.compareTo(se.authorID);
            if (ret_val == 0) {
                if (observerID < se.observerID) ret_val = -1;
                else if (observerID > se.observerID) ret_val = 1;
                else ret_val = observerName.compareTo(se.observerName);
            }
            return ret_val;
        }

    } // end class SensorKey

    protected class SensorEntry {

    // fields

        /**
         * The key for this sensor, composed of fields that match the message.
         */

        public SensorKey key;

        /**
         * Time of next allowed response.
         */

        public long next_response;

        /**
         * Count of rejections, reset after a send.
         */

        public long reject_count;

        /**
         * Next value of <I>reject_count</I> to be logged, reset after a send.
         */

        public long reject_log;

        /**
         * Construct a sensor entry.
         *
         * @param key the matching fields of the sensor message.
         */

        public SensorEntry(SensorKey key) {
            super();
            this.key = key;
            next_response = 0L;
            reject_count = 0L;
            reject_log = 1L;
        }

    // methods

        /**
         * Check if now is the time to (possibly) respond to this message.
         *
         * @param log_message description of EMERALD message for logging.
         *
         * @return true if response to be done.
         */

        public boolean are_we_there_yet(Object log_message) {
            long now = Utilities.CurrentTime();
            // A response is allowed once now reaches next_response, inclusive. With a 30000 ms
            // interval, a response at 1000 blocks this sensor until 31000. The initial 0 lets the
            // first request through.
            boolean ret_val = !(next_response > now);
            if (ret_val) {
                // Runs whether or not a response is actually sent. An inactive source or respond
                // == false still uses up the interval.
                next_response = now + response_interval;
                reject_count = 0L;
                reject_log = 1L;
            } else {
                // Rejections are logged at counts 1, 10, 100, 1000 and so on, so a sensor that
                // floods requests adds only one log line per power of ten.
                ++reject_count;
                if (reject_count >= reject_log) {
                    reject_log *= 10L;
                    logInformative("Rejected, count " + reject_count,
                        log_message);
                }
            }
            return ret_val;
        }

    } // end protected class SensorEntry

    /*+
     * Helper to convert string array to array of ints.  Any element without
     * an integer literal value is set instead to Integer.MIN_VALUE.
     *+*/

    public static int[] GetVersionInts(String[] version_split) {
        int[] ret_val = new int[version_split.length];
        for (int i = 0; i < version_split.length; ++i) {
            // The placeholder stays whenever parsing fails; "1.2b" becomes [1, Integer.MIN_VALUE].
            ret_val[i] = Integer.MIN_VALUE;
            try {
                ret_val[i] = Integer.parseInt(version_split[i]);
            } catch (Throwable th) {
                // ignore
            }
        }
        return ret_val;
    }

    /*+
     * This contains the sensor update information, obtained from the
     * configuration node child tags.
     *+*/

    protected class UpdateEntry {

        /**
         * Name of the package.
         */

        public String name;

        /**
         * Version for the current package release.
         */

        public String version;

        /**
         * The elements of <I>version</I> split into fields using the periods
         * as separators.
         */

        public String[] version_split;

        /**
         * The values of <I>version_split</I> elements converted to ints for
         * elements for which there are ints, else <I>Integer.MIN_VALUE</I>.
         */

        public int[] version_ints;

        /**
         * Package name to transmit as latest version in response, or <I>null
         * </I> to not transmit.
         */

        public String upd_name;

        /**
         * Package version to transmit as latest version in response, or <I>
         * null</I> to not transmit.
         */

        public String upd_version;

        /**
         * Optional update notice.
         */

        public String notice;

        /**
         * Type of update data, or <I>null</I> if none.
         */

        public String upd_type;

        /**
         * Size of the update data, in bytes, or <I>null</I> if not known.
         */

        public Long upd_size;

        /**
         * Update data, split into segments, or <I>null</I> if none.
         */

        public EmeraldMessageField[] upd_data;

        /**
         * The file with the update data when it is too large to be sent, or
         * <I>null</I> if none.
         */

        public File upd_file;

        /**
         * Constructs an entry for the given sensor node.
         *
         * @param name the package name used to compare against sensor data.
         *
         * @param version the package version to be released.
         *
         * @param node the XML node from which notice and update data fields
         * are obtained.
         */

        public UpdateEntry(String name, String version, Node node) {
            this.name = name;
            this.version = version;
            // Trimming plus the splitter's surrounding whitespace lets " 1 . 2 " split into "1"
            // and "2". add_update_entry guarantees the version is non-null.
            this.version_split = VersionSplitter.split(version.trim());
            this.version_ints = GetVersionInts(version_split);
            upd_name = name;
            upd_version = version;
            notice = XMLSupport.GetAttribute
              (node, updates_PackageNoticeAttribute);

            upd_data = null;
            upd_size = null;
            upd_type = null;
            upd_file = null;

            String upd_name_att = XMLSupport.GetAttribute
              (node, updates_PackageUpdNameAttribute);
            String upd_version_att = XMLSupport.GetAttribute
              (node, updates_PackageUpdVersionAttribute);
            // The replacement name and version apply only as a pair. With either missing, the
            // package's own name and version are sent.
            if (upd_name_att != null && upd_version_att != null) {
                upd_name = upd_name_att;
                upd_version = upd_version_att;
            }

            String url = XMLSupport.GetAttribute
              (node, updates_PackageURLAttribute);
            // A url attribute takes precedence, and the file attribute is then ignored. The URL's
            // bytes come from the platform default charset.
            if (url != null) {
                upd_type = "url";
                set_upd_data(url.getBytes());
            } else {
                String path = XMLSupport.GetAttribute
                  (node, updates_PackageFileAttribute);
                if (path != null) set_upd_data(new File(path));
            }
        }

        /*+
         * See if the sensor package version satisfies the version of this
         * entry.
         *
         * @param version the version string from the sensor package_version
         * field.
         *
         * @return true if the strings are equal, or if both split into the
         * same number of dot-delimited components and no component of this
         * entry is greater than the sensor's (compared as integers where
         * possible, otherwise as strings).
         *+*/

        protected boolean version_match(String version) {
            // Equal strings match outright. Otherwise a different component count never matches:
            // entry "1.2" against sensor "1.2.1" sends an update. With equal counts the sensor
            // passes unless the first component that differs is greater in the entry: entry "1.10"
            // against "1.9" fails, while entry "1.2" against "1.3" and "1.5" against "2.0" match.
            boolean ret_val = this.version.equals(version);
            if (!ret_val) {
                // The version is non-null here because process() sends nothing to this method when
                // package_version is missing.
                String[] version_split = VersionSplitter.split(version.trim());
                if (this.version_split.length == version_split.length) {
                    ret_val = true; // assume a match until the first differing component says otherwise
                    for (int i = 0; i < this.version_split.length; ++i) {
                        if (version_component_less(this.version_split[i],
                          this.version_ints[i], version_split[i])) {
                            ret_val = false;
                            break;
                        } else if (!this.version_split[i].equals(version_split[i]))
                            break; // a higher sensor component decides the match
                    } // end for each split in packages
                } // end if have same number of splits
            }
            return ret_val;
        }

        /*+
         * See if the package version component is less than that of this
         * entry.
         *
         * @param cur_vers the current version component string.
         *
         * @param cur_int the integer value of the component, or <I>
         * Integer.MIN_VALUE</I> if not integer-valued.
         *
         * @param pkg_vers the package version component string.
         *
         * @return true if the package version component is lower.
         *+*/

        protected boolean version_component_less(String cur_vers, int cur_int,
          String pkg_vers) {
            // A component equal to the sensor's is never "less". An integer component is compared
            // numerically, so "10" beats "9" where a string comparison would not. If the sensor's
            // component is not an integer, both fall back to string order; "10" against "x" gives
            // false.
            boolean ret_val = !cur_vers.equals(pkg_vers);
            if (ret_val) {
                // MIN_VALUE marks a component that did not parse as an integer, so a literal
                // "-2147483648" is also compared as a string.
                if (cur_int == Integer.MIN_VALUE) {
                    ret_val = (cur_vers.compareTo(pkg_vers) > 0);
                } else {
                    try {
                        ret_val = (cur_int > Integer.parseInt(pkg_vers));
                    } catch (Throwable th) {
                        // different and expected integer but not found
                        ret_val = (cur_vers.compareTo(pkg_vers) > 0);
                    }
                }
            }
            return ret_val;
        }

        /**
         * Read the contents of the given file, splitting it as necessary for
         * delivery.
         *
         * @param file the <I>java.io.File</I> object for the file containing
         * the update data.
         */

        private void set_upd_data(File file) {
            try{
                if (file.canRead() && file.isFile()) {
                    long file_length = file.length();
                    // An empty file leaves upd_data, upd_size and upd_type all null.
                    if (file_length > 0L) {
                        String name = file.getName();
                        // Only the text after the last dot is kept: "pkg.tar.gz" gives "gz".
                        // "README", and ".profile" with its dot at index 0, both give "unknown".
                        int ixdot = name.lastIndexOf('.');
                        if (ixdot > 0) {
                            upd_type = name.substring(ixdot + 1);
                        } else {
                            upd_type = "unknown";
                        }
                        // Files over response_mtu are not loaded. Only upd_file and upd_type are
                        // recorded, and no content is sent.
                        if (file_length <= response_mtu) {
                            byte[] data = new byte[(int)file_length];
                            FileInputStream in = new FileInputStream(file);
                            try {
                                int offset = 0;
                                // read() may return fewer bytes than requested, so the loop
                                // continues until the array is full. A return of 0 or -1 before
                                // then is treated as a failed read.
                                while (offset < data.length) {
                                    int n = in.read(data, offset, data.length - offset);
                                    if (n <= 0) {
                                        logError("Read failure on " + file +
                                            " for package " + name);
                                        data = null;
                                        break;
                                    }
                                    offset += n;
                                } // end while not at end-of-file
                            } finally {
                                in.close();
                            }
                            if (data != null) set_upd_data(data);
                        } else {
                            upd_file = file;
                            logError("File " + file + " size " + file_length +
                                " too large, package " + name);
                        }
                    }
                }
            } catch (Throwable t) {
                logError("Unable to handle update file " + file +
                    " for package " + name);
                logError(t);
            }
        }

        /**
         * Segment the content into segments of at most 65535 bytes.
         */

        private void set_upd_data(byte[] data) {
            // Ceiling division: 65535 bytes gives 1 segment, 65536 gives 2, 131071 gives 2, and 0
            // bytes gives 0 segments, leaving upd_data an empty array rather than null.
            int num_seg = (data.length + 65535 - 1) / 65535;
            int offset = 0;
            try {
                upd_data = new EmeraldMessageField[num_seg];
                for (int i = 0; i < num_seg; ++i) {
                    byte[] seg_data;
                    long seg_offset = offset;
                    // A single segment reuses the caller's array without copying; only
                    // multi-segment data is copied piece by piece.
                    if (num_seg == 1) {
                        seg_data = data;
                    } else {
                        int len = data.length - offset;
                        if (len > 65535) len = 65535;
                        seg_data = new byte[len];
                        for (int ii = 0; ii < len; ++ii) {
                            seg_data[ii] = data[offset + ii];
                        }
                        offset += len;
                    }
                    EmeraldMessageField[] seg_vec =
                        new EmeraldMessageField[2];
                    seg_vec[0] = new EmeraldMessageField("offset",
                        eTypeULong, new Long(seg_offset));
                    seg_vec[1] = new EmeraldMessageField("content",
                        eTypeUCharVector, seg_data);
                    upd_data[i] = new
                        EmeraldMessageField("segment", eTypeFieldArray, seg_vec);
                }
                upd_size = new Long(data.length);
            } catch (Throwable t) {
                logError("set_upd_data failed for package " + name);
                logError(t);
            }
        }

    } // end protected class UpdateEntry

} // end public class EmeraldNetQueryRepository
