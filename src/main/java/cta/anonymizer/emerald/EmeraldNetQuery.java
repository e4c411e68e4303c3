/*
 * Serves as the abstract base for MPS modules that handle NetQuery messages, holding their XML
 * configuration and helpers that pull checked values out of message fields. processInitNode
 * resolves the named EmeraldMessageService and, when a configuration path is set, starts a monitor
 * that can reapply XML from that file at run time; isGood then requires that service and the three
 * sensor ID names. setFromNode builds per-field string sets from StringFieldSets XML, and
 * getStringField uses them to accept or map incoming strings. The getters share getField, which
 * checks presence, type code and Java class, and logs a warning instead of throwing on a mismatch.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.mps.MPSModule;
import com.sri.mps.MPSModuleConfigPathMonitor;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.net.EmeraldMessageService;
import com.sri.util.StringSet;
import com.sri.util.XMLConfigPathMonitor;
import com.sri.util.XMLConfigPathTarget;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class EmeraldNetQuery extends MPSModule
  implements EmeraldNetQueryFields, EmeraldMessageFieldTypes, XMLConfigPathTarget { 
   
static final public String version_string = "$Id: EmeraldNetQuery.java,v 1.4 2007/11/14 19:24:14 asmith Exp $";

/**
 * Shared empty default for string_field_sets, meaning no string field is validated until
 * StringFieldSets is configured.
 */
final public static Map EmptyMap = new TreeMap();

public static final String author_id_max_size_XMLTag = "Author_ID_Max_Size";
/**
 * Both size limits default to 8, so by default an author ID must be exactly 8 bytes, which
 * getAuthorID turns into 16 hex digits.
 */
public static final int author_id_max_size_default = 8;
public static final String author_id_max_size_text
   = "The maximum number of bytes allowed in an author ID.  Optional.";
public static final String author_id_min_size_XMLTag = "Author_ID_Min_Size";
public static final int author_id_min_size_default = 8;
public static final String author_id_min_size_text
   = "The minimum number of bytes allowed in an author ID.  Optional.";
public static final String config_path_XMLTag = "Configuration_Path";
public static final String config_path_text 
   = "The path to an XML configuration file consisting of the same XML structures that define this "
   + "node.  The path is monitored for changes to the file, whereupon the XML is parsed "
   + "and applied to the current instance.  Optional, default is no update to the configured state.";
public static final String config_path_wait_XMLTag = "Config_Path_Wait";
public static final long config_path_wait_default = 60000;
public static final String config_path_wait_text 
   = "The polling interval for configuration file monitor specifies how frequently, in milliseconds, the "
   + "monitor will look for changes in the XML configuration file's readability, length or "
   + "modification time.";
public static final String message_service_name_XMLTag = "Message_Service";
public static final String message_service_name_text
   = "The MPS service name that is an instance of the EmeraldMessageService class.  The message "
   + "service must contain definitions for the NetQuery message definitions.  Required.";
public static final String response_mtu_XMLTag = "Response_MTU";
public static final int response_mtu_default = 65535;
public static final String response_mtu_text
   = "The maximum data segment size, in bytes, for any given NetQuery response.  Optional (default 65535 bytes).";
public static final String sensorid_request_name_XMLTag = "SensorID_Request";
public static final String sensorid_request_name_default = "NQ_SensorID_Request";
public static final String sensorid_request_name_text 
   = "The identifier of a message specification/template residing in the named EmeraldMessageService object.  "
   + "Optional.";
public static final String sensorid_request_signal_XMLTag = "SensorID_Request_Signal";
public static final String sensorid_request_signal_default = "sid_query";
public static final String sensorid_request_signal_text 
   = "The signal name used to trigger a sensor identification request.  Optional.";
public static final String sensorid_response_name_XMLTag = "SensorID_Response";
public static final String sensorid_response_name_default = "NQ_SensorID_Response";
public static final String sensorid_response_name_text 
   = "The identifier of a message specification/template residing in the named EmeraldMessageService object.  "
   + "Optional.";
public static final String string_field_sets_XMLTag = "StringFieldSets";
public static final String string_field_sets_text
  = "Consists of \"set\" tag child nodes with required attribute \"name\" that specifies the field name.  "
  + "Each \"set\" node contains children with \"value\" tags.  Each \"value\" tag must have either a "
  + "\"text\" or \"regex\" attribute, and optionally may have a \"map\" attribute.";
