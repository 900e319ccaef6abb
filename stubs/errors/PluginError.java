// Stand-in for a Kotlin Capacitor plugin's error value (message and code).
package errors;

public class PluginError {
    public final String message;
    public final String code;

    public PluginError(String message, String code) {
        this.message = message;
        this.code = code;
    }
}
