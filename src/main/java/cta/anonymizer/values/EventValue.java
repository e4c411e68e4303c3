/*
 * Event number held as an int; it compares and prints as IntValue does.
 */
package cta.anonymizer.values;

public class EventValue extends IntValue	{
    public static final String version_string =
	"$Id: EventValue.java $";

    protected EventValue() { }

    public EventValue(int value)	{
	super(value);
    }
}
