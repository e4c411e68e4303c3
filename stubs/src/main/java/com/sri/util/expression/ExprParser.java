// Stand-in for the utility library's logical-expression parser (com.sri.util.expression.ExprParser),
// a hand-written recursive-descent parser. The input holds expressions separated by newlines or
// ';'. Grammar, loosest first:
//   expr := and { "||" and }      and := cmp { "&&" cmp }
//   cmp  := unary [ ("=="|"!="|"<"|"<="|">"|">=") unary ]
//   unary := "!" unary | "(" expr ")" | name | literal
// Literals: integers (123), strings ("text" or 'text', backslash escapes the next character),
// IPv4 addresses (10.0.0.1), dates (2008-01-31, 2008-01-31T12:30 or 2008-01-31T12:30:05, in the
// default time zone) and true/false. Names come from the factory's newSymbol; each completed
// expression goes to the factory's _pushExpression.
package com.sri.util.expression;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExprParser
{
  private static final int EOF = 0;
  private static final int EOL = 1;
  private static final int NAME = 2;
  private static final int LITERAL = 3;
  private static final int PUNCT = 4;

  private static class SyntaxError extends Exception
  {
    SyntaxError(String msgStr)
    {
      super(msgStr);
    }
  }

  private final Reader reader;
  private final SymbolExprFactory factory;
  private boolean fDebug;

  private String text;
  private int pos;
  private int line;
  private int tokKind;
  private String tokText;
  private AbstractExpr tokLiteral;
  private AbstractExpr lastExpr;

  /** The third argument is not used by this stand-in. */
  public ExprParser(Reader reader, SymbolExprFactory factory, Object unused)
  {
    this.reader = reader;
    this.factory = factory;
  }

  /** With debug on, each token read is printed to standard error. */
  public void setDebug(boolean fDebug)
  {
    this.fDebug = fDebug;
  }

  /** The last expression parsed; null when there was none or a syntax error ended the parse. */
  public AbstractExpr lastExpr()
  {
    return lastExpr;
  }

  /** Parses expressions to the end of the input. Returns 0, or 1 after a syntax error. */
  public int parse()
  {
    lastExpr = null;
    try
    {
      StringBuilder buf = new StringBuilder();
      char[] chunk = new char[4096];
      int n;
      while ((n = reader.read(chunk)) > 0)
      {
        buf.append(chunk, 0, n);
      }
      text = buf.toString();
    }
    catch (IOException e)
    {
      factory.yyerror("cannot read expression: " + e.getMessage());
      return 1;
    }
    pos = 0;
    line = 1;
    try
    {
      next();
      while (tokKind != EOF)
      {
        if (tokKind == EOL)
        {
          next();
          continue;
        }
        AbstractExpr expr = orExpr();
        if ((tokKind != EOL) && (tokKind != EOF))
        {
          throw unexpected();
        }
        factory._pushExpression(expr);
        lastExpr = expr;
      }
      return 0;
    }
    catch (SyntaxError e)
    {
      factory.yyerror("syntax error, line " + line + ": " + e.getMessage());
      lastExpr = null;
      return 1;
    }
  }

  private AbstractExpr orExpr()
    throws SyntaxError
  {
    AbstractExpr expr = andExpr();
    while (isPunct("||"))
    {
      next();
      expr = new OperatorExpr("||", expr, andExpr());
    }
    return expr;
  }

  private AbstractExpr andExpr()
    throws SyntaxError
  {
    AbstractExpr expr = cmpExpr();
    while (isPunct("&&"))
    {
      next();
      expr = new OperatorExpr("&&", expr, cmpExpr());
    }
    return expr;
  }

  private AbstractExpr cmpExpr()
    throws SyntaxError
  {
    AbstractExpr expr = unary();
    if (isPunct("==") || isPunct("!=") || isPunct("<") || isPunct("<=") || isPunct(">")
        || isPunct(">="))
    {
      String op = tokText;
      next();
      expr = new OperatorExpr(op, expr, unary());
    }
    return expr;
  }

  private AbstractExpr unary()
    throws SyntaxError
  {
    AbstractExpr expr;
    if (isPunct("!"))
    {
      next();
      return new OperatorExpr("!", unary(), null);
    }
    if (isPunct("("))
    {
      next();
      expr = orExpr();
      if (!isPunct(")"))
      {
        throw unexpected();
      }
    }
    else if (tokKind == NAME)
    {
      expr = factory.newSymbol(tokText);
    }
    else if (tokKind == LITERAL)
    {
      expr = tokLiteral;
    }
    else
    {
      throw unexpected();
    }
    next();
    return expr;
  }

  private boolean isPunct(String punct)
  {
    return (tokKind == PUNCT) && tokText.equals(punct);
  }

  private SyntaxError unexpected()
  {
    if (tokKind == EOF)
    {
      return new SyntaxError("unexpected end of input");
    }
    if (tokKind == EOL)
    {
      return new SyntaxError("unexpected end of expression");
    }
    return new SyntaxError("unexpected '" + tokText + "'");
  }

  /** Reads the next token into tokKind, tokText and (for a literal) tokLiteral. */
  private void next()
    throws SyntaxError
  {
    if (tokKind == EOL && tokText != null && tokText.equals("\n"))
    {
      line++;
    }
    while ((pos < text.length()) && (text.charAt(pos) != '\n')
           && Character.isWhitespace(text.charAt(pos)))
    {
      pos++;
    }
    int start = pos;
    tokLiteral = null;
    if (pos >= text.length())
    {
      tokKind = EOF;
      tokText = "";
    }
    else
    {
      char c = text.charAt(pos);
      if ((c == '\n') || (c == ';'))
      {
        pos++;
        tokKind = EOL;
      }
      else if (Character.isLetter(c) || (c == '_'))
      {
        while ((pos < text.length())
               && (Character.isLetterOrDigit(text.charAt(pos)) || (text.charAt(pos) == '_')))
        {
          pos++;
        }
        String name = text.substring(start, pos);
        if (name.equals("true") || name.equals("false"))
        {
          tokKind = LITERAL;
          tokLiteral = new ConstantExpr(ExprConstants.TYPE_LOGICAL, Boolean.valueOf(name));
        }
        else
        {
          tokKind = NAME;
        }
      }
      else if (Character.isDigit(c))
      {
        tokKind = LITERAL;
        tokLiteral = number();
      }
      else if ((c == '"') || (c == '\''))
      {
        tokKind = LITERAL;
        tokLiteral = string(c);
      }
      else
      {
        tokKind = PUNCT;
        String two = text.substring(pos, Math.min(pos + 2, text.length()));
        if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
            || two.equals("&&") || two.equals("||"))
        {
          pos += 2;
        }
        else if ("!<>()".indexOf(c) >= 0)
        {
          pos++;
        }
        else
        {
          tokText = String.valueOf(c);
          throw unexpected();
        }
      }
    }
    if (tokKind != EOF)
    {
      tokText = text.substring(start, pos);
    }
    if (fDebug)
    {
      System.err.println("token " + tokKind + " '" + tokText.replace("\n", "\\n") + "'");
    }
  }

  /** An integer, an IPv4 address or a date, told apart by the character after the digits. */
  private AbstractExpr number()
    throws SyntaxError
  {
    int start = pos;
    while ((pos < text.length()) && Character.isDigit(text.charAt(pos)))
    {
      pos++;
    }
    char after = (pos < text.length()) ? text.charAt(pos) : ' ';
    if (after == '.')
    {
      while ((pos < text.length())
             && (Character.isDigit(text.charAt(pos)) || (text.charAt(pos) == '.')))
      {
        pos++;
      }
      return ipAddress(text.substring(start, pos));
    }
    if (after == '-')
    {
      while ((pos < text.length())
             && (Character.isDigit(text.charAt(pos)) || ("-:T".indexOf(text.charAt(pos)) >= 0)))
      {
        pos++;
      }
      return date(text.substring(start, pos));
    }
    String digits = text.substring(start, pos);
    try
    {
      return new ConstantExpr(ExprConstants.TYPE_INTEGER, Long.valueOf(digits));
    }
    catch (NumberFormatException e)
    {
      throw new SyntaxError("integer out of range: " + digits);
    }
  }

  private AbstractExpr ipAddress(String addrStr)
    throws SyntaxError
  {
    String[] parts = addrStr.split("\\.", -1);
    byte[] bytes = new byte[4];
    if (parts.length != 4)
    {
      throw new SyntaxError("bad IP address: " + addrStr);
    }
    for (int i = 0; i < 4; i++)
    {
      if (parts[i].isEmpty() || (parts[i].length() > 3) || (Integer.parseInt(parts[i]) > 255))
      {
        throw new SyntaxError("bad IP address: " + addrStr);
      }
      bytes[i] = (byte) Integer.parseInt(parts[i]);
    }
    try
    {
      return new ConstantExpr(ExprConstants.TYPE_IPADDR, InetAddress.getByAddress(bytes));
    }
    catch (IOException e)
    {
      throw new SyntaxError("bad IP address: " + addrStr);
    }
  }

  private AbstractExpr date(String dateStr)
    throws SyntaxError
  {
    String[] formats = { ConstantExpr.DATE_FORMAT, "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };
    for (int i = 0; i < formats.length; i++)
    {
      SimpleDateFormat format = new SimpleDateFormat(formats[i]);
      format.setLenient(false);
      ParsePosition parsePos = new ParsePosition(0);
      Date date = format.parse(dateStr, parsePos);
      if ((date != null) && (parsePos.getIndex() == dateStr.length()))
      {
        return new ConstantExpr(ExprConstants.TYPE_DATE, date);
      }
    }
    throw new SyntaxError("bad date: " + dateStr);
  }

  private AbstractExpr string(char quote)
    throws SyntaxError
  {
    StringBuilder buf = new StringBuilder();
    pos++;
    while (true)
    {
      if ((pos >= text.length()) || (text.charAt(pos) == '\n'))
      {
        throw new SyntaxError("unterminated string");
      }
      char c = text.charAt(pos++);
      if (c == quote)
      {
        break;
      }
      if ((c == '\\') && (pos < text.length()))
      {
        c = text.charAt(pos++);
      }
      buf.append(c);
    }
    return new ConstantExpr(ExprConstants.TYPE_STRING, buf.toString());
  }
}
