package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import com.google.gson.annotations.SerializedName;

/**
 * One reply or note of a ticket's conversation.
 */
public class ConversationEntity {
    @SerializedName("id")
    private long id;
    @SerializedName("body")
    private String body;
    @SerializedName("user_id")
    private Long user_id;
    @SerializedName("private")
    private boolean isPrivate;

    /**
     * A public note by the given user.
     */
    public ConversationEntity(Long userId, String body) {
        this.user_id = userId;
        this.body = body;
    }

    /**
     * The ticket's own description, shown as its requester's first message.
     */
    public static ConversationEntity createOriginalConversation(TicketEntity ticket) {
        if (ticket == null || ticket.getDescription() == null) {
            return null;
        }
        return new ConversationEntity(ticket.getUserId(), ticket.getDescription());
    }

    public Long getUserId() {
        return user_id;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public String getHTMLBody() {
        return body == null ? "" : body;
    }
}
