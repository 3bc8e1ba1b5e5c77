/*
 * Shows a board feed's read receipts as a grouped list with two sections, read first and unread
 * second, built from a list of FlowHolders. buildSections splits the holders by version, where a
 * positive version means read. The grouped-adapter callbacks read those sections for counts,
 * headers and rows. setReceipts rebuilds without notifying, while updateReceipt changes one
 * holder's version in place, then rebuilds and calls notifyDataChanged.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.interactor.AppContext;
import app.interactor.BoardFlowApi;
import app.media2.FeedPresenter;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.res.R;
import theme.ColorUtils;

import com.belrazo.binder.ui.meet.participant.GroupedRecyclerAdapter;
import com.belrazo.binder.ui.meet.participant.ParticipantViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RecyclerView adapter to manage a list of read receipts.
 */
public class ReadReceiptsAdapter extends GroupedRecyclerAdapter {

    /**
     * Holds two entries once buildSections has run; empty before the first setReceipts or
     * updateReceipt call.
     */
    private List<ReadReceiptSection> sections = new ArrayList<>();

    /**
     * Held by reference from setReceipts; updateReceipt writes versions into these same holder
     * objects.
     */
    private List<BoardFlowApi.FlowHolder> receipts;
    private Board binderSession;

    public ReadReceiptsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int sectionIndex) {
        // A null receipt list counts as zero rows.
        List<BoardFlowApi.FlowHolder> receipts = sections.get(sectionIndex).getReceipts();
        return receipts == null ? 0 : receipts.size();
    }

    @Override
    public boolean hasFooter(int sectionIndex) {
        return false;
    }

    /**
     * An empty section has no header, so with no receipts nothing at all is shown.
     */
    @Override
    public boolean hasHeader(int sectionIndex) {
        ReadReceiptSection section = sections.get(sectionIndex);
        if (section.getReceipts().size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public int getChildLayout(final int viewType) {
        return R.layout.read_receipt_item;
    }

    @Override
    public int getHeaderLayout(final int viewType) {
        return R.layout.read_receipt_header;
    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder,
                             int sectionIndex) {
        ReadReceiptSection section = sections.get(sectionIndex);

        ImageView imageView = (ImageView) holder.getView(R.id.section_icon);
        TextView textView = (TextView) holder.getView(R.id.section_title);
        if (textView != null) {
            textView.setText(section.getTitle());
        }

        // LightingColorFilter multiplies each color channel by black, which zeroes it, then adds
        // primaryColor. The icon is painted solid in the read color for section 0 and the unread
        // color for every other section.
        if (imageView != null) {
            imageView.setImageResource(R.drawable.ic_section_indicator);
            int primaryColor = ColorUtils.getThemeColor(imageView, sectionIndex == 0 ? R.attr.read_section_color : R.attr.unread_section_color);
            imageView.setColorFilter(new LightingColorFilter(Color.BLACK, primaryColor));
        }

    }

    @Override
    public int getHeaderViewType(int sectionIndex) {
        return 0;
    }

    /**
     * Section 0 rows get type 1 and section 1 rows type 2; onBindChildViewHolder uses type 1 to
     * decide whether to show a read time.
     */
    @Override
    public int getChildViewType(int sectionIndex, int childPosition) {
        switch (sectionIndex) {
            case 0: return 1;   // views : read receipt
            case 1: return 2;   // views : unread receipt
            default: return super.getChildViewType(sectionIndex, childPosition);
        }
    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int sectionIndex, int childPosition) {
        BoardFlowApi.FlowHolder holder1 = sections.get(sectionIndex).getReceipts().get(childPosition);
        BoardCollaborator collaborator = holder1.flow;

        MXAvatarImageView icon = (MXAvatarImageView) holder.getView(R.id.avatar);

        String avatarPath = FeedPresenter.getAvatarUrl(collaborator);
        String initials = DisplayNames.combineInitials(
                collaborator.getFirstName(), collaborator.getLastName());
        icon.setImagePath(avatarPath, initials);

        TextView title = (TextView) holder.getView(R.id.member_name);
        title.setText(DisplayNames.preferredNameForBinder(collaborator, binderSession));

        TextView dateView = (TextView) holder.getView(R.id.read_time);
        int type = getChildViewType(sectionIndex, childPosition);
        if (type == 1) {        // has read
            dateView.setVisibility(View.VISIBLE);
            // changed selects an absolute date and time with prefix; otherwise the time is shown
            // as days ago relative to now.
            if (holder1.changed) {
                dateView.setText(DateTimeUtils.formatDateTimeWithPrefix(holder1.version, false));
            } else {
                dateView.setText(DateTimeUtils.formatDaysAgo(System.currentTimeMillis(), holder1.version));
            }
        } else {
            dateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int sectionIndex) {
    }

    /**
     * A holder with version 5 goes to read, one with 0 or below to unread. Null or empty receipts
     * still produce both sections, empty.
     */
    private void buildSections() {
        sections.clear();
        List<BoardFlowApi.FlowHolder> readList = new ArrayList<>();
        List<BoardFlowApi.FlowHolder> unreadList = new ArrayList<>();
        if (receipts != null && receipts.size() > 0) {
            Iterator<BoardFlowApi.FlowHolder> iterator = receipts.iterator();
            while (iterator.hasNext()) {
                BoardFlowApi.FlowHolder holder = iterator.next();
                if (holder.version > 0) {
                    readList.add(holder);
                } else {
                    unreadList.add(holder);
                }
            }
        }

        ReadReceiptSection readSection = new ReadReceiptSection(
                AppContext.getResourceString(R.string.read_receipts_read), readList);
        ReadReceiptSection unreadSection = new ReadReceiptSection(
                AppContext.getResourceString(R.string.read_receipts_unread), unreadList);
        sections.add(readSection);
        sections.add(unreadSection);
    }

    /**
     * Looks the member up by flow id. An equal version returns without rebuilding or notifying; a
     * different one is copied into the held holder. When no holder matches, the sections are still
     * rebuilt and listeners notified.
     */
    public void updateReceipt(final BoardFlowApi.FlowHolder changedHolder) {
        if (receipts != null && receipts.size() > 0) {
            for (BoardFlowApi.FlowHolder holder : receipts) {
                if (holder.flow.getId().equals(changedHolder.flow.getId())) {
                    if (holder.version == changedHolder.version) {
                        // nothing changed for this member
                        return;
                    }
                    holder.version = changedHolder.version;
                    break;
                }
            }
        }

        // Finally build all sections and notify update.
        buildSections();
        notifyDataChanged();
    }

    public void setBinderSession(Board binderSession) {
        this.binderSession = binderSession;
    }

    /**
     * Rebuilds sections without calling notifyDataChanged.
     */
    public void setReceipts(List<BoardFlowApi.FlowHolder> receipts) {
        this.receipts = receipts;
        buildSections();
    }

    /**
     * A title and the holder list built for it in buildSections.
     */
    static class ReadReceiptSection {

        private String title;
        private List<BoardFlowApi.FlowHolder> receipts;

        public ReadReceiptSection(String title, List<BoardFlowApi.FlowHolder> receipts) {
            this.title = title;
            this.receipts = receipts;
        }

        public List<BoardFlowApi.FlowHolder> getReceipts() {
            return receipts;
        }

        public String getTitle() {
            return title;
        }
    }
}
