/*
 * Shows the files of one binder in a vertical list and acts as the view of an
 * SRAttachmentPresenterImpl. onCreate rebuilds the UserBinder from the "UserBinderVO" argument and
 * initializes the presenter with it. onViewCreated sets up the toolbar and the
 * SRAttachmentAdapter, and only then attaches itself to the presenter. The presenter then pushes
 * file lists through the three SRAttachmentView methods. Each of those forwards to the adapter,
 * and drops the list while the adapter does not exist yet.
 */
package app.chat.ui;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.FileItem;
import app.model2.UserBinder;
import app.page.PresenterFragment;

import com.belrazo.binder.ui.vo.UserBinderVO;

import parcel.ParcelUtils;

import java.util.List;

/**
 * Fragment for showing attachments of a service request.
 */
public class SRAttachmentFragment extends PresenterFragment<SRAttachmentPresenter> implements SRAttachmentView {

    public static final String TAG = "k";

    private UserBinder binder;
    private SRAttachmentAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;

    @Override
    public void showAttachments(List<FileItem> files) {
        if (adapter != null)
            adapter.showAttachments(files);
    }

    @Override
    public void appendAttachments(List<FileItem> files) {
        if (adapter != null)
            adapter.appendAttachments(files);
    }

    @Override
    public void refreshAttachments(List<FileItem> items) {
        if (adapter != null)
            adapter.refreshAttachments(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the key written by SRListAdapter.requestPageArgs and turns the unwrapped VO back
        // into a UserBinder.
        UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            binder = userBinderVO.toUserBinder();
        }

        // The presenter and its event subscription start here, before any view exists; the
        // presenter only gets the view in onViewCreated.
        presenter = new SRAttachmentPresenterImpl();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sr_attachments, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the whole host activity, and the result of super is returned either
        // way.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity hostActivity = (AppCompatActivity) getHostActivity();
        if (hostActivity != null) {
            hostActivity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = hostActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the home item handled in onOptionsItemSelected, is
                // only enabled when the host supplies a support action bar.
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.contentView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SRAttachmentAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // This call comes last because attachView starts loading, and any list that arrives before
        // the adapter is set is dropped by the null checks above.
        presenter.attachView(this);
    }
}
