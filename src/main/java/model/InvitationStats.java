package model;

/**
 * Invitations of one ticket type in a session: how many were accepted and how many are pending.
 */
public class InvitationStats {
    public String type;
    public int accepted;
    public int pending;
}
