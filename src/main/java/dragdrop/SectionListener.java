/*
 * Receives whether the sections list or favorites list became empty.
 */
package dragdrop;

public interface SectionListener {
    void setSectionsEmpty(boolean empty);
    void setFavoritesEmpty(boolean empty);
}
