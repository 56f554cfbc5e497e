package throwables;

import java.util.List;

/**
 * Transform which filters out all stack elements which are in the given packages.  If no packages
 * are declared then all stack elements are kept.
 */
public final class PackageExcludeFilter extends PackageFilterBase {

    public PackageExcludeFilter() {

        this(null);
    }

    public PackageExcludeFilter(String excludePatterns) {
        super(excludePatterns);
    }

    /**
     * Keeps an element unless its class lies in one of the packages. With no patterns, every
     * element is kept.
     */
    @Override
    protected boolean matchesAny(String className, List<String> packagePatterns) {

        for (String pattern : packagePatterns) {

            if (startsWithPackage(className, pattern)) {

                return false;
            }
        }

        return true;
    }
}
