/*
 * Builds a horizontal row of buttons whose clicks go straight to the listener, and are skipped
 * while none is set. The font button and the two colour buttons each keep an index into a fixed
 * array, step it round on every tap and report the new entry. setTextTagData moves those indices
 * and the bold and italic toggles to a given style. initView must run first, because
 * setTextTagData does nothing while the toggles are not built.
 */
package style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.res.R;
import editor.TextTagData;

/**
 * The style panel of a text annotation: font size up and down, bold, italic, the font, the font
 * and outline colours, and close. Each choice goes to the listener at once; the panel shows the
 * style of the TextTagData it is given.
 */
public class TextStyleView extends LinearLayout {

    public interface Listener {
        void onFontColorChanged(int color);

        void onStrokeColorChanged(int color);

        void onClose();

        void onFontSizeIncrease();

        void onFontNameChanged(String fontName);

        void onFontSizeDecrease();

        void onBoldChanged(boolean bold);

        void onItalicChanged(boolean italic);
    }

    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.WHITE};
    private static final String[] FONTS = {"sans-serif", "serif", "monospace"};

    private Listener listener;
    private ToggleButton boldButton;
    private ToggleButton italicButton;
    private Button fontButton;
    /**
     * Positions in FONTS and COLORS of the current choice; each starts at 0, so the next tap
     * reports the entry after it.
     */
    private int fontIndex;
    private int fontColorIndex;
    private int strokeColorIndex;

    public TextStyleView(Context context) {
        super(context);
    }

    /** Builds the panel's controls. */
    public void initView() {
        removeAllViews();
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.LTGRAY);
        addButton(R.string.text_style_size_down, () -> { if (listener != null) listener.onFontSizeDecrease(); });
        addButton(R.string.text_style_size_up, () -> { if (listener != null) listener.onFontSizeIncrease(); });
        boldButton = addToggle(R.string.text_style_bold, checked -> { if (listener != null) listener.onBoldChanged(checked); });
        italicButton = addToggle(R.string.text_style_italic, checked -> { if (listener != null) listener.onItalicChanged(checked); });
        fontButton = addButton(R.string.text_style_font, () -> {
            // Wraps at the array length: from 2 (monospace) the next tap gives (2 + 1) % 3 = 0,
            // which is sans-serif.
            fontIndex = (fontIndex + 1) % FONTS.length;
            fontButton.setTypeface(Typeface.create(FONTS[fontIndex], Typeface.NORMAL));
            if (listener != null) listener.onFontNameChanged(FONTS[fontIndex]);
        });
        addButton(R.string.text_style_color, () -> {
            // With five colours, index 4 (white) steps to (4 + 1) % 5 = 0, which is black.
            fontColorIndex = (fontColorIndex + 1) % COLORS.length;
            if (listener != null) listener.onFontColorChanged(COLORS[fontColorIndex]);
        });
        addButton(R.string.text_style_outline, () -> {
            strokeColorIndex = (strokeColorIndex + 1) % COLORS.length;
            if (listener != null) listener.onStrokeColorChanged(COLORS[strokeColorIndex]);
        });
        addButton(R.string.text_style_close, () -> { if (listener != null) listener.onClose(); });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the style of the text: its weight and font, and the colours it starts from. */
    public void setTextTagData(TextTagData data) {
        // A null boldButton means initView has not run yet, so there is nothing to set.
        if (data == null || boldButton == null) {
            return;
        }
        // setChecked fires the toggle's checked-change listener when the state changes, so the
        // listener also hears onBoldChanged or onItalicChanged here.
        boldButton.setChecked(data.bold);
        italicButton.setChecked(data.italic);
        // A font name that is not in FONTS leaves fontIndex as it was.
        for (int i = 0; i < FONTS.length; i++) {
            if (FONTS[i].equals(data.fontName)) {
                fontIndex = i;
            }
        }
        // One pass sets both colour indices; a colour that is not in COLORS keeps its old index.
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == data.fontColor) {
                fontColorIndex = i;
            }
            if (COLORS[i] == data.strokeColor) {
                strokeColorIndex = i;
            }
        }
    }

    private Button addButton(int labelRes, Runnable action) {
        Button button = new Button(getContext());
        button.setText(labelRes);
        button.setOnClickListener(v -> action.run());
        // Views are appended in call order, so the order of calls in initView is the panel's
        // left-to-right order.
        addView(button);
        return button;
    }

    private interface CheckAction {
        void run(boolean checked);
    }

    private ToggleButton addToggle(int labelRes, CheckAction action) {
        ToggleButton button = new ToggleButton(getContext());
        CharSequence label = getContext().getText(labelRes);
        button.setText(label);
        // The same label is used for on and off, so the text stays fixed and only the checked
        // state shows the choice.
        button.setTextOn(label);
        button.setTextOff(label);
        button.setOnCheckedChangeListener((b, checked) -> action.run(checked));
        addView(button);
        return button;
    }
}
