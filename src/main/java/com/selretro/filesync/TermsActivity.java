/*
 * Shows the terms and conditions from an asset and returns RESULT_OK only when the user ticks the
 * checkbox and presses Accept; Cancel and Back return RESULT_CANCELED. The checkbox listener shows
 * or hides the Accept button. The text is parsed as HTML with its bold and italic spans removed.
 */
package com.selretro.filesync;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selretro.filesync.entities.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermsActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	private TextView mTxtTCs;
	private Button btnAccept;
	private CheckBox mChkAccept;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		
		mTxtTCs = (TextView)findViewById(R.id.txtTCs);
		mChkAccept = (CheckBox)findViewById(R.id.chkAccept);
		
		mChkAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the btnAccept field when the box changes, so it relies on the button being
				// looked up further down in onCreate before the user can interact.
				btnAccept.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
        });
		
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
    	});
		
		byte[] data = loadTerms();
		// Decoded with the platform default charset and parsed as HTML. StyleSpans are then
		// stripped, so bold and italic disappear while line breaks and other spans remain.
		SpannableString spannable = new SpannableString(Html.fromHtml(new String(data)));
		StyleSpan[] spans =  spannable.getSpans(0, spannable.length(), StyleSpan.class);
		for (StyleSpan span: spans)
		  spannable.removeSpan(span);
		mTxtTCs.setText(spannable);
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Copies the asset in 2 KB chunks. A missing or unreadable file yields an empty array, leaving
	 * the terms view blank rather than failing. Both streams are closed, with close errors
	 * ignored.
	 */
	private byte[] loadTerms() {
		InputStream input = null;
		ByteArrayOutputStream output = null;
		byte[] data = null;
		try {
			try {
				input = getAssets().open("terms_and_conditions.txt");
				output = new ByteArrayOutputStream();
				byte[] buf = new byte[2 * 1024];
				int r;
				while ((r = input.read(buf)) != -1) {
					output.write(buf, 0, r);
				}
				data = output.toByteArray();
			}
			catch (IOException ex) {
				data = new byte[0];
			}
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException e) {}
			}
			if (output != null) {
				try {
					output.close();
				}
				catch (IOException e) {}
			}
		}
		return data;
	}
	
}
