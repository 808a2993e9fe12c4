// Stand-in for the analytics tracker the older screens report to (a remote telemetry service that
// can't be had here): only the members the app calls, and they send nothing. See README,
// "Stand-ins".
package analytics;

public final class Tracker {
    public void trackScreen(String screenName) {}

    public void trackEvent(String category, String action, String label) {}
}
