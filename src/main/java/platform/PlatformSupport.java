package platform;

/**
 * Calls whose platform support varies. The methods here are the fallbacks for devices that lack
 * the newer API, and subclasses use that API where it exists.
 */
public class PlatformSupport {
    /**
     * Without Throwable.addSuppressed the second failure has nowhere to be kept, so it is dropped
     * and the cause alone goes on.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
    }
}
