/*
 * Backs a list with its own list of strings, one row each. Each row is inflated from the resource
 * given to the constructor, and its R.id.text view shows the string. The setTexts overloads copy
 * the caller's items into that list, so later changes to the caller's list or array do not show
 * up. Neither overload calls notifyDataSetChanged, so the caller must do that after replacing
 * rows.
 */
package com.talrerio.health.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrerio.health.patient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单文字列表适配器：每行显示一段文字（行布局中 id 为 text 的 TextView）。
 */
public final class SimpleTextAdapter extends BaseAdapter {

	private List<String>	texts;
	private LayoutInflater	inflater;
	private int				resource;

	public SimpleTextAdapter(Context context, int resId) {
		texts = new ArrayList<String>();
		resource = resId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the rows. A null argument gives an empty adapter.
	 */
	public void setTexts(List<String> texts) {
		this.texts.clear();
		if (texts != null) {
			this.texts.addAll(texts);
		}
	}

	/**
	 * Replaces the rows. A null argument gives an empty adapter.
	 */
	public void setTexts(String[] texts) {
		this.texts.clear();
		int length = texts != null ? texts.length : 0;
		for (int i = 0; i < length; ++i) {
			this.texts.add(texts[i]);
		}
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		if (convertView == null) {
			// parent is passed with attachToRoot false, so the row gets layout parameters that fit
			// the list, and the list itself attaches it.
			view = inflater.inflate(resource, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) view.findViewById(R.id.text);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			// Recycled rows carry the holder set when they were first inflated, so findViewById
			// runs once per row view, not once per bind.
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.textView.setText(texts.get(position));

		return view;
	}

	private class ViewHolder {
		private TextView textView;
	}

}
