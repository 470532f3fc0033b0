/*
 * Screen that fills the toolbar base activity with the login tip layout and, when the login button
 * is tapped, sends a fixed OAuth web page address to whichever app handles ACTION_VIEW.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtazo.swiftlink.mirror.R;

public class LoginTipActivity extends BaseToolbarActivity {

	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		setContentLayout(R.layout.activity_login_tip);
		setTitleText(getResources().getString(R.string.loading));
		loginButton = (Button)findViewById(R.id.login_button);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		// loginButton is assigned in initViews, so this line needs initViews to have run first.
		loginButton.setOnClickListener(v -> openOauthPage(v));
	}

	private void openOauthPage(View v)
	{
		Uri uri = Uri.parse("https://oauth.example/ad/oauth-android.html");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}
