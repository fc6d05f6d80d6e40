/*
 * Activities that extend this class are handed to UserAppHelper as soon as they are created. A
 * subclass that overrides onCreate must call super for that record to happen.
 */
package app.base;

import android.app.Activity;
import android.os.Bundle;

import com.common.common.UserAppHelper;

/**
 * The SDK's base activity: it records itself as the current activity when created.
 */
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the framework has finished its own setup of the
        // activity before it is recorded.
        UserAppHelper.getInstance().recordActivityName(this);
    }
}
