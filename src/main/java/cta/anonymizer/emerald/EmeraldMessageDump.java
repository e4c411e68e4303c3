/*
 * Prints a readable dump of each EmeraldMessage to a stream chosen from XML configuration, and
 * passes the message on unchanged. The constructors read Output children to pick standard error,
 * standard output or a file, and read a verbose attribute that decides whether absent fields are
 * listed; isGood reports whether that setup succeeded. process(EmeraldMessage) writes the header
 * and then recurses through the fields with growing indentation. process(MPSSignal_Finished)
 * flushes the stream, closes it if it is a file and clears it, after which later messages pass
 * through without output.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldCharArray;
import com.sri.emerald.message.EmeraldEtherAddr;
import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;
import com.sri.util.XMLSupport;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmeraldMessageDump 
	implements EmeraldMessageFieldTypes
{

public static final String RCS_id = "$Id: EmeraldMessageDump.java,v 1.10 2007/02/08 17:59:27 jdoe Exp $";

private static final String _STR_MODULE_NAME_ = "emsgdump";
private static final String _STR_VERBOSE_ = "verbose";
private static final String _STR_TRUE_ = "true"; // used for checking _STR_VERBOSE_ values
private static final String _STR_FALSE_ = "false"; // used for checking _STR_VERBOSE_ values
private static final String _STR_OUTPUT_TAG_ = "Output";
private static final String _STR_ERR_ = "err";
private static final String _STR_OUT_ = "out";
// ==============
// private members
// ==============
private PrintStream _os = System.out;
/**
 * True only while _os is a stream this class opened on a file, so only that stream gets closed;
 * System.out and System.err are left open.
 */
private boolean _fIsFile = false;
/**
 * Set true only by the NodeList constructor when every Output value was usable; a bad verbose
 * value turns it back to false.
 */
private boolean _fIsGood = false;
private boolean _fIsVerbose = false;

protected EmeraldMessageDump() { }

public EmeraldMessageDump(Node node)
{
	// Output children are read first and the verbose attribute is applied afterwards.
	this(node.getChildNodes());
	// DOM getAttribute yields an empty string for a missing attribute, which fails all three tests
	// below and leaves verbose off without an error.
	String verboseVal = ((Element)node).getAttribute(_STR_VERBOSE_);
	if ( verboseVal.equals(_STR_TRUE_) )
		_fIsVerbose = true;
	else if ( verboseVal.equals(_STR_FALSE_) )
		_fIsVerbose = false;
	else if ( verboseVal.length() > 0 )
	{
		Logger.LogError(_STR_MODULE_NAME_+" \""+_STR_VERBOSE_+"\" has a bad value: \""+verboseVal+"\"");
		_fIsGood = false;
	}
}

protected EmeraldMessageDump(NodeList params)
{
	int errCount = 0;
	// Only Output children matter; when several appear each one replaces the previous choice, so
	// the last one wins.
	for ( int i=0; i < params.getLength(); i++ )
	{
		Node aNode = params.item(i);
		String name = aNode.getNodeName();
		if ( name.equals(_STR_OUTPUT_TAG_) )
		{
			String value = XMLSupport.GetStringNodeValue(aNode).trim();
			// A file opened by an earlier Output is closed before it is replaced.
			if ( _fIsFile ) { _os.close(); _fIsFile = false; }
			if ( value.equals(_STR_ERR_) )
				_os = System.err;
			else if ( value.equals(_STR_OUT_) )
				_os = System.out;
			else if ( value.equals("") )
			{
				Logger.LogError(_STR_MODULE_NAME_+" \""+_STR_OUTPUT_TAG_+"\" is blank");
				// A blank or unopenable value leaves the previous stream in place but still keeps
				// isGood false.
				errCount++;
			}
			else
			{ // assume other value is a file
				try
				{
					_os = new PrintStream(new FileOutputStream(value));
					_fIsFile = true;
				}
				catch (Exception e)
				{
					Logger.LogError(_STR_MODULE_NAME_+" \""+_STR_OUTPUT_TAG_+"\" failed to open \""+value+"\"");
					errCount++;
				}
			}
		}
	}
	if ( errCount == 0 )
		_fIsGood = true;
}

public boolean isGood()
{
	return _fIsGood;
}

/**
 * Synchronized so that lines from messages processed concurrently do not interleave. Returns the
 * same message so it can travel on to the next stage.
 */
public synchronized Object process(EmeraldMessage msg)
{
	// Null only after the finish signal; messages arriving later are returned without being
	// printed.
	if ( _os != null )
	{
		_os.println(" ");
		_os.println("EmeraldMessage "+msg.headerInfo());
		_printFieldVector(msg.fields,"  ");
	}
	return msg;
}

/**
 * Prints one line per field as "prefix[i]: description", followed either by its values on deeper
 * lines or by a single value; nested field arrays recurse with two more spaces of indent.
 */
