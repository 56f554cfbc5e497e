/*
 * Supplies ActiveSource objects wherever a SourceFactory is expected, returning a fresh instance
 * on every call.
 */
package calmetro;

import activesources.ActiveSource;
import factories.SourceFactory;
import sources.Source;

/**
 * Creates {@link ActiveSource} instances
 */
public class ActiveSourceFactory extends SourceFactory {

    @Override
    public Source createSource() {
        return new ActiveSource();
    }
}
