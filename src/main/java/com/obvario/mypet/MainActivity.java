/*
 * The game's start screen. It sets up KMSDK with the application, and its login, logout and pay
 * buttons start SDK screens whose answers come back in onActivityResult, told apart by KMSDK's
 * request codes. The SDK is released only when the activity is really finishing.
 */
package com.obvario.mypet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.km.loginplugin.util.KMSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's start: logs the player in and out and pays through KMSDK.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called before any button can be tapped, so the SDK is ready for the first login or
        // payment.
        KMSDK.init(getApplication());
        findViewById(R.id.login_tv).setOnClickListener(this);
        findViewById(R.id.logout_tv).setOnClickListener(this);
        findViewById(R.id.pay_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.login_tv) {
            KMSDK.callLogin(this);
        } else if (viewId == R.id.logout_tv) {
            KMSDK.callLogout(this);
        } else if (viewId == R.id.pay_tv) {
            Map<String, String> params = new HashMap<>();
            params.put(KMSDK.MAP_KEY_PRODUCT_ID, "pet_food_100");
            params.put(KMSDK.MAP_KEY_PROP, "food");
            params.put(KMSDK.MAP_KEY_DELIVER_INFO, "100");
            params.put(KMSDK.MAP_KEY_DELIVER_SERVER, "1");
            params.put(KMSDK.MAP_KEY_DELIVER_SID, "1");
            // The current time in milliseconds gives each tap its own order id, unless two taps
            // fall in the same millisecond.
            params.put(KMSDK.MAP_KEY_ORDER, String.valueOf(System.currentTimeMillis()));
            params.put(KMSDK.MAP_KEY_DESCRIPTION, "100 pet food");
            params.put(KMSDK.MAP_KEY_ROLE_NAME, "pet");
            params.put(KMSDK.MAP_KEY_ROLE_ID, "1");
            KMSDK.pay(this, params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored silently.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String message = null;
        if (requestCode == KMSDK.REQUEST_CODE_LOGIN) {
            // A result without a user id shows uid 0.
            message = "uid " + data.getIntExtra(KMSDK.EXTRA_DATA_USER_ID, 0)
                    + ", token " + data.getStringExtra(KMSDK.EXTRA_DATA_USER_TOKEN);
        } else if (requestCode == KMSDK.REQUEST_CODE_PAY) {
            message = "paid: " + data.getBooleanExtra(KMSDK.EXTRA_DATA_PAY_SUCCESS, false);
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when Android recreates the activity, for example on rotation, so
        // the SDK survives that and is released only on a real exit.
        if (isFinishing()) {
            KMSDK.release();
        }
    }
}
