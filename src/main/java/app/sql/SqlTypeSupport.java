/*
 * Probes once, at class initialization, whether java.sql.Date can be loaded and publishes the
 * results in static fields. When it can, available is true and the fields hold DateType instances
 * for Date and Timestamp plus the three adapter factories; otherwise all of them are null, so
 * callers check available first.
 */
package app.sql;

import app.json.TypeAdapterFactory;
import app.json.dates.DateType;

import java.sql.Date;
import java.sql.Timestamp;

public abstract class SqlTypeSupport {
	public static final boolean available;
	public static DateType sqlDateType;
	public static DateType sqlTimestampType;
	public static TypeAdapterFactory dateFactory;
	public static TypeAdapterFactory timeFactory;
	public static TypeAdapterFactory timestampFactory;

	static {
		boolean supported;
		try {
			// A ClassNotFoundException only marks the types unsupported instead of failing class
			// initialization.
			Class.forName("java.sql.Date");
			supported = true;
		} catch (ClassNotFoundException ignored) {
			supported = false;
		}

		available = supported;
		if (supported) {
			// The braces create anonymous subclasses of DateType bound to each SQL class.
			sqlDateType = new DateType(Date.class) {
			};
			sqlTimestampType = new DateType(Timestamp.class) {
			};
			dateFactory = SqlDateAdapter.FACTORY;
			timeFactory = SqlTimeAdapter.FACTORY;
			timestampFactory = SqlTimestampAdapter.FACTORY;
		} else {
			sqlDateType = null;
			sqlTimestampType = null;
			dateFactory = null;
			timeFactory = null;
			timestampFactory = null;
		}

	}
}
