/*
 * Declares the fourteen result callbacks that CommandQueue implements to record results and later
 * calls to replay them. Every method except onNickname takes a request id as its first argument,
 * so a receiver can tell apart results from different requests.
 */
package unnamed;

public abstract interface CommandSink
{
    public abstract void onScoreSubmitted(int requestId, int position, String message);

    public abstract void onScoreRetried(int requestId, int position, String message);

    public abstract void onScoreFailed(int requestId);

    public abstract void onTableLoaded(int requestId, TableReader table, String board, int start);

    public abstract void onTableFailed(int requestId);

    public abstract void onNicknameFound(int requestId, String nickname);

    public abstract void onNicknameMissing(int requestId, int status);

    public abstract void onRated(int requestId, int rating);

    public abstract void onRateFailed(int requestId);

    public abstract void onRecommendations(int requestId, String[] games);

    public abstract void onRecommendFailed(int requestId);

    public abstract void onRegistered(int requestId, String nickname, String message);

    public abstract void onRegisterFailed(int requestId, String message, int status);

    public abstract void onNickname(String nickname);
}
