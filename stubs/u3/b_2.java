// Stand-in for an AutoValue result (R8-renamed) built from an expiry, a response code and a token.
package u3;

public class b_2 {
    public final Long expiry;
    public final int responseCode;
    public final String token;

    public b_2(Long expiry, int responseCode, String token) {
        this.expiry = expiry;
        this.responseCode = responseCode;
        this.token = token;
    }
}
