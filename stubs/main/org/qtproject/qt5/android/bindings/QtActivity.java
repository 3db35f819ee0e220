// Stand-in for the Qt for Android runtime's QtActivity, which no registry serves: a plain
// Activity, so that LorvotorActivity builds and starts without the Qt runtime.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
