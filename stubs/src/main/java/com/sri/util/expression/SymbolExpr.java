// Stand-in for the utility library's typed expression symbol (com.sri.util.expression.SymbolExpr).
// A symbol has a field type code (exprCode: 0 undeclared, 1 string, 3 IP address, 4 date,
// 5 integer; subclasses add their own) and the result type that code compares as (exprType).
// Its value is put in one of the r* members before evaluation; canEvaluate says whether it will be.
package com.sri.util.expression;

import java.net.InetAddress;
import java.util.Date;

public class SymbolExpr
  extends AbstractExpr
{
  public static final byte CODE_UNDECLARED = 0;
  public static final byte CODE_STRING = 1;
  public static final byte CODE_IPADDR = 3;
  public static final byte CODE_DATE = 4;
  public static final byte CODE_INTEGER = 5;

  public byte exprType;
  public byte exprCode;
  public String symName;

  /** Value members; the one matching exprType is read. */
  public String rString;
  public long rLong;
  public Date rDate;
  public InetAddress rIPAddr;

  /** Set by canEvaluate: a value is being assigned for this evaluation. */
  protected boolean fHasValue;

  public SymbolExpr(byte type, byte code, String symName)
  {
    super(type);
    exprType = type;
    exprCode = code;
    this.symName = symName;
  }

  /** The result type a field type code compares as; TYPE_NONE for an unknown code. */
  public static byte CodeToType(byte code)
  {
    switch (code)
    {
      case CODE_STRING: return TYPE_STRING;
      case CODE_IPADDR: return TYPE_IPADDR;
      case CODE_DATE: return TYPE_DATE;
      case CODE_INTEGER: return TYPE_INTEGER;
      default: return TYPE_NONE;
    }
  }

  /** Field type code for a type name (case-insensitive); CODE_UNDECLARED for an unknown name. */
  public static byte TypeNameToCode(String typeStr)
  {
    switch (typeStr.toLowerCase())
    {
      case "string": return CODE_STRING;
      case "ip": case "ipaddr": case "ip-address": return CODE_IPADDR;
      case "date": case "datetime": case "date-time": return CODE_DATE;
      case "int": case "integer": case "long": return CODE_INTEGER;
      default: return CODE_UNDECLARED;
    }
  }

  public static String TypeString(byte type)
  {
    switch (type)
    {
      case TYPE_LOGICAL: return "logical";
      case TYPE_INTEGER: return "integer";
      case TYPE_STRING: return "string";
      case TYPE_IPADDR: return "ip address";
      case TYPE_DATE: return "date";
      default: return "none";
    }
  }

  /** The type name of exprCode, one TypeNameToCode reads back. */
  public String codeString()
  {
    switch (exprCode)
    {
      case CODE_STRING: return "string";
      case CODE_IPADDR: return "ipaddr";
      case CODE_DATE: return "date";
      case CODE_INTEGER: return "int";
      case CODE_UNDECLARED: return "undeclared";
      default: return "code" + exprCode;
    }
  }

  /**
   * Whether a value is to be assigned for the next evaluation: only when one is present and the
   * symbol is declared. A symbol left without a value makes the evaluation fail.
   */
  public boolean canEvaluate(boolean fieldPresent)
  {
    fHasValue = fieldPresent && (exprCode != CODE_UNDECLARED);
    return fHasValue;
  }

  public void validate()
    throws Exception
  {
    if (exprType == TYPE_NONE)
    {
      throwException("'" + symName + "' is undeclared.");
    }
  }

  public Object value()
    throws Exception
  {
    validate();
    if (!fHasValue)
    {
      throwException("'" + symName + "' has no value.");
    }
    switch (exprType)
    {
      case TYPE_STRING: return rString;
      case TYPE_IPADDR: return rIPAddr;
      case TYPE_DATE: return rDate;
      default: return Long.valueOf(rLong);
    }
  }

  public String toString()
  {
    return symName;
  }
}
