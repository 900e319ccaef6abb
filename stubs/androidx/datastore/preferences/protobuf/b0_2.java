// Stand-in for protobuf's InvalidProtocolBufferException (obfuscated as androidx.datastore.preferences.protobuf.b0_2).
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class b0_2 extends IOException {
}
