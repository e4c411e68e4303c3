package cta.anonymizer.values;

/**
 * Integer value; also the base of port, event and protocol numbers, which compare with each other
 * by number.
 */
public class IntValue extends Value	{
    public static final String version_string =
	"$Id: IntValue.java $";

    public	int	value = 0;

    protected IntValue() { }

    public IntValue(int value)	{
	this.value = value;
    }

    public void set(int value)	{
	this.value = value;
    }

    public Object asObject()	{ return new Integer(value); }

    public String toString()	{
	return Integer.toString(value);
    }

    public int compareWith(Value v)	{
	int other = ((IntValue)v).value;
	return (other > value) ? 1 : ((other < value) ? -1 : 0);
    }
}
