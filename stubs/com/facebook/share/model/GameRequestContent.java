// Stand-in for the Facebook SDK (a sign-in service, not served): the content of a game request.
package com.facebook.share.model;

/**
 * Unlike the Facebook SDK's class, this stub has no getters, so its title, message, filters and
 * data cannot be read.
 */
public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String title;
    private final String message;
    private final Filters filters;
    private final String data;

    private GameRequestContent(Builder b) {
        title = b.title;
        message = b.message;
        filters = b.filters;
        data = b.data;
    }

    public static class Builder {
        private String title;
        private String message;
        private Filters filters;
        private String data;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
