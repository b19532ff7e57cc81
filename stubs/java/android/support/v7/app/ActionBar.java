// Stand-in for the appcompat library's ActionBar: a wrapper that hands every call on to the
// framework android.app.ActionBar of the activity (see ActionBarActivity.getSupportActionBar()).
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Concrete wrapper passing each call to the framework action bar; appcompat's ActionBar is
 * abstract, with its own implementations.
 */
public class ActionBar {
	final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setLogo(int resId) {
		bar.setLogo(resId);
	}

	public void setLogo(Drawable logo) {
		bar.setLogo(logo);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}

	public View getCustomView() {
		return bar.getCustomView();
	}

	public void setBackgroundDrawable(Drawable d) {
		bar.setBackgroundDrawable(d);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public int getHeight() {
		return bar.getHeight();
	}
}
