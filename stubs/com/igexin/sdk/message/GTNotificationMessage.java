// Stand-in for the Getui push SDK's GTNotificationMessage (a notification shown by the SDK).
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String messageId;
    private final String content;
    private final String payload;

    public GTNotificationMessage(String messageId, String content, String payload) {
        this.messageId = messageId;
        this.content = content;
        this.payload = payload;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public String getPayload() {
        return payload;
    }
}
