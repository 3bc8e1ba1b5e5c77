/*
 * Backs a RecyclerView with one flat list of AgendaItems: items that carry a UserBinder are event
 * rows (view type 100) and items without one are date-only rows (view type 101). Callers add,
 * insert, remove or reschedule items, and sortItems orders the list by each binder's meet sort
 * time or by the item's own date. Each notifyDataSetChanged reaches the observer registered in the
 * constructor, which recomputes restartItems and posts it on the default EventBus.
 * onBindViewHolder then reads restartItems to flag each event row. addItem with notify false,
 * insertItems and setItems do not notify, so the restart list and the views refresh only at the
 * next notify.
 */
package app.agenda.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import contact.AgendaItem;
import org.greenrobot.eventbus.EventBus;
import app.model.Payload;
import app.model2.Entity;
import app.model2.UserBinder;
import app.res.R;
import app.media2.AppDateUtils;
import app.media2.BinderUtil;

import com.belrazo.mepsdk.calendar.EventItemHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "O9.J";
    private Context context;
    private View.OnClickListener clickListener;

    /**
     * Display order equals list order. setItems can swap in another list or null, which is why
     * most methods guard against null.
     */
    private List<AgendaItem> items = new ArrayList<>();

    /**
     * Scratch map rebuilt by updateRestartList, keyed by each meet's session key, holding every
     * meet binder that shares that key.
     */
    private Map<String, List<UserBinder>> itemsByDay = new HashMap<>();

    /**
     * Binders that BinderUtil.isMeetCanRestart accepted at the last recompute; read by
     * onBindViewHolder and isRestartItem and matched with equals.
     */
    private List<UserBinder> restartItems = new ArrayList<>();

    /**
     * Only onChanged is overridden, so range notifications would not recompute the restart list;
     * every notifying method here uses notifyDataSetChanged.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateRestartList();
        }
    };

    public AgendaAdapter(Context context, View.OnClickListener listener) {
        super();
        this.context = context;
        clickListener = listener;
        // Registered before any data arrives, so the first notifyDataSetChanged already computes
        // restartItems.
        registerAdapterDataObserver(dataObserver);
    }

    /**
     * Event rows sort by BinderUtil.getMeetSortTime and date rows by their date in milliseconds.
     * The result is built by branching rather than by casting t1 - t2 to int, which could truncate
     * a long difference. Example: 1000 against 2000 gives -1. Equal times give 0, and
     * Collections.sort is stable, so those items keep their relative order.
     */
    private Comparator<AgendaItem> itemComparator = new Comparator<AgendaItem>() {
        @Override
        public int compare(AgendaItem a1, AgendaItem a2) {
            UserBinder beepBoard1 = a1.getObject();
            UserBinder beepBoard2 = a2.getObject();
            long t1 = 0;
            if (beepBoard1 != null) {
                t1 = BinderUtil.getMeetSortTime(beepBoard1);
            } else {
                t1 = a1.getDate().getTime();
            }
            long t2 = 0;
            if (beepBoard2 != null) {
                t2 = BinderUtil.getMeetSortTime(beepBoard2);
            } else {
                t2 = a2.getDate().getTime();
            }
            if (t1 == t2) {
                return 0;
            }
            return t1 - t2 > 0 ? 1 : -1;
        }
    };

    /**
     * Two passes are needed: the first groups every meet binder by session key, and only then can
     * the second pass give isMeetCanRestart each binder's complete group. Date rows and non-meet
     * binders are skipped in both passes.
     */
    private void updateRestartList() {
        itemsByDay.clear();

        for (AgendaItem tempItem : items) {
            UserBinder temp = tempItem.getObject();
            if (temp != null && temp.isMeet()) {
                String from = temp.getMeetSessionKey();
                List<UserBinder> fromCount = itemsByDay.get(from);
                if (fromCount == null) {
                    fromCount = new ArrayList<UserBinder>();
                }
                fromCount.add(temp);
                itemsByDay.put(from, fromCount);
            }
        }
        restartItems.clear();
        for (AgendaItem tempItem : items) {
            UserBinder temp = tempItem.getObject();
            if (temp != null && temp.isMeet()) {
                String from = temp.getMeetSessionKey();
                if (BinderUtil.isMeetCanRestart(temp, itemsByDay.get(from))) {
                    restartItems.add(temp);
                }
            }
        }

        // Posted on every recompute, even when the list is empty or unchanged.
        EventBus.getDefault().post(new Payload(restartItems, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", restartItems);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so an item's ID changes when rows are inserted or removed above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position yields null here and is treated as a date row.
        AgendaItem item = getItem(position);
        if (item != null && item.getObject() != null) { // This is an event row
            return 100;
        } else { // this is a row with just date and no events below it
            return 101;
        }
    }

    /**
     * Appends at the end without sorting; with notify false several items can be added before one
     * sortItems or notify.
     */
    public void addItem(AgendaItem item, boolean notify) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Compares each item's formatted date with today's. Date-only rows for today are removed and
     * today's events are counted; the loop stops at the first event seen after such a row was
     * removed. When no event falls today and the list is not empty, one fresh date row for now is
     * added and sortItems runs, which also notifies. Example: [yesterday event, today row] loses
     * the row, counts 0 events, then gets a new today row sorted into place. sortItems, and with
     * it the notify, runs only when a row is added.
     */
    public void addTodayHeaderIfNeeded() {
        if (items != null) {
            int sameCount = 0;
            boolean today = false;
            Iterator<AgendaItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                AgendaItem item = (AgendaItem) iterator.next();
                if (TextUtils.equals(AppDateUtils.formatDate(new Date().getTime()), AppDateUtils.formatDate(item.getDate().getTime()))) {
                    if (item.getObject() == null) {
                        today = true;
                        iterator.remove();
                    } else {
                        sameCount++;
                        if (today) {
                            break;
                        }
                    }
                }
            }

            if (sameCount == 0 && !items.isEmpty()) {
                Date date = new Date();
                String dateKey = AppDateUtils.formatDate(date.getTime());
                items.add(new AgendaItem(date, dateKey, null));
                sortItems();
            }
        }
    }

    /**
     * Returns null for any position outside 0..size-1 instead of throwing.
     */
    public AgendaItem getItem(int position) {
        if (items != null && position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Date rows are not bound; they show their inflated layout unchanged.
        if (getItemViewType(position) == 100) {
            AgendaItem item = items.get(position);
            UserBinder binder = item.getObject();
            boolean isRestartEvent = restartItems.contains(binder);
            ((EventItemHolder) holder).bindEvent(item, isRestartEvent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than 100 gets the day layout and a PlaceholderViewHolder.
        if (viewType == 100) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View eventView = inflater.inflate(R.layout.agenda_event_item, parent, false);

            return new EventItemHolder(context, eventView, clickListener);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            View rowView = inflater.inflate(R.layout.agenda_day_item, parent, false);

            return new PlaceholderViewHolder(rowView);
        }
    }

    /**
     * Linear scan that expects the list sorted by date. It returns the first item on the same
     * formatted day as date or, failing that, the first later item. Example: items on the 3rd and
     * 5th, date the 4th: the 3rd is passed, the 5th is later, so the result is 1. Returns -1 when
     * items is null.
     */
    public int findPosition(Date date) {
        int position = -1;
        if (items != null) {
            position = 0;
            while (position < items.size()) {
                AgendaItem item = items.get(position);
                if (TextUtils.equals(AppDateUtils.formatDate(date.getTime()), AppDateUtils.formatDate(item.getDate().getTime()))) {
                    break;
                } else if (item.getDate().getTime() > date.getTime()) {
                    break;
                } else {
                    position++;
                }
            }

            // no matching day and nothing later: fall back to the last position
            if (position >= items.size()) {
                // With an empty list this also yields -1.
                position = items.size() - 1;
            }
        }
        return position;
    }

    /**
     * No sort and no notify. startPos must lie in 0..size, or addAll throws
     * IndexOutOfBoundsException.
     */
    public void insertItems(List<AgendaItem> itemList, int startPos) {
        if (items == null) {
            items = new ArrayList<AgendaItem>();
        }
        items.addAll(startPos, itemList);
    }

    /**
     * Matches with equals against event rows only; a null binder returns false.
     */
    public boolean containsItem(UserBinder beepBoard) {
        if (items != null && beepBoard != null) {
            for (AgendaItem item : items) {
                UserBinder entity = item.getObject();
                if (entity != null && beepBoard.equals(entity)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRestartItem(UserBinder board) {
        return restartItems.contains(board);
    }

    /**
     * One pass counts items per formatted day, including date-only rows, and remembers the last
     * item whose binder equals event. Only that one item is removed. The day key is returned only
     * when it was the sole item of any kind on its day, else the empty string. Example: a day
     * holding a date row and this event counts 2 and returns "". With notify true it notifies even
     * when nothing matched.
     */
    public String removeEvent(UserBinder event, boolean notify) {
        String date = "";
        if (event == null) {
            return date;
        }

        AgendaItem itemToRemove = null;
        if (items != null) {
            HashMap<String, Integer> itemsPerDay = new HashMap<String, Integer>();
            Iterator<AgendaItem> iterator = items.iterator();

            while (iterator.hasNext()) {
                AgendaItem tempItem = iterator.next();
                Entity entity = tempItem.getObject();
                String dateKey = AppDateUtils.formatDate(tempItem.getDate().getTime());
                int count = itemsPerDay.containsKey(dateKey) ? itemsPerDay.get(dateKey) : 0;
                itemsPerDay.put(dateKey, ++count);

                if (entity != null && entity.equals(event)) {
                    itemToRemove = tempItem;
                }
            }

            if (itemToRemove != null) {

                String dateKey = AppDateUtils.formatDate(itemToRemove.getDate().getTime());
                if (itemsPerDay.get(dateKey) <= 1) {
                    date = dateKey; // this was the last event on this date
                }

                items.remove(itemToRemove);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
        return date;
    }

    /**
     * Keeps the given list reference itself, so later adds and removes change the caller's list;
     * neither sorts nor notifies.
     */
    public void setItems(List<AgendaItem> items) {
        this.items = items;
    }

    /**
     * True for an empty list and for a list of date rows only.
     */
    public boolean hasNoEvents() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemViewType(i) == 100) {
                return false;
            }
        }
        return true;
    }

    /**
     * items must not be null here; the notify also recomputes restartItems.
     */
    public void sortItems() {
        Collections.sort(items, itemComparator);
        notifyDataSetChanged();
    }

    /**
     * Counts items per day and finds the last match the same way as removeEvent, and returns the
     * old day key on the same rule. The item stays in the list but gets a new date: the meet sort
     * time goes through formatDate and parseDate, so date and dateKey both come from the same
     * string. Only with notify true is the list re-sorted.
     */
    public String rescheduleItem(UserBinder binder, boolean notify) {
        String date = "";
        if (binder == null) {
            return date;
        }

        AgendaItem itemToReschedule = null;

        if (items != null) {
            HashMap<String, Integer> itemsPerDay = new HashMap<String, Integer>();

            Iterator<AgendaItem> iterator = items.iterator();
            while (iterator.hasNext()) {

                AgendaItem tempItem = iterator.next();
                Entity entity = tempItem.getObject();
                String dateKey = AppDateUtils.formatDate(tempItem.getDate().getTime());
                int count = itemsPerDay.containsKey(dateKey) ? itemsPerDay.get(dateKey) : 0;
                itemsPerDay.put(dateKey, ++count);

                if (entity != null && entity.equals(binder)) {
                    itemToReschedule = tempItem;
                }
            }
            if (itemToReschedule != null) {
                String dateKey = AppDateUtils.formatDate(itemToReschedule.getDate().getTime());
                if (itemsPerDay.get(dateKey) <= 1) {
                    date = dateKey; // this was the last event on this date
                }
                String dateVal = AppDateUtils.formatDate(BinderUtil.getMeetSortTime(binder));
                itemToReschedule.setDate(AppDateUtils.parseDate(dateVal));
                itemToReschedule.setDateKey(dateVal);
            }
        }

        if (notify) {
            sortItems();
        }
        return date;
    }

    /**
     * Bare holder for date rows; onBindViewHolder never binds it.
     */
    class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view);
        }

    }

}
