package unnamed;

public final class FeatureFlags {
    private FeatureFlags() {
    }

    // Every feature is reported as disabled.
    public static boolean isFeatureEnabled(String featureKey) {
        // Calling length rejects a null key with NullPointerException, even though the result is
        // constant.
        featureKey.length();
        return false;
    }
}
