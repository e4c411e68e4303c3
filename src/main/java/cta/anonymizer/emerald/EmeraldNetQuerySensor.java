/*
 * Builds and throttles outgoing NetQuery requests, and applies the responses to local files. A
 * request signal is turned into a request message at most once per suppression window, and the
 * request carries the package name and version held in update_props. A response rewrites or
 * deletes the coupon and message-of-the-day files. When the response names a package, it also
 * records the update details in update_props and stores them to update_path, so the next request
 * reports them. The synchronized methods share the window deadline, the two counters and
 * update_props.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.mps.MPSSignal;
import com.sri.mps.MPSSignal_Finished;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Node;

public class EmeraldNetQuerySensor
	extends EmeraldNetQuery
{
	public static final String version_string = "$Id: EmeraldNetQuerySensor.java,v 1.5 2007/11/14 23:31:21 jdoe Exp $";

	/** 5 minutes */
	public static final long SuppressionInterval = 300000L;

	/**
	 * Used only by setUpdateParameter to turn Date values, such as update_timestamp, into property
	 * text.
	 */
	public static final DateFormat UpdateDatePropFormat
		= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public static final String coupon_path_XMLTag = "Coupon";
	public static final String coupon_path_text =
		"The path for the coupon file (text response to NetQuery request).  "
		+ "Optional (default null -- no file).";
	public static final String motd_path_XMLTag = "Message_Of_The_Day";
	public static final String motd_path_text =
		"The path for the message of the day file (text response to NetQuery request).  "
		+ "Optional (default null -- no file).";
	public static final String update_path_XMLTag = "Update";
	public static final String update_path_text =
		"The path for the update properties file (text response fields to NetQuery request stored as properties).  "
		+ "Optional (default null -- no file).";

	/**
	 * A null path means rewrite_file skips that file entirely.
	 */
	public String coupon_path = null;
	public String motd_path = null;

	/** The time before which NetQuery requests are suppressed */
	protected long not_before = 0L;

	/**
	 * Incremented once per request message emitted and once per response received; read through
	 * the getters below.
	 */
	protected long nq_count_request = 0L;
	protected long nq_count_response = 0L;

	public String update_path = null;
	/**
	 * Loaded once at initialization, read when building each request, and overwritten and stored
	 * after each response that names a package.
	 */
	protected Properties update_props = new Properties();

	protected EmeraldNetQuerySensor() {}

	public EmeraldNetQuerySensor (Node init_node) {
		this();
		processInitNode(init_node);
	}

	public synchronized void processInitNode(Node init_node) {

		// update_path is read only after the parent's initialization has run.
		super.processInitNode(init_node);

		// Check for the update path (how to handle the update?)
		// ... this is created above as a Properties object.
		if (update_path != null) {
			InputStream in_stream = null;
			try {
				File file = new File(update_path);
				// A missing or unreadable file is skipped without logging and leaves update_props
				// empty; load failures are logged and not rethrown.
				if (file.canRead()) {
					in_stream = new FileInputStream(file);
					update_props.load(in_stream);
				}
			} catch (Throwable t) {
				logError("Unable to read from path: " + update_path);
				logError(t);
			} finally {
				// Closed in finally so the stream is released even when load throws.
				if (in_stream != null) try { in_stream.close(); } catch (Exception discarded) { }
			}
		}
	} // processInitNode

	public long get_nq_count_request() { return nq_count_request; }
	public long get_nq_count_response() { return nq_count_response; }


	public synchronized Object process (MPSSignal sig) {

		Object ret_val = sig;
		// Any other signal is returned unchanged for further processing.
		if (sensorid_request_signal.equals(sig.what)) {
			long now = CurrentTime();
			// The comparison is strict, so a signal arriving exactly at not_before is still
			// suppressed; because not_before starts at 0, the first signal always produces a
			// request.
			if (now > not_before) {
				not_before = ExpirationTime(now, SuppressionInterval);
				EmeraldMessage request = message_service.getMessage(sensorid_request_name);
				String upd_pname = update_props.getProperty("upd_package_name");
				String upd_pvers = update_props.getProperty("upd_package_version");
				// Both properties must exist, or the request goes out without update fields.
				if (upd_pname != null && upd_pvers != null) {
					setField(request, "upd_package_name", upd_pname);
					setField(request, "upd_package_version", upd_pvers);
				}
				nq_count_request++;
				ret_val = request;
			} else {
				// Returning null drops the suppressed signal, and the request counter is left
				// unchanged.
				ret_val = null;
			}
		}
		return ret_val;
	} // process 01


	public synchronized Object process (EmeraldMessage message) {

		logInformative("Received ", message);
		nq_count_response++;

		// An absent field gives null content, which makes rewrite_file delete the existing file.
		rewrite_file(coupon_path, getStringField(message, "coupon"));
		rewrite_file(motd_path, getStringField(message, "motd"));

		String upn = getStringField(message, "package_name");
		String upv = getStringField(message, "package_version");

		// Without both name and version, update_props and the update file are left untouched.
		if (upn != null && upv != null) {
			String upd_data_type = getStringField(message, "upd_data_type");
			String update_url = null;
			// Only the "url" data type is decoded, using the platform default charset; for any
			// other type update_url stays null, and its property is removed below.
			if ("url".equals(upd_data_type)) {
				byte[] url_data = getUpdateData(message);
				if (url_data != null) {
					update_url = new String(url_data);
				}
			}

			setUpdateParameter("update_timestamp", new java.util.Date());
			setUpdateParameter("upd_package_name", upn);
			setUpdateParameter("upd_package_version", upv);
			// Passing the message makes setUpdateParameter copy the message's own package_notice
			// field value, or remove the property when that field is absent.
			setUpdateParameter("package_notice", message);
			setUpdateParameter("upd_data_type", upd_data_type);
			setUpdateParameter("update_url", update_url);

			// A null stream, from a null path or a failed open, skips the store, but the new
			// values stay in memory and still go out with the next request.
			OutputStream os = get_empty_file(update_path);
			if (os != null) {
				try {
					update_props.store(os, "Update information properties file");
				} catch (Throwable t) {
					logError("Unable to rewrite update file: " + update_path);
					logError(t);
				} finally {
					try { os.close(); } catch (Exception discarded) { }
				}
			}
		}

		return null;
	} // process 02


	public synchronized Object process (MPSSignal_Finished sig) {
		return sig;
	} // process 03


	// Replaces the file at path with content, or removes it when content is null
	protected void rewrite_file(String path, String content) {
		if (path != null) {
			try {
				PrintStream ps;
				File file = new File(path);
				// An empty string still produces an empty file; only null deletes.
				if (content != null) {
					OutputStream os = get_empty_file(file);
					if (os != null) {
						ps = new PrintStream(os);
						if (ps != null) {
							ps.print(content);
							ps.close();
						}
					}
				} else if (file.exists()) {
					// A failed delete is logged at informative level and is not treated as an
					// error.
					if (! file.delete()) {
						logInformative("Unable to remove path: " + path);
					}
				}
			} catch (Throwable t) {
				logError("Unable to rewrite path: " + path + " with: " + content);
				logError(t);
			}
		}
	} // rewrite_file


	protected OutputStream get_empty_file(String path) {
		OutputStream os = null;

		if (path != null) {
			os = get_empty_file(new File(path));
		}
		return os;
	} // get_empty_file


	/**
	 * Missing parent directories are created first. If creation fails, the FileOutputStream
	 * constructor throws, the error is logged and null is returned. Opening with append false
	 * truncates any existing content.
	 */
	protected OutputStream get_empty_file(File file) {
		File parent;
		OutputStream os = null;

		if (file != null) {
			try {
				parent = file.getParentFile();
				if (parent != null && ! parent.isDirectory())
					parent.mkdirs();

				// If true, the file is opened for writing at the end.  Instead false is used
				os = new FileOutputStream(file, false);
			} catch (Throwable t) {
				logError("Unable to create path: " + file);
				logError(t);
			}
		}
		return os;
	} // get_empty_file 02


	/**
	 * Value resolution runs in order: a message is replaced by its present field of the same name,
	 * a Date is formatted, and then a null result removes the key instead of setting it. For
	 * example, a Date becomes text such as "2000/01/02 03:04:05".
	 */
	protected void setUpdateParameter(String name, Object value) {
		EmeraldMessageField emf;
		if (value != null && value instanceof EmeraldMessage) {
			EmeraldMessage message = (EmeraldMessage) value;
			value = null;
			emf = message.findField(name);
			if (emf != null && emf.isPresent) {
				value = emf.value;
			}
		}
		if (value != null && value instanceof Date) {
			value = UpdateDatePropFormat.format((Date)value);
		}
		if (value != null) {
			update_props.setProperty(name, value.toString());
		} else {
			update_props.remove(name);
		}
	} // setUpdateParameter 01


	/**
	 * Reassembles upd_data_size bytes from "segment" entries, each an offset plus a content vector
	 * whose shorts are cut to their low 8 bits. For example, size 5 with segments (offset 0, 3
	 * values) and (offset 3, 2 values) fills all 5 bytes; any bytes no segment covers stay zero.
	 */
	protected byte[] getUpdateData(EmeraldMessage message) {
		int i;
		long field_size;
		byte[] ret_val = null;

		Number data_len = (Number) getField(message, "upd_data_size", eTypeULong, Number.class);
		EmeraldMessageField[] upd_data = (EmeraldMessageField[]) getField(message, "upd_data", eTypeFieldArray, EmeraldMessageField[].class);
		if (data_len != null && upd_data != null) {
			field_size = data_len.longValue();
			// The size must be positive and below response_mtu, and at least one entry must exist;
			// otherwise the sizes are logged and null is returned.
			if (field_size > 0 && field_size < response_mtu && upd_data.length > 0) {
				ret_val = new byte[(int) field_size];
				boolean no_valid = true;
				for (i=0; i<upd_data.length; i++) {
					if ("segment".equals(upd_data[i].name)
							&& upd_data[i].isPresent
							&& upd_data[i].fType == eTypeFieldArray
							&& upd_data[i].value != null
							&& (upd_data[i].value instanceof EmeraldMessageField[])) {
						EmeraldMessageField[] segment = (EmeraldMessageField[]) upd_data[i].value;
						if (segment.length >= 2
								&& "offset".equals(segment[0].name)
								&& segment[0].isPresent
								&& segment[0].fType == eTypeULong
								&& segment[0].value != null
								&& (segment[0].value instanceof Number)
								&& "content".equals(segment[1].name)
								&& segment[1].isPresent
								&& segment[1].fType == eTypeUCharVector
								&& segment[1].value != null
								&& (segment[1].value instanceof short[])) {
							long offset = ((Number) segment[0].value).longValue();
							short[] seg = (short[]) segment[1].value;

							if (offset < 0) {
								logError("Invalid offset: " + offset + " in " + message);
								ret_val = null;
								break;
							} else if (offset + seg.length > ret_val.length) {
								logError("Invalid offset: " + offset
										+ " length: " + seg.length
										+ " in " + message);
								ret_val = null;
								break;
							}

							for (int ii=0; ii<seg.length; ii++) {
								ret_val[ (int) offset+ii] = (byte) seg[ii];
							}
							// Set only after at least one segment has been copied.
							no_valid = false;
						} else {
							// Malformed entries are logged and skipped; they do not discard the
							// data already assembled.
							logInformative("Invalid segment content, length=" + segment.length);
							for (int ii=0; ii<segment.length; ii++) {
								logInformative("  segment[" + ii + "]: " + segment[ii]);
							}
						}
					} else {
						logInformative("Unknown segment field: " + upd_data[i]);
					}
				}
				// Data with no usable segment is rejected rather than returned as all zeros.
				if (ret_val != null && no_valid) {
					logError("No valid segments found in " + message);
					ret_val = null;
				}
				return ret_val;
			}
			logInformative("upd_data_size: " + field_size + " " + "upd_data"
					+ " length: " + upd_data.length);
			return ret_val;
		}
		return ret_val;
	} // getUpdateData
} // EmeraldNetQuerySensor
