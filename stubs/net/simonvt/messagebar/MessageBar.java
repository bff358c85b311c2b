// A stand-in for the unserved library MessageBar (net.simonvt.messagebar), written for this project.
package net.simonvt.messagebar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A bar over the bottom of an activity's content with a message and one action button. Clicking
 * the button hands the token given to show() to the listener.
 */
public class MessageBar {

	/** How long a bar stays shown, in milliseconds */
	private static final long DURATION = 5000;

	public interface OnMessageClickListener {
		void onMessageClick(String token);
	}

	private final View mContainer;
	private final TextView mMessage;
	private final TextView mButton;
	private final Runnable mHide = this::clear;
	private OnMessageClickListener mListener;
	private String mToken;
	private int mType;

	public MessageBar(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View view = LayoutInflater.from(activity).inflate(R.layout.mb__messagebar, content, false);
		content.addView(view);
		mContainer = view.findViewById(R.id.mbContainer);
		mMessage = view.findViewById(R.id.mbMessage);
		mButton = view.findViewById(R.id.mbButton);
		mContainer.setVisibility(View.GONE);
		mButton.setOnClickListener(v -> {
			String token = mToken;
			clear();
			if (mListener != null) mListener.onMessageClick(token);
		});
	}

	/**
	 * Shows the message (none if null) and the action with its icon; type is what getType() returns
	 * while the bar is shown.
	 */
	public void show(String message, String actionMessage, int actionIcon, String token, int type) {
		mContainer.removeCallbacks(mHide);
		mToken = token;
		mType = type;
		mMessage.setText(message);
		mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
		mButton.setText(actionMessage);
		mButton.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
		mContainer.setVisibility(View.VISIBLE);
		mContainer.postDelayed(mHide, DURATION);
	}

	public boolean isShowing() {
		return mContainer.getVisibility() == View.VISIBLE;
	}

	public int getType() {
		return mType;
	}

	/** Hides the bar at once */
	public void clear() {
		mContainer.removeCallbacks(mHide);
		mContainer.setVisibility(View.GONE);
		mToken = null;
	}

	public void setOnClickListener(OnMessageClickListener listener) {
		mListener = listener;
	}
}
