package com.dalnevan.util.convert;

import com.dalnevan.util.UtilsException;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts values to Date, java.sql Date, Time and Timestamp, Calendar and XMLGregorianCalendar,
 * and these to String. Numbers are read as milliseconds since the epoch. Text is read with the
 * preferred pattern when one is set, else, or when that fails, as an XML Schema date, time or
 * dateTime (ISO 8601, e.g. 2015-06-30, 2015-06-30T12:00:00 or 2015-06-30T12:00:00.000+02:00).
 * Strings are written with the preferred pattern when one is set, else as an XML Schema dateTime
 * with milliseconds and time zone offset, so they read back to the same instant. The locale and
 * the time zone apply to the pattern and to the calendars built; when not set, the defaults of
 * the JVM are used.
 */
public class DateConverter extends AbstractConverter {

	/** Locale, null for the default one. */
	private Locale locale;

	/** SimpleDateFormat pattern, null for none. */
	private String preferredPattern;

	/** Time zone, null for the default one. */
	private TimeZone timeZone;

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToString(java.lang.Object)
	 */
	@Override
	protected String internalConvertToString(Object value) throws UtilsException {
		if (value instanceof XMLGregorianCalendar && preferredPattern == null) {
			// Written as is, so the fields it leaves undefined stay undefined.
			return ((XMLGregorianCalendar) value).toXMLFormat();
		}
		if (value instanceof Date || value instanceof Calendar || value instanceof XMLGregorianCalendar) {
			GregorianCalendar calendar = toCalendar(value);
			if (preferredPattern != null) {
				return newFormat().format(calendar.getTime());
			}
			return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
		}
		return super.internalConvertToString(value);
	}

	/**
	 * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
	 */
	@Override
	protected <T> T internalConvertToType(Class<T> clazz, Object value) throws UtilsException {
		GregorianCalendar calendar;
		if (value instanceof Date || value instanceof Calendar || value instanceof XMLGregorianCalendar) {
			calendar = toCalendar(value);
		} else if (value instanceof Number) {
			calendar = newCalendar();
			calendar.setTimeInMillis(((Number) value).longValue());
		} else {
			String text = ConvertUtils.getDefaultInstance().toString(value).trim();
			calendar = parseWithPattern(text);
			if (calendar == null) {
				XMLGregorianCalendar xmlCalendar;
				try {
					xmlCalendar = DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(text);
				} catch (IllegalArgumentException e) {
					throw convertionException(value, clazz, e);
				}
				// An XMLGregorianCalendar target keeps the fields the text leaves undefined, so
				// "2015-06-30" stays a date without time.
				if (XMLGregorianCalendar.class.isAssignableFrom(clazz)) {
					return clazz.cast(xmlCalendar);
				}
				calendar = toCalendar(xmlCalendar);
			}
		}

		if (clazz == Timestamp.class) {
			return clazz.cast(new Timestamp(calendar.getTimeInMillis()));
		} else if (clazz == Time.class) {
			return clazz.cast(new Time(calendar.getTimeInMillis()));
		} else if (clazz == java.sql.Date.class) {
			return clazz.cast(new java.sql.Date(calendar.getTimeInMillis()));
		} else if (clazz.isAssignableFrom(Date.class)) {
			return clazz.cast(calendar.getTime());
		} else if (clazz.isAssignableFrom(GregorianCalendar.class)) {
			return clazz.cast(calendar);
		} else if (XMLGregorianCalendar.class.isAssignableFrom(clazz)) {
			return clazz.cast(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(calendar));
		}
		throw convertionException(value, clazz);
	}

	/**
	 * Reads a text with the preferred pattern, which must match all of it.
	 * 
	 * @return the calendar read, or null when no pattern is set or the text does not match.
	 */
	private GregorianCalendar parseWithPattern(String text) {
		if (preferredPattern == null) {
			return null;
		}
		ParsePosition position = new ParsePosition(0);
		Date date = newFormat().parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			return null;
		}
		GregorianCalendar calendar = newCalendar();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Returns a calendar at the instant of a Date, Calendar or XMLGregorianCalendar.
	 */
	private GregorianCalendar toCalendar(Object value) {
		if (value instanceof XMLGregorianCalendar) {
			// A time zone defined in the value wins over the converter's one.
			final XMLGregorianCalendar xmlCalendar = (XMLGregorianCalendar) value;
			return xmlCalendar.toGregorianCalendar(xmlCalendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED ? timeZone : null, locale, null);
		}
		GregorianCalendar calendar = newCalendar();
		if (value instanceof Date) {
			calendar.setTime((Date) value);
		} else {
			calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
		}
		return calendar;
	}

	/**
	 * Returns a calendar with the converter's time zone and locale.
	 */
	private GregorianCalendar newCalendar() {
		return new GregorianCalendar(timeZone == null ? TimeZone.getDefault() : timeZone, locale == null ? Locale.getDefault()
				: locale);
	}

	/**
	 * Returns a strict format for the preferred pattern, with the converter's time zone and
	 * locale.
	 */
	private SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(preferredPattern, locale == null ? Locale.getDefault() : locale);
		format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
		format.setLenient(false);
		return format;
	}

	/**
	 * @see com.dalnevan.util.convert.IConverter#getTypes()
	 */
	@Override
	public Class<?>[] getTypes() {
		return new Class<?>[] { Date.class, java.sql.Date.class, Time.class, Timestamp.class, Calendar.class,
				XMLGregorianCalendar.class };
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param preferredPattern the preferredPattern to set
	 */
	public void setPreferredPattern(String preferredPattern) {
		this.preferredPattern = preferredPattern;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
}
