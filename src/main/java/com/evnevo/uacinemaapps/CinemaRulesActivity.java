/*
 * Shows the cinema rules as static text, reusing the enquiry layout with its title and body set
 * from string resources. The tab options are hidden, the back button closes the screen, and
 * opening it logs the cinemarule section.
 */
package com.evnevo.uacinemaapps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CinemaRulesActivity extends _AbstractTabActivity{
	/**
	 * Data object handler
	 */
	TextView titleTextView;
	TextView contentTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Create the layout
		buildLayout();
		rat.getLogTool().logItem("section", "cinemarule");	//section display
	}
	

	
	/**
 	* Make a Activity 
 	*/
	private void buildLayout(){
		setContentView(R.layout.enquiry);	//Reuse the layout
		hideTabOption();
		rat.resizeImageView(this.findViewById(R.id.topBannerLayout) , R.drawable.topbanner );
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.cinemarule_title);
		contentTextView = (TextView)findViewById(R.id.contentTextView);
		contentTextView.setText(R.string.cinemarule_msg);		
		
		// The back button only finishes this activity.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}

}
