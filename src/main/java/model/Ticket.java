package model;

import java.util.Date;

/**
 * A ticket of a session. Status 0 is a valid ticket, any other value (cancelled, returned) is
 * refused; an accessOn of 0 ms means the ticket has not been used.
 */
public class Ticket {
    public String code;
    public int sessionId;
    public String zoneName;
    public int status;
    public Date modifiedOn = new Date(0);
    public Date accessOn = new Date(0);
}
