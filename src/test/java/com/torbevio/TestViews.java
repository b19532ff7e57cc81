/*
 * Both helpers walk a view tree depth first, a parent before its children, children in index
 * order.
 */
package com.torbevio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up views by their text in a view tree.
 */
public class TestViews {

	public static TextView findText(View view, String text) {
		// contentEquals compares against whatever CharSequence the view holds, such as a Spanned,
		// without converting it; the first match wins and null means none.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static List<String> texts(View view, List<String> result) {
		if (result == null)
			result = new ArrayList<String>();
		// Only shown, non-empty texts are kept; the same list is passed down so one list gathers
		// the whole tree, created when the caller passes null.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			result.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), result);
		}
		return result;
	}
}
