/*
 * Shows a search filter screen with three filters (users it was shared by, binders it was shared
 * in, and a sent-date range) and hands the chosen values back to the host activity as an Intent
 * result. Starting values come from the fragment arguments and are restored into the rows when the
 * view is created. The same arguments are later compared with the current choices to decide
 * whether the apply button is enabled. Users arrive when SharedByPresenter calls setSharedByUsers,
 * binders arrive through the select-channel activity result, and dates come from a date range
 * picker. Each change ends in updateDoneState, which refreshes the clear action and the apply
 * button.
 */
package binder.search;

import app.binder2.MepCoreManager;
import broadcast.BroadcastSender;
import app.contact.ContactInfo;
import app.interactor.AppContext;
import app.core.BroadcastActions;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.SearchInteractor;
import app.media2.BinderUtil;
import app.model2.User;
import app.model2.UserBinder;
import app.page.PresenterFragment;
import app.picker.DatePickerBuilder;
import app.res.R;
import theme.ColorUtils;
import parcel.ParcelUtils;
import contract.StartIntentSenderForResultContract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FilterFragment extends PresenterFragment<FilterPresenter> implements SharedByView, View.OnClickListener {
    public static final String TAG = "h";
    private TextView sharedByText;
    private TextView sharedInText;
    private TextView dateText;
    private TextView hintText;
    private MenuItem doneMenuItem;
    private Button applyButton;
    /**
     * Epoch milliseconds of the selected range, where 0 means no date filter; updateDateText and
     * returnResult treat the range as set only when both values are non-zero.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Set only by updateDateText and resetFilters; updateDoneState counts it as one active filter.
     */
    private boolean hasDateFilter = false;
    /**
     * Both lists are only cleared and refilled in place, never replaced, so they stay ArrayLists
     * and the cast in returnResult holds.
     */
    private List<ContactInfo> selectedSharedBy = new ArrayList<>();
    private List<UserBinder> selectedBinders = new ArrayList<>();

    /**
     * Registered during field initialization, which satisfies the Activity Result API rule that
     * registration must happen before the fragment is started; results go to
     * onSelectChannelResult.
     */
    private final ActivityResultLauncher<Intent> selectChannelLauncher = registerForActivityResult(new StartIntentSenderForResultContract(), this::onSelectChannelResult);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the soft keyboard opens instead of letting it cover the filter
        // rows.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The presenter is created and initialized here but attached only at the end of
        // onViewCreated, after the saved filters are shown.
        presenter = new SharedByPresenter();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the inflated view in the inherited rootView field as well as returning it.
        return rootView = inflater.inflate(R.layout.fragment_search_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) this.getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists; without it
                // onCreateOptionsMenu never runs, doneMenuItem stays null and setDoneEnabled does
                // nothing.
                setHasOptionsMenu(true);

            }
        }
        applyButton = (Button) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        sharedByText = (TextView) view.findViewById(R.id.tv_shared_by);
        View v = view.findViewById(R.id.layout_shared_by);
        v.setOnClickListener(this);
        // The argument defaults to true, so the shared-by row is hidden only when the caller
        // explicitly turns shared workspaces off.
        if(!shouldShowSharedWorkspace()){
            v.setVisibility(View.GONE);
        }
        sharedInText = (TextView) view.findViewById(R.id.tv_shared_in);
        v = view.findViewById(R.id.layout_shared_in);
        v.setOnClickListener(this);
        // The shared-in row is hidden in binder search as well as when shared workspaces are
        // turned off.
        if(isBinderSearch() || !shouldShowSharedWorkspace()){
            v.setVisibility(View.GONE);
        }
        v = view.findViewById(R.id.layout_date_sent);
        v.setOnClickListener(this);
        dateText = (TextView) view.findViewById(R.id.tv_date_sent);

        hintText = (TextView) view.findViewById(R.id.tv_filter_hint);
        hintText.setText(shouldShowSharedWorkspace() ?  R.string.filter_hint_all:  R.string.filter_hint_date_only);

        // Must run before attachView so the argument values are displayed before any presenter
        // event can replace the selected users.
        this.restoreFilters();
        this.presenter.attachView(this);
    }


    private SearchInteractor.DateRange getDateSentFilter(){
        // Each argument getter returns null, or false for the flag, when there are no arguments or
        // the key is missing.
        return  (getArguments() == null) ? null : (SearchInteractor.DateRange)getArguments().getParcelable("date_sent_filter");
    }

    private List<ContactInfo> getSharedByFilter(){
        return  (getArguments() == null) ? null : getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInFilter(){
        // The shared-in list is stored wrapped by ParcelUtils, the same form returnResult writes,
        // so it is unwrapped and cast back to a list here.
        return  (getArguments() == null) ? null : (List<UserBinderVO>)ParcelUtils.unwrap(getArguments().getParcelable("shared_in_filter"));
    }

    private boolean isBinderSearch(){
        return  (getArguments() == null) ? false : getArguments().getBoolean("binder_search");
    }

    /**
     * Compares the current choices with the argument values: user IDs, then board IDs, by count
     * and then membership, ignoring order, and finally the date range. For example, old [u1, u2]
     * against new [u2, u1] is unchanged, while new [u1] differs by size. A missing old range
     * counts as 0..0, so removing a restored range is reported as a change.
     */
    private boolean hasFilterChanged(){
        List<ContactInfo> oldUsers = getSharedByFilter();
        List<UserBinderVO> oldBinders = getSharedInFilter();
        SearchInteractor.DateRange oldRange = getDateSentFilter();

        List<String> oldUserIds = new ArrayList<>();
        List<String> newUserIds = new ArrayList<>();

        if(oldUsers != null){
            for(ContactInfo info : oldUsers){
                oldUserIds.add(info.getUserId2());
            }
        }
        if(this.selectedSharedBy != null){
            for(ContactInfo info :this.selectedSharedBy){
                newUserIds.add(info.getUserId2());
            }
        }
        if(oldUserIds.size() != newUserIds.size()){
            Log.d(TAG,"User size Change");
            return true;
        }
        for(String oldUserId : oldUserIds){
            if(!newUserIds.contains(oldUserId)){
                Log.d(TAG,"User Change");
                return true;
            }
        }

        List<String> oldBinderIds = new ArrayList<>();
        List<String> newBinderIds = new ArrayList<>();


        if(oldBinders != null){
            for(UserBinderVO binderVO : oldBinders){
                // Old binders are keyed by getBoardId of the unwrapped UserBinder, matching the
                // key used for the current selection below.
                oldBinderIds.add(binderVO.toUserBinder().getBoardId());
            }
        }
        if(this.selectedBinders != null){
            for(UserBinder binder :this.selectedBinders){
                newBinderIds.add(binder.getBoardId());
            }
        }
        if(oldBinderIds.size() != newBinderIds.size()){
            Log.d(TAG,"Binder size Change");
            return true;
        }
        for(String oldBinderId : oldBinderIds){
            if(!newBinderIds.contains(oldBinderId)){
                Log.d(TAG,"Binder Change");
                return true;
            }
        }
        long oldStartTime = 0;
        long oldEndTime = 0;

        if(oldRange != null){
            oldStartTime = oldRange.getFrom();
            oldEndTime = oldRange.getTo();
        }
        if(oldStartTime != this.startTime || oldEndTime != this.endTime) {
            Log.d(TAG,"Time Change");
            return true;
        }
        return false;

    }
    private boolean shouldShowSharedWorkspace(){
        // Defaults to true when there are no arguments or the key is absent.
        return  (getArguments() == null) ? true : getArguments().getBoolean("arg_show_shared_workspace_and_users",true);
    }
    protected void onDateClicked() {
        // Builds the picker calendars from the current startTime and endTime, which are both epoch
        // 0 when no range is set.
        Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
        startCalendar.setTimeInMillis(this.startTime);
        Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
        endCalendar.setTimeInMillis(this.endTime);
        this.showDateRangePicker((dates, isStartCal) -> this.onDateRangeSelected(dates, isStartCal),
                startCalendar, endCalendar);
    }

    private void onSelectChannelResult(ActivityResult result) {
        Log.d(TAG, "mSelectChannelLauncher result={}", result);
        // Only an OK result with extras changes the binder selection; a cancelled picker leaves
        // the previous choice in place.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent =  result.getData();
            if (intent != null &&  intent.getExtras() != null) {
                List<UserBinderVO> resultVOs = (List<UserBinderVO>) ParcelUtils.unwrap(intent.getExtras().getParcelable("extra_select_channel"));
                this.setSelectedBinders(resultVOs);
            }
        }
    }

    private void onClearClicked(View v) {
        this.resetFilters();
    }

    private void onDateRangeSelected(List newDates, boolean isStartCal) {
        // Fewer than two dates clears the filter. Otherwise the first date is moved to 00:00:00
        // and the last to 23:59:59, so a range of two days covers from the start of the first day
        // to the end of the second.
        if (newDates != null && newDates.size() > 1) {
            Calendar start = (Calendar) newDates.get(0);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            this.startTime = start.getTimeInMillis();
            Calendar end = (Calendar) newDates.get(newDates.size() - 1);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            this.endTime = end.getTimeInMillis();
        } else {
            this.startTime = 0;
            this.endTime = 0;
        }
        // Refreshes the label and hasDateFilter, which then also updates the buttons.
        this.updateDateText();
    }

    private void returnResult() {
        final Intent returnIntent = new Intent();
        // Only non-empty selections are written, so a missing extra means that filter is off; this
        // matches the null checks in the argument getters when the screen is opened again.
        if (!this.selectedSharedBy.isEmpty()) {
            returnIntent.putParcelableArrayListExtra("shared_by_filter", (ArrayList<ContactInfo>) this.selectedSharedBy);
        }
        if (!this.selectedBinders.isEmpty()) {
            // Converts each UserBinder to a UserBinderVO and wraps the list with ParcelUtils, the
            // form getSharedInFilter reads back.
            List<UserBinderVO> userBinders = new ArrayList<>(3);
            for (UserBinder binder : this.selectedBinders) {
                userBinders.add(UserBinderVO.fromUserBinder(binder));
            }
            returnIntent.putExtra("shared_in_filter", ParcelUtils.wrap(userBinders));
        }
        // The date range is returned only when both ends are set.
        if (this.startTime != 0 && this.endTime != 0) {
            returnIntent.putExtra("date_sent_filter", new SearchInteractor.DateRange(this.startTime, this.endTime));
        }
        this.getHostActivity().setResult(Activity.RESULT_OK, returnIntent);
        this.getHostActivity().finish();
    }

    /**
     * Sets the "none" texts directly instead of going through the setters, clears all state, and
     * then refreshes the buttons once.
     */
    private void resetFilters() {
        this.dateText.setText(R.string.date_sent_none);
        if(isBinderSearch()){
            this.sharedByText.setText(R.string.shared_by_none_binder);
        }else{
            this.sharedByText.setText(R.string.shared_by_none);
        }
        this.sharedInText.setText(R.string.shared_in_none);
        this.startTime = 0;
        this.endTime = 0;
        this.hasDateFilter = false;
        this.selectedSharedBy.clear();
        this.selectedBinders.clear();
        this.updateDoneState(true);
    }

    /**
     * Broadcasts an INVITE_MEMBERS request that carries the currently selected users. No result is
     * read here; the shared-by list changes only through setSharedByUsers, which SharedByPresenter
     * calls for payload codes 207 and 208.
     */
    private void inviteMembers() {
        Bundle data = new Bundle();
        List<EntityVO> members = new ArrayList<>();
        if (this.selectedSharedBy != null && !this.selectedSharedBy.isEmpty()) {
            for(ContactInfo info : this.selectedSharedBy){
                Object item = info.getItem();
                // Only contacts whose item is a User are passed on as preselected members; other
                // contact kinds are skipped.
                if(item instanceof User){
                    User actor = (User)item;
                    EntityVO vo = new UserObjectVO();
                    vo.setItemId(actor.getId());
                    vo.setObjectId(actor.getObjectId());
                    members.add(vo);
                }
            }
            // The preselected-members extra is added only when at least one user is selected.
            data.putParcelable("extra_invited_members", ParcelUtils.wrap(members));
        }

        data.putBoolean("invite_support_email", false);
        Intent intent = new Intent(BroadcastActions.INVITE_MEMBERS);
        if (isBinderSearch()) {
            // In binder search the caller's BinderObjectVO argument is forwarded unchanged along
            // with the binder_search flag.
            data.putParcelable("BinderObjectVO", this.getArguments().getParcelable("BinderObjectVO"));
            data.putBoolean("binder_search", isBinderSearch());
        }
        intent.putExtra("arg_contains_myself", true);
        intent.putExtra("arg_include_disabled_user", true);
        intent.putExtra("arg_contacts_exclude_bots", false);
        // Contact type is 2 for an enterprise organization and 3 otherwise.
        final int defaultContactType = MyProfileInteractorImpl.getInstance().getOrgInfo().isEnterprise() ? 2 : 3;
        intent.putExtra("contact_type", defaultContactType);
        intent.putExtra("invite_type", 21);
        intent.putExtras(data);
        BroadcastSender.getInstance(this.getContext()).sendBroadcast(intent);
    }

    /**
     * Opens SelectChannelFragment in a stack activity with the current binders preselected; the
     * choice returns through selectChannelLauncher to onSelectChannelResult.
     */
    private void selectChannels() {
        Bundle data = new Bundle();

        List<EntityVO> binderVos = new ArrayList<>();
        if (this.selectedBinders != null && !this.selectedBinders.isEmpty()) {
            for (UserBinder binder : this.selectedBinders) {
                EntityVO vo = new UserBinderVO();
                vo.setItemId(binder.getId());
                vo.setObjectId(binder.getObjectId());
                binderVos.add(vo);
            }
            data.putParcelable("extra_select_channel", ParcelUtils.wrap(binderVos));
        }

        // The ACD option is shown only when the organization is enterprise and the current group
        // has ACD enabled.
        data.putBoolean("show_ACD",
                MyProfileInteractorImpl.getInstance().getOrgInfo().isEnterprise() && MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isAcdEnabled());
        UiUtils.launchStackActivity(this.getHostActivity(), this.selectChannelLauncher, MXStackActivity.class, SelectChannelFragment.class.getName(), data);
    }

    private void showDateRangePicker(DatePickerBuilder.DateRangeListener valueChangeListener, Calendar minCal, Calendar maxCal) {
        // The button listeners are null; the picker reports the chosen dates only through the
        // DateRangeListener set below.
        DatePickerBuilder.Builder builder = new DatePickerBuilder.Builder(this.getHostActivity())
                .setType(3).setHeaderColor(ColorUtils.getColor(requireContext(), R.attr.date_picker_header, 0))
                .setNeutralButton(AppContext.getResourceString(R.string.date_picker_neutral).toUpperCase(), null)
                .setNegativeButton(AppContext.getResourceString(R.string.date_picker_negative).toUpperCase(), null)
                .setPositiveButton(AppContext.getResourceString(R.string.date_picker_positive).toUpperCase(), null);

        builder.setTitle(AppContext.getResourceString(R.string.date_picker_title));
        builder.setListener(valueChangeListener);

        builder.setRange(minCal, maxCal);

        builder.show();
    }

    private void updateDateText() {
        // Both ends must be non-zero to count as a filter; otherwise the label shows "none" and
        // hasDateFilter is cleared.
        if (this.startTime != 0L && this.endTime != 0L) {
            String dateRangeStr;
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(this.startTime);
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(this.endTime);
            // same era, year and day of year: show a single date
            if (start.get(Calendar.ERA) == end.get(Calendar.ERA) && start.get(Calendar.YEAR) == end.get(Calendar.YEAR) && start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {
                dateRangeStr = android.text.format.DateUtils.formatDateTime(AppContext.getAppContext(), this.startTime,
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                // Otherwise the label is two formatted dates joined by " - ", each with the year
                // and an abbreviated month.
                dateRangeStr = android.text.format.DateUtils.formatDateTime(AppContext.getAppContext(), this.startTime,
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                        + " - "
                        + android.text.format.DateUtils.formatDateTime(AppContext.getAppContext(), this.endTime,
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
            this.dateText.setText(dateRangeStr);
            this.hasDateFilter = true;
        } else {
            this.dateText.setText(R.string.date_sent_none);
            this.hasDateFilter = false;
        }

        this.updateDoneState(false);
    }

    /**
     * doneMenuItem is actually the clear-filters item, so this enables or disables its MenuButton
     * action view; it does nothing before the menu has been created.
     */
    private void setDoneEnabled(boolean enabled) {
        if (this.doneMenuItem != null) {
            View actionView = this.doneMenuItem.getActionView();
            actionView.setEnabled(enabled);
        }

    }

    /**
     * Rebuilds selectedBinders from the given list, skipping deleted binders, and updates the
     * shared-in label.
     */
    private void setSelectedBinders(List<UserBinderVO> selectedChannels) {
        this.selectedBinders.clear();
        if (selectedChannels != null) {
            Iterator iterator = selectedChannels.iterator();

            while (iterator.hasNext()) {
                UserBinder binder = ((UserBinderVO) iterator.next()).toUserBinder();
                if (binder.isDeleted()) {
                    // The iterator removes deleted binders from the caller's list too, not only
                    // from this fragment's selection.
                    iterator.remove();
                } else {
                    this.selectedBinders.add(binder);
                }
            }
        }

        if (this.selectedBinders != null && !this.selectedBinders.isEmpty()) {
            // One binder shows its title and several show a count string; an empty selection shows
            // "none".
            if (this.selectedBinders.size() == 1) {
                this.sharedInText.setText(BinderUtil.getMeetTitle(this.selectedBinders.get(0)));
            } else {
                String text = this.getString(R.string.shared_in_count, new Object[]{Integer.valueOf(this.selectedBinders.size())});
                this.sharedInText.setText(text);
            }
        } else {
            this.sharedInText.setText(R.string.shared_in_none);
        }

        this.updateDoneState(false);
    }

    /**
     * Counts active filters: the date filter adds 1, and user and binder selections count only
     * while shared workspaces are shown. For example, a date range plus two users gives 3, which
     * enables the clear action. The apply button is enabled separately, whenever hasFilterChanged
     * reports a difference from the starting arguments.
     */
    private void updateDoneState(boolean resetState) {
        int count = this.hasDateFilter ? 1 : 0;
        if(shouldShowSharedWorkspace()){
            count += this.selectedSharedBy.size() + this.selectedBinders.size();
        }
        if (count > 0) {
            this.setDoneEnabled(true);
        } else {
            this.setDoneEnabled(false);
        }

        if (this.applyButton != null) {
            this.applyButton.setEnabled(this.hasFilterChanged());
        }
    }

    /**
     * Restores each filter from the arguments through the same setters the pickers use. A missing
     * shared-in list leaves that label untouched, and a missing date range leaves the date label
     * as laid out.
     */
    protected void restoreFilters() {
       List<ContactInfo> oldSharedBy  = getSharedByFilter();
        if (oldSharedBy != null) {
            this.setSharedByUsers(oldSharedBy);
        } else {
            if(isBinderSearch()){
                this.sharedByText.setText(R.string.shared_by_none_binder);
            }else{
                this.sharedByText.setText(R.string.shared_by_none);
            }
        }
        List<UserBinderVO> oldSharedIn  = getSharedInFilter();
        if (oldSharedIn != null) {
            this.setSelectedBinders(oldSharedIn);
        }
        final SearchInteractor.DateRange dateSent = this.getDateSentFilter();
        if (dateSent != null) {
            this.startTime = dateSent.getFrom();
            this.endTime = dateSent.getTo();
            this.updateDateText();
        }
    }

    @Override
    public void setSharedByUsers(List<ContactInfo> members) {
        this.selectedSharedBy.clear();
        this.selectedSharedBy.addAll(members);
        if (this.selectedSharedBy == null || this.selectedSharedBy.isEmpty()) {
            if(isBinderSearch()){
                this.sharedByText.setText(R.string.shared_by_none_binder);
            }else {
                this.sharedByText.setText(R.string.shared_by_none);
            }
        } else {
            if (this.selectedSharedBy.size() == 1) {
                this.sharedByText.setText(members.get(0).getDisplayName());
            } else {
                // Binder search uses a plural resource for the count; other searches use a plain
                // format string.
                if (isBinderSearch()) {
                    String text = AppContext.getQuantityString(R.plurals.shared_by_members_count, this.selectedSharedBy.size(), new Object[]{this.selectedSharedBy.size()});
                    this.sharedByText.setText(text);
                } else {
                    String text = this.getString(R.string.shared_by_count, new Object[]{Integer.valueOf(this.selectedSharedBy.size())});
                    this.sharedByText.setText(text);
                }
            }
        }
        this.updateDoneState(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id ==R.id.layout_date_sent) {
            this.onDateClicked();
        } else if (id == R.id.layout_shared_by) {
            this.inviteMembers();
        } else if (id == R.id.layout_shared_in) {
            this.selectChannels();
        } else if (id == R.id.btn_apply) {
            this.returnResult();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow finishes the screen with RESULT_CANCELED and no data.
        if (itemId == android.R.id.home) {
            this.getHostActivity().setResult(Activity.RESULT_CANCELED);
            this.getHostActivity().finish();
            return true;
        } else if (itemId == R.id.menu_clear) {
            this.resetFilters();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_filter, menu);
        // Replaces the clear item with a MenuButton action view, so taps reach onClearClicked
        // through the button's own listener.
        this.doneMenuItem = menu.findItem(R.id.menu_clear);
        MenuButton menuButton = new MenuButton(this.getContext());
        menuButton.setText(this.getString(R.string.clear_filters));
        menuButton.setOnClickListener(this::onClearClicked);
        this.doneMenuItem.setActionView(menuButton);
        // Runs again here because the menu can be created after restoreFilters, when
        // setDoneEnabled still had no item to update.
        this.updateDoneState(false);
    }
}
