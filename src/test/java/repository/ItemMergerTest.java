package repository;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.launcher.order.OrderStore;
import app.launcher.sections.BaseSection;
import com.solmetro.launcher.controller.ItemSource;
import ordering.ListSorter;

/** The launch pad's items: reordered first, then new source items without spacers, then pending. */
@RunWith(RobolectricTestRunner.class)
public class ItemMergerTest {

    private static BaseSection section(String packageName, final int type) {
        return new BaseSection(null, packageName, packageName, "open") {
            @Override
            public int getSectionType() {
                return type;
            }

            @Override
            public void launch(Activity activity) {
            }
        };
    }

    @Test
    public void mergesWithoutSpacersOrDuplicatesAndPublishesTheSortedOrder() {
        BaseSection mail = section("com.example.mail", 1);
        BaseSection docs = section("com.example.docs", 1);
        BaseSection spacer = section("webapp:4", 4);
        BaseSection store = section("com.example.store", 1);
        final List<Collection<BaseSection>> published = new ArrayList<>();

        // Reverses whatever it is given, so the test sees that the store's sorter decides the order.
        OrderStore orderStore = new OrderStore(new ListSorter<BaseSection>() {
            @Override
            public void sort(List<BaseSection> list) {
                Collections.reverse(list);
            }
        });
        orderStore.addListener(new ItemSource.Listener<BaseSection>() {
            @Override
            public void onChanged(Collection<BaseSection> data) {
                published.add(new ArrayList<>(data));
            }
        });
        OrderedItemRepository repository = new OrderedItemRepository(orderStore);
        orderStore.setOrderChangeListener(repository);
        ItemMerger merger = new ItemMerger(repository);

        merger.setReorderedItems(Collections.singletonList(docs));
        merger.setSourceItems(Arrays.asList(mail, docs, spacer));
        merger.setPendingItems(Collections.singletonList(store));

        assertEquals(Arrays.asList(store, mail, docs), repository.getItems());
        assertEquals(repository.getItems(), published.get(published.size() - 1));

        // Clearing the order sorts the last merged input again, not the already sorted list.
        orderStore.onCleared();
        assertEquals(Arrays.asList(store, mail, docs), repository.getItems());
        assertEquals(4, published.size());
    }
}
