/*
 * Asks the midlet to open a URL through platformRequest and ignores any failure.
 */
package unnamed;

public abstract class PlatformLink extends KeyInputState
{
    public static void openUrl(final String url) {
        try {
            AppMidlet.getMidlet().platformRequest(url);
        }
        catch (Exception ex) {}
    }
}
