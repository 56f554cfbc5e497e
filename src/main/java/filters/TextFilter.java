/*
 * Keeps the items whose label starts with a settable prefix, ignoring case.
 */
package filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class TextFilter implements Filter2<listitems.SectionedItem> {
    /**
     * Starts empty, so until setPrefix is called every item passes; a null prefix makes filter
     * throw.
     */
    private String prefix = "";

    @Override
    public Collection<listitems.SectionedItem> filter(Collection<listitems.SectionedItem> items) {
        Collection<listitems.SectionedItem> results = new ArrayList<listitems.SectionedItem>();
        for (listitems.SectionedItem x : items) {
            if (x.getItem().getLabel().toLowerCase(Locale.getDefault()).startsWith(prefix.toLowerCase(Locale.getDefault()))) {
                results.add(x);
            }
        }
        return results;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
