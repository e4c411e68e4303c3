/*
 * Builds an anonymization policy from an XML module element and applies it to typed values. Each
 * child policy element adds rules to a default table or to a table for a named field, keyed by the
 * Value class they apply to. getValue and getAction look up the table for the object's exact class
 * and use the first rule, in document order, whose match test passes. Rules inside
 * _if/_elseif/_else/_endif blocks carry an expression key; processSymbols parses those expressions
 * per module, and evaluateConditionals evaluates them per data group into results that the rules
 * read back through a group id stored on each Value. Keyed actions use three hashers (a SHA-1
 * digest, an HMAC and a prefix-preserving MAC) whose outputs go into caches that are pruned from
 * time to time. The last policy that finishes without errors becomes the static default used by
 * GetValue and GetAction.
 */
package cta.anonymizer;

import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.mps.MPSDefineFieldsSvc;
import com.sri.mps.MPSHMAC;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.IntHash;
import com.sri.util.IntHashInterface;
import com.sri.util.Logger;
import com.sri.util.XMLSupport;
import com.sri.util.expression.ExprConstants;

import cta.anonymizer.values.BinaryValue;
import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.HMACValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.PPHashValue;
import cta.anonymizer.values.SHA1Value;
import cta.anonymizer.values.StringValue;
import cta.anonymizer.values.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * hashCode(int) folds every rule table, default and named, into a running IntHash value in
 * insertion order, so two policies with the same rules are folded in the same sequence.
 */
public class AnonPolicy implements IntHashInterface, ExprConstants {
    public static final String version_string = "$Id: AnonPolicy.java,v 1.51 2007/03/01 21:25:16 builder Exp $"; //$NON-NLS-1$

    // Conditionals

    // IMPLEMENTATION NOTES:
    // Conditional expressions found in the policy (_if / _elseif) are parsed per
    // module against its symbol declarations (processSymbols), and evaluated per
    // data group (evaluateConditionals).  The Values of an evaluated group receive
    // a group id; rules guarded by a conditional use that id to look up the
    // evaluation result when matching.


    static final public int ACTION_UNKNOWN = 0; // unknown action

    // generic actions:
    static final public int ACTION_KEEP = 1;
    /**
     * A remove rule's base getValue yields null instead of the object; every subclass that
     * overrides getValue calls the base first and passes that null through unchanged.
     */
    static final public int ACTION_REMOVE = 2;

    // hashing actions:
    static final public int ACTION_SHA1 = 3;
    /**
     * sha1 and hmac are accepted only on ip-address elements; choosing either sets the flag that
     * later creates the SHA-1 digest or the HMAC key.
     */
    static final public int ACTION_HMAC = 4;

    // items used with IPv4 or IPv6 address objects
    // (replace is also used with numeric and string objects):
    static final public int ACTION_PPRESERVE = 5;
    /**
     * mask-bits either keeps the top high-bits-save bits of the input address, or, when neither
     * bit count is given, replaces the input with the rule's own masked address.
     */
    static final public int ACTION_MASK_BITS = 6;
    /**
     * replace is shared by address, port, event, integer and string rules; each reads a
     * 'replacement' attribute, but in its own syntax: addresses, comparison:value pairs, or
     * /regex/subst/ triples.
     */
    static final public int ACTION_REPLACE = 7;
    /**
     * octet-replace keeps the host bits of the input and takes the network bits, as chosen by the
     * rule's mask, from the paired replacement address.
     */
    static final public int ACTION_OCT_REPL = 8;

    // items used with DateTime objects:
    static final public int ACTION_DELTA_T = 9;
    /**
     * seconds and minutes never reach a rule: the constructor rewrites both into ACTION_TO_ROUND
     * with a fixed modulo of 1 or 60 seconds.
     */
    static final public int ACTION_TO_ROUND = 10;
    static final public int ACTION_TO_SECS = 11;
    static final public int ACTION_TO_MINS = 12;

    /** Tag for "fields" attribute of "policy" element. */
    private final static String _STR_FIELDS_ = "fields"; // NON-NLS-1
    /** Tag for "policy" element. */
    private final static String _STR_POLICY_ = "policy"; // NON-NLS-1
    /** Tag for "mac" attribute of "policy" element. */
    private final static String _STR_MAC_ = "mac"; // NON-NLS-1
    /** Tag for "hmac-key-file" attribute of "policy" element. */
    private final static String _STR_HMAC_FILE_ = "hmac-key-file"; // NON-NLS-1
    /** Tag for "hmac-key-size" attribute of "policy" element. */
    private final static String _STR_HMAC_SIZE_ = "hmac-key-size"; // NON-NLS-1
    /** Tag for "pp-mac" attribute of "policy" element. */
    private final static String _STR_PP_MAC_ = "pp-mac"; // NON-NLS-1
    /** Tag for "prefix-key-file" attribute of "policy" element. */
    private final static String _STR_PPRES_FILE_ = "prefix-key-file"; // NON-NLS-1
    /** Tag for "prefix-key-size" attribute of "policy" element. */
    private final static String _STR_PPRES_SIZE_ = "prefix-key-size"; // NON-NLS-1

    /** IP-address policy element, using dotted-decimal address. */
    private final static String _STR_IP_ADDR_ = "ip-address"; // NON-NLS-1
    /** Tag for address policy attribute. */
    private final static String _STR_ADDRESS_ = "address"; // NON-NLS-1
    /** Tag for IP-address replacment policy attribute. */
    private final static String _STR_REPLACE_ = "replacement"; // NON-NLS-1
    /** IP-address list specifier. */
    private final static String _STR_ADDR_SEP_ = ","; // NON-NLS-1

    /** DateTime policy element, using POSIX-like Date-Time string. */
    private final static String _STR_DATE_TIME_ = "date-time"; // NON-NLS-1
    /** Tag for DateTime time-difference policy attribute. */
    private final static String _STR_T_OFFSET_ = "offset"; // NON-NLS-1
    /** Tag for DateTime time rounding policy attribute. */
    private final static String _STR_T_MODULO_ = "modulo"; // NON-NLS-1

    /** Port number policy element, using decimal representation. */
    private final static String _STR_PORT_NUM_ = "port-number"; // NON-NLS-1
    /** Event number policy element, using decimal representation. */
    private final static String _STR_EVENT_ = "event"; // NON-NLS-1
    /** Protocol number policy element, using decimal representation. */
    private final static String _STR_PROTOCOL_ = "protocol"; // NON-NLS-1
    /** Integer policy element, using decimal representation. */
    private final static String _STR_INTEGER_ = "integer"; // NON-NLS-1
    /** String replacement policy element using Unix "sed"-like syntax. */
    private final static String _STR_STRING_ = "string"; // NON-NLS-1

    /** Tag for the value list attribute of keep/remove numeric rules. */
    private final static String _STR_LIST_ = "list"; // NON-NLS-1

    /** Forward slash character. */
    private final static char _CHAR_SLASH_ = '/'; // NON-NLS-1
    /** Reverse slash character. */
    private final static char _CHAR_BSLASH_ = '\\'; // NON-NLS-1

    // action strings:

    // generic actions:
    private final static String _STR_ACTION_ = "action"; // NON-NLS-1
    /**
     * Read in two places: on the module element it supplies the prefix of every logged message,
     * and on a rule element a non-blank value puts the rule into that field's own table.
     */
    private final static String _STR_NAME_ = "name"; // NON-NLS-1
    private final static String _STR_KEEP_ = "keep"; // NON-NLS-1
    private final static String _STR_REMOVE_ = "remove"; // NON-NLS-1

    // string actions:
    private final static String _STR_SHA1_ = "sha1"; // NON-NLS-1

    // hash actions:
    private final static String _STR_HMAC_ = "hmac"; // NON-NLS-1

    // IP address actions:
    private final static String _STR_PPRESERVE_ = "prefix-preserve"; // NON-NLS-1
    /**
     * mask-bits takes exactly one of the two bit-count attributes below; giving both is logged and
     * the element is skipped.
     */
    private final static String _STR_MASK_BITS_ = "mask-bits"; // NON-NLS-1
    /**
     * Number of leading address bits kept from the input; the rest are cleared.
     */
    private final static String _STR_HIGH_BITS_ = "high-bits-save"; // NON-NLS-1
    /**
     * Number of trailing bits cleared; it is converted to high bits by subtracting from the
     * address width, so 8 on a 32-bit address keeps 24 bits.
     */
    private final static String _STR_LOW_BITS_ = "low-bits-mask"; // NON-NLS-1
    /**
     * Both address and generic replace use this single action string, so 'replace' maps to
     * ACTION_REPLACE for every object type that accepts it.
     */
    private final static String _STR_IPREPLACE_ = "replace"; // NON-NLS-1
    private final static String _STR_OCT_REPL_ = "octet-replace"; // NON-NLS-1

    // Date, Time, and DateTime actions:
    private final static String _STR_DELTA_T_ = "time-delta"; // NON-NLS-1
    /**
     * 'rounded' needs a non-zero 'modulo' attribute in seconds; 'seconds' and 'minutes' are
     * shorthands for rounded with modulo 1 and 60.
     */
    private final static String _STR_TO_ROUND_ = "rounded"; // NON-NLS-1
    private final static String _STR_TO_SECS_ = "seconds"; // NON-NLS-1
    private final static String _STR_TO_MINS_ = "minutes"; // NON-NLS-1

    // conditional specifier
    private final static String _STR_IF_ = "_if"; // NON-NLS-1
    /**
     * Attribute holding the expression text on _if and _elseif elements; _else and _endif read no
     * attribute.
     */
    private final static String _STR_EXPRESSION_ = "expression"; // NON-NLS-1
    private final static String _STR_ELSEIF_ = "_elseif"; // NON-NLS-1
    private final static String _STR_ELSE_ = "_else"; // NON-NLS-1
    private final static String _STR_ENDIF_ = "_endif"; // NON-NLS-1

    // object type indices
    private final static int _OBJECT_UNKNOWN_ = 0;
    private final static int _OBJECT_IP_ADDR_ = 1;
    private final static int _OBJECT_DATE_TIME_ = 2;
    private final static int _OBJECT_PORT_NUM_ = 3;
    private final static int _OBJECT_EVENT_NUM_ = 4;
    private final static int _OBJECT_PROTO_NUM_ = 5;
    private final static int _OBJECT_INTGR_NUM_ = 6;
    private final static int _OBJECT_STRNG_NUM_ = 7;
    /**
     * Indices from _OBJECT_IF_ to _OBJECT_ENDIF_ are conditional markers; the constructor feeds
     * them to the conditional state machine instead of building a rule.
     */
    private final static int _OBJECT_IF_ = 8;
    private final static int _OBJECT_ELSEIF_ = 9;
    private final static int _OBJECT_ELSE_ = 10;
    private final static int _OBJECT_ENDIF_ = 11;

    // states for string replacement FSM
    private final static int _FSM_REP_STATE_INIT_ = 0;
    /**
     * States of the replacement-string scanner in _StringRule: outside a triple, inside the regex
     * part, inside the substitution part.
     */
    private final static int _FSM_REP_STATE_REGEX_ = 1;
    private final static int _FSM_REP_STATE_SUBST_ = 2;

    // characters for string replacement FSM
    private final static int _FSM_REP_ACT_OTHER_ = 0;
    /**
     * Character classes fed to that scanner; a backslash sets BSLASH_ so that the next slash or
     * backslash is taken as a literal character.
     */
    private final static int _FSM_REP_ACT_BSLASH_ = 1;
    private final static int _FSM_REP_ACT_SLASH_ = 2;

    /**
     * 'SHA' is the standard-library name for the SHA-1 digest.
     */
    private final static String _STR_SHA1_ALG_ = "SHA"; //$NON-NLS-1$

    private final static String _STR_STAR_ = "*"; //$NON-NLS-1$
    /**
     * Escaped form of the star, needed because String.replaceFirst treats its first argument as a
     * regular expression.
     */
    private final static String _STR_STAR_REGEX_ = "\\*"; //$NON-NLS-1$
    private final static String _STR_ZERO_ = "0"; //$NON-NLS-1$
    private final static String _STR_SLASH_ = "/"; //$NON-NLS-1$
    private final static String _STR_COMMA_ = ","; //$NON-NLS-1$
    /**
     * Separates the comparison from the replacement in numeric replacement entries, e.g. '22:0'.
     */
    private final static String _STR_COLON_ = ":"; //$NON-NLS-1$
    /**
     * Range separator in numeric lists, e.g. '1024-65535'; any dash in an entry makes it a range.
     */
    private final static String _STR_DASH_ = "-"; //$NON-NLS-1$
    private final static String _STR_LT_ = "<"; //$NON-NLS-1$
    private final static String _STR_GT_ = ">"; //$NON-NLS-1$
    private final static String _STR_EQ_ = "="; //$NON-NLS-1$
    private final static String _STR_BANG_ = "!"; //$NON-NLS-1$
    /**
     * A leading percent on a numeric replacement rounds the matched value down to a multiple of
     * the number instead of replacing it with the number.
     */
    private final static String _STR_PERCENT_ = "%"; //$NON-NLS-1$
    /**
     * A lone asterisk in a numeric list matches every value.
     */
    private final static String _STR_ASTERISK_ = "*"; //$NON-NLS-1$

    /**
     * Comparison operators of _IntCompAttrib; parseComparison only produces ANY, EQ, LT, GT, NOT
     * and RNG, while MOD and EQ appear only as replacement operators in vop.
     */
    private final static int _COMP_OP_UNDEF_ = 0;
    private final static int _COMP_OP_LT_ = 1;
    private final static int _COMP_OP_GT_ = 2;
    private final static int _COMP_OP_EQ_ = 3;
    private final static int _COMP_OP_RNG_ = 4;
    private final static int _COMP_OP_NOT_ = 5;
    private final static int _COMP_OP_MOD_ = 6;
    private final static int _COMP_OP_ANY_ = 7;

    // base 2 log of 8:
    private final static int _LOG_BASE_2_OF_8_ = 3;

    /**
     * Shifting a bit index right by _LOG_BASE_2_OF_8_ divides it by this byte width, and masking
     * with one less than it gives the bit's position inside its byte.
     */
    private final static int _NUM_BITS_IN_BYTE_ = 8;

    /**
     * Set by the constructor of each policy that ends up good, so the most recently built good
     * policy wins; until one exists, GetValue returns its input and GetAction returns
     * ACTION_UNKNOWN.
     */
    private static AnonPolicy _defaultPolicy = null;

    // reporting of bad string-to-int conversion
    private static boolean _fDecodeError = false;

    // states for the Conditional Finite State Machine
    private final static int _FSM_STATE_INIT_ = 0;
    /**
     * One state per conditional marker; the previous state indexes the columns of _Conditional_FSM
     * and the marker just read indexes its rows.
     */
    private final static int _FSM_STATE_IF_ = 1;
    private final static int _FSM_STATE_ELSEIF_ = 2;
    private final static int _FSM_STATE_ELSE_ = 3;
    private final static int _FSM_STATE_ENDIF_ = 4;

    // FSM result codes -- don't perturb ordering or values of these constants
    private final static int _ACT_DO_NOTHING_ = 0;
    /**
     * Shares the value 0 with _ACT_DO_NOTHING_; as a stored expression result, 0 means the
     * expression evaluated false.
     */
    private final static int _ACT_UNREACHABLE_ = 0;
    /**
     * As a stored expression result, 1 means true; the negative codes double as evaluation error
     * codes, which _Rule.matches treats as a failed guard.
     */
    private final static int _ACT_NEW_EXPR_ = 1;
    private final static int _ACT_ELSE_ = 2;
    private final static int _ACT_RESET_FSM_ = 3;
    private final static int _ACT_EXTRA_IF_ = -1;
    private final static int _ACT_EXTRA_ELIF_ = -2;
    private final static int _ACT_EXTRA_ELSE_ = -3;
    private final static int _ACT_DUP_ELSE_ = -4;
    private final static int _ACT_EXTRA_ENDIF_ = -5;

