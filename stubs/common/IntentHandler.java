// Stand-in for a library intent callback (package renamed).
package common;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
