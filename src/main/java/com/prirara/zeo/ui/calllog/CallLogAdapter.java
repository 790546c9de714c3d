/*
 * Builds each call-log row from a CallLogEntry: the name with its call count and total time, the
 * number with the last call time, a caller picture, a call button and a selection toggle. The
 * caller picture is the contact photo found through the phone-number lookup, or a letter tile
 * otherwise. The call button passes the row's contact id to the NumberListener. Tapping the caller
 * image adds or removes the id in CallHistoryFragment.selectedContactIds and greys or clears the
 * row, and rows already in that set are greyed when drawn.
 */
package com.prirara.zeo.ui.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore.Images.Media;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.liteezal.app.R;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.callback.NumberListener;
import com.prirara.zeo.utils.DialerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CallLogAdapter extends ArrayAdapter<String> {
	ArrayList<CallLogEntry> items;
	private final Context context;
	private NumberListener contactListener;

	/**
	 * The same list goes to super, which counts the rows, and to items, which getView reads, so
	 * the two stay aligned.
	 */
	public CallLogAdapter(Context context, ArrayList objects, NumberListener contactListener) {
		super(context, R.layout.activity_callloglist, objects);
		this.contactListener = contactListener;
		this.context = context;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call rather than reusing convertView.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_callloglist, parent, false);
		final TextView name = (TextView) rowView.findViewById(R.id.name);
		final TextView number = (TextView) rowView.findViewById(R.id.number);
		ImageView callerImage = (ImageView) rowView.findViewById(R.id.caller_image);

		ImageView callingImage = (ImageView) rowView.findViewById(R.id.calling_image);

		final CallLogEntry entry = items.get(position);
		// Keeps a selected row grey when it is drawn again after scrolling.
		if (CallHistoryFragment.selectedContactIds.contains(entry.contactId))
			rowView.setBackgroundColor(Color.GRAY);

		String contactName;
		// Any count other than "1" is shown after the name, so name X with noOfTimes "3" becomes
		// "X(3)".
		if (!(entry.noOfTimes).equals("1")) {
			contactName = entry.contactName + '(' + entry.noOfTimes + ')';
		} else {
			contactName = entry.contactName;
		}

		String totalCallingTime;
		// A missing total time is shown as "0:0".
		if (entry.totalTime == null) {
			totalCallingTime = "0:0";
		} else {
			totalCallingTime = entry.totalTime;
		}
		// The spans right-align the time and draw it at 70% size in dark grey, while the name
		// before the tab keeps the normal style.
		Spannable totalCallingSpan = new SpannableString(totalCallingTime);
		totalCallingSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, totalCallingSpan
				.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalCallingSpan.setSpan(new RelativeSizeSpan(0.7f), 0, totalCallingSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalCallingSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, totalCallingSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		name.setText(TextUtils.concat(contactName, "\t", totalCallingSpan));
		Spannable lastCallSpan = new SpannableString(entry.lastCalledTime);
		lastCallSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		lastCallSpan.setSpan(new RelativeSizeSpan(0.7f), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		lastCallSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, lastCallSpan.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		number.setText(TextUtils.concat(entry.contactId, "\t", lastCallSpan));

		// The photo lookup only runs for names other than exactly "Unknown", matching the contact
		// id as a phone number.
		if (!(entry.contactName).equals("Unknown")) {

			String contactId = entry.contactId;
			Uri photoUri = null;
			ContentResolver resolver = context.getContentResolver();
			Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactId));
			String[] projection = new String[] { PhoneLookup.PHOTO_URI };
			Cursor cursor = resolver.query(phoneUri, projection, null, null, null);
			// Only the first match is used; a null or empty PHOTO_URI leaves photoUri null.
			// photoUri is set before the bitmap is loaded, so if loading fails the letter tile
			// below is still skipped.
			if (cursor.moveToFirst()) {
				String photoUriString = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_URI));
				if (photoUriString != null) {
					try {
						if (!photoUriString.equals("")) {
							photoUri = Uri.parse(photoUriString);

							callerImage.setImageBitmap(Media.getBitmap(resolver, photoUri));
						}

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} catch (Exception e) {
					}
				}
			}
			cursor.close();

			// Runs after the photo lookup and only when no photo was found. This check ignores
			// case; the outer one does not.
			if (!entry.contactName.equalsIgnoreCase("UnKnown") && photoUri == null) {
				Bitmap letterTile = DialerUtils.createLetterTile(context, entry.contactName);
				callerImage.setImageBitmap(letterTile);
			}
		}

		callingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hands this row's contact id to the listener for calling.
				contactListener.onNumberEntered(entry.contactId);
			}
		});

		callerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Colours the image's direct parent, which is the view whose background the
				// selection check above also sets.
				ViewGroup parent = (ViewGroup) view.getParent();
				// Toggles the id: it is removed when present and added otherwise, so this path
				// never adds the same id twice.
				if (CallHistoryFragment.selectedContactIds.contains(entry.contactId)) {
					CallHistoryFragment.selectedContactIds.remove(entry.contactId);
					parent.setBackgroundColor(Color.TRANSPARENT);

				} else {
					CallHistoryFragment.selectedContactIds.add(entry.contactId);
					parent.setBackgroundColor(Color.GRAY);
				}
			}
		});
		return rowView;
	}
}
