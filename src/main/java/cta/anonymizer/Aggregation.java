/*
 * Aggregates anonymized alert messages by merging each incoming message into a library of pending
 * entries, and emits entries when they reach a merge count or time span limit or when a flush is
 * requested. For each message, process deep-clones it and applies every merge rule, which renames,
 * copies, removes or regroups fields. Regrouped fields go into group scratch maps that are folded
 * into their groups afterwards. The library merges the copy into a matching entry and moves that
 * entry to the newest end of library_vec, the age-ordered list that oldest-first flushes use.
 * Signals pick a flush strategy, either built-in or from the configured flush list. Path and
 * MergeField objects built during configuration are shared state that every later merge reads.
 */
package cta.anonymizer;

import com.sri.mps.MPSModule;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSSignal;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.GeneralCompare;
import com.sri.util.Histogram;
import com.sri.util.LocalizedText;
import com.sri.util.Logger;
import com.sri.util.OrderedVectorMerge;
import com.sri.util.ReferenceVectorWithMark;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import cta.CTAField;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.LongValue;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Acts as a Comparator over messages, using key rules, and as an OrderedVectorMerge that merges
 * two maps field by field. Both roles are exposed so the library group built with this instance
 * can order and combine entries.
 */
public class Aggregation extends MPSModule
	implements Comparator, OrderedVectorMerge {

    public static final String version_string =
	"$Id: Aggregation.java,v 1.46 2008/01/02 22:08:56 devuser Exp $";

    public static final String default_policy_XMLTag = "Default_Policy";
    public static final String default_policy_text =
	"The default policy to apply to all unqualified fields.  " +
	"Optional, default: none.";

    public static final String event_end_field_XMLTag = "Event_End_Field";
    public static final String event_end_field_default = "alert_end";
    public static final String event_end_field_text =
	"The timestamp field name to locate the ending time-stamp " +
	"of the event.  " +
	"Optional, default: \"" + event_end_field_default + "\".";

    public static final String event_start_field_XMLTag = "Event_Start_Field";
    public static final String event_start_field_default = "alert_start";
    public static final String event_start_field_text =
	"The timestamp field name to locate the starting time-stamp " +
	"of the event.  " +
	"Optional, default: \"" + event_start_field_default + "\".";

    public static final String flush_list_XMLTag = "Flush_List";
    public static final String flush_list_text =
	"A list of flush rules.  Each rule is a single XML tag entry " +
	"(Node) whose content (children Nodes) is ignored.  " +
	"The XML tag name specifies the signal name to which the rule applies.  " +
	"The \"action\" attribute determines the function: " +
	"flush, flush_oldest, flush_percent, flush_since, or flush_size " +
	"(default is flush).  " +
	"Additional type-dependent optional attributes include " +
	"\"count\" (for library entry counts), \"percent\" (for computed entry counts) " +
	"and \"mark\" (for since-marker actions).  " +
	"A tag may be repeated to perform more than one type of flush " +
	"for a given signal.";

    public static final String forced_flush_size_XMLTag = "Forced_Flush_Size";
    public static final int    forced_flush_size_default = 0;
    public static final int    forced_flush_size_min = 0;
    public static final String forced_flush_size_text =
	"The number of additional (oldest) entries to flush from the library " +
	"when a flush is forced after an insertion due to library size constraints.  " +
	"The idea being to create some breathing room for subsequent " +
	"entries rather than repeatedly shuffling down the library entries " +
	"with each subsequent add.  " +
	"Optional, default: " + forced_flush_size_default + ".";

    public static final String hist_XMLTag = "Merge_Count_Histogram";
    public static final String hist_text =
	"Tracks the merge counts of released messages in a histogram.  " +
	"Optional, default: no histogram reported.";

    public static final String incident_count_XMLTag = "Incident_Count";
    public static final String incident_count_default = "incident_count";
    public static final String incident_count_text =
	"The field name for the incident count.  " +
	"Optional, default: " + incident_count_default + ".";

    public static final String library_size_XMLTag = "Library_Size";
    public static final int    library_size_default = 1000;
    public static final int    library_size_min = 0;
    public static final String library_size_text =
	"The maximum number of entries to hold for pending aggregation.  " +
	"Optional, default: " + library_size_default + ".";

    public static final String maximum_incident_count_XMLTag = "Maximum_Incident_Count";
    public static final int    maximum_incident_count_default = 1000;
    public static final int    maximum_incident_count_min = 0;
    public static final String maximum_incident_count_text =
	"The maximum number of merges for any given aggregation event.  " +
	"A zero value allows an unbounded number of merges.  " +
	"Optional, default: " + maximum_incident_count_default + ".";

    public static final String maximum_incident_count_error_XMLTag = "Maximum_Incident_Count_Error";
    public static final int    maximum_incident_count_error_default = 0;
    public static final int    maximum_incident_count_error_min = 0;
    public static final String maximum_incident_count_error_text =
	"The maximum additional error in the number of merges for any given aggregation event.  " +
	"A zero value means no error in the maximum number of merges.  " +
	"Optional, default: " + maximum_incident_count_default + ".";

    public static final String maximum_incident_duration_XMLTag = "Maximum_Incident_Duration";
    public static final    long   maximum_incident_duration_default = 2 * 60 * 60 * 1000; // 2 hours
    public static final    long   maximum_incident_duration_min = 0;
    public static final    String maximum_incident_duration_text =
	"The maximum time range of merges for any given aggregation event.  " +
	"Any merge resulting in a time-range (end - begin) larger than this value will " +
	"emit the alert from the library.  " +
	"A zero value allows an unbounded time range (i.e., no limit imposed).  " +
	"Optional, default: " + maximum_incident_duration_default + ".";

    public static final String maximum_incident_duration_error_XMLTag = "Maximum_Incident_Duration_Error";
    public static final    long   maximum_incident_duration_error_default = 0;
    public static final    long   maximum_incident_duration_error_min = 0;
    public static final    String maximum_incident_duration_error_text =
	"The maximum additional error in the merge duration limit for any given " +
	"aggregation event.  " +
	"A zero value means no error in the maximum merge duration.  " +
	"Optional, default: " + maximum_incident_duration_default + ".";

    public static final String merge_list_XMLTag = "Merge_List";
    public static final String merge_list_text =
	"A list of merge rules.  Each rule is a single XML tag entry " +
	"(Node) whose content (children Nodes) is ignored.  " +
	"The XML tag name specifies the message's field name to which the rule applies.  " +
	"The \"type\" attribute determines the rule's function: " +
	"key, gkey, value, maximum, minimum, or remove " +
	"(default is value).  " +
	"Additional type-dependent optional attributes include " +
	"\"policy\", \"group\", and \"rename\".  " +
	"At least one merge rule is required.";

    public static final String oldest_flush_XMLTag = "Oldest_Flush";
    public static final int    oldest_flush_default = 500;
    public static final String oldest_flush_text =
	"The number of incident entries to flush on a \"" +
	"flush_oldest" + "\" signal.  " +
	"Optional, default: " + oldest_flush_default + ".";

    public static final String percent_flush_XMLTag = "Percent_Flush";
    public static final int    percent_flush_default = 50;
    public static final int    percent_flush_min = 1;
    public static final int    percent_flush_max = 99;
    public static final String percent_flush_text =
	"The percent (1-99) of the current library of incident entries to flush " +
	"on a \"" + "flush_percent" + "\" signal.  " +
	"Optional, default: " + percent_flush_default + ".";

    public static final String percent_flush_since_XMLTag = "Percent_Flush_Since";
    public static final int    percent_flush_since_default = 100;
    public static final int    percent_flush_since_min = 1;
    public static final int    percent_flush_since_max = 199;
    public static final String percent_flush_since_text =
	"The percent (1-199) of the oldest alerts in the library untouched since " +
	"the last \"" + "flush_since" + "\" operation to current library " +
	"of incident entries to flush on a \"" + "flush_since" + "\" signal.  " +
	"Values between 100-199% include all of the untouched alerts, as well " +
	"as the oldest percent (subtracting 100) of the alerts that are new or "+
	"updated since the last flush.  " +
	"Optional, default: " + percent_flush_since_default + ".";
    /**
     * Default mark key for flush_since bookkeeping in library_vec; FlushEntry rules may name their
     * own mark so they keep separate positions.
     */
    public static final String FlushSinceMarker = "FlushSinceMarker";

    public static final	String seed_XMLTag = "Seed";
    public static final	String seed_text =
	"Specifies the seed used for the randomizer (see maximum incident count error).  " +
	"Optional.  Default is current time on object creation.";

    public static final String size_flush_XMLTag = "Size_Flush";
    public static final int    size_flush_default = 500;
    public static final String size_flush_text =
	"The number of incident entries to keep in the library " +
	"on a \"" + "flush_size" + "\" signal.  " +
	"Optional, default: " + size_flush_default + ".";

    public static final String MergeFieldType_key = "key";
    public static final String MergeFieldType_gkey = "gkey";
    public static final String MergeFieldType_value = "value";
    public static final String MergeFieldType_max = "maximum";
    public static final String MergeFieldType_min = "minimum";
    public static final String MergeFieldType_remove = "remove";
    /**
     * Order matters only for reading the "type" attribute. MergeField and FlushEntry test types
     * with ==, so type must hold one of these constant objects, not an equal copy.
     */
    public static final String MergeFieldTypes[] = {
	MergeFieldType_key,
	MergeFieldType_gkey,
	MergeFieldType_value,
	MergeFieldType_max,
	MergeFieldType_min,
	MergeFieldType_remove,
    };

    public static final String FlushEntryAction_all = "flush";
    public static final String FlushEntryAction_oldest = "flush_oldest";
    public static final String FlushEntryAction_percent = "flush_percent";
    public static final String FlushEntryAction_since = "flush_since";
    public static final String FlushEntryAction_size = "flush_size";
    public static final String FlushEntryActions[] = {
	FlushEntryAction_all,
	FlushEntryAction_oldest,
	FlushEntryAction_percent,
	FlushEntryAction_since,
	FlushEntryAction_size,
    };

    protected static final String finished1_text =
	": " + LocalizedText.Get(
	    "finished1_text",
	    "On termination, library has") + " ";
    protected static final String finished2_text =
	" " + LocalizedText.Get(
	    "finished2_text",
	    "messages, previously sent") + " ";
    protected static final String finished3_text =
	" " + LocalizedText.Get(
	    "finished3_text",
	    "messages") + ".";
    protected static final String flush_text =
	": " + LocalizedText.Get(
	    "flush_text",
	    "Flush entry") + ": ";
    protected static final String invalid_attributes_text =
	LocalizedText.Get(
	    "invalid_attributes_text",
	    "Invalid attribute set") + ": ";
    protected static final String invalid_rule_text =
	": " + LocalizedText.Get(
	    "invalid_rule_text",
	    "Invalid merge rule") + ": ";
    protected static final String path_text =
	": " + LocalizedText.Get(
	    "path_text",
	    "Group path") + ": ";
    protected static final String path_not_found_text =
	": " + LocalizedText.Get(
	    "path_not_found_text",
	    "Path not found") + ": ";
    protected static final String policy_not_found_text =
	LocalizedText.Get(
	    "policy_not_found_text",
	    "Anonymization policy not found") + ": ";
    protected static final String rule_text =
	": " + LocalizedText.Get(
	    "rule_text",
	    "Merge rule") + ": ";
    protected static final String sig1_text =
	" " + LocalizedText.Get(
	    "sig1_text",
	    "signal, library size") + " ";
    protected static final String sig2_text =
	", " + LocalizedText.Get(
	    "sig2_text",
	    "previously sent") + " ";
    protected static final String sig3_text =
	", " + LocalizedText.Get(
	    "sig3_text",
	    "flushed") + " ";

    /**
     * Policy applied to fields that no merge rule matches, both when comparing values and when
     * building a new AggregationVector; null means such values are compared raw.
     */
    public FieldModifier default_policy = null;
    public String event_end_field = event_end_field_default;
    public String event_start_field = event_start_field_default;
    public FlushEntry flush_list[] = null;
    public int forced_flush_size = forced_flush_size_default;
    protected long count_flushed = 0;
    protected long count_generated = 0;
    protected long count_merge_limited = 0;
    public Histogram hist = null;
    public String incident_count = incident_count_default;
    /**
     * Entries pending aggregation, grouped by key; library_vec below holds the same entries
     * ordered from oldest (index 0) to most recently added or updated, and the two must be kept in
     * step.
     */
    protected AggregationGroup library = new AggregationGroup(this);
    public int library_size = library_size_default;
    protected ReferenceVectorWithMark library_vec = new ReferenceVectorWithMark();
    public int maximum_incident_count = maximum_incident_count_default;
    public int maximum_incident_count_error = maximum_incident_count_error_default;
    public long maximum_incident_duration = maximum_incident_duration_default;
    public long maximum_incident_duration_error = maximum_incident_duration_error_default;
    public MergeField merge_list[] = null;
    public int oldest_flush = oldest_flush_default;
    protected Vector path_list = null;
    public int percent_flush = percent_flush_default;
    public int percent_flush_since = percent_flush_since_default;
    /**
     * Created lazily from seed on the first limit check that needs jitter; count and duration
     * limits draw from the same sequence, so a fixed seed reproduces which merges trip the limits.
     */
    protected Random random = null;
    protected Vector root_mergeFields = null;
    public long seed = System.currentTimeMillis();
    public int size_flush = size_flush_default;

    protected Aggregation() { }

    /**
     * Configuration runs entirely inside processInitNode; the loops after it only log, so rules
     * that fail invalid() are still kept in merge_list and make isGood report false.
     */
    public Aggregation (Node init_node) {
	this();
	processInitNode(init_node);
	for (int i = 0; merge_list != null && i < merge_list.length; i++) {
	    if (merge_list[i].invalid())
		logError(toString() + invalid_rule_text + merge_list[i]);
	    else
		logInformative(toString() + rule_text + merge_list[i]);
	}
	if (path_list != null) {
	    int len = path_list.size();
	    for (int i = 0; i < len; i++) {
		Path path = (Path)path_list.get(i);
		logInformative("" + toString() + path_text + path);
	    }
	}
	log_flush_list();
	// A histogram that reports itself invalid is dropped, so every later record_counts call is
	// skipped rather than feeding bad configuration.
	if (hist != null && ! hist.get_is_valid())
	    hist = null;
    }

    /**
     * Besides the base checks, at least one merge rule must exist and be valid, and the forced
     * flush extra cannot exceed library_size; e.g. library_size 100 with forced_flush_size 150 is
     * rejected.
     */
    public synchronized boolean isGood () {
	boolean retVal = super.isGood();
	retVal = retVal && forced_flush_size <= library_size &&
	    merge_list != null && merge_list.length > 0;
	if (retVal)
	    for (int i = 0; i < merge_list.length; i++)
		if (merge_list[i].invalid()) {
		    retVal = false;
		    break;
		}
	return retVal;
    }

    /**
     * Returns the messages to pass downstream; it is usually empty, because an incoming message is
     * normally absorbed into the library and only leaves on a limit or a flush.
     */
    public synchronized Vector process (Map message) {
	Vector retVal = new Vector();
	if (message != null) {
	    // A null copy means the message already hit its limits by itself and was placed straight
	    // into retVal, so there is nothing to merge.
	    Map copy = copy_message(message, retVal);
	    if (copy != null) {
		// result is either the copy itself, when no entry shares its keys, or the existing entry
		// it was merged into.
		Map result = library.merge(copy);
		// The merged entry has now reached its count or duration limit, so it leaves the library
		// at once. An existing entry must also leave library_vec, while a fresh copy was never
		// added there.
		if (check_count(result)) {
		    // not a library item
		    if (result != copy)
			library_vec.remove_reference(result);
		    library.remove_reference(result);
		    retVal.add(result);
		    count_merge_limited++;
		} else {
		    if (result != copy)
			library_vec.remove_reference(result);
		    // Removing an existing entry and adding it again moves it to the newest end, so
		    // flush_oldest treats recently updated entries as young.
		    library_vec.add(result);
		    if (library_size > 0) {
			// Worked case: library_size 1000 and forced_flush_size 50; once the library reaches
			// 1001 entries, num_flush is 1 and 51 of the oldest entries are flushed, leaving 950
			// free slots. library_size 0 disables this limit.
			int num_flush = library.size() - library_size;
			if (num_flush > 0)
			    flush_oldest(retVal, num_flush + forced_flush_size);
		    }
		}
	    }
	}
	// Counts messages emitted by merges and forced flushes; these forced flushes are not added to
	// count_flushed, which only signal-driven flushes increase.
	count_generated += retVal.size();
	if (hist != null)
	    record_counts(retVal);
	return retVal;
    }

    public long get_count_flushed() {
	return count_flushed;
    }

    public long get_count_generated() {
	return count_generated;
    }

    public long get_count_merge_limited() {
	return count_merge_limited;
    }

    public int get_library_size() {
	return library.size();
    }

    /**
     * Counts library entries whose merge count is at least min_merge. It locks the library itself
     * rather than this module, so it can run alongside processing that holds the module lock.
     */
    public int get_library_size (int min_merge) {
	int ret_val = 0;
	synchronized (library) {
	    Iterator iter = library.iterator();
	    while (iter.hasNext()) {
		Object obj = iter.next();
		if (obj != null && obj instanceof Map)
		    if (get_merge_count((Map)obj) >= min_merge)
			ret_val++;
	    }
	}
	return ret_val;
    }

    /**
     * Inclusive range: min 2 and max 4 counts entries merged 2, 3 or 4 times; an inverted range
     * returns 0 without scanning.
     */
    public int get_library_size (int min_merge, int max_merge) {
	int ret_val = 0;
	if (min_merge <= max_merge) { // otherwise, there are zero sizes...
	    synchronized (library) {
		Iterator iter = library.iterator();
		while (iter.hasNext()) {
		    Object obj = iter.next();
		    if (obj != null && obj instanceof Map) {
			int mc = get_merge_count((Map)obj);
			if (min_merge <= mc && mc <= max_merge)
			    ret_val++;
		    }
		}
	    }
	}
	return ret_val;
    }

    /**
     * merge_counts is read as ascending lower bounds. Each entry falls in the highest bucket whose
     * bound does not exceed its merge count, e.g. bounds {1,5,10} put a count of 7 in bucket 1.
     * Counts below the first bound are left out, and null or empty input gives null.
     */
    public int[] get_library_size_hist (int[] merge_counts) {
	int[] ret_val = null;
	if (merge_counts != null && merge_counts.length > 0) {
	    ret_val = new int[merge_counts.length];
	    synchronized (library) {
		Iterator iter = library.iterator();
		while (iter.hasNext()) {
		    Object obj = iter.next();
		    if (obj != null && obj instanceof Map) {
			int mc = get_merge_count((Map)obj);
			// Scanning from the top finds the largest bound not above mc, and break stops the
			// entry from also being counted in lower buckets.
			for (int i = merge_counts.length - 1; i >= 0; i--)
			    if (merge_counts[i] <= mc) {
				ret_val[i]++;
				break;
			    }
		    }
		}
	    }
	}
	return ret_val;
    }

    /**
     * Position of the default flush_since mark in library_vec; flush_since treats a negative value
     * as having no mark yet.
     */
    public int get_library_flush_mark() {
	return get_library_flush_mark(FlushSinceMarker);
    }

    public int get_library_flush_mark (String mark) {
	return library_vec.get_mark(mark);
    }

    /**
     * Sum of merge counts over all entries, i.e. the total number of incidents currently held
     * rather than the number of entries.
     */
    public long get_library_incident_count() {
	long ret_val = 0;
	synchronized (library) {
	    Iterator iter = library.iterator();
	    while (iter.hasNext()) {
		Object obj = iter.next();
		if (obj != null && obj instanceof Map)
		    ret_val += get_merge_count((Map)obj);
	    }
	}
	return ret_val;
    }

    /**
     * On shutdown everything still held is emitted. The finished signal is appended last so
     * downstream modules see the flushed messages before the termination signal.
     */
    public synchronized Vector process (MPSSignal_Finished finished) {
	Vector retVal = new Vector();
	logSignificant(toString() + finished1_text + library.size() +
		       finished2_text + count_generated + finished3_text);
	flush(retVal);
	count_generated += retVal.size();
	retVal.add(finished);
	log_flush_list();
	if (hist != null) {
	    record_counts(retVal);
	    hist.log_it("Merge count: ");
	}
	return retVal;
    }

    /**
     * The built-in action named by the signal runs first, then every configured flush rule bound
     * to the same signal name. Both add to one list, so num_flush covers both. The signal itself
     * is appended after the flushed messages.
     */
    public synchronized Vector process (MPSSignal sig) {
	Vector retVal = new Vector();
	int size_was = library.size();
	if (sig.what.equals(FlushEntryAction_all))
	    flush(retVal);
	else if (sig.what.equals(FlushEntryAction_oldest))
	    flush_oldest(retVal, oldest_flush);
	else if (sig.what.equals(FlushEntryAction_percent))
	    flush_percent(retVal, percent_flush);
	else if (sig.what.equals(FlushEntryAction_since))
	    flush_since(retVal, percent_flush_since, FlushSinceMarker);
	else if (sig.what.equals(FlushEntryAction_size))
	    flush_to_size(retVal, size_flush);
	if (flush_list != null)
	    for (int i = 0; i < flush_list.length; i++)
		flush_list[i].flush(sig.what, retVal);
	int num_flush = retVal.size();
	logSignificant(toString() + ": " + sig.what + sig1_text + size_was +
		       sig2_text + count_generated + sig3_text + num_flush);
	if (num_flush > 0) {
	    count_flushed += num_flush;
	    count_generated += num_flush;
	    if (hist != null)
		record_counts(retVal);
	}
	retVal.add(sig);
	return retVal;
    }

    protected void log_flush_list() {
	if (flush_list != null)
	    for (int i = 0; i < flush_list.length; i++)
		logInformative("" + toString() + flush_text + flush_list[i]);
    }

    /**
     * Prepares an incoming message for the library. The deep clone keeps the caller's map
     * untouched while merge rules rename, remove and move its fields. dispatched receives the copy
     * instead when the message alone already exceeds the limits.
     */
    protected synchronized Map copy_message (Map message, Vector dispatched) {
	Map copy = (Map)DeepClone(message);
	for (int i = 0; i < merge_list.length; i++)
	    merge_list[i].apply(copy);
	// Rules that move fields into groups leave them in per-Path scratch maps. path_list is sorted
	// by length, so walking it backwards folds the deepest groups in first, before their parents'
	// scratch maps are merged into the parent groups.
	if (path_list != null)
	    for (int i = path_list.size() - 1; i >= 0; i--) {
		Path path = (Path)path_list.get(i);
		path.insertSubgroup();
	    }
	// Copies that hit a limit with no merging at all, e.g. a duration already over the maximum,
	// are emitted here and never enter the library.
	if (check_count(copy)) {
	    dispatched.add(copy);
	    copy = null;
	}
	return copy;
    }

    protected synchronized void record_counts (Vector list) {
	int len = list.size();
	for (int i = 0; i < len; i++) {
	    Object element = list.get(i);
	    if (element instanceof Map) {
		Map map = (Map)element;
		hist.add_data(get_merge_count(map));
	    }
	}
    }

    /**
     * Moves every library entry into list and empties both structures together, so library and
     * library_vec stay in step.
     */
    protected synchronized void flush (Vector list) {
	list.addAll(library);
	library.clear();
	library_vec.clear();
    }

    /**
     * Removes up to count entries from the front of library_vec, the oldest ones, into list, then
     * drops the same objects from library; count is capped at the current size and zero or
     * negative counts do nothing.
     */
    protected synchronized void flush_oldest (Vector list, int count) {
	if (count > 0) {
	    int vec_size = library_vec.size();
	    if (count > vec_size)
		count = vec_size;
	    if (count > 0) {
		library_vec.remove(0, count, list);
		library.remove_references(list);
	    }
	}
    }

    /**
     * Percent below 1 does nothing and above 99 flushes everything. Otherwise the count is rounded
     * down, with at least one entry, e.g. 10% of 7 entries is 70/100 = 0, raised to 1.
     */
    protected synchronized void flush_percent (Vector list, int percent) {
	if (percent < percent_flush_min)
	    return;
	if (percent > percent_flush_max) {
	    flush(list);
	    return;
	}
	int lib_size = library_vec.size();
	if (lib_size > 0) {
	    int count = lib_size * percent / 100;
	    if (count < 1)
		count = 1;
	    flush_oldest(list, count);
	}
    }

    /**
     * Flushes relative to the entries older than the mark that the previous call with this
     * mark_key left in library_vec. The mark is read and then moved up in the same call, so a
     * first call with no mark only places the mark and flushes nothing.
     */
    protected synchronized void flush_since (Vector list, int percent, String mark_key) {
	if (percent < percent_flush_since_min)
	    return;
	if (percent > percent_flush_since_max) {
	    flush(list);
	    return;
	}
	int lib_size = library_vec.size();
	if (lib_size > 0) {
	    int mark = library_vec.get_mark(mark_key);
	    library_vec.set_mark_up(mark_key);
	    if (mark < 0)
		return;
	    // With mark 4 and 10 entries: 100% flushes 4; 150% flushes 4 + (6*50+50)/100 = 7; 50%
	    // flushes (4*50+50)/100 = 2. The +50 rounds to the nearest entry.
	    int count = mark;
	    if (percent > 100)
		count += ((lib_size - mark) * (percent - 100) + 50) / 100; // percentage round off
	    else if (percent < 100)
		count = (mark * percent + 50) / 100; // percentage round off
	    logInformative("flush_since: mark=" + mark +
			   " size=" + lib_size +
			   " percent=" + percent +
			   " count=" + count);
	    if (count > 0)
		flush_oldest(list, count);
	}
    }

    /**
     * Trims the library down to count entries, oldest first. A count of zero or less empties it,
     * and a library already at or under count is left alone.
     */
    protected synchronized void flush_to_size (Vector list, int count) {
	if (count <= 0)
	    flush(list);
	else {
	    int vec_size = library_vec.size();
	    if (vec_size > count) {
		flush_oldest(list, vec_size - count);
	    }
	}
    }

    protected int get_merge_count (Map map) {
	return AggregationVector.GetMergeCount(map, incident_count);
    }

    /**
     * True when the message must leave the library: the count test runs first with a zero
     * increment. The duration test runs only if the count is within limits, a maximum duration is
     * set, and both timestamps are positive.
     */
    public synchronized boolean check_count (Map message) {
	boolean retVal = add_to_count(message, 0);
	if (! retVal && maximum_incident_duration > 0) {
	    long event_end = get_timestamp(message, event_end_field);
	    long event_start = get_timestamp(message, event_start_field);
	    if (event_end > 0 && event_start > 0) {
		long duration = event_end - event_start;
		long max_check = maximum_incident_duration;
		// Jitter is drawn only once the duration reaches the base maximum. Below that no random
		// value is used, so the draw sequence advances only for borderline entries.
		if (duration >= maximum_incident_duration
		    && maximum_incident_duration_error > 0) {
		    if (random == null)
			random = new Random(seed);

		    // E.g. a 2 hour limit with a 10 minute error and a draw of 0.5 moves the threshold to
		    // 2 h 5 min, so an entry of 2 h 3 min stays in the library.
		    max_check
			+= Math.round(random.nextDouble()
				      * maximum_incident_duration_error);
		}
		retVal = duration >= max_check;
		if (retVal)
		    logTrivial("Message exceeds duration: " + duration, message);
	    }
	}
	return retVal;
    }

    /**
     * Accepts the field wrapped in a CTAField or bare, with a LongValue or Date value. Any other
     * type or a missing field gives -1, which check_count treats as unknown duration.
     */
    long get_timestamp (Map message, String key_field) {
	long retVal = -1;
	Object value = message.get(key_field);
	if (value != null && value instanceof CTAField)
	    value = ((CTAField)value).value;
	if (value != null) {
	    if (value instanceof LongValue)
		retVal = ((LongValue)value).value;
	    else if (value instanceof Date)
		retVal = ((Date)value).getTime();
	}
	return retVal;
    }

    /**
     * Adds how_much to the incident count held in message through AggregationVector.AddToCount and
     * tests the resulting total. With a zero maximum_incident_count the test is off and the result
     * is always false.
     */
    public synchronized boolean add_to_count (Map message, int how_much) {
	int count = AggregationVector.AddToCount(message, incident_count, how_much);
	boolean ret_val = false;
	// With maximum 1000 and error 10, a count of 1003 against a draw of 0.45 gives threshold 1000
	// + round(4.5) = 1005, so the entry is kept; counts under 1000 never consume a random draw.
	if (maximum_incident_count > 0 && count >= maximum_incident_count) {
	    int max_check = maximum_incident_count;
	    if (maximum_incident_count_error > 0) {
		if (random == null)
		    random = new Random(seed);

		max_check +=
		    Math.round(random.nextFloat()
			       * maximum_incident_count_error);
	    }
	    ret_val = count >= max_check;
	}
	return ret_val;
    }

    /**
     * Orders two messages by each "key" rule in merge_list order, comparing the rules'
     * policy-adjusted values; the first unequal key decides, and messages equal on every key
     * compare as 0 and are merge candidates.
     */
    public synchronized int compare (Object o1, Object o2) {
	Map map1 = (Map)o1;
	Map map2 = (Map)o2;
	for (int i = 0; i < merge_list.length; i++)
	    if (merge_list[i].is_type(MergeFieldType_key)) {
		int comp = merge_list[i].compare(map1, map2);
		if (comp != 0)
		    return comp;
	    }
	return 0;
    }

    /**
     * Top-level merge: the empty path makes each field name resolve against root merge rules
     * (cp_len 0 in the three-argument form). The merged result is left in oList, which is
     * returned.
     */
    public Object merge_objects (Object oList, Object oAdd) {
	merge_maps((Map)oList, (Map)oAdd, new String[0]);
	return oList;
    }

    /**
     * Merges every entry of mAdd into mList in place. path holds the caller's path plus one slot
     * that is overwritten with each key in turn, so the merge of each value knows its full field
     * path. A null path_in leaves path null, and the rule lookup is then skipped.
     */
    public void merge_maps (Map mList, Map mAdd, String[] path_in) {
	String[] path = null;
	if (path_in != null) {
	    path = new String[path_in.length + 1];
	    for (int i = 0; i < path_in.length; i++)
		path[i] = path_in[i];
	}
	Iterator iter = mAdd.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry)iter.next();
	    Object key = entry.getKey();
	    if (path != null)
		path[path_in.length] = key.toString();
	    Object value = merge_objects(mList.get(key), entry.getValue(), path);
	    mList.put(key, value);
	}
    }

    /**
     * Merges one field value. Nulls yield the other side, and nested maps and groups merge
     * recursively. Otherwise the value is looked up as a merge rule by path, and the branches
     * below decide: keep one value, sum counts, pick a max or min, or collect distinct values.
     */
    public Object merge_objects (Object oList, Object oAdd, String[] path) {
	if (oList == null)
	    return oAdd;
	if (oAdd == null)
	    return oList;
	if (oList instanceof Map && oAdd instanceof Map) {
	    merge_maps((Map)oList, (Map)oAdd, path);
	    return oList;
	}
	if (oList instanceof AggregationGroup && oAdd instanceof AggregationGroup) {
	    AggregationGroup mList = (AggregationGroup)oList;
	    AggregationGroup mAdd = (AggregationGroup)oAdd;
	    mList.merge(mAdd);
	    return oList;
	}
	// field_name is the path's last element and cp_len the length of the group prefix before it,
	// e.g. {"a","b","src"} gives prefix "a b" with field "src"; cp_len -1 means no path at all.
	String field_name = null;
	MergeField mf = null;
	int cp_len = 0;
	if (path != null) {
	    cp_len = path.length - 1;
	    if (cp_len >= 0)
		field_name = path[cp_len];
	}
	if (cp_len > 0) {
	    Path p = FindPath(path, cp_len);
	    if (p != null)
		mf = p.find_mf(field_name);
	    else
		logWarning(toString() + path_not_found_text +
			   PathString(path, cp_len));
	} else if (cp_len == 0)
	    mf = FindMergeFieldByRename(root_mergeFields, field_name);
	// A field that already holds several distinct values absorbs the new value or values, and the
	// vector is kept as the result.
	if (oList instanceof AggregationVector) {
	    AggregationVector vList = (AggregationVector)oList;
	    if (oAdd instanceof AggregationVector)
		vList.merge((AggregationVector)oAdd);
	    else
		vList.merge(getCTAField(oAdd, field_name));
	    return oList;
	}
	CTAField ctaList = getCTAField(oList, field_name);
	CTAField ctaAdd = getCTAField(oAdd, field_name);
	// The incident counter field itself is merged by summing, e.g. 3 + 2 gives 5 on the library
	// copy.
	if (incident_count.equals(ctaList.key)
	    && incident_count.equals(ctaAdd.key)) {
	    IntValue vList = (IntValue)ctaList.value;
	    IntValue vAdd = (IntValue)ctaAdd.value;
	    vList.value += vAdd.value;
	    return ctaList;
	}
	if (mf != null) {
	    // Key fields are equal by construction within a merge, so the library value is kept and
	    // only the other side's merge count is added to it.
	    if (mf.type == MergeFieldType_key) {
		add_to_count(ctaList.attributes,
			     get_merge_count(ctaAdd.attributes));
		return ctaList;
	    }
	    // For maximum or minimum rules the winning field is returned and the loser's merge count
	    // is added to it, so the count still reflects every merged incident.
	    if (mf.type == MergeFieldType_max ||
		mf.type == MergeFieldType_min) {
		Object valList = mf.adjustValue(ctaList);
		Object valAdd = mf.adjustValue(oAdd);
		int compare = GeneralCompare.Compare(valList, valAdd);
		CTAField ctaRet = ctaList;
		CTAField ctaOBE = ctaAdd; // overcome by events
		if (mf.type == MergeFieldType_min && compare > 0) {
		    ctaRet = ctaAdd;
		    ctaOBE = ctaList;
		}
		if (mf.type == MergeFieldType_max && compare < 0) {
		    ctaRet = ctaAdd;
		    ctaOBE = ctaList;
		}
		add_to_count(ctaRet.attributes,
			     get_merge_count(ctaOBE.attributes));
		return ctaRet;
	    }
	}
	// Plain value fields: equal adjusted values collapse into one field with summed counts;
	// different values become an AggregationVector holding both under the rule's policy, or the
	// default policy.
	Object valList = getFieldValue(ctaList, mf);
	Object valAdd = getFieldValue(ctaAdd, mf);
	int compare = GeneralCompare.Compare(valList, valAdd);
	if (compare == 0) {
	    add_to_count(ctaList.attributes, get_merge_count(ctaAdd.attributes));
	    return ctaList;
	}
	AggregationVector vList = newAggregationVector(mf);
	vList.merge(ctaList);
	vList.merge(ctaAdd);
	return vList;
    }

    /**
     * Wraps a bare value in an AnonField named after the field, so the merge code can treat every
     * value as a CTAField with a key and attributes.
     */
    public static CTAField getCTAField (Object o, String name) {
	CTAField retVal;
	if (o instanceof CTAField)
	    retVal = (CTAField)o;
	else
	    retVal = new AnonField(name, o);
	return retVal;
    }

    /**
     * Finds the rule whose output name (rename) matches; merged maps hold fields under their
     * renamed keys, so lookups during merging go by rename.
     */
    public static MergeField FindMergeFieldByRename(Vector list, String name) {
	if (list != null) {
	    int len = list.size();
	    for (int i = 0; i < len; i++) {
		MergeField mf = (MergeField)list.get(i);
		if (mf.rename.equals(name))
		    return mf;
	    }
	}
	return null;
    }

    /**
     * Registers rules that have neither group nor path, without duplicates. merge_objects looks
     * these up for top-level fields.
     */
    protected synchronized void add_root_mf(MergeField mf) {
	if (root_mergeFields == null) {
	    root_mergeFields = new Vector();
	    root_mergeFields.add(mf);
	} else if (! root_mergeFields.contains(mf))
	    root_mergeFields.add(mf);
    }

    /**
     * Value used to decide whether two fields are equal: the rule's adjusted value when a rule
     * exists. Otherwise it is the default policy applied to anonymized fields, and else the raw
     * value.
     */
    public synchronized Object getFieldValue(CTAField field, MergeField mf) {
	if (mf != null)
	    return mf.adjustValue(field);
	if (default_policy != null && field instanceof AnonField) {
	    AnonField af = (AnonField)field;
	    return af.apply(default_policy.policy);
	}
	return field.value;
    }

    /**
     * The new vector takes the rule's policy (the rule's own, else the default) or the default
     * policy when no rule matched; a null policy is passed through when neither exists.
     */
    public synchronized AggregationVector newAggregationVector(MergeField mf) {
	AnonPolicy policy = null;
	if (mf != null)
	    policy = mf.get_policy();
	else
	    if (default_policy != null)
		policy = default_policy.policy;
	return new AggregationVector(policy, incident_count);
    }

    /**
     * Looks up a policy service module by name. Any failure, including a wrong type, is logged and
     * yields null instead of propagating.
     */
    public static AnonPolicy GetAnonPolicy(String policy_name) {
	try {
	    return (AnonPolicy)MPSServiceProxy.GetServiceModule(policy_name);
	} catch (Throwable t) {
	    Logger.LogError(policy_not_found_text + policy_name);
	    Logger.LogError(t);
	}
	return null;
    }

    /**
     * Reads a policy name from a node. A policy that cannot be found leaves the modifier's policy
     * field null while keeping the name.
     */
    public FieldModifier FieldModifierFactory(Node node) throws Exception {
	return new FieldModifier(GetStringNodeValue(node));
    }

    /**
     * Pairs a policy name with the policy module found for it, so rules and logging can show the
     * name while merging uses the module.
     */
    public class FieldModifier {
	public String policy_name;
	public AnonPolicy policy;

	public FieldModifier (String policy_name) {
	    this(policy_name, GetAnonPolicy(policy_name));
	}

	public FieldModifier (String policy_name, AnonPolicy policy) {
	    this.policy_name = policy_name;
	    this.policy = policy;
	}
    }

    /**
     * Unlike FieldModifierFactory, this returns null when no name is given or the policy is not
     * found, so a rule without a usable policy has no modifier.
     */
    public FieldModifier GetFieldModifier (String policy_name) {
	FieldModifier retVal = null;
	AnonPolicy policy;
	if (policy_name != null && (policy = GetAnonPolicy(policy_name)) != null)
	    retVal = new FieldModifier(policy_name, policy);
	return retVal;
    }

    public static String PathString (String[] path) {
	return PathString(path, path.length);
    }
    
    /**
     * Quoted, space-separated rendering of the first len elements, e.g. {"a","b","c"} with len 2
     * gives "a b" in quotes; len is capped at the array length.
     */
    public static String PathString (String[] path, int len) {
	String retVal = "\"";
	if (len > path.length)
	    len = path.length;
	if (len > 0) {
	    retVal += path[0];
	    for (int i = 1; i < len; i++)
		retVal += " " + path[i];
	}
	return retVal + "\"";
    }

    /**
     * One nested map location inside a message, linked to the Path of its prefix through parent.
     * With gkeys it stands for a group of submaps ordered and merged by those keys. temp_group and
     * temp_submap carry a pending submap from getSubmap until insertSubgroup.
     */
    public class Path implements Comparator, OrderedVectorMerge {
	public Vector gkeys = null;
	public String last_element;
	public Vector mergeFields;
	public Path parent;
	public String[] path;
	public AggregationGroup temp_group;
	public Map     temp_submap;

	public Path (String[] path) {
	    last_element = path[path.length - 1];
	    mergeFields = null;
	    parent = null;
	    this.path = path;
	    temp_group = null;
	    temp_submap = null;
	}

	public synchronized String pathString() {
	    return PathString(path);
	}

	public synchronized String toString() {
	    String retVal = "" + getClass().getName() + "@" + hashCode() +
		": (path=" + pathString();
	    if (gkeys != null)
		retVal += " gkeys=" + gkeys.size();
	    if (mergeFields != null)
		retVal += " mergeFields=" + mergeFields.size();
	    return retVal + ")";
	}

	/**
	 * True if this level or any ancestor defines group keys; key rules under such paths are
	 * refused by MergeField.invalid.
	 */
	public synchronized boolean gkeyInPath() {
	    boolean retVal = gkeys != null;
	    if (parent != null && ! retVal)
		retVal = parent.gkeyInPath();
	    return retVal;
	}

	public synchronized void add_gkey (MergeField mf) {
	    if (gkeys == null) {
		gkeys = new Vector();
		gkeys.add(mf);
	    } else if (! gkeys.contains(mf))
		gkeys.add(mf);
	}

	public synchronized void add_mf (MergeField mf) {
	    if (mergeFields == null) {
		mergeFields = new Vector();
		mergeFields.add(mf);
	    } else if (! mergeFields.contains(mf))
		mergeFields.add(mf);
	}

	public synchronized MergeField find_mf (String name) {
	    MergeField mf = FindMergeFieldByRename(mergeFields, name);
	    if (mf == null)
		mf = FindMergeFieldByRename(gkeys, name);
	    return mf;
	}

	public synchronized Map findSubmap (Map map) {
	    return getSubmap(map, true);
	}

	public synchronized Map getSubmap (Map map) {
	    return getSubmap(map, false);
	}

	/**
	 * Walks from the root through each parent to this path's map. With just_looking it never
	 * creates anything and returns null for missing maps and for groups. Otherwise missing levels
	 * are created, and a group level returns a scratch map that insertSubgroup later merges into
	 * the group.
	 */
	public synchronized Map getSubmap (Map map, boolean just_looking) {
	    Map parent_map = map;
	    if (parent != null)
		parent_map = parent.getSubmap(map, just_looking);
	    if (parent_map == null)
		return null;
	    Object value = parent_map.get(last_element);
	    // An existing group is not written directly; fields go to temp_submap, and the group is
	    // set to use this Path for both ordering and merging before the scratch map is added.
	    if (value != null && value instanceof AggregationGroup) {
		if (just_looking)
		    return null;
		temp_group = (AggregationGroup)value;
		if (temp_group.get_order() != this)
		    temp_group.set_order(this, this);
		if (temp_submap == null)
		    temp_submap = new Hashtable();
		return temp_submap;
	    }
	    // A missing level, or a non-map value, is replaced by a new map; for a grouped path the
	    // group is stored in the message and the new map is kept aside as the scratch submap.
	    if (value == null || ! (value instanceof Map)) {
		if (just_looking)
		    return null;
		value = new Hashtable();
		if (gkeys != null) {
		    temp_group = new AggregationGroup(this);
		    parent_map.put(last_element, temp_group);
		    temp_submap = (Map)value;
		} else
		    parent_map.put(last_element, value);
	    }
	    return (Map)value;
	}

	/**
	 * Orders submaps within a group by the gkey rules' renamed values, in the order the rules were
	 * added; equal on all gkeys means the submaps merge.
	 */
	public synchronized int compare (Object o1, Object o2) {
	    Map map1 = (Map)o1;
	    Map map2 = (Map)o2;
	    int len = 0;
	    if (gkeys != null)
		len = gkeys.size();
	    for (int i = 0; i < len; i++) {
		MergeField mf = (MergeField)gkeys.get(i);
		Object comp1 = mf.getRenameValue(map1);
		Object comp2 = mf.getRenameValue(map2);
		int result = GeneralCompare.Compare(comp1, comp2);
		if (result != 0)
		    return result;
	    }
	    return 0;
	}

	/**
	 * Merges two submaps of this group using this path, so their fields resolve against this
	 * Path's rules.
	 */
	public synchronized Object merge_objects (Object oList, Object oAdd) {
	    Map mapList = (Map)oList;
	    Map mapAdd = (Map)oAdd;
	    Aggregation.this.merge_maps(mapList, mapAdd, path);
	    return oList;
	}

	/**
	 * Completes the work of getSubmap for one message. The pending scratch map is merged into its
	 * group and both temporaries are cleared, so the next message starts fresh; copy_message calls
	 * this after all rules have run.
	 */
	public synchronized void insertSubgroup() {
	    if (temp_group != null && temp_submap != null)
		temp_group.merge(temp_submap);
	    temp_group = null;
	    temp_submap = null;
	}
    }

    /**
     * Builds a Path and, for multi-element paths, links it to the shared Path for its prefix,
     * creating the prefix first when absent; e.g. {"a","b"} gets parent {"a"}.
     */
    public synchronized Path MakePath (String[] path) {
	Path retVal = new Path(path);
	if (path.length > 1) {
	    int n = path.length - 1;
	    String[] subpath = new String[n];
	    for (int i = 0; i < n; i++)
		subpath[i] = path[i];
	    retVal.parent = GetPath(subpath);
	}
	return retVal;
    }
    
    public synchronized Path FindPath (String[] path) {
	return FindPath(path, path.length);
    }

    /**
     * Searches only Paths of exactly len elements. path_list is sorted by length, so the scan
     * stops at the first longer Path.
     */
    public synchronized Path FindPath (String[] path, int len) {
	if (path_list == null || path == null)
	    return null;
	if (len > path.length)
	    len = path.length;
	int len_list = path_list.size();
	for (int i = 0; i < len_list; i++) {
	    Path retVal = (Path)path_list.get(i);
	    // Any Path from here on is longer than len, so no later entry can match.
	    if (len < retVal.path.length)
		break;
	    if (len == retVal.path.length) {
		boolean matched = true;
		for (int ii = 0; ii < len; ii++)
		    if (! path[ii].equals(retVal.path[ii])) {
			matched = false;
			break;
		    }
		if (matched)
		    return retVal;
	    }
	}
	return null;
    }

    /**
     * Returns the shared Path for the element sequence, creating it and any missing prefixes.
     * path_list stays sorted by increasing length, which FindPath and copy_message rely on.
     */
    public synchronized Path GetPath (String[] path) {
	if (path_list == null) {
	    path_list = new Vector();
	    Path retVal = MakePath(path);
	    path_list.add(retVal);
	    return retVal;
	}
	int len = path_list.size();
	for (int i = 0; i < len; i++) {
	    Path retVal = (Path)path_list.get(i);
	    if (path.length < retVal.path.length) {
		retVal = MakePath(path);
		// MakePath may have inserted missing prefixes into the list earlier than i, shifting this
		// slot; adding size - len, the number inserted, keeps the new Path before the first longer
		// one.
		path_list.add(i + path_list.size() - len, retVal);
		return retVal;
	    }
	    if (path.length == retVal.path.length) {
		boolean matched = true;
		for (int ii = 0; ii < path.length; ii++)
		    if (! path[ii].equals(retVal.path[ii])) {
			matched = false;
			break;
		    }
		if (matched)
		    return retVal;
	    }
	}
	Path retVal = MakePath(path);
	path_list.add(retVal);
	return retVal;
    }

    /**
     * Reads a whitespace-separated path from a node attribute, e.g. "alert source" gives
     * {"alert","source"}; a missing attribute gives null.
     */
    public synchronized Path GetPath (Node node, String attribute) {
	String value = GetAttribute(node, attribute);
	if (value == null)
	    return null;
	String[] path = value.split("\\s+");
	if (path == null || path.length == 0)
	    return null;
	return GetPath(path);
    }

    /**
     * Builds, without throwing, the error used when a rule's attributes conflict, including a
     * rendering of the node for the log.
     */
    public static Exception InvalidAttributes (Node node) {
	return
	    new Exception(invalid_attributes_text +
			  GetStringNodeValue(node, 4));
    }

    public FlushEntry FlushEntryFactory(Node node) throws Exception {
	return new FlushEntry(node);
    }

    /**
     * One configured flush rule: when a signal with the node's tag name arrives, it runs its
     * action with its own count, percent or mark, and tallies how many entries it flushed.
     */
    public class FlushEntry {
	public String action;
	protected long counter;
	public String mark;
	public String sig_name;
	public int value;

	public FlushEntry (Node node) throws Exception {
	    action = XMLSupport.GetAttribute(node, "action", FlushEntryActions, FlushEntryAction_all);
	    counter = 0;
	    mark = XMLSupport.GetAttribute(node, "mark", FlushSinceMarker);
	    sig_name = node.getNodeName();
	    value = -1;
	    // Only the size-bearing actions read a numeric attribute; plain flush keeps value -1,
	    // which its branch in flush never uses. Percent values are read with the same bounds as
	    // the module-level settings.
	    if (action == FlushEntryAction_oldest)
		value = XMLSupport.GetIntAttribute(node, "count", oldest_flush_default);
	    else if (action == FlushEntryAction_percent)
		value = XMLSupport.GetIntAttribute(node, "percent",
					percent_flush_min,
					percent_flush_max,
					percent_flush_default);
	    else if (action == FlushEntryAction_since)
		value = XMLSupport.GetIntAttribute(node, "percent",
					percent_flush_since_min,
					percent_flush_since_max,
					percent_flush_since_default);
	    else if (action == FlushEntryAction_size)
		value = XMLSupport.GetIntAttribute(node, "count",
					size_flush_default);
	}

	/**
	 * Does nothing unless the signal name matches this rule's tag. Several rules may match one
	 * signal and they run in flush_list order, each seeing the library as the previous one left
	 * it.
	 */
	public synchronized void flush (String sig_what, Vector to_dispatch) {
	    if (sig_name.equals(sig_what)) {
		int before = to_dispatch.size();
		if (action == FlushEntryAction_all)
		    Aggregation.this.flush(to_dispatch);
		else if (action == FlushEntryAction_oldest)
		    Aggregation.this.flush_oldest(to_dispatch, value);
		else if (action == FlushEntryAction_percent)
		    Aggregation.this.flush_percent(to_dispatch, value);
		else if (action == FlushEntryAction_since)
		    Aggregation.this.flush_since(to_dispatch, value, mark);
		else if (action == FlushEntryAction_size)
		    Aggregation.this.flush_to_size(to_dispatch, value);
		int after = to_dispatch.size();
		// Only entries this rule added to the shared list are counted, not ones added earlier by
		// the built-in action or other rules.
		if (before < after)
		    counter += after - before;
	    }
	}

	/**
	 * Renders the rule as its XML form, plus the running flush total. For since rules it adds the
	 * current mark position when a mark exists.
	 */
	public synchronized String toString() {
	    String retVal = getClass().getName() + "@" + hashCode();
	    if (counter > 0)
		retVal += " flushed=" + counter;
	    if (action == FlushEntryAction_since) {
		int mi = get_library_flush_mark(mark);
		if (mi >= 0)
		    retVal += " mark_index=" + mi;
	    }
	    retVal += ": <" + sig_name + " action=\"" + action + "\"";
	    if (action == FlushEntryAction_oldest ||
		action == FlushEntryAction_size)
		retVal += " count=\"" + value + "\"";
	    else if (action == FlushEntryAction_percent ||
		     action == FlushEntryAction_since)
		retVal += " percent=\"" + value + "\"";
	    if (action == FlushEntryAction_since)
		retVal += " mark=\"" + mark + "\"";
	    return retVal + "/>";
	}
    }
    
    public MergeField MergeFieldFactory(Node node) throws Exception {
	return new MergeField(node);
    }

    /**
     * One merge rule for a field named by the node's tag. type decides how values merge; path
     * locates the field in the incoming message; group names a grouped destination; rename or copy
     * sets the output name.
     */
    public class MergeField {
	public boolean copy;
	public Path group;
	public FieldModifier modifier;
	public String name;
	public Path path;
	public String rename;
	public String type;

	/**
	 * Registration happens before rename and copy are resolved. A gkey rule joins its group's key
	 * list, and a remove rule is registered nowhere. Other rules join their group, else their
	 * path, else the root list, and that choice sets where merge_objects finds them later.
	 */
	public MergeField (Node node) throws Exception {
	    String copy_name = XMLSupport.GetAttribute(node, "copy");
	    copy = copy_name != null;
	    group = GetPath(node, "group");
	    modifier = GetFieldModifier(XMLSupport.GetAttribute(node, "policy"));
	    name = node.getNodeName();
	    path = GetPath(node, "path");
	    rename = XMLSupport.GetAttribute(node, "rename");
	    type = XMLSupport.GetAttribute(node, "type", MergeFieldTypes, MergeFieldType_value);
	    if (type == MergeFieldType_gkey) {
		if (group == null)
		    throw InvalidAttributes(node);
		group.add_gkey(this);
	    } else if (type != MergeFieldType_remove) {
		if (group != null)
		    group.add_mf(this);
		else if (path != null)
		    path.add_mf(this);
		else
		    add_root_mf(this);
	    }
	    // Without a rename the output name is the very same String as name, which the identity
	    // tests in toString and invalid use to mean no rename.
	    if (rename == null)
		rename = name;
	    // copy keeps the original field and writes a duplicate under the copy attribute's value,
	    // so it cannot be combined with rename.
	    if (copy) {
		if (rename != name)
		    throw InvalidAttributes(node);
		rename = copy_name;
	    }
	    if (invalid())
		throw InvalidAttributes(node);
	}

	public synchronized String toString() {
	    String retVal = "" + getClass().getName() + "@" + hashCode() +
		": <" + name + " type=\"" + type + "\"";
	    if (modifier != null)
		retVal += " policy=\"" + modifier.policy_name + "\"";
	    if (path != null)
		retVal += " path=" + path.pathString();
	    if (group != null)
		retVal += " group=" + group.pathString();
	    if (rename != name)
		if (copy)
		    retVal += " copy=\"" + rename + "\"";
		else
		    retVal += " rename=\"" + rename + "\"";
	    return retVal + "/>";
	}

	/**
	 * remove rules may carry only a name and optional path. gkey rules need a group. key rules may
	 * not sit under any path or group with group keys, since such entries are ordered within their
	 * group rather than by top-level keys.
	 */
	public boolean invalid() {
	    if (type == MergeFieldType_remove) {
		if (copy || group != null
		    || modifier != null || rename != name)
		    return true;
	    } else if (type == MergeFieldType_gkey) {
		if (group == null)
		    return true;
	    } else if (type == MergeFieldType_key) {
		if (path != null && path.gkeyInPath())
		    return true;
		if (group != null && group.gkeyInPath())
		    return true;
	    }
	    return false;
	}

	public synchronized boolean is_type (String type) {
	    return this.type == type;
	}

	public synchronized AnonPolicy get_policy() {
	    if (modifier != null)
		return modifier.policy;
	    if (default_policy != null)
		return default_policy.policy;
	    return null;
	}

	/**
	 * Reads the field as found in an incoming message, under its original name at path; any
	 * failure while descending, such as a non-map on the way, yields null.
	 */
	public synchronized Object getByName (Map map) {
	    Object retVal = null;
	    try {
		Map submap = map;
		if (path != null)
		    submap = path.findSubmap(map);
		if (submap != null)
		    retVal = submap.get(name);
	    } catch (Throwable t) {

	    }
	    return retVal;
	}

	/**
	 * Reads the field as placed after apply, under its output name within the group's submap;
	 * failures yield null as in getByName.
	 */
	public synchronized Object getByRename (Map map) {
	    Object retVal = null;
	    try {
		Map submap = map;
		if (group != null)
		    submap = group.findSubmap(map);
		if (submap != null)
		    retVal = submap.get(rename);
	    } catch (Throwable t) {

	    }
	    return retVal;
	}

	/**
	 * Tries the original location first and the renamed location second, so comparisons work on
	 * messages before and after the rules have moved fields.
	 */
	public synchronized Object get (Map map) {
	    Object retVal = getByName(map);
	    if (retVal == null)
		retVal = getByRename(map);
	    return retVal;
	}

	/**
	 * Reduces a field to the value used for comparing: anonymized fields get this rule's policy,
	 * falling back to the default policy, other CTAFields give their raw value, and anything else
	 * passes through.
	 */
	public synchronized Object adjustValue (Object retVal) {
	    if (retVal != null) {
		if (retVal instanceof AnonField) {
		    AnonField field = (AnonField)retVal;
		    retVal = field.apply(get_policy());
		} else if (retVal instanceof CTAField) {
		    CTAField field = (CTAField)retVal;
		    retVal = field.value;
		}
	    }
	    return retVal;
	}

	/**
	 * Reads directly by output name from the given map, as Path.compare does on group submaps.
	 */
	public synchronized Object getRenameValue (Map map) {
	    return adjustValue(map.get(rename));
	}

	public synchronized Object getValue (Map map) {
	    return adjustValue(get(map));
	}

	/**
	 * Compares two messages on this rule's adjusted value through GeneralCompare.
	 */
	public synchronized int compare (Map map1, Map map2) {
	    return GeneralCompare.Compare(getValue(map1),
					  getValue(map2));
	}

	/**
	 * Rewrites one message for this rule: it finds the field under path without creating maps,
	 * then either deletes it (remove) or moves or copies it, wrapped as a CTAField keyed by the
	 * output name, to the group submap or back into the same map.
	 */
	public synchronized void apply (Map map) {
	    Map submap = map;
	    if (path != null)
		submap = path.findSubmap(map);
	    if (submap == null)
		return;
	    if (type == MergeFieldType_remove) {
		submap.remove(name);
		return;
	    }
	    // A missing field leaves the message unchanged and creates no group structure for it.
	    Object value = submap.get(name);
	    if (value == null)
		return;
	    // copy duplicates the value so the original and the copy do not share state, because later
	    // merges change fields in place.
	    if (copy)
		value = Utilities.DeepClone(value);
	    else
		submap.remove(name);
	    Map to_map = submap;
	    // getSubmap with creation enabled: for grouped paths this is the scratch map that
	    // copy_message later merges through insertSubgroup.
	    if (group != null)
		to_map = group.getSubmap(map);
	    CTAField cta_value;
	    // An existing CTAField is rekeyed in place to the output name, while bare values get a new
	    // wrapper, so the map key and the field's key agree.
	    if (value instanceof CTAField) {
		cta_value = (CTAField)value;
		cta_value.key = rename;
	    } else {
		cta_value = new CTAField(rename, value);
		value = cta_value;
	    }
	    // Runs count bookkeeping with a zero increment on the field's attributes before the field
	    // is stored, as check_count does for whole messages.
	    add_to_count(cta_value.attributes, 0);
	    to_map.put(rename, value);
	}
    }
}
