/*
 * Lists presence status messages, each with a radio button, a status image and text, and checks
 * the one that matches the user's current presence. setItems and setPresence both recompute
 * selectedPosition and then redraw. Row taps and popup-menu choices go out through
 * ItemActionListener, and the selection moves only when a new presence comes back through
 * setPresence. While the current presence is invalid, radio buttons are disabled, images are faded
 * and rows ignore taps.
 */
package app.presence;

import app.res.R;

import app.interactor.AppContext;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.interactor.PresenceInteractor;

import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理小圆点状态适配器
 */
class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.PresenceViewHolder> {

    /**
     * 管理小圆点状态列表|定义
     */
    interface ItemActionListener {
        /**
         * 编辑管理小圆点状态
         *
         * @param item 管理小圆点状态数据
         */
        void onEdit(OooMessage item);

        /**
         * 删除管理小圆点状态
         *
         * @param item 管理小圆点状态数据
         */
        void onDelete(OooMessage item);

        /**
         * 选中管理小圆点状态
         *
         * @param item 管理小圆点状态数据
         */
        void onSelect(OooMessage item);
    }

    /**
     * 管理小圆点状态列表|条目
     */
    static class PresenceViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private RadioButton radio;
        private MXPresenceImageView presenceImage;
        private TextView nameText;
        private TextView titleText;
        private TextView subtitleText;
        private ImageView menuButton;

