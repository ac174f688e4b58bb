/* Stand-in for MPAndroidChart's Highlight: only a type; the stand-in highlights nothing. */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
