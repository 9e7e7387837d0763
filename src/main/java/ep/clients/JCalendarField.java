package ep.clients;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;

/**
 * The date editor of the property dialog: shows yyyy-MM-dd, accepts a typed date (an invalid one
 * is reverted, an empty one empties it) and gives the date as yyyyMMdd.
 */
public class JCalendarField extends JFormattedTextField
{
	private static final long serialVersionUID = -3826218735601218263L;
	static final String SHOWN_FORMAT = "yyyy-MM-dd";
	static final String INTERNAL_FORMAT = "yyyyMMdd";

	public JCalendarField()
	{
		super(new DateFormatter(strictFormat(SHOWN_FORMAT))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Object stringToValue(String text) throws ParseException
			{
				// A blank field gives null instead of a ParseException, so the date can be
				// cleared.
				return "".equals(text.trim()) ? null : super.stringToValue(text);
			}
		});
		setColumns(8);
	}

	static SimpleDateFormat strictFormat(String pattern)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Without leniency a 30th of February is refused instead of being rolled into March.
		sdf.setLenient(false);
		return sdf;
	}

	public void setValue(int year, int zeroBasedMonth, int day)
	{
		// The month is zero-based as in GregorianCalendar, and the time is midnight.
		setValue(new GregorianCalendar(year, zeroBasedMonth, day).getTime());
	}

	public void setValue(String yyyyMMdd)
	{
		try
		{
			setValue(strictFormat(INTERNAL_FORMAT).parse(yyyyMMdd));
		}
		catch (ParseException e)
		{
			// Text that is not a valid yyyyMMdd date empties the field.
			setEmpty();
		}
	}

	public void setEmpty()
	{
		setValue((Object)null);
	}

	public String getInternalDate()
	{
		try
		{
			commitEdit(); // a date typed but not yet committed counts
		}
		catch (ParseException e)
		{
			// not a date: the last valid value stays
		}
		Object value = getValue();
		// No date gives "".
		return value == null ? "" : strictFormat(INTERNAL_FORMAT).format((Date)value);
	}
}
