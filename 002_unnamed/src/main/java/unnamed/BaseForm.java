/*
 * Drives a form's screen changes from the results of network requests and holds the data those
 * results carry. initialize must run first: it reads the demo and operator app properties, sets no
 * request pending (-1) and creates a NetworkQueue only when shouldUpgrade holds. Each on* callback
 * stores what it received in text, secondaryText, menuItems or pendingData and passes a fixed
 * state number to changeState. requestId and nextRequestId chain score requests one deep:
 * requestNext starts one or parks the next id, and onScoreSubmitted starts the parked one before
 * showing any result.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// Base screen logic shared by the full forms, including the callbacks of the
// network request queue.
public abstract class BaseForm extends Scene implements CommandSink {
    private boolean demoMode;
    public int communityId;
    public int selectedIndex;
    public char[] text;
    public char[] secondaryText;
    public boolean ready;
    public TableReader pendingData;
    public int requestId;
    public int nextRequestId;
    public NetworkQueue requestQueue;
    public String[] menuItems;
    public CommandSink listener;
    /** Set while the online menu entries are to be left out. */
    public boolean onlineBlocked;
    /** A round score is kept for a later submission instead of being sent now. */
    public boolean deferSubmit;

    public final void initialize() {
        // Only the presence of the property counts; its value is never read.
        this.demoMode = ((MIDlet) AppMidlet.getMidlet()).getAppProperty("UNITYDEMOMODE") != null;
        // All requests from this form deliver their results to this CommandQueue, not to the form
        // itself; registerListener links the two.
        this.listener = new CommandQueue();
        this.requestId = this.nextRequestId = -1;   // no request pending

        // An operator value other than "IPC" or "SPR", or a missing one, leaves communityId at -1,
        // so shouldUpgrade is false and no queue is created.
        String operator = ((MIDlet) AppMidlet.getMidlet()).getAppProperty("OPERATORCOMMUNITY");
        int communityId = -1;
        if (operator != null) {
            if (operator.equals("IPC")) {
                communityId = 1;
            } else if (operator.equals("SPR")) {
                communityId = 2;
            }
        }
        this.communityId = communityId;

        // A queue that already exists is kept, so calling initialize again does not start a second
        // worker thread.
        if (this.shouldUpgrade() && this.requestQueue == null) {
            this.requestQueue = new NetworkQueue();
        }

        this.ready = true;
    }

    public abstract int getNextState();

    /**
     * Needs requestQueue to be non-null, which holds only if initialize created it. The old
     * queue's worker stops delivering callbacks once stop is called.
     */
    public final void resetQueue() {
        this.requestQueue.stop();
        this.requestQueue = new NetworkQueue();
    }

    public final char[] getDisplayText(boolean ellipsizeLongText) {
        if (this.text == null) {
            // The empty array is stored back into the field, so later reads never see null.
            this.text = new char[0];
        }
        char[] text = this.text;
        // The result is cut to 12 chars with the last three replaced by dots. A 15-char name keeps
        // its first 9 chars plus "...". A name of exactly 12 chars is returned unchanged.
        if (ellipsizeLongText && text.length > 12) {
            char[] visible = new char[12];
            System.arraycopy(this.text, 0, visible, 0, 12);
            char[] dots = "...".toCharArray();
            System.arraycopy(dots, 0, visible, 9, dots.length);
            text = visible;
        }
        return text;
    }

    public final void onTableLoaded(int requestId, TableReader pendingData, String board, int start) {
        this.pendingData = pendingData;
        this.changeState(this.getNextState());
    }

    public final void onTableFailed(int requestId) {
        this.changeState(41);
    }

    public final void requestNext(int nextRequestId) {
        // When a request is already in flight, the new id is parked and the current requestId is
        // queued again. The id is passed as enqueueScore's score argument, with an empty board and
        // no detail.
        if (this.requestId != -1) {
            this.nextRequestId = nextRequestId;
            this.requestQueue.enqueueScore(this.requestId, "", null, this.listener);
        } else {
            this.requestId = nextRequestId;
            this.requestQueue.enqueueScore(nextRequestId, "", null, this.listener);
        }
    }

    public final void onScoreRetried(int expectedRequestId, int resultCode, String payload) {
        this.requestId = -1;
    }

    public final void onScoreSubmitted(int expectedRequestId, int resultCode, String payload) {
        // A parked id becomes the current request and is queued at once, so the result screen
        // appears only after the last request in the chain.
        if (this.nextRequestId != -1) {
            this.requestId = this.nextRequestId;
            this.nextRequestId = -1;
            this.requestQueue.enqueueScore(this.requestId, "", null, this.listener);
        } else {
            this.requestId = -1;
            this.secondaryText = payload != null ? payload.toCharArray() : null;
            this.changeState(53);
        }
    }

    public final void onScoreFailed(int requestId) {
        this.changeState(52);
    }

    public final void onNicknameFound(int requestId, String nickname) {
        this.text = nickname.toCharArray();
        this.saveSettings(-1);
        this.saveProgress(-1);
        this.changeState(31);
    }

    public final void onNicknameMissing(int requestId, int statusCode) {
        // Status -40 selects its own state. Any other failure also sets ready.
        if (statusCode == -40) {
            this.changeState(32);
        } else {
            this.changeState(36);
            this.ready = true;
        }
    }

    public final void onRated(int requestId, int rating) {
        this.changeState(39);
    }

    public final void onRateFailed(int requestId) {
        this.changeState(40);
    }

    public final void onRecommendations(int requestId, String[] options) {
        if (options.length == 0) {
            this.changeState(44);
        } else {
            this.menuItems = options;
            this.changeState(45);
        }
    }

    public final void onRecommendFailed(int requestId) {
        this.changeState(46);
    }

    public final void onRegistered(int requestId, String nickname, String message) {
        // Requires the runtime object to also be a TextInput; the nickname comes from that input
        // rather than from the callback's argument.
        this.text = ((TextInput) this).text;
        this.saveSettings(-1);
        this.saveProgress(-1);
        this.secondaryText = message.toCharArray();
        this.changeState(37);
        this.ready = false;
    }

    public final void onRegisterFailed(int requestId, String message, int status) {
        // The failure status is kept in selectedIndex, and a null message becomes empty text.
        this.selectedIndex = status;
        this.secondaryText = (message == null ? "" : message).toCharArray();
        this.changeState(35);
    }

    public final void onNickname(String nickname) {
        // getDisplayText(false) turns a null text into an empty array first. Only progress is
        // saved, and only when the nickname actually changed.
        if (nickname != null && !new String(this.getDisplayText(false)).equals(nickname)) {
            this.text = nickname.toCharArray();
            this.saveProgress(-1);
        }
    }

    public final boolean shouldUpgrade() {
        return this.communityId > 0 && !this.isUpgradeBlocked();
    }

    public final boolean isUpgradeBlocked() {
        // FeatureFlags, as shown, reports every feature disabled, so demo mode always blocks the
        // upgrade.
        return this.demoMode && !FeatureFlags.isFeatureEnabled("bce_isUpgraded");
    }

    public final void retryRequest() {
        // This does nothing while no request is pending. A successful retry reaches
        // onScoreRetried, which clears requestId; a failed retry sends no callback.
        if (this.requestId != -1) {
            this.requestQueue.enqueueScoreRetry(this.requestId, "", this.listener);
        }
    }

    public final void registerListener() {
        if (this.shouldUpgrade() && this.listener instanceof CommandQueue) {
            ((CommandQueue) this.listener).dispatchTo(this);
        }
    }
}
