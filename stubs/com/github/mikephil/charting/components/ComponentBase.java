/* Stand-in for MPAndroidChart's ComponentBase: a chart part; the stand-in draws none. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    /**
     * Ignored here; in MPAndroidChart it sets the flag that decides whether the component is
     * drawn.
     */
    public void setEnabled(boolean enabled) {
    }
}
