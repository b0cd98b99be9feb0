/*
 * Converts between an index from 0 to 7 and a one-character array, using one fixed eight-character
 * table in both directions.
 */
package unnamed;

public final class SymbolCodec
{
    private SymbolCodec() {
    }
    
    public static char[] indexToSymbol(final int index) {
        return new char[] { "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".charAt(index) };
    }
    
    public static int symbolToIndex(final char[] symbol) {
        return "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".indexOf(new String(symbol));
    }
}
