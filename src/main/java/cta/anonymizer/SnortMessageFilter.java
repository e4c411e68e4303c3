package cta.anonymizer;

import com.sri.util.Logger;

import cta.anonymizer.values.IntValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * The <code>SnortMessageFilter</code> is a super-class that
 *   provides functionality to contextually remove <code>msg_name</code>
 *   message fields.<br/>
 *   <br/>
 *   Input signature of the module:
 *   <br/>
 *   <blockquote> <code>
 *     gid_name='...' sid_name='...' msg_name='...'
 *       sid_msg_map='...' gen_msg_map='...'
 *   </code></blockquote>
 *   OUTPUT SIGNATURE:
 *   <br/>
 *   &nbsp;&nbsp;&nbsp;&nbsp;Same as input signature
 *   <br/>
 *   ATTRIBUTES:
 *   <dl><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   <code>gid_name</code>
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   Name of <code>gen_id</code> field in Snort alerts
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   <code>sid_name</code>
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   Name of <code>sig_id</code> field in Snort alerts
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   <code>msg_name</code>
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   Name of <code>msg</code> field in Snort alerts
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   <code>sid_msg_map</code>
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   Path to local <code>sid-msg.map</code> file; if omitted, module is pass-thru
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   <code>gen_msg_map</code>
 *   </dd><dd>
 *   &nbsp;&nbsp;&nbsp;&nbsp;
 *   Path to local <code>gen-msg.map</code> file; if omitted, module is pass-thru</dd></dl>
 *
 *
 * <p>
 *
 *  The algorithm will take <code>gen_id</code> and <code>sig_id</code>
 *    of an alert message and check against the set of <code>gen_id</code>
 *    in the <code>gen-msg.map</code> and the set of <code>sig_id</code>
 *    from the <code>sid-msg.map</code>.  The algorithm checks for
 *    both <code>gen_id</code> and <code>sig_id</code> in the
 *    maps.  The <code>msg</code> is removed from the <code>Map</code>
 *    that contains it if the <code>gen_id</code> and <code>sig_id</code>
 *    are found in these sets.
 *
 * </p>
 *
 */


public class SnortMessageFilter {

  public static final String version_string =
    "$Id: SnortMessageFilter.java,v 1.2 2007/04/30 18:14:57 asmith Exp $";

  protected static final String _ATTRIB_GID_NAME_ = "gid_name";
  protected static final String _ATTRIB_SID_NAME_ = "sid_name";
  protected static final String _ATTRIB_MSG_NAME_ = "msg_name";
  protected static final String _ATTRIB_SID_MAP_  = "sid_msg_map";
  protected static final String _ATTRIB_GEN_MAP_  = "gen_msg_map";

  protected static final String _MSG_MAP_PSIGN_ = "#";
  /**
   * Fields are separated by "||" with whitespace on both sides, e.g. "1 || 2 || text".
   */
  protected static final String _MSG_MAP_SEP_ = "\\s+\\|\\|\\s+";

  /* SnortMessageFilter members */

  protected String        _moduleName;

  protected String        _gidStr;
  protected String        _sidStr;
  protected String        _msgStr;

  protected Map        _genMap;
  protected Set        _sidSet;

  /**
   * Set by parsing and cleared by any logError call.
   */
  private boolean               _fIsGood;

  /*
   * For sub-classes.
   */
  protected SnortMessageFilter() {
  }

  /** 
   *
   * Constructor.
   * @param  aNode  corresponding DOM <element> in the configuration
   */
  public SnortMessageFilter(Node aNode) {
    _initialize(aNode);
  }

  private void _initialize(Node aNode) {

    Element element = (Element) aNode;

    // Must be set before any logError call below, because it prefixes every message.
    _moduleName = element.getAttributeNode("name").getValue();

    _genMap = new TreeMap();
    _sidSet = new TreeSet();

    // The && short-circuits: if the gen map yields no pairs, the sid map is never read and _sidSet
    // stays empty. The string attributes are read afterwards, so their errors can still clear this
    // flag.
    _fIsGood = _parseGenMap(element) && _parseSidMap(element);

    _gidStr = _getStringAttrib(element, _ATTRIB_GID_NAME_);
    _sidStr = _getStringAttrib(element, _ATTRIB_SID_NAME_);
    _msgStr = _getStringAttrib(element, _ATTRIB_MSG_NAME_);
  }

  /**
   * Parse a <code>String</code> attribute and log an error
   *   if it is empty.
   * @param   element  element that contains specified attribute
   * @param   keyStr   key of the attribute
   * @return           attribute if it is valid; <code>null</code> otherwise.
   */
  protected String _getStringAttrib(Element element, String keyStr) {
    String retStr = element.getAttribute(keyStr).trim();
    if (retStr.length() == 0) {

      logError("Missing \"" + keyStr + "\" attribute");
      retStr = null;
    }
    return retStr;
  }

