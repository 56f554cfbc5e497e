package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * String ids the launcher screens and list rows use, under the names their code calls them.
 */
public final class StringIds {
    public static final int labelDone = R.string.label_done;
    public static final int labelTodo = R.string.label_todo;
    public static final int bis_shield_description = R.string.bis_shield_description;
    public static final int certificates_mark_description = R.string.certificates_mark_description;
    public static final int quick_actions_collapsed = R.string.quick_actions_collapsed;
    public static final int quick_actions_expanded = R.string.quick_actions_expanded;
}