    // +-------------------------------------------------------------------+
    // |                    Finite State Machine Matrix                    |
    // |  new state     |             old state                            |
    // |                | INIT_   IF_   ELSEIF_  ELSE_   ENDIF_            |
    // | ---------------+------------------------------------------------  |
    // | INIT_          |   0      0      0       0       0                |
    // | IF_            |   1     -1     -1      -1       0                |
    // | ELSEIF_        |  -2      1      1      -2       0                |
    // | ELSE_          |  -3      2      2      -4       0                |
    // | ENDIF_         |  -5      3      3       3       0                |
    // +-------------------------------------------------------------------+
    private static int _Conditional_FSM[][] = {
            { _ACT_DO_NOTHING_, _ACT_DO_NOTHING_, _ACT_DO_NOTHING_,
              _ACT_DO_NOTHING_, _ACT_DO_NOTHING_ },
            { _ACT_NEW_EXPR_, _ACT_EXTRA_IF_, _ACT_EXTRA_IF_,
              _ACT_EXTRA_IF_, _ACT_DO_NOTHING_ },
            { _ACT_EXTRA_ELIF_, _ACT_NEW_EXPR_, _ACT_NEW_EXPR_,
              _ACT_EXTRA_ELIF_, _ACT_DO_NOTHING_ },
            { _ACT_EXTRA_ELSE_, _ACT_ELSE_, _ACT_ELSE_,
              _ACT_DUP_ELSE_, _ACT_DO_NOTHING_ },
            { _ACT_EXTRA_ENDIF_, _ACT_RESET_FSM_, _ACT_RESET_FSM_,
              _ACT_RESET_FSM_, _ACT_DO_NOTHING_ } };

    // Boxed expression evaluation results (-2 .. 1), indexed by result + 2.
    private final static Integer[] _RetIntValues = { new Integer(
            _ACT_EXTRA_ELIF_), new Integer(_ACT_EXTRA_IF_), new Integer(
            _ACT_UNREACHABLE_), new Integer(_ACT_NEW_EXPR_) };

    /**
     * Value of the module element's name attribute; _logError puts it in front of every message.
     */
    private String _moduleName;
    /**
     * Tag name of the module element, returned by getName.
     */
    private String _nameStr;
    /**
     * Default rule table: value Class mapped to a Vector of _Rule in document order, filled in
     * advance by _newRuleDict so each rule class already has a vector.
     */
    private LinkedHashMap _rules;
    /**
     * Field name mapped to a rule table of the same shape; getValue and getAction consult it
     * before the default table.
     */
    private LinkedHashMap _namedRules;
    /**
     * Number of named tables; when it is zero the named lookup is skipped entirely.
     */
    private int _numNRules = 0;
    /**
     * Becomes true only when construction counted no errors and found at least one policy element
     * and at least one rule.
     */
    private boolean _fIsGood = false;
    /**
     * Map taken from the service named by a policy's 'fields' attribute; updateAttributes resolves
     * 'mac' and 'pp-mac' names through it.
     */
    private Map _fieldDict = null;
    /**
     * HMAC key holder; it collects attributes from every policy element and is set up once all of
     * them are read.
     */
    private _CryptoKey _hmacKey;
    /**
     * Prefix-preserving MAC holder, configured like _hmacKey but from the prefix-key and pp-mac
     * attributes.
     */
    private _PPHashKey _ppresKey;
    /**
     * Built only when some rule uses sha1; otherwise it stays null, and only sha1 address rules
     * read it.
     */
    private _SHA1Key _sha1Key;
    /**
     * Unique key Object mapped to expression text, one entry per _if or _elseif that carried an
     * expression attribute.
     */
    private Hashtable _conditionals = new Hashtable();
    /**
     * Module key mapped to a table of expression key to parsed expression, filled by
     * processSymbols.
     */
    private Hashtable _inputExprs = new Hashtable();
    /**
     * Group id mapped to a table of expression key to boxed result; filled by evaluateConditionals
     * and pruned when the group's finalizer runs.
     */
    private Hashtable _exprResults = new Hashtable();

    // lazily loaded rule classes
    static Class ipAddrValueClass;
    /**
     * These Class objects key every rule table, and rules are looked up by a value's exact runtime
     * class, so a subclass of one of these value classes finds no rules.
     */
    static Class dateTimeValueClass;
    static Class portValueClass;
    static Class eventValueClass;
    static Class protocolValueClass;
    static Class intValueClass;
    static Class stringValueClass;
    static Class emeraldIPAddrClass;

    // ------------------------------------------------------------------------
    //   obj String -> Action Index
    // ------------------------------------------------------------------------
    private static int _ActionStringToIndex(String aString) {
        // Trims and lowercases first, so ' HMAC ' and 'hmac' both map to ACTION_HMAC; text that
        // matches no action gives ACTION_UNKNOWN, which the constructor reports as an unknown
        // action.
        String compareStr = aString.trim().toLowerCase();
        if (compareStr.equals(_STR_KEEP_))
            return ACTION_KEEP;
        if (compareStr.equals(_STR_REMOVE_))
            return ACTION_REMOVE;
        if (compareStr.equals(_STR_SHA1_))
            return ACTION_SHA1;
        if (compareStr.equals(_STR_HMAC_))
            return ACTION_HMAC;
        if (compareStr.equals(_STR_PPRESERVE_))
            return ACTION_PPRESERVE;
        if (compareStr.equals(_STR_MASK_BITS_))
            return ACTION_MASK_BITS;
        if (compareStr.equals(_STR_IPREPLACE_))
            return ACTION_REPLACE;
        if (compareStr.equals(_STR_OCT_REPL_))
            return ACTION_OCT_REPL;
        if (compareStr.equals(_STR_TO_SECS_))
            return ACTION_TO_SECS;
        if (compareStr.equals(_STR_TO_MINS_))
            return ACTION_TO_MINS;
        if (compareStr.equals(_STR_TO_ROUND_))
            return ACTION_TO_ROUND;
        if (compareStr.equals(_STR_DELTA_T_))
            return ACTION_DELTA_T;
        return ACTION_UNKNOWN;
    }

    // ------------------------------------------------------------------------
    //   obj String -> Object Type Index
    // ------------------------------------------------------------------------
    private static int _ObjectStringToIndex(String aString) {
        // Lowercases the name but does not trim it; a name not listed here yields
        // _OBJECT_UNKNOWN_, which the constructor logs and counts as an error.
        String compareStr = aString.toLowerCase();
        if (compareStr.equals(_STR_IP_ADDR_))
            return _OBJECT_IP_ADDR_;
        if (compareStr.equals(_STR_DATE_TIME_))
            return _OBJECT_DATE_TIME_;
        if (compareStr.equals(_STR_PORT_NUM_))
            return _OBJECT_PORT_NUM_;
        if (compareStr.equals(_STR_EVENT_))
            return _OBJECT_EVENT_NUM_;
        if (compareStr.equals(_STR_PROTOCOL_))
            return _OBJECT_PROTO_NUM_;
        if (compareStr.equals(_STR_INTEGER_))
            return _OBJECT_INTGR_NUM_;
        if (compareStr.equals(_STR_STRING_))
            return _OBJECT_STRNG_NUM_;
        if (compareStr.equals(_STR_IF_))
            return _OBJECT_IF_;
        if (compareStr.equals(_STR_ELSEIF_))
            return _OBJECT_ELSEIF_;
        if (compareStr.equals(_STR_ELSE_))
            return _OBJECT_ELSE_;
        if (compareStr.equals(_STR_ENDIF_))
            return _OBJECT_ENDIF_;
        return _OBJECT_UNKNOWN_;
    }

    // ------------------------------------------------------------------------
    //   Convert String To Integer
    // ------------------------------------------------------------------------
    private static int _StringToInt(String aString) {
        // Returns 0 on failure and signals the failure only through the static _fDecodeError flag,
        // so callers must test the flag straight after this call, before another conversion resets
        // it.
        int retVal = 0;

        // get it -- reset flag against sticky errors
        _fDecodeError = false;
        try {
            retVal = Integer.parseInt(aString);
        } catch (Exception e) {
            // report the error
            _fDecodeError = true;
        }
        return retVal;
    }

    /**
     * Extract the value of an attribute from a Node (which should have
     * sub class Element).
     * 
     * @param aNode Node from DOM tree to query for attribute.
     * @param attribName attribute name.
     * @return attribute value
     */
    protected static String _NodeAttribString(Node aNode, String attribName) {
        // Returns the trimmed attribute text, or null when the attribute is missing or blank, or
        // when the node has no attribute map, since the resulting exception is swallowed.
        String aString = null;
        try {
            Node attribNode = aNode.getAttributes().getNamedItem(
                    attribName);
            if (attribNode != null) {
                // found the node -- look at the text
                aString = attribNode.getNodeValue().trim();
                // Convert zero length string to null
                if (aString.length() == 0) {
                    aString = null;
                }
            }
        } catch (Exception e) {
            // It was bad -- no chance of it being found
        }
        return aString;
    }

    // ------------------------------------------------------------------------
    //  Constructors
    // ------------------------------------------------------------------------

    /**
     * Zero argument constructor for defaulting.
     */
    protected AnonPolicy() {
    }

