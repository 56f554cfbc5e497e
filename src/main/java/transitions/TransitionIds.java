/*
 * Groups nine int id constants, named by ordinal from primary to nonary, whose values are fixed
 * literals rather than computed.
 */
package transitions;

public final class TransitionIds {
	public static final int TRANSITION_ID_PRIMARY = 2131297334;
	public static final int TRANSITION_ID_SECONDARY = 2131297333;
	public static final int TRANSITION_ID_TERTIARY = 2131297332;
	public static final int TRANSITION_ID_QUATERNARY = 2131297176;
	public static final int TRANSITION_ID_QUINARY = 2131297175;
	public static final int TRANSITION_ID_SENARY = 2131297098;
	public static final int TRANSITION_ID_SEPTENARY = 2131297336;
	public static final int TRANSITION_ID_OCTONARY = 2131296901;
	public static final int TRANSITION_ID_NONARY = 2131296900;
}
