// Stand-in for Play services' GoogleApiManager client connection: client is the API client.
package connection;

import api.ApiClient;

public class ClientConnection {
    public ApiClient client;

    /** Runs the connection's queued callback; this stand-in queues none. */
    public void handleCallback() {
    }
}
