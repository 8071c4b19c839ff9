/*
 * Lists the app-block entries kept by the UserNotification singleton and opens the intent stored
 * with a tapped entry. On every create and resume it prunes entries idle for 24 hours and builds a
 * new adapter over the singleton's live Vector, so the rows show the shared list itself. Rows keep
 * their child views in a RowHolder tagged on recycled views. The activity registers with
 * HiddenActivity on create and marks it paused on pause.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.utils.Utils;

import java.util.Vector;

import theme.ColorTheme;

public class ShowBlockNotifications extends ListActivity {

	/**
	 * The most recent adapter; it is replaced on each refresh.
	 */
	ArrayAdapter adapter;

	/**
	 * Pruning runs before the adapter is built, so expired entries never appear.
	 */
	private void refreshAdapter() {
		UserNotification.getInstance().removeOldEntries();
		// getEntries returns the singleton's own Vector, and ArrayAdapter uses that list directly
		// rather than a copy.
		setListAdapter(adapter = new BlockedAppAdapter(this,
				UserNotification.getInstance().getEntries()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			HiddenActivity.pushActivity(this);
			setContentView(R.layout.blocked_apps);
			CyviFenApplication.AppBranding.setHeaderImage(findViewById(R.id.main_header));
			refreshAdapter();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{
			// The position is used as an index into the singleton's entries, which the adapter
			// shows in the same order. A missing entry or intent throws, and the tap is ignored.
			UserNotification.NotificationEntry entry = UserNotification.getInstance().getEntry(position);
			Utils.startActivity(this, entry.intent);
			
		}catch(Exception e){}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		HiddenActivity.markPaused();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on resume so that blocks added while the screen was hidden appear.
		refreshAdapter();
	}

	class BlockedAppAdapter extends ArrayAdapter {
		private final Context context;
		private final Vector items;

		BlockedAppAdapter(Context context, Vector items) {
			super(context, R.layout.rowlayout, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				RowHolder holder = null;
				// Child views are looked up and colored only for a newly inflated row; a recycled
				// row reuses the holder in its tag.
				if (convertView == null) {
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					convertView = inflater.inflate(R.layout.rowlayout, null);
					holder = new RowHolder();
					holder.titleView = convertView
							.findViewById(R.id.label);
					holder.titleView.setTextColor(Color.parseColor(ColorTheme.getTextColor()));
					holder.iconView = convertView
							.findViewById(R.id.icon);
					holder.descriptionView = convertView
							.findViewById(R.id.description);
					holder.descriptionView.setTextColor(Color.parseColor(ColorTheme.getTextColor()));
	
					convertView.setTag(holder);
				}
	
				holder = (RowHolder) convertView.getTag();
				
				// Reads from the list passed to the constructor, which is the same Vector the
				// singleton holds.
				UserNotification.NotificationEntry entry = (UserNotification.NotificationEntry) items
						.get(position);
	
				holder.titleView.setText(entry.appName);
				holder.iconView.setImageDrawable(entry.icon);
				holder.descriptionView.setText(entry.message);
			}catch(Exception e){}
			// If anything above threw, the view is returned as it stood, possibly unfilled or
			// still showing an earlier row's content.
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that reused rows skip findViewById.
	 */
	static class RowHolder {
		TextView titleView;
		ImageView iconView;
		TextView descriptionView;
	}
}
