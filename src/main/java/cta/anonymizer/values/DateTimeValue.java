/*
 * Parses timestamp text into milliseconds held in the inherited long value, trying a shared list
 * of date patterns and remembering which one last succeeded. With the default patterns the
 * constructor may also prepend the current calendar year to the text, and it compares each result
 * with the latest timestamp seen so far by the class. SetDateFormats replaces the pattern list for
 * all later parses and turns year prepending off.
 */
package cta.anonymizer.values;

import com.horstmann.format.Format;
import com.sri.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Comparable Date time value. Can get past a few of the Day rollovers since a
 * backward changing date can destroy the comparison.
 */

public class DateTimeValue extends LongValue	{
    public static final String version_string =
	"$Id: DateTimeValue.java,v 1.19 2007/05/09 22:49:50 asmith Exp $";

    private static Calendar _Calendar = Calendar.getInstance();
    private static long	_lastDate = 0;

    private final static String _STR_DASH_ = "-";
    private final static String _STR_PERIOD_ = ".";
    private static DateFormat _dateFormatLast = null;
    private static DateFormat[] _DateFormats = { 
				    new SimpleDateFormat("MM/dd/yy-HH:mm:ss.SSS"),
				    new SimpleDateFormat("yyyyMM/dd-HH:mm:ss.SSS"),
				    new SimpleDateFormat("yyyyMMM dd-HH:mm:ss"),
					       };
    private static boolean _fPrependYear = true;
    private boolean _fLastWasPrepend = false;

    /**
     * Returns the negative count of patterns SimpleDateFormat rejected, so 0 means all were
     * accepted and three patterns with one invalid give -1. If none are valid, the current
     * patterns stay.
     */
    public static int SetDateFormats(String[] dateStrs)	{
	Vector dateList = new Vector();

	int retVal = 0;
	for(int i = 0; i < dateStrs.length; i++)	{
	    try	{
		dateList.add(new SimpleDateFormat(dateStrs[i]));
	    }
	    catch(Exception e)	{
		retVal--;
	    }
	}

	if(dateList.size() > 0)	{
	    _DateFormats = (DateFormat[])dateList.toArray(new DateFormat[0]);
	    _fPrependYear = false;
	    // The cached pattern belongs to the replaced array, so it is cleared rather than tried
	    // first.
	    _dateFormatLast = null;
	}

        return	retVal;
    }

    protected DateTimeValue() { }

    public DateTimeValue(long value) {
	super(value);
    }

    public DateTimeValue(Date aDate)	{
	super(aDate.getTime());
    }

    public DateTimeValue(String dateStr, String timeStr) {
	this(dateStr + _STR_DASH_ + timeStr);
    }

    public DateTimeValue(String dateStr)	{
	dateStr = _trimMilliseconds(dateStr);

	Exception lastExcept = null;
	String dateTimeStr = _fLastWasPrepend ?
				(_Calendar.get(Calendar.YEAR) + dateStr) :
				dateStr;

	// The outer loop tries the text in one form and then with the year prefix toggled; the inner
	// loop makes up to two decode attempts per form.
	decodeLoop:
	for(int j = 0; j < 2; j++)	{
	    for(int i = 0; i < 2; i++)	{
		if((lastExcept = _decodeTimestamp(dateTimeStr)) != null)	{
		    continue;
		}

		if(value <= 0)	{
		    break decodeLoop;
		}

		if(value >= _lastDate)	{
		    _lastDate = value;
		    break decodeLoop;
		}

		// If Date earlier than last Date
		if(!_fLastWasPrepend)	{
		    break decodeLoop;
		}
		_Calendar = Calendar.getInstance();
	    }

	    // With patterns from SetDateFormats the text is only tried as given.
	    if(!_fPrependYear)	{
		break;
	    }

	    dateTimeStr = _fLastWasPrepend ? dateStr :
				(_Calendar.get(Calendar.YEAR) + dateStr);

	    _fLastWasPrepend = !_fLastWasPrepend;
	}

	// Only the last parse error is logged, and the failed decode has left the value at 0.
	if(lastExcept != null)	{ Logger.LogError(lastExcept); }
    }

    private String _trimMilliseconds(String aString)	{
	int dotIndex = aString.indexOf(_STR_PERIOD_);
	if(dotIndex != -1)	{
	    // Keeps at most three digits after the first period: "12/31/07-23:59:59.123456" has its
	    // period at index 17, so it is cut at 21 to "12/31/07-23:59:59.123".
	    int	mSecEnd = dotIndex + 4, timeLen = aString.length();
	    if(mSecEnd > timeLen)	{
		mSecEnd = timeLen;
	    }
	    aString = aString.substring(0, mSecEnd);
	}
	return	aString;
    }

    private Exception _decodeTimestamp(String dateTimeStr)	{
	Date date = null;
	Exception lastExcept = null;
	// SimpleDateFormat objects are not thread-safe, so each decode holds the shared pattern
	// array's lock.
	synchronized(_DateFormats)	{
	    if(_dateFormatLast != null)	{
		try	{
		    date = _dateFormatLast.parse(dateTimeStr);
		}
		catch(ParseException e)	{
		    lastExcept = e;
		}
	    }

	    if(date == null)	{
		for(int i = 0; i < _DateFormats.length; i++)	{
		    DateFormat dateFormat = _DateFormats[i];
		    if(dateFormat != _dateFormatLast)	{
			// Non-lenient parsing rejects out-of-range fields instead of rolling them over, so a
			// mismatched pattern fails and the next one is tried.
			dateFormat.setLenient(false);
			try	{
			    date = dateFormat.parse(dateTimeStr);
			    _dateFormatLast = dateFormat;
			    break;
			}
			catch(ParseException e)	{
			    lastExcept = e;
			}
		    }
		}
	    }

	    if(date != null)	{
		value = date.getTime();
		lastExcept = null;
	    }
	    else	{
		value = 0;
	    }
	}

	return lastExcept;
    }

    public Object asObject() { return new Date(value); }

    public String toString() {
	return asObject().toString();
    }

    public String unixTimeString()	{
	// Formats seconds and zero-padded milliseconds: a value of 1234567 gives "1234.567".
	return	String.valueOf(value/1000) + _STR_PERIOD_ + 
		    (new Format("%03d")).format(value%1000);
    }
}
