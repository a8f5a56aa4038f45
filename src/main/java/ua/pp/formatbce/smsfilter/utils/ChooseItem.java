/*
 * Immutable pair of a string resource id, used as a label, and a non-null Rx Action1 callback that
 * takes a value of type T.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import rx.functions.Action1;

public class ChooseItem<T>
{
	@StringRes
	private final int mText;
	@NonNull
	private final Action1<T> mAction;
	
	public ChooseItem(@StringRes int text, @NonNull Action1<T> action)
	{
		mText = text;
		mAction = action;
	}

	public int getNameRes()
	{
		return mText;
	}

	@NonNull
	public Action1<T> getAction()
	{
		return mAction;
	}
}
