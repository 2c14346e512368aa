/*
 * Registers for the content-received broadcast and asks the base class for the network content.
 * When that broadcast arrives, it starts the summary and finishes, so Back does not return here.
 */
package com.jalrevik.MegaWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

// The launcher: loads the network app content, then opens the network summary.
public class SplashActivity extends BaseActivity {

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(SplashActivity.this, NetworkAppSummaryActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the request so that a fast answer is not missed;
        // onDestroy unregisters it.
        registerReceiver(broadcastReceiver, new IntentFilter("com.jalrevik.MegaWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED"));
        getNetworkAppContent("com.jalrevik.MegaWash.SOURCE_LAUNCH");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

}
