// Stand-in for the Facebook SDK's game request: a message and title sent to the chosen friends.
package com.facebook.share.model;

import java.util.List;

/**
 * Keeps only a message, a title and recipients, unlike the SDK's class, which also carries an
 * action type, object id, filters and suggestions.
 */
public class GameRequestContent {
    private final String message;
    private final String title;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        title = builder.title;
        recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message;
        private String title;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
