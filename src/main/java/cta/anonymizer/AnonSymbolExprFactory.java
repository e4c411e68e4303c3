/*
 * Builds a symbol table from "type name" declarations and hands it to an expression parser, which
 * asks newSymbol for each name it meets. Declared names come back with their declared type, and
 * unknown names are created as undeclared and cached. evaluate then binds each table entry to a
 * value from a Hashtable of AnonField objects by name, and runs the inherited evaluation on the
 * expression stored through _pushExpression. main is a console driver that parses one expression
 * from standard input or a file and prints its checked, plain and simplified forms.
 */
package cta.anonymizer;

import com.sri.util.expression.AbstractExpr;
import com.sri.util.expression.ExprConstants;
import com.sri.util.expression.ExprParser;
import com.sri.util.expression.SymbolExpr;
import com.sri.util.expression.SymbolExprFactory;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * An extension of <code>SymbolExprFactory</code>
 * that has the ability to insert symbols dynamically.
 *
 * @see com.sri.util.expression.SymbolExprFactory
 *
 */

public class AnonSymbolExprFactory
    extends SymbolExprFactory
    implements ExprConstants {

  public static final String version_string =
    "$Id: AnonSymbolExprFactory.java,v 1.19 2008/01/02 21:55:02 jdoe Exp $";


  /**
   * Maps each symbol name to its single AnonSymbolExpr, so every lookup of a name returns the same
   * object.
   */
  private Hashtable              _symExprTable = new Hashtable();


  /**
   * Holds one expression only, so a second push replaces the first and pop does not clear it.
   */
  protected void _pushExpression(AbstractExpr anExpr) {
    _abstractExpr = anExpr;
  }

  protected AbstractExpr _popExpression() {
    return _abstractExpr;
  }

  /** 
   * Constructor.
   * @param  decls  an array of declarations of symbols and their types 
   */
  public AnonSymbolExprFactory(String[] decls) {

    for (int i = 0; i < decls.length; i++) {
      // Trimming first keeps leading spaces from becoming an empty first token; " protocol proto"
      // becomes "protocol proto" and splits into two tokens.
      String decl = decls[i].trim();
      String[] tokens = decl.split("\\s+");
      if (tokens.length == 2) {
        String typeStr = tokens[0];
        String nameStr = tokens[1];

        byte exprCode = AnonSymbolExpr.TypeNameToCodeType(typeStr);
        AnonSymbolExpr symExpr =
            (AnonSymbolExpr) _symExprTable.get(nameStr);
        // Re-declaring a name with the same type is accepted silently, while a different type is
        // reported and the first declaration is kept.
        if (symExpr == null) {

          symExpr = new AnonSymbolExpr(nameStr, exprCode);
          _symExprTable.put(nameStr, symExpr);
        } else if (symExpr.exprCode != exprCode) {

          yyerror("'" + nameStr + "' was re-declared as '" + typeStr + "'" +
                  " but was previously '" + symExpr.codeString() + "'");
        }
      } else {
        // Any declaration that does not have exactly two tokens, such as "int a b", is reported
        // and skipped.
        yyerror("Invalid symbol declaration: '" + decl + "'");
      }
    }
  }

  protected SymbolExpr _newSymbol(String keyStr, String valStr) {
    return null;
  }

  protected SymbolExpr _newSymbol(byte exprType, byte exprCode,
                                  String keyString) {
    return null;
  }

  public SymbolExpr newSymbol(String symName) {
    SymbolExpr symExpr = (SymbolExpr) _symExprTable.get(symName);
    if (symExpr == null) {

      // Names used in an expression but never declared are stored as undeclared, so later lookups
      // reuse them.
      symExpr = new AnonSymbolExpr(symName, SymbolExpr.CODE_UNDECLARED);
      _symExprTable.put(symName, symExpr);
    }
    return symExpr;
  }

  /**
   *
   * Evaluate the expression based in values in the specified <code>Hashtable</code>.
   * @param  varTable  a <code>Hashtable</code> of symbols and their values
   * @return           truth value of expression; -1 if not ready
   */
  public int evaluate(Hashtable varTable) {
    // Returns -1 when no expression has been stored yet.
    if (_abstractExpr != null) {

      Set setIn = _symExprTable.entrySet();
      Iterator iter = setIn.iterator();

      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        String key = (String) entry.getKey();
        AnonSymbolExpr symExpr = (AnonSymbolExpr) entry.getValue();

        AnonField anonField = (AnonField) varTable.get(key);
        // canEvaluate is told whether varTable holds a field for this symbol's name, and the
        // field's value is applied only when it agrees.
        if (symExpr.canEvaluate(anonField != null)) {
          symExpr.evaluate(anonField.apply(null));
        }
      }

      return super.evaluate();
    }
    return -1;
  }

  public static void main(String[] args) throws IOException {

    String symDecl = "event event, protocol proto, string string";

    System.out.println("BYACC/Java Logical Expression Test");

    boolean fDebug = false;

    String fileIn = null;
    boolean interactive = true;
    for (int i = 0; i < args.length; ++i) {
      String argStr = args[i];
      if (argStr.startsWith("-")) {
        if (argStr.equals("-debug")) {
          fDebug = true;
        } else if (argStr.equals("-symbols")) {
          if (i + 1 < args.length) {
            // Reads the next argument and also advances i, so the loop does not read the value
            // again. With "-symbols" "int x", i becomes 1 and then 2.
            symDecl = args[i++ + 1];
          } else {
            System.err.println("Warning: missing -symbols value.");
          }
        }
      } else if (fileIn == null) {
        // Only the first plain argument is used as the input file, and any later ones are ignored.
        fileIn = argStr;
        interactive = false;
      }
    }

    Reader reader;
    if (interactive) {
      System.out.println(
        "...Running with pre-defined symbols '" + symDecl + "'.");
      System.out.println("[Quit with CTRL-D]");
      System.out.print("Expression: ");
      reader = new InputStreamReader(System.in);
    } else {
      reader = new FileReader(fileIn);
    }

    AnonSymbolExprFactory symFactory =
        new AnonSymbolExprFactory(symDecl.split(","));
    ExprParser yyparser = new ExprParser(reader, symFactory, null);
    yyparser.setDebug(fDebug);
    yyparser.parse();

    if (interactive) {
      System.out.println();
    }

    AbstractExpr anExpr = yyparser.lastExpr();

    if (anExpr != null) {
      try {
        anExpr.validate();
      } catch (Exception e) {
        // A validation failure is printed, but the parsed and simplified forms are still shown.
        System.out.println("Invalid: " + e.getMessage());
      }

      System.out.println(
        "Parsed (" + AnonSymbolExpr.TypeString(anExpr.exprResType) + "): " +
        anExpr.toString());
      System.out.println("Simplified: " + anExpr.simplify());
    } else {
      System.out.println("<Error termination>");
    }
  }

  /**
   * Sub-class implementation of method of <code>SymbolExprFactory</code>
   * to print error messages.
   * @param  msgStr  error message
   * @see com.sri.util.expression.SymbolExprFactory
   */
  protected void _errPrintln(String msgStr) {
    yyerror(msgStr);
  }
}
