/*
 * Carries a locale, a localized text and a default-locale flag across Android process boundaries
 * as a Parcelable, and converts to and from the L10NMessage DTO.
 */
package com.garrobex.ema.service.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarovia.mdm.v1.dto.L10NMessage;

public class L10NMessageParcelable implements Parcelable {


  /**
   * Android calls createFromParcel to rebuild an instance written by writeToParcel, and newArray
   * to allocate arrays of this type.
   */
  public static final Parcelable.Creator<L10NMessageParcelable> CREATOR = new Parcelable.Creator<L10NMessageParcelable>() {
    @Override
    public L10NMessageParcelable[] newArray(int size) {
      return new L10NMessageParcelable[size];
    }

    @Override
    public L10NMessageParcelable createFromParcel(Parcel source) {
      return new L10NMessageParcelable(source);
    }
  };
  private String  locale;
  private String  value;
  private boolean defaultLocale;

  public L10NMessageParcelable() {

  }

  protected L10NMessageParcelable(Parcel in) {
    locale = in.readString();
    value = in.readString();
    // Reads in exactly the order writeToParcel writes: locale, value, then one byte where any
    // non-zero value means true.
    defaultLocale = in.readByte() != 0;
  }

  public L10NMessageParcelable(L10NMessage o) {
    locale = o.getLocale();
    value = o.getValue();
    defaultLocale = o.isDefaultLocale();
  }

  @Override
  public int describeContents() {
    return 0;
  }


  public L10NMessage toMessage() {
    L10NMessage message = new L10NMessage();
    message.setLocale(locale);
    message.setValue(value);
    message.setDefaultLocale(isDefaultLocale());
    return message;
  }

  public boolean isDefaultLocale() {
    return defaultLocale;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor; swapping two writes would put the values
    // into the wrong fields when they are read back.
    dest.writeString(locale);
    dest.writeString(value);
    dest.writeByte((byte) (defaultLocale ? 1 : 0));
  }
}
