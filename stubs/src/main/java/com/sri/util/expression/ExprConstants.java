// Stand-in for the utility library's expression constants (com.sri.util.expression.ExprConstants):
// the numbering of expression result types shared by the expression classes.
package com.sri.util.expression;

public interface ExprConstants
{
  /** No type: an undeclared symbol, or operands that do not fit their operator. */
  byte TYPE_NONE = 0;
  /** Logical (true/false). */
  byte TYPE_LOGICAL = 1;
  /** Integer; every integer-like field code maps here. */
  byte TYPE_INTEGER = 2;
  byte TYPE_STRING = 3;
  byte TYPE_IPADDR = 4;
  byte TYPE_DATE = 5;
}
