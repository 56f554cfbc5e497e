package policy;

import android.content.Context;

import com.brarovia.mobilefusion.client.R;

import app.config.AppResources;
import logging.ReportLogger;

/**
 * Default policy whose apply and reset do nothing; subclasses override only the steps they need.
 */
public class BasePolicy implements Policy {
    protected final Context context;
    protected final ReportLogger log = ReportLogger.getInstance();

    public BasePolicy(Context context) {
        this.context = context;
        new AppResources(context).getString(R.string.ERROR_1001_UNKNOWN);
    }

    @Override
    public void apply(String packageNamePattern) throws PolicyException {

    }

    @Override
    public void reset() throws PolicyException {

    }
}
