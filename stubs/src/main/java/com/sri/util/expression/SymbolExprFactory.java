// Stand-in for the utility library's expression factory (com.sri.util.expression.SymbolExprFactory).
// It supplies the parser's symbols (newSymbol and the _newSymbol hooks), keeps the parsed
// expressions (_pushExpression/_popExpression), parses one expression (parseExpression) and
// evaluates it against the values its symbols hold (evaluate, booleanValue).
package com.sri.util.expression;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

public class SymbolExprFactory
  implements ExprConstants
{
  /** The expression evaluate() works on: the last one parseExpression parsed. */
  protected AbstractExpr _abstractExpr;

  private final Stack _exprStack = new Stack();
  private final Hashtable _symbols = new Hashtable();
  private boolean _booleanValue;

  /** The parser hands over each expression it completes. */
  protected void _pushExpression(AbstractExpr anExpr)
  {
    _exprStack.push(anExpr);
  }

  /** Takes back the last expression handed over; null when there is none. */
  protected AbstractExpr _popExpression()
  {
    return _exprStack.isEmpty() ? null : (AbstractExpr) _exprStack.pop();
  }

  /** A symbol named keyStr of the type named valStr (null: undeclared). */
  protected SymbolExpr _newSymbol(String keyStr, String valStr)
  {
    byte code = (valStr == null) ? SymbolExpr.CODE_UNDECLARED : SymbolExpr.TypeNameToCode(valStr);
    return _newSymbol(SymbolExpr.CodeToType(code), code, keyStr);
  }

  protected SymbolExpr _newSymbol(byte exprType, byte exprCode, String keyString)
  {
    return new SymbolExpr(exprType, exprCode, keyString);
  }

  /** The symbol for a name the parser reads; one object per name. */
  public SymbolExpr newSymbol(String symName)
  {
    SymbolExpr symExpr = (SymbolExpr) _symbols.get(symName);
    if (symExpr == null)
    {
      symExpr = _newSymbol(symName, null);
      _symbols.put(symName, symExpr);
    }
    return symExpr;
  }

  /**
   * Parses exprStr (the last expression in it counts) and makes it the one evaluate() works on.
   * Returns its result type (TYPE_LOGICAL, 1, for a logical expression), TYPE_NONE when it does
   * not validate, or -1 after a syntax error.
   */
  public int parseExpression(String exprStr)
  {
    ExprParser parser = new ExprParser(new StringReader(exprStr), this, null);
    if (parser.parse() != 0)
    {
      return -1;
    }
    if (parser.lastExpr() == null)
    {
      yyerror("no expression in \"" + exprStr + "\"");
      return -1;
    }
    _abstractExpr = _popExpression();
    try
    {
      _abstractExpr.validate();
    }
    catch (Exception e)
    {
      yyerror(e.getMessage());
      return TYPE_NONE;
    }
    return _abstractExpr.exprResType;
  }

  /**
   * Evaluates the parsed expression with the symbols' current values. Returns 0 on success (the
   * result is then in booleanValue()), -1 when there is no expression, -2 when it cannot be
   * evaluated (a symbol without a value, an invalid or non-logical expression).
   */
  public int evaluate()
  {
    if (_abstractExpr == null)
    {
      return -1;
    }
    try
    {
      Object value = _abstractExpr.value();
      if (!(value instanceof Boolean))
      {
        _errPrintln("not a logical expression: " + _abstractExpr);
        return -2;
      }
      _booleanValue = ((Boolean) value).booleanValue();
      return 0;
    }
    catch (Exception e)
    {
      _errPrintln(e.getMessage());
      return -2;
    }
  }

  /** The result of the last successful evaluate(). */
  public boolean booleanValue()
  {
    return _booleanValue;
  }

  /** Reports a parse or declaration error. */
  public void yyerror(String msgStr)
  {
    System.err.println("Error: " + msgStr);
  }

  /** Reports an evaluation error. */
  protected void _errPrintln(String msgStr)
  {
    System.err.println(msgStr);
  }
}
