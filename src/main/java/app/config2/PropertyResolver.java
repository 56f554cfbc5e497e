/*
 * Contract for a named resolver, keyed by one prefix character, that maps a string value to
 * another string.
 */
package app.config2;

interface PropertyResolver {
    String getName();
    char getPrefix();
    String resolve(String value);
}
