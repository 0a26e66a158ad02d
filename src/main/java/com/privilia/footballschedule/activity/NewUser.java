/*
 * Offers the choice between creating an account and logging in, and fades the screen background
 * from black toward white while it shows. Each button starts Create or Login for a result.
 * onActivityResult closes this screen once the child reports ACCOUNT_CREATED or LOGIN_SUCCESSFUL,
 * and shows a toast on LOGIN_FAILED.
 */
package com.privilia.footballschedule.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.footballschedule.R;
import com.privilia.footballschedule.activity.account.Create;
import com.privilia.footballschedule.activity.account.Login;

public class NewUser extends Activity {

	protected static String TAG = "footballschedule [NewUser]";
	/**
	 * CREATE_ACCOUNT and SERVER_LOGIN are request codes; the rest are result codes.
	 * ACCOUNT_CREATED equals the value Create returns through setResult.
	 */
	public static final int CREATE_ACCOUNT = 1;
	public static final int ACCOUNT_CREATED = 2;
	public static final int LOGIN_SUCCESSFUL = 3;
	public static final int LOGIN_FAILED = 4;
	public static final int SERVER_LOGIN = 5;
	
	private TextView rules_text;
	LinearLayout screen;
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);
		
		screen = (LinearLayout) findViewById(R.id.screen);
		
		rules_text = (TextView) findViewById(R.id.rules);
		// Needed so the anchor that Html.fromHtml builds from the text below responds to taps.
		rules_text.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "By creating an account you acknowledge and agree to the Official Rules. <a href='http://sports-host.example/rules.txt'>Read them here</a>";
		rules_text.setText(Html.fromHtml(text));
		
		// Posts 255 colour steps about 10 ms apart, roughly 2.5 s in all, through the UI-thread
		// handler because views may only be changed there. Gray runs 0 to 254, and an interrupt
		// ends the fade early.
		final Thread thread = new Thread() { 
			public void run() {
				for(int i=0; i<255; i++){
					final int ii = i;
					handler.post(new Runnable() {
						@Override
						public void run() {
							screen.setBackgroundColor(Color.argb(255, ii, ii, ii));
						}
					});
					
					try {
						sleep(10);
					} catch (Exception e) {
						break;
					}
				}
			}
		};
		thread.start();
	}
	
	public void handleNewMember(View view){
		Intent newUserIntent = new Intent(this, Create.class);
		startActivityForResult(newUserIntent, CREATE_ACCOUNT);
	}
	
	public void handleMember(View view){
		Intent newMemberIntent = new Intent(this, Login.class);
		startActivityForResult(newMemberIntent, SERVER_LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result code other than those listed, such as a cancel, leaves this screen open.
		switch (requestCode) {
			case CREATE_ACCOUNT:
				switch (resultCode) {
					case ACCOUNT_CREATED:
						finish();
						break;
				}
			break;
		}
		
		switch (requestCode) {
			case SERVER_LOGIN:
				switch (resultCode) {
					case LOGIN_SUCCESSFUL:
						finish();
						break;
					case LOGIN_FAILED:
						Toast.makeText(NewUser.this, "Login Failed! Please try again...", Toast.LENGTH_LONG).show();
						break;
				}
			break;
		}
	}
	
}
