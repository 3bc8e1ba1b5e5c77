/*
 * Shows the request channels as a single-choice list, collects a name and the picked files, and
 * hands all three to the presenter's onFileSelected on submit. The presenter is created and
 * initialized in onCreate, attached in onViewCreated, detached in onDestroyView and cleaned up in
 * onDestroy. It therefore lives through a recreated view but not past the fragment. Through
 * ItemListListener it reports back the channels, progress, errors, and cancel or done, and both of
 * those finish the hosting activity.
 */
package app.chat.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import app.file.FileInfo;
import app.model2.BinderEntity;
import app.page.PresenterFragment;
import app.res.R;

/**
 * The screen that opens a new service request: the user picks one of the request channels, names
 * the request and may attach files (the system's document picker). SRCreatePresenter loads the
 * channels, creates the request and uploads the files into it; the screen closes once it is made.
 */
public class AddRequestFragment extends PresenterFragment<SRCreatePresenter> implements ItemListContract.ItemListListener {

    public static final String TAG = "AddRequestFragment";

    private SRCreatePresenter presenter;
    /**
     * Kept index for index with channelNames, so a checked list position picks the channel at the
     * same index here.
     */
    private final List<BinderEntity> channels = new ArrayList<>();
    private final List<String> channelNames = new ArrayList<>();
    private ArrayAdapter<String> channelAdapter;
    private ListView channelList;
    private EditText nameInput;
    private TextView filesText;
    private final List<FileInfo> files = new ArrayList<>();
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; the picker returns one document Uri, or null when the user
     * backs out.
     */
    private final ActivityResultLauncher<String[]> filePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onFilePicked);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SRCreatePresenter();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also kept in the inherited rootView field.
        return rootView = inflater.inflate(R.layout.fragment_add_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = view.findViewById(R.id.request_name);
        channelList = view.findViewById(R.id.channel_list);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter wraps channelNames itself, so changes to that list appear after
        // notifyDataSetChanged.
        channelAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, channelNames);
        channelList.setAdapter(channelAdapter);
        Button submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(v -> submit());
        filesText = view.findViewById(R.id.request_files);
        view.findViewById(R.id.attach_button).setOnClickListener(v -> filePicker.launch(new String[] {"*/*"}));
        // Attached only after the adapter exists, since onItemsLoaded notifies channelAdapter.
        presenter.attachView(this);
    }

    /** A request needs a channel and a name; without either nothing is sent. */
    private void submit() {
        int position = channelList.getCheckedItemPosition();
        String name = nameInput.getText().toString().trim();
        // The size check drops a checked position left over from a longer list: with 3 channels
        // and position 2 checked, a reload to 2 channels gives 2 >= 2, and submit does nothing.
        if (position == ListView.INVALID_POSITION || position >= channels.size() || TextUtils.isEmpty(name)) {
            return;
        }
        // The files go over as a copy, so documents picked after submitting do not change the list
        // the presenter received.
        presenter.onFileSelected(channels.get(position), name, null, new ArrayList<>(files));
    }

    /** A picked file joins the request's files, whose names the screen lists. */
    private void onFilePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        // Nothing checks for repeats, so the same document picked twice is listed and sent twice.
        files.add(FileInfo.from(requireContext(), uri));
        List<String> names = new ArrayList<>();
        for (FileInfo file : files) {
            names.add(file.getName());
        }
        // The whole text is rebuilt from every file on each pick, one name per line.
        filesText.setText(TextUtils.join("\n", names));
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onItemsLoaded(List<BinderEntity> itemList) {
        // Both lists are cleared together to keep their indexes aligned; a null list leaves no
        // channel to pick.
        channels.clear();
        channelNames.clear();
        if (itemList != null) {
            channels.addAll(itemList);
            for (BinderEntity channel : itemList) {
                channelNames.add(channel.getName());
            }
        }
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoading() {
        showProgress();
    }

    @Override
    public void onError(int code, String message) {
        // Progress is hidden before the message, so a failed step does not leave the spinner on
        // screen.
        hideProgress();
        showErrorMessage(message);
    }

    @Override
    public void onCancel() {
        close();
    }

    @Override
    public void onDone() {
        close();
    }

    private void close() {
        // Without an activity, as when the fragment is already detached, closing does nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
