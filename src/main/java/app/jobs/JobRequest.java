/*
 * Holds a job type plus an optional URI and a map of named extras for a job to be created. The map
 * is created on the first putExtra, and a later putExtra with the same key replaces the earlier
 * value.
 */
package app.jobs;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JobRequest
{
    private final JobType jobType;
    private Uri uri;
    private Map<String,Object> extras;

    public JobRequest(JobType type)
    {
        jobType = type;
    }

    public void setUri(Uri uri)
    {
        this.uri = uri;
    }

    public void putExtra(String key, Object value)
    {
        if (extras == null)
        {
            extras = new HashMap<String,Object>();
        }
        extras.put(key, value);
    }

    public boolean hasExtras()
    {
        return extras != null && !extras.isEmpty();
    }

    public JobType getJobType()
    {
        return jobType;
    }

    public Set<Map.Entry<String, Object>> getExtraEntries()
    {
        // With no extras, an empty set is returned instead of null; otherwise this is the map's
        // live entry view, so changes made through it reach the request.
        return extras == null ? Collections.<Map.Entry<String, Object>>emptySet() :
                extras.entrySet();
    }

    public Uri getUri()
    {
        return uri;
    }
}
