// Stand-in for the consent SDK's error type.
package consent;

public class FormError {
    private final int code;
    private final String description;

    public FormError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
