package cta.anonymizer.values;

import com.sri.util.DeepCloneable;

import java.util.Arrays;
import java.util.Map;

/**
 * Base of the typed field values that policies anonymize. compareWith follows BinaryValue's sign
 * convention (positive when v is the greater one); compareTo turns it round so that sorted
 * collections run from low to high.
 */
public abstract class Value implements Comparable, Cloneable, DeepCloneable	{
    public static final String version_string =
	"$Id: Value.java $";

    /**
     * Group id of an evaluated conditional group; set by AnonPolicy.evaluateConditionals.
     */
    public	Object	groupReference = null;
    /**
     * Keeps the group's cleanup object alive as long as this value is reachable.
     */
    public	Object	finalizer = null;

    protected Value() { }

    /**
     * The plain Java object held by this value.
     */
    public abstract Object asObject();

    /**
     * Positive when v is greater than this value, negative when smaller, 0 when equal.
     */
    public abstract int compareWith(Value v);

    public int compareTo(Object obj)	{
	int retVal = compareWith((Value)obj);
	return (retVal > 0) ? -1 : ((retVal < 0) ? 1 : 0);
    }

    public boolean equals(Object obj)	{
	return (obj != null) && (obj.getClass() == getClass()) &&
		(compareWith((Value)obj) == 0);
    }

    public int hashCode()	{
	Object obj = asObject();
	if(obj instanceof byte[])	{
	    return Arrays.hashCode((byte[])obj);
	}
	return (obj == null) ? 0 : obj.hashCode();
    }

    /**
     * A copy of the same runtime class.
     */
    public Value duplicate()	{
	try	{
	    return (Value)super.clone();
	}
	catch(CloneNotSupportedException e)	{
	    throw new InternalError(e.toString());
	}
    }

    public Object deep_clone(Map ref_map) throws Exception	{
	Value retVal = duplicate();
	ref_map.put(this, retVal);
	return retVal;
    }
}
