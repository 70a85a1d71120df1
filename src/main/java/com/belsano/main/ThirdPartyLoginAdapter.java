/*
 * Turns login-method entries from the login configuration into list rows, styles each row by its
 * method name, and passes row taps to a listener. At construction the guest entry is removed from
 * the caller's list itself when guest login is not shown. Each row is hidden again at bind time by
 * the same check. Rows are recycled through a holder kept as the view's tag.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsano.manifest.R;

import java.util.Iterator;
import java.util.List;

public class ThirdPartyLoginAdapter extends BaseAdapter {

    public interface LoginItemListener {
        void onLoginItemClick(LoginNotifyConfig.LoginMethodItem item);
    }

    private final Context context;
    /**
     * An untyped list of LoginMethodItem. Each element is cast when read, and removal needs a list
     * that supports Iterator.remove.
     */
    private final List items;
    private final LoginItemListener listener;

    public ThirdPartyLoginAdapter(Context context, List items, LoginItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        // 判断是否展示游客登录
        filterGuestItem();
    }

    /**
     * Removes each entry whose method is "guest" when guest login is not shown. Other entries keep
     * their given order.
     */
    private void filterGuestItem() {
        Iterator ite = items.iterator();
        while (ite.hasNext()) {
            LoginNotifyConfig.LoginMethodItem method = (LoginNotifyConfig.LoginMethodItem) ite.next();
            if ("guest".equals(method.getLoginMethod())) {
                // 判断是否展示游客登录
                if (!PassportManager.getInstance().isGuestLoginShown()) {
                    ite.remove();
                }
            }
        }
    }


    private static class ItemViewHolder {
        TextView titleView;
        ImageView iconView;
        RelativeLayout container;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Applies the icon, label, text colour and background, then sets the icon margins in pixels
     * and reassigns the params so the view picks them up. For example, email gets 8 px above and
     * below.
     */
    private void bindItemStyle(ItemViewHolder holder, int iconRes, int textRes,
                               int colorRes, int bgRes, ViewGroup.MarginLayoutParams layoutParams,
                               int marginStart, int topMargin, int bottomMargin) {
        holder.iconView.setImageResource(iconRes);
        holder.titleView.setText(textRes);
        holder.titleView.setTextColor(ContextCompat.getColor(context, colorRes));
        holder.container.setBackgroundResource(bgRes);
        layoutParams.setMarginStart(marginStart);
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
        holder.iconView.setLayoutParams(layoutParams);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Inflates only when no recycled row is given. The holder stored as the tag lets recycled
        // rows skip findViewById.
        if (convertView == null) {
            // 创建新的View
            convertView = LayoutInflater.from(context).inflate(R.layout.passport_login_third_item, parent, false);
            holder = new ItemViewHolder();
            holder.titleView = convertView.findViewById(R.id.tv_login);
            holder.iconView = convertView.findViewById(R.id.img_login);
            holder.container = convertView.findViewById(R.id.rl_login);
            convertView.setTag(holder);
        } else {
            // 复用现有View
            holder = (ItemViewHolder) convertView.getTag();
        }
        LoginNotifyConfig.LoginMethodItem item = (LoginNotifyConfig.LoginMethodItem) getItem(position);
        // 设置可见性

        holder.container.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.VISIBLE);

        // bindItemStyle changes this params object in place. The cast needs the row layout to
        // supply margin params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.iconView.getLayoutParams();

        // A null method name makes this string switch throw NullPointerException.
        switch (item.getLoginMethod()) {
            case "facebook":
                bindItemStyle(holder, R.drawable.nb_btn_facebook, R.string.nb_facebook_login,
                        R.color.nb_white, R.drawable.nb_btn_shape_gradient_blue,
                        params, 0, 0, 0);
                break;
            case "email":
                bindItemStyle(holder, R.drawable.nb_ic_mail_109, R.string.nb_email_login,
                        R.color.nb_white, R.drawable.nb_btn_shape_gradient_yellow_,
                        params, 0, 8, 8);
                break;
            case "google":
                bindItemStyle(holder, R.drawable.nb_btn_google, R.string.nb_google_login,
                        R.color.nb_black_text_, R.drawable.nb_btn_shape_gradient_white,
                        params, 1, 1, 1);
                break;
            case "guest":
                // Guest rows have no icon. The container is hidden whenever guest login is not
                // shown at bind time.
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setText(R.string.nb_guest_login);
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.nb_yellow_end));
                // 不展示游客登录时直接隐藏
                holder.container.setVisibility(PassportManager.getInstance().isGuestLoginShown() ? View.VISIBLE : View.GONE);
                break;
            // Any other name shows as plain text with no icon, in the guest colour.
            default:
                // 未知的登录方式，仅显示其名称
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setText(item.getLoginMethod());
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.nb_yellow_end));
                break;
        }
        // The listener is set on every bind, so a recycled row reports the item at its current
        // position.
        holder.container.setOnClickListener((v) -> {
            listener.onLoginItemClick(item);
        });
        return convertView;
    }
}
