// Stand-in for the utility library's expression operators (com.sri.util.expression): "!" on one
// logical operand, "&&" and "||" on two, and the comparisons == != < <= > >= between two operands
// of one type (logical operands only with == and !=). Operands that do not fit give the node
// TYPE_NONE, which validate() reports.
package com.sri.util.expression;

import java.net.InetAddress;
import java.util.Date;

public class OperatorExpr
  extends AbstractExpr
{
  private final String op;
  private final AbstractExpr left;
  private final AbstractExpr right;

  /** right is null for "!". */
  public OperatorExpr(String op, AbstractExpr left, AbstractExpr right)
  {
    super(ResultType(op, left, right));
    this.op = op;
    this.left = left;
    this.right = right;
  }

  private static boolean IsLogical(String op)
  {
    return op.equals("!") || op.equals("&&") || op.equals("||");
  }

  private static byte ResultType(String op, AbstractExpr left, AbstractExpr right)
  {
    byte lType = left.exprResType;
    if (op.equals("!"))
    {
      return (lType == TYPE_LOGICAL) ? TYPE_LOGICAL : TYPE_NONE;
    }
    byte rType = right.exprResType;
    if (IsLogical(op))
    {
      return ((lType == TYPE_LOGICAL) && (rType == TYPE_LOGICAL)) ? TYPE_LOGICAL : TYPE_NONE;
    }
    if ((lType == TYPE_NONE) || (lType != rType))
    {
      return TYPE_NONE;
    }
    if ((lType == TYPE_LOGICAL) && !op.equals("==") && !op.equals("!="))
    {
      return TYPE_NONE;
    }
    return TYPE_LOGICAL;
  }

  public void validate()
    throws Exception
  {
    left.validate();
    if (right != null)
    {
      right.validate();
    }
    if (exprResType == TYPE_NONE)
    {
      if (right == null)
      {
        throwException("'!' needs a logical operand, not " + SymbolExpr.TypeString(left.exprResType)
                       + ": " + this);
      }
      else
      {
        throwException("'" + op + "' does not apply to " + SymbolExpr.TypeString(left.exprResType)
                       + " and " + SymbolExpr.TypeString(right.exprResType) + ": " + this);
      }
    }
  }

  public AbstractExpr simplify()
  {
    AbstractExpr sLeft = left.simplify();
    AbstractExpr sRight = (right == null) ? null : right.simplify();
    OperatorExpr expr = new OperatorExpr(op, sLeft, sRight);
    if (exprResType != TYPE_LOGICAL)
    {
      return expr;
    }
    boolean lConst = (sLeft instanceof ConstantExpr);
    boolean rConst = (sRight instanceof ConstantExpr);
    if (lConst && ((sRight == null) || rConst))
    {
      try
      {
        return new ConstantExpr(TYPE_LOGICAL, expr.value());
      }
      catch (Exception e)
      {
        return expr;
      }
    }
    if (op.equals("!"))
    {
      if ((sLeft instanceof OperatorExpr) && ((OperatorExpr) sLeft).op.equals("!"))
      {
        return ((OperatorExpr) sLeft).left;
      }
    }
    else if (IsLogical(op) && (lConst || rConst))
    {
      // One side is a constant: "x && true" and "x || false" are x; "x && false" is false and
      // "x || true" is true.
      boolean constVal = ((Boolean) ((ConstantExpr) (lConst ? sLeft : sRight)).value()).booleanValue();
      AbstractExpr other = lConst ? sRight : sLeft;
      if (constVal == op.equals("&&"))
      {
        return other;
      }
      return new ConstantExpr(TYPE_LOGICAL, Boolean.valueOf(constVal));
    }
    return expr;
  }

  public Object value()
    throws Exception
  {
    if (exprResType == TYPE_NONE)
    {
      validate();
    }
    if (op.equals("!"))
    {
      return Boolean.valueOf(!((Boolean) left.value()).booleanValue());
    }
    if (op.equals("&&") || op.equals("||"))
    {
      boolean lVal = ((Boolean) left.value()).booleanValue();
      // The right operand is not evaluated once the left one decides.
      if (lVal == op.equals("||"))
      {
        return Boolean.valueOf(lVal);
      }
      return right.value();
    }
    int cmp = Compare(left.value(), right.value());
    boolean result;
    switch (op)
    {
      case "==": result = (cmp == 0); break;
      case "!=": result = (cmp != 0); break;
      case "<": result = (cmp < 0); break;
      case "<=": result = (cmp <= 0); break;
      case ">": result = (cmp > 0); break;
      default: result = (cmp >= 0); break;
    }
    return Boolean.valueOf(result);
  }

  private static int Compare(Object lVal, Object rVal)
  {
    if (lVal instanceof InetAddress)
    {
      // Shorter (IPv4) addresses sort first, then by unsigned bytes.
      byte[] lBytes = ((InetAddress) lVal).getAddress();
      byte[] rBytes = ((InetAddress) rVal).getAddress();
      if (lBytes.length != rBytes.length)
      {
        return lBytes.length - rBytes.length;
      }
      for (int i = 0; i < lBytes.length; i++)
      {
        int diff = (lBytes[i] & 0xff) - (rBytes[i] & 0xff);
        if (diff != 0)
        {
          return diff;
        }
      }
      return 0;
    }
    if (lVal instanceof Boolean)
    {
      return lVal.equals(rVal) ? 0 : 1;
    }
    return ((Comparable) lVal).compareTo(rVal);
  }

  public String toString()
  {
    if (right == null)
    {
      return op + left;
    }
    return "(" + left + " " + op + " " + right + ")";
  }
}
