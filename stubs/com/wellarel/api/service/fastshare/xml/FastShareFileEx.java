/*
 * Stand-in for the vendor's FastShare service API (not served): a shared-file record as the
 * service returns it. Only the members the project reads, with setters to fill the bean.
 */
package com.wellarel.api.service.fastshare.xml;

import com.wellarel.commons.dictionary.Sport;

public class FastShareFileEx {

    private int id;
    private String userId;
    private String description;
    private String fileUniqueId;
    private Sport sport;
    private long dateAdded;
    private String comment;
    private int historyId;
    private String versionActivationId;
    private Long lastShareDate;
    private String historyNote;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileUniqueId() {
        return fileUniqueId;
    }

    public void setFileUniqueId(String fileUniqueId) {
        this.fileUniqueId = fileUniqueId;
    }

    public Sport getSport() {
        return sport;
    }

    public void setSport(Sport sport) {
        this.sport = sport;
    }

    /** Milliseconds since the epoch. */
    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getHistoryId() {
        return historyId;
    }

    public void setHistoryId(int historyId) {
        this.historyId = historyId;
    }

    public String getVersionActivationId() {
        return versionActivationId;
    }

    public void setVersionActivationId(String versionActivationId) {
        this.versionActivationId = versionActivationId;
    }

    /** Seconds since the epoch, or null if never shared. */
    public Long getLastShareDate() {
        return lastShareDate;
    }

    public void setLastShareDate(Long lastShareDate) {
        this.lastShareDate = lastShareDate;
    }

    public String getHistoryNote() {
        return historyNote;
    }

    public void setHistoryNote(String historyNote) {
        this.historyNote = historyNote;
    }

}
