package cta.anonymizer.util;

import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;

import cta.CTAField;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the services that turn a message into text. A message (maps, lists, arrays and fields,
 * nested in any way) is flattened into a table of field name to text; subclasses override
 * _format and _objectToString to change how a value becomes text, and _processReservedNode to
 * read their own child elements.
 */
public class CTAFormatService {

  private static final String _STR_NAME_ATTRIB_ = "name";
  private static final String _STR_LIST_SEP_ = ",";

  /** true when the configuration was read without errors. */
  protected boolean _fIsGood = false;

  /**
   * Reads the configuration element: each child element goes to _processReservedNode, which
   * must accept it; other child nodes are ignored.
   * @param  xmlNode  configuration element
   * @return          whether the configuration is good
   */
  public boolean initialize(Node xmlNode) {
    int errCount = 0;
    String name = ((Element) xmlNode).getAttribute(_STR_NAME_ATTRIB_);
    for (Node child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (!_processReservedNode((Element) child)) {
          Logger.LogError(name + ": unknown or incomplete element \"" + child.getNodeName() + "\"");
          ++errCount;
        }
      }
    }
    _fIsGood = (errCount == 0);
    return _fIsGood;
  }

  public boolean isGood() {
    return _fIsGood;
  }

  /**
   * Handles a child element of the configuration.
   * @param   element  child element
   * @return           whether the element was known and good
   */
  protected boolean _processReservedNode(Element element) {
    return false;
  }

  /**
   * Puts the text of value into valDict under keyStr. A map's entries are formatted under their
   * keys, a field's value under its key; the elements of a list or array are formatted one by
   * one, and the texts they give for the same key are joined with commas.
   * @param  keyStr   name of value, or null when it has none
   * @param  value    value to format
   * @param  valDict  table of name to text being filled
   */
  protected void _format(String keyStr, Object value, Hashtable valDict) {
    if (value == null) {
      return;
    }
    if (value instanceof Map) {
      Iterator iter = ((Map) value).entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        _format(String.valueOf(entry.getKey()), entry.getValue(), valDict);
      }
    } else if (value instanceof CTAField) {
      CTAField field = (CTAField) value;
      _format(field.key, field.getValue(), valDict);
    } else if ((value instanceof Collection) || (value instanceof Object[])) {
      Object[] elements = (value instanceof Collection) ? ((Collection) value).toArray()
                                                        : (Object[]) value;
      Hashtable joined = new Hashtable();
      for (int i = 0; i < elements.length; ++i) {
        Hashtable part = new Hashtable();
        _format(keyStr, elements[i], part);
        Iterator iter = part.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          Object before = joined.get(entry.getKey());
          joined.put(entry.getKey(),
                     (before == null) ? entry.getValue() : before + _STR_LIST_SEP_ + entry.getValue());
        }
      }
      valDict.putAll(joined);
    } else if (keyStr != null) {
      String text = _objectToString(value);
      if (text != null) {
        valDict.put(keyStr, text);
      }
    }
  }

  /**
   * The text of a single value.
   */
  protected String _objectToString(Object anObj) {
    return anObj.toString();
  }

  /**
   * Flattens a message.
   * @param   anObject  message
   * @return            table of field name to text
   */
  public Object process(Object anObject) {
    Hashtable valDict = new Hashtable();
    _format(null, anObject, valDict);
    return valDict;
  }

  /**
   * End of input; passed on.
   */
  public Object process(MPSSignal_Finished signal) {
    return signal;
  }
}
