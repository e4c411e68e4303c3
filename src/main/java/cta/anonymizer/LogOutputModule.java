package cta.anonymizer;

import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import cta.anonymizer.util.CTAFormatService;
import cta.anonymizer.values.Value;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * <p>
 *
 *   The <code>LogOutputModule</code> formats values contained
 *   in <code>Hashtables</code> and outputs it to standard-out,
 *   standard-error, file stream, or <code>/dev/null</code>.
 *
 *   <blockquote><pre>
 *   <logoutput format="..." output="..." returnString="true"/>
 *   </pre></blockquote>
 *
 *   <blockquote>
 *   <dl><dd>
 *
 *   Output format.  Fields are denoted by words
 *   and preceded by a <code>%</code>.  For example:
 *
 *   <blockquote>
 *     <code>%foo bar %baz</code>
 *   </blockquote>
 *
 *   Tabs are indicated by <code>\t</code>.
 *
 *   </dd><dd>
 *
 *   Output destination.  Can be either "err", "out", "stdout", "-",
 *   or "/dev/null".
 *   Output is flushed after every message is processed and
 *   before the module finalizes.  A filename
 *   can also be specified, but when multiple
 *   output streams are opened on the same file,
 *   there is no guarantee that the outputs will
 *   not interleave.
 *
 *   </dd><dd>
 *
 *   Indicate whether the messages should be returned as
 *   <code>Strings</code> for further processing.
 *   If specified as "/dev/null", the <code>returnString</code> attribute
 *   is <b>implied</b>.
 *
 *   </dd><dd>
 *
 *   Default attributes and values for "default" objects.
 *   A default object will have the following attributes and values:
 *
 *   <blockquote>
 *     <code>
 *       <logoutputdefault name="-missing-" value="N/A"/>
 *     </code>
 *   </blockquote>
 *         
 *
 *   </dd></dl>
 *   </blockquote>
 *
 * </p>
 *
 */