  /**
   * Log an error on the <code>Logger</code>.
   * @param  msg  error message
   */
  protected void logError(String msg) {
    Logger.LogError(_moduleName + ": " + msg);
    _fIsGood = false;
  }

  private BufferedReader _readerForString(Element element, String attrStr) {

    String fileStr = element.getAttribute(attrStr);

    // A blank path returns null without logging; a path to a missing file logs an error.
    if (fileStr.trim().length() == 0) {
      return null;

    } else {

      try {
        return new BufferedReader(new InputStreamReader(
          new FileInputStream(new File(fileStr))));
      } catch (FileNotFoundException ex) {
        logError(attrStr + " (\"" + fileStr + "\") not found");
      }
      return null;
    }
  }

  /* returns true if map has some data */
  private boolean _parseGenMap(Element element) {

    BufferedReader bReader = _readerForString(element, _ATTRIB_GEN_MAP_);
    if (bReader != null) {

      int numProcessed = 0;

      try {
        String aLine;
        while ((aLine = bReader.readLine()) != null) {
          aLine = aLine.trim();
          if (aLine.length() == 0 || aLine.startsWith(_MSG_MAP_PSIGN_)) {
            // skip blank and comment lines
          } else {
            String[] parts = aLine.split(_MSG_MAP_SEP_);
            // Gen map lines need exactly three fields: gid, sid and message.
            if (parts.length == 3) {
              int gid = _parsePositiveInt(parts[0]);
              if (gid > 0) {
                // An entry for a valid gid is created even if its sid is rejected; only valid
                // pairs are counted.
                IntValue gidInt = new IntValue(gid);
                Set genSet = (Set) _genMap.get(gidInt);
                if (genSet == null) {
                  genSet = new TreeSet();
                  _genMap.put(gidInt, genSet);
                }
                int sid = _parsePositiveInt(parts[1]);
                if (sid > 0) {
                  genSet.add(new IntValue(sid));
                  ++numProcessed;
                }
              }
            }
          }
        }
        bReader.close();
      } catch (IOException ex) {
        // nothing
      }
      return numProcessed > 0;
    }
    return false;
  }

  private int _parsePositiveInt(String intStr) {
    // -1 for unparsable text, so the callers' "> 0" test rejects junk, zero and negative numbers
    // alike.
    int retVal = -1;
    try {
      retVal = Integer.parseInt(intStr.trim());
    } catch (Exception ex) {
      // nothing
    }
    return retVal;
  }

  /* returns true if map has some data */
  private boolean _parseSidMap(Element element) {

    BufferedReader bReader = _readerForString(element, _ATTRIB_SID_MAP_);
    if (bReader != null) {

      int numProcessed = 0;

      try {
        String aLine;
        while ((aLine = bReader.readLine()) != null) {
          aLine = aLine.trim();
          if (aLine.length() == 0 || aLine.startsWith(_MSG_MAP_PSIGN_)) {
            // skip blank and comment lines
          } else {
            String[] parts = aLine.split(_MSG_MAP_SEP_);
            // Sid map lines need at least two fields; only the first, the sid, is used.
            if (parts.length > 1) {
              int sid = _parsePositiveInt(parts[0]);
              if (sid > 0) {
                _sidSet.add(new IntValue(sid));
                ++numProcessed;
              }
            }
          }
        }
        bReader.close();
      } catch (IOException ex) {
        // nothing
      }
      boolean retVal = (numProcessed > 0);
      if (retVal) {
        // The sid set is installed as the entry for gid 1, replacing any gid 1 entries from the
        // gen map.
        _genMap.put(new IntValue(1), _sidSet);
      }
      return retVal;
    }
    return false;
  }

  /**
   * Helper method to indicate whether the object
   *   can accept <code>String</code> messages.
   * @return  truth value, indicating whether the object can accept <code>String</code> messages.
   */
  public boolean isGood() {
    return _fIsGood;
  }

  /**
   * Perform check for referenced gen-msg and sid-msg fields
   *   and conditionally remove msg field.
   * @param   aMap  a loaded attribute map
   * @return        <code>aMap</code>
   */
  public Object process(Map aMap) {
    Object gidObj = aMap.get(_gidStr);
    if ((gidObj != null) && (gidObj instanceof IntValue)) {
      Object sidObj = aMap.get(_sidStr);
      if ((sidObj != null) && (sidObj instanceof IntValue)) {
        IntValue gidInt = (IntValue) gidObj;
        // gid 1 always uses _sidSet, even when the sid map added nothing to it.
        Set sidSet = (gidInt.value == 1) ? _sidSet
            : (Set) _genMap.get(gidInt);
        // Membership uses the TreeSet ordering of IntValue, so the alert's sid must be an IntValue
        // like the stored ones.
        if ((sidSet != null) && sidSet.contains(sidObj)) {
          // Removes the message in place; the same map is returned.
          aMap.remove(_msgStr);
        }
      }
    }
    return aMap;
  }
}
