/*
 * Replaces each top-level brace pair in a pattern with the next argument in order, and the text
 * inside the braces is a format spec, not an index. Empty braces insert the argument as is. A spec
 * without '|' becomes a DecimalFormat using the locale's symbols, and one with '|' becomes a
 * ChoiceFormat whose own inner braces are first filled with the same argument. With quoting on,
 * single quotes mark literal text.
 */
package formatters;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import logging.LogLevel;
import logging.MessageLog;

public class MessageFormatter extends AbstractFormatter {

  private final DecimalFormatSymbols symbols;
  private final boolean useQuoting;

  public MessageFormatter( Locale locale, boolean useQuoting ) {
    symbols = new DecimalFormatSymbols( locale );
    this.useQuoting = useQuoting;
  }

  private Format createFormat( String arg, Object argumentObject ) {
    final Format result;
    if( arg.indexOf( '|' ) == -1 ) {
      result = new DecimalFormat( arg, symbols );
    } else {
      int nestFormatPos = arg.indexOf( '{' );
      if( nestFormatPos < 0 || nestFormatPos >= arg.lastIndexOf( '}' ) ) {
        result = new ChoiceFormat( arg );
      } else {
        // Example: spec "0#none|1#{} item" with argument 1 expands to "0#none|1#1 item", which
        // ChoiceFormat renders as "1 item".
        SingleValueIterator<Object> iterator = new SingleValueIterator<>( argumentObject );
        String nestedPattern = formatPattern( arg, iterator );
        result = new ChoiceFormat( nestedPattern );
      }
    }
    return result;
  }

  private String formatPattern( String pattern, Iterator<Object> iterator ) {
    int length = pattern.length();
    StringBuilder result = new StringBuilder( length + 32 );
    int nesting = 0;
    int insertFormatPos = -1;
    int insertQuoteStartPos = -1;
    for( int i = 0; i < length; i++ ) {
      char ch = pattern.charAt( i );
      if( useQuoting && ch == '\'' ) {
        // ['{}]
        int next = i + 1;
        // Quotes inside braces or as the last character stay ordinary text, and a doubled quote
        // yields one quote; otherwise a quote toggles literal mode and is dropped.
        if( next < length && nesting == 0 ) {
          if( pattern.charAt( next ) == '\'' ) {
            result.append( '\'' );
            i = next;
          } else if( insertQuoteStartPos < 0 ) {
            insertQuoteStartPos = result.length();
          } else {
            insertQuoteStartPos = -1;
          }
        } else {
          result.append( ch );
        }
      } else if( ch == '{' && i + 1 < length && iterator.hasNext() && insertQuoteStartPos < 0 ) {
        // [{]
        nesting++;
        // Reached only when characters follow the brace, arguments remain and no quote is open;
        // otherwise the brace stays literal, so "{}{}" with one argument "x" gives "x{}".
        switch( nesting ) {
          case 1:
            // Spec characters pile up in result from this position and are cut out when the
            // matching brace closes.
            insertFormatPos = result.length();
            break;
          default:
            result.append( ch );
            break;
        }
      } else if( ch == '}' && nesting > 0 && insertQuoteStartPos < 0 ) {
        // [}]
        nesting--;
        switch( nesting ) {
          case 0:
            Object arg = unwrap( iterator.next() );
            if( insertFormatPos == result.length() ) {
              result.append( arg );
            } else {
              String formatPattern = result.substring( insertFormatPos );
              result.setLength( insertFormatPos );
              result.append( formatArgument( formatPattern, arg ) );
            }
            break;
          default:
            result.append( ch );
            break;
        }
      } else {
        result.append( ch );
      }
    }
    // An unclosed placeholder or quote gets its dropped opening character put back, which leaves
    // the rest as literal text.
    if( nesting > 0 ) {
      result.insert( insertFormatPos, '{' );
    }
    if( insertQuoteStartPos >= 0 ) {
      result.insert( insertQuoteStartPos, '\'' );
    }
    return result.toString();
  }

  private String formatArgument( String formatPattern, Object argument ) {
    try {
      return createFormat( formatPattern, argument ).format( argument );
    } catch( IllegalArgumentException exception ) {
      MessageLog.log( LogLevel.WARN, "Illegal argument '" + argument + "' for pattern '" + formatPattern + "'" );
      return String.valueOf( argument );
    }
  }

  @Override
  public String format( String pattern, Object[] arguments ) {
    return formatPattern( pattern, Arrays.asList( arguments ).iterator() );
  }

}
