/*
 * Builds an EMERALD message from a CTA map by copying a template message and filling its fields
 * from the map, anonymizing values on the way. The template comes from an EmeraldMessageService or
 * a template registry, and is chosen once at init by init_template and findTemplate. For each map,
 * process(Map) gets a fresh message, walks its top-level fields, and resolves each against the map
 * through a chain of MapPath nodes. fill_field, fill_field_array and fill_field_array_element
 * recurse over nested field arrays and unions, first offering each field to the FieldSpecifier and
 * FieldSource hooks, then falling back to direct map lookup. store_object unwraps CTA value types,
 * applies the OutputPolicy's anonymization and renames fields. Aliases, the counter and the policy
 * hash seed are module state shared by these calls.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldCharArray;
import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.emerald.message.EmeraldNetEventFields;
import com.sri.emerald.message.EmeraldTemplateRegistry;
import com.sri.emerald.message.EmeraldTimeStamp;
import com.sri.mps.MPSModule;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.net.EmeraldMessageService;
import com.sri.util.IntHash;
import com.sri.util.LocalizedText;
import com.sri.util.LoggerDisplay;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import cta.CTAField;
import cta.anonymizer.AggregationGroup;
import cta.anonymizer.AnonField;
import cta.anonymizer.AnonPolicy;
import cta.anonymizer.values.BinaryValue;
import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.StringValue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  * The EmeraldMessageModule is a MPS module that uses an EmeraldMessage as a
  * template for generating an EmeraldMessage from a CTA map.
  *
  * <p>
  * The <b>Message_ID</b> and <b>Template_Class</b> (or
  * <b>Message_Service</b>) should be provided.  A <b>Template_Class</b> must
  * provide a static <code>register_templates(EmeraldTemplateRegistry registry)</code>
  * method, which is invoked to populate the registry.
  * If no <b>Template_Class</b> (or <b>Message_Service</b>) is provided, the global
  * EmeraldTemplateRegistry repository is searched for the template message.
  *
  * <p>
  * The <b>Field_Specifiers</b> provides a list of specifications that embody
  * special handling where the structure of the CTA map field naming/values
  * does not directly correspond to the EMERALD message fields and values.
  * Each element may have a <b>name</b> and/or <b>path</b> attribute, and an
  * optional <b>type</b> attribute.
  *
  * <p>
  * By default, the OutputPolicy uses a seed value of zero.  The seed value can
  * be set to a specific integer value via the <b>seed</b> attribute; or the
  * seed value can be derived from the value of a CTA map entry (via the
  * <b>seed_name</b> attribute), which may in turn be replaced by the value of
  * a field from the EMERALD message (via the <b>seed_field</b> attribute).
  * When the hash seed changes, the seed value is logged at the informative
  * level.
  *
  * <p>
  * The timestamp of the emitted message header is taken from the field named
  * by <b>Time_Field</b>; if the field can not be found, it is set to zero.
  */

