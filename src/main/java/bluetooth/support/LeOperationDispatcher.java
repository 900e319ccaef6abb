/*
 * Adapts one BluetoothLe operation to a single-argument Kotlin function. The kind fixed at
 * construction picks the static BluetoothLe method that receives the stored plugin, the call and
 * the argument of invoke. Kinds outside 0 to 12 use the same two fields another way, as an
 * EntryWriter and a string value. That value is bound to a Statement before the statement is
 * written. The fields are typed Object so that one class can serve both roles, and a kind that
 * does not match the field types fails with a ClassCastException only when invoke runs.
 */
package bluetooth.support;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;
import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;
import query.Statement;
import storage.EntryWriter;

// Forwards the argument to the BluetoothLe callback selected by kind.
public final class LeOperationDispatcher implements Function1 {
    /**
     * Set once and never range-checked; it selects the branch in invoke.
     */
    public final int kind;
    /**
     * A BluetoothLe for kinds 0 to 12, otherwise an EntryWriter.
     */
    public final Object plugin;
    /**
     * A PluginCall for kinds 0 to 12, otherwise the String value that is bound and written.
     */
    public final Object call;

    public LeOperationDispatcher(int kind, Object plugin, Object call) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 12 pass plugin as BluetoothLe and call as PluginCall. The argument must be a
        // FlaggedValue, except for kinds 9 and 12, which take OperationData.
        switch (this.kind) {
            case 0:
                return BluetoothLe.g((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 1:
                return BluetoothLe.s((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 2:
                return BluetoothLe.h((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 3:
                return BluetoothLe.q((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 4:
                return BluetoothLe.n((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 5:
                return BluetoothLe.j((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 6:
                return BluetoothLe.i((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 7:
                return BluetoothLe.p((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 8:
                return BluetoothLe.e((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 9:
                return BluetoothLe.o((BluetoothLe) this.plugin, (PluginCall) this.call, (OperationData) obj);
            case 10:
                return BluetoothLe.r((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 11:
                return BluetoothLe.f((BluetoothLe) this.plugin, (PluginCall) this.call, (FlaggedValue) obj);
            case 12:
                return BluetoothLe.c((BluetoothLe) this.plugin, (PluginCall) this.call, (OperationData) obj);
            default:
                // Any kind outside 0 to 12, negatives included, lands here. The value is bound
                // under EntryWriter.KEY before the same statement goes to write, and the result is
                // null.
                EntryWriter writer = (EntryWriter) this.plugin;
                String value = (String) this.call;
                ((Statement) obj).bind(EntryWriter.KEY, value);
                writer.write((Statement) obj, value);
                return null;
        }
    }
}
