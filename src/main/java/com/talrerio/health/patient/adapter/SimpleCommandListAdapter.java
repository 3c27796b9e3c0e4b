/*
 * Adapter for rows of command items, each with a name, an optional message, an optional leading
 * icon and an optional trailing navigation icon. Callers fill SimpleCommandItem objects, pass them
 * in with setCommandItemes, and may pick one of two row layouts with setLayoutMode. getView
 * inflates or recycles a row and binds every field of the item to it.
 */
package com.talrerio.health.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrerio.health.patient.R;

import java.util.ArrayList;
import java.util.List;

public final class SimpleCommandListAdapter extends BaseAdapter {

    private List<SimpleCommandItem> commandItemes;
    private LayoutInflater          inflater;
    @SuppressWarnings("unused")
    private Context context;
    /**
     * Row layout used for new rows. Both choices must contain command_name, text_message,
     * command_icon and navi_icon, since getView looks up all four.
     */
    private int layoutId = R.layout.row_simple_command;
    private LayoutMode layoutMode = LayoutMode.ModeDefault;
    
    public static class SimpleCommandItem {
        private int     commandIconId;
        private int     naviIconId;

        private String  commandName;
        private String  message;

        /**
         * These flags record whether an icon id was given, since an int id has no built-in unset
         * value. The icon setters turn them on, and the Setted setters can turn them off again.
         */
        private boolean commandIconIdSetted = false;
        private boolean naviIconIdSetted = false;

        public int getCommandIconId() {
            return commandIconId;
        }

        public void setCommandIconId(int commandIconId) {
            this.commandIconId = commandIconId;
            commandIconIdSetted = true;
        }

        public int getNaviIconId() {
            return naviIconId;
        }

        public void setNaviIconId(int naviIconId) {
            this.naviIconId = naviIconId;
            naviIconIdSetted = true;
        }

        public String getCommandName() {
            return commandName;
        }

        public void setCommandName(String commandName) {
            this.commandName = commandName;
        }

        public boolean isCommandIconIdSetted() {
            return commandIconIdSetted;
        }

        public boolean isNaviIconIdSetted() {
            return naviIconIdSetted;
        }

        public void setCommandIconIdSetted(boolean commandIconIdSetted) {
            this.commandIconIdSetted = commandIconIdSetted;
        }

        public void setNaviIconIdSetted(boolean naviIconIdSetted) {
            this.naviIconIdSetted = naviIconIdSetted;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
    
    public static enum LayoutMode {
        ModeDefault,
        ModeB
    }

    public SimpleCommandListAdapter(Context context) {
        commandItemes = new ArrayList<SimpleCommandItem>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Rows already inflated under the earlier layout are still reused as convertView, so call this
     * before the list first draws.
     */
    public void setLayoutMode(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
        if (this.layoutMode == LayoutMode.ModeB) {
            layoutId = R.layout.row_simple_command_b;
        } else {
            layoutId = R.layout.row_simple_command;
        }
    }
    
    /**
     * Copies the items into the adapter's own list; null leaves it empty. It does not call
     * notifyDataSetChanged.
     */
    public void setCommandItemes(List<SimpleCommandItem> commandItemes) {
        this.commandItemes.clear();
        if (commandItemes != null) {
            this.commandItemes.addAll(commandItemes);
        }
    }

    @Override
    public int getCount() {
        return commandItemes.size();
    }

    @Override
    public Object getItem(int position) {
        return commandItemes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SimpleCommandItem commandItem = commandItemes.get(position);

        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(layoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.commandName = (TextView) view.findViewById(R.id.command_name);
            viewHolder.messageText = (TextView) view.findViewById(R.id.text_message);
            viewHolder.commandIcon = (ImageView) view.findViewById(R.id.command_icon);
            viewHolder.naviIcon = (ImageView) view.findViewById(R.id.navi_icon);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Every field is set on each bind, because a recycled view still shows the previous row's
        // icons and text.
        if (commandItem.isCommandIconIdSetted()) {
            viewHolder.commandIcon.setVisibility(View.VISIBLE);
            viewHolder.commandIcon.setImageResource(commandItem.getCommandIconId());
        } else {
            // GONE frees the icon's space in the row.
            viewHolder.commandIcon.setVisibility(View.GONE);
        }
        viewHolder.commandName.setText(commandItem.getCommandName());
        if (commandItem.getMessage() != null) {
            viewHolder.messageText.setText(commandItem.getMessage());
        } else {
            // A null message clears the text instead of leaving an older row's message in place.
            viewHolder.messageText.setText("");
        }
        if (commandItem.isNaviIconIdSetted()) {
            viewHolder.naviIcon.setVisibility(View.VISIBLE);
            viewHolder.naviIcon.setImageResource(commandItem.getNaviIconId());
        } else {
            // INVISIBLE hides the navigation icon but still reserves its space, unlike the GONE
            // used for the command icon.
            viewHolder.naviIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private class ViewHolder {
        private TextView  commandName;
        private TextView  messageText;
        private ImageView commandIcon;
        private ImageView naviIcon;
    }

}
