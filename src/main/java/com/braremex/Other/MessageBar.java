/*
 * Builds one hidden bar at construction, attached to the activity's content view. Each `show`
 * reveals it with new text and a button that hides it again before running the optional listener.
 */
package com.braremex.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braremex.R;

/**
 * A bar over the bottom of the activity's content with a message and one button.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private final View bar;

	public MessageBar(Activity activity, boolean alert) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		// alert bars are red, plain ones dark grey
		bar.setBackgroundColor(alert ? 0xFFB00020 : 0xFF323232);
		bar.setVisibility(View.GONE);
		content.addView(bar);
	}

	public void show(String message, String actionMessage, int actionIcon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(actionMessage);
		// -1 means no icon; any other value is used as the drawable resource for the button's left
		// side.
		if(actionIcon != -1) {
			button.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
		}
		// Replaces the previous click listener, so only the latest show's listener runs.
		button.setOnClickListener(v -> {
			bar.setVisibility(View.GONE);
			if(listener != null) {
				listener.onMessageClick();
			}
		});
		bar.setVisibility(View.VISIBLE);
		// Views added to the content after the bar would otherwise cover it.
		bar.bringToFront();
	}
}
