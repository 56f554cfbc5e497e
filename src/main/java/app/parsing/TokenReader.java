/*
 * Reads tokens from a character buffer within a ParserCursor's bounds, stopping at delimiter
 * characters given as a BitSet indexed by character code. readToken loops over the text, using
 * skipWhitespace to pass runs of space, tab, CR or LF and readWord to copy runs of other
 * characters. The cursor advances as it goes, so the caller resumes at the delimiter. One shared
 * INSTANCE serves all callers, since the class keeps no instance state.
 */
package app.parsing;

import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

import java.util.BitSet;

public class TokenReader {

    public static final TokenReader INSTANCE = new TokenReader();

    public static boolean isWhitespace(final char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    public void skipWhitespace(final CharArrayBuffer data, final ParserCursor pCursor) {
        // Starts at the cursor and counts whitespace characters until the upper bound or the first
        // non-whitespace character; the cursor is moved to that point.
        int pos = pCursor.getPos();
        final int indexFrom = pCursor.getPos();
        final int indexTo = pCursor.getUpperBound();

        for (int i = indexFrom; i < indexTo; i++) {
            final char current = data.charAt(i);
            if (isWhitespace(current)) {
                pos++;
            } else {
                break;
            }
        }
        pCursor.updatePos(pos);
    }

    public String readToken(final CharArrayBuffer data, final ParserCursor pCursor, final BitSet delimiters) {
        final StringBuilder dst = new StringBuilder();
        boolean whitespace = false;

        // The delimiter is not consumed, so the loop stops with the cursor on it. A null delimiter
        // set reads up to the upper bound.
        while (!pCursor.atEnd()) {
            final char current = data.charAt(pCursor.getPos());
            if (delimiters != null && delimiters.get(current)) {
                break;
            } else if (isWhitespace(current)) {
                skipWhitespace(data, pCursor);
                whitespace = true;
            } else {
                // A run of whitespace between words becomes one space, while leading and trailing
                // whitespace add nothing. Example: two spaces, foo, space, tab, space, bar;x with
                // ';' as delimiter yields "foo bar" and leaves the cursor on ';'.
                if (whitespace) {
                    if (dst.length() > 0) {
                        dst.append(' ');
                    }
                }
                readWord(data, pCursor, delimiters, dst);
                whitespace = false;
            }
        }
        return dst.toString();
    }

    public void readWord(final CharArrayBuffer data, final ParserCursor pCursor, final BitSet delimiters,
                         final StringBuilder dst) {
        int pos = pCursor.getPos();
        final int indexFrom = pCursor.getPos();
        final int indexTo = pCursor.getUpperBound();

        for (int i = indexFrom; i < indexTo; i++) {
            final char current = data.charAt(i);
            // Stops at a delimiter or at whitespace without consuming it, so readToken decides
            // what comes next.
            if (delimiters != null && delimiters.get(current)) {
                break;
            } else if (isWhitespace(current)) {
                break;
            } else {
                pos++;
                dst.append(current);
            }
        }
        pCursor.updatePos(pos);
    }

}
