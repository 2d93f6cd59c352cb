package com.dalnevan.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Date arithmetic: moving a date by offsets and counting the units between two dates. Dates are
 * never changed in place; a new instance of the same class is returned.
 */
public class DateUtils {

	/** Shared instance. */
	private static final DateUtils DEFAULT_INSTANCE = new DateUtils();

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance.
	 */
	public static DateUtils getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Adds the offsets of an operation to a date, in the default time zone. The result has the
	 * class of the given date (java.sql.Date, Time, Timestamp...); a Timestamp keeps its nanoseconds
	 * below the millisecond.
	 * 
	 * @param <D> Date class.
	 * @param date Date to move.
	 * @param operation Offsets to add.
	 * @return a new date.
	 */
	@SuppressWarnings("unchecked")
	public <D extends Date> D execute(final D date, final IDateOperation operation) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		add(calendar, operation);
		final D result = (D) date.clone();
		result.setTime(calendar.getTimeInMillis());
		if (result instanceof Timestamp) {
			// setTime keeps only the milliseconds of the nanoseconds.
			((Timestamp) result).setNanos(((Timestamp) result).getNanos() + ((Timestamp) date).getNanos() % 1000000);
		}
		return result;
	}

	/**
	 * Adds the offsets of an operation to a calendar, in its own time zone.
	 * 
	 * @param <C> Calendar class.
	 * @param calendar Calendar to move.
	 * @param operation Offsets to add.
	 * @return a new calendar.
	 */
	@SuppressWarnings("unchecked")
	public <C extends Calendar> C execute(final C calendar, final IDateOperation operation) {
		final C result = (C) calendar.clone();
		add(result, operation);
		return result;
	}

	/**
	 * Adds the offsets of an operation to an XML calendar. Fields left undefined in it stay
	 * undefined where the XML Schema addition allows.
	 * 
	 * @param <X> XML calendar class.
	 * @param calendar XML calendar to move.
	 * @param operation Offsets to add.
	 * @return a new XML calendar.
	 */
	@SuppressWarnings("unchecked")
	public <X extends XMLGregorianCalendar> X execute(final X calendar, final IDateOperation operation) {
		final X result = (X) calendar.clone();
		final DatatypeFactory factory = DatatypeFactory.newDefaultInstance();
		// One duration per offset: a duration cannot mix signs.
		final int[] offsets = { operation.getYear(), operation.getMonth(), operation.getDay(), operation.getHour(),
				operation.getMinute(), operation.getSecond() };
		for (int i = 0; i < offsets.length; i++) {
			if (offsets[i] != 0) {
				final BigInteger[] fields = new BigInteger[5];
				BigDecimal seconds = null;
				if (i < fields.length) {
					fields[i] = BigInteger.valueOf(Math.abs((long) offsets[i]));
				} else {
					seconds = BigDecimal.valueOf(Math.abs((long) offsets[i]));
				}
				result.add(factory.newDuration(offsets[i] > 0, fields[0], fields[1], fields[2], fields[3], fields[4], seconds));
			}
		}
		final int milli = operation.getMilli();
		if (milli != 0) {
			result.add(factory.newDuration(milli > 0, null, null, null, null, null, BigDecimal.valueOf(Math.abs((long) milli), 3)));
		}
		return result;
	}

	/**
	 * Counts the whole units from a first date to a second one: positive when the second is after
	 * the first, negative when before, truncated toward zero. Units are the letters of
	 * SimpleDateFormat: 'y' years, 'M' months, 'd' days, 'H' (or 'h') hours, 'm' minutes, 's' seconds,
	 * 'S' milliseconds. Years, months and days are counted on the calendar of the first date, so a
	 * month is one month whatever its length; hours and shorter units are elapsed time.
	 * 
	 * @param first First date.
	 * @param second Second date.
	 * @param unit Unit letter.
	 * @return the number of units.
	 * @throws UtilsException When the unit is unknown.
	 */
	public Long diff(final Calendar first, final Calendar second, final Character unit) throws UtilsException {
		final long millis = second.getTimeInMillis() - first.getTimeInMillis();
		final int field;
		long count;
		switch (unit == null ? ' ' : unit.charValue()) {
		case 'S':
			return Long.valueOf(millis);
		case 's':
			return Long.valueOf(millis / 1000L);
		case 'm':
			return Long.valueOf(millis / 60000L);
		case 'H':
		case 'h':
			return Long.valueOf(millis / 3600000L);
		case 'd':
			field = Calendar.DAY_OF_MONTH;
			count = millis / 86400000L;
			break;
		case 'M':
			field = Calendar.MONTH;
			count = (second.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12L + second.get(Calendar.MONTH)
					- first.get(Calendar.MONTH);
			break;
		case 'y':
			field = Calendar.YEAR;
			count = second.get(Calendar.YEAR) - first.get(Calendar.YEAR);
			break;
		default:
			throw new UtilsException("DATE_UNIT", "Unknown date unit: " + unit);
		}
		// The estimate is corrected until first + count units is reached by the second date and
		// first + (count + 1) units is not (mirrored for a negative difference).
		final int sign = millis < 0 ? -1 : 1;
		while (count != 0 && compareShifted(first, field, count, second) * sign > 0) {
			count -= sign;
		}
		while (compareShifted(first, field, count + sign, second) * sign <= 0) {
			count += sign;
		}
		return Long.valueOf(count);
	}

	/**
	 * Compares a calendar moved by an amount of a field with another calendar.
	 */
	private static int compareShifted(final Calendar calendar, final int field, final long amount, final Calendar other) {
		final Calendar shifted = (Calendar) calendar.clone();
		shifted.add(field, (int) amount);
		return Long.compare(shifted.getTimeInMillis(), other.getTimeInMillis());
	}

	/**
	 * Adds the offsets of an operation to a calendar, from the year down to the millisecond.
	 */
	private static void add(final Calendar calendar, final IDateOperation operation) {
		calendar.add(Calendar.YEAR, operation.getYear());
		calendar.add(Calendar.MONTH, operation.getMonth());
		calendar.add(Calendar.DAY_OF_MONTH, operation.getDay());
		calendar.add(Calendar.HOUR_OF_DAY, operation.getHour());
		calendar.add(Calendar.MINUTE, operation.getMinute());
		calendar.add(Calendar.SECOND, operation.getSecond());
		calendar.add(Calendar.MILLISECOND, operation.getMilli());
	}

	/**
	 * Offsets to add to a date, each possibly negative or zero.
	 */
	public interface IDateOperation {

		/** @return the years to add. */
		int getYear();

		/** @return the months to add. */
		int getMonth();

		/** @return the days to add. */
		int getDay();

		/** @return the hours to add. */
		int getHour();

		/** @return the minutes to add. */
		int getMinute();

		/** @return the seconds to add. */
		int getSecond();

		/** @return the milliseconds to add. */
		int getMilli();
	}
}
