/*
 * Contract for rendering a pattern with an array of argument values.
 */
package formatters;

public interface Formatter {

  String format( String pattern, Object[] parameters );
}
