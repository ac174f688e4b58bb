/*
 * Supplies a Typeface on demand, loading it through the given Context.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;

public interface TypefaceLoader {
  Typeface loadTypeface(Context context);
}