private void _printFieldVector(EmeraldMessageField[] fields, String prefix)
{
	if ( fields != null )
	{
		for (int i=0;i<fields.length;i++)
		{
			if ( fields[i] == null )
				_os.println(prefix+"["+i+"]: <null>");
			else if ( _fIsVerbose || fields[i].isPresent )
			{
				String fieldString = prefix+"["+i+"]: "+fields[i].toString(false);
				if ( !fields[i].isPresent || fields[i].value == null )
					_os.println(fieldString+", no values.");
				else if ( fields[i].fType == eTypeFieldArray )
				{
					// A field array may hold either a Vector of fields or a plain array, and both
					// are printed the same way.
					Object fieldArray = fields[i].value;
					if ( fieldArray instanceof Vector )
					{ // MessageField sub-fields
						Vector aVector = (Vector) fieldArray;
						EmeraldMessageField[] aFieldArray = (EmeraldMessageField[]) aVector.toArray( new EmeraldMessageField[0] );
						_os.println(fieldString+", values["+aFieldArray.length+"]:");
						_printFieldVector(aFieldArray,prefix+"  ");
					}
					else
					{ // MessageField sub-fields
						EmeraldMessageField[] subField = (EmeraldMessageField[]) fields[i].value;
						_os.println(fieldString+", values["+subField.length+"]:");
						_printFieldVector(subField,prefix+"  ");
					}
				}
				else if ( fields[i].value instanceof int[] ) // uint or int
				{
					int[] intVec = (int[]) fields[i].value;
					_os.println(fieldString+", values["+intVec.length+"]:");
					for (int ii=0;ii<intVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+intVec[ii]);
				}
				else if ( fields[i].value instanceof short[] )
				{ // list of unsigned chars or 16 bit int
					// Only unsigned char vectors get the hex column; for example 171 prints as
					// "171" followed by a tab and "AB".
					boolean fIsByteArray = ( fields[i].fType == eTypeUCharVector );
					short[] shortVec = (short[]) fields[i].value;
					_os.println(fieldString+", values["+shortVec.length+"]:");
					for (int ii=0;ii<shortVec.length;ii++)
					{
						_os.print(prefix+"  ["+ii+"]: "+shortVec[ii]);
						if ( fIsByteArray )
							_os.print("	"+(Integer.toString((int)shortVec[ii],16)).toUpperCase());
						_os.println();
					}
				}
				else if ( fields[i].value instanceof long[] )
				{
					long[] longVec = (long[]) fields[i].value;
					_os.println(fieldString+", values["+longVec.length+"]:");
					for (int ii=0;ii<longVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+longVec[ii]);
				}
				else if ( fields[i].value instanceof String[] )
				{
					String[] strVec = (String[]) fields[i].value;
					_os.println(fieldString+", values["+strVec.length+"]:");
					for (int ii=0;ii<strVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+strVec[ii]);
				}
				else if ( fields[i].value instanceof EmeraldCharArray[] )
				{
					EmeraldCharArray[] strVec = (EmeraldCharArray[]) fields[i].value;
					_os.println(fieldString+", values["+strVec.length+"]:");
					for (int ii=0;ii<strVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+strVec[ii]);
				}
				else if ( fields[i].value instanceof EmeraldIPAddr[] ) // EmeraldIPAddr[]
				{
					EmeraldIPAddr[] ipVec = (EmeraldIPAddr[]) fields[i].value;
					_os.println(fieldString+", values["+ipVec.length+"]:");
					for (int ii=0;ii<ipVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+ipVec[ii]);
				}
				else if ( fields[i].value instanceof EmeraldEtherAddr[] ) // EmeraldEtherAddr[]
				{
					EmeraldEtherAddr[] ethVec = (EmeraldEtherAddr[]) fields[i].value;
					_os.println(fieldString+", values["+ethVec.length+"]:");
					for (int ii=0;ii<ethVec.length;ii++)
						_os.println(prefix+"  ["+ii+"]: "+ethVec[ii]);
				}
				else
				{
					// A single field object where a scalar is expected is flagged as an error
					// instead of being printed as a value.
					if ( fields[i].value instanceof EmeraldMessageField )
						_os.println(fieldString+", (ERROR) value="+fields[i].value);
					else
					{
						String addOn = "";
						// Relies on the unsigned scalar type codes lying between eTypeUChar and
						// eTypeULong. A value of 255 prints as "255 (ff)", while values up to 15
						// get no hex suffix.
						if ( (fields[i].value instanceof Number) &&
							 (fields[i].fType >= eTypeUChar) && (fields[i].fType <= eTypeULong) )
						{
							long lvalue = ((Number)fields[i].value).longValue();
							if ( lvalue > 15 )
								addOn = " ("+Long.toHexString(lvalue)+")";
						}
						_os.println(fieldString+", value="+fields[i].value+addOn);
					}
				}
			}
		}
	}
}

public Object process(MPSSignal_Finished signal)
{
	_os.flush();
	// Standard streams are only flushed, never closed.
	if ( _fIsFile )
		_os.close();
	_os = null;
	return null;
} // process(MPSSignal_Finished)

} // EmeraldMessageDump
