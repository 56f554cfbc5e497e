/*
 * Mutable holder for one string, whose value stays null until it is set.
 */
package com.solmetro.gd.state;

final public class StringHolder
{
    private String value;

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String string)
	{
		this.value = string;
	}
}
