// Stand-in for androidx.core's FontRequest (used only as a type).
package fontres;

public final class FontRequest {
}
