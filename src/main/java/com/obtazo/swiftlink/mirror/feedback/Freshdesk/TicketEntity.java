/*
 * Works in both directions: Gson fills it from the API's answers, and the constructor builds a new
 * ticket that TicketMethods.createTicket turns into form fields. id and requester_id have no
 * setters and come only from a parsed answer, so toUpdatePayload is meaningful only on a ticket
 * returned by the API. The status getters map status to display strings and drawables.
 */
package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.R;

import java.util.List;

/**
 * A helpdesk ticket as the helpdesk's ticket API sends and takes it.
 */
public class TicketEntity {
    /**
     * The helpdesk group that takes this app's tickets; FeedbackActivity lists only its tickets.
     */
    public static final long APP_GROUP_ID = 2043001283548L;

    /**
     * Gson matches these serialized names, so a numeric status of 2 to 5 from the API maps here,
     * and any other value leaves status null.
     */
    public enum Status {
        @SerializedName("2") Open,
        @SerializedName("3") Pending,
        @SerializedName("4") Resolved,
        @SerializedName("5") Closed
    }

    @SerializedName("id")
    private long id;
    @SerializedName("email")
    private String email;
    @SerializedName("name")
    private String name;
    @SerializedName("subject")
    private String subject;
    @SerializedName("description")
    private String description;
    @SerializedName("status")
    private Status status;
    @SerializedName("tags")
    private List<String> tags;
    @SerializedName("group_id")
    private Long group_id;
    @SerializedName("requester_id")
    private Long requester_id;

    public TicketEntity(String email, String name, String subject, String description, List<String> tags, Long groupId) {
        this.email = email;
        this.name = name;
        this.subject = subject;
        this.description = description;
        this.tags = tags;
        this.group_id = groupId;
        // New tickets start Open; createTicket sends status 2 whatever this field holds.
        this.status = Status.Open;
    }

    public static TicketEntity createEmptyTicket(String subject) {
        // Contact fields and description are empty strings rather than null; tags and group stay
        // null.
        return new TicketEntity("", "", subject, "", null, null);
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getGroup_id() {
        // An absent group reads as 0, which never equals APP_GROUP_ID.
        return group_id == null ? 0 : group_id;
    }

    public Long getUserId() {
        return requester_id;
    }

    public String getDisplayedStatus(Context context) {
        if (status == null) {
            return context.getString(R.string.unknown);
        }
        switch (status) {
            case Open:
                return context.getString(R.string.status_open);
            case Pending:
                return context.getString(R.string.status_pending);
            case Resolved:
                return context.getString(R.string.status_resolved);
            // Covers Closed; a null status was handled above.
            default:
                return context.getString(R.string.status_closed);
        }
    }

    public int getStatusIconResId() {
        if (status == Status.Open) {
            return R.drawable.ic_ticket_open;
        } else if (status == Status.Pending) {
            return R.drawable.ic_ticket_pending;
        }
        // Resolved, Closed and a null status all use the done icon.
        return R.drawable.ic_ticket_done;
    }

    /**
     * What the update after creation sends: the ticket goes to this app's group.
     */
    public UpdatePayload toUpdatePayload() {
        return new UpdatePayload(id, APP_GROUP_ID);
    }

    public static class UpdatePayload {
        /**
         * transient keeps id out of the JSON body; updateTicket puts it in the path, so only
         * group_id is sent.
         */
        transient long id;
        @SerializedName("group_id")
        Long group_id;

        UpdatePayload(long id, Long groupId) {
            this.id = id;
            this.group_id = groupId;
        }
    }
}
