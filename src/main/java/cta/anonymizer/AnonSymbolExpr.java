package cta.anonymizer;

import com.sri.util.expression.SymbolExpr;

import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.StringValue;

import java.util.Date;

/**
 * The domain-specific field type codes are mapped
 * to the set of field type codes in SymbolExpr.
 */
class AnonSymbolExpr extends SymbolExpr
{
  public static final String version_string = "$Id: AnonSymbolExpr.java,v 1.17 2007/12/01 22:57:27 mdoe Exp $";
  
  protected static final String _PORT_SUFFIX_ = "port";
  protected static final String _EVENT_STR_ = "event";
  protected static final String _PROTO_TYP_STR_ = "protocol";
  protected static final String _SYNTH_TYP_STR_ = "synthetic";
  
  /** Code for network port field */
  public static final byte ECodePortNum = 16;		// network port field type
  /** Code for event type variables */
  public static final byte ECodeEvent = 17;		// event type variable
  /**
   * Code for protocol type variables.  Values stored
   * as integer fields.
   */
  public static final byte ECodeProto = 18;		// protocol type variable
  
  private GetValue getValue;
  
  /**
   * <p>
   * Create a field symbol with the given
   * name and type.
   */
  AnonSymbolExpr (String symName, byte exprCode)
  {
    super (_MappedType (exprCode), exprCode, symName);
    // This must follow super, which sets exprCode.
    setGetValueFunction ();
  }
  
  /**
   * <p>
   * Map various field type codes to the corresponding
   * set of codes defined in SymbolExpr.  The various
   * domain-specific field type codes map to
   * SymbolExpr type code 2.
   *
   * @param typeCode  the field type code to be mapped
   * @return the corresponding SymbolExpr type code
   */
  protected static byte _MappedType (byte typeCode)
  {
    byte type;
    
    switch (typeCode)
    {
      case ECodePortNum:
      {
	type = TYPE_INTEGER;
	break;
      }
      case ECodeEvent:
      {
	type = TYPE_INTEGER;
	break;
      }
      case ECodeProto:
      {
	type = TYPE_INTEGER;
	break;
      }
      default:
      {
	type = CodeToType (typeCode);
      }
    }
    
    return type;
  }
  
  /**
   * Matching is case-insensitive. "synthetic" becomes the string code 1. Every other name goes to
   * SymbolExpr.TypeNameToCode.
   */
  public static byte TypeNameToCodeType (String typeStr)
  {
    byte retVal;
    
    // Port types
    if (typeStr.equalsIgnoreCase(_PORT_SUFFIX_))
      retVal = ECodePortNum;
    // Event types
    else if (typeStr.equalsIgnoreCase(_EVENT_STR_))
      retVal = ECodeEvent;
    // Protocol types
    else if (typeStr.equalsIgnoreCase(_PROTO_TYP_STR_))
      retVal = ECodeProto;
    // Synthetic data types are stored as strings (code 1)
    else if (typeStr.equalsIgnoreCase(_SYNTH_TYP_STR_))
      retVal = CODE_STRING;
    // All others: map using SymbolExpr::TypeNameToCode()
    else
      retVal = TypeNameToCode (typeStr);

    return retVal;
  } /* AnonSymbolExpr::TypeNameToCodeType */
  
  abstract class GetValue {
    abstract void getValue(Object anObj);
  }
  
  /**
   * Each reader stores its result in a SymbolExpr result member instead of returning it. An object
   * of the wrong value class throws ClassCastException.
   */
  class GetStringValue extends GetValue {
    void getValue(Object anObj) {
      rString = ((StringValue)anObj).value;
    }
  }
  
  class GetIntValue extends GetValue {
    void getValue(Object anObj) {
      rLong = ((IntValue)anObj).value;
    }
  }
  
  class GetDateValue extends GetValue {
    void getValue(Object anObj) {
      rDate = (Date)((DateTimeValue)anObj).asObject();
    }
  }
  
  class GetIPValue extends GetValue {
    void getValue(Object anObj) {
      rIPAddr = ((IPAddrValue)anObj).value.getInetAddress();
    }
  }
  
  /**
   * Picks the reader by exprCode. Codes 4, 3 and 1 read date, IP address and string. Code 5 and
   * the three domain codes read an integer. Any other code leaves getValue null, so evaluate
   * throws NullPointerException.
   */
  void setGetValueFunction ()
  {
    getValue = null;
    
    switch (exprCode)
    {
      case CODE_DATE:
      {
	getValue = new GetDateValue();
	break;
      }
      case CODE_IPADDR:
      {
	getValue = new GetIPValue();
	break;
      }
      case CODE_INTEGER:
      case ECodePortNum:
      case ECodeEvent:
      case ECodeProto:
      {
	getValue = new GetIntValue();
	break;
      }
      case CODE_STRING:
      {
	getValue = new GetStringValue();
	break;
      }
    }
  }
  
  public void validate()
  throws Exception
  {
    // code 0 means the symbol has no declared type
    if (exprType == TYPE_NONE || exprCode == CODE_UNDECLARED)
      throwException("'" + symName + "' is undeclared.");
  }
  
  /**
   * The result goes to the member chosen by setGetValueFunction.
   */
  public void evaluate(Object anObj) {
    getValue.getValue(anObj);
  }
  
  /**
   * The domain codes print their type names, so those names parse back through TypeNameToCodeType.
   */
  public String codeString ()
  {
    String retStr;
    
    switch (exprCode)
    {
      case ECodePortNum:
      {
	retStr = _PORT_SUFFIX_;
	break;
      }
      case ECodeEvent:
      {
	retStr = _EVENT_STR_;
	break;
      }
      case ECodeProto:
      {
	retStr = _PROTO_TYP_STR_;
	break;
      }
      default:
      {
	// This will cover the synthetic data type because
	// its field type code is the string code 1.
	retStr = super.codeString ();
	break;
      }
    } /* switch */
    
    return retStr;
  } /* AnonSymbolExpr::codeString */
  
  public String toString()
  {
    return codeString() + ":" + symName;
  }
}
