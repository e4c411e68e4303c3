// Stand-in for the utility library's expression node base (com.sri.util.expression.AbstractExpr).
// A node has a result type (ExprConstants) fixed when it is built, checks itself in validate(),
// folds constants in simplify() and computes its value in value().
package com.sri.util.expression;

public abstract class AbstractExpr
  implements ExprConstants
{
  /** Result type, one of the ExprConstants TYPE_ codes. */
  public byte exprResType;

  protected AbstractExpr(byte resType)
  {
    exprResType = resType;
  }

  /** Throws an Exception that says why the expression cannot be evaluated. */
  public void validate()
    throws Exception
  {
  }

  /** An equivalent expression with constant parts folded; this one when nothing folds. */
  public AbstractExpr simplify()
  {
    return this;
  }

  /**
   * The value: Boolean, Long, String, java.net.InetAddress or java.util.Date by result type.
   * Throws when a symbol has no value or the expression is invalid.
   */
  public abstract Object value()
    throws Exception;

  protected void throwException(String msgStr)
    throws Exception
  {
    throw new Exception(msgStr);
  }
}
