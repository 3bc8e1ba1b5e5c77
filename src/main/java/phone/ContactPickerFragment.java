/*
 * Lets the user pick one call-in entry and returns it to the caller as an activity result.
 * onCreate reads the current location and number from the arguments and creates the presenter.
 * onViewCreated builds the adapter with that pair for the check mark, then attaches the presenter,
 * which supplies the list through setListItems. A tap puts the entry's element id and page id
 * under the extra keys the detail screen reads and finishes the host with RESULT_OK, while back
 * only finishes the host.
 */
package phone;

import app.page.BaseFragment;

import app.res.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UiUtils;

import java.util.List;

import app.model2.ElementRef;

public class ContactPickerFragment extends BaseFragment implements ContactListView, AdapterView.OnItemClickListener, View.OnClickListener {
    private ContactListPresenter presenter;
    private ContactListAdapter adapter;

    private ListView listView;

    private String location;
    private String number;
    private View rootView;

    private void closeHost() {
        UiUtils.finishActivity(getHostActivity());
    }

    private void onBackClicked(View v) {
        closeHost();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pair shown on the detail screen, used only to mark the matching row.
        location = (String)super.getArguments().get("extra_key_location");
        number = (String)super.getArguments().get("extra_key_number");
        presenter = new ContactListPresenterImpl();
        // No initialization data is needed, so null is passed.
        presenter.initialize(null);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_picker, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the items that setListItems loaded into the adapter.
        ElementRef item = adapter.getItem(i);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Same keys the detail fragment reads in onActivityResult: element id as location, page id
        // as number.
        bundle.putString("extra_key_location", item.getElementId());
        bundle.putString("extra_key_number", item.getPageId());
        intent.putExtras(bundle);
        UiUtils.setResultAndFinish(getHostActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.picker_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        listView = rootView.findViewById(android.R.id.list);
        // The adapter must exist before attachView, because setListItems fills nothing while it is
        // null.
        adapter = new ContactListAdapter(getHostActivity(), location, number);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if(presenter != null) {
            presenter.attachView(this);
        }

    }

    @Override
    public void setListItems(List<ElementRef> items) {
        if (adapter != null) {
            // Replaces the items rather than appending, so attaching again does not duplicate
            // entries.
            adapter.clear();
            adapter.addAll(items);
        }
    }
}
