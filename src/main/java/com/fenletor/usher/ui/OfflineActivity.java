/*
 * Offline screen that places a FragmentOffline into its offline_ui container and keeps fullscreen
 * on non-rooted devices. Its back button finishes this screen and starts a new LaunchActivity,
 * sending the app through startup again.
 */
package com.fenletor.usher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.kevincheng.deviceextensions.Device;
import com.fenletor.common.Utils;
import com.fenletor.usher.R;

public class OfflineActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());

        setContentView(R.layout.activity_offline);

        findViewById(R.id.offline_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes before starting LaunchActivity, so this screen does not stay on the
                // back stack.
                finish();
                startActivity(new Intent(OfflineActivity.this, LaunchActivity.class));
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses replace under the tag "offline", so a fragment already in the container, such as
        // one restored after recreation, is swapped out rather than stacked.
        fragmentTransaction.replace(R.id.offline_ui, new FragmentOffline(), "offline");
        fragmentTransaction.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());
    }
}
