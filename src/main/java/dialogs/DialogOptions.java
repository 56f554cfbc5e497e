/*
 * Mutable holder for dialog settings: title and message string resource ids, a subtitle and a
 * cancelable flag. Fields left unset read as 0, null and false, and setters store values without
 * any checks.
 */
package dialogs;

public class DialogOptions
{
    public void setTitleResId( int resId )
    {
        this.titleResId = resId;
    }

    public void setMessageResId( int resId )
    {
        this.messageResId = resId;
    }

    public void setSubtitle( String subtitle )
    {
        this.subtitle = subtitle;
    }

    public void setCancelable( boolean cancelable )
    {
        this.cancelable = cancelable;
    }

    public int getTitleResId()
    {
        return titleResId;
    }

    public int getMessageResId()
    {
        return messageResId;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public boolean isCancelable()
    {
        return cancelable;
    }

    private int titleResId;

    private int messageResId;

    private String subtitle;

    private boolean cancelable;
}
