// Stand-in for androidx.viewbinding (not served by any registry reachable here): the interface that
// generated binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
