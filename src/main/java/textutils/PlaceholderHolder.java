/*
 * Empty package-private class with no members or behaviour.
 */
package textutils;

class PlaceholderHolder {}
