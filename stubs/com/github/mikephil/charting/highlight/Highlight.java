/* Stand-in for MPAndroidChart's Highlight: one highlighted entry, by its index in the data set. */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int index;

    public Highlight(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
