/*
 * Adapter for a list of text rows, each with a checkbox, fed by two parallel lists of labels and
 * initial states. getView binds each row, stores the position as the checkbox id, and records
 * checked positions in allCheckedIds. A listener on each checkbox keeps the checked list and
 * allCheckedIds in step with user taps, and getAllCheckedIds hands that record out.
 */
package com.talrerio.health.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talrerio.health.patient.R;

import java.util.ArrayList;
import java.util.List;

public final class SimpleCheckboxAdapter extends BaseAdapter {

    private List<String>    texts;
    /**
     * Parallel to texts; getView reads both lists at the same position.
     */
    private List<Boolean>   checked;
    private LayoutInflater  inflater;
    private int             resource;
    /**
     * Positions enter this list as their rows are drawn checked or are toggled on, and leave it
     * when toggled off. The indexOf checks keep each position in it at most once.
     */
    private List<Integer>   allCheckedIds;

    public SimpleCheckboxAdapter(Context context, int resId) {
        texts = new ArrayList<String>();
        checked = new ArrayList<Boolean>();
        allCheckedIds = new ArrayList<Integer>();
        resource = resId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Copies the given lists, so later changes to the caller's lists do not reach the adapter; a
     * null list gives an empty one. Also resets the checked-position record.
     */
    public void setTexts(List<String> texts, List<Boolean> checked) {
        this.texts.clear();
        if (texts != null) {
            this.texts.addAll(texts);
        }
        
        this.checked.clear();
        if (checked != null) {
            this.checked.addAll(checked);
        }
        
        allCheckedIds.clear();
    }

    /**
     * Array form. checked must be at least as long as texts, and a null texts array clears the
     * adapter.
     */
    public void setTexts(String[] texts, boolean[] checked) {
        this.texts.clear();
        this.checked.clear();
        allCheckedIds.clear();
        int length = texts != null ? texts.length : 0;
        for (int i = 0; i < length; ++i) {
            this.texts.add(texts[i]);
            this.checked.add(checked[i]);
        }
    }
    
    /**
     * Returns the adapter's own list, so later toggles show up in it.
     */
    public List<Integer> getAllCheckedIds(){
        return allCheckedIds;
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

        String text = texts.get(position);
        boolean isChecked = checked.get(position);

        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.text);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.textView.setText(text);
        // The checkbox id is overwritten with the position, which the listener reads back. The
        // holder keeps the checkbox reference because R.id.checkbox no longer finds it in a
        // recycled row.
        viewHolder.checkbox.setId(position);
        // setId runs first, so if a recycled row's earlier listener fires here, it writes to this
        // position the value it already holds.
        viewHolder.checkbox.setChecked(isChecked);
        int idx = allCheckedIds.indexOf(position);
        if (isChecked && idx < 0) {
            allCheckedIds.add(position);
        }
        // Each bind replaces the listener left on a recycled row.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int id = buttonView.getId();
                checked.set(id, isChecked);
                int idx = allCheckedIds.indexOf(id);
                if (isChecked) {
                    if (idx < 0) {
                        allCheckedIds.add(id);
                    }
                } else {
                    if (idx >= 0) {
                        allCheckedIds.remove(idx);
                    }
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        private TextView textView;
        private CheckBox checkbox;
    }

}
