/*
 * Port number held as an int; it compares and prints as IntValue does.
 */
package cta.anonymizer.values;

public class PortValue extends IntValue	{
    public static final String version_string =
	"$Id: PortValue.java $";

    protected PortValue() { }

    public PortValue(int value)	{
	super(value);
    }
}
