/* Stand-in for MPAndroidChart's PieDataSet: the slices with their colours and the gap between them. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private List<Integer> colors = new ArrayList<>();
    private float sliceSpace;

    /** The label is not shown. */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The colour of slice i; the colours repeat when there are fewer than slices. */
    public int getColor(int i) {
        return colors.isEmpty() ? 0xFF000000 : colors.get(i % colors.size());
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float space) {
        // Stored as given; MPAndroidChart clamps the gap to 0-20 dp and keeps it in pixels.
        sliceSpace = space;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** Values and icons are never drawn. */
    public void setDrawValues(boolean enabled) {
    }

    public void setDrawIcons(boolean enabled) {
    }
}
