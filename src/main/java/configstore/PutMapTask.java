/*
 * Write task that puts a map into the wrapped store; a true result from write leads to a delayed
 * save.
 */
package configstore;

import java.util.Map;

class PutMapTask extends PersistentConfigStore.WriteTask
{
    final PersistentConfigStore outer;
    final String key;
    final Map map;

    PutMapTask(PersistentConfigStore outer, String key, Map map)
    {
        outer.super();
        this.outer = outer;
        this.key = key;
        this.map = map;
    }

    @Override
    protected boolean write()
    {
        return this.outer.store.putMap(key, map);
    }
}
