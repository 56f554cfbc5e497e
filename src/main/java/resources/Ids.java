package resources;

import com.brarovia.mobilefusion.client.R;

/**
 * View ids of the launch pad's search view.
 */
public final class Ids {

    public static final int searchButton = R.id.search_button;
    public static final int queryEditText = R.id.query_edit_text;
    public static final int clearButton = R.id.clear_button;
}
