/*
 * Writes java.sql.Time values as JSON strings in the 12-hour "hh:mm:ss a" pattern, and null as
 * JSON null. The static FACTORY returns a new adapter only when the requested raw type is exactly
 * java.sql.Time and null otherwise.
 */
package app.sql;

import app.json.Gson;
import app.json.TypeAdapter;
import app.json.TypeAdapterFactory;
import app.json.reflect.TypeToken;
import app.json.stream.JsonWriter;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class SqlTimeAdapter extends TypeAdapter {
	static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public TypeAdapter create(Gson gson, TypeToken type) {
			return type.getRawType() == Time.class ? new SqlTimeAdapter() : null;
		}
	};
	/**
	 * hh gives hours 01 to 12 and a the AM/PM marker; format is locked because SimpleDateFormat
	 * keeps mutable state.
	 */
	private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

	private SqlTimeAdapter() {
	}

	@Override
	public void write(JsonWriter writer, Object o) {
		this.writeTime(writer, (Time) o);
	}

	public void writeTime(JsonWriter writer, Time time) {
		if (time == null) {
			writer.nullValue();
		} else {
			String formatted;
			synchronized (this) {
				formatted = this.format.format(time);
			}

			writer.value(formatted);
		}
	}
}
