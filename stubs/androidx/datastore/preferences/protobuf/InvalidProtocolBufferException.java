// Stand-in for protobuf's InvalidProtocolBufferException, as AndroidX DataStore shades it.
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class InvalidProtocolBufferException extends IOException {
}
