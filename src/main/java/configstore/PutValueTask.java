/*
 * Write task that stores one value under key in the wrapped store and schedules a save when that
 * succeeds.
 */
package configstore;

import java.io.Serializable;

class PutValueTask extends PersistentConfigStore.WriteTask
{
    final PersistentConfigStore outer;
    final String key;
    final Serializable value;

    PutValueTask(PersistentConfigStore outer, String key, Serializable value)
    {
        outer.super();
        this.outer = outer;
        this.key = key;
        this.value = value;
    }

    @Override
    protected boolean write()
    {
        return this.outer.store.putValue(key, value);
    }
}
