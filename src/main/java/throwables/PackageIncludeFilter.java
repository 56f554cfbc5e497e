package throwables;

import java.util.List;

/**
 * Transform which filters all stack elements except those in the given packages.  If no packages are
 * specified then filters out any stack trace entries.
 */
public final class PackageIncludeFilter extends PackageFilterBase {

    public PackageIncludeFilter() {

        this(null);
    }

    public PackageIncludeFilter(String packagePattern) {

        super(packagePattern);
    }

    /**
     * Keeps an element only when its class lies in one of the packages. With no patterns, every
     * stack trace comes out empty.
     */
    @Override
    protected boolean matchesAny(String className, List<String> packagePatterns) {

        for (String pattern : packagePatterns) {

            if (startsWithPackage(className, pattern)) {

                return true;
            }
        }
        return false;
    }
}
