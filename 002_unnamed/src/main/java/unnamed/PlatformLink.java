package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class PlatformLink extends KeyInputState
{
    public static void openUrl(final String url) {
        try {
            ((MIDlet) AppMidlet.getMidlet()).platformRequest(url);
        }
        catch (Exception ex) {}
    }
}
