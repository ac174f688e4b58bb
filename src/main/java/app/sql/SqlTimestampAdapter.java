/*
 * Writes java.sql.Timestamp values by handing them to whatever adapter the Gson instance has for
 * java.util.Date. The static FACTORY fetches that adapter when Timestamp is requested and returns
 * null for every other type.
 */
package app.sql;

import app.json.Gson;
import app.json.TypeAdapter;
import app.json.TypeAdapterFactory;
import app.json.reflect.TypeToken;
import app.json.stream.JsonWriter;

import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampAdapter extends TypeAdapter {
	static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@Override
		public TypeAdapter create(Gson gson, TypeToken type) {
			if (type.getRawType() == Timestamp.class) {
				// Timestamp extends java.util.Date, so the Date adapter can write it; null
				// handling is left to that adapter.
				TypeAdapter dateAdapter = gson.getAdapter(Date.class);
				return new SqlTimestampAdapter(dateAdapter);
			} else {
				return null;
			}
		}
	};
	private final TypeAdapter dateAdapter;

	private SqlTimestampAdapter(TypeAdapter dateAdapter) {
		this.dateAdapter = dateAdapter;
	}

	@Override
	public void write(JsonWriter writer, Object o) {
		this.writeTimestamp(writer, (Timestamp) o);
	}

	public void writeTimestamp(JsonWriter writer, Timestamp timestamp) {
		this.dateAdapter.write(writer, timestamp);
	}
}
