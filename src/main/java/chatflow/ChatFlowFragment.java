package chatflow;

import androidx.fragment.app.Fragment;

/**
 * The details of a chat flow (flow type 20), opened by the navigator in the stack or in the half
 * view under TAG.
 */
public class ChatFlowFragment extends Fragment {
    public static final String TAG = "ChatFlowFragment";
}
