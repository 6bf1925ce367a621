/*
 * Lets the user subscribe to or unsubscribe from SMS results for each lottery keyword. Each button
 * gets a listener bound to one keyword; a tap opens an SMS composer addressed to a fixed number
 * with the body prefilled as "ON <keyword>" or "STOP <keyword>". The keyword "ALL" has only a stop
 * button. The app only prepares the message; sending it is left to the user in the messaging app.
 */
package com.quabefen.live4dresults;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.quabefen.live4dresults.ui.AppActivity;

public class SmsResultsActivity extends AppActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.icmain_sms);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_sms_results);

		// Each subscribe/unsubscribe pair shares one keyword, which becomes the second word of the
		// SMS body.
		findViewById(R.id.bSubMagnum4d).setOnClickListener(new SubscribeClickListener("M"));
		findViewById(R.id.bUnsubMagnum4d).setOnClickListener(new UnsubscribeClickListener("M"));

		findViewById(R.id.bSubMagnumJp).setOnClickListener(new SubscribeClickListener("MJ"));
		findViewById(R.id.bUnsubMagnumJp).setOnClickListener(new UnsubscribeClickListener("MJ"));

		findViewById(R.id.bSubDamacai4d).setOnClickListener(new SubscribeClickListener("K"));
		findViewById(R.id.bUnsubDamacai4d).setOnClickListener(new UnsubscribeClickListener("K"));

		findViewById(R.id.bSubToto4d).setOnClickListener(new SubscribeClickListener("T"));
		findViewById(R.id.bUnsubToto4d).setOnClickListener(new UnsubscribeClickListener("T"));

		findViewById(R.id.bSubToto5d).setOnClickListener(new SubscribeClickListener("5D"));
		findViewById(R.id.bUnsubToto5d).setOnClickListener(new UnsubscribeClickListener("5D"));

		findViewById(R.id.bSubToto6d).setOnClickListener(new SubscribeClickListener("6D"));
		findViewById(R.id.bUnsubToto6d).setOnClickListener(new UnsubscribeClickListener("6D"));

		findViewById(R.id.bSubTotoJp).setOnClickListener(new SubscribeClickListener("JP"));
		findViewById(R.id.bUnsubTotoJp).setOnClickListener(new UnsubscribeClickListener("JP"));

		findViewById(R.id.bSubSab).setOnClickListener(new SubscribeClickListener("SAB"));
		findViewById(R.id.bUnsubSab).setOnClickListener(new UnsubscribeClickListener("SAB"));

		findViewById(R.id.bSubSar).setOnClickListener(new SubscribeClickListener("SAR"));
		findViewById(R.id.bUnsubSar).setOnClickListener(new UnsubscribeClickListener("SAR"));

		findViewById(R.id.bSubSan).setOnClickListener(new SubscribeClickListener("SAN"));
		findViewById(R.id.bUnsubSan).setOnClickListener(new UnsubscribeClickListener("SAN"));

		findViewById(R.id.bSubSin4d).setOnClickListener(new SubscribeClickListener("SIN"));
		findViewById(R.id.bUnsubSin4d).setOnClickListener(new UnsubscribeClickListener("SIN"));

		findViewById(R.id.bSubSinToto).setOnClickListener(new SubscribeClickListener("SINTOTO"));
		findViewById(R.id.bUnsubSinToto).setOnClickListener(new UnsubscribeClickListener("SINTOTO"));

		// The only button without a subscribe counterpart; it prefills "STOP ALL".
		findViewById(R.id.bUnsubscribe).setOnClickListener(new UnsubscribeClickListener("ALL"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The action bar home arrow closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected int getActionBarTitle()
	{
		return R.string.sms_title;
	}

	/**
	 * Holds its keyword for the life of the button. Each tap builds a new intent whose body is "ON
	 * " plus the keyword, for example "ON 5D".
	 */
	private class SubscribeClickListener implements View.OnClickListener
	{
		private String keyword;
		public SubscribeClickListener(String keyword) { this.keyword = keyword; }

		@Override public void onClick(View v)
		{
			// Uri.fromParts builds an sms: URI for the number, ACTION_VIEW opens a composer for
			// it, and the sms_body extra prefills the message text.
			Uri uri = Uri.fromParts("sms", "12345", null);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra("sms_body", "ON " + keyword);
			SmsResultsActivity.this.startActivity(intent);
		}
	}

	/**
	 * Same as SubscribeClickListener except that the body starts with "STOP "; for example,
	 * keyword "SAB" gives "STOP SAB".
	 */
	private class UnsubscribeClickListener implements View.OnClickListener
	{
		private String keyword;
		public UnsubscribeClickListener(String keyword) { this.keyword = keyword; }

		@Override public void onClick(View v)
		{
			Uri uri = Uri.fromParts("sms", "12345", null);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra("sms_body", "STOP " + keyword);
			SmsResultsActivity.this.startActivity(intent);
		}
	}
}