        public PresenceViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.presence_root);
            radio = itemView.findViewById(R.id.radio);
            presenceImage = itemView.findViewById(R.id.presence_image);
            nameText = itemView.findViewById(R.id.name_text);
            titleText = itemView.findViewById(R.id.title_text);
            subtitleText = itemView.findViewById(R.id.subtitle_text);
            menuButton = itemView.findViewById(R.id.menu_button);
        }
    }

    private final static String TAG = "PresenceStatusAdapter";

    /**
     * May be null. updateSelection checks for that before matchesPresence reads it.
     */
    private PresenceInteractor.PresenceData currentPresence;
    private final ItemActionListener listener;
    private final List<OooMessage> items = new ArrayList<>();
    /**
     * -1 means no row matches the current presence.
     */
    private int selectedPosition = -1;

    /**
     * 管理小圆点状态列表|构造方法
     *
     * @param listener 点击事件|监听器
     */
    PresenceStatusAdapter(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * 管理小圆点状态|是否匹配
     *
     * @param item 管理小圆点状态数据
     * @return 是否匹配
     */
    private boolean matchesPresence(OooMessage item) {
        Log.v(TAG, "isMatch() Current presence ={}, status={}", currentPresence, item);
        // Statuses must agree first. If neither the presence type nor the item key is set, two
        // cases follow. A customized presence with a title or message matches only a non-custom
        // item with an equal title and subtitle. Any other presence matches only the custom item;
        // for example, a non-customized presence with status S selects the custom row of status S.
        // If either key is set, the keys are compared in a null-safe way.
        if (item.status != currentPresence.status) {
            return false;
        }
        if (TextUtils.isEmpty(currentPresence.type) && TextUtils.isEmpty(item.statusKey)) {
            if (currentPresence.isCustomized &&
                    !(TextUtils.isEmpty(currentPresence.title) && TextUtils.isEmpty(currentPresence.message))) {
                if (item.isCustom()) {
                    return false;
                } else {
                    return item.title.equals(currentPresence.title) &&
                            item.subtitle.equals(currentPresence.message);
                }
            } else {
                return item.isCustom();
            }
        }
        return TextUtils.equals(item.statusKey, currentPresence.type);
    }

    /**
     * 管理小圆点状态|是有效状态
     *
     * @param presence 状态数据
     * @return 是否有效状态
     */
    private static boolean isValidPresence(PresenceInteractor.PresenceData presence) {
        // Null, unknown, and status 200 when not customized all count as invalid.
        if (presence == null) {
            return false;
        }

        if (presence.isUnknown()) {
            return false;
        }

        if (presence.status == 200 && !presence.isCustomized) {
            return false;
        }

        return true;
    }

    /**
     * 管理小圆点状态|条目点击事件
     *
     * @param holder 持有者
     * @param item   管理小圆点状态数据
     * @param v      视图
     */
    private void onItemClick(PresenceViewHolder holder, OooMessage item, View v) {
        int position = holder.getAdapterPosition();
        // Re-tapping the selected row sends nothing. The selection is not moved here; it moves
        // through setPresence after the listener applies the change.
        if (position == selectedPosition) {
            return;
        }

        listener.onSelect(item);
    }

    /**
     * 管理小圆点状态|条目菜单点击事件
     *
     * @param item 管理小圆点状态数据
     * @param menu 被点击的菜单项
     * @return 总是返回 true
     */
    private boolean onMenuItemClick(OooMessage item, MenuItem menu) {
        int itemId = menu.getItemId();
        if (itemId == R.id.action_edit) {
            listener.onEdit(item);
        } else if (itemId == R.id.action_delete) {
            listener.onDelete(item);
        }

        return true;
    }

    /**
     * 管理小圆点状态|显示弹窗菜单
     *
     * @param item 管理小圆点状态数据
     * @param v    视图
     */
    private void showPopupMenu(OooMessage item, View v) {
        // The menu offers edit and delete, which onMenuItemClick passes to the listener.
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.getMenuInflater().inflate(R.menu.menu_presence_item, menu.getMenu());
        menu.show();
        menu.setOnMenuItemClickListener(item1 -> onMenuItemClick(item, item1));
    }

    /**
     * 管理小圆点状态|更新选中
     */
    private void updateSelection() {
        // With no current presence, or an unknown one, no row is checked.
        if (currentPresence == null) {
            selectedPosition = -1;
            return;
        }

        if (currentPresence.isUnknown()) {
            selectedPosition = -1;
            return;
        }

        // The current selection is kept while it still matches, so it does not jump between rows
        // that match equally. For example, if rows 1 and 3 both match and 3 is selected, it stays
        // 3; once 3 stops matching, the search below picks 1.
        if (selectedPosition >= 0 &&
                selectedPosition < items.size() &&
                matchesPresence(items.get(selectedPosition))) {
            return;
        }

        selectedPosition = -1;
        for (int i = 0; i < items.size(); i++) {
            OooMessage presence = items.get(i);
            if (!matchesPresence(presence)) {
                continue;
            }

            selectedPosition = i;
            return;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PresenceViewHolder holder, int position) {
        final OooMessage item = items.get(position);
        final boolean isValidPresence = isValidPresence(currentPresence);

        // The first row is always hidden by collapsing its root layout.
        holder.root.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.radio.setChecked(selectedPosition == position);
        holder.radio.setEnabled(isValidPresence(currentPresence));

        holder.presenceImage.setStatus(item.status);
        // Full alpha 0xff when the presence is valid, otherwise 0x33, which is 51 of 255.
        holder.presenceImage.setAlpha(isValidPresence ? 0xff : 0x33);

        // A single name line is shown when there is no subtitle or the key is "away"; otherwise
        // the title and the formatted subtitle are shown.
        if (TextUtils.isEmpty(item.subtitle) || "away".equals(item.statusKey)) {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(item.title);
            holder.titleText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(item.title);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(AppContext.getFormattedString(R.string.presence_message_format, item.subtitle));
            holder.nameText.setVisibility(View.GONE);
        }

        // A null listener makes rows ignore taps while the presence is invalid.
        holder.itemView.setOnClickListener(isValidPresence ? (v) -> onItemClick(holder, item, v) : null);
        // Custom items get no edit or delete menu.
        holder.menuButton.setVisibility(item.isCustom() ? View.GONE : View.VISIBLE);
        holder.menuButton.setOnClickListener(view -> showPopupMenu(item, view));
    }

    @Override
    public PresenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_presence_status, parent, false);
        PresenceViewHolder holder = new PresenceViewHolder(root);
        // These holders are kept out of the recycled pool, so they are not reused for other items.
        holder.setIsRecyclable(false);
        return holder;
    }

    /**
     * A new presence can move the checked row, so the selection is recomputed before the redraw.
     */
    void setPresence(PresenceInteractor.PresenceData presence) {
        currentPresence = presence;
        updateSelection();
        notifyDataSetChanged();
    }

    /**
     * Entries are copied into the adapter's own list, and the selection is recomputed against the
     * new order.
     */
    void setItems(List<OooMessage> items) {
        this.items.clear();
        this.items.addAll(items);

        updateSelection();
        notifyDataSetChanged();
    }

}