public static final String string_field_sets_FieldTag = "set";
public static final String string_field_sets_FieldNameAttribute = "name";
public static final String string_field_sets_ValueTag = "value";
public static final String string_field_sets_ValueTextAttribute = "text";
public static final String string_field_sets_ValueRegexAttribute = "regex";
public static final String string_field_sets_ValueMapAttribute = "map";

public int author_id_max_size = author_id_max_size_default;
public int author_id_min_size = author_id_min_size_default;
public String config_path = null;
    /** A changeable XMLTarget configuration path.  This is intended for doing
        simple XML updates during run-time.
  */
protected XMLConfigPathMonitor config_path_monitor;
public long config_path_wait = config_path_wait_default;
protected EmeraldMessageService message_service = null;
public String message_service_name = null;
public int response_mtu = response_mtu_default;
public String sensorid_request_name = sensorid_request_name_default;
public String sensorid_request_signal = sensorid_request_signal_default;
public String sensorid_response_name = sensorid_response_name_default;
/**
 * Maps a field name to its StringSet; replaced as a whole each time StringFieldSets is applied.
 */
protected Map string_field_sets = EmptyMap;


protected EmeraldNetQuery() {
   super();
}


/**
 * message_service stays null until processInitNode finds a matching service, so the module reports
 * not good before initialisation or when the service is missing or of the wrong type.
 */
public synchronized boolean isGood() {
   return super.isGood()
      && (message_service != null)
      && (sensorid_request_name != null)
      && (sensorid_request_signal != null)
      && (sensorid_response_name != null);
}


public synchronized void processInitNode(Node init_node) {
   // The superclass handles the node first; message_service_name and config_path are read only
   // after it returns.
   super.processInitNode(init_node);
   if (message_service_name != null) {
      Object service = MPSServiceProxy.GetServiceModule(message_service_name);
      if (service instanceof EmeraldMessageService) {
         message_service = (EmeraldMessageService)service;
      } else {
         logError("Message_Service not an instance of EmeraldMessageService class: " + service);
      }
   }
   // The monitor is created at most once, so calling this again for a later node does not start a
   // second one.
   if ((config_path != null) && (config_path_monitor == null)) {
      config_path_monitor = new MPSModuleConfigPathMonitor(this);
   }
}


public synchronized boolean setFromNode(Node node, String node_name)
      throws Exception {
   if ((node_name != null) && node_name.equals(string_field_sets_XMLTag)) {
      // A fresh map is built each time, so a reapplied StringFieldSets node discards all earlier
      // sets rather than merging with them, and the shared EmptyMap is never written to.
      string_field_sets = new TreeMap();
      NodeList list = node.getChildNodes();
      if (list != null) {
         int num_fields = list.getLength();
         for (int i = 0; i < num_fields; i++) {
            // Children that are not set elements with a name attribute, such as whitespace text
            // nodes, are ignored by set_string_field.
            set_string_field(list.item(i));
         }
      }
      return true;
   }
   return super.setFromNode(node, node_name);
}


protected synchronized void set_string_field(Node node) {
   String tag = node.getNodeName();
   String fname = GetAttribute(node, string_field_sets_FieldNameAttribute);
   if (string_field_sets_FieldTag.equals(tag) && (fname != null)) {
      StringSet fname_set = new StringSet(fname);
      NodeList list = node.getChildNodes();
      if (list != null) {
         int num_fields = list.getLength();
         for (int i = 0; i < num_fields; i++) {
            set_string_field_entry(fname_set, list.item(i));
         }
      }
      // A second set with the same name replaces the first.
      string_field_sets.put(fname, fname_set);
   }
}


protected synchronized void set_string_field_entry(StringSet fname_set, Node node) {
   String tag = node.getNodeName();
   if (string_field_sets_ValueTag.equals(tag)) {
      String ftext = GetAttribute(node, string_field_sets_ValueTextAttribute);
      String fregex = GetAttribute(node, string_field_sets_ValueRegexAttribute);
      String fmap = GetAttribute(node, string_field_sets_ValueMapAttribute);
      // When both text and regex are given, text wins; an entry with neither is ignored. The map
      // attribute is passed along with either form.
      if (ftext != null) {
         fname_set.add(ftext, fmap);
      } else if (fregex != null) {
         fname_set.add_regex(fregex, fmap);
      }
   }
}


/**
 * Part of the XMLConfigPathTarget contract; synchronized like setFromNode so a reader sees either
 * the old or the new value.
 */
