/*
 * Shows the pages of one file in a MultiPagesContainer and hands a chosen page back to other
 * screens. onCreate builds a SignDocument or a FileItem from the "vo" BinderFileVO argument, sets
 * only its id and object id, and gives it to a new FileViewPresenterImpl. onViewCreated then sets
 * up the toolbar, the container and the close button, and attaches this fragment, so the presenter
 * pushes the model's pages into setListItems. Clicking a page posts a Payload on the default
 * EventBus and finishes the activity. Close and toolbar navigation leave without posting anything.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.annotation.AnnotationPreviewView;
import app.model.Payload;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.page.BaseFragment;
import app.res.R;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import org.greenrobot.eventbus.EventBus;

import parcel.ParcelUtils;

import java.util.List;

public class FileViewFragment extends BaseFragment implements FileView,
        AnnotationPreviewView.OnPreviewClickListener, View.OnClickListener {
    private MultiPagesContainer pagesContainer;
    private FileViewPresenter presenter;

    private FileItem fileModel;


    /**
     * Returns null when there are no arguments. Otherwise the unwrapped "vo" is cast to
     * BinderFileVO.
     */
    private BinderFileVO getBinderFile() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return (BinderFileVO) ParcelUtils.unwrap(args.getParcelable("vo"));
    }


    private void onBackClicked(View view) {
        if (getBaseActivity() != null) {
            getBaseActivity().onBackPressed();
        }
    }

    @Override
    public void onPreviewClick(BinderPage page, boolean longClick) {
    }

    @Override
    public void onClick(View v) {
        UiUtils.finishActivity(getBaseActivity());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FileViewPresenterImpl();
        BinderFileVO vo = getBinderFile();
        // Without arguments no model is built and the presenter is never initialized.
        if (vo == null) {
            return;
        }
        if (vo.isSignFile()) {
            fileModel = new SignDocument();
        } else {
            fileModel = new FileItem();
        }
        fileModel.setId(vo.getItemId());
        fileModel.setObjectId(vo.getObjectId());
        presenter.initialize(fileModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Navigation goes through the activity's back handling, while the close button finishes
        // the activity outright.
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        toolbar.setTitle(fileModel.getName());
        pagesContainer = (MultiPagesContainer) view.findViewById(R.id.pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        // Attaching comes after pagesContainer is assigned, because attachView calls setListItems
        // at once, and that uses the container.
        presenter.attachView(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void setListItems(List<BinderPage> pages) {
        pagesContainer.setListItems(pages);
    }

    @Override
    public void onPageClicked(BinderPage page) {
        // The page is wrapped together with the fixed code 169 for event bus subscribers.
        Payload payload = new Payload(page, 169);
        // The payload is posted on the event bus before the activity is finished.
        EventBus.getDefault().post(payload);

        //finish
        UiUtils.finishActivity(getBaseActivity());
    }


}
