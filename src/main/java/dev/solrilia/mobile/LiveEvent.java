/*
 * Plain mutable record of one live event with nested user and gift data; fields start at
 * display-ready defaults such as empty strings and a placeholder nickname, and at holds the
 * creation time in epoch milliseconds.
 */
package dev.solrilia.mobile;

/** One normalized LIVE event, shared by native consumers. */
final class LiveEvent {

    static final class User {
        String id = "", username = "";
        String nickname = "Someone";
        String avatar = "";
        boolean isFollower, isSubscriber, isModerator, isHost, isFanClub;
    }

    static final class Gift {
        String id = "", name = "";
        int diamonds;
        int type;
        int count = 1;
        String image = "";

        /**
         * Diamonds times count in int arithmetic, e.g. 5 × 3 = 15.
         */
        int total() { return diamonds * count; }
    }

    String type;
    String msgId = "";
    User user = new User();
    String comment = "";
    Gift gift;
    String streakKey = "";
    long count;
    long total;
    boolean finalGift = true;
    boolean simulated;
    long at = System.currentTimeMillis();

    LiveEvent(String type) { this.type = type; }
}