public class EmeraldMessageModule extends MPSModule
  implements EmeraldMessageFieldTypes, EmeraldNetEventFields {

  //---------------------------------------------------------------------------

  public static final String version_string = "$Id: EmeraldMessageModule.java,v 1.38 2008/01/02 22:08:04 devuser Exp $";


  //---------------------------------------------------------------------------

  public static final String alias_list_XMLTag = "Alias_List";
  public static final String alias_list_text
    = "A list of aliases for field names.  The tag name of each element is the EMERALD field name, the \"alias\" attribute defines the list of aliases for the field name, and the \"separator\" attribute defines the regular expression to use to split the alias list.  Optional.";

  /**
   * Lists alternate map keys for one EMERALD field name; MapPath.getObject tries them, in order,
   * when the field name itself is not found in a map or CTAField attribute set.
   */
  public class AliasEntry {
    public String field_name;
    public String[] alias;

    /**
     * The element's tag is the field name. Its "alias" attribute is split on "separator"
     * (whitespace by default), so alias="src source" gives the two aliases {"src", "source"}.
     */
    public AliasEntry(Node node) throws Exception {
      field_name = node.getNodeName();
      String temp = XMLSupport.GetAttribute(node, "alias", field_name);
      String splitWith = XMLSupport.GetAttribute(node, "separator", "\\s+");
      alias = temp.split(splitWith);
    }
  }

  /**
   * Read only the first time get_aliases builds alias_map; entries added later are not seen.
   */
  public AliasEntry[] alias_list = null;
  /**
   * Lazily built lookup from field name to String[] of aliases; stays non-null once get_aliases
   * has run.
   */
  protected Map alias_map = null;


  //---------------------------------------------------------------------------

  public static final String anon_action_name_map_XMLTag = "Anon_Action_Name_Map";
  public static final String anon_action_name_map_nosubs = "[keep]";
  public static final String anon_action_name_map_text
    = "A list of action names (in action numeric order) to substitute for specific action codes.  The special string \"" + anon_action_name_map_nosubs
    + "\" is used to indicate that the origninal field name is to be retained.  Optional.";
  /**
   * Indexed by the action code from AnonField.getAction(); codes 0 and 1 keep the field name, so
   * code 3 renames a field to "SHA1" and code 12 to "to_mins".
   */
  public static final String[] anon_action_name_map_default
    = { anon_action_name_map_nosubs, anon_action_name_map_nosubs, "removed"
      ,"SHA1", "HMAC", "PPRE", "masked", "replaced", "oct_repl"
      ,"delta_t", "to_round", "to_secs", "to_mins" };

  /**
   * field_rename ignores action codes outside this array's bounds, so the array only has to cover
   * the codes that should rename fields.
   */
  public String[] anon_action_name_map = anon_action_name_map_default;


  //---------------------------------------------------------------------------

  public static final String anon_name_subs_XMLTag = "Anon_Name_Subs";
  public static final String anon_name_subs_text
    = "A list of field names for which the field name will be substituted by the name of the anonymization rule applied.  If no anonymization was performed (not AnonField, or policy action unknown or keep) then the field name is unchanged.  Optional.";

  /**
   * Only fields whose names appear here are renamed by field_rename; when null, no field is ever
   * renamed.
   */
  public String[] anon_name_subs = null;


  //---------------------------------------------------------------------------

  public static final String count_XMLTag = "Starting_Count";
  public static final String count_text
    = "Provides the initial count value (first counter value will be onelarger than this value).  The default is \"0\".  Optional.";
  public static final int count_default = 0;

  /**
   * Incremented at the start of every process(Map) call, so a "count" field source stores
   * count_default+1 for the first message.
   */
  public int count = count_default;


  //---------------------------------------------------------------------------

  public static final String field_sources_XMLTag = "Field_Sources";
  public static final String field_sources_text
    = "A list of the special-case field sources where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.";

  /**
   * These three strings are the only accepted values of a FieldSource "special" attribute; the
   * constructor swaps the parsed text for the matching constant so handle_field can compare by
   * reference.
   */
  public static final String FieldSourceSpecial_anonymization = "anonymization";
  public static final String FieldSourceSpecial_count = "count";
  public static final String FieldSourceSpecial_policy_hash = "policy_hash";
  public static final String FieldSourceSpecials[]
    = { FieldSourceSpecial_anonymization
      ,FieldSourceSpecial_count
      ,FieldSourceSpecial_policy_hash };

  /**
   * Fills a single named template field from a map path, optionally reading a CTAField attribute,
   * or from a special source: the message counter, the policy hash, or an AnonField's action code.
   */
  public class FieldSource {
    public String field_name;
    public String[] path;
    public String attribute;
    public String special;

    /**
     * path comes from the "path" attribute split on "separator", defaulting to the node name; an
     * unknown "special" value aborts construction with UnsupportedOperationException.
     */
    public FieldSource(Node node) throws Exception {
      attribute = XMLSupport.GetAttribute(node, "attribute");
      field_name = node.getNodeName();
      String temp = XMLSupport.GetAttribute(node, "path", field_name);
      String splitWith = XMLSupport.GetAttribute(node, "separator", "\\s+");
      path = temp.split(splitWith);
      special = XMLSupport.GetAttribute(node, "special");
      if (special != null) {
        int index = Utilities.FindInList(FieldSourceSpecials, special);
        if (index < 0)
          throw new UnsupportedOperationException(unknown_special_text
                                                  +special);
        // Replacing the parsed string with the array element lets handle_field use == against the
        // constants; without this, a special read from XML would never match.
        special = FieldSourceSpecials[index];
      }
    }

    /**
     * Returns true only when it stored a value; a false return lets fill_field try the next source
     * and then the plain map lookup. The field name must equal field_name exactly.
     */
    synchronized public boolean handle_field(EmeraldMessageField field, MapPath path) {
      if (! field_name.equals(field.name))
        return false;

      // The counter source ignores the map path entirely and stores the current module count.
      if (special == FieldSourceSpecial_count) {
        store_object(field, new Integer(count));
        return true;
      }

      // The policy hash is only stored into a UCharVector field; with no policy or any other type
      // the field falls through to the other sources.
      if (special == FieldSourceSpecial_policy_hash) {
        if (policy == null)
          return false;
        if (field.fType != eTypeUCharVector) {
          log_bad_field_type(field, eTypeUCharVector);
          return false;
        }
        store_object(field, policy.get_policy_hash());
        return true;
      }

      // Any other source needs the path to resolve to an object; a missing map entry leaves the
      // field untouched.
      Object obj = path.getObject();
      if (obj == null)
        return false;

      // With an attribute configured, the resolved object must be a CTAField carrying that
      // attribute, and the attribute value replaces it.
      if (attribute != null) {
        if (! (obj instanceof CTAField))
          return false;
        CTAField cta_field = (CTAField) obj;
        obj = cta_field.getAttribute(attribute);
        if (obj == null)
          return false;
      }

      // For the anonymization source the stored value is the AnonField's action code, not its
      // value; a non-AnonField object makes the source decline.
      if (special == FieldSourceSpecial_anonymization) {
        if (! (obj instanceof AnonField))
          return false;
        AnonField af = (AnonField) obj;
        obj = new Integer(af.getAction());
      }

      store_object(field, obj);
      return true;
    }
  }

  public FieldSource[] field_sources = null;


  //---------------------------------------------------------------------------

  public static final String field_specifiers_XMLTag = "Field_Specifiers";
  public static final String field_specifiers_text
    = "A list of the special-case field specifiers where the structure of the CTA message does not directly translate into the EMERALD message structure.  Optional.";

  /**
   * Maps a CTA map name onto an EMERALD field path. It works in two directions: process/do_process
   * build fields from map entries in set_from_submap, and process_field fills an existing template
   * field in no_field_specifiers. Field-array specifiers may nest child specifiers.
   */
  public class FieldSpecifier {
    public String map_name;
    public String attribute_name;
    public String[] path;
    protected int prepath_len;
    public byte field_type;
    public boolean terminate;
    public boolean list_container;
    public FieldSpecifier[] children;

    /**
     * The path defaults to the single element map_name. list_container forces type
     * eTypeFieldArray, and any other explicit type is rejected. Child elements are allowed only
     * for a non-list-container field array, and terminate cannot be combined with list_container.
     */
    public FieldSpecifier(Node node) throws Exception {
      attribute_name = XMLSupport.GetAttribute(node, "attribute");
      children = null;
      field_type = eTypeAny;
      list_container = XMLSupport.GetBoolAttribute(node, "list_container", false);
      map_name = XMLSupport.GetAttribute(node, "name", node.getNodeName());
      String temp = XMLSupport.GetAttribute(node, "path");
      if (temp != null) {
        String sep = XMLSupport.GetAttribute(node, "separator", "\\s+");
        path = temp.split(sep);
      } else {
        path = new String[1];
        path[0] = map_name;
      }
      // Index of the leaf name in path; every earlier element becomes an enclosing field array. A
      // path "a b c" gives 2, so "a" and "b" wrap the leaf "c".
      prepath_len = path.length - 1;
      terminate = XMLSupport.GetBoolAttribute(node, "terminate", false);
      temp = XMLSupport.GetAttribute(node, "type");
      if (temp != null)
        field_type = EmeraldMessageField.TypeFromString(temp);

      if (list_container) {
        if (field_type == eTypeAny)
          field_type = eTypeFieldArray;
        else if (field_type != eTypeFieldArray)
          throw new UnsupportedOperationException(list_container_not_field_array_text + map_name);
      }

      NodeList kids = node.getChildNodes();

      int num_kids = 0;
      if (kids != null)
        num_kids = kids.getLength();
      children = null;

      // Each child node becomes a nested specifier, tried in order by do_process on every value.
      if ( (field_type == eTypeFieldArray) && (num_kids > 0) ) {
        if (list_container)
          throw new UnsupportedOperationException(children_not_allowed2_text + map_name);

        children = new FieldSpecifier[num_kids];
        for (int i = 0; i < num_kids; ++i) {
          children[i] = new FieldSpecifier(kids.item(i));
        }
      } else if (num_kids > 0) {
        throw new UnsupportedOperationException(children_not_allowed_text + map_name);
      }

      // An empty path (for example a path attribute that splits to nothing) gives -1 here and is
      // rejected, because path[prepath_len] is read as the leaf name elsewhere.
      if (prepath_len < 0)
        throw new UnsupportedOperationException(path_must_have_one_text + map_name);

      if (list_container && terminate)
        throw new UnsupportedOperationException(incompatible_attributes_text + map_name);
    }

    /**
     * Renders the specifier in its XML attribute form, with the path joined by single spaces
     * whatever separator was configured.
     */
    public String toString() {
      String ret_val = "<"+map_name;
      if (field_type != eTypeAny)
        ret_val = ret_val+" type='"+EmeraldMessageField.TypeString(field_type)+"'";
      ret_val = ret_val+" path='";

      for (int i = 0; i < prepath_len; ++i)
        ret_val = ret_val+path[i]+" ";
      ret_val = ret_val+path[prepath_len]+"'";

      if (attribute_name != null)
        ret_val = ret_val+" attribute='"+attribute_name+"'";

      if (list_container)
        ret_val = ret_val+" list_container='true'";

      if (terminate)
        ret_val = ret_val+" terminate='true'";

      return ret_val+" />";
    } 

    /**
     * Wraps do_process so that any exception is logged and counted as "not handled";
     * set_from_submap then builds a default field for the entry.
     */
    synchronized public boolean process(String name, Object value, Vector emf_vec) {
      try {
        return do_process(name, value, emf_vec);
      } catch (Exception e) {
        logError(e);
        return false;
      }
    }

    /**
     * Handles one map entry whose name equals map_name. It appends the prefix field arrays and one
     * leaf field per value to emf_vec. A true result tells set_from_submap to skip its default
     * field for the entry.
     */
    synchronized public boolean do_process(String name, Object value, Vector emf_vec)  throws Exception {
      if ( (value == null) || (! name.equals(map_name)) )
        return false;

      if (attribute_name != null) {
        if (! (value instanceof CTAField))
          return false;
        CTAField cta_field = (CTAField) value;
        value = cta_field.getAttribute(attribute_name);
        if (value == null)
          return false;
      }

      // Each prefix element adds a present field array to the current vector and descends into its
      // new vector. For path "a b c" this builds a{b{c}} and leaves add_vector inside b.
      Vector add_vector = emf_vec;
      for (int i = 0; i < prepath_len; ++i) {
        EmeraldMessageField emf = new EmeraldMessageField(path[i], eTypeFieldArray);
        add_vector.add(emf);
        add_vector = new Vector();
        emf.value = add_vector;
        emf.isPresent = true;
      }

      // The result starts as the terminate flag and becomes true if any child specifier handles a
      // value.
      boolean retVal = terminate;

      List values = null;

      // A List value yields one leaf field per element with the same name; a single value is
      // wrapped so the loop below handles both cases alike.
      if (value instanceof List) {
        values = (List) value;
      } else {
        values = new Vector();
        values.add(value);
      }

      int num = values.size();
      for (int i = 0; i < num; ++i) {
        Object val_set = values.get(i);
        EmeraldMessageField emf = new EmeraldMessageField(path[prepath_len], field_type);
        add_vector.add(emf);

        // Children are offered each value in order and only the first child that reports true is
        // used for that value; without children the value is stored directly in the leaf.
        if (children != null) {
          Vector subv = emf.getFieldVector();
          for (int ii = 0; ii < children.length; ++ii) {
            if (children[ii].process(name, val_set, subv)) {
              retVal = true;
              break;
            }
          }
        } else {
          store_object(emf, val_set);
        }
      }
      return retVal;
    }

    /**
     * Type eTypeAny on either side matches any type, so untyped specifiers or fields always match.
     */
    public boolean type_match(EmeraldMessageField field) {
      return ( (field_type == field.fType) || (field_type == eTypeAny) || (field.fType == eTypeAny) );
    }

    /**
     * Matches the field name against the leaf, then walks up the MapPath chain matching each path
     * element from last to first. For path "a b c" the item's key must be "c", its parent's "b"
     * and its grandparent's "a"; ancestors above the path are not checked.
     */
    public boolean path_match(EmeraldMessageField field, MapPath item_path) {
      boolean ret_val = field.name.equals(path[prepath_len]);
      if (ret_val) {
        MapPath test_path = item_path;
        for (int i = prepath_len; i >= 0; -- i) {
          if (test_path == null)
            return false;
          if (! path[i].equals(test_path.key_name))
            return false;
          test_path = test_path.parent;
        }
      }
      return ret_val;
    }

    /**
     * Fills a template field from the map when type and path match, returning true so the generic
     * fill is skipped. If the path resolves to nothing, the value is looked up by map_name in the
     * parent map.
     */
    synchronized public boolean process_field(EmeraldMessageField field, MapPath item_path) {
      boolean ret_val = false;
      if ( type_match(field) && path_match(field, item_path) ) {
        Object value = item_path.getObject();
        if (value == null) {
          Map map = item_path.parent.getMap();
          if (map != null)
            value = map.get(map_name);
        }

        // A list container only handles an optional single field array ({0,1} counts): a missing
        // value marks it absent, otherwise its template sub-fields are filled against a path whose
        // item is the value.
        if (list_container) {
          int loCount = field.low_count();
          int hiCount = field.high_count();
          if ( (field.fType == eTypeFieldArray) && (loCount == 0) && (hiCount == 1) ) {
            ret_val = true;
            if (value == null) {
              field.isPresent = false;
              field.value = null;
            } else {
              fill_field_array(field, item_path.dup(value));
            }
          }
          return ret_val;
        } else {
          // A Map value is indexed once more by map_name, and a CTAField is replaced by its
          // configured attribute; an attribute that is missing leaves value null, so nothing is
          // stored.
          if ( (value != null) && (value instanceof Map) )
            value = ((Map) value).get(map_name);
          if ( (value != null) && (value instanceof CTAField) && (attribute_name != null) ) {
            CTAField cta_field = (CTAField) value;
            value = cta_field.getAttribute(attribute_name);
          }

          if (value != null) {
            try {
              store_object(field, value);
              ret_val = true;
            } catch (Throwable t) {
              logError("process_field: "+EmeraldMessageModule.FieldString(field, 0));
              logError(t);
            }
          }
        }
      }
      return ret_val;
    }
  }

  public FieldSpecifier[] field_specifiers = null;


  //---------------------------------------------------------------------------

  public static final String header_timestamp_field_name_XMLTag = "Time_Field";
  public static final String header_timestamp_field_name_text
    = "A field name used to set the timestamp in the message header.  If the field can not be found, the timestamp is set to zero.  The default is \""+EmeraldMessageModule.header_timestamp_field_name_default+"\".  Optional.";
  public static final String header_timestamp_field_name_default = "alert_gen_time";
  /**
   * Header timestamp used whenever the Time_Field field is missing, absent or not a timestamp.
   */
  public static final EmeraldTimeStamp ZeroTime = new EmeraldTimeStamp(0L,0L);

  public String header_timestamp_field_name = header_timestamp_field_name_default;


  //---------------------------------------------------------------------------

  public static final String message_id_XMLTag = "Message_ID";
  public static final String message_id_text
    = "The message ID for the template to be used.  Required.";

  public String message_id = null;


  //---------------------------------------------------------------------------

  public static final String message_service_name_XMLTag = "Message_Service";
  public static final String message_service_name_text
    = "The MPS service name that is an instance of the EmeraldMessageService class.  The message service must contain a definition for the specified message ID (and optional number of fields).";

  /**
   * When set, both the template and each new message come from this service instead of the
   * registry.
   */
  protected EmeraldMessageService message_service = null;
  public String message_service_name = null;


  //---------------------------------------------------------------------------

  public static final String num_fields_XMLTag = "Num_Fields";
  public static final String num_fields_text
    = "The number of fields for the template to be used.  Optional.  If not specified or is negative, the template with the largest number of fields is chosen.  If specified and a template with the indicated number of fields is not found, the closest match (preferentially greater than the spedified value) is used.";

  /**
   * A negative value asks findTemplate for the candidate with the most fields.
   */
  public int num_fields = -1;


  //---------------------------------------------------------------------------

  public class OutputPolicy {
    public String policy_name;
    public AnonPolicy policy;
    public short[] policy_hash;

    /**
     * policy_hash_seed is the configured seed, and policy_hash_seed_cur is the seed in effect for
     * the current message, recomputed by set_policy_hash_seed(message, map).
     */
    public int policy_hash_seed;
    public int policy_hash_seed_cur;
    /** The seed policy_hash was computed with. */
    protected int policy_hash_seed_used;
    public String policy_hash_seed_field;
    public String policy_hash_seed_name;

    /**
     * The policy name comes from the "name" attribute, else from the element text. The AnonPolicy
     * is looked up as an MPS service module at construction, so that service must already be
     * available.
     */
    public OutputPolicy(Node node) throws Exception {
      policy_name = XMLSupport.GetAttribute(node, "name");
      if (policy_name == null)
        policy_name = XMLSupport.GetStringNodeValue(node);

      policy_hash = null;
      policy_hash_seed = XMLSupport.GetIntAttribute(node, "seed", 0);
      policy_hash_seed_cur = policy_hash_seed;
      policy_hash_seed_field = XMLSupport.GetAttribute(node, "seed_field");
      policy_hash_seed_name = XMLSupport.GetAttribute(node, "seed_name");

      policy = (AnonPolicy) MPSServiceProxy.GetServiceModule(policy_name);
    }

    /**
     * Returns the configured seed, not the per-message seed in policy_hash_seed_cur.
     */
    synchronized public int get_policy_hash_seed() {
      return policy_hash_seed;
    }

    /**
     * Sets both the configured and current seed; the cached hash is recomputed lazily on the next
     * get_policy_hash.
     */
    synchronized public void set_policy_hash_seed(int seed) {
      policy_hash_seed = seed;
      policy_hash_seed_cur = policy_hash_seed;
    }

    /**
     * Called once per message before filling. It resets to the configured seed, then takes
     * seed_name from the map; if both that entry and seed_field exist, the present message field's
     * value is used instead. The chosen value is hashed into the current seed.
     */
    synchronized public void set_policy_hash_seed(EmeraldMessage message, Map map) {
      policy_hash_seed_cur = policy_hash_seed;

      Object value = null;
      if ( (map != null) && (policy_hash_seed_name != null) )
        value = map.get(policy_hash_seed_name);
      Object log_value = value;

      // The message field only replaces a map value that was already found; with no seed_name
      // entry in the map the configured seed stays in force.
      if ( (value != null) && (message != null) && (policy_hash_seed_field != null) ) {
        EmeraldMessageField emf = message.findSubField(policy_hash_seed_field);
        if ( (emf != null) && emf.isPresent ) {
          value = emf.value;
          log_value = emf;
        }
      }

      // An EmeraldIPAddr is hashed through its InetAddress form.
      if ( (value != null) && (value instanceof EmeraldIPAddr) )
        value = ((EmeraldIPAddr) value).getInetAddress();

      // Logs only when the derived seed differs from the current one; since the current seed was
      // just reset to the configured seed, this compares against the configured seed, not the
      // previous message's seed.
      if (value != null) {
        int new_seed = IntHash.HashCode(0, value);
        if (new_seed != policy_hash_seed_cur) {
          logInformative("New policy hash seed: ", log_value);
          policy_hash_seed_cur = new_seed;
        }
      }
    }

    /**
     * Uses the per-message seed, so the hash can change from one message to the next when
     * seed_name or seed_field is set.
     */
    synchronized public short[] get_policy_hash() {
      return get_policy_hash(policy_hash_seed_cur);
    }

    /**
     * Caches one hash and recomputes it only when the seed changes. With no policy it returns
     * whatever was cached, possibly null.
     */
    synchronized public short[] get_policy_hash(int seed) {
      if ( ((policy_hash == null) || (seed != policy_hash_seed_used)) && (policy != null) ) {
        policy_hash_seed_used = seed;
        int code = policy.hashCode(seed);
        policy_hash = new short[4];
        // Splits the 32-bit policy hash code into four bytes, most significant first; code
        // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, each held in a short.
        policy_hash[0] = (short) ( (code >> 24) & 0xff );
        policy_hash[1] = (short) ( (code >> 16) & 0xff );
        policy_hash[2] = (short) ( (code >> 8) & 0xff );
        policy_hash[3] = (short) ( code & 0xff );
      }
      return policy_hash;
    }
  }

  public static final String policy_XMLTag = "Policy";
  public static final String policy_text
    = "The name of annonymization policy to be used.  The name may be specified by either the content between XML tags or by use of the \"name\" attribute (if both are specified, the attribute is used).  In addition, the \"seed_field\" attribute specifies a field name from the message (the field must be pre-populated by the message template factory) to be used to generate the seed value for the policy hash function.  Likewise, the \"seed_name\" attribute specifies a name from the top-level map passed to the process clause for conversion of an object to use for the seed. Finally, the \"seed\" attribute may specify an integer seed value for the policy hash function and serves as a default if the other two seed value entities do not exist.";

  /**
   * When null, AnonField values are not anonymized in store_object and the policy_hash source
   * never stores.
   */
  public OutputPolicy policy = null;


  //---------------------------------------------------------------------------

  public static final String template_class_XMLTag = "Template_Class";
  public static final String template_class_text
    = "The class containing a static register_templates() method used to populate a global registry with the required template.  Obsoleted.";

  /**
   * Filled with the global registry when templates are looked up there; its being non-null makes
   * isGood require a template.
   */
  protected EmeraldTemplateRegistry registry = null;
  /**
   * The message copied by get_message when no message service is used.
   */
  protected EmeraldMessage template = null;

  /**
   * Its static register_templates method, if any, is invoked with the registry before the template
   * lookup.
   */
  public Class template_class = null;


  //---------------------------------------------------------------------------

  protected EmeraldMessageModule() {
    super();
  }

  /**
   * Configures the module from the XML node and then resolves the template, logging a diagnostic
   * if the result is not usable.
   */
  public EmeraldMessageModule(Node init_node) {
    this();
    processInitNode(init_node);
  }

  /**
   * Template resolution runs only when the base configuration is good. The diagnostic lists
   * message_id and the service name, and notes whether the service was found.
   */
  synchronized public void processInitNode(Node init_node) {
    super.processInitNode(init_node);
    if (isGood())
      init_template();
    if (! isGood()) {
      String diagnostic = "processInitNode: not good";
      if (message_id != null)
        diagnostic = diagnostic+" message_id=\""+message_id+"\"";
      if (message_service_name != null) {
        diagnostic +=" message_service_name=\""+message_service_name+"\"";
        if (message_service != null)
          diagnostic = diagnostic+" (found)";
      }
      logError(diagnostic);
    }
  }

  /**
   * Requires a Message_ID. Once a registry or message service has been attached, a template must
   * also have been found, so a failed lookup marks the module bad.
   */
  synchronized public boolean isGood() {
    boolean ret_val = super.isGood() && (message_id != null);
    if ( ret_val && ( (registry != null) || (message_service != null) ) ) {
      ret_val = (template != null);
    }
    return ret_val;
  }

  /**
   * An incoming EMERALD message is logged and returned unchanged; only maps are converted.
   */
  synchronized public Object process(EmeraldMessage message) {

    logInformative(pass_thru_text + message);
    return message;
  }

  /**
   * Converts one CTA map into a new message. It returns null when no message can be obtained; a
   * failure on one field is logged and the other fields are still filled.
   */
  synchronized public Object process(Map map) {
    EmeraldMessage message = get_message();
    if (message == null) {
      logError(no_message_text+" ID="+message_id+" #fields="+num_fields+for_text+this);
      return null;
    }

    // The seed must be set before filling, because store_object and the policy_hash source both
    // read the current seed.
    if (policy != null)
      policy.set_policy_hash_seed(message, map);

    // Incremented before filling so the count source sees the new value.
    ++count;
    int len = 0;
    if (message.fields != null)
      len = message.fields.length;

    // The root node holds the map. The single child node is re-keyed for each top-level field, and
    // reset clears its cached item so each field resolves afresh against the root.
    MapPath root = new MapPath(map);
    MapPath path = new MapPath(root, "");

    for (int i = 0; i < len; i++) {
      try {
        path.reset(message.fields[i].name);
        fill_field(message.fields[i], path);
      } catch (Throwable t) {
        logError(fill_failed_text+message.fields[i].name+for_text+this);
        logError(t);
      }
    }
    // The header timestamp is reset first, then taken from the configured field only if it is
    // present and of timestamp type; otherwise it stays zero and a wrong type is logged.
    message.timestamp = ZeroTime;
    EmeraldMessageField emf = message.findSubField(header_timestamp_field_name);
    if ((emf != null) && emf.isPresent) {
      if (emf.fType == eTypeTimeStamp)
        message.timestamp = (EmeraldTimeStamp) emf.value;
      else
        log_bad_field_type(emf, eTypeTimeStamp);
    }
    return message;
  }

  /**
   * Appends " for " and this module's description to every text error logged through it.
   */
  public void logError(String text) {
    super.logError(text+for_text+this);
  }

  /**
   * Logs a warning naming the field, the type found and the type expected.
   */
  public void log_bad_field_type(EmeraldMessageField field,byte expected) {
    logWarning(bad_field_type_text+field.name+saw_text+EmeraldMessageField.TypeString(field.fType)+expected_text+EmeraldMessageField.TypeString(expected)+for_text+this);
  }

  /**
   * Finds a message source, checking the named service first and then the first
   * EmeraldMessageService among the required modules. It resolves msg_id from that service's
   * template or by parsing message_id, then falls back to the registry and template class.
   */
  synchronized protected void init_template() {
    if (message_service_name != null) {
      Object service = MPSServiceProxy.GetServiceModule(message_service_name);
      if (service instanceof EmeraldMessageService)
        message_service = (EmeraldMessageService) service;
      else
        logError("Message_Service not an instance of EmeraldMessageService class: "+service);
    }
    // The fallback service also becomes message_service_name, so later diagnostics name it.
    if ( (message_service == null) && (MPSModule_requires != null) ) {
      for (int i = 0; i < MPSModule_requires.length; ++i) {
        Object service = MPSServiceProxy.GetServiceModule(MPSModule_requires[i]);
        if (service instanceof EmeraldMessageService) {
          message_service = (EmeraldMessageService) service;
          message_service_name = MPSModule_requires[i];
          break;
        }
      }
    }
    // A template from the service supplies the numeric message ID.
    if (message_service != null) {
      template = message_service.getTemplate(message_id, num_fields);
      if (template != null) {
        msg_id = template.messageID;
      } else {
        logWarning("Message ID \""+message_id+"\" not found in service: "+message_service_name);
      }
    }
    // Without a valid ID from a template, message_id is parsed as a number; a parse failure is
    // logged at trivial level, and only a still-invalid ID is reported as an error.
    if (! EmeraldMessage.ValidMessageID(msg_id)) {
      try {
        msg_id = ParseLong(message_id);
      } catch (Throwable t) {
        logTrivial(t);
      }
      if (!EmeraldMessage.ValidMessageID(msg_id)) {
        logError("Unable to translate Message ID into a value: "+message_id);
      }
    }
    // The registry path is used only when no service template was found and the ID is valid.
    if ( (template == null) && (EmeraldMessage.ValidMessageID(msg_id)) ) {
      if (registry == null)
        registry = EmeraldTemplateRegistry.GlobalRegistry;
      // register_templates is found by reflection and invoked with a null target (a static
      // method), passing the registry as its single argument.
      if (template_class != null) {
        Method reg_templates = GetClassMethod(template_class, "register_templates",
                                              EmeraldTemplateRegistry.class);
        if (reg_templates == null) {
          logError(invalid_template_class_text+template_class.getName()+for_text+this);
        } else {
          try {
            Object[] arg_list = { registry };
            reg_templates.invoke(null, arg_list);
          } catch (Throwable t) {
            logError(error_in_template_class_text+template_class.getName()+for_text+this);
            logError(t);
          }
        }
      }

      findTemplate();
    }
  }

  /**
   * Chooses a template from the registry for msg_id, at most once, since later calls do nothing
   * while a template is set. An exact field count match is tried first, then the best candidate
   * among all templates for the ID.
   */
  synchronized protected void findTemplate() {
    if (registry == null)
      registry = EmeraldTemplateRegistry.GlobalRegistry;
    if ( (template == null) && (registry != null) && (EmeraldMessage.ValidMessageID(msg_id)) ) {
      try {
        // A non-negative num_fields first requests an exact match; when that fails an error is
        // logged and the candidate scan below still runs.
        if (num_fields >= 0) {
          template = registry.findTemplate(msg_id, num_fields);
          if (template == null)
            logError("Unable to locate template for message ID: "+message_id+" num_fields: "+num_fields);
        }
        // Scan rule: with num_fields >= 0, keep the smallest candidate with at least that many
        // fields, moving up until one is reached. Candidates with 3, 7, 6 fields and num_fields 5
        // give 3, then 7, then 6. With num_fields < 0, keep the largest.
        if (template == null) {
          Vector msg_list = registry.findAllTemplates(msg_id);
          if ( (msg_list != null) && (msg_list.size() > 0) ) {
            Iterator iter = msg_list.iterator();
            while (iter.hasNext()) {
              EmeraldMessage candidate = (EmeraldMessage) iter.next();
              if (template == null)
                template = candidate;
              else if ( (num_fields >= 0) && (template.numFields() >= num_fields) ) {
                if ( (candidate.numFields() >= num_fields) &&
                     (template.numFields() > candidate.numFields()) )
                  template = candidate;
              } else if (template.numFields() < candidate.numFields()) {
                template = candidate;
              }
            }
            if (num_fields < 0)
              logInformative("Selected template for ID "+message_id+" with "+template.numFields()+" fields out of "+msg_list.size()+" candidates.");
            else
              logWarning("Selected template for ID "+message_id+" with "+template.numFields()+" fields out of "+msg_list.size()+" candidates.");
          }
        }
      } catch (Throwable t) {
        logError(t);
        template = null;
      }
    }
    if (template == null)
      logError("Unable to locate any template for message ID: "+message_id);
  }

  /**
   * A service builds each new message itself. Otherwise the template is resolved (if still
   * missing) and the message is the result of template.deepCopy(). Returns null if neither yields
   * a message.
   */
  protected EmeraldMessage get_message() {
    EmeraldMessage message = null;
    if (message_service != null) {
      message = message_service.getMessage(message_id, num_fields);
    } else {
      findTemplate();
      if (template != null) {
        try {
          message = template.deepCopy();
        } catch (Throwable t) {
          logError(t);
          message = null;
        }
      }
    }
    return message;
  }


  /**
   * Fills one template field from the path. A field array with no template sub-fields is built
   * from the resolved map or CTAField(s). One with sub-fields is filled element by element. Any
   * other field goes to the specifiers, then the field sources, then the resolved object.
   */
  synchronized protected void fill_field(EmeraldMessageField field, MapPath path) {
    if (field.fType == eTypeFieldArray) {
      // A null value means the template leaves the array's contents open, so the structure comes
      // from the map data itself.
      if (field.value == null) {
        Object item = path.getObject();

        if (item == null) {
          field.value = null;
          field.isPresent = false;
          return;
        }

        // A Map becomes one sub-field per entry. A CTAField array or single CTAField becomes
        // sub-fields named by their keys; an empty CTAField array leaves the field unchanged. Any
        // other type is only logged.
        if (item instanceof Map) {
          set_from_submap(field, (Map) item);
        } else if (item instanceof CTAField[]) {
          CTAField[] cta_array = (CTAField[]) item;
          if (cta_array.length > 0) {
            EmeraldMessageField sub_vec[] = new EmeraldMessageField[cta_array.length];
            for (int i = 0; i < cta_array.length; ++ i) {
              sub_vec[i] = new EmeraldMessageField(cta_array[i].key, eTypeAny);
              store_object(sub_vec[i], cta_array[i]);
            }
            field.isPresent = true;
            field.value = sub_vec;
          }
        } else if (item instanceof CTAField) {
          CTAField anon = (CTAField) item;
          EmeraldMessageField sub_vec[] = new EmeraldMessageField[1];
          sub_vec[0] = new EmeraldMessageField(anon.key, eTypeAny);
          store_object(sub_vec[0], anon);
          field.isPresent = true;
          field.value = sub_vec;
        } else {
          logError(empty_field_array_text+field.name+path+" item="+ItemString(item));
        }
      } else {
        fill_field_array(field, path);
      }
    } else {
      // Field sources and the direct lookup run only when no specifier handled the field; the
      // first source that reports true ends the search.
      if (no_field_specifiers(field, path)) {
        if (field_sources != null) {
          for (int i = 0; i < field_sources.length; i++) {
            if (field_sources[i].handle_field(field, path))
              return;
          }
        }
  
        Object obj = path.getObject();

        if (obj != null)
          store_object(field, obj);
      }
    }
  }

  /**
   * Rebuilds a field array's value from its template elements, which may be an array or a List.
   * Elements may expand to zero or many entries each. The field is marked absent and nulled when
   * nothing survives.
   */
  synchronized protected void fill_field_array(EmeraldMessageField field, MapPath path) {

    Vector new_list = new Vector();

    if (field.value instanceof EmeraldMessageField[]) {
      EmeraldMessageField[] emf_vec = (EmeraldMessageField[]) field.value;
      for (int i = 0; i < emf_vec.length; ++i)
        fill_field_array_element(new_list, emf_vec[i], path);
    } else if (field.value instanceof List) {
      Iterator emf_iter = ((List) field.value).iterator();
      while (emf_iter.hasNext())
        fill_field_array_element(new_list, (EmeraldMessageField) emf_iter.next(), path);
    } else {
      logError(bad_field_array_text+field.name+": "+field.value+for_text+this);
    }

    // Elements reporting isOptional() are dropped and the rest numbered 0, 1, 2... by
    // set_opt_index in list order.
    Iterator iter = new_list.iterator();
    int index = 0;
    EmeraldMessageField emf;
    while (iter.hasNext()) {
      emf = (EmeraldMessageField) iter.next();
      if (emf.isOptional()) {
        iter.remove();
      } else
        emf.set_opt_index(index++);
    }
    // An empty result leaves the field absent with a null value rather than an empty list.
    field.isPresent = new_list.size() > 0;
    if (field.isPresent)
      field.value = new_list;
    else
      field.value = null;
  }

  /**
   * Expands one template element under the given parent path into zero or more entries appended to
   * list. It handles unions, single required fields, specifier-handled fields and repeated fields.
   */
  synchronized protected void fill_field_array_element(Vector list, EmeraldMessageField field, MapPath parent) {

    MapPath path = new MapPath(parent, field.name);

    // For a union, at most one alternative is added: the one whose name and type (directly or by
    // conversion) match the union definition. A missing parent item or no match adds nothing.
    if (field.isUnion()) {
      boolean field_name_is_union = field.name.equals("Union");
      EmeraldMessageField emf = null;

      Object parent_item = parent.getObject();
      if (parent_item == null) {
        logError("Missing parent item: "+FieldString(field, 0)+parent);
        return;
      } else if (parent_item instanceof Map) {
        // A union named "Union" tries each alternative's name as a key under the path and keeps
        // the first whose stored value matches that alternative; any exception ends the search
        // with no entry.
        if (field_name_is_union) {
          try {
            int n = field.getFieldVectorLen();
            for (int i = 0; i < n; ++i) {
              EmeraldMessageField union_entry = field.getMessageFieldElement(i);
              Object item = path.getObject(union_entry.name);
              if (item != null) {
                emf = new EmeraldMessageField(union_entry.name, eTypeAny);
                store_object(emf, item);
                if (field_matches_union_element(emf, field))
                  break;
                else
                  emf = null;
              }
            }
          } catch (Throwable t) {
            logInformative(t);
            emf = null;
          }
        } else {
          Object item = path.getObject();

          if (item == null) {
            logWarning("Failed to find union entry: "+FieldString(field, 0)+path);
          } else {
            emf = new EmeraldMessageField(field.name, eTypeAny);
            store_object(emf, item);
            if (! field_matches_union_element(emf, field))
              emf = null;
          }
        }
      }
      else if (parent_item instanceof CTAField) {
        // Under a CTAField parent, a "Union" element takes the CTAField's key as its name, and the
        // CTAField value is stored unless a specifier handled the new field.
        if (field_name_is_union)
          emf = new EmeraldMessageField(((CTAField) parent_item).key, eTypeAny);
        else
          emf = new EmeraldMessageField(field.name, eTypeAny);

        if (no_field_specifiers(emf, path))
          store_object(emf, parent_item);

        if (! field_matches_union_element(emf, field))
          emf = null;
      }

      if (emf != null)
        list.add(emf);
      else
        logInformative("No matching Union entry: "+FieldString(field, 0)+path);
    } else {
      int loCount = field.low_count();
      int hiCount = field.high_count();

      // A field required exactly once ({1,1}) keeps its template object in the list and is filled
      // in place.
      if ( (loCount == 1) && (hiCount == 1) ) {
        list.add(field);
        fill_field(field, path);
        return;
      }

      // A specifier that handled the field leaves it filled; a shallow copy is added only if it
      // ended up present with a value.
      if (! no_field_specifiers(field, path)) {
        if ( (field.isPresent) && (field.value != null) ) {
          EmeraldMessageField emf = field.shallowCopy();
          if (emf != null)
            list.add(emf);
          else
            logWarning("fill_field_array_element: copy special-case failure:"+FieldString(field));
        }
        return;
      }

      // A missing item is logged as a warning only when the element is required (low count above
      // zero).
      Object item = path.getObject();
      if (item == null) {
        String message = "Failed to find entry sub-map: "+FieldString(field, 0)+path;
        if (loCount > 0)
          logWarning(message);
        else
          logInformative(message);
        return;
      }

      // A copy of the path is handed to fill_field_from_object, which overwrites its item for each
      // value, so the original path stays unchanged.
      MapPath temp_path = path.dup();

      if (item instanceof Object[]) {
        Object[] item_array = (Object[]) item;
        if (size_check(item_array.length, loCount, hiCount, field, path)) {
          for (int i = 0; i < item_array.length; ++i)
            fill_field_from_object(list, field, temp_path, item_array[i]);
        }
      } else if (item instanceof List) {
        List item_list = (List) item;
        if (size_check(item_list.size(), loCount, hiCount, field, path)) {
          Iterator iter = item_list.iterator();
          while (iter.hasNext())
            fill_field_from_object(list, field, temp_path, iter.next());
        }
      } else {
        if (size_check(1, loCount, hiCount, field, path))
          fill_field_from_object(list, field, temp_path, item);
      }
    }
  }

  /**
   * Returns true if any union alternative has emf's name and type, or emf's name and a type
   * emf.convert accepts. Exceptions are logged and give false.
   */
  protected boolean field_matches_union_element(EmeraldMessageField emf, EmeraldMessageField union) {
    boolean ret_val = false;
    try {
      int i;
      int n = union.getFieldVectorLen();
      for (i = 0; i < n; ++i) {
        EmeraldMessageField union_entry = union.getMessageFieldElement(i);
        if ( (union_entry.fType == emf.fType) && (union_entry.name.equals(emf.name)) ) {
          ret_val = true;
          break;
        }
      }
      for (i = 0; i < n; ++i) {
        EmeraldMessageField union_entry = union.getMessageFieldElement(i);
        if ( (union_entry.name.equals(emf.name)) && (emf.convert(union_entry.fType)) ) {
          ret_val = true;
          break;
        }
      }
    } catch (Throwable t) {
      logInformative(t);
    }
    return ret_val;
  }

  /**
   * Checks low <= size <= high and warns otherwise; with counts {0,1}, a list of 2 fails and its
   * entries are not added.
   */
  protected boolean size_check(int list_size, int loCount, int hiCount, EmeraldMessageField field, MapPath path) {
    boolean ret_val = ( (loCount <= list_size) && (list_size <= hiCount) );
    if (! ret_val)
      logWarning("List size "+ list_size
                   +" out of range ["+loCount+","+hiCount+"]: "+FieldString(field, 0)+path);
    return ret_val;
  }

  /**
   * Adds one replicated copy of the template element, filled from a single value. Setting
   * path.item makes the copy's own lookups, and its sub-fields' lookups, resolve against that
   * value.
   */
  protected void fill_field_from_object(Vector list, EmeraldMessageField field, MapPath path, Object item) {
    path.item = item;
    EmeraldMessageField copy = null;

    try {
      copy = field.replicantCopy();
      // A Map value for a field array is filled through fill_field, which builds sub-fields from
      // the map or fills template sub-fields. Other values are offered to the specifiers first.
      if ( (item instanceof Map) && (field.fType == eTypeFieldArray) ) {
        fill_field(copy, path);
      } else if (no_field_specifiers(copy, path)) {
        if (field.fType == eTypeFieldArray) {
          if (field.value != null)
            fill_field_array(copy, path);
          else {
            logError("fill_field_from_object gave up: "+FieldString(field, 0)+path+" with "+ItemString(item));
            copy = null;
          }
        } else {
          store_object(copy, item);
        }
      }
    } catch (Throwable t) {
      logError("fill_field_from_object failed: "+FieldString(field, 0)+path+" with "+ItemString(item));
      logError(t);
      copy = null;
    }

    if (copy != null)
      list.add(copy);
  }

  /**
   * Returns true when no FieldSpecifier handled the field, meaning the caller should fill it
   * generically. An exception is logged and also yields true.
   */
  protected boolean no_field_specifiers(EmeraldMessageField field, MapPath path) {
    boolean ret_val = true;
    try {
      if (field_specifiers != null) {
        for (int i = 0; i < field_specifiers.length; i++) {
          if (field_specifiers[i].process_field(field, path)) {
            ret_val = false;
            break;
          }
        }
      }
    } catch (Throwable t) {
      logError("no_field_specifiers failed: "+FieldString(field, 0)+path);
      logError(t);
    }
    return ret_val;
  }

  /**
   * Converts every map entry into a sub-field of field, forcing it to a present field array.
   * Nested maps, aggregation groups and map arrays recurse, and repeated groups become several
   * fields with the same name.
   */
  synchronized protected void set_from_submap(EmeraldMessageField field, Map map) {
    Iterator iter = map.entrySet().iterator();
    Map.Entry entry;
    Vector emf_vec = new Vector();
    field.fType = eTypeFieldArray;
    field.isPresent = true;
    field.value = emf_vec;

    while (iter.hasNext()) {
      entry = (Map.Entry) iter.next();
      String name = entry.getKey().toString();
      Object value = entry.getValue();

      // A specifier returning true has added its own fields for the entry, and the default field
      // is skipped.
      if (field_specifiers != null) {
        boolean terminate = false;
        for (int i = 0; i < field_specifiers.length; ++i) {
          if (field_specifiers[i].process(name, value, emf_vec)) {
            terminate = true;
            break;
          }
        }
        if (terminate)
          continue;
      }

      EmeraldMessageField emf = new EmeraldMessageField(name, eTypeAny);
      emf_vec.add(emf);

      // A null map value still yields a present field of type eTypeEmpty, so the key appears in
      // the message.
      if (value == null) {
        emf.fType = eTypeEmpty;
        emf.isPresent = true;
        continue;
      }

      if (value instanceof Map) {
        emf.fType = eTypeFieldArray;
        set_from_submap(emf, (Map) value);
        continue;
      }

      // The first group element fills the field already added; each further element is added as a
      // new field with the same name. Every element is cast to Map.
      if (value instanceof AggregationGroup) {
        emf.fType = eTypeFieldArray;
        AggregationGroup ag = (AggregationGroup) value;
        int len = ag.size();
        if (len > 0) {
          set_from_submap(emf, (Map) ag.get(0));
          for (int i = 1; i < len; ++i) {
            emf = new EmeraldMessageField(name, eTypeAny);
            set_from_submap(emf, (Map) ag.get(i));
            emf_vec.add(emf);
          }
        }
        continue;
      }

      if (value instanceof Map[]) {
        emf.fType = eTypeFieldArray;
        Map[] map_array = (Map[]) value;
        if (map_array.length > 0) {
          set_from_submap(emf, map_array[0]);
          for (int i = 1; i < map_array.length; ++i) {
            emf = new EmeraldMessageField(name, eTypeAny);
            set_from_submap(emf, map_array[i]);
            emf_vec.add(emf);
          }
        }
        continue;
      }

      if (value instanceof CTAField[]) {
        emf.fType = eTypeFieldArray;
        CTAField[] cta_array = (CTAField[]) value;
        if (cta_array.length > 0) {
          EmeraldMessageField sub_vec[] = new EmeraldMessageField[cta_array.length];
          for (int i = 0; i < cta_array.length; ++ i) {
            sub_vec[i] = new EmeraldMessageField(cta_array[i].key, eTypeAny);
            store_object(sub_vec[i], cta_array[i]);
          }
          emf.isPresent = true;
          emf.value = sub_vec;
        }
        continue;
      }

      store_object(emf, value);
    }
  }

  /**
   * Stores obj into field after unwrapping it. An AnonField is run through the policy and its
   * field maybe renamed, a CTAField yields its value, and value wrappers yield their plain values.
   * Strings are coerced, and single values are wrapped for container types before setValue.
   */
  synchronized protected void store_object(EmeraldMessageField field, Object obj) {
    // A null anonymized value leaves a typed field untouched but turns an untyped field into a
    // present empty field; the rename is applied either way.
    if ( (obj instanceof AnonField) && (policy != null) ) {
      AnonField af = (AnonField) obj;
      obj = af.apply(policy.policy);
      field_rename(field, af.getAction());
      if (obj == null) {
        if (field.fType == eTypeAny) {
          field.fType = eTypeEmpty;
          field.isPresent = true;
          field.value = null;
        }
        return;
      }
    }

    // A CTAField with a null value is treated like a null anonymized value.
    if (obj instanceof CTAField) {
      CTAField ctaf = (CTAField) obj;
      obj = ctaf.value;
      if (obj == null) {
        if (field.fType == eTypeAny) {
          field.fType = eTypeEmpty;
          field.isPresent = true;
          field.value = null;
        }
        return;
      }
    }

    // BinaryValue also fixes an untyped field to an unsigned char vector; the other wrappers leave
    // the type to setValue.
    if (obj instanceof IntValue) {
      IntValue iv = (IntValue) obj;
      obj = new Integer(iv.value);
    } else if (obj instanceof BinaryValue) {
      BinaryValue bv = (BinaryValue) obj;
      if (field.fType == eTypeAny)
        field.fType = eTypeUCharVector;
      obj = bv.value;
    } else if (obj instanceof DateTimeValue) {
      DateTimeValue dtv = (DateTimeValue) obj;
      obj = new EmeraldTimeStamp(dtv.value);
    } else if (obj instanceof IPAddrValue) {
      IPAddrValue ipv = (IPAddrValue) obj;
      obj = ipv.value;
    } else if (obj instanceof StringValue) {
      StringValue strv = (StringValue) obj;
      obj = strv.value;
    }

    // For string fields, only String, byte[] and EmeraldCharArray pass through as they are;
    // anything else is stored as its toString().
    if (field.fType == eTypeString) {
      if ( (! (obj instanceof String)) && (! (obj instanceof byte[])) && (! (obj instanceof EmeraldCharArray)) )
        obj = obj.toString();
    } else if ( (field.fType >= eTypeFieldArray) && (! (obj instanceof List)) && (! obj.getClass().isArray()) ) {
      // A single non-list, non-array value for a field type code at or above eTypeFieldArray is
      // wrapped into a one-element Vector.
      Vector v = new Vector();
      v.add(obj);
      obj = v;
    }

    // A setValue failure is logged with the value's class and text and leaves the field as it was.
    try {
      field.setValue(obj);
    } catch (Throwable t) {
      logError(set_field_failed_text+field.name+from_text+obj.getClass().getName()+"("+obj+")");
      logError(t);
    }
  }

  /**
   * Renames a listed field to the name mapped for the action code; out-of-range codes and "[keep]"
   * entries leave the name unchanged. Only the first matching list entry is considered.
   */
  synchronized protected void field_rename(EmeraldMessageField field, int action) {
    if ( (anon_name_subs == null) || (anon_action_name_map == null) )
      return;
    for (int i = 0; i < anon_name_subs.length; ++i) {
      if (field.name.equals(anon_name_subs[i])) {
        if ((action >= 0) && (action < anon_action_name_map.length)) {
          String new_name = anon_action_name_map[action];
          if (! new_name.equals(anon_action_name_map_nosubs))
            field.name = new_name;
        }
        break;
      }
    }
  }


  //---------------------------------------------------------------------------

  static protected String ItemString(Object item) {
    // Short log form of an item: maps show their keys, CTAFields their identity hash, key and
    // value, and anything else uses LoggerDisplay.
    String ret_val = null;
    if (item == null)
      ret_val = "<null>";
    else if (item instanceof Map)
      ret_val = MapString((Map) item);
    else if (item instanceof CTAField) {
      CTAField cta_field = (CTAField) item;
      ret_val = "CTAField@"+Integer.toHexString(item.hashCode())+
                "(key="+cta_field.key;
      if (cta_field.value != null)
        ret_val +=",value="+cta_field.value;
      ret_val +=")";
    } else
      ret_val = LoggerDisplay.ToString(item);
    return ret_val;
  }

  /**
   * Renders the whole field tree with no depth limit.
   */
  static protected String FieldString(EmeraldMessageField field) {
    return FieldString(field, Integer.MAX_VALUE, 0, null);
  }

  static protected String FieldString(EmeraldMessageField field, int limit) {
    return FieldString(field, limit, 0, null);
  }

  /**
   * Prints the field with its identity hash, counts and value. Field arrays recurse with two extra
   * spaces of indent per level, and children are printed only while depth < limit, so limit 0
   * prints the top field alone.
   */
  static protected String FieldString(EmeraldMessageField field, int limit, int depth, String prefix) {
    boolean subfields = (depth < limit);
    String ret_val = " Field@"+Integer.toHexString(field.hashCode());
    if (prefix != null)
      ret_val = prefix+ret_val;

    int loCount = field.low_count();
    int hiCount = field.high_count();
    // Counts are shown only when they differ from {1,1}; an unbounded high count prints as "*",
    // for example "{0,*}".
    if ( (loCount != 1) || (hiCount != 1) ) {
      ret_val +="{"+loCount+",";
      if (hiCount == Integer.MAX_VALUE)
        ret_val +="*}";
      else
        ret_val +=hiCount+"}";
    }
    ret_val +="("+field.toString(false);
    if ( (! field.isPresent) && (field.value != null) )
      ret_val +=" not-present with value";
    if (field.fType != eTypeFieldArray)
      ret_val +=" value="+field.getValueString()+")";
    else if (field.value != null) {
      int sub_depth = depth + 1;
      String sub_prefix = (prefix == null) ? "\n  " : (prefix+"  ");
      if (field.value instanceof EmeraldMessageField[]) {
        EmeraldMessageField[] emf_vec = (EmeraldMessageField[]) field.value;
        ret_val +=" array length= "+emf_vec.length+")";
        for (int i = 0; subfields && (i < emf_vec.length); ++i)
          ret_val +=FieldString(emf_vec[i], limit, sub_depth, sub_prefix);
      } else if (field.value instanceof List) {
        List list = (List) field.value;
        ret_val +=" list length= "+list.size()+")";
        Iterator iter = list.iterator();
        while (subfields && iter.hasNext()) {
          ret_val +=FieldString((EmeraldMessageField) iter.next(), limit, sub_depth, sub_prefix);
        }
      } else {
        ret_val +=" unknown list type)";
      }
    } else {
      ret_val +=")";
    }
    return ret_val;
  }

  /**
   * Lists up to 10 keys; a larger map shows only its key count, and an empty one shows nothing
   * after its hash.
   */
  static protected String MapString(Map map) {
    String ret_val = " Map@"+Integer.toHexString(map.hashCode());
    Set set = map.keySet();
    if (set != null) {
      int num = set.size();
      if (num > 10)
        ret_val +=" containing "+num+" keys";
      else if (num > 0) {
        ret_val +=" keys={";
        Iterator iter = set.iterator();
        while (iter.hasNext())
          ret_val +=" \""+iter.next()+"\"";
        ret_val +=" }";
      }
    }
    return ret_val;
  }

  /**
   * One node in a lookup chain from the root map down to a field. Each node has a key, a parent
   * and a cached item that getObject resolves lazily from the parent's item.
   */
  protected class MapPath {

    public MapPath(Map map) {
      this(null, "", map);
    }

    public MapPath(MapPath parent) {
      this(parent, "", null);
    }

    public MapPath(MapPath parent, String key_name) {
      this(parent, key_name, null);
    }

    public MapPath(MapPath parent, String key_name, Object item) {
      this.item = item;
      this.key_name = key_name;
      this.parent = parent;
    }

    /**
     * The copy shares the parent and the cached item.
     */
    public MapPath dup() {
      return new MapPath(parent, key_name, item);
    }

    public MapPath dup(Object value) {
      return new MapPath(parent, key_name, value);
    }

    /**
     * Clears the cached item so the next getObject looks the new key up again.
     */
    public void reset(String key_name) {
      item = null;
      this.key_name = key_name;
    }

    /**
     * Resolves the item if needed and returns it only when it is a Map, so a CTAField parent gives
     * null here.
     */
    public Map getMap() {
      Map map = null;
      if (item == null)
        getObject();
      if (item instanceof Map)
        map = (Map) item;
      return map;
    }

    /**
     * Resolution order: the key in the parent map, then each alias in turn. Without a parent map,
     * the parent's object itself is used, or, when it is a CTAField, its attribute for the key or
     * an alias if present. The root node has no parent and keeps its own item.
     */
    public Object getObject() {
      if ( (item == null) && (parent != null) ) {
        Map parent_map = parent.getMap();
        if (parent_map != null) {
          item = parent_map.get(key_name);
          if (item == null) {
            String[] aliases = get_aliases(key_name);
            for (int i = 0; (item == null) && (i < aliases.length); ++i)
              item = parent_map.get(aliases[i]);
          }
        } else {
          // When the parent object is neither a map nor a CTAField with the key, the child
          // resolves to the parent's object itself.
          item = parent.getObject();
          if ( (item != null) && (item instanceof CTAField) ) {
            CTAField cta_field = (CTAField) item;
            Object value = cta_field.getAttribute(key_name);
            if (value == null) {
              String[] aliases = get_aliases(key_name);
              for (int i = 0; (value == null) && (i < aliases.length); ++i)
                value = cta_field.getAttribute(aliases[i]);
            }
            if (value != null)
              item = value;
          }
        }
      }
      return item;
    }

    /**
     * Re-keys this node and resolves it, discarding any earlier cached item.
     */
    public Object getObject(String key_name) {
      reset(key_name);
      return getObject();
    }

    /**
     * Prints each node from this one up to the root. Only the first item found on the way up is
     * shown, so deeper maps are not dumped twice.
     */
    public String toString() {
      String ret_val = " path@"+Integer.toHexString(hashCode())+"={";
      boolean first_map = true;
      for (MapPath cur = this; cur != null; cur = cur.parent) {
        ret_val +=" ["+cur.key_name;
        if ( (first_map) && (cur.item != null) ) {
          if (cur.item instanceof Map) {
            first_map = false;
            ret_val +=MapString((Map) cur.item);
          } else {
            ret_val +=" "+cur.item.getClass().getName()+"@"+Integer.toHexString(cur.item.hashCode());
          }
        }
        ret_val +="]";
      }
      return ret_val+" }";
    }

    /**
     * A resolved value is cached here, and a null means "not yet resolved or not found".
     */
    public Object item;
    public String key_name;
    public MapPath parent;
  }


  //---------------------------------------------------------------------------

  protected String[] get_aliases(String field_name) {
    // Returns the configured aliases for a field name, or the shared empty array when none exist;
    // callers must not modify the result.
    String[] ret_val = EmptyList;
    // The alias map is built once, the first time any lookup needs it.
    if (alias_map == null) {
      alias_map = new Hashtable();
      if (alias_list != null) {
        for (int i = 0; i < alias_list.length; ++i) {
          if ( (alias_list[i].field_name != null) && (alias_list[i].alias != null) )
            alias_map.put(alias_list[i].field_name, alias_list[i].alias);
        }
      }
    }
    if (alias_map != null) {
      Object aliases = alias_map.get(field_name);
      if ( (aliases != null) && (aliases instanceof String[]) )
        ret_val = (String[]) aliases;
    }
    return ret_val;
  }


  //---------------------------------------------------------------------------

  public AliasEntry AliasEntryFactory(Node node) throws Exception {
    // Factory methods that build the configuration entries from XML nodes as inner-class instances
    // bound to this module.
    return new AliasEntry(node);
  }

  public OutputPolicy OutputPolicyFactory(Node node) throws Exception {
    return new OutputPolicy(node);
  }

  public FieldSource FieldSourceFactory(Node node) throws Exception {
    return new FieldSource(node);
  }

  public FieldSpecifier FieldSpecifierFactory(Node node) throws Exception {
    return new FieldSpecifier(node);
  }


  //---------------------------------------------------------------------------

  protected static final String bad_field_array_text
    = LocalizedText.Get("bad_field_array_text", "FieldArray value not Vector or  EmeraldMessageField[] for field")+" ";
  /**
   * Message prefixes are localized once at class load, each ending with a separator so that
   * details can be appended.
   */
  protected static final String bad_field_type_text
    = LocalizedText.Get("bad_field_type_text", "Field type not valid for operation")+": ";
  protected static final String children_not_allowed_text
    = LocalizedText.Get("children_not_allowed_text", "Children not allowed in FieldSpecifier that does not have type=\"eTypeFieldArray\" attribute")+": ";
  protected static final String children_not_allowed2_text
    = LocalizedText.Get("children_not_allowed2_text", "Children not allowed in FieldSpecifier in combination with a list_container=\"true\" attribute")+": ";
  protected static final String empty_field_array_text
    = LocalizedText.Get("empty_field_array_text", "Empty field array")+": ";
  protected static final String error_in_template_class_text
    = LocalizedText.Get("error_in_template_class_text", "Error invoking the register_templates(EmeraldTemplateRegistry registry) method")+": ";
  protected static final String expected_text=" "+LocalizedText.Get("expected_text","expected")+" ";
  protected static final String fill_failed_text
    = LocalizedText.Get("fill_failed_text", "fill_field failed on")+" ";
  protected static final String for_text=" "+LocalizedText.Get("for_text","for")+" ";
  protected static final String from_text=" "+LocalizedText.Get("from_text","from")+" ";
  protected static final String incompatible_attributes_text
    = LocalizedText.Get("incompatible_attributes_text", "Incompatible attributes specified")+": ";
  protected static final String invalid_template_class_text
    = LocalizedText.Get("invalid_template_class_text", "Class does not contain the register_templates(EmeraldTemplateRegistry registry) method")+": ";
  protected static final String list_container_not_field_array_text
    = LocalizedText.Get("list_container_not_field_array_text","A FieldSpecifier list_container=\"true\" attribute must also specify the type=\"eTypeFieldArray\" attribute")+": ";
  protected static final String no_message_text
    = LocalizedText.Get("no_message_text","Unable to obtain new message")+": ";
  protected static final String no_template_text
    = LocalizedText.Get("no_template_text","Unable to obtain template for message")+": ";
  protected static final String pass_thru_text
    = LocalizedText.Get("pass_thru_text","Pass-through message")+": ";
  protected static final String path_must_have_one_text
    = LocalizedText.Get("path_must_have_one_text", "Path must have at least one element")+": ";
  protected static final String policy_not_found_text
    = LocalizedText.Get("policy_not_found_text", "Anonymization policy not found")+": ";
  protected static final String saw_text=" "+LocalizedText.Get("saw_text","saw")+" ";
  protected static final String set_field_failed_text
    = LocalizedText.Get("set_field_failed_text","Failed attempt to set field")+": ";
  protected static final String unknown_special_text
    = LocalizedText.Get("unknown_special_text","Unknown special attribute")+": ";


  //---------------------------------------------------------------------------

  protected long msg_id = 0L;

  /**
   * Shared zero-length result for get_aliases.
   */
  private static String EmptyList[] = new String[0];
}