synchronized public String getConfigPath() {
   return config_path;
}


synchronized public long getConfigPathWait() {
   return config_path_wait;
}


/**
 * Returns the author_id bytes as lowercase hex with two digits per byte, or null when the field is
 * missing, of the wrong type or outside the configured size range. For example the bytes 10 and
 * 255 give "0aff".
 */
public String getAuthorID(EmeraldMessage message) {
   String ret_val = null;
   Object value = getField(message, NQF_author_id, eTypeUCharVector, short[].class);
   if (value != null) {
      short[] vec = (short[])value;
      if ((author_id_min_size <= vec.length) && (vec.length <= author_id_max_size)) {
         ret_val = "";
         for (int i = 0; i < vec.length; i++) {
            String hex = Integer.toHexString(vec[i]);
            // Pads single-digit values such as "a" to "0a" so every byte takes two characters.
            while (hex.length() < 2) {
               hex = "0" + hex;
            }
            ret_val += hex;
         }
      } else {
         logWarning("Message invalid author ID field size: " + vec.length, message);
      }
   }
   return ret_val;
}


/**
 * Returns null if observer_id is absent or is not an unsigned long number.
 */
public Number getObserverID(EmeraldMessage message) {
   return (Number)getField(message, EmeraldNetQueryFields.NQF_observer_id, eTypeULong, Number.class);
}


/**
 * With no set configured for fname, the field's text is returned as is; with a set, the set's
 * result replaces it, and a null result is logged as invalid and returned as null.
 */
public synchronized String getStringField(EmeraldMessage message, String fname) {
   String ret_val = null;
   Object value = getField(message, fname, eTypeString, Object.class);
   if (value != null) {
      ret_val = value.toString();
      if (ret_val != null) {
         StringSet fname_set = (StringSet)string_field_sets.get(fname);
         if (fname_set != null) {
            String validate = fname_set.get(ret_val);
            if (validate == null) {
               logWarning("Message invalid " + fname + " field value: " + ret_val, message);
            }
            ret_val = validate;
         }
      }
   }
   return ret_val;
}


/**
 * Reads the field as an unsigned char capped at 1, so only 0 and 1 count; a missing field or a
 * value such as 2 comes back as -1 and yields on_error.
 */
public boolean getBooleanField(EmeraldMessage message, String fname, boolean on_error) {
   boolean ret_val = on_error;
   short fv = getUcharField(message, fname, 1);
   if (fv == 1) {
      ret_val = true;
   } else if (fv == 0) {
      ret_val = false;
   }
   return ret_val;
}


public short getUcharField(EmeraldMessage message, String fname) {
	return getUcharField(message,fname,255);
}


/**
 * Returns -1 when the field is missing, mistyped or larger than max_value, so callers can tell a
 * failure from any valid unsigned char value.
 */
public short getUcharField(EmeraldMessage message, String fname, int max_value) {
   short ret_val = -1;
   Object value = getField(message, fname, eTypeUChar, Number.class);
   if (value != null) {
      short field_value = ((Number)value).shortValue();
      if (field_value <= max_value) {
         ret_val = field_value;
      } else {
			logWarning( "Invalid field " + fname + " value: " + field_value +" ",message );
		}
   }
   return ret_val;
}


/**
 * A field that exists but is marked absent or has no value returns null without a warning; only a
 * missing field or a type or class mismatch is logged. Both the type code and the Java class of
 * the value must match.
 */
public Object getField(EmeraldMessage message, String fname, byte fType, Class expected) {
   Object ret_val = null;
   EmeraldMessageField emf = message.findField(fname);
   if (emf != null) {
      if (emf.isPresent && (emf.value != null)) {
         if ((emf.fType == fType) && expected.isInstance(emf.value)) {
            ret_val = emf.value;
         } else {
            logWarning("Invalid field type: " + emf + " ", message);
         }
      }
   } else {
      logWarning("Message does not contain " + fname + " field: ", message);
   }
   return ret_val;
}


/**
 * Any Throwable from the message is logged together with the field, value and message, so the
 * caller continues without an exception.
 */
public void setField(EmeraldMessage message, String field_name, Object value) {
   try {
      message.setField(field_name, value);
   } catch (Throwable t) {
      logError(
         "Failed to set field "
            + field_name
            + " with "
            + value
            + " for "
            + message);
      logError(t);
   }
}


}  // EmeraldNetQuery
