/*
 * Holds a default id of zero and a one-element array of attribute ids.
 */
package attributes;

public final class AttributeIds {
	public static final int DEFAULT_ID = 0;
	public static final int[] ATTR_IDS = {16842948};
}
