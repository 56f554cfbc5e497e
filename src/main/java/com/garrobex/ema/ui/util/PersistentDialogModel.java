/*
 * Describes a dialog through its tag, request code, button labels, an integer action per button,
 * and cancelable, dismissible and retained flags, and hands it to a PersistentDialog fragment as a
 * Parcelable. Callers build it with the tag constructor and chain the setters, each of which
 * returns this, then call show. show puts the model into the fragment's argument bundle and shows
 * the fragment under the tag. Whenever that bundle is parceled, the model is rebuilt through
 * CREATOR, so writeToParcel and the Parcel constructor must agree field by field.
 */
package com.garrobex.ema.ui.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import dialogs.PersistentDialog;

public class PersistentDialogModel implements android.os.Parcelable
{
    /**
     * Android calls createFromParcel to rebuild a model from bytes written by writeToParcel, and
     * newArray when it needs a typed array of models.
     */
    public static final Creator<PersistentDialogModel> CREATOR = new Creator<PersistentDialogModel>()
    {
        @Override
        public PersistentDialogModel createFromParcel(Parcel in)
        {
            return new PersistentDialogModel(in);
        }

        @Override
        public PersistentDialogModel[] newArray(int size)
        {
            return new PersistentDialogModel[size];
        }
    };
    private boolean cancelable, dismissible, retained;
    private String tag, message, positiveText, negativeText, neutralText, cancelText;
    private int requestCode, positiveAction, negativeAction, neutralAction, cancelAction;

    /**
     * Reads in exactly the order writeToParcel writes: tag, message and request code, then each
     * button's text followed by its action, then the three flags as one byte each, where any
     * nonzero byte means true. Swapping two reads of the same type fails silently and leaves
     * values in the wrong fields.
     */
    protected PersistentDialogModel(Parcel in)
    {
        tag = in.readString();
        message = in.readString();
        requestCode = in.readInt();
        positiveText = in.readString();
        positiveAction = in.readInt();
        negativeText = in.readString();
        negativeAction = in.readInt();
        neutralText = in.readString();
        neutralAction = in.readInt();
        cancelText = in.readString();
        cancelAction = in.readInt();
        cancelable = in.readByte() != 0;
        dismissible = in.readByte() != 0;
        retained = in.readByte() != 0;
    }

    /**
     * Only the tag is set. Every int starts at 0, every flag at false and every other string at
     * null until a setter or the parcel constructor fills it.
     */
    public PersistentDialogModel(String tag)
    {
        this.tag = tag;
    }

    public int getRequestCode()
    {
        return requestCode;
    }

    public PersistentDialogModel setPositiveAction(int action)
    {
        positiveAction = action;
        return this;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTag()
    {
        return tag;
    }

    public int getNeutralAction()
    {
        return neutralAction;
    }

    public PersistentDialogModel setNegativeAction(int action)
    {
        negativeAction = action;
        return this;
    }

    public boolean isRetained()
    {
        return retained;
    }

    public PersistentDialogModel setCancelText(String cancelText)
    {
        this.cancelText = cancelText;
        return this;
    }

    public String getNeutralText()
    {
        return neutralText;
    }

    /**
     * 0 because none of the parcelled fields is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getPositiveAction()
    {
        return positiveAction;
    }

    public int getNegativeAction()
    {
        return negativeAction;
    }

    public PersistentDialogModel setCancelAction(int action)
    {
        cancelAction = action;
        return this;
    }

    public boolean isCancelable()
    {
        return cancelable;
    }

    public PersistentDialogModel setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    public String getNegativeText()
    {
        return negativeText;
    }

    public String getPositiveText()
    {
        return positiveText;
    }

    public int getCancelAction()
    {
        return cancelAction;
    }

    public PersistentDialogModel setDismissible(boolean dismissible)
    {
        this.dismissible = dismissible;
        return this;
    }

    public boolean isDismissible()
    {
        return dismissible;
    }

    public String getCancelText()
    {
        return cancelText;
    }

    public void show(FragmentManager fragmentManager)
    {
        PersistentDialog fragment = new PersistentDialog();
        Bundle args = new Bundle();
        // Any code that reads the model back out of these arguments has to use this same key.
        args.putParcelable("PersistentDialog.key.model", this);
        fragment.setArguments(args);
        // The constructor's tag becomes the fragment tag, so the shown dialog can be found again
        // through the FragmentManager by that tag.
        fragment.show(fragmentManager, tag);
    }

    public PersistentDialogModel setRequestCode(int requestCode)
    {
        this.requestCode = requestCode;
        return this;
    }

    public PersistentDialogModel setRetained(boolean retained)
    {
        this.retained = retained;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(tag);
        dest.writeString(message);
        dest.writeInt(requestCode);
        dest.writeString(positiveText);
        dest.writeInt(positiveAction);
        dest.writeString(negativeText);
        dest.writeInt(negativeAction);
        dest.writeString(neutralText);
        dest.writeInt(neutralAction);
        dest.writeString(cancelText);
        dest.writeInt(cancelAction);
        // Each boolean becomes one byte, 1 for true and 0 for false, which the nonzero check on
        // the read side turns back into the same value.
        dest.writeByte((byte) (cancelable ? 1 : 0));
        dest.writeByte((byte) (dismissible ? 1 : 0));
        dest.writeByte((byte) (retained ? 1 : 0));
    }
}
