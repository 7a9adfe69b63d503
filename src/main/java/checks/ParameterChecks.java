/*
 * Guards method parameters: a null value fails at once with a NullPointerException whose message
 * carries the parameter's name.
 */
package checks;

public final class ParameterChecks {
    private ParameterChecks() {
    }

    /** Throws a NullPointerException that names the parameter when its value is null. */
    public static void requireNonNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter " + name + " must not be null");
        }
    }
}