public class LogOutputModule
    extends CTAFormatService {

  public static final String version_string =
    "$Id: LogOutputModule.java,v 1.24 2009/01/08 21:16:42 jdoe Exp $";


  private static final String _STR_MODULE_NAME_ =
      Messages.getString("LogOutputModule.10");
  
  private static final String _STR_OUTPUT_ATTRIB_ = "output";
  private static final String _STR_ERR_   = "err";
  private static final String _STR_OUT1_  = "out";
  private static final String _STR_OUT2_  = "stdout";
  private static final String _STR_OUT3_  = "-";
  private static final String _STR_DEV_NULL_ = "/dev/null";

  private static final String _STR_FORMAT_ATTRIB_ = "format";
  private static final String _STR_RETSTR_ATTRIB_ = "returnString";
  private static final String _STR_DEFAULT_NODE_ = "logoutputdefault";
  private static final String _STR_NAME_ATTRIB_  = "name";
  private static final String _STR_VALUE_ATTRIB_ = "value";
  private static final String _STR_AS_OBJECT_    = "asobject";
  private static final String _STR_MISSING_      = "-missing-";
  private static final String _STR_NOT_AVAILABLE_ = "N/A";

  /**
   * A tag is "%" followed by word characters; "%foo bar %baz" tokenizes to [key foo, " bar ", key
   * baz].
   */
  private static final Pattern _KeyTagPattern =
    Pattern.compile("\\%(\\w+)");
  /**
   * Reference point for whether a class overrides toString; see _format.
   */
  private static final Method _ObjToStrMethod =
      _ToStringMethod(Object.class);
  
  /* LogOutputModule private members */

  private PrintStream             _os = System.out;
  /**
   * Also acts as the live flag: the Finished signal sets it to null, after which process produces
   * nothing and returns null.
   */
  private Object                  _lock = new Object();
  private boolean                 _fIsFile = false;

  private String                  _format = null;
  private Object[]                _fmtTokens = null;
  /**
   * Every message starts from a copy of this table, seeded with "-missing-" mapped to "N/A".
   */
  private Hashtable               _defaults = _NewDefaultsDict();
  private String                  _missing  = null;
  private HashSet                 _asObjs   = new HashSet();
  private Hashtable               _strMeths = new Hashtable();
  private Method                  _toStrMet = null;
  private String                  _retStr = null;
  private boolean                 _fDoRetStr = false;

  /**
   * Find the special <code>toString</code> method for the specified object class.
   * @param aClass  object class
   * @return        special <code>toString</code> <code>Method</code>
   */
  protected static Method _ToStringMethod(Class aClass) {
    Method toStringMethod = null;
    Class[] emptyClassArray = new Class[0];
    // getMethod includes inherited public methods, so the loop ends at Object at the latest.
    while (toStringMethod == null) {
      try {
        toStringMethod = aClass.getMethod("toString", emptyClassArray);
      } catch (Exception e) {
        aClass = aClass.getSuperclass();
      }
    }
    return toStringMethod;
  }

  /**
   * Create a <code>Hashtable</code> that contains default
   *  values of attributes.
   * @return  <code>Hashtable</code> that contains default values.
   */

  private static Hashtable _NewDefaultsDict() {
    Hashtable hTable = new Hashtable();
    hTable.put(_STR_MISSING_, _STR_NOT_AVAILABLE_);
    return hTable;
  }

  /**
   * Create a shallow copy of a array of <code>Objects</code>.
   * @param  objArray  <code>Object</code> array to be copied
   * @return           shallow copy of <code>Object</code> array
   */
  private static Object[] _ShallowCopyObjectArray(Object[] objArray) {
    Object[] clone = new Object[objArray.length];
    for (int i = 0; i < objArray.length; ++i) {
      clone[i] = objArray[i];
    }
    return clone;
  }

  /**
   * Constructor.
   * @param  xmlNode  corresponding <logoutput> element in the configuration
   */
  public LogOutputModule(Node xmlNode) {
    super.initialize(xmlNode);    // this is NECESSARY for CTAService

    int errCount = 0;
    Element element = (Element) xmlNode;

    _format = element.getAttribute(_STR_FORMAT_ATTRIB_);
    if (_format.length() != 0) {
      Vector patterns = new Vector();
      Matcher matcher = _KeyTagPattern.matcher(_format);
      int lastEnd = 0;
      while (matcher.find()) {
        int start = matcher.start();
        int end   = matcher.end();
        // Literal text before the tag; this is an empty string when two tags are adjacent.
        if (lastEnd <= start) {
          patterns.add(_format.substring(lastEnd, start));
        }
        // start + 1 drops the "%", so the key is the bare word.
        patterns.add(new KeyTypeObject(_format.substring(start + 1, end)));
        lastEnd = end;
      }
      if (lastEnd < _format.length()) {
        patterns.add(_format.substring(lastEnd));
      }
      // This array is a template that process copies for each message; it stays null when the
      // format attribute is empty.
      _fmtTokens = patterns.toArray();
    } else {

      Logger.LogError(
        _STR_MODULE_NAME_ + Messages.getString("LogOutputModule.16") + _STR_FORMAT_ATTRIB_ +
        "\"");
      ++errCount;
    }

    _fDoRetStr = XMLSupport.GetBoolAttribute(xmlNode, _STR_RETSTR_ATTRIB_);

    // Set up _os for writing.

    String value = element.getAttribute(_STR_OUTPUT_ATTRIB_).trim();

    if (value.equals(_STR_ERR_)) {

      _os = System.err;

    } else if (value.equals(_STR_OUT1_) || value.equals(_STR_OUT2_) ||
               value.equals(_STR_OUT3_)) {

      _os = System.out;

    } else if (value.equals(_STR_DEV_NULL_)) {

      // ignore output; everything also must be returned.
      _os = null;
      // Discarding output without returning it would lose every message, so returnString is forced
      // on here.
      _fDoRetStr = true;

    } else if (!value.equals("")) {

      String newValue = Utilities.SystemSubstitution(value);
      try {

        // The file is opened on a daemon thread, which is waited for so that no message goes
        // to System.out first. Failures to open are logged in the thread, not by the catch below.
        Thread createOutputStreamThread = new _CreateOutputStreamThread(
            newValue);
        createOutputStreamThread.setDaemon(true);
        createOutputStreamThread.start();
        createOutputStreamThread.join();

      } catch (Exception ex) {

        Logger.LogError(_STR_MODULE_NAME_ + " \"" +
                        _STR_OUTPUT_ATTRIB_ +
                        Messages.getString("LogOutputModule.13") + newValue + "\"");
        ++errCount;
      }
    }

    // Read once here; the per-message copy of _defaults is used for all other keys.
    _missing = (String) _defaults.get(_STR_MISSING_);

    if (errCount > 0) {
      _fIsGood = false;
    }
  }

  /**
   * Sub-class implementation of method of <code>CTAService</code>
   * to handle custom tags.
   * @param   element  custom tags
   * @return           whether the service handled a specified tag
   */
  protected boolean _processReservedNode(Element element) {

    // Tag names are matched case-insensitively; an empty name attribute leaves the tag unhandled.
    String objectName = element.getNodeName().toLowerCase();
    if (objectName.equals(_STR_DEFAULT_NODE_)) {
      String keyStr = element.getAttribute(_STR_NAME_ATTRIB_);
      if (keyStr.length() > 0) {
        _defaults.put(keyStr, element.getAttribute(_STR_VALUE_ATTRIB_));
        return true;
      }
    } else if (objectName.equals(_STR_AS_OBJECT_)) {
      String keyStr = element.getAttribute(_STR_NAME_ATTRIB_);
      if (keyStr.length() > 0) {
        _asObjs.add(keyStr);
        return true;
      }
    }
    return false;
  }

  /**
   *  Format values in <code>Hashtable</code>.
   *  @param  keyStr   key part of object to be processed
   *  @param  value    value part of object to be processed
   *  @param  valDict  <code>Hashtable</code> used to format values
   *  @see "com.sri.util"
   */
  protected synchronized void _format(String keyStr, Object value, Hashtable valDict) {
    // Reset on every call so a toString method chosen for an earlier field does not carry over.
    _toStrMet = null;

    if (value instanceof AnonField) {
      AnonField anonField = (AnonField) value;
      value = anonField.getValue();

      if (value == null) {
        value = "<removed>";
      } else {
        String key = anonField.key;
        // Per-key cache: Boolean.FALSE means plain toString; a Method means the wrapped object's
        // own toString. It is decided on the first non-null value seen for that key.
        Object method = _strMeths.get(key);
        if (method == null) {
          method = Boolean.FALSE;
          if ((value instanceof Value) && (_asObjs.contains(key))) {
            Object objVal = ((Value) value).asObject();
            Method toStrMethod = _ToStringMethod(objVal.getClass());
            // Only a class that overrides Object.toString gets special handling.
            if (toStrMethod != _ObjToStrMethod) {
              _toStrMet = toStrMethod;
              method = toStrMethod;
            }
          }

          _strMeths.put(key, method);

        } else if (method != Boolean.FALSE) {
          // On later calls the Value is unwrapped so the cached method runs on the wrapped object.
          value = ((Value) value).asObject();
          _toStrMet = (Method) method;
        }
      }
    }

    super._format(keyStr, value, valDict);

  }

  protected void _replaceFormatToken(String key, String value, Object[] format) {
    for (int i = 0; i < format.length; ++i) {
      if (format[i] instanceof KeyTypeObject) {
        KeyTypeObject keyObj = (KeyTypeObject) format[i];
        if (keyObj.keyStr.equals(key)) {
          // Every tag with this key is replaced, so a key used twice in the format is filled
          // twice. The array is overwritten in place, which is why process passes a copy.
          format[i] = value;
        }
      }
    }
  }

  /**
   * Replace all tags in the token array
   * with corresponding values and coerce to a single <code>String</code>.
   * @param  fmtTokens  array that contains formatting tokens
   * @return            single <code>String</code> where all tags are replaced with values
   */
  protected String _tokensToString(Object[] fmtTokens) {
    String retVal = "";
    for (int i = 0; i < fmtTokens.length; ++i) {
      Object token;
      if (fmtTokens[i] instanceof KeyTypeObject) {
        // A tag that received no value prints as _missing, e.g. "N/A".
        token = _missing;
      } else {
        token = fmtTokens[i];
      }
      retVal += token;
    }
    return retVal;
  }

  /**
   * Insert values into a token array;
   *  substitutes values using message keys.
   * @param   anObject  object whose fields are to be substituted
   * @param   format    token array that is to be populated
   * @return            populated token array
   */
  protected Object[] _formatObject(Object anObject, Object[] format) {
    if (anObject != null) {
      if (anObject instanceof Object[]) {
        Object[] objArray = (Object[]) anObject;
        for (int i = 0; i < objArray.length; ++i) {
          format = _formatObject(objArray[i], format);
        }
      } else if (anObject instanceof List) {
        List listVec = (List) anObject;
        for (int i = 0; i < listVec.size(); ++i) {
          format = _formatObject(listVec.get(i), format);
        }
      } else if (anObject instanceof Map) {
        Map map = (Map) anObject;
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          Object keyObj = entry.getKey();
          Object valObj = entry.getValue();
          // String keys fill the matching tags. Other keys are searched as nested objects, both
          // key and value.
          if (keyObj instanceof String) {
            _replaceFormatToken((String)keyObj, valObj.toString(), format);
          } else {
            format = _formatObject(keyObj, format);
            format = _formatObject(valObj, format);
          }
        }
      } else if (anObject instanceof AnonField) {
        AnonField anonField = (AnonField) anObject;
        String anonName = anonField.key;
        Object anonValue = anonField.getValue();
        String replace;
        if (anonValue != null) {
          replace = anonValue.toString();
        } else {
          replace = "<removed>";
        }
        _replaceFormatToken(anonName, replace, format);
      }
    }
    return format;
  }

  /**
   * Invoke <code>toString</code> method of an object;
   * uses special-case <code>toString</code> if set.
   * @param   anObj  object to produce <code>String</code> on
   * @return         <code>String</code> representation of object
   */
  protected String _objectToString(Object anObj) {
    String retVal = null;
    if (_toStrMet == null) {
      retVal = anObj.toString();
    } else {
      try {
        if (anObj instanceof Value) {
          anObj = ((Value) anObj).asObject();
        }
        // If the call fails, retVal stays null.
        retVal = (String) _toStrMet.invoke(anObj, null);
      } catch (Exception e) {
        // nothing
      }
    }
    return retVal;
  }

  /**
   * Append a <code>String</code> to the returned text, if enabled.
   * @param  aString  <code>String</code> to append to the returned text
   */
  private void _appendString(String aString) {
    if (_fDoRetStr) {
      if (_retStr != null) {
        // Accumulates all pieces of one message until _flush takes them.
        _retStr += aString;
      } else {
        _retStr = aString;
      }
    }
  }

  /**
   * Output a <code>String</code> to the <code>PrintStream</code>.
   * @param  aString  <code>String</code> to print to <code>PrintStream</code>
   */
  private void _os_print(String aString) {
    if (_os != null) {
      _os.print(aString);
    }
    _appendString(aString);
  }

  /**
   * Output a <code>String</code> with a new line
   * to a <code>PrintStream</code>.
   * @param  aString  <code>String</code> to print to <code>PrintStream</code>
   */
  private void _os_println(String aString) {
    if (_os != null) {
      _os.println(aString);
    }
    _appendString(aString + Utilities.LineSeparator);
  }

  /**
   * Output a <code>String</code> with a new line
   * to the <code>PrintStream</code>.
   * @param  aStr  <code>String</code> to print to <code>PrintStream</code>.
   */
  protected void _println(String aStr) {
    // The format holds the two characters backslash and t; each pair becomes a real tab, and + 2
    // skips both characters.
    int iEnd = aStr.indexOf("\\t");
    while (iEnd != -1) {
      _os_print(aStr.substring(0, iEnd) + "\t");
      aStr = aStr.substring(iEnd + 2);
      iEnd = aStr.indexOf("\\t");
    }
    _os_println(aStr);
  }

  /**
   * Flush output stream; return full text generated since last flush.
   * @return   full text written since last flush
   */
  protected Object _flush() {
    // Hands back the text collected for this message and resets it; the result is null when
    // returnString is off.
    Object retObj = _retStr;
    _retStr = null;

    if (_os != null) {
      _os.flush();
    }

    return retObj;
  }

  /**
   * Sub-class processing implementation of method of <code>CTAService</code>.
   * @param   anObject  <code>Hashtable</code> of raw packet values
   * @return            formatted text if strings are returned; <code>null</code> otherwise
   */
  public Object process(Object anObject) {
    Object retObj = null;
    if (_lock != null) {
      synchronized (_lock) {
        // Per-message copy, so values from one message never leak into the next.
        Hashtable varStrList = new Hashtable(_defaults);

        _format(null, anObject, varStrList);
        Object[] fmtTokens =
            _formatObject(varStrList, _ShallowCopyObjectArray(_fmtTokens));

        String newString = _tokensToString(fmtTokens);
        // A literal backslash-n in the format splits the output into separate lines.
        int iEnd = newString.indexOf("\\n");
        while (iEnd != -1) {
          _println(newString.substring(0, iEnd));
          newString = newString.substring(iEnd + 2);
          iEnd = newString.indexOf("\\n");
        }
        _println(newString);

        retObj = _flush();
      }

    }

    return retObj;
  }

  /**
   * Sub-class processing implementation of method of <code>CTAService</code>.
   *  Used to process MPS signals.
   * @param   signal  MPS signal
   * @return          <code>null</code>
   * @see com.sri.mps.MPSSignal
   */
  public Object process(MPSSignal_Finished signal) {
    if (_lock != null) {
      // Waits for a message being written before the stream goes.
      synchronized (_lock) {
        if (_os != null) {
          _flush();
          // Only a file opened by this module is closed; System.out and System.err stay open.
          if (_fIsFile) {
            _os.close();
          }
        }
        _os = null;
        // Makes later calls to both process methods no-ops.
        _lock = null;
      }
    }
    return null;
  }

  private class _CreateOutputStreamThread
      extends Thread {

    String outputFile;

    _CreateOutputStreamThread(String outputFile) {
      this.outputFile = outputFile;
    }

    public void run() {
      try {
        // Holding the lock keeps the stream from being swapped while a message is being written.
        synchronized (_lock) {
          _os = new PrintStream(new FileOutputStream(outputFile));
          _fIsFile = true;
        }
      } catch (Exception ex) {
        Logger.LogError(
          _STR_MODULE_NAME_ + " \"" + _STR_OUTPUT_ATTRIB_ +
          Messages.getString("LogOutputModule.13") + outputFile + "\"");
        // Reported after the constructor has returned, so isGood can change later.
        _fIsGood = false;
      }
    }
  } 

  private class KeyTypeObject {

    String keyStr;

    KeyTypeObject(String key) {
      keyStr = key;
    }
  }
}
