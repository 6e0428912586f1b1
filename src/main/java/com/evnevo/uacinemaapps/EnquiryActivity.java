/*
 * Shows a static enquiry screen: buildLayout inflates the enquiry layout, hides the tab option,
 * resizes the top banner and fills the title and body from string resources, then onCreate logs
 * the visit under the section "enquiry".
 */
package com.evnevo.uacinemaapps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class EnquiryActivity extends _AbstractTabActivity {
	TextView titleTextView;
	TextView contentTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
		rat.getLogTool().logItem("section", "enquiry");
	}


	private void buildLayout() {
		setContentView(R.layout.enquiry);
		hideTabOption();

		rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner) ;

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.enquiry);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		contentTextView.setText(R.string.enquirymsg);

		// The back button only finishes this activity, returning to whichever screen started it.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
