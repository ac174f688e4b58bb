/* Stand-in for MPAndroidChart's Description: the chart's caption (never drawn). */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
