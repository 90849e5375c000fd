/*
 * A session as a Parcelable value. writeToParcel and CREATOR.createFromParcel move the same six
 * fields in the same order, turning each Date into epoch milliseconds and back. Both dates start
 * at the epoch, so a new Session already has non-null dates to parcel. getDateText formats the
 * date with a medium date part and a short time part in the default locale.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Date;

/**
 * A session (event) whose tickets are checked; dates are stored as epoch milliseconds.
 */
public class Session implements Parcelable {

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            Session session = new Session();
            // These reads must keep writeToParcel's order: id, title, date, sourceId, ticketCount,
            // lastSynchronization.
            session.id = source.readInt();
            session.title = source.readString();
            session.date = new Date(source.readLong());
            session.sourceId = source.readInt();
            session.ticketCount = source.readInt();
            session.lastSynchronization = new Date(source.readLong());
            return session;
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public int id;
    public String title;
    public Date date = new Date(0);
    public int sourceId;
    public int ticketCount;
    public Date lastSynchronization = new Date(0);

    public String getDateText() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(date.getTime());
        dest.writeInt(sourceId);
        dest.writeInt(ticketCount);
        dest.writeLong(lastSynchronization.getTime());
    }
}
