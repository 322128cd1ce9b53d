package shared;

/** Platform calls made before a notification channel is set up. */
public final class PlatformApi {
    private PlatformApi() {
    }

    /** The platform needs nothing before a channel is created; callers guard the API level. */
    public static void prepareChannel() {
    }
}
