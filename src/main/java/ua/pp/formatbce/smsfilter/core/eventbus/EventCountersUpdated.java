/*
 * Holds eight counters fixed at construction and turns them into badge strings. Each getter
 * returns null when its main count is zero, so no badge is shown. Main and blocked badges add the
 * unread count in parentheses, rules show enabled/disabled, and starred and trashed show the bare
 * count.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import android.support.annotation.Nullable;

public class EventCountersUpdated {
    private final int mMainMessages;
    private final int mMainMessagesUnread;
    private final int mBlockedMessages;
    private final int mBlockedMessagesUnread;
    private final int mStarred;
    private final int mTrashed;
    private final int mRulesEnabled;
    private final int mRulesDisabled;

    public EventCountersUpdated(int mainMessages, int mainMessagesUnread,
                                int blockedMessages, int blockedMessagesUnread,
                                int starred, int trashed, int rulesEnabled, int rulesDisabled) {
        mMainMessages = mainMessages;
        mMainMessagesUnread = mainMessagesUnread;
        mBlockedMessages = blockedMessages;
        mBlockedMessagesUnread = blockedMessagesUnread;
        mStarred = starred;
        mTrashed = trashed;
        mRulesEnabled = rulesEnabled;
        mRulesDisabled = rulesDisabled;
    }

    @Nullable
    public String getBadgeForRules() {
        // The result is null only when both counts are zero. For example, 3 enabled and 2 disabled
        // give "3/2", 0 and 2 give "0/2", and 3 and 0 give "3".
        if (mRulesEnabled + mRulesDisabled == 0) {
            return null;
        } else {
            String badge = String.valueOf(mRulesEnabled);
            if (mRulesDisabled > 0) {
                badge += "/" + mRulesDisabled;
            }
            return badge;
        }
    }

    @Nullable
    public String getBadgeForMainMessages() {
        // For example, 10 messages with 4 unread give "10 (4)", and 10 with none unread give "10".
        // Unread is never shown when the total is zero.
        if (mMainMessages == 0) {
            return null;
        } else {
            String badge = String.valueOf(mMainMessages);
            if (mMainMessagesUnread > 0) {
                badge += " (" + mMainMessagesUnread + ")";
            }
            return badge;
        }
    }

    @Nullable
    public String getBadgeForBlockedMessages() {
        if (mBlockedMessages == 0) {
            return null;
        } else {
            String badge = String.valueOf(mBlockedMessages);
            if (mBlockedMessagesUnread > 0) {
                badge += " (" + mBlockedMessagesUnread + ")";
            }
            return badge;
        }
    }

    @Nullable
    public String getBadgeForStarredMessages() {
        if (mStarred == 0) {
            return null;
        } else {
            return String.valueOf(mStarred);
        }
    }

    @Nullable
    public String getBadgeForTrashedMessages() {
        if (mTrashed == 0) {
            return null;
        } else {
            return String.valueOf(mTrashed);
        }
    }
}
