/*
 * Process-wide map from string keys to IccConnection, created lazily with an initial capacity of
 * 4. Its remove also drops every other key that points to the same connection object, so a
 * connection registered under several keys disappears in one call.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final class IccConnectionRegistrar extends HashMap<String, IccConnection>
{
    
    private static final String     TAG       = "IccConnectionRegistrar::";
    private static IccConnectionRegistrar   _instance;

    IccConnectionRegistrar(final int size)
    {
        super(size);
        GTLog.DBGPRINTF(16, TAG, "IccConnectionRegistrar()\n");
    }
    
    static synchronized IccConnectionRegistrar getInstance()
    {
        if (_instance == null)
        {
            _instance = new IccConnectionRegistrar(4);
        }
        return _instance;
    }
    
    /**
     * Matches by identity, and removes through the key-set iterator so that iteration does not
     * fail.
     */
    @Override
    public IccConnection remove(final Object key)
    {
        final IccConnection connection = super.remove(key);
        if (connection != null)
        {
            final Set<String> keys = this.keySet();
            for (final Iterator<String> i = keys.iterator(); i.hasNext();)
            {
                final String uuid = i.next();
                if (this.get(uuid) == connection)
                {
                    i.remove();
                }
            }
        }
        return connection;
    }
}
