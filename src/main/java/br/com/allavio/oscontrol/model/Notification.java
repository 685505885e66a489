/*
 * Stores a server message with its send and read times and a link to its sender. syncStatus tracks
 * locally whether it still needs syncing. Dates travel in JSON as day/month/year hour:minute text,
 * so seconds are lost on a round trip.
 */
package br.com.allavio.oscontrol.model;

import java.util.Date;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;

/**
 * Message sent to the user from the server. readAt is set locally and posted back.
 */
@Table
@JsonEntity
public class Notification extends EntityImpl<Notification> {

    @Column(length = 1000)
    @JsonColumn
    private String message;

    @Column(nullable = true)
    @JsonColumn(name = "sent_at", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date sentAt;

    /**
     * Null means not yet read; it is nullable in both the column and JSON.
     */
    @Column(nullable = true)
    @JsonColumn(name = "read_at", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date readAt;

    /**
     * The sender. Sync sets the local User found by server id, which may be null.
     */
    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private User user;

    /**
     * Has no JsonColumn, so it stays local and is never read from or written to JSON; new
     * notifications start at NONE.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    public Notification() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public User getUser() {
        // Loads the user join on first access through lazy, so the getter, not the field, gives
        // the sender.
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

}
