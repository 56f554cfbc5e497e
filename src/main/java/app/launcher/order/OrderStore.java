package app.launcher.order;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.launcher.sections.BaseSection;
import com.solmetro.launcher.controller.ItemSource;
import ordering.ListSorter;

/**
 * The stored order of launcher sections. Lists are sorted through the given sorter and each sorted
 * list goes on to the listeners; when the order is cleared, the change listener sorts again.
 */
public final class OrderStore extends ItemSource<BaseSection> implements ListSorter<BaseSection> {

    public interface OrderChangeListener {
        void onCleared();
    }

    private final ListSorter<BaseSection> sorter;
    private List<BaseSection> items = Collections.emptyList();
    private OrderChangeListener changeListener;

    public OrderStore(ListSorter<BaseSection> sorter) {
        this.sorter = sorter;
    }

    public void setOrderChangeListener(OrderChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void sort(List<BaseSection> list) {
        sorter.sort(list);
        items = list;
        notifyListeners(items);
    }

    @Override
    public Collection<BaseSection> getItems() {
        return items;
    }

    public void onCleared() {
        changeListener.onCleared();
    }
}
