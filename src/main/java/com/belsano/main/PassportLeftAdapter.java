/*
 * Binds a raw list of MenuItem objects to rows of the account-center side menu, each with a title,
 * a Glide-loaded icon and a red-dot badge. Rows are recycled through a ViewHolder kept in the view
 * tag, and setSelectedPosition redraws the list so that only the selected row gets the highlight
 * color.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.manifest.R;
import menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：帐号中心左边框菜单列表适配器
 */

public class PassportLeftAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * -1 means no row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private final Context context;
    /**
     * The default empty list is replaced by the constructor argument; getView casts every element
     * to MenuItem, so any other type fails there.
     */
    private List items = new ArrayList();

    public PassportLeftAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView tvContent;
        ImageView imgView;
        ImageView imgRedPoint;

        // A new row caches its three child views in a ViewHolder tag; recycled rows read them back
        // instead of looking them up again.
        if (view == null) {
            view = this.inflater.inflate(R.layout.passport_left_view_item, null);
            tvContent = view.findViewById(R.id.tvDesc);
            imgView = view.findViewById(R.id.imgIcon);
            imgRedPoint = view.findViewById(R.id.imgRedPoint);
            ViewHolder viewholder = new ViewHolder();
            viewholder.title = tvContent;
            viewholder.icon = imgView;
            viewholder.redDot = imgRedPoint;
            view.setTag(viewholder);
        } else {
            ViewHolder holderView = (ViewHolder) view.getTag();
            tvContent = holderView.title;
            imgView = holderView.icon;
            imgRedPoint = holderView.redDot;
        }

        MenuItem menuItem = (MenuItem) this.items.get(position);
        String action = menuItem.getAction();
        String url = menuItem.getIconUrl();
        boolean isRedPoint = menuItem.isShowRedPoint();
        tvContent.setText(menuItem.getTitle());
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the dot shows.
        imgRedPoint.setVisibility(isRedPoint ? View.VISIBLE : View.INVISIBLE);
        Glide.with(this.context).load(url).into(imgView);

        // A row whose action is hidden_button never shows the highlight, even when selected; e.g.
        // selectedPosition 2 highlights row 2 only if its action differs.
        if (this.selectedPosition != position || action.equals("hidden_button")) { // 背景色
            view.setBackgroundResource(R.color.nb_left_view_listview);
        } else {
            view.setBackgroundResource(R.color.nb_left_view_listview_item); // 使用XML中定义的颜色资源
        }

        return view;
    }

    private final class ViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView redDot;
    }
}
