package com.oplus.privacysandbox;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Started by PrivacySandboxProvider when this package lacks POST_NOTIFICATIONS: asks the user for
 * it and finishes once answered.
 */
public class MainActivity extends Activity {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{PERMISSION}, 0);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
