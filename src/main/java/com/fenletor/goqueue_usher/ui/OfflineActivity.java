/*
 * Shows FragmentOffline in the offline_ui container. Its back button closes this screen and starts
 * LaunchActivity, so the user goes back through the launch flow.
 */
package com.fenletor.goqueue_usher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.fenletor.goqueue_usher.R;

public class OfflineActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
        
		findViewById(R.id.offline_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				Intent intent = new Intent(OfflineActivity.this, LaunchActivity.class);
				startActivity(intent);
			}
		});
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing by container with the tag "offline" means any fragment already in offline_ui
        // is removed first.
        ft.replace(R.id.offline_ui, new FragmentOffline(), "offline");
        ft.commit();
	}
}
