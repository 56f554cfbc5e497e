/*
 * Two view categories that ViewTypeFilter compares against each item's section.
 */
package filters;

public enum ViewType {
    SECTIONS, FAVORITES;

}
