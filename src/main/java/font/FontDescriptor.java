/*
 * Pairs a typeface loader with one character to draw in that typeface.
 */
package font;

public interface FontDescriptor {
    public TypefaceLoader getFont();
    public char getSymbol();
}
