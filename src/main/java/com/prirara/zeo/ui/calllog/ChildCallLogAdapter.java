/*
 * Renders CallLogEntry items as compact rows showing the contact id and, after a tab, the total
 * time followed by the last call time. getView inflates activity_child_callloglist itself, so the
 * layout passed to super is not the one rows show. Rows are read from the same list handed to
 * super, so positions match the adapter's count.
 */
package com.prirara.zeo.ui.calllog;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.liteezal.app.R;

import java.util.ArrayList;

public final class ChildCallLogAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<CallLogEntry> items;

	public ChildCallLogAdapter(Context context, ArrayList objects) {
		super(context, R.layout.activity_callloglist, objects);

		this.context = context;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row view is inflated for every position rather than reusing convertView.
		View rowView = inflater.inflate(R.layout.activity_child_callloglist, parent, false);
		TextView callTime = (TextView) rowView.findViewById(R.id.callTime);

		TextView callNumber = (TextView) rowView.findViewById(R.id.callNumber);
		CallLogEntry entry = items.get(position);
		callNumber.setText(entry.contactId);

		// Same styling as in CallLogAdapter: the last call time is right-aligned at 70% size in
		// dark grey, while the total time before the tab stays plain.
		Spannable lastCallSpan = new SpannableString(entry.lastCalledTime);
		lastCallSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		lastCallSpan.setSpan(new RelativeSizeSpan(0.7f), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		lastCallSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		callTime.setText(TextUtils.concat(entry.totalTime, "\t", lastCallSpan));
		return rowView;
	}

}
