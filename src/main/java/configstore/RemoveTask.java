/*
 * Write task that clears key in the wrapped store and schedules a save on success.
 */
package configstore;

class RemoveTask extends PersistentConfigStore.WriteTask
{
    final PersistentConfigStore outer;
    final String key;

    RemoveTask(PersistentConfigStore outer, String key)
    {
        outer.super();
        this.outer = outer;
        this.key = key;
    }

    @Override
    protected boolean write()
    {
        return this.outer.store.remove(key);
    }
}
