/*
 * Data holder for a push message body. Gson fills it by matching JSON keys to these field names,
 * and it writes fields that have no setter, such as text and sound. The messaging service sets
 * title afterwards from a separate data entry.
 */
package com.seldalio.communication;

public class pushNotificationPayload {
    /*
    0 = No action
    1 = Rebook
    2 = Track Job
    3 = Job Details
    4 = Open app fragment only
    */
    int seldalioAction;
    /**
     * Job number handed to the activity for actions 1 to 3.
     */
    int seldalioJob;
    int seldalioCancel;
    int seldalioStatus;
    String seldalioUuid;
    String title;

    public String getText() {
        return text;
    }

    String text;
    /**
     * Checked only for being non-blank before the default sound is played.
     */
    String sound;

    /**
     * No-argument constructor that Gson instantiates through.
     */
    pushNotificationPayload() {}
    public int getSeldalioAction() { return seldalioAction; }
    public int getSeldalioJob() { return seldalioJob; }
    public int getSeldalioCancel() { return seldalioCancel; }
    public int getSeldalioStatus() { return seldalioStatus; }
    public String getSeldalioUuid() { return seldalioUuid; }

    public void setSeldalioAction(int seldalioAction) {
        this.seldalioAction = seldalioAction;
    }

    public void setSeldalioJob(int seldalioJob) {
        this.seldalioJob = seldalioJob;
    }

    public void setSeldalioCancel(int seldalioCancel) {
        this.seldalioCancel = seldalioCancel;
    }

    public void setSeldalioStatus(int seldalioStatus) {
        this.seldalioStatus = seldalioStatus;
    }

    public void setSeldalioUuid(String seldalioUuid) {
        this.seldalioUuid = seldalioUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) { this.title = title; }

    public String getSound() {
        return sound;
    }
}
