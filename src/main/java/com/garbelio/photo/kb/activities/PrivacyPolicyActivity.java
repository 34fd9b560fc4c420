/*
 * Shows the privacy policy layout and gives its body and link text views a LinkMovementMethod, so
 * links in them respond to taps.
 */
package com.garbelio.photo.kb.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garbelio.photo.kb.R;

public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		
		TextView txtPrivacyPolicyBody = (TextView) findViewById(R.id.txtPrivacyPolicyBody);
		// Without a movement method, link spans in a TextView display but ignore taps.
		txtPrivacyPolicyBody.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView txtPrivacyPolicyLink = (TextView) findViewById(R.id.txtPrivacyPolicyLink);
		txtPrivacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
