/*
 * Decides whether incoming EMERALD messages are dropped, with true meaning drop. Messages that
 * fail the parent filter, mismatch a configured message ID or lack the author field are dropped.
 * Otherwise, app data stored on the source ties each source to the first author it sent. App data
 * stored on the interface ties each author to its most recent source. When an author appears from
 * a new source while its earlier source is still active, the earlier source is shut down on a
 * separate thread.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.emerald.message.EmeraldNetEventFields;
import com.sri.emerald.message.EmeraldSSLWrapper;
import com.sri.mps.net.EmeraldFilterModule;
import com.sri.util.LoggerThread;

import org.w3c.dom.Node;

public class EventMessageFilter
	extends EmeraldFilterModule
    implements EmeraldNetEventFields
{
	public static final String version_string = "$Id: EventMessageFilter.java,v 1.12 2008/11/24 21:51:49 asmith Exp $";

	public static final String ClassName = EventMessageFilter.class.getName();
	/**
	 * Per-source app-data key holding the first author field seen from that source.
	 */
	public static final String SingleAuthorKey = ClassName + ".SingleAuthor";
	/**
	 * Per-interface key prefix; the author's string form is appended, giving one entry per author.
	 */
	public static final String SourceAuthorKey = ClassName + ".SourceAuthor:";

	public static final String allowed_messageID_XMLTag = "messageID";
	public static final String allowed_messageID_text =
		"An EMERALD message identifier.  "
		+ "If greater than zero, all messages must match this identifier.  "
		+ "Optional -- obsolete (see parent \"Allowed_Message_Names\" tag).";
	public static final String author_field_XMLTag = "author";
	public static final String author_field_text =
		"An EMERALD message field name to identify the author of the message.  "
		+ "Optional (default is \"author_id\").";
	public static final String author_single_XMLTag = "author_single";
	public static final String author_single_text =
		"Determines if an author is restricted to a single source.  "
		+ "Optional (default is true).";
	public static final String source_author_XMLTag = "source_author";
	public static final String source_author_text =
		"Determines if a source is restricted to a single author.  "
		+ "Optional (default is true).";
	public static final String source_shutdown_XMLTag = "source_shutdown";
	public static final long source_shutdown_default = 60000L;
	public static final String source_shutdown_text =
		"The amount of time to give a source to shutdown, in milliseconds, "
		+ "when it is determined that a source should be terminated "
		+ "(.e.g., more than one source submits the same author ID and author_single is true).  "
		+ "Optional (default is " + source_shutdown_default + ").";

	/**
	 * Zero or less disables the message ID check.
	 */
	public long allowed_messageID = 0L;
	public String author_field = "author_id";
	public boolean author_single = true;
	public boolean source_author = true;
	/**
	 * Milliseconds handed to the earlier source's shutdown.
	 */
	public long source_shutdown = source_shutdown_default;

	public EventMessageFilter() {}

	public EventMessageFilter(Node node) {
		this();
		processInitNode(node);
	}

	public boolean filter(EmeraldMessage message, EmeraldMessageSource source, EmeraldInterface iface) {
		// Check for allowed_messageID
		if (super.filter(message, source, iface)) {
			return true;
		} else if (allowed_messageID > 0 && message.messageID != allowed_messageID) {
			logTrivial("Unrecognized message: ", message, " ID not " + allowed_messageID);
			return true;
		}

		EmeraldMessageField author = message.findField(author_field);
		if (author != null && author.isPresent) {
			// Collected only for the log messages below.
			Object[] particulars = new Object[] {
				message, " from ", source, " (hashCode:" + source.hashCode(), ") author ", author, " interface ", iface};

			// Looks up the source peer's certificate; the result is not used
			source.get_app_data(EmeraldSSLWrapper.PeerCertificateKey);

			if (source_author) {
				EmeraldMessageField src_author = null;
				Object o = source.get_app_data(SingleAuthorKey);
				if (o instanceof EmeraldMessageField) {
					src_author = (EmeraldMessageField) o;
				}
				// The first author seen is remembered; any later message from the same source must
				// compare equal to it, or it is dropped.
				if (src_author == null) {
					source.set_app_data(SingleAuthorKey, author);
				} else if (author.compareTo(src_author) != 0) {
					logInformative("Message invalid author field: ", particulars, " expected ", src_author);
					return true;
				}
			}

			if (author_single) {
				// Authors whose string forms are equal share one entry.
				String author_key = SourceAuthorKey + author;
				EmeraldMessageSource prev_source = null;
				Object o = iface.get_app_data(author_key);
				if (o instanceof EmeraldMessageSource) {
					prev_source = (EmeraldMessageSource) o;
				}
				// A repeat from the same source changes nothing; an inactive earlier source is
				// simply replaced without a shutdown.
				if (prev_source != null && prev_source != source) {
					if (prev_source.is_active()) {
						logInformative("Multiple author sources: ", particulars,
								" prior source " + prev_source + " (hashCode:" + prev_source.hashCode() + ")");
						// The constructor starts the thread, so the filter does not wait for the
						// shutdown to finish.
						new PrevShutdownThread(prev_source, source_shutdown);
					}
				}
				logInformative("Setting author source: ", particulars);
				// The current source is recorded whether or not an earlier one was shut down, so
				// the latest source wins.
				iface.set_app_data(author_key, source);
			}

			// The message passed all checks and is kept.
			return false;
		} else {
			logInformative("Message missing author field: ", message);
			return true;
		}
	} // filter

	public static final class PrevShutdownThread extends LoggerThread {

		private EmeraldMessageSource source;
		public long source_shutdown;

		public PrevShutdownThread(EmeraldMessageSource src, long shut) {
			super("PrevShutdownThread-" + src.get_name());
			source = src;
			source_shutdown = shut;
			// Started from the constructor, after both fields are assigned, so run sees them set.
			start();
		} // PrevShutdownThread.constructor

		public void run() {
			// The Thread must catch all Throwables here because there are no parent stacks
			try {
				// Any failure in the shutdown is logged as a warning and ends the thread.
				source.shutdown(source_shutdown);
			} catch (Throwable t) {
				logWarning(t);
			}
		}
	} // PrevShutdownThread
} // EventMessageFilter
