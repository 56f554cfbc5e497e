package filters;

import com.solmetro.launcher.m.hod0r_2;
import com.solmetro.launcher.m.hodor_2;

public class MatchingFilter implements Filter {

	private hod0r_2.hodooor_2 value;

	public MatchingFilter(hod0r_2.hodooor_2 value) {
		this.value = value;
	}

	@Override
	public boolean matches(hodor_2 action) {
		// Actions of any other type always match; only hod0r_2 actions are compared.
		if (!(action instanceof hod0r_2)) {
			return true;
		}

		return ((hod0r_2) action).HodoR().equals(value);
	}

}
