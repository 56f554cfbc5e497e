package filters;

import com.solmetro.launcher.m.Action;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;

public class MatchingFilter implements Filter {

	private ChangeButtonAlphaAction.AlphaState value;

	public MatchingFilter(ChangeButtonAlphaAction.AlphaState value) {
		this.value = value;
	}

	@Override
	public boolean matches(Action action) {
		// Actions of any other type always match; only ChangeButtonAlphaAction actions are compared.
		if (!(action instanceof ChangeButtonAlphaAction)) {
			return true;
		}

		return ((ChangeButtonAlphaAction) action).getAlpha().equals(value);
	}

}
