/*
 * Writes java.sql.Date values as JSON strings in the "MMM d, yyyy" pattern, and null as JSON null.
 * The static FACTORY returns a new adapter only when the requested raw type is exactly
 * java.sql.Date and null for any other type.
 */
package app.sql;

import app.json.Gson;
import app.json.TypeAdapter;
import app.json.TypeAdapterFactory;
import app.json.reflect.TypeToken;
import app.json.stream.JsonWriter;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class SqlDateAdapter extends TypeAdapter {
	static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public TypeAdapter create(Gson gson, TypeToken type) {
			return type.getRawType() == Date.class ? new SqlDateAdapter() : null;
		}
	};
	/**
	 * SimpleDateFormat keeps mutable state, hence the lock around format; the month name follows
	 * the default locale.
	 */
	private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

	private SqlDateAdapter() {
	}

	@Override
	public void write(JsonWriter writer, Object o) {
		this.writeDate(writer, (Date) o);
	}

	public void writeDate(JsonWriter writer, Date date) {
		if (date == null) {
			writer.nullValue();
		} else {
			String formatted;
			synchronized (this) {
				formatted = this.format.format(date);
			}

			writer.value(formatted);
		}
	}
}
