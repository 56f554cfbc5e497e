/*
 * Callback the host activity implements; the list fragment calls it when a category's view-all
 * link is tapped.
 */
package com.garrobex.ema.ui.applications;

public interface CategorySelectionListener {

    void onCategorySelected(final String category);
}
