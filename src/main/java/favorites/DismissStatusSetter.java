/*
 * Implemented by FavoritesService handles, which save the flag to a DismissStore.
 */
package favorites;

public interface DismissStatusSetter {
    public void setDismissStatus(boolean dismiss);
}
