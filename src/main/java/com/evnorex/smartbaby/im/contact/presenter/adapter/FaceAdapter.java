/*
 * Builds one grid page of the face panel from a slice of the application's face map. getItem,
 * isEnabled and getView split a position the same way: below faces.size() it is a face, NUM is the
 * delete key, and anything in between is a blank cell that cannot be tapped.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the face panel's grid: cells 0 to NUM - 1 are the page's faces, in the order of
 * the application's face map, and the cell at index NUM is the delete key. On the last page the
 * cells past its faces are left empty.
 */
public class FaceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/** Drawables of this page's faces. */
	private List<Integer> faces = new ArrayList<Integer>();

	/**
	 * @param currentPage index of the page: it holds faces currentPage * NUM onwards
	 */
	public FaceAdapter(Context context, int currentPage) {
		inflater = LayoutInflater.from(context);
		// Copies the map's values into a list so they can be indexed. Faces appear in the map's
		// iteration order, so that order fixes which face lands on which page.
		List<Integer> all = new ArrayList<Integer>(SmartBabyApplication.getInstance().getFaceMap().values());
		int start = currentPage * SmartBabyApplication.NUM;
		// Example with NUM 20 and 45 faces: page 2 starts at 40 and the size bound stops it after
		// 44, so it holds 5 faces and cells 5 to 19 stay blank.
		for (int i = start; i < start + SmartBabyApplication.NUM && i < all.size(); i++) {
			faces.add(all.get(i));
		}
	}

	@Override
	public int getCount() {
		// The count is NUM + 1 even on a short last page, which keeps the delete key in the same
		// cell on every page.
		return SmartBabyApplication.NUM + 1;
	}

	/**
	 * The face's drawable id; null for the delete key and the empty cells.
	 */
	@Override
	public Object getItem(int position) {
		if (position < faces.size()) {
			return faces.get(position);
		}
		return null;
	}

	/** Only the faces and the delete cell can be tapped; the empty cells of the last page can't. */
	@Override
	public boolean isEnabled(int position) {
		// With the example above, positions 0-4 and 20 are enabled and 5-19 are not.
		return position == SmartBabyApplication.NUM || position < faces.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Cells are reused, so each branch below sets the image. The blank cell clears it so
			// the face a reused cell showed before does not stay.
			convertView = inflater.inflate(R.layout.face, parent, false);
		}
		ImageView faceIv = (ImageView) convertView.findViewById(R.id.face_iv);
		if (position == SmartBabyApplication.NUM) {
			faceIv.setImageResource(R.drawable.emotion_del_selector);
		} else if (position < faces.size()) {
			faceIv.setImageResource(faces.get(position));
		} else {
			faceIv.setImageDrawable(null);
		}
		return convertView;
	}
}
