/*
 * Receives a service's dismiss status after FavoritesService reloads it.
 */
package favorites;

public interface DismissStatusListener {
    void onDismissStatusChanged(boolean status);
}
