// Stand-in for the cockroach crash library's compile-time stub of a framework activity record (not
// served by any registry): only the member TokenFallbackActivityFinisher calls.
package stub.app.activity;

import android.os.IBinder;

public interface ActivityRecordHolder {
  IBinder getActivityToken();
}
