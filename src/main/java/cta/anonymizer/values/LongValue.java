/*
 * Holds a long; compareWith is positive when the other value is larger, the sign rule Value's
 * compareTo reverses for sorting.
 */
package cta.anonymizer.values;

/**
 * Long integer value; the base of DateTimeValue (milliseconds since the epoch).
 */
public class LongValue extends Value	{
    public static final String version_string =
	"$Id: LongValue.java $";

    public	long	value = 0;

    protected LongValue() { }

    public LongValue(long value)	{
	this.value = value;
    }

    public Object asObject()	{ return new Long(value); }

    public String toString()	{
	return Long.toString(value);
    }

    public int compareWith(Value v)	{
	long other = ((LongValue)v).value;
	// v must be a LongValue or a subclass, or the cast throws.
	return (other > value) ? 1 : ((other < value) ? -1 : 0);
    }
}
