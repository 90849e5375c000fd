/*
 * Holds a result code and an optional Intent as one immutable value that can cross a Parcel.
 * writeToParcel writes the code, then a 0 or 1 presence flag, then the Intent only when it is
 * present. The Parcel constructor reads these fields back in exactly that order.
 */
package app.activityresult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable type that defines an activity result.
 */
@SuppressLint("BanParcelableUsage")
public final class ActivityResult implements Parcelable {

  public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
    @Override
    public ActivityResult createFromParcel(final Parcel source) {
      return new ActivityResult(source);
    }

    @Override
    public ActivityResult[] newArray(final int size) {
      return new ActivityResult[size];
    }
  };

  public final int resultCode;
  public final Intent data;

  public ActivityResult(final int resultCode,
                        final Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  public ActivityResult(final Parcel source) {
    resultCode = source.readInt();
    // This flag pairs with the one written in writeToParcel: 0 means no Intent bytes follow, so
    // nothing more is read and data stays null.
    data = source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source);
  }

  @Override
  public String toString() {
    // Codes other than RESULT_OK and RESULT_CANCELED print as their number, so a code of 5 shows
    // as "resultCode=5".
    return "ActivityResult{" +
      "resultCode=" + (resultCode == Activity.RESULT_OK ? "RESULT_OK" :
        resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(resultCode)) +
      ", data=" + data +
      '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest,
                            final int flags) {
    dest.writeInt(resultCode);
    dest.writeInt(data == null ? 0 : 1);
    if (data != null)
      data.writeToParcel(dest, flags);
  }
}
