package filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Keeps items whose section title starts with the prefix. Case is ignored.
 */
public class TextFilter implements Filter2<x3.SectionedItem> {
    private String prefix = "";

    @Override
    public Collection<x3.SectionedItem> filter(Collection<x3.SectionedItem> items) {
        Collection<x3.SectionedItem> results = new ArrayList<x3.SectionedItem>();
        for (x3.SectionedItem x : items) {
            // Both sides are lower-cased with the same default locale so they compare
            // consistently. A null prefix or section throws here.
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
