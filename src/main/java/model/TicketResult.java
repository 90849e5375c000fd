package model;

import android.content.Context;

import es.tortenor.controldeaccesosataquilla30.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The result of checking one code: status 0 OK, 1 already accessed (messageParams holds the
 * access time in epoch milliseconds), 2 bad ticket status, 3 not found, 4 bad zone.
 */
public class TicketResult {
    public int id;
    /** The chosen session ids, joined by commas. */
    public String sessionIds;
    /** The session of the matched ticket, or the first chosen session when none matched. */
    public int sessionId;
    public String code;
    public Date date = new Date();
    public int status;
    public String messageParams;
    public boolean toSend;

    public String getMessage(Context context) {
        switch (status) {
            case 0:
                return context.getString(R.string.ticket_result_ok);
            case 1:
                String accessOn = messageParams == null ? "" : DateFormat.getDateTimeInstance()
                        .format(new Date(Long.parseLong(messageParams)));
                return context.getString(R.string.ticket_result_accessed, accessOn);
            case 2:
                return context.getString(R.string.ticket_result_bad_status);
            case 4:
                return context.getString(R.string.ticket_result_bad_zone);
            default:
                return context.getString(R.string.ticket_result_not_found);
        }
    }
}