    /**
     * Create a new policy entry from an XML node.
     * 
     * @param xmlNode xml element to parse.
     * @throws Throwable an exception was thrown.
     */
    public AnonPolicy(Node xmlNode) throws Throwable {
        // get name:
        Element element = (Element) xmlNode;
        // Builds every rule in one pass over the module's children. The children of each policy
        // element become rules or conditional markers, and the element's key attributes are then
        // merged into the two keyed hashers. After all policy elements are read, keys are created
        // only for actions that were used. Most problems are logged and counted rather than
        // thrown, and any counted error leaves _fIsGood false. The module element must carry a
        // name attribute, because getAttributeNode returns null without one.
        _moduleName = element.getAttributeNode(_STR_NAME_).getValue();

        _nameStr = xmlNode.getNodeName();

        // create base rules collection:
        _rules = _newRuleDict();

        // create the named rules collection:
        _namedRules = new LinkedHashMap();

        // create crypto key parameter objects:
        _hmacKey = new _CryptoKey(_STR_HMAC_FILE_, _STR_HMAC_SIZE_);
        // Both keyed hashers exist from the start so that updateAttributes can collect their
        // attributes from every policy element; the SHA-1 digest is built only after parsing, and
        // only if needed.
        _ppresKey = new _PPHashKey(_STR_PPRES_FILE_, _STR_PPRES_SIZE_);

        // children of the rule-set
        int errCount;
        // Each direct child is expected to be a 'policy' element; any other child is logged and
        // counted as an error.
        NodeList params = xmlNode.getChildNodes();
        if (params != null) {
            errCount = 0;
            int numPolicies = 0;
            int numRules = 0;
            // Set when some rule needs that key; createSecretKey loads or generates a key only
            // when its flag is true.
            boolean fNeedHMACFile = false;
            boolean fNeedPPresFile = false;
            boolean fNeedSHA1 = false;
            for (int i = 0; i < params.getLength(); i++) {
                // dig out the next param attribute name 
                Node aNode = params.item(i);
                // Lowercased so that 'Policy' and 'POLICY' are accepted as policy elements.
                String name = aNode.getNodeName().toLowerCase();
                _IPRule ip_rule;
                _IPAttribParser ipAttrib;
                // The state-machine state and the current guard are declared per policy element,
                // so a conditional block cannot span two policy elements and each policy element
                // starts in _FSM_STATE_INIT_.
                int fsmStateOld = _FSM_STATE_INIT_;
                int fsmStateNew = _FSM_STATE_INIT_;
                // fIsIf and exprKey are stamped on every rule built while they are set: rules
                // under _if or _elseif get that marker's key with fIsIf true, and rules under
                // _else keep the last key with fIsIf false.
                boolean fIsIf = false;
                Object exprKey = null;
                String exprStr = null;
                if (name.equals(_STR_POLICY_)) {
                    // policy entry
                    numPolicies++;
                    // An optional 'fields' attribute names a service module whose object is the
                    // map used to resolve MAC names; an unknown service is logged and ends
                    // construction with a NullPointerException.
                    String fieldSvcStr = _NodeAttribString(aNode, _STR_FIELDS_);
                    if (fieldSvcStr != null) {
                        fieldSvcStr = fieldSvcStr.trim();
                        MPSDefineFieldsSvc fieldSvc = 
                          (MPSDefineFieldsSvc)MPSServiceProxy.GetServiceModule(fieldSvcStr);
                        if (fieldSvc == null) {
                            _logError(" \""+_STR_FIELDS_+ //$NON-NLS-1$
                                      Messages.getString("AnonPolicy.8")+ // $NON-NLS-1$
                                      fieldSvcStr+'"');
                            throw new NullPointerException();
                        }
                        // The service object is cast to Map; updateAttributes casts its values to
                        // MPSHMAC.
                        _fieldDict = (Map) fieldSvc.getObject();
                    }
                    NodeList children = aNode.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        // get the next child
                        Node child = children.item(j);
                        String objectName = child.getNodeName();
                        int objectIndex = _ObjectStringToIndex(objectName);
                        Class ruleClass = null;
                        _Rule rule = null;
                        _Rule []ruleList = { null };
                        if (objectIndex == _OBJECT_UNKNOWN_) {
                            Logger
                                    .LogError(Messages
                                            .getString("AnonPolicy.26") // $NON-NLS-1$
                                            + objectName + '\"');
                            errCount++;
                        } else {
                            boolean fIsFSMNode = false;
                            switch (objectIndex) {
                            case _OBJECT_IF_:
                                fsmStateNew = _FSM_STATE_IF_;
                                fIsFSMNode = true;
                                break;
                            case _OBJECT_ELSEIF_:
                                fsmStateNew = _FSM_STATE_ELSEIF_;
                                fIsFSMNode = true;
                                break;
                            case _OBJECT_ELSE_:
                                fsmStateNew = _FSM_STATE_ELSE_;
                                fIsFSMNode = true;
                                break;
                            case _OBJECT_ENDIF_:
                                fsmStateNew = _FSM_STATE_ENDIF_;
                                fIsFSMNode = true;
                                break;
                            }
                            if (fIsFSMNode) {
                                // The row is the marker just read and the column the previous
                                // state: _else after _if gives _ACT_ELSE_, while _else with no
                                // open block gives _ACT_EXTRA_ELSE_.
                                switch (_Conditional_FSM[fsmStateNew][fsmStateOld]) {
                                case _ACT_ELSE_:
                                    // Moving to _else keeps exprKey, so _else rules are guarded by
                                    // the most recent _if or _elseif expression and match only
                                    // when that expression evaluated false.
                                    fIsIf = false;
                                    break;
                                case _ACT_EXTRA_ELIF_:
                                    // Error cases only log and count; the state still advances
                                    // below, so after a stray _elseif the next marker is judged as
                                    // though the _elseif had been accepted.
                                    _logError(": unexpected _elseif \"" + exprStr //$NON-NLS-1$
                                            + "\" encountered"); //$NON-NLS-1$
                                    errCount++;
                                    break;
                                case _ACT_EXTRA_IF_:
                                    _logError(": unexpected _if \"" + exprStr //$NON-NLS-1$
                                            + "\" encountered"); //$NON-NLS-1$
                                    errCount++;
                                    break;
                                case _ACT_EXTRA_ELSE_:
                                    _logError(": unexpected _else encountered"); //$NON-NLS-1$
                                    errCount++;
                                    break;
                                case _ACT_NEW_EXPR_:
                                    Attr attr = ((Element) child)
                                            .getAttributeNode(_STR_EXPRESSION_);
                                    if (attr != null) {
                                        // unique key for this expression
                                        exprKey = new Object();
                                        exprStr = attr.getValue();
                                        _conditionals.put(exprKey, exprStr);
                                        fIsIf = true;
                                    } else {
                                        String tagStr = objectIndex == _OBJECT_IF_ ? _STR_IF_
                                                : _STR_ELSEIF_;
                                        _logError(": " + tagStr //$NON-NLS-1$
                                                + " missing requisite \"" //$NON-NLS-1$
                                                + _STR_EXPRESSION_
                                                + "\" attribute"); //$NON-NLS-1$
                                        errCount++;
                                    }
                                    break;
                                case _ACT_EXTRA_ENDIF_:
                                    _logError(": unexpected _endif encountered"); //$NON-NLS-1$
                                    errCount++;
                                    break;
                                case _ACT_DUP_ELSE_:
                                    _logError(": _else encountered after _else"); //$NON-NLS-1$
                                    errCount++;
                                    break;
                                case _ACT_RESET_FSM_:
                                    // End of If/ElseIf/Else/EndIf list
                                    exprKey = null;
                                    exprStr = null;
                                    // Storing INIT rather than ENDIF lets a new _if follow
                                    // directly; in the ENDIF_ column every transition is
                                    // _ACT_DO_NOTHING_, so a following _if would be ignored.
                                    fsmStateNew = _FSM_STATE_INIT_;
                                    break;
                                case _ACT_DO_NOTHING_:
                                    break;
                                }
                                fsmStateOld = fsmStateNew;
                            } else {
                                int actionIndex = ACTION_UNKNOWN;
                                // look for the action
                                NamedNodeMap nnlist = child.getAttributes();
                                // An element without an 'action' attribute falls to the else
                                // branch near the end of this loop, where it is logged and
                                // counted.
                                Node actionNode = nnlist
                                        .getNamedItem(_STR_ACTION_);
                                if (actionNode != null) {
                                    // got the node -- map the string to index
                                    actionIndex = _ActionStringToIndex(actionNode
                                            .getNodeValue());
                                    // -1 marks a bit count as not given, and the same -1 is passed
                                    // as the default when each count is read.
                                    int highBitsSave = -1;
                                    int lowBitsMask = -1;
                                    if (actionIndex != ACTION_UNKNOWN) {
                                        // The label lets an action that is not supported for the
                                        // type leave the whole type switch at once and reach the
                                        // unknown-action report below.
                                        objectSwitch:
                                        switch (objectIndex) {
                                        case _OBJECT_IP_ADDR_:
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                                break;
                                            case ACTION_SHA1:
                                                // The digest is later taken over the input address
                                                // bytes; the rule's own address only decides which
                                                // inputs the rule matches.
                                                fNeedSHA1 = true;
                                                break;
                                            case ACTION_HMAC:
                                                fNeedHMACFile = true;
                                                break;
                                            case ACTION_PPRESERVE:
                                                fNeedPPresFile = true;
                                                break;
                                            case ACTION_MASK_BITS:
                                                highBitsSave = XMLSupport
                                                        .GetIntAttribute(
                                                                child,
                                                                _STR_HIGH_BITS_,
                                                                -1);
                                                lowBitsMask = XMLSupport
                                                        .GetIntAttribute(
                                                                child,
                                                                _STR_LOW_BITS_,
                                                                -1);
                                                // Giving both counts is rejected, and continue moves
                                                // on to the next child of the policy element without
                                                // registering anything.
                                                if (highBitsSave >= 0
                                                        && lowBitsMask >= 0) {
                                                    _logError(": Can not specify both high-bits-save=" //$NON-NLS-1$
                                                            + highBitsSave
                                                            + " and " //$NON-NLS-1$
                                                            + _STR_LOW_BITS_
                                                            + "=" + lowBitsMask); //$NON-NLS-1$
                                                    errCount++;
                                                    continue;
                                                }
                                                break;
                                            case ACTION_REPLACE:
                                                break;
                                            case ACTION_OCT_REPL:
                                                break;
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break objectSwitch;
                                            }
                                            // parse the IP address
                                            _IPAttribListParser
                                                    ipAttribList = new _IPAttribListParser(
                                                            nnlist, _STR_ADDRESS_, 
                                                            objectName);
                                            // The 'address' attribute may list several
                                            // comma-separated addresses; one rule is built per
                                            // address, and if any address fails to parse the
                                            // element adds no rules.
                                            if (ipAttribList.errCount == 0) {
                                                int numIPRules = ipAttribList.ipAddrParserList.length;
                                                _IPAttribListParser ipRepAttribList = null;
                                                ruleList = new _Rule[numIPRules];
                                                // Replacement addresses are paired with addresses by
                                                // position, so the replacement list must be at least
                                                // as long; any extra replacements are ignored.
                                                if (actionIndex == ACTION_REPLACE || actionIndex == ACTION_OCT_REPL) {
                                                    ipRepAttribList = new _IPAttribListParser(
                                                         nnlist, _STR_REPLACE_, objectName);
                                                    if (ipRepAttribList.errCount != 0) {
                                                        errCount += ipRepAttribList.errCount;
                                                        continue;
                                                    }
                                                    if (ipRepAttribList.ipAddrParserList.length < numIPRules) {
                                                        _logError(" \"" + objectName + "\" \"" + _STR_REPLACE_ //$NON-NLS-1$ //$NON-NLS-2$
                                                                + Messages.getString("AnonPolicy.10")); // $NON-NLS-1$
                                                        errCount++;
                                                        continue;
                                                    }
                                                }
                                                for (int k = 0; k < numIPRules; k++) {
                                                    ipAttrib = ipAttribList.ipAddrParserList[k];
                                                    ip_rule = new _IPRule(actionIndex, ipAttrib.ipAddr, ipAttrib.numMaskBits);
                                                    rule = ip_rule;
                                                    ruleClass = ipAddrValueClass==null?
                                                         (ipAddrValueClass = loadClass("cta.anonymizer.values.IPAddrValue")) : // $NON-NLS-1$
                                                         ipAddrValueClass;
                                                    ruleList[k] = rule;
                                                    if (actionIndex == ACTION_REPLACE || actionIndex == ACTION_OCT_REPL) {
                                                        ipAttrib = ipRepAttribList.ipAddrParserList[k];
                                                        // cloneIPAddr copies the replacement bytes into a
                                                        // new address value held by this rule.
                                                        ip_rule.replaceIpAddr = ip_rule.cloneIPAddr(ipAttrib.ipAddr);
                                                    } else if (actionIndex == ACTION_MASK_BITS) {
                                                        // Width checks use each rule's own address, so one
                                                        // mask-bits element that lists IPv4 and IPv6
                                                        // addresses checks the counts against 32 or 128 bits
                                                        // separately.
                                                        int address_bits = ip_rule.numAddrBits();
                                                        if (lowBitsMask > address_bits) {
                                                            _logError(": attribute low-bits-mask=" + lowBitsMask + " too large for address: " + address_bits); //$NON-NLS-1$ //$NON-NLS-2$
                                                            errCount++;
                                                            // break leaves only the per-address loop; rules
                                                            // already placed in ruleList are still registered
                                                            // below, but the counted error keeps the policy from
                                                            // becoming good.
                                                            break;
                                                        }
                                                        if (lowBitsMask >= 0) {
                                                            // Example: low-bits-mask=8 on a 32-bit address gives
                                                            // highBitsSave 24; because it is recomputed for each
                                                            // address, a mixed list gets the right count for
                                                            // each width.
                                                            highBitsSave = address_bits - lowBitsMask;
                                                        }
                                                        if (highBitsSave > address_bits) {
                                                        	_logError(": attribute high-bits-save=" + highBitsSave + " too large for address: " + address_bits); //$NON-NLS-1$ //$NON-NLS-2$
                                                        	errCount++;
                                                        	break;
                                                        }
                                                        // getValue applies the mask stored in replaceIpAddr
                                                        // to the input; with neither count given it stays
                                                        // null, and getValue returns the rule's own masked
                                                        // address instead.
                                                        if (highBitsSave >= 0) ip_rule.replaceIpAddr = ip_rule.makeNetMask(highBitsSave);
                                                    }
                                                }
                                            } else {
                                                errCount += ipAttribList.errCount;
                                                continue;
                                            }
                                            break;
                                        case _OBJECT_DATE_TIME_:
                                            // special case
                                            long timeValue = 0;
                                            // time-delta needs an 'offset' and rounded a non-zero
                                            // 'modulo', both in whole seconds; seconds and minutes
                                            // need no attribute; keep is accepted with a zero
                                            // value; any other action is reported as unknown.
                                            switch (actionIndex) {
                                            case ACTION_DELTA_T:
                                            case ACTION_TO_ROUND:
                                            case ACTION_TO_SECS:
                                            case ACTION_TO_MINS:
                                                if (actionIndex == ACTION_DELTA_T) {
                                                    // offset in seconds
                                                    Node offsetNode = nnlist
                                                            .getNamedItem(_STR_T_OFFSET_);
                                                    if (offsetNode != null) {
                                                        try {
                                                            timeValue = Long
                                                                    .parseLong(offsetNode
                                                                            .getNodeValue());
                                                        } catch (Exception e) {
                                                            _logError(" \"" //$NON-NLS-1$
                                                                    + objectName
                                                                    + "\" \"" //$NON-NLS-1$
                                                                    + _STR_T_OFFSET_
                                                                    + Messages.getString("AnonPolicy.10")); // $NON-NLS-1$
                                                            errCount++;
                                                            // continue skips the element and moves on to the
                                                            // next child, so no date-time rule is registered.
                                                            continue;
                                                        }

                                                    } else {
                                                        _logError(" \"" //$NON-NLS-1$
                                                                + objectName
                                                                + Messages.getString("AnonPolicy.5") // $NON-NLS-1$
                                                                + _STR_T_OFFSET_
                                                                + "\""); //$NON-NLS-1$
                                                        errCount++;
                                                        continue;
                                                    }
                                                    break;
                                                } else if (actionIndex == ACTION_TO_ROUND) {
                                                    // Get the rounding amount (in seconds)
                                                    Node moduloNode = nnlist
                                                            .getNamedItem(_STR_T_MODULO_);
                                                    if (moduloNode != null) {
                                                        try {
                                                            timeValue = Long
                                                                    .parseLong(moduloNode
                                                                            .getNodeValue());
                                                            // A zero modulo is handled as a parse error, because
                                                            // _DateTimeRule divides by it.
                                                            if (timeValue == 0) throw new NumberFormatException();
                                                        } catch (Exception e) {
                                                            _logError(" \"" //$NON-NLS-1$
                                                                    + objectName
                                                                    + "\" \"" //$NON-NLS-1$
                                                                    + _STR_T_MODULO_
                                                                    + Messages.getString("AnonPolicy.10")); // $NON-NLS-1$
                                                            errCount++;
                                                            continue;
                                                        }
                                                    } else {
                                                        _logError(" \"" //$NON-NLS-1$
                                                                + objectName
                                                                + Messages.getString("AnonPolicy.5") // $NON-NLS-1$
                                                                + _STR_T_MODULO_
                                                                + "\""); //$NON-NLS-1$
                                                        errCount++;
                                                        continue;
                                                    }
                                                }

                                                if (actionIndex == ACTION_TO_SECS) {
                                                        // round to whole seconds
                                                        timeValue = 1;
                                                        actionIndex = ACTION_TO_ROUND;
                                                    }
                                               if (actionIndex == ACTION_TO_MINS) {
                                                        // round to whole minutes
                                                        timeValue = 60;
                                                        actionIndex = ACTION_TO_ROUND;
                                                    }

                                                break;
                                            case ACTION_KEEP:
                                                break;

                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break objectSwitch;
                                            }
                                            ruleClass = dateTimeValueClass==null?
                                                    (dateTimeValueClass = loadClass("cta.anonymizer.values.DateTimeValue")) : //$NON-NLS-1$
                                                    dateTimeValueClass;
                                            // _DateTimeRule converts the seconds to milliseconds,
                                            // so an offset of 3600 shifts times by 3600000 ms.
                                            rule = new _DateTimeRule(
                                                    actionIndex, timeValue);
                                            break;
                                        case _OBJECT_PORT_NUM_:
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                            case ACTION_REPLACE:
                                                {
                                                // Port, event and integer rules share one list
                                                // syntax: keep and remove read a 'list' of
                                                // comparisons, and replace reads a 'replacement'
                                                // list of comparison:value pairs.
                                                _MapAttribParser mapParser = new _MapAttribParser(actionIndex,nnlist,objectName);
                                                if (mapParser.errCount > 0) {
                                                    errCount += mapParser.errCount;
                                                    continue;
                                                }
                                                ruleClass = portValueClass==null?
		                          (portValueClass = loadClass("cta.anonymizer.values.PortValue")) : // $NON-NLS-1$
		                          portValueClass;
                                                rule = new _PortRule(actionIndex, mapParser);                                                  
                                                }
                                                break;
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break;
                                            }
                                            break;
                                        case _OBJECT_EVENT_NUM_:
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                            case ACTION_REPLACE:
                                                {
                                                _MapAttribParser mapParser = new _MapAttribParser(actionIndex,nnlist,objectName);
                                                if (mapParser.errCount > 0) {
                                                    errCount += mapParser.errCount;
                                                    continue;
                                                }
                                                ruleClass = eventValueClass==null?
		                          (eventValueClass = loadClass("cta.anonymizer.values.EventValue")) : // $NON-NLS-1$
		                          eventValueClass;
                                                rule = new _EventRule(actionIndex, mapParser);                                                  
                                                break;
                                                }
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break;
                                            }
                                            break;
                                        case _OBJECT_PROTO_NUM_:
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                                // TODO: Figure out what to do
                                                // for replace
                                                ruleClass = protocolValueClass==null?
				(protocolValueClass = loadClass("cta.anonymizer.values.ProtocolValue")) : // $NON-NLS-1$
				protocolValueClass;
                                                // Protocol rules carry no value list and use the
                                                // base content test, which accepts every value, so a
                                                // protocol keep or remove applies to all protocol
                                                // numbers.
                                                rule = new _ProtocolRule(
                                                        actionIndex);
                                                break;
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break;
                                            }
                                            break;
                                        case _OBJECT_INTGR_NUM_:
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                            case ACTION_REPLACE:
                                                {
                                                _MapAttribParser mapParser = new _MapAttribParser(actionIndex,nnlist,objectName);
                                                if (mapParser.errCount > 0) {
                                                    errCount += mapParser.errCount;
                                                    continue;
                                                }
                                                ruleClass = intValueClass==null?
		                          (intValueClass = loadClass("cta.anonymizer.values.IntValue")) : // $NON-NLS-1$
		                          intValueClass;
                                                rule = new _IntRule(actionIndex, mapParser);                                                  
                                                break;
                                                }
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break;
                                            }
                                            break;
                                        case _OBJECT_STRNG_NUM_:
                                            {
                                        	// Only replace passes the attribute map; a keep or
                                        	// remove string rule gets no patterns and therefore
                                        	// matches every string.
                                        	NamedNodeMap nnMap = null;
                                            switch (actionIndex) {
                                            case ACTION_KEEP:
                                            case ACTION_REMOVE:
                                                break;
                                            case ACTION_REPLACE:
                                                nnMap = nnlist;
                                            	break;
                                            default:
                                                actionIndex = ACTION_UNKNOWN;
                                                break objectSwitch;
                                            }
                                        	_StringRule stringRule = new _StringRule(actionIndex, nnMap);
                                        	if (stringRule.errCount > 0) {
                                        		errCount += stringRule.errCount;
                                        		continue;
                                        	}
			                                ruleClass = stringValueClass==null?
			                                        (stringValueClass = loadClass("cta.anonymizer.values.StringValue")) : // $NON-NLS-1$
			                                        stringValueClass;
			                                rule = stringRule;
                                            break;
                                            }
                                        default:
                                            break;
                                        }

                                        // Finished Processing values for type
                                        // When action is found, create rule 
                                        if (actionIndex == ACTION_UNKNOWN) {
                                            // Reached when the action text was recognized but is
                                            // not allowed for this object type, e.g. 'hmac' on a
                                            // port-number element.
                                            _logError(" \"" + objectName //$NON-NLS-1$
                                                    + Messages
                                                            .getString("AnonPolicy.11") // $NON-NLS-1$
                                                    + _STR_ACTION_
                                                    + Messages
                                                            .getString("AnonPolicy.7") // $NON-NLS-1$
                                                    + actionNode.getNodeValue()
                                                    + '\"');
                                            errCount += 1;
                                        } else if (ruleClass != null) {
                                        	// Single-rule object types leave ruleList as its
                                        	// one-slot initial array, so the single rule is copied
                                        	// into slot 0. IP rules fill the list themselves, one
                                        	// rule per address.
                                        	if (ruleList[0] == null) {
                                        		ruleList[0] = rule;
                                        	}
                                        	for (int k = 0; k < ruleList.length; k += 1) {
                                        		rule = ruleList[k];
                                        		if (rule != null) {
		                                            // A non-blank 'name' attribute routes the rule to
		                                            // that field's table, creating the table on first
		                                            // use; otherwise the rule goes to the default table.
		                                            Map rules = _rules;
		                                            Node nameNode = nnlist
		                                                    .getNamedItem(_STR_NAME_);
		                                            if (nameNode != null) {
		                                                String nameStr = nameNode
		                                                        .getNodeValue().trim();
		                                                if (nameStr.length() > 0) {
		                                                    rules = (Map) _namedRules
		                                                            .get(nameStr);
		                                                    if (rules == null) {
		                                                        rules = _newRuleDict();
		                                                        _namedRules.put(
		                                                                nameStr,
		                                                                rules);
		                                                        _numNRules++;
		                                                    }
		                                                }
		                                            }
		                                            // The guard is copied onto each rule, so matching
		                                            // later needs no knowledge of the block structure.
		                                            rule.fIsIf = fIsIf;
		                                            rule.exprKey = exprKey;
		                                            // The vector exists for each rule class, because
		                                            // every table is built by _newRuleDict; appending
		                                            // keeps document order, which decides which rule
		                                            // wins on lookup.
		                                            Vector ruleVector = (Vector) rules
		                                                    .get(ruleClass);
		                                            ruleVector.add(rule);
		                                            numRules++;
                                        		}
                                            }
                                        } 
                                    } else {
                                        // The action text names no known action at all.
                                        _logError(" \"" + objectName //$NON-NLS-1$
                                                + Messages
                                                        .getString("AnonPolicy.8") // $NON-NLS-1$
                                                + _STR_ACTION_
                                                + Messages
                                                        .getString("AnonPolicy.7") // $NON-NLS-1$
                                                + actionNode.getNodeValue()
                                                + '\"');
                                        errCount += 1;
                                    }
                                } else {
                                    _logError(" \"" + objectName //$NON-NLS-1$
                                            + Messages
                                                    .getString("AnonPolicy.5") // $NON-NLS-1$
                                            + _STR_ACTION_
                                            + Messages
                                                    .getString("AnonPolicy.4") // $NON-NLS-1$
                                    );
                                    errCount += 1;
                                }
                            }
                        }
                        // end of child loop  
                    }
                    // Update MAC strings
                    NamedNodeMap nnlist = aNode.getAttributes();
                    // Key attributes are merged once per policy element, after its children;
                    // values that conflict with an earlier element are counted as errors.
                    errCount += _hmacKey.updateAttributes(nnlist);
                    errCount += _ppresKey.updateAttributes(nnlist);
                } else {
                    Logger
                            .LogError(Messages.getString("AnonPolicy.3") // $NON-NLS-1$
                                    + aNode.getNodeName() + '\"');
                    errCount += 1;
                }
            }
            // end of children loop
            errCount += _hmacKey.createSecretKey(fNeedHMACFile);
            // Keys are created only after every policy element is read, so attributes spread over
            // several elements are all seen first, and only keys that some rule uses are loaded or
            // generated.
            errCount += _ppresKey.createSecretKey(fNeedPPresFile);
            if (fNeedSHA1) {
                _sha1Key = new _SHA1Key();
                errCount += _sha1Key.errCount;
            }
            if (errCount == 0) {
                // A module with no counted errors but no policy element, or no rule, is logged and
                // still left not good.
                if (numPolicies == 0) {
                    Logger.LogError(Messages.getString("AnonPolicy.2") // $NON-NLS-1$
                            + _STR_POLICY_ + '"');
                } else if (numRules == 0) {
                    Logger.LogError(Messages.getString("AnonPolicy.1") // $NON-NLS-1$
                            + _STR_POLICY_ + Messages.getString("AnonPolicy.0")); // $NON-NLS-1$
                } else {
                    _fIsGood = true;
                }
            }
        }
        if (_fIsGood) {
            _defaultPolicy = this;
        }
    }

    // ------------------------------------------------------------------------
    //   Log Error
    // ------------------------------------------------------------------------
    private void _logError(String msg) {
        Logger.LogError(_moduleName + msg);
    }

    // ------------------------------------------------------------------------
    //   Process Symbols
    // ------------------------------------------------------------------------

    /**
     * Process symbols from the CTAEvent declarations field, parsing the
     * conditional expressions of this policy.
     * 
     * @param module Module to use as object key into Hashtable.
     * @param decls Declarations to processes
     * @return true if successful.
     */
    public boolean processSymbols(Object module, String[] decls) {
        // Parses every stored conditional against the module's declarations and stores the parsed
        // expressions under the module key, replacing any earlier set for that module. An
        // expression that does not parse as logical is logged and left out of the table, which
        // makes the result false. Rules guarded by a key that was left out find no stored result
        // later and fall back to their content test.
        boolean retVal = true;

        // Parse each conditional against the declarations and store the
        // resulting expressions for the module.
        // Note: String IDs and Value IDs are both Object for Hash lookup
        if (_conditionals != null) {
            Set setIn = _conditionals.entrySet();
            Iterator iter = setIn.iterator();
            Hashtable inExprs = new Hashtable();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object exprKey = entry.getKey();
                String exprStr = (String) entry.getValue();
                // A new factory per expression, because each factory keeps its own parse for later
                // evaluation.
                AnonSymbolExprFactory symExprFactory = new AnonSymbolExprFactory(
                        decls);
                int parseResult = symExprFactory.parseExpression(exprStr);
                // 1 denotes a logical expression
                if (parseResult != TYPE_LOGICAL) {
                    _logError(": \"" + exprStr //$NON-NLS-1$
                            + "\" isn't a logical expression."); //$NON-NLS-1$
                    retVal = false;
                } else {
                    inExprs.put(exprKey, symExprFactory);
                }
            }
            _inputExprs.put(module, inExprs);
        }
        return retVal;
    }

    // ------------------------------------------------------------------------
    //   Evaluate Conditionals
    // ------------------------------------------------------------------------

    /**
     * Evaluate conditionals based on CTAEvent declarations, assigning group
     * IDs to Values.
     * 
     * @param module module key for Hashtable lookup
     * @param group Data-Group associated with a class
     * @return true if a valid boolean value was computed
     */
    public boolean evaluateConditionals(Object module, Hashtable group) {

        // The module specifies the processed decl fields, and thus the group/CTAEvent.
        Hashtable inExprs = (Hashtable) _inputExprs.get(module);

        // At this point, group contains field names (String) as key and AnonField
        // objects as value.  Evaluate to TRUE or FALSE.

        boolean retVal = true;
        // With no processSymbols call for this module there is nothing to evaluate: no group id is
        // assigned and true is returned.
        if (inExprs != null) {
            // Create a unique key to assign to Values in group.
            Object groupID = new Object(); 

            // Create a finalizer.  The Values of the group reference it; when it
            // is garbage collected, the stored results of the expression
            // evaluations for this group are deleted.
            new _FinalizeConditionals(groupID, group);
            Set setIn = inExprs.entrySet();
            Iterator iter = setIn.iterator();
            Hashtable exprResults = new Hashtable();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                AnonSymbolExprFactory symExprFactory = (AnonSymbolExprFactory) entry
                        .getValue();
                // The code treats 0 from evaluate as success; the boolean is then stored as 1 or
                // 0, and otherwise the code itself is stored, which must lie in -2..1 to index
                // _RetIntValues.
                int result = symExprFactory.evaluate(group);
                boolean fIsGood = (result == 0);
                // A failed evaluation turns the result false, but the remaining expressions are
                // still evaluated and stored.
                retVal = retVal && fIsGood;
                if (fIsGood) {
                    result = symExprFactory.booleanValue() ? 1
                            : 0;
                }
                exprResults.put(entry.getKey(), _RetIntValues[result + 2]);
            }
            // for the specified ids, put boolean values of ifs in the table
            _exprResults.put(groupID, exprResults);
        }
        return retVal;
    }

    // ------------------------------------------------------------------------
    //   isGood
    // ------------------------------------------------------------------------
    public boolean isGood() {
        return _fIsGood;
    }

    // ------------------------------------------------------------------------
    //   getName
    // ------------------------------------------------------------------------
    public String getName() {
        return _nameStr;
    }

    // ------------------------------------------------------------------------
    //   GetValue -- Get string from the default policy
    // ------------------------------------------------------------------------
    static Object GetValue(Object anObject) {
        // Static entry for callers without a policy reference; it returns the input unchanged
        // until a good policy has been built.
        if (_defaultPolicy != null)
            return _defaultPolicy.getValue(anObject);
        return anObject;
    }

    // ------------------------------------------------------------------------
    //   GetAction
    // ------------------------------------------------------------------------
    static int GetAction(Object anObject) {
        // Without a default policy every object reports ACTION_UNKNOWN.
        if (_defaultPolicy != null)
            return _defaultPolicy.getAction(anObject, null);
        return ACTION_UNKNOWN;
    }

    // ------------------------------------------------------------------------
    //   getValue
    // ------------------------------------------------------------------------
    Object getValue(Object anObject) {
        return getValue(anObject, null);
    }

    // ------------------------------------------------------------------------
    //   Search rule list for match.
    // ------------------------------------------------------------------------
    private Object _ruleGetValue(Object anObject, HashMap rules) {
        // Looks up the vector for the object's exact class and lets the first rule that matches
        // decide; returns null when no rule matches and also when the matching rule removes the
        // value.
        Class objClass = anObject.getClass();
        Vector ruleVec = (Vector) rules.get(objClass);
        Object retObj = null;
        if (ruleVec != null) {
            for (int i = 0; i < ruleVec.size(); i++) {
                _Rule rule = (_Rule) ruleVec.get(i);
                // The group id links a value to its evaluated conditionals; objects that are not
                // Values pass null, so guarded rules apply to them as though unguarded.
                Object objID = anObject instanceof Value ? ((Value) anObject).groupReference : null;
                if (rule.matches(anObject, objID)) {
                    retObj = rule.getValue(anObject);
                    break;
                }
            }
        }
        return retObj;
    }

    // ------------------------------------------------------------------------
    //   Transform Object name
    // ------------------------------------------------------------------------

    /**
     * Transform an object into a new representation (or null)
     * 
     * @param anObject object to transform
     * @param fieldName field name
     * @return transformed object (new representation or null), or the input 
     *         object if there was nothing to do
     */
    Object getValue(Object anObject, String fieldName) {
        // Named-field rules are tried first, then the default rules; a null from the named table
        // falls through to the default table, and a null from that returns the input object.
        if (anObject != null) {
            // Check named fields first
            Object retObj = null;
            if (fieldName != null && _numNRules > 0) {
                Object rulesObj = _namedRules.get(fieldName);
                if (rulesObj != null) {
                    retObj = _ruleGetValue(anObject, (HashMap) rulesObj);
                    if (retObj != null) {
                        return retObj;
                    }
                }
            }
            // didn't find a match -- use default rules
            retObj = _ruleGetValue(anObject, _rules);
            if (retObj != null) {
                return retObj;
            }
        }
        return anObject;
    }

    // ------------------------------------------------------------------------
    //   Create new rule dictionary
    // ------------------------------------------------------------------------
    private LinkedHashMap _newRuleDict() throws Throwable {
        // Every table gets an empty vector for each rule-bearing class up front, so registration
        // can append without a null check; a failure to load the address class is logged and then
        // rethrown.
        LinkedHashMap rules = new LinkedHashMap();
		try {
			rules.put(emeraldIPAddrClass==null?
			     (emeraldIPAddrClass = loadClass("com.sri.emerald.message.EmeraldIPAddr")) : // $NON-NLS-1$
			     emeraldIPAddrClass, new Vector());
		} catch (Throwable e) {
			Logger.LogError(Messages.getString("AnonPolicy.27")); //$NON-NLS-1$
		throw(e);
		}
        rules.put(dateTimeValueClass==null?
		    (dateTimeValueClass = loadClass("cta.anonymizer.values.DateTimeValue")) : // $NON-NLS-1$
		    dateTimeValueClass, new Vector());
        rules.put(portValueClass==null?
	        (portValueClass = loadClass("cta.anonymizer.values.PortValue")) : // $NON-NLS-1$
	        portValueClass, new Vector());
        rules.put(eventValueClass==null?
	        (eventValueClass = loadClass("cta.anonymizer.values.EventValue")) : // $NON-NLS-1$
	        eventValueClass, new Vector());
        rules.put(protocolValueClass==null?
		    (protocolValueClass = loadClass("cta.anonymizer.values.ProtocolValue")) : //$NON-NLS-1$
		    protocolValueClass, new Vector());
        rules.put(ipAddrValueClass==null?
		    (ipAddrValueClass = loadClass("cta.anonymizer.values.IPAddrValue")) : //$NON-NLS-1$
		    ipAddrValueClass, new Vector());
        rules.put(stringValueClass==null?
		    (stringValueClass = loadClass("cta.anonymizer.values.StringValue")) : //$NON-NLS-1$
		    stringValueClass, new Vector());
        rules.put(intValueClass==null?
		    (intValueClass = loadClass("cta.anonymizer.values.IntValue")) : //$NON-NLS-1$
		    intValueClass, new Vector());
        return rules;
    }

    // ------------------------------------------------------------------------
    //   Search rule list for match.
    // ------------------------------------------------------------------------
    private int _ruleGetAction(Object anObject, HashMap rules) {
        // Same lookup as _ruleGetValue, but returns the matching rule's action code, or
        // ACTION_UNKNOWN when nothing matches.
        Class objClass = anObject.getClass();
        int action = ACTION_UNKNOWN;
        Vector ruleVec = (Vector) rules.get(objClass);
        if (ruleVec != null) {
            Object objID = anObject instanceof Value ? ((Value) anObject).groupReference : null;
            for (int i = 0; i < ruleVec.size(); i++) {
                _Rule rule = (_Rule) ruleVec.get(i);
                if (rule.matches(anObject, objID)) {
                    action = rule.action;
                    break;
                }
            }
        }
        return action;
    }

    // ------------------------------------------------------------------------
    //   Get Action
    // ------------------------------------------------------------------------
    int getAction(Object anObject, String fieldName) {
        // Falls through to the default table only when the named table gives ACTION_UNKNOWN, so
        // any matching named rule, remove included, decides the action.
        int action = ACTION_UNKNOWN;
        if (anObject != null) {
            // Check named fields first
            if (fieldName != null && _numNRules > 0) {
                Object rulesObj = _namedRules.get(fieldName);
                if (rulesObj != null) {
                    action = _ruleGetAction(anObject, (HashMap) rulesObj);
                    if (action != ACTION_UNKNOWN) {
                        return action;
                    }
                }
            }
            // didn't find a match -- use default rules
            action = _ruleGetAction(anObject, _rules);
        }
        return action;
    }

    // ------------------------------------------------------------------------
    //   Define a cryptographic hash function
    // ------------------------------------------------------------------------
    private interface _BinaryHash {
        /**
         * hash returns the cached result from the hasher's retained table; hash_compute does the
         * raw computation and is called by _RetainedHash.get on a cache miss.
         */
        public abstract byte[] hash(byte[] value);

        public abstract byte[] hash_compute(byte[] value);
    }

    // ------------------------------------------------------------------------
    //   Rule Hash Code
    // ------------------------------------------------------------------------
    private int _hashRuleMap(int oldHash, Map map) {
        // Folds each class name and its rule vector into the running value; the insertion order of
        // the LinkedHashMap tables fixes the folding order.
        if (map != null) {
            Set set = map.entrySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Class ruleClass = (Class) entry.getKey();
                oldHash = IntHash.HashCode(oldHash, ruleClass.getName());
                oldHash = IntHash.HashCode(oldHash, entry.getValue());
            }
        }
        return oldHash;
    }

    /**
     * Folds the default table first, then each named table preceded by its field name, in
     * insertion order.
     */
    public int hashCode(int oldHash) {
        oldHash = _hashRuleMap(oldHash, _rules);
        Set set = _namedRules.entrySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            oldHash = IntHash.HashCode(oldHash, (String) entry.getKey());
            oldHash = _hashRuleMap(oldHash, (Map) entry.getValue());
        }
        return oldHash;
    }

    /**
     * Ties the lifetime of a group's results to its Values: every stamped Value holds this object,
     * so it can be collected only once none of them is reachable, and finalize then drops the
     * group's entry from _exprResults.
     */
    private class _FinalizeConditionals {
        Object _id;

        /**
         * Only map values that are AnonField are stamped, and their value field is cast to Value,
         * so it must be one.
         */
        _FinalizeConditionals(Object id, Map group) {
            _id = id;
            Set setIn = group.entrySet();
            Iterator iter = setIn.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object mValue = entry.getValue();
                if (mValue instanceof AnonField) {
                    AnonField anonField = (AnonField) mValue;
                    Value value = (Value) anonField.value;
                    // groupReference is the id that _ruleGetValue and _ruleGetAction pass to
                    // _Rule.matches.
                    value.groupReference = _id;                    
                    // The Value's reference keeps this finalizer reachable for as long as the
                    // Value is.
                    value.finalizer = this;
                }
            }
        }

        // Delete conditional expression evaluation results
        // To be called from the Java garbage collector finalize() method.
        protected void finalize() {
            // Runs on the garbage collector's schedule, so a group's results can stay in the table
            // for a while after its Values are gone.
            _exprResults.remove(_id);
        }
    }

    // --------------------------------------------------------------------
    //  Generic numeric map parser
    // --------------------------------------------------------------------
    private class _MapAttribParser {
        /**
         * Counts parse errors; the constructor drops the whole element when it is non-zero.
         */
        int errCount = 0;
        /**
         * Parsed entries in list order, or null when none parsed; the first entry that accepts a
         * value decides.
         */
        Vector mapList = null;

        // objectName is object's XML ID
        _MapAttribParser(int action, NamedNodeMap nnlist, String objectName) {
            // Example: replacement='1024-65535:%1000, 22:0' becomes a range entry that rounds down
            // to thousands and an equality entry that replaces 22 with 0; list='<1024,8080'
            // becomes a less-than-1024 entry and an equals-8080 entry.
            String replaceStr;
            String mapPair [];
            Node replaceNode = null;
            if (action == ACTION_REPLACE) {
                replaceNode = nnlist.getNamedItem(_STR_REPLACE_);
            } else if (action == ACTION_KEEP || action == ACTION_REMOVE) {
                replaceNode = nnlist.getNamedItem(_STR_LIST_);
            }
            _IntCompAttrib node;
            if (replaceNode != null) {
            	// Removing every space lets entries be written with spaces around commas, colons
            	// and operators.
            	replaceStr = replaceNode.getNodeValue().replaceAll(" ",""); //$NON-NLS-1$ //$NON-NLS-2$
            	String compList [] = replaceStr.split(_STR_COMMA_);
            	for (int i=0; i < compList.length; i += 1) {
            		node = null;
            		if (action == ACTION_REPLACE) {
	            		mapPair = compList[i].split(_STR_COLON_);
	            		// An entry without exactly one colon is reported and skipped, and the rest
	            		// of the list is still parsed.
	            		if (mapPair.length == 2) {
	            			node = parseComparison(mapPair[0]);
	            			// parseReplacement returns true on failure, so a bad replacement value
	            			// drops the entry.
	            			if (node != null && parseReplacement(node, mapPair[1])) {
	            				node = null;
	            			}
	            		} else {
	            			_reportError(compList[i],true);
	            		}
            		} else {
            			node = parseComparison(compList[i]);
            		}
            		if (node != null) {
        	    		if (mapList == null) {
        	    			mapList = new Vector();
        	    		}
        	    		mapList.add(node);
            		}
            	}
            } else {
                _logError(" \"" + objectName //$NON-NLS-1$
                        + Messages.getString("AnonPolicy.5")  // $NON-NLS-1$
                        + (action == ACTION_REPLACE ? _STR_REPLACE_ : _STR_LIST_) + '\"');
                errCount += 1;
            }       
        }
        private _IntCompAttrib parseComparison(String to_parse) {
        	// Recognizes '*', 'a-b', '=a', '<a', '>a', '!a', and a bare 'a', which means '=a';
        	// anything that fails to convert is logged and gives null.
        	if (to_parse.equals(_STR_ASTERISK_)) {
        		return new _IntCompAttrib(_COMP_OP_ANY_,0,0);
        	}

        	String compStr = to_parse;
        	int op = _COMP_OP_UNDEF_;
        	int comp1 = 0;
        	int comp2 = 0;
            // Tested before the operators, so any dash makes the entry a range: '-5' splits into
            // an empty lower bound, which fails conversion and is reported.
            String valRange[] = compStr.split(_STR_DASH_);
        	if (valRange.length == 2) {
        		op = _COMP_OP_RNG_;
        		compStr = valRange[0];
        		comp2 = _StringToInt(valRange[1]);
        		// The flag must be tested right after its own conversion, because the next
        		// _StringToInt resets it.
        		if (_reportError(valRange[1])) {
        			return null;
        		}
        	} else if (compStr.startsWith(_STR_EQ_)) {
        		op = _COMP_OP_EQ_;
        	} else if (compStr.startsWith(_STR_LT_)) {
        		op = _COMP_OP_LT_;
        	} else if (compStr.startsWith(_STR_GT_)) {
        		op = _COMP_OP_GT_;
        	} else if (compStr.startsWith(_STR_BANG_)) {
        		op = _COMP_OP_NOT_;
        	}
        	// Strips the one-character operator; in the range case compStr already holds just the
        	// lower bound.
        	if (op != _COMP_OP_UNDEF_ && op != _COMP_OP_RNG_) {
        		compStr = compStr.substring(1);
        	}
    		comp1 = _StringToInt(compStr);
    		if (_reportError(to_parse)) {
    			return null;
    		}
    		if (op == _COMP_OP_UNDEF_) {
    			op = _COMP_OP_EQ_;
    		} else if (op == _COMP_OP_RNG_) {
    			// Reversed bounds such as '20-10' are rejected rather than swapped.
    			if (comp1 > comp2) {
	            	_reportError(compStr,true);
	            	return null;    				
    			}
    		}
    		return new _IntCompAttrib(op,comp1,comp2);
        }
        /**
         * Sets the entry's value operator: '%n' rounds a matched value toward zero to a multiple
         * of n, and a bare number replaces the value. Returns true when the text fails to convert
         * or n is zero, which would later divide by zero.
         */
        private boolean parseReplacement(_IntCompAttrib node, String valStr) {
    		boolean ret_val = false;
    		String intStr = valStr;
        	node.vop = _COMP_OP_EQ_;
            if (intStr.startsWith(_STR_PERCENT_)) {
            	node.vop = _COMP_OP_MOD_;
            	intStr = valStr.substring(1);
            }
            node.value = _StringToInt(intStr);
            if (_reportError(valStr)) {
            	ret_val = true;
            } else if (node.vop == _COMP_OP_MOD_ && node.value == 0) {
            	_reportError(valStr,true);
            	ret_val = true;
            }
            return ret_val;
        }
        private boolean _reportError(String badStr) {
        	return _reportError(badStr,false);
        }
        /**
         * Logs and counts when the last conversion failed or when forced, but returns only the
         * conversion flag, so callers that force a report decide on failure themselves.
         */
        private boolean _reportError(String badStr, boolean fForceReport) {
    		if (_fDecodeError || fForceReport) {
                _logError(" \"" + _STR_REPLACE_ //$NON-NLS-1$
                        + Messages.getString("AnonPolicy.6") // $NON-NLS-1$
                        +  badStr + Messages.getString("AnonPolicy.10")); // $NON-NLS-1$
                errCount += 1;
            }
            return _fDecodeError;
        }        
    }

    // --------------------------------------------------------------------
    //  Comparison and replacement entry for numeric rules
    // --------------------------------------------------------------------
    private class _IntCompAttrib implements IntHashInterface {
    	/**
    	 * op, comp1 and comp2 decide whether a value matches; vop and value tell a replace rule
    	 * how to rewrite it, and vop stays 0 for keep and remove entries.
    	 */
    	int op;
    	int comp1;
    	int comp2;
    	int vop;
    	int value;
    	_IntCompAttrib(int op, int comp1, int comp2) {
    		this(op,comp1,comp2,0,0);
    	}
    	_IntCompAttrib(int op, int comp1, int comp2, int vop, int value) {
    		this.op = op;
    		this.comp1 = comp1;
    		this.comp2 = comp2;
    		this.vop = vop;
    		this.value = value;    		
    	}
    	/**
    	 * Folds all five fields, the replacement included, into the running value.
    	 */
    	public int hashCode(int oldHash) {
    		oldHash = IntHash.HashCode(oldHash, op);
    		oldHash = IntHash.HashCode(oldHash, comp1);
    		oldHash = IntHash.HashCode(oldHash, comp2);
    		oldHash = IntHash.HashCode(oldHash, vop);
    		oldHash = IntHash.HashCode(oldHash, value);
    		return oldHash;    		
    	}
    }
    
    // --------------------------------------------------------------------
    //  Parse a set of IP address/mask strings
    // --------------------------------------------------------------------
    private class _IPAttribParser {
        /**
         * Non-zero when the address text was rejected; callers test it before reading ipAddr or
         * numMaskBits.
         */
        int errCount = 0;
        IPAddrValue ipAddr = null;
        /**
         * Prefix length in bits: the '/n' value, or the address width minus 8 per wildcard octet,
         * or the full width when neither is given.
         */
        int numMaskBits = 0;

        _IPAttribParser(String ipAddrStr, String attribName, String objectName) {
            _parseIPAddrString(ipAddrStr, attribName, objectName);
        }

        private void _parseIPAddrString(String ipAddrStr, String attribName, String objectName) {

            // ip_addr attribute is dotted-decimal address.
            // non-host bits can be specified in two different ways:
            //   * ranges:  "*" == "0-255", "1*" == "1.0-255", "1.2*" == "1.2.0-255",
            //              "1.2.3*" == "1.2.3.0-255"
            //   * mask:    "x.x.x.x/n" where "n" is number of network bits

            ipAddrStr = ipAddrStr.trim();

            String addrStr = new String(ipAddrStr);
            // handle "*" like octet "0x00" for purpose of these types
            // of IP address strings
            int negBits = 0; // number of wildcarded low bits
            int posBits = 0; // prefix length given after "/"
            int starIndex = addrStr.lastIndexOf(_STR_STAR_);
            while (starIndex != -1) {
                addrStr = addrStr.replaceFirst(_STR_STAR_REGEX_, _STR_ZERO_);
                negBits += _NUM_BITS_IN_BYTE_;

                //next star
                starIndex = addrStr.lastIndexOf(_STR_STAR_);
            }

            // are params on the edges?
            int slashIndex = addrStr.lastIndexOf(_STR_SLASH_);
            // A '/n' suffix cannot be combined with a star, and the text must split into exactly
            // two parts at the slash.
            if (slashIndex != -1) {
                // Verify that edge specifier is unique
                if (negBits != 0) {
                    _logError(" \"" + objectName + "\" \"" + attribName // $NON-NLS-1$ //$NON-NLS-2$
                            + "\" \"" + ipAddrStr //$NON-NLS-1$ 
                            + Messages.getString("AnonPolicy.24")); //$NON-NLS-1$
                    errCount++;
                    return;
                }
                String[] strTokens = addrStr.split(_STR_SLASH_);
                if (strTokens.length != 2) {
                    _logError(" \"" + objectName + "\" \"" + attribName // $NON-NLS-1$ //$NON-NLS-2$
                            + "\" \"" + ipAddrStr //$NON-NLS-1$ 
                            + Messages.getString("AnonPolicy.22")); // $NON-NLS-1$
                    errCount++;
                    return;
                }
                try {
                    // A suffix that is not a number is logged as the exception itself rather than
                    // as a formatted message.
                    posBits = Integer.parseInt(strTokens[1]);
                    // looks good -- use the leading string
                    addrStr = strTokens[0];
                } catch (Exception e) {
                    Logger.LogError(e);
                    errCount++;
                    return;
                }
                if (posBits < 0) {
                    _logError(" \"" + objectName + "\" \"" + attribName // $NON-NLS-1$ //$NON-NLS-2$
                            + "\" \"" + ipAddrStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.20")); // $NON-NLS-1$
                    errCount++;
                    return;
                }
            }

            // parse the IP address string

            try {
                // The dotted text is handed to IPAddrValue; any exception it throws counts as one
                // error.
                ipAddr = new IPAddrValue(addrStr);
            } catch (Exception e) {
                Logger.LogError(e);
                errCount += 1;
                return;
            }

            // happy with the base ip-address?  check the host bit length:
            numMaskBits = ipAddr.value.addr.length * _NUM_BITS_IN_BYTE_;
            // The width comes from the parsed byte count, 32 bits for IPv4 and 128 for IPv6, and
            // bounds both the '/n' value and the wildcard bits.
            if (posBits > numMaskBits) {
                _logError(" \"" + objectName + "\" \"" + attribName // $NON-NLS-1$ //$NON-NLS-2$
                        + "\" \"" + ipAddrStr //$NON-NLS-1$
                        + Messages.getString("AnonPolicy.18") + numMaskBits); // $NON-NLS-1$
                errCount += 1;
                return;
            }

            // more checking
            if (negBits > numMaskBits) {
                _logError(" \"" + objectName + "\" \"" + attribName // $NON-NLS-1$ //$NON-NLS-2$
                        + "\" \"" + ipAddrStr //$NON-NLS-1$
                        + Messages.getString("AnonPolicy.16") + ipAddr.value.addr.length // $NON-NLS-1$
                        + Messages.getString("AnonPolicy.15")); // $NON-NLS-1$
                errCount += 1;
                return;
            }

            // valid encoding -- set the network bits
            if (slashIndex != -1) {
                numMaskBits = posBits;
            } else if (negBits > 0) {
                numMaskBits -= negBits;
            }
        }
    }

    // ------------------------------------------------------------------------
    //   _IPAttributeListParser
    // ------------------------------------------------------------------------
    private class _IPAttribListParser {
        int errCount;
        _IPAttribParser[] ipAddrParserList;

        _IPAttribListParser(NamedNodeMap nnlist, String attribName, String objectName) {
            // The list is split on commas here and each piece is trimmed by _IPAttribParser; every
            // piece is parsed even after a failure, and their error counts are summed.
            Node addressNode = nnlist.getNamedItem(attribName);
            if (addressNode != null) {
                // get the IP address string
                String ipAddrListStr = addressNode.getNodeValue().trim();
                String[] listStr = ipAddrListStr.split(_STR_ADDR_SEP_);
                int numIPAddr = listStr.length;
                ipAddrParserList = new _IPAttribParser[numIPAddr];
                for (int i = 0; i < numIPAddr; i += 1) {
                    ipAddrParserList[i] = new _IPAttribParser(listStr[i],
                    		                                  attribName,
                                                              objectName);
                    errCount += ipAddrParserList[i].errCount;
                }
            } else {
                _logError(" \"" + objectName + Messages.getString("AnonPolicy.5") // $NON-NLS-1$ $NON-NLS-2$
                        + _STR_ADDRESS_ + '\"');
                errCount += 1;
            }

        }
    }

    // ------------------------------------------------------------------------
    //   _PPHashKey Class -- prefix-preserving keyed hash
    // ------------------------------------------------------------------------
    private class _PPHashKey extends _CryptoKey {
        /**
         * Scratch buffer reused across calls and reallocated only when the input length changes;
         * hash_compute is synchronized because every call writes into it.
         */
        byte[] _tempBytes;
        int _lastSize;

        _PPHashKey(String fileAttribStr, String sizeAttribStr) {
            super(fileAttribStr, sizeAttribStr);
            _tempBytes = new byte[0];
            _lastSize = 0;
            // Reads its MAC name from the 'pp-mac' attribute instead of 'mac'.
            macAttribStr = _STR_PP_MAC_;
        }

        /**
         * Bit 0 is the most significant bit of byte 0; e.g. index 10 reads byte 1 shifted right by
         * 5. An index out of range, including -1, gives -1.
         */
        private int _getBit(int bitIndex, byte[] bArray) {
            int arrayIndex = bitIndex >> _LOG_BASE_2_OF_8_;
            int retVal = -1;
            if (bitIndex >= 0 && arrayIndex < bArray.length) {
                int offset = bitIndex & (_NUM_BITS_IN_BYTE_ - 1);
                byte aByte = (byte) (bArray[arrayIndex] >> (_NUM_BITS_IN_BYTE_ - 1 - offset));

                // only right most bit in a byte is of interest
                retVal = aByte & 0x01;
            }
            return retVal;
        }

        private void _setBit(int bitIndex, byte[] bArray) {
            _setClearBit(bitIndex, true, bArray);
        }

        /**
         * Out-of-range indices are ignored, which makes the call for bit -1 on the first pass a
         * no-op.
         */
        private void _setClearBit(int bitIndex, boolean fSetBit, byte[] bArray) {
            int arrayIndex = (bitIndex >> _LOG_BASE_2_OF_8_);
            if (bitIndex >= 0 && arrayIndex < bArray.length) {
                int offset = bitIndex & (_NUM_BITS_IN_BYTE_ - 1);
                byte bitMask = (byte) (1 << (_NUM_BITS_IN_BYTE_ - 1 - offset));
                if (fSetBit) {
                    bArray[arrayIndex] |= bitMask;
                } else {
                    bArray[arrayIndex] &= ~bitMask;
                }
            }
        }

        /**
         * Number of significant bits in a non-negative int: 4 gives 3 and 16 gives 5.
         */
        private int _countBits(int anInt) {
            int numBits = 0;
            while (anInt != 0) {
                numBits += 1;
                anInt >>= 1;
            }
            return numBits;
        }

        /**
         * PPHashValue of the given byte array.
         * The value object is created once per retained octet sequence
         * and reused afterwards.
         * @param bytes input
         * @return PPHashValue
         */
        public PPHashValue get_PPHashValue(byte[] bytes) {
            // Cached per distinct byte sequence; the PPHashValue is built on first request and
            // then returned to every caller asking for the same bytes.
            _HashEntry entry = retained.get(bytes, this);
            if (entry.hash_obj == null)
                entry.hash_obj = new PPHashValue(entry.hash);
            return (PPHashValue) entry.hash_obj;
        }

        public byte[] hash(byte[] bytes) {
            _HashEntry entry = retained.get(bytes, this);
            return entry.hash;
        }

        /*
         * Prefix-preserving hash creation.
         *
         * The bytes are treated as a list of bits, most significant first.
         * Bit i of the result is bit i of the input XORed with the low bit of
         * a MAC computed over the input bits 0..i-1, a marker bit and the bit
         * index.  Inputs that share their first n bits therefore produce
         * results that share their first n bits.
         */
        public synchronized byte[] hash_compute(byte[] bytes) {
            if (_lastSize != bytes.length) {
                // Scratch buffer sized for the input bits, one marker bit past the longest prefix,
                // and the bit index written at the end. For a 4-byte IPv4 address, _countBits(4)
                // is 3 and 3 >> 3 is 0, so the buffer is 4 + 0 + 2 = 6 bytes. The marker for the
                // last bit (bit 31) lands in byte 3 and the index 0..31 in byte 5. A 16-byte IPv6
                // address gives 16 + 0 + 2 = 18 bytes: marker bit 127 in byte 15, index 0..127 in
                // byte 17.
                int numBytes = bytes.length + (_countBits(bytes.length) >> _LOG_BASE_2_OF_8_)
                        + 2;
                _tempBytes = new byte[numBytes];
                _lastSize = bytes.length;
            }
            // clear old data
            for (int i = 0; i < _tempBytes.length; i++) {
                _tempBytes[i] = 0x00;
            }
            // Starts as all zero bits; the loop sets bit i where the MAC's low bit is one, and the
            // input is XORed in at the end.
            byte[] result = new byte[bytes.length];

            // iterate by bit
            for (int i = 0; i < (bytes.length << _LOG_BASE_2_OF_8_); i++) {
                // add index to the end of _tempBytes
                int itmp = i;
                // The bit index is written big-endian into the last bytes of the buffer; for any
                // index below 256, only the last byte is written.
                int iend = _tempBytes.length;
                do {
                    _tempBytes[--iend] = (byte) (itmp & 0xFF);
                    itmp = itmp >> _NUM_BITS_IN_BYTE_;
                } while (itmp != 0);

                // copy the previous input bit over its marker
                _setClearBit(i - 1, _getBit(i - 1, bytes) == 1, _tempBytes);

                // mark the bit following the prefix
                _setBit(i, _tempBytes);
                // At this point bits 0..i-1 of _tempBytes hold the input prefix and bit i the
                // marker. On the next pass the marker position receives the real input bit, so
                // nothing has to be cleared between bits. Only bit 0 of the first MAC byte is
                // used.
                if ((mac.doFinal(_tempBytes)[0] & 1) == 1) {
                    // set the bit to one if the low bit of the MAC is one
                    _setBit(i, result);
                }
            }

            // Finally, xor in the original byte array
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) ((result[i] ^ bytes[i]) & 0xFF);
            }
            return result;
        }
    }

    // ------------------------------------------------------------------------
    //   _SHA1Key Class
    // ------------------------------------------------------------------------
    private class _SHA1Key implements _BinaryHash {
        /**
         * MessageDigest keeps state between calls; in this file hash_compute is called only from
         * the synchronized _RetainedHash.get, which serializes those calls.
         */
        private MessageDigest _msgDigest; // digest wrapper
        int errCount;
        protected _RetainedHash retained = new _RetainedHash();

        _SHA1Key() {
            errCount = 0;
            try {
                // A missing algorithm is logged and counted; the constructor adds errCount to the
                // policy's total.
                _msgDigest = MessageDigest.getInstance(_STR_SHA1_ALG_);
            } catch (Exception e) {
                Logger.LogError(e);
                errCount++;
            }
        }

        /**
         * SHA1Value of the given byte array.
         * The value object is created once per retained octet sequence
         * and reused afterwards.
         * @param bytes input
         * @return SHA1Value
         */
        public SHA1Value get_SHA1Value(byte[] bytes) {
            // Same caching pattern as the other hashers, yielding an SHA1Value over the digest
            // bytes.
            _HashEntry entry = retained.get(bytes, this);
            if (entry.hash_obj == null)
                entry.hash_obj = new SHA1Value(entry.hash);
            return (SHA1Value) entry.hash_obj;
        }

        public byte[] hash(byte[] bytes) {
            _HashEntry entry = retained.get(bytes, this);
            return entry.hash;
        }

        public byte[] hash_compute(byte[] bytes) {
            return _msgDigest.digest(bytes);
        }
    }

    // ------------------------------------------------------------------------
    //   _CryptoKey Class
    // ------------------------------------------------------------------------
    private class _CryptoKey extends MPSHMAC implements _BinaryHash {
        /**
         * Name of the attribute that selects a shared MAC from the fields map: 'mac' here,
         * 'pp-mac' in the prefix-preserving subclass.
         */
        protected String macAttribStr;
        /**
         * Each key holder has its own cache of results, so the same bytes hashed with different
         * keys never share an entry.
         */
        protected _RetainedHash retained;

        /**
         * The attribute names are passed to the MPSHMAC base, which also supplies the file, size
         * and mac fields used below.
         */
        protected _CryptoKey(String fileAttribStr, String sizeAttribStr) {
            super(fileAttribStr, sizeAttribStr);
            this.macAttribStr = _STR_MAC_;
            retained = new _RetainedHash();
        }

        // ----------------------------------------------------------------
        // updateAttributes
        // ---------------------------------------------------------------- 
        public int updateAttributes(NamedNodeMap nnlist) {

            // Look for the MAC, key file and key size attributes
            // of the policy element.
            int errCount = 0;
            // Reads three optional attributes of one policy element: a MAC name resolved through
            // the fields map, a key file name and a key size. A value may be repeated in a later
            // element only if it agrees with the earlier one. A blank value, an unknown MAC name,
            // a MAC name without a fields map, or a size other than 128, 256 or 1024 is counted as
            // an error.
            Node mNode = nnlist.getNamedItem(macAttribStr);
            if (mNode != null) {
                String mKey = mNode.getNodeValue().trim();
                if (mKey.equals("")) { //$NON-NLS-1$
                    _logError(" " + macAttribStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.50")); //$NON-NLS-1$
                    errCount += 1;
                } else {
                    if (_fieldDict != null) {
                        MPSHMAC aMac = (MPSHMAC) _fieldDict.get(mKey);
                        if (aMac == null) {
                            _logError(" \"" + _STR_FIELDS_ //$NON-NLS-1$
                                    + Messages.getString("AnonPolicy.5") // $NON-NLS-1$
                                    + mKey + '"');
                            errCount += 1;
                        } else if (mac == null) {
                            // Adopting a shared MAC sets mac, which makes createSecretKey return
                            // without reading or generating a key file.
                            setTo(aMac);
                        } else if (matches(aMac) == false) {
                            _logError(" " + macAttribStr //$NON-NLS-1$
                                    + Messages.getString("AnonPolicy.54") // $NON-NLS-1$
                                    + mac
                                    + Messages.getString("AnonPolicy.53") // $NON-NLS-1$
                                    + mKey
                                    + Messages.getString("AnonPolicy.46")); //$NON-NLS-1$
                            errCount += 1;
                        }
                    } else {
                        _logError(" \"" + _STR_FIELDS_ //$NON-NLS-1$
                                + Messages.getString("AnonPolicy.31")); //$NON-NLS-1$
                        errCount += 1;
                    }
                }
            }

            // Check key-filename.  Multiple file name specifiers are 
            // legal as long as they are identical
            Node fNode = nnlist.getNamedItem(fileAttribStr);
            if (fNode != null) {
                String cFile = fNode.getNodeValue().trim();
                if (cFile.equals("")) { //$NON-NLS-1$
                    _logError(" " + fileAttribStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.50")); //$NON-NLS-1$
                    errCount += 1;
                } else if (file == null) {
                    file = cFile;
                } else if (file.equals(cFile) == false) {
                    _logError(" " + fileAttribStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.54") // $NON-NLS-1$
                            + file
                            + Messages.getString("AnonPolicy.53") // $NON-NLS-1$
                            + cFile
                            + Messages.getString("AnonPolicy.46")); //$NON-NLS-1$
                    errCount += 1;
                }
            }

            // Check key size.  Multiple key size specifiers are 
            // legal as long as only one is set
            Node sNode = nnlist.getNamedItem(sizeAttribStr);
            if (sNode != null) {
                String cSize = sNode.getNodeValue().trim();
                if (cSize.equals("")) { //$NON-NLS-1$
                    _logError(" " + sizeAttribStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.50")); //$NON-NLS-1$
                    errCount += 1;
                } else {
                    try {
                        int size = Integer.parseInt(cSize);
                        switch (size) {
                        case 128:
                        case 256:
                        case 1024:
                            // Zero means no size has been chosen yet.
                            if (this.size == 0) {
                                this.size = size;
                            } else {
                                _logError(" " + sizeAttribStr //$NON-NLS-1$
                                        + Messages.getString("AnonPolicy.48") // $NON-NLS-1$
                                        + this.size
                                        + Messages.getString("AnonPolicy.47")// $NON-NLS-1$
                                        + size + Messages.getString("AnonPolicy.46")); //$NON-NLS-1$
                                errCount += 1;
                            }
                            break;
                        default:
                            _logError(" " + sizeAttribStr //$NON-NLS-1$
                                    + Messages.getString("AnonPolicy.44") // $NON-NLS-1$
                                    + size);
                            errCount += 1;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        _logError(" " + sizeAttribStr //$NON-NLS-1$
                                + Messages.getString("AnonPolicy.42") // $NON-NLS-1$
                                + cSize + '\"');
                        errCount += 1;
                    }
                }
            }
            return errCount;
        }

        // ----------------------------------------------------------------
        // createSecretKey
        // ----------------------------------------------------------------
        protected int createSecretKey(boolean fCreate) {
            // Does nothing unless a rule needs the key, and nothing more if a shared MAC was
            // already adopted. Otherwise it reads an existing key file, whose length must match
            // any given size or, with no size given, be 16, 32 or 128 bytes. With no file it
            // generates a key of the given size and tries to write it out. Finally it initializes
            // the Mac with the key.
            int errCount = 0;
            if (fCreate) {
                if (mac != null)
                    return errCount;
                // keyed action used and parameters
                // supplied -- create/read key
                if (file == null) {
                    _logError(" \"" + fileAttribStr //$NON-NLS-1$
                            + Messages.getString("AnonPolicy.31")); // $NON-NLS-1$
                    return ++errCount;
                }
                File keyFile = new File(file);
                SecretKeySpec secretKey = null;
                if (keyFile.exists()) {
                    long numBytes = keyFile.length();
                    // Sizes are compared in bits, e.g. a 32-byte file gives 256 bits.
                    int numBits = ((int) numBytes) * _NUM_BITS_IN_BYTE_;
                    if (size > 0) {
                        if (size != numBits) {
                            _logError(" " + fileAttribStr //$NON-NLS-1$
                                    + "  \"" //$NON-NLS-1$
                                    + file
                                    + Messages.getString("AnonPolicy.34") // $NON-NLS-1$
                                    + numBytes
                                    + Messages.getString("AnonPolicy.37")// $NON-NLS-1$
                                    + size / _NUM_BITS_IN_BYTE_
                                    + Messages.getString("AnonPolicy.33")); //$NON-NLS-1$
                            errCount += 1;
                        }
                    } else {
                        switch (numBits) {
                        default:
                            _logError(" " + fileAttribStr //$NON-NLS-1$
                                    + "  \"" //$NON-NLS-1$
                                    + file
                                    + Messages.getString("AnonPolicy.34") // $NON-NLS-1$
                                    + numBytes
                                    + Messages.getString("AnonPolicy.33") //$NON-NLS-1$
                            );
                            errCount += 1;
                            break;
                        case 128:
                        case 256:
                        case 1024:
                            size = numBits;
                        }
                    }
                    if (errCount > 0)
                        return errCount;

                    // Read the saved key.  Loop until end of file or
                    // enough bytes are read.
                    try {
                        byte[] bytes = new byte[(int) numBytes];
                        InputStream is = new FileInputStream(keyFile);
                        int numRead = 0;
                        // read may return fewer bytes than asked for, so the loop continues until
                        // the array is full or read returns -1 at end of stream.
                        for (int offset = 0; offset < bytes.length
                                && (numRead = is.read(bytes, offset, bytes.length
                                        - offset)) >= 0;) {
                            offset += numRead;
                        }
                        // close the stream
                        is.close();
                        secretKey = new SecretKeySpec(bytes, _STR_HMAC_ALG_);
                    } catch (Exception e) {
                        Logger.LogError(e);
                        errCount += 1;
                    }
                } else {
                    // Without an existing file a size is required, because the generator needs a
                    // bit length.
                    if (size == 0) {
                        _logError(" " + sizeAttribStr //$NON-NLS-1$
                                + Messages.getString("AnonPolicy.31")); // $NON-NLS-1$
                        return ++errCount;
                    }
                    try { // Create new key
                        KeyGenerator keyGenerator = KeyGenerator
                                .getInstance(_STR_HMAC_ALG_);
                        keyGenerator.init(size);
                        // The new key is used for this run even if saving it fails below; in that
                        // case the next run finds no file and generates a different key.
                        secretKey = (SecretKeySpec) keyGenerator.generateKey();

                        Logger.LogInformative(_moduleName + " " + fileAttribStr //$NON-NLS-1$
                                + "  \"" //$NON-NLS-1$
                                + file
                                + Messages.getString("AnonPolicy.29") // $NON-NLS-1$
                                + size / _NUM_BITS_IN_BYTE_
                                + Messages.getString("AnonPolicy.28")); //$NON-NLS-1$

                        // save the key
                        try {
                            FileOutputStream os = new FileOutputStream(keyFile);
                            os.write(secretKey.getEncoded(), 0,
                                    secretKey.getEncoded().length);
                            os.close();
                        } catch (Exception e) {
                            // failing to save the key is only reported
                            Logger.LogInformative(e);
                        }
                    } catch (Exception e) {
                        Logger.LogError(e);
                        errCount += 1;
                    }
                }

                if (errCount == 0) {
                    // Got the key spec -- initialize the MAC generator
                    try {
                        mac = Mac.getInstance(_STR_HMAC_ALG_);
                        mac.init(secretKey);
                    } catch (Exception e) {
                        Logger.LogError(e);
                        errCount += 1;
                    }
                }
            }
            return errCount;
        }
 
        /**
         * HMACValue of the given byte array.
         * The value object is created once per retained octet sequence
         * and reused afterwards.
         * @param bytes input
         * @return HMACValue
         */
        public HMACValue get_HMACValue(byte[] bytes) {
            _HashEntry entry = retained.get(bytes, this);
            if (entry.hash_obj == null)
                entry.hash_obj = new HMACValue(entry.hash);
            return (HMACValue) entry.hash_obj;
        }

        public byte[] hash(byte[] bytes) {
            _HashEntry entry = retained.get(bytes, this);
            return entry.hash;
        }

        /**
         * Mac.doFinal resets the Mac afterwards, so each call hashes only its own bytes.
         */
        public byte[] hash_compute(byte[] bytes) {
            return mac.doFinal(bytes);
        }
    }

    // ------------------------------------------------------------------------
    //   Retained Hashes
    // ------------------------------------------------------------------------
    private class _RetainedHash {
        /**
         * Maps _HashKey to _HashEntry; get is synchronized, so lookup, insertion and cleanup
         * happen as one step.
         */
        Map table;
        /**
         * Calls since the last cleanup.
         */
        long count;
        /**
         * Number of calls between cleanups.
         */
        long clean;
        /**
         * Entries seen fewer times than this at cleanup are dropped.
         */
        long threshold;

        _RetainedHash() {
            table = new Hashtable();
            count = 0;
            clean = 100000;
            threshold = 5;
        }

        /**
         * Returns the cached entry for the bytes, computing and storing it on a miss, and bumps
         * its use count. Once more than 100000 calls have passed, it drops entries seen fewer than
         * 5 times and halves the counts of the rest. Example: an entry seen 12 times survives with
         * a count of 6, and one seen 4 times is removed.
         */
        public synchronized _HashEntry get(byte[] value, _BinaryHash hasher) {
            // The key keeps a reference to the caller's array without copying it, so callers must
            // not change the array afterwards.
            _HashKey key = new _HashKey(value);
            _HashEntry retVal = (_HashEntry) table.get(key);
            if (retVal == null) {
                retVal = new _HashEntry(key, hasher.hash_compute(value));
                table.put(key, retVal);
            }
            retVal.observed();
            if (++count > clean) {
                int before = table.size();
                Iterator i = table.values().iterator();
                while (i.hasNext()) {
                    _HashEntry e = (_HashEntry) i.next();
                    if (e.count < threshold)
                        i.remove();
                    e.count >>= 1;
                }
                int after = table.size();
                Logger
                        .LogInformative("After " + count //$NON-NLS-1$
                                + " calls, Hashtable size cleaned from " //$NON-NLS-1$
                                + before + " to " + after //$NON-NLS-1$
                                + " entries for " //$NON-NLS-1$
                                + hasher.getClass().getName());
                count = 0;
            }
            return retVal;
        }
    }

    // ------------------------------------------------------------------------
    //   Hash Entry -- an initially recyclable hash
    // ------------------------------------------------------------------------
    private class _HashEntry {
        /**
         * Use count since it was last halved; it stops growing at Long.MAX_VALUE.
         */
        long count = 0;
        _HashKey key;
        byte[] hash;
        /**
         * Value object built by the get_ methods; null until one of them first asks for it.
         */
        BinaryValue hash_obj;

        public _HashEntry(_HashKey key, byte[] hash) {
            this.key = key;
            this.hash = hash;
            hash_obj = null;
        }

        public void observed() {
            if (count < Long.MAX_VALUE)
                ++count;
        }
    }

    // ------------------------------------------------------------------------
    //   Hash Key
    // ------------------------------------------------------------------------
    // An empty array is a legal key.

    private class _HashKey {
        public byte[] value;
        public int hashcode;

        /**
         * Spreads the bytes over 32 bits: the first byte is shifted to the top and the others at
         * evenly decreasing shifts, never below 0. For 4 bytes the step is 24 / 3 = 8, giving
         * shifts 24, 16, 8 and 0; for 16 bytes the step is 1, giving shifts 23 down to 9. Bytes
         * are sign-extended when promoted to int, so a byte such as 0x80 also sets every bit above
         * it before the XOR.
         */
        public _HashKey(byte[] value) {
            this.value = value;
            if (value.length > 1) {
                hashcode = value[0] << 24;
                int delta = 24 / (value.length - 1);
                if (delta < 1) {
                    delta = 1;
                }
                int shift = 24 - delta;
                for (int i = 1; i < value.length; i++) {
                    hashcode ^= value[i] << shift;
                    shift -= delta;
                    // keep the shift in range for long arrays
                    if (shift < 0) {
                        shift = 0;
                    }
                }
            } else if (value.length == 1) {
                // A one-byte key hashes to its sign-extended value, an empty one to 0.
                hashcode = value[0];
            } else {
                hashcode = 0;
            }
        }

        public int hashCode() {
            return hashcode;
        }

        /**
         * Compares the contents byte by byte, consistent with the content-based hash code.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof _HashKey))
                return false;
            _HashKey other = (_HashKey) o;
            if (other.value.length != value.length)
                return false;
            for (int i = 0; i < value.length; i++) {
                if (other.value[i] != value[i])
                    return false;
            }
            return true;
        }
    }

    // ------------------------------------------------------------------------
    //   _StringRule is for string replacement using regex
    // ------------------------------------------------------------------------
	private class _StringRule extends _Rule {
		/**
		 * Ordered regex and substitution pairs parsed from the replacement attribute; null when
		 * none were given, in which case the rule matches every string.
		 */
		private Vector _regexSubst;
		/**
		 * Single-entry cache of the last match, shared by matches and getValue so that the
		 * patterns run once per value.
		 */
		private _MatchSet _aMatchSet;
		/**
		 * Pattern and syntax errors in the replacement text; the constructor drops the element
		 * when this is non-zero.
		 */
		int errCount;
		
		private class _RegexSubst {
			String regexStr;
			String substStr;
			Pattern regexPatt;
			_RegexSubst(String regexStr, String substStr) {
				this.regexStr = regexStr;
				this.substStr = substStr;
				try {
					// A bad pattern is logged and counted, leaving regexPatt null; the counted
					// error keeps the policy from becoming good.
					regexPatt = Pattern.compile(regexStr);
				} catch (Exception e) {
					_logError(": policy string has an illegal regular expression: \"" //$NON-NLS-1$
							        + regexStr + "\""); //$NON-NLS-1$
		        	errCount += 1;
				}
			}
			/**
			 * Fills the template: a backslash followed by N becomes group N, highest group first,
			 * so that group 12 is replaced before the reference to group 1 could consume its
			 * prefix; then a backslash followed by '&' becomes the whole match. Unmatched groups
			 * insert nothing, and quoteReplacement keeps '$' and backslashes in group text
			 * literal.
			 */
			String substitute(Matcher matcher) {
				int numGroups = matcher.groupCount();
				String retStr = substStr;
				for (int i=numGroups; i > 0; i--) {
					String group = matcher.group(i);
					retStr = retStr.replaceAll("\\\\"+i, Matcher.quoteReplacement(group == null ? "" : group)); //$NON-NLS-1$
				}
				retStr = retStr.replaceAll("\\\\&", Matcher.quoteReplacement(matcher.group(0))); //$NON-NLS-1$
				return retStr;
			}
		}
		// Cached Matcher
		private class _MatchSet {
			Matcher matcher;
			_RegexSubst subst;
			Object anObject;
			String substitute() {
				return subst.substitute(matcher);
			}
		}
		// parses "/regex/subst/" sequences from the replacement attribute
		_StringRule(int action, NamedNodeMap nnlist) {
			// Scans the replacement text once: a slash opens the regex, the next slash closes it
			// and opens the substitution, and the third closes the pair; text outside a pair is
			// ignored. A backslash is dropped and makes a following slash or backslash literal, so
			// the attribute '/(.*)@(.*)/x@\\2/' gives the template 'x@\2' and turns 'bob@host'
			// into 'x@host'. A backslash before any other character is simply dropped, so a class
			// such as \d must be written \\d.
			super(action);
			_aMatchSet = new _MatchSet();
			if (nnlist != null) {
				Node replaceNode = nnlist.getNamedItem(_STR_REPLACE_);
				if (replaceNode != null) {
			        String replaceStr = replaceNode.getNodeValue().trim();
			        int repState = _FSM_REP_STATE_INIT_;
			        int repAction = _FSM_REP_ACT_OTHER_;
			        StringBuffer regexBuff = null;
			        StringBuffer substBuff = null;
	        		for (int i=0; i < replaceStr.length(); i+=1) {
	        			char aChar = replaceStr.charAt(i);
	        			switch (aChar) {
	        			case _CHAR_SLASH_:
	        				if (repAction == _FSM_REP_ACT_BSLASH_) {
	        					repAction = _FSM_REP_ACT_OTHER_;
	        				} else {
	        					repAction = _FSM_REP_ACT_SLASH_;
	        				}
	        				break;
	        			case _CHAR_BSLASH_:
	        				if (repAction == _FSM_REP_ACT_BSLASH_) {
	        					repAction = _FSM_REP_ACT_OTHER_;
	        				} else {
	        					repAction = _FSM_REP_ACT_BSLASH_;
	        				}
	        				break;
	        			default:
	        				repAction = _FSM_REP_ACT_OTHER_;
	        				break;
	        			}
	        			int newState = repState;
	        			switch (repAction) {
	        			case _FSM_REP_ACT_SLASH_:
	        				switch (repState) {
	        				case _FSM_REP_STATE_INIT_:
	       					newState = _FSM_REP_STATE_REGEX_;
	       					regexBuff = new StringBuffer();		        					
	        					break;
	        				case _FSM_REP_STATE_REGEX_:
	       					newState = _FSM_REP_STATE_SUBST_;
	       					substBuff = new StringBuffer();		        					
	        					break;
	        				case _FSM_REP_STATE_SUBST_:
	       					newState = _FSM_REP_STATE_INIT_;
	       					String regexStr = regexBuff.toString();
	       					String substStr = substBuff.toString();
	       					_RegexSubst regexSubst = new _RegexSubst(regexStr, substStr);
	       					if (_regexSubst == null) {
	       						_regexSubst = new Vector();
	       					}
	       					_regexSubst.add(regexSubst);
	        					regexBuff = null;
	       					substBuff = null;
	        					break;
	        				}
	        				break;
	        			case _FSM_REP_ACT_BSLASH_:
	        				break;
	        			default:
	        				switch (repState) {
	        				case _FSM_REP_STATE_REGEX_:
	        					regexBuff.append(aChar);
	        					break;
	        				case _FSM_REP_STATE_SUBST_:
	        					substBuff.append(aChar);
	        					break;        				
	        				}
	        				break;
	        			}
	        			repState = newState;
	        		}
	        		// A pair still open at the end of the text is reported as missing its
	        		// substitution or its closing slash.
	        		if (regexBuff != null) {
	        			if (substBuff == null) {
	        				_logError(": policy string (" + regexBuff //$NON-NLS-1$
                                 + ") " //$NON-NLS-1$
                                 +  " rule missing substitution expression"); //$NON-NLS-1$
	        			} else {
	        				_logError(": policy string (" + regexBuff //$NON-NLS-1$
                                    + _CHAR_SLASH_ + substBuff + ") " //$NON-NLS-1$
                                    +  " rule missing trailing '" + _CHAR_SLASH_ + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
	        			errCount += 1;
	        		}
				}
			}
		}
		/**
		 * Returns the shared match set for the first pattern that matches the whole string, or
		 * null. The cache test is by identity, so the match found by matches() is reused by the
		 * getValue call that follows on the same object.
		 */
		private _MatchSet _getMatch(Object anObject) {
			if (action == ACTION_REPLACE && _regexSubst != null) {
				// check cached values first
				if (_aMatchSet.anObject == anObject) {
					if (_aMatchSet.anObject.equals(anObject)) {
					    return _aMatchSet;
					}
				}
				// Cleared before searching, so a failed search leaves no stale hit for this
				// object.
				_aMatchSet.anObject = null;
				StringValue strValue = (StringValue) anObject;
				for (int i=0; i < _regexSubst.size(); i++) {
					_RegexSubst regexSubst = (_RegexSubst) _regexSubst.get(i);
					Matcher matcher = regexSubst.regexPatt.matcher(strValue.value);
					if (matcher.matches()) {
						_aMatchSet.anObject = anObject;
						_aMatchSet.matcher = matcher;
						_aMatchSet.subst = regexSubst;
						return _aMatchSet;
					}
				}
			}
			return null;
		}
		/**
		 * Keep and remove string rules, and replace rules without pairs, match every string.
		 */
		boolean matches(Object anObject) {
			if (action == ACTION_REPLACE && _regexSubst != null) {
				return _getMatch(anObject) != null;
			}
			return true;
		}
		/**
		 * The base turns a remove into null; otherwise the first matching pair's substitution
		 * becomes the result, returned as a String rather than a StringValue.
		 */
		Object getValue(Object anObject) {
			if ((anObject = super.getValue(anObject)) != null) {
				_MatchSet matchSet = _getMatch(anObject);
				if (matchSet != null) {
					return matchSet.substitute();
				}
			}
			return anObject;
		}
		/**
		 * Folds each pattern and template text, in list order, after the action.
		 */
		public int hashCode(int oldHash) {
			oldHash = super.hashCode(oldHash);
			if (action == ACTION_REPLACE && _regexSubst != null) {
				for (int i=0; i < _regexSubst.size(); i++) {
					_RegexSubst regexSubst = (_RegexSubst) _regexSubst.get(i);
					oldHash = IntHash.HashCode(oldHash,regexSubst.regexStr);
					oldHash = IntHash.HashCode(oldHash,regexSubst.substStr);
				}
			}
			return oldHash;    		
		}
	}
	
    // ------------------------------------------------------------------------
    //   _ProtocolRule is for protocol numbers
    // ------------------------------------------------------------------------
    private class _ProtocolRule extends _Rule {
        _ProtocolRule(int action) {
            super(action);
        }
    }

    // ------------------------------------------------------------------------
    //   _PortRule is for port numbers
    // ------------------------------------------------------------------------
    private class _PortRule extends _NumericRule {
        _PortRule(int action,_MapAttribParser mapParser) {
        	super(action,mapParser);
        }
    }

    // ------------------------------------------------------------------------
    //   _IntRule is for general integer numbers
    // ------------------------------------------------------------------------
    private class _IntRule extends _NumericRule {
        _IntRule(int action,_MapAttribParser mapParser) {
        	super(action,mapParser);
        }
    }

    // ------------------------------------------------------------------------
    //   _EventRule is for event numbers
    // ------------------------------------------------------------------------
    private class _EventRule extends _NumericRule {
        _EventRule(int action,_MapAttribParser mapParser) {
        	super(action,mapParser);
        }
    }
    
    // ------------------------------------------------------------------------
    //   _NumericRule is a base class for _IntRule, _PortRule and _EventRule
    // ------------------------------------------------------------------------
    private class _NumericRule extends _Rule {
    	_IntCompAttrib lastMatch = null;
    	Vector mapList;
        _NumericRule(int action, _MapAttribParser mapParser) {
        	super(action);

        	if (mapParser != null) {
        		this.mapList = mapParser.mapList;
        	} else {
        		this.mapList = null;
        	}
        }
        /**
         * With a list, a value matches when some entry accepts it, whatever the action, so the
         * list chooses which values keep, remove or replace applies to.
         */
        boolean matches(Object anObject) {
            boolean ret_val = action != ACTION_REMOVE;
            if (mapList != null) {
            	IntValue intValue = (IntValue) anObject;
                ret_val = intCompAttrib(intValue.value) != null; 
            }
            return ret_val;
        }
        /**
         * Replace rewrites a value using the first entry that accepts it: with '%1000', 8080
         * becomes 8000, and with ':0' it becomes 0. The input is duplicated before being changed,
         * and returned as it is when the value would not change. It relies on matches having
         * accepted the value, since compAttrib is used without a null check.
         */
        Object getValue(Object anObject) {
            Object ret_val = super.getValue(anObject);
            if (action == ACTION_REPLACE && ret_val != null && mapList != null) {
            	IntValue intValue = (IntValue) anObject;
            	_IntCompAttrib compAttrib = intCompAttrib(intValue.value);
            	int valOut = intValue.value;
            	if (compAttrib.vop == _COMP_OP_EQ_) {
            		valOut = compAttrib.value;
            	} else if (compAttrib.vop == _COMP_OP_MOD_) {
            		valOut = (valOut / compAttrib.value) * compAttrib.value;
            	}
            	if (valOut != intValue.value) {
                	intValue = (IntValue) intValue.duplicate();
                	intValue.set(valOut);
                	ret_val = intValue;
            	}
            }
            return ret_val;
        }
        
        /**
         * The first entry in list order that the value satisfies. synchronized because lastMatch
         * is shared by every caller of this rule.
         */
        synchronized _IntCompAttrib intCompAttrib(int valIn) {
			_IntCompAttrib ret_val = null;
            if (ret_val == null && mapList != null) {
				Iterator iter = mapList.iterator();
				_IntCompAttrib compAttrib;
				while (iter.hasNext()) {
					compAttrib = (_IntCompAttrib) iter.next();
					if (compAttribMatch(compAttrib, valIn)) {
						ret_val = compAttrib;
						lastMatch = ret_val;
						break;
					}
				}
			}
			return ret_val;    		
        }
        /**
         * Operators not listed here, such as the undefined and modulo codes, never match.
         */
        boolean compAttribMatch(_IntCompAttrib compAttrib, int valIn) {
        	boolean ret_val = false;
    		switch (compAttrib.op) {
    		case _COMP_OP_ANY_: ret_val = true; break;
    		case _COMP_OP_EQ_ : ret_val = valIn == compAttrib.comp1; break;
    		case _COMP_OP_LT_ : ret_val = valIn < compAttrib.comp1; break;
    		case _COMP_OP_GT_ : ret_val = valIn > compAttrib.comp1; break;
    		case _COMP_OP_NOT_: ret_val = valIn != compAttrib.comp1; break;
    		case _COMP_OP_RNG_: ret_val = valIn >= compAttrib.comp1 && valIn <= compAttrib.comp2;break;
    		}
            return ret_val;
		}
        public int hashCode(int oldHash) {
        	oldHash = super.hashCode(oldHash);
        	if (mapList != null) {
        		for (int i=0; i < mapList.size(); i++) {
        			_IntCompAttrib compAttrib = (_IntCompAttrib) mapList.get(i);
        			oldHash = compAttrib.hashCode(oldHash);
        		}
        	}
        	return oldHash;    		
        }
    }

    // ------------------------------------------------------------------------
    //   _IPRule is for IP addresses
    // ------------------------------------------------------------------------
    private class _IPRule extends _Rule {
        /**
         * Stored already masked by netMask, so matches can compare masked input bytes with it
         * directly.
         */
        IPAddrValue ipAddr;
        IPAddrValue netMask;
        /**
         * For replace and octet-replace, the paired replacement address; for mask-bits, the mask
         * of bits kept from the input, or null when no bit count was given.
         */
        IPAddrValue replaceIpAddr;

        _IPRule(int action) {
            super(action);
        }

        /**
         * netMask is built first because applyNetMask(ipAddr) reads it.
         */
        _IPRule(int action, IPAddrValue ipAddr, int numMaskBits) {
            super(action);
            // create the mask and store the masked address
            netMask = makeNetMask(ipAddr, numMaskBits);
            this.ipAddr = applyNetMask(ipAddr);
            this.replaceIpAddr = null;
        }

        /**
         * Wraps raw bytes as an address value; if the byte array is rejected, the error is logged
         * and null is returned.
         */
        IPAddrValue makeAddress(byte [] addr) {
            try {
                EmeraldIPAddr newAddr = new EmeraldIPAddr(addr);
                return new IPAddrValue(newAddr);
            } catch (Exception e) {
                Logger.LogError(e);
                return null;
            }
        }

        IPAddrValue makeNetMask(int numMaskBits) {
        	return makeNetMask(ipAddr.value.addr.length,numMaskBits);
        }
        IPAddrValue makeNetMask(IPAddrValue anAddr, int numMaskBits) {
           	return makeNetMask(anAddr.value.addr.length,numMaskBits);
        }
        IPAddrValue makeNetMask(int addrBytes, int numMaskBits) {
            byte[] maskBytes = new byte[addrBytes];
            int numMaskBytes = numMaskBits / _NUM_BITS_IN_BYTE_;
            int leftoverBits = numMaskBits & (_NUM_BITS_IN_BYTE_ - 1);
            for (int i = 0; i < numMaskBytes; i++) {
                maskBytes[i] = (byte) 0xff;
            }
            for (int i = numMaskBytes; i < addrBytes; i++) {
            	maskBytes[i] = (byte) 0x00;
            }

            // partial mask byte for the leftover bits
            if (leftoverBits > 0 && numMaskBytes < addrBytes) {
                maskBytes[numMaskBytes] = (byte) ((0xff << (_NUM_BITS_IN_BYTE_ - leftoverBits)) & 0xff);
            }
            return makeAddress(maskBytes);
        }

        IPAddrValue applyNetMask(IPAddrValue anAddr) {
        	return applyNetMask(anAddr, netMask);
        }

        /**
         * ANDs byte by byte over the address length, so the mask must be at least as long as the
         * address.
         */
        IPAddrValue applyNetMask(IPAddrValue anAddr, IPAddrValue mask) {
            byte[] ipBytes = anAddr.value.addr;
            byte[] maskBytes = mask.value.addr;
            byte[] newBytes = new byte[ipBytes.length];
            for (int i = 0; i < ipBytes.length; i++) {
                newBytes[i] = (byte) (ipBytes[i] & maskBytes[i]);
            }
            return makeAddress(newBytes);
        }

        /**
         * Copies the bytes, so the returned value shares no array with the source.
         */
        IPAddrValue cloneIPAddr(IPAddrValue anAddr) {
            try {
            	int addrBytes = anAddr.value.addr.length;
            	byte [] bytes = new byte[addrBytes];
                for (int i=0; i < addrBytes; i++) {
                    bytes[i] = anAddr.value.addr[i];
                }
            	return makeAddress(bytes);
            } catch (Exception e) {
                Logger.LogError(e);
                return null;
            }        	
        }

        int numAddrBits() {
            return ipAddr.value.addr.length*_NUM_BITS_IN_BYTE_;
        }
        
        public String toString() {
            String ret_val =  this.getClass().getName()+"(";
            ret_val = ret_val + "action="+this.action;
            ret_val = ret_val + ",addr="+this.ipAddr;
            ret_val = ret_val + ",mask="+this.netMask;
            if (replaceIpAddr != null) {
                ret_val = ret_val + ",replaceIpAddr="+this.replaceIpAddr;            	
            }
            return ret_val + ")";
        }

        boolean matches(Object anObject) {
            EmeraldIPAddr addr = ((IPAddrValue) anObject).value; 
            if (addr.addr_type != ipAddr.value.addr_type)
                return false;

            byte[] ipBytes = ipAddr.value.addr;
            byte[] maskBytes = netMask.value.addr;
            byte[] addrBytes = addr.addr;
            for (int i = 0; i < ipAddr.value.addr.length; i++) {
                if ((addrBytes[i] & maskBytes[i]) != ipBytes[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * After the base handles remove, the action picks the output: a keyed digest of the input
         * bytes from one of the policy's hashers, a masked or fixed address, or an octet merge;
         * keep reaches no case and returns the input.
         */
        Object getValue(Object anObject) {
            if ((anObject = super.getValue(anObject)) != null) {
                IPAddrValue ipAddrObj = (IPAddrValue) anObject;
                byte[] addrBytes = ipAddrObj.value.addr;
                switch (action) {
                case ACTION_SHA1:
                    anObject = _sha1Key.get_SHA1Value(addrBytes);
                    break;
                case ACTION_HMAC:
                    anObject = _hmacKey.get_HMACValue(addrBytes);
                    break;
                case ACTION_PPRESERVE:
                    anObject = _ppresKey.get_PPHashValue(addrBytes);
                    break;
                case ACTION_MASK_BITS:
                	if (replaceIpAddr != null) {
                		anObject = applyNetMask(ipAddrObj, replaceIpAddr);
                	} else {
                		anObject = cloneIPAddr(ipAddr);
                	}
                    break;
                case ACTION_REPLACE:
                	anObject = cloneIPAddr(replaceIpAddr);
                	break;
                case ACTION_OCT_REPL:
                	byte[] repBytes = replaceIpAddr.value.addr;
                	byte[] maskBytes = netMask.value.addr;
                	byte[] newBytes = new byte[addrBytes.length];
                	for (int i=0; i < addrBytes.length; i+=1) {
                		newBytes[i] = (byte)((repBytes[i] & maskBytes[i]) | (addrBytes[i] & ~maskBytes[i]));
                	}
                	anObject = makeAddress(newBytes);
                	break;
                }
            }
            return anObject;
        }

        /**
         * Keyed actions also fold in their key's bytes, and replace actions fold in the
         * replacement address.
         */
        public int hashCode(int oldHash) {
        	oldHash = super.hashCode(oldHash);
            oldHash = IntHash.HashCode(oldHash, ipAddr);
            oldHash = IntHash.HashCode(oldHash, netMask);
            switch (action) {
			case ACTION_HMAC:
	            oldHash = IntHash.HashCode(oldHash, _hmacKey.secretKeyBytes());            
				break;
			case ACTION_PPRESERVE:
	            oldHash = IntHash.HashCode(oldHash, _ppresKey.secretKeyBytes());            
				break;
			case ACTION_REPLACE:
			case ACTION_OCT_REPL:
	            oldHash = IntHash.HashCode(oldHash, replaceIpAddr);            
			}
            return oldHash;
        }
    }

    // ------------------------------------------------------------------------
    //   _DateTimeRule is for dates and times
    // ------------------------------------------------------------------------
    private class _DateTimeRule extends _Rule {
        /**
         * Milliseconds: the offset added for time-delta, or the modulo for rounded.
         */
        long timeValue;

        _DateTimeRule(int action, long timeValue) {
            super(action);
            // convert from seconds to milliseconds
            this.timeValue = timeValue * 1000L;
        }

        /**
         * Example with rounded and modulo 60: 125500 ms becomes 125500 / 60000 * 60000 = 120000;
         * keep returns the input.
         */
        Object getValue(Object anObject) {
            if ((anObject = super.getValue(anObject)) != null) {
                DateTimeValue dtValue = (DateTimeValue) anObject;
                long dtLong = dtValue.value;
                if (action == ACTION_TO_ROUND) {
                    // round down to a multiple of timeValue
                    anObject = new DateTimeValue(
                            dtLong / timeValue * timeValue);
                } else if (action == ACTION_DELTA_T) {
                    anObject = new DateTimeValue(dtLong + timeValue);
                }
            }
            return anObject;
        }

        public int hashCode(int oldHash) {
        	oldHash = super.hashCode(oldHash);
            oldHash = IntHash.HashCode(oldHash, timeValue);
            return oldHash;
        }
    }

    // ------------------------------------------------------------------------
    //   _Rule is the base class of all rules
    // ------------------------------------------------------------------------
    private class _Rule implements IntHashInterface {
        /**
         * Action code of the rule; fIsIf and exprKey describe its conditional guard, which
         * matches(Object, Object) checks.
         */
        int action;
        boolean fIsIf;
        Object exprKey;

        _Rule(int action) {
            this.action = action;
        }

        /**
         * Default content test, accepting everything; address, numeric and string rules override
         * it.
         */
        boolean matches(Object anObject) {
            return true;
        }

        boolean _matches(Object anObject) {
            return this.matches(anObject);
        }

        /**
         * Unguarded rules, values without a group id, and groups or keys with no stored result go
         * straight to the content test. When a result exists, a negative code rejects the rule, an
         * _if or _elseif rule needs 1 and an _else rule needs 0 before its content test runs.
         */
        boolean matches(Object anObject, Object idObj) {
            if (exprKey != null) {
                if (idObj == null) {
                    return _matches(anObject);
                } else {
                    Hashtable exprResults = (Hashtable) _exprResults
                            .get(idObj);
                    if (exprResults != null) {
                        Integer intObj = (Integer) exprResults
                                .get(exprKey);
                        if (intObj != null) {
                            int result = intObj.intValue();
                            if (result < 0) {
                                // symbol table or expression parsing error
                                return false;
                            }
                            boolean fIsCandidate;
                            if (fIsIf) {
                                fIsCandidate = (result == 1);
                            } else {
                                fIsCandidate = (result == 0);
                            }
                            if (!fIsCandidate) {
                                return false;
                            }
                        }
                    }
                }
            }
            return _matches(anObject);
        }

        /**
         * Subclasses call this first and treat its null as a removed value.
         */
        Object getValue(Object anObject) {
            if (action == AnonPolicy.ACTION_REMOVE) {
                anObject = null;
            }
            return anObject;
        }

        public int hashCode(int oldHash) {
            return IntHash.HashCode(oldHash, action);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the failure leaves
     * the rule-table setup without a throws clause; the ClassNotFoundException is kept as its
     * cause.
     */
    static Class loadClass (String className) {
	    try {
	      return Class.forName (className);
	    }
	    catch (ClassNotFoundException e) {
	      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	    }
  }

}
