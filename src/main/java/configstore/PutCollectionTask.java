/*
 * Write task that puts a collection into the wrapped store under key.
 */
package configstore;

import java.util.Collection;

class PutCollectionTask extends PersistentConfigStore.WriteTask
{
    final PersistentConfigStore outer;
    final String key;
    final Collection collection;

    PutCollectionTask(PersistentConfigStore outer, String key, Collection collection)
    {
        // WriteTask is an inner class, so constructing it needs the enclosing store.
        outer.super();
        this.outer = outer;
        this.key = key;
        this.collection = collection;
    }

    @Override
    protected boolean write()
    {
        return this.outer.store.putCollection(key, collection);
    }
}
