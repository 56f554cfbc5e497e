package formatters;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.Provider;

/** The log formatter fills brace placeholders in order; the text inside the braces is a number or choice pattern. */
@RunWith(RobolectricTestRunner.class)
public class MessageFormatterTest {

    private static String format(MessageFormatter formatter, String pattern, Object... arguments) {
        return formatter.format(pattern, arguments);
    }

    @Test
    public void patternsInsideBracesFormatNumbersAndChoicesWithTheLocale() {
        MessageFormatter us = new MessageFormatter(Locale.US, true);
        Provider<Integer> lazyCount = () -> 5;

        assertEquals("3.14 MB", format(us, "{0.00} MB", 3.14159));
        assertEquals("3,14 MB", format(new MessageFormatter(Locale.GERMANY, true), "{0.00} MB", 3.14159));
        assertEquals("5 items", format(us, "{0#no items|1#one item|1<{} items}", lazyCount));
        assertEquals("no items", format(us, "{0#no items|1#one item|1<{} items}", 0));
        // a pattern the argument does not fit falls back to the argument as it is
        assertEquals("text", format(us, "{#.#}", "text"));
    }

    @Test
    public void quotesBracesWithoutArgumentsAndUnclosedPlaceholdersStayLiteral() {
        MessageFormatter quoting = new MessageFormatter(Locale.US, true);

        assertEquals("{} is x", format(quoting, "'{}' is {}", "x"));
        assertEquals("it's x", format(quoting, "it''s {}", "x"));
        assertEquals("'x'", format(new MessageFormatter(Locale.US, false), "'{}'", "x"));
        assertEquals("a {}", format(quoting, "{} {}", "a"));
        assertEquals("1 and {0.0", format(quoting, "{} and {0.0", 1, 2));
        // an unclosed quote keeps the rest literal and is put back
        assertEquals("'open {}", format(quoting, "'open {}", "x"));
    }
}
