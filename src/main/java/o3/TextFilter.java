package o3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Keeps items whose section title starts with the prefix. Case is ignored.
 */
public class TextFilter implements Filter2<content.Item> {
    private String prefix = "";

    @Override
    public Collection<content.Item> filter(Collection<content.Item> items) {
        Collection<content.Item> results = new ArrayList<content.Item>();
        for (content.Item x : items) {
            // Both sides are lower-cased with the same default locale so they compare
            // consistently. A null prefix or section throws here.
            if (x.getSection().getTitle().toLowerCase(Locale.getDefault()).startsWith(prefix.toLowerCase(Locale.getDefault()))) {
                results.add(x);
            }
        }
        return results;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
