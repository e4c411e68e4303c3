/*
 * Wraps a string that may be null; compareWith calls the other string's compareTo, so a positive
 * result means the other is greater.
 */
package cta.anonymizer.values;

public class StringValue extends Value	{
    public static final String version_string =
	"$Id: StringValue.java $";

    public	String	value = null;

    protected StringValue() { }

    public StringValue(String value)	{
	this.value = value;
    }

    public Object asObject()	{ return value; }

    public String toString()	{
	return value;
    }

    /**
     * A null string sorts lowest.
     */
    public int compareWith(Value v)	{
	String other = ((StringValue)v).value;
	if(value == null)	{
	    return (other == null) ? 0 : 1;
	}
	// Example: value "b" and other "a" give "a".compareTo("b") = -1, so "b" sorts after "a".
	return (other == null) ? -1 : other.compareTo(value);
    }
}
