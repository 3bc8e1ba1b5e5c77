package attachment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media2.MentionUtils;
import app.media2.StyleOption;
import emoji.Emoji;

/**
 * The chat's emoji panel: a grid of emoji; a tap hands the emoji to the Listener that hosts the
 * panel (the parent fragment, else the activity).
 */
public class AttachmentMenu extends Fragment {

    /** Hears the emoji the user picks. */
    public interface Listener {
        void onEmojiSelected(Emoji emoji);
    }

    private static final int COLUMNS = 8;

    private static final int[] EMOJI_CODE_POINTS = {
            0x1F600, 0x1F603, 0x1F604, 0x1F601, 0x1F606, 0x1F605, 0x1F602, 0x1F642,
            0x1F609, 0x1F60A, 0x1F607, 0x1F60D, 0x1F618, 0x1F60B, 0x1F61C, 0x1F914,
            0x1F610, 0x1F611, 0x1F644, 0x1F60F, 0x1F625, 0x1F62E, 0x1F634, 0x1F60C,
            0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F,
            0x1F44B, 0x1F4AA, 0x2764, 0x1F389, 0x1F525, 0x2B50, 0x2705, 0x274C
    };

    public static AttachmentMenu newInstance() {
        return new AttachmentMenu();
    }

    /** Puts the emoji in place of the input's selection, or at its cursor. */
    public static void insertEmoji(EditText input, Emoji emoji) {
        if (input == null || emoji == null) {
            return;
        }
        Editable text = input.getText();
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        text.replace(start, end, emoji.getText());
        input.setSelection(start + emoji.getText().length());
    }

    /** Highlights the mentions in the text again, keeping the cursor where it was. */
    public static void refreshMentions(TextView textView) {
        int selection = textView instanceof EditText ? ((EditText) textView).getSelectionStart() : -1;
        textView.setText(MentionUtils.highlightMentions(new SpannableStringBuilder(textView.getText()), StyleOption.BOLD));
        if (selection >= 0 && selection <= textView.getText().length()) {
            ((EditText) textView).setSelection(selection);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        GridLayout grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(COLUMNS);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (int codePoint : EMOJI_CODE_POINTS) {
            final Emoji emoji = new Emoji(new String(Character.toChars(codePoint)));
            TextView cell = new TextView(inflater.getContext());
            cell.setText(emoji.getText());
            cell.setTextSize(24);
            cell.setGravity(Gravity.CENTER);
            cell.setOnClickListener(v -> onEmojiClick(emoji));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            grid.addView(cell, lp);
        }
        scroll.addView(grid);
        return scroll;
    }

    private void onEmojiClick(Emoji emoji) {
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            ((Listener) parent).onEmojiSelected(emoji);
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onEmojiSelected(emoji);
        }
    }
}
