/*
 * Creates a dismiss-status handle for a named section, reporting changes to listener.
 */
package favorites;

public interface FavoritesServiceFactory {
    public DismissStatusSetter createService(String section, DismissStatusListener listener);
}
