/*
 * Runs a page annotation toolbar built from an inflated layout. onFinishInflate looks up the
 * panels and buttons, makes this view their click and check listener, maps each tool button id to
 * a ShapeTool, and attaches a tools presenter. A ToolItem list from that presenter, or given to
 * setActiveTools, is filtered by a bit mask, tagged with view ids, and decides which tool buttons
 * in the tools container are shown. Checking a tool button makes it the one checked tool, moves it
 * to the end of the container and calls expandTools. expandTools swaps the tool list for the
 * options, size and color controls and reports that tool's color and stroke size. Color, size and
 * visibility changes go out through a MeetToolbarView listener and a ToolbarVisibilityListener,
 * and a main-looper Handler hides the bars after a delay.
 */
package com.belrazo.binder.ui.pageview;

import app.pager.AnnotationToolsPresenter;
import app.pager.AnnotationToolsPresenterImpl;
import app.pager.AnnotationToolsView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;

import app.res.R;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.widget.ColorButton;

import app.media2.AnimationUtils;

import editor.Editor;
import app.core.ShapeTool;
import app.interactor.AppContext;
import app.tools.ToolItem;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * Subclasses change behavior through the protected hooks canShowHandle, shouldHideTools,
 * autoHideEnabled, onLayoutChanged and createSizePopup. Every view field may be null when the
 * layout lacks that id, so nearly every step checks for null first. The exceptions are lockButton,
 * confirmButton, toolPanel and, once undoButton is found, redoButton.
 */
public abstract class AnnotationToolbar extends RelativeLayout implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AnnotationToolsView {

    /**
     * This is the only message code the handler acts on. onFinishInflate queues it with a delay.
     * hideTools, onEraseClick, cancelAutoHide and hideToolsAfterTimeout remove it, so any of them
     * cancels a pending auto-hide.
     */
    private static final int MESSAGE_HIDE_TOOLBAR = 1;
    protected MeetToolbarView actionListener;
    protected CheckBox laserPointerCheck;
    private View toolPanel;
    private View dismissHintButton;
    protected View subToolPanel;
    private View sizePanel;
    private View optionsPanel;
    private LinearLayout extraToolsLayout;
    private View moreArea;
    private ImageButton optionButton1;
    private ImageButton optionButton2;
    private ImageButton optionButton3;
    private ImageButton optionButton4;
    private ImageButton optionButton5;
    private Button doneButton;
    private ImageButton backButton;

    protected View extraPanel;
    private View hintView;
    private TextView hintText;
    private Button confirmButton;
    private Button extraButton;
    protected ImageView lockButton;
    private Toolbar toolbar;
    private View bottomBar;
    private LinearLayout toolsContainer;
    private RadioGroup colorGroup;
    private ScrollView toolScroll;

    private MaterialButton pointsButton;
    private MaterialButton pointerButton;
    private MaterialButton highlightButton;
    private MaterialButton audioBubbleButton;
    private MaterialButton imageButton;
    private MaterialButton arrowLineButton;
    private MaterialButton selectButton;
    private MaterialButton eraserButton;
    private MaterialButton textButton;
    private MaterialButton lineButton;
    private MaterialButton rectButton;
    private MaterialButton ellipseButton;
    /**
     * Holds the single tool button that is checked now. onToolChecked keeps it in step with the
     * buttons' checked states, and getSelectedToolResId, isShapeTool and selectTool read it.
     */
    private MaterialButton checkedToolButton;
    private MaterialButton moreButton;
    /**
     * Bound to action_more_toggle. While tools are expanded it shows the selected tool's icon, and
     * a click on it goes to onPanelToggle, which switches between the options and the tool list.
     */
    private MaterialButton activeToolButton;

    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Bound to action_size. It previews the selected tool's color and stroke size, and a click on
     * it opens the size popup. It also observes toolSizeNotifier, so size changes reach it.
     */
    private ColorButton currentColorButton;
    private ColorButton colorButton0;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;

    /**
     * When false, callback gets no visibility events. enableAnnotationMode and
     * disableAnnotationMode set it.
     */
    private boolean annotationMode;
    private boolean annotating;
    /**
     * Set by expandTools and cleared by collapseTools. While it is true, updateToolbarVisibility
     * leaves the bars as they are, and showToolbar keeps the size panel shown.
     */
    private boolean toolsExpanded;
    private boolean barHidden;
    protected ToolbarVisibilityListener callback;
    /**
     * The three color fields are static, so every AnnotationToolbar in the process shares the pen,
     * arrow and highlight colors. Zero means no color has been picked, and expandTools then falls
     * back to the matching default.
     */
    private static int penColor;
    /**
     * For the pen, highlight and arrow sizes, zero means "not set yet". expandTools and
     * showSizePopup then use the matching default size instead.
     */
    private int penSize;
    private int defaultPenSize;
    private int defaultPenColor;
    private int defaultHighlightSize;
    private int defaultHighlightColor;
    private int defaultArrowSize;
    private int defaultArrowColor;
    private int arrowSize;
    private static int arrowColor;
    private int highlightSize;
    private static int highlightColor;
    /**
     * updateToolVisibility sets this to true when it auto-selects the image tool. A user or
     * programmatic check in onToolChecked clears it. isToolChanged exposes it.
     */
    private boolean toolChanged;
    private boolean viewOnly;

    /**
     * These are the fill colors for color buttons 0 to 6, by index. Index 6 is also the first fill
     * of currentColorButton.
     */
    private static final int[] presetColors = new int[] {
            0xff202020,
            0xff333366,
            0xffff0000,
            0xff0066de,
            0xffff9900,
            0xff00cc00,
            0xffffff00
    };

    /**
     * Built on the first showSizePopup and reused after that. An outside touch and detaching from
     * the window set it back to null, so the next showSizePopup builds it again for the tool
     * selected then.
     */
    private PopupWindow sizePopup;
    /**
     * The observers are the color buttons and currentColorButton. setPenSize, setHighlightSize and
     * setArrowSize push each new size to them as an Integer.
     */
    private ToolSizeNotifier toolSizeNotifier = new ToolSizeNotifier();
    /**
     * The tool list as it was after the last filterTools call, with view ids already set.
     * updateToolVisibility reads it and setToolFilter filters it again.
     */
    private List<ToolItem> toolList;
    /**
     * Cleared when the hint's dismiss button is clicked, which stops later showHint calls. Only
     * disableAnnotationMode turns it back on.
     */
    private boolean hintEnabled = true;
    private boolean moreVisible = false;
    /**
     * Set by setToolbarState. When it is true, expandTools and collapseTools leave the toolbar's
     * visibility alone.
     */
    private boolean moreHidden = false;
    /**
     * Maps a view id (a tool button, or the laser pointer check box) to its ShapeTool.
     * setShapeDrawTool searches it by value to find which view to select.
     */
    public SparseArray<ShapeTool> shapeTools = new SparseArray<>();
    /**
     * -1 means no filtering and 0 hides every tool. Any other value is a bit mask in which bit
     * (type + 1) keeps tools of that type.
     */
    private int toolFilter = -1;
    private AnnotationToolsPresenter toolProvider;

    /**
     * One listener object is shared by all twelve MaterialButton tool buttons, so every check
     * change goes through onToolChecked.
     */
    private final MaterialButton.OnCheckedChangeListener checkListener = (button, checked) -> {
        onToolChecked(button, checked);
    };

    /**
     * Built on the main looper, so the delayed hide runs on the UI thread whichever thread queued
     * it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_HIDE_TOOLBAR) {
                hideToolsAfterTimeout();
            }
        }
    };

    /**
     * The presenter is created here, before the layout is inflated. It is only attached at the end
     * of onFinishInflate, once the views it may update exist.
     */
    public AnnotationToolbar(Context context, AttributeSet attr) {
        super(context, attr);
        initPresenter();
    }

    /**
     * For an empty or null list, this hides every tool button and clicks the confirm button.
     * Through onClick that tells the listener onConfirmClick and collapses the tools. For a
     * non-empty list it only refreshes the buttons and the list panel when the tool list is
     * already showing.
     */
    private void updateToolList(List<ToolItem> tools) {
        if (toolsContainer == null) {
            return;
        }

        // Read before any view changes, so the refresh decision follows what the user could see
        // when the call came in.
        boolean panelShowing = toolScroll != null && toolScroll.getVisibility() == View.VISIBLE;
        if (tools == null || tools.isEmpty()) {
            int childCount = toolsContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                toolsContainer.getChildAt(i).setVisibility(View.GONE);
            }

            if (confirmButton != null) {
                confirmButton.performClick();
            }

        } else {
            if (panelShowing) {
                updateToolVisibility();
                showToolPanel();
            }
        }
    }

    /**
     * Shows or hides each child of the tools container from toolList. The last visible child, in
     * container order, becomes the current tool, then it is checked and selected. Example: with
     * children points, text and rect, where points and rect are visible, rect ends up checked.
     */
    public void updateToolVisibility() {
        if (toolList == null || toolList.isEmpty()) {
            return;
        }

        if (toolsContainer == null) {
            return;
        }

        View currentTool = null;
        int childCount = toolsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View toolView = toolsContainer.getChildAt(i);
            boolean visible = isToolVisible(toolView, toolList);
            toolView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                currentTool = toolView;
            }
        }

        // If the button is checkable and was not checked yet, setChecked runs checkListener, so
        // onToolChecked also selects it. selectToolView after that selects it again.
        if (currentTool instanceof Checkable) {
            ((Checkable) currentTool).setChecked(true);

            // toolChanged is set after setChecked on purpose. The check listener that setChecked
            // can fire resets toolChanged to false, so setting it before would be undone.
            if (currentTool.getId() == R.id.action_add_image) {
                toolChanged = true;
            }

            selectToolView(currentTool);
        }
    }

    /**
     * The first item whose view id matches decides the result, so a duplicate entry later in the
     * list has no effect. A view with no matching item counts as hidden.
     */
    private boolean isToolVisible(View toolView, List<ToolItem> tools) {
        for (ToolItem item : tools) {
            int id = toolView.getId();
            if (id == item.getViewId()) {
                return item.isVisible();
            }
        }

        return false;
    }

    private void initPresenter() {
        toolProvider = new AnnotationToolsPresenterImpl();
        toolProvider.initialize(getContext());
    }

    public void setTitle(String title) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Removes tools from the given list in place and returns that same list, or null when the
     * filter is 0. A null or empty input comes back as it was.
     */
    private List<ToolItem> filterTools(List<ToolItem> tools) {
        if (tools == null || tools.isEmpty()) {
            return tools;
        }

        if (toolFilter == -1) {
            return tools; // No filter
        }

        if (toolFilter == 0) {
            return null; // Filter all tools
        }

        // A tool of type t stays only when bit (t + 1) of toolFilter is set. Example: toolFilter 6
        // (binary 110) keeps type 0 (bit 1) and type 1 (bit 2), and removes type 2, because bit 3
        // is clear.
        Iterator<ToolItem> iter = tools.iterator();
        while (iter.hasNext()) {
            ToolItem tool = iter.next();
            int type = tool.getType();
            for (int i = 1; i < 12; i++) {
                // Bit (type + 1) of the filter enables the tool
                if ((toolFilter & 1 << (type + 1)) == 0) {
                    iter.remove();
                    break;
                }
            }
        }

        return tools;
    }

    /**
     * View ids are set before the list is stored, because updateToolVisibility matches tools to
     * container children by those ids.
     */
    private void applyTools(List<ToolItem> tools) {
        // Add view Id for tools
        setViewIdForTools(tools);
        toolList = tools;
        updateToolList(tools);
    }

    /**
     * Gives each ToolItem the id of the button for its type. Types 0 to 11 each have a button, and
     * any other type gets -1.
     */
    private void setViewIdForTools(List<ToolItem> tools) {
        if (tools != null) {
            for (ToolItem tool : tools) {
                switch (tool.getType()) {
                    case 0:
                        tool.setViewId(R.id.action_points);
                        continue;
                    case 1:
                        tool.setViewId(R.id.action_text);
                        continue;
                    case 2:
                        tool.setViewId(R.id.action_rect);
                        continue;
                    case 3:
                        tool.setViewId(R.id.action_arrow_line);
                        continue;
                    case 4:
                        tool.setViewId(R.id.action_eraser);
                        continue;
                    case 5:
                        tool.setViewId(R.id.action_highlight);
                        continue;
                    case 6:
                        tool.setViewId(R.id.action_audio);
                        continue;
                    case 7:
                        tool.setViewId(R.id.action_add_image);
                        continue;
                    case 8:
                        tool.setViewId(R.id.action_ellipse);
                        continue;
                    case 9:
                        tool.setViewId(R.id.action_line);
                        continue;
                    case 10:
                        tool.setViewId(R.id.action_select);
                        continue;
                    case 11:
                        tool.setViewId(R.id.action_pointer);
                        continue;
                    default:
                        tool.setViewId(-1);
                        continue;
                }
            }
        }
    }

    /**
     * Filters the active tools by the given flags.
     *
     * @param flags filter
     */
    public void setToolFilter(int flags) {
        // Filters the list already held in toolList again. filterTools removes tools in place, so
        // a looser mask cannot bring back tools removed earlier until setActiveTools gives a new
        // list.
        toolFilter = flags;
        List<ToolItem> tools = filterTools(toolList);
        applyTools(tools);
    }

    /**
     * True as soon as any child of the tools container is VISIBLE. It is false when the container
     * is missing or has no visible child.
     */
    private boolean hasVisibleTools() {
        boolean ret = false;
        ViewGroup container = toolsContainer;
        if (container == null) {
            return false;
        }

        int num = container.getChildCount();
        for (int i = 0; i < num; i++) {
            View view = toolsContainer.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Unless forced, this expands only while the tool list scroll view is showing. The return
     * value tells updateToolbarVisibility whether it should fall back to hiding or showing the
     * bars.
     */
    private boolean showToolsIfAllowed(boolean force) {
        if (!force) { // check if tool should be visible
            if (!isToolVisibleNow()) {
                return false;
            }
        }

        expandTools();
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * Only the laser pointer check box is handled. The toggle is posted to a Handler on the
     * current thread's looper, so the listener runs after this check-change dispatch has finished,
     * not during it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.check_laser_pointer && actionListener != null) {
            new Handler().post(() -> {
                onLaserToggled(buttonView, isChecked);
            });
        }
    }

    /**
     * Removing the pending hide message keeps the bars from auto-hiding while erase is in use.
     */
    private void onEraseClick(View view) {
        handler.removeMessages(MESSAGE_HIDE_TOOLBAR);
        if (actionListener != null) {
            actionListener.onEraseClick(view);
        }
    }

    private void onRedoClick(View view) {
        if (actionListener != null) {
            actionListener.onRedoClick(view);
        }
    }

    private void onUndoClick(View view) {
        if (actionListener != null) {
            actionListener.onUndoClick(view);
        }
    }

    private void onMoreClick(View view) {
        if (actionListener != null) {
            actionListener.onMoreClicked(view);
        }
    }

    private void onLaserToggled(CompoundButton view, boolean checked) {
        actionListener.onLaserToggled(view, checked);
    }

    /**
     * An outside touch dismisses the popup and drops it, so the next showSizePopup builds a new
     * one for whichever tool is selected then. Returning false lets the touch go on with its
     * normal dispatch.
     */
    private boolean onPopupTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (sizePopup != null) {
                sizePopup.dismiss();
                sizePopup = null;
            }
        }

        return false;
    }

    /**
     * Posted so the panel changes run after the popup has finished dismissing.
     * setPanelsVisible(false) brings back the sub tool panel and hides the color group, and only
     * then is the listener told the tools are restored.
     */
    private void onPopupDismiss() {
        handler.post(() -> {
            if (moreArea != null) {
                moreArea.setVisibility(View.VISIBLE);
            }

            setPanelsVisible(false);
            if (actionListener != null) {
                actionListener.onToolsRestored();
            }
        });
    }

    /**
     * Keeps exactly one tool button checked. The new button is stored before the old one is
     * unchecked, so the uncheck event for the old button finds that it is no longer current and
     * does nothing. Unchecking the current button checks it again and reselects it, so tapping the
     * checked tool never leaves no tool selected.
     */
    private void onToolChecked(MaterialButton view, boolean checked) {
        if (checked) {
            if (checkedToolButton != view) {
                MaterialButton lastCheckedButton = checkedToolButton;
                checkedToolButton = view;

                if (lastCheckedButton != null) {
                    lastCheckedButton.setChecked(false);
                }
            }

            toolChanged = false;
            selectToolView(view);

        } else {
            MaterialButton button = checkedToolButton;
            if (button == view) {
                button.setChecked(true);
                // Reselect tool
                toolChanged = false;
                selectToolView(view);
            }
        }
    }

    /**
     * Closes the color group, shows the sub tool panel again and moves the chosen button to the
     * end of the group. The color is stored only for the pen, highlight or arrow category. For
     * other tools it is still shown on currentColorButton and reported to the listener, but it is
     * not kept.
     */
    private void onColorSelected(View view) {
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        if (subToolPanel != null) {
            subToolPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (colorGroup != null) {
            moveViewToEnd(colorGroup, view);
        }

        // view is cast to ColorButton here, so every id routed to this method in onClick must
        // belong to a ColorButton.
        int color = ((ColorButton) view).getFilledColor();

        int toolId = getSelectedToolResId();
        if (isPenTool(toolId)) {
            setPenColor(color);

        } else if (isHighlightTool(toolId)) {
            setHighlightColor(color);

        } else if (isArrowTool(toolId)) {
            arrowColor = color;
        }

        if (currentColorButton != null) {
            currentColorButton.setVisibility(View.VISIBLE);
            currentColorButton.setFilledColor(color);

            if (view instanceof ColorButton) {
                currentColorButton.setStrokeSize(((ColorButton) view).getStrokeSize());
            }
            currentColorButton.invalidate();
        }

        if (actionListener != null) {
            actionListener.onColorChanged(color);
        }
    }

    /**
     * toolScroll must be present. If the tool list is showing, this returns to the expanded
     * options for the checked tool. Otherwise it hides the option controls and shows the tool
     * list.
     */
    private void onPanelToggle(View view) {
        boolean panelShowing = toolScroll.getVisibility() == View.VISIBLE;
        if (panelShowing) {
            expandTools();

        } else {
            if (subToolPanel != null) {
                subToolPanel.setVisibility(View.GONE);
                onLayoutChanged();
            }

            if (sizePanel != null) {
                sizePanel.setVisibility(View.GONE);
            }

            if (actionListener != null) {
                actionListener.onMoreToggle(view);
            }

            if (activeToolButton != null) {
                activeToolButton.setVisibility(View.GONE);
            }

            if (currentColorButton != null) {
                currentColorButton.setVisibility(View.GONE);
            }

            showToolPanel();
        }
    }

    /**
     * setPanelsVisible(true) switches to color-picking. The sub tool panel and tool list are
     * hidden and the color group is shown, so the callback gets false.
     */
    private void showSizePopup(View v) {
        MeetToolbarView listener = actionListener;
        if (listener != null) {
            listener.onSizeButtonClick(v);
        }

        setPanelsVisible(true);

        // Move selected color button to end
        if (v instanceof ColorButton) {
            // Looks for the first color button with the same fill as the clicked button. With no
            // match, i ends equal to count, the range check fails and nothing is moved.
            int color = ((ColorButton) v).getFilledColor();

            View lastView = null;
            int i;
            int count = colorGroup.getChildCount();
            for (i = 0; i < count; i++) {
                lastView = colorGroup.getChildAt(i);
                if (color == ((ColorButton) lastView).getFilledColor()) {
                    break;
                }
            }

            if (i >= 0 && i < colorGroup.getChildCount() && lastView != null) {
                moveViewToEnd(colorGroup, lastView);
            }
        }

        // The tool category is read once, when the popup is built, so the seek bar keeps changing
        // that category's size until the popup is dropped and built again.
        if (sizePopup == null) {
            View lay = View.inflate(getContext(), R.layout.popup_tool_size, null);
            TextView label = lay.findViewById(R.id.txt_size);
            final int toolResId = getSelectedToolResId();

            SeekBar seek = lay.findViewById(R.id.size_seek_bar);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (isPenTool(toolResId)) {
                        // Sizes are progress + 1, so progress 0 gives size 1 and a size can never
                        // be 0, which would otherwise mean "use the default".
                        setPenSize(progress + 1);

                    } else if (isHighlightTool(toolResId)) {
                        setHighlightSize(progress + 1);

                    } else if (isArrowTool(toolResId)) {
                        setArrowSize(progress + 1);
                    }

                    label.setText(String.valueOf(progress + 1));

                    if (actionListener != null) {
                        actionListener.onToolSizeChanged(toolResId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // value stays null for tools outside the pen, highlight and arrow categories, and the
            // seek bar is then left at its layout default. Example: penSize 0 and defaultPenSize 4
            // give progress 3 and the label "4".
            Integer value = null;
            if (isPenTool(toolResId)) {
                value = penSize == 0 ? defaultPenSize : penSize;

            } else if (isHighlightTool(toolResId)) {
                value = highlightSize == 0 ? defaultHighlightSize : highlightSize;

            } else if (isArrowTool(toolResId)) {
                value = arrowSize == 0 ? defaultArrowSize : arrowSize;
            }

            if (value != null) {
                seek.setProgress(value - 1);
                label.setText(String.valueOf(value));
            }

            sizePopup = createSizePopup(lay, (view, motionEvent) -> onPopupTouch(view, motionEvent));
            sizePopup.setOnDismissListener(() -> onPopupDismiss());
        }

        // Position popup beside the color group, vertically centered on the button
        handler.post(() -> {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            int[] containerLoc = new int[2];
            colorGroup.getLocationOnScreen(containerLoc);

            int popupHeight = getResources().getDimensionPixelSize(R.dimen.height560dp);
            int offset = getResources().getDimensionPixelSize(R.dimen.margin56dp);
            int x = containerLoc[0] + v.getWidth() + offset;
            int y = loc[1] + v.getHeight() / 2 - popupHeight / 2;
            sizePopup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
            if (moreArea != null) {
                moreArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * true means color-picking (sub panel hidden, color group shown) and false means the reverse.
     * In both cases the extra panel and tool list are hidden. The callback receives the opposite
     * of visible.
     */
    private void setPanelsVisible(boolean visible) {
        if (subToolPanel != null) {
            subToolPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
            onLayoutChanged();
        }

        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        // setScrollVisible(false) only fires when the list was actually showing, so the listener
        // does not get repeated notices.
        if (toolScroll != null && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.setScrollVisible(false);
            }
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(!visible);
        }
    }

    /**
     * Shows the extra panel again when the hook allows it, then hides the tool list and color
     * group. It reports visibility false to the callback in annotation mode.
     */
    private void hideToolsPanel() {
        if (extraPanel != null && canShowHandle()) {
            extraPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (toolScroll != null && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.setScrollVisible(false);
            }
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(false);
        }
    }

    /**
     * toolPanel must have been found in onFinishInflate, or this throws.
     */
    public boolean isActionPanelVisible() {
        return toolPanel.getVisibility() == View.VISIBLE;
    }

    public void setDefaultPenColor(int color) {
        defaultPenColor = color;
    }

    private void setPenColor(int color) {
        penColor = color;
    }

    /**
     * Each size setter also pushes the new size to every observing color button, so their previews
     * follow the seek bar.
     */
    private void setPenSize(int size) {
        penSize = size;
        toolSizeNotifier.notifySize(size);
    }

    private void setHighlightColor(int color) {
        highlightColor = color;
    }

    private void setHighlightSize(int size) {
        highlightSize = size;
        toolSizeNotifier.notifySize(size);
    }

    private void setArrowSize(int size) {
        arrowSize = size;
        toolSizeNotifier.notifySize(size);
    }

    public void setDefaultPenSize(int size) {
        defaultPenSize = size;
    }

    public void setDefaultArrowSize(int size) {
        defaultArrowSize = size;
    }

    public void setDefaultArrowColor(int defaultArrowColor) {
        this.defaultArrowColor = defaultArrowColor;
    }

    public void setDefaultHighlightColor(int defaultHighlightColor) {
        this.defaultHighlightColor = defaultHighlightColor;
    }

    public void setDefaultHighlightSize(int defaultHighlightSize) {
        this.defaultHighlightSize = defaultHighlightSize;
    }

    /**
     * The popup does not take focus but accepts touches, and it is outside-touchable, so
     * ACTION_OUTSIDE events reach the touch interceptor that dismisses it. Subclasses may override
     * this to build a different popup.
     */
    protected PopupWindow createSizePopup(View lay, View.OnTouchListener touchListener) {
        PopupWindow sizePopup = new PopupWindow(lay, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sizePopup.setBackgroundDrawable(new ColorDrawable(0xeeeeee));

        sizePopup.setFocusable(false);
        sizePopup.setTouchable(true);
        sizePopup.setOutsideTouchable(true);
        sizePopup.setTouchInterceptor(touchListener);

        return sizePopup;
    }

    /**
     * Only runs when the options_more layout exists. That layout starts hidden, and each button
     * found in it is routed to onClick.
     */
    private void initMoreButtons() {

        if (extraToolsLayout != null) {
            extraToolsLayout.setVisibility(View.GONE);

            optionButton1 = (ImageButton) super.findViewById(R.id.action_option1);
            if (optionButton1 != null) {
                optionButton1.setOnClickListener(this);
            }

            optionButton2 = (ImageButton) super.findViewById(R.id.action_option1);
            if (optionButton2 != null) {
                optionButton2.setOnClickListener(this);
            }

            optionButton3 = (ImageButton) super.findViewById(R.id.action_option1);
            if (optionButton3 != null) {
                optionButton3.setOnClickListener(this);
            }

            optionButton4 = (ImageButton) super.findViewById(R.id.action_option1);
            if (optionButton4 != null) {
                optionButton4.setOnClickListener(this);
            }

            optionButton5 = (ImageButton) super.findViewById(R.id.action_option1);
            if (optionButton5 != null) {
                optionButton5.setOnClickListener(this);
            }

            doneButton = (Button) super.findViewById(R.id.action_done);
            if (doneButton != null) {
                doneButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Sends each click to its handler by view id. All seven color ids go to onColorSelected.
     * Confirm notifies the listener first and then collapses the tools.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.action_lock) {
            clearSelection();

        } else if (id == R.id.action_confirm) {
            if (actionListener != null) {
                actionListener.onConfirmClick(view);
            }
            collapseTools();

        } else if (id == R.id.action_add_page) {
            if (actionListener != null) {
                actionListener.onAddPageClicked(view);
            }

        } else if (id == R.id.action_erase) {
            onEraseClick(view);

        } else if (id == R.id.action_more_toggle) {
            onPanelToggle(view);

        } else if (id == R.id.action_size) {
            showSizePopup(view);

        } else if (id == R.id.action_color0) {
            onColorSelected(view);

        } else if (id == R.id.action_color1) {
            onColorSelected(view);

        } else if (id == R.id.action_color2) {
            onColorSelected(view);

        } else if (id == R.id.action_color3) {
            onColorSelected(view);

        } else if (id == R.id.action_color4) {
            onColorSelected(view);

        } else if (id == R.id.action_color5) {
            onColorSelected(view);

        } else if (id == R.id.action_color6) {
            onColorSelected(view);

        } else if (id == R.id.option_undo) {
            onUndoClick(view);

        } else if (id == R.id.action_redo) {
            onRedoClick(view);

        } else if (id == R.id.action_more) {
            onMoreClick(view);

        } else if (id == R.id.dismissButton) {
            dismissHint();
        }
    }

    /**
     * The hint stays dismissed until disableAnnotationMode turns hints on again.
     */
    private void dismissHint() {
        hintEnabled = false;
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The dismiss listener is removed before dismissing, so onPopupDismiss does not post panel
     * work for a view that is leaving the window. The presenter is detached, cleaned up and
     * released, and annotation is switched off globally.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sizePopup != null) {
            sizePopup.setOnDismissListener(null);
            sizePopup.dismiss();
            sizePopup = null;
        }
        toolSizeNotifier.deleteObservers();
        // detach presenter
        if (toolProvider != null) {
            toolProvider.detachView();
            toolProvider.cleanup();
            toolProvider = null;
        }
        AppContext.getInstance().setAnnotationEnabled(false);
    }

    /**
     * Every panel starts hidden except the extra panel, which follows canShowHandle. lockButton
     * must exist in the layout, since it is used without a null check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolPanel = super.findViewById(R.id.tool_panel);
        subToolPanel = super.findViewById(R.id.sub_tool_panel);
        sizePanel = super.findViewById(R.id.size_panel);
        if (sizePanel != null) {
            sizePanel.setVisibility(GONE);
        }

        moreArea = super.findViewById(R.id.more_area);
        if (moreArea != null) {
            moreArea.setVisibility(View.GONE);
        }

        hintView = super.findViewById(R.id.hint_view);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        extraToolsLayout = (LinearLayout) super.findViewById(R.id.options_more);

        initMoreButtons();

        backButton = (ImageButton) super.findViewById(R.id.action_leave);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        bottomBar = super.findViewById(R.id.bottom_bar);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        extraPanel = super.findViewById(R.id.extra_panel);
        if (extraPanel != null && canShowHandle()) {
            extraPanel.setVisibility(View.VISIBLE);
        }

        lockButton = (ImageView) super.findViewById(R.id.action_lock);
        lockButton.setVisibility(View.VISIBLE);
        lockButton.setOnClickListener(this);

        laserPointerCheck = (CheckBox) super.findViewById(R.id.check_laser_pointer);
        if (laserPointerCheck != null) {
            // The laser pointer is registered in shapeTools under its check-box id. selectTool
            // looks that id up, finds no MaterialButton and checks nothing.
            shapeTools.put(R.id.check_laser_pointer, ShapeTool.LaserPointer);
            laserPointerCheck.setOnCheckedChangeListener(this);
        }

        confirmButton = (Button) super.findViewById(R.id.action_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }

        extraButton = (Button) super.findViewById(R.id.action_add_page);
        if (extraButton != null) {
            extraButton.setOnClickListener(this);
        }

        toolsContainer = (LinearLayout) super.findViewById(R.id.tools_container);

        toolScroll = (ScrollView) super.findViewById(R.id.tool_container_scroll);
        if (toolScroll != null) {
            toolScroll.setVisibility(View.GONE);
        }

        colorGroup = (RadioGroup) super.findViewById(R.id.color_group);
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        pointerButton = (MaterialButton) super.findViewById(R.id.action_pointer);
        // Each tool's ShapeTool mapping is added even when its button is missing from the layout,
        // so setShapeDrawTool can still find the key.
        shapeTools.put(R.id.action_pointer, ShapeTool.UserPointer);
        if (pointerButton != null) {
            pointerButton.addOnCheckedChangeListener(checkListener);
        }

        pointsButton = (MaterialButton) super.findViewById(R.id.action_points);
        shapeTools.put(R.id.action_points, ShapeTool.Points);
        if (pointsButton != null) {
            pointsButton.addOnCheckedChangeListener(checkListener);
        }

        highlightButton = (MaterialButton) super.findViewById(R.id.action_highlight);
        shapeTools.put(R.id.action_highlight, ShapeTool.Highlight);
        if (highlightButton != null) {
            highlightButton.addOnCheckedChangeListener(checkListener);
        }

        audioBubbleButton = (MaterialButton) super.findViewById(R.id.action_audio);
        shapeTools.put(R.id.action_audio, ShapeTool.AudioBubble);
        if (audioBubbleButton != null) {
            audioBubbleButton.addOnCheckedChangeListener(checkListener);
        }

        imageButton = (MaterialButton) super.findViewById(R.id.action_add_image);
        shapeTools.put(R.id.action_add_image, ShapeTool.Image);
        if (imageButton != null) {
            imageButton.addOnCheckedChangeListener(checkListener);
        }

        arrowLineButton = (MaterialButton) super.findViewById(R.id.action_arrow_line);
        shapeTools.put(R.id.action_arrow_line, ShapeTool.ArrowLine);
        if (arrowLineButton != null) {
            arrowLineButton.addOnCheckedChangeListener(checkListener);
        }

        selectButton = (MaterialButton) super.findViewById(R.id.action_select);
        shapeTools.put(R.id.action_select, ShapeTool.Select);
        if (selectButton != null) {
            selectButton.addOnCheckedChangeListener(checkListener);
        }

        eraserButton = (MaterialButton) super.findViewById(R.id.action_eraser);
        shapeTools.put(R.id.action_eraser, ShapeTool.Eraser);
        if (eraserButton != null) {
            eraserButton.addOnCheckedChangeListener(checkListener);
        }

        textButton = (MaterialButton) super.findViewById(R.id.action_text);
        shapeTools.put(R.id.action_text, ShapeTool.Text);
        if (textButton != null) {
            textButton.addOnCheckedChangeListener(checkListener);
        }

        lineButton = (MaterialButton) super.findViewById(R.id.action_line);
        shapeTools.put(R.id.action_line, ShapeTool.Line);
        if (lineButton != null) {
            lineButton.addOnCheckedChangeListener(checkListener);
        }

        ellipseButton = (MaterialButton) super.findViewById(R.id.action_ellipse);
        shapeTools.put(R.id.action_ellipse, ShapeTool.Ellipse);
        if (ellipseButton != null) {
            ellipseButton.addOnCheckedChangeListener(checkListener);
        }

        rectButton = (MaterialButton) super.findViewById(R.id.action_rect);
        shapeTools.put(R.id.action_rect, ShapeTool.Rect);
        if (rectButton != null) {
            rectButton.addOnCheckedChangeListener(checkListener);
        }

        moreButton = (MaterialButton) super.findViewById(R.id.action_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(moreVisible ? VISIBLE : GONE);
        }

        activeToolButton = (MaterialButton) super.findViewById(R.id.action_more_toggle);
        if (activeToolButton != null) {
            activeToolButton.setVisibility(View.GONE);
            activeToolButton.setOnClickListener(this);
        }

        currentColorButton = (ColorButton) super.findViewById(R.id.action_size);
        if (currentColorButton != null) {
            currentColorButton.setFilledColor(presetColors[6]);
            currentColorButton.setVisibility(View.GONE);
            currentColorButton.setOnClickListener(this);
            toolSizeNotifier.addObserver(currentColorButton);
        }

        optionsPanel = super.findViewById(R.id.more_options);
        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }

        undoButton = (ImageButton) super.findViewById(R.id.option_undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);
            // redoButton is looked up only when undoButton exists, and it is then used without a
            // null check. Both start disabled until setUndoEnabled and setRedoEnabled change them.
            redoButton = (ImageButton) super.findViewById(R.id.action_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }

        colorButton0 = (ColorButton) super.findViewById(R.id.action_color0);
        if (colorButton0 != null) {
            colorButton0.setOnClickListener(this);
            colorButton0.setFilledColor(presetColors[0]);

            toolSizeNotifier.addObserver(colorButton0);
        }

        colorButton1 = (ColorButton) super.findViewById(R.id.action_color1);
        if (colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(presetColors[1]);

            toolSizeNotifier.addObserver(colorButton1);
        }

        colorButton2 = (ColorButton) super.findViewById(R.id.action_color2);
        if (colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(presetColors[2]);

            toolSizeNotifier.addObserver(colorButton2);
        }

        colorButton3 = (ColorButton) super.findViewById(R.id.action_color3);
        if (colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(presetColors[3]);

            toolSizeNotifier.addObserver(colorButton3);
        }

        colorButton4 = (ColorButton) super.findViewById(R.id.action_color4);
        if (colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(presetColors[4]);

            toolSizeNotifier.addObserver(colorButton4);
        }

        colorButton5 = (ColorButton) super.findViewById(R.id.action_color5);
        if (colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(presetColors[5]);

            toolSizeNotifier.addObserver(colorButton5);
        }

        colorButton6 = (ColorButton) super.findViewById(R.id.action_color6);
        if (colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(presetColors[6]);

            toolSizeNotifier.addObserver(colorButton6);
        }

        hintText = (TextView) super.findViewById(R.id.hint_text);

        dismissHintButton = super.findViewById(R.id.dismissButton);
        if (dismissHintButton != null) {
            dismissHintButton.setOnClickListener(this);
        }

        // Schedules the first auto-hide 2000 ms after inflation unless a subclass turns auto-hide
        // off.
        toolbar = (Toolbar) super.findViewById(R.id.toolbar);
        if (autoHideEnabled() && !barHidden) {
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_TOOLBAR, 2000);
        }

        // Attached last, so every view and listener above is set up before the presenter can call
        // back into this view.
        if (toolProvider != null) {
            toolProvider.attachView(this);
        }
    }

    protected boolean canShowHandle() {
        return true;
    }

    protected boolean shouldHideTools() {
        return false;
    }

    protected void cancelAutoHide() {
        handler.removeMessages(MESSAGE_HIDE_TOOLBAR);
        showToolbar();
    }

    /**
     * Runs when the delayed message fires. It re-evaluates visibility with keepToolbar false, and
     * then removes any duplicate hide message still queued.
     */
    private void hideToolsAfterTimeout() {
        updateToolbarVisibility(false);
        handler.removeMessages(MESSAGE_HIDE_TOOLBAR);
    }

    /**
     * Does nothing when the view is already the last child. Otherwise it is removed and added
     * back, which puts it at the end of the container.
     */
    private void moveViewToEnd(LinearLayout container, View view) {
        int maxIndex = container.getChildCount() - 1;
        int index = container.indexOfChild(view);
        if (view != null && index != maxIndex) {
            container.removeView(view);
            container.addView(view);
        }
    }

    /**
     * Shows the tool list panel and hides the other panels.
     */
    private void showToolPanel() {
        // The sub panel, size panel and more area are hidden only when the list goes from hidden
        // to shown. A repeated call while the list is already showing leaves them alone.
        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (toolScroll != null && toolScroll.getVisibility() != View.VISIBLE) {
            toolScroll.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the newly shown list has been laid out and has a
            // height to scroll.
            toolScroll.post(() -> {
                scrollToBottom();
            });

            if (actionListener != null) {
                actionListener.setScrollVisible(true);
            }

            if (subToolPanel != null) {
                subToolPanel.setVisibility(View.GONE);
                onLayoutChanged();
            }

            if (sizePanel != null) {
                sizePanel.setVisibility(View.GONE);
            }

            if (moreArea != null) {
                moreArea.setVisibility(View.GONE);
            }
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls the tool panel to the bottom
     */
    private void scrollToBottom() {
        toolScroll.fullScroll(View.FOCUS_DOWN);
    }

    protected void onLayoutChanged() {
    }

    /**
     * These ids are the icon drawables returned by getSelectedToolResId, not view ids. Pen, line,
     * circle and rectangle all share the pen color and pen size.
     */
    private static boolean isPenTool(int toolId) {
        if (toolId == R.drawable.mxc_pen_panel_icon_selector || toolId
                == R.drawable.mxc_line_panel_icon_selector || toolId
                == R.drawable.mxc_circle_panel_icon_selector
                || toolId == R.drawable.mxc_rectangle_panel_icon_selector) {
            return true;
        }
        return false;
    }

    private static boolean isHighlightTool(int toolId) {
        if (toolId == R.drawable.mxc_highlight_panel_icon_selector) {
            return true;
        }
        return false;
    }

    private boolean isArrowTool(int toolId) {
        if (toolId == R.drawable.mxc_arrow_panel_icon_selector) {
            return true;
        }
        return false;
    }

    /**
     * Clears the expanded state and shows the toolbar again, unless annotation mode or moreHidden
     * holds it. It unchecks the laser pointer, hides the option controls and shows the sub tool
     * panel before hideToolsPanel.
     */
    public void collapseTools() {
        toolsExpanded = false;
        confirmButton.setVisibility(View.GONE);

        if (toolbar != null && !isAnnotationMode() && !moreHidden) {
            toolbar.setVisibility(View.VISIBLE);
        }

        if (laserPointerCheck != null) {
            laserPointerCheck.setChecked(false);
        }

        if (currentColorButton != null) {
            currentColorButton.setVisibility(View.GONE);
        }

        if (activeToolButton != null) {
            activeToolButton.setVisibility(GONE);
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }

        if (subToolPanel != null) {
            subToolPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }

        hideToolsPanel();

        if (actionListener != null) {
            actionListener.onActionsCollapsed();
        }
    }

    /**
     * Checked in order: the listener asking to keep the toolbar, then keepToolbar, then an
     * expanded state, which leaves everything as it is. After that it tries to expand from the
     * tool list. If that is not allowed, it hides the bars when the action panel was visible and
     * shows them otherwise.
     */
    protected void updateToolbarVisibility(boolean keepToolbar) {
        MeetToolbarView listener = actionListener;
        if (listener != null && listener.shouldKeepToolbar()) {
            showToolbar();
            return;
        }

        if (keepToolbar) {
            showToolbar();
            return;
        }

        if (toolsExpanded) {
            return;
        }

        boolean wasVisible = isActionPanelVisible();
        boolean success = showToolsIfAllowed(false);
        if (!success) {
            if (wasVisible) {
                hideTools();
            } else {
                showToolbar();
            }
        }
    }

    /**
     * Cancels any pending auto-hide first, then hides every bar panel. The bottom bar is hidden
     * only when barHidden is set.
     */
    protected void hideTools() {
        handler.removeMessages(MESSAGE_HIDE_TOOLBAR);
        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (bottomBar != null && barHidden) {
            bottomBar.setVisibility(View.GONE);
        }

        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
        }

        if (subToolPanel != null) {
            subToolPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (sizePanel != null) {
            sizePanel.setVisibility(View.GONE);
        }

        if (moreArea != null) {
            moreArea.setVisibility(View.GONE);
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(true);
        }

        if (actionListener != null) {
            actionListener.setToolbarVisible(false);
        }
    }

    public boolean isToolsExpanded() {
        return toolsExpanded;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows the bars. The handle is shown only if canShowHandle, the bar is not hidden and
     * the editor is not restricted. The size panel follows toolsExpanded.
     */
    protected void showToolbar() {
        // The extra panel handle is shown only when the hook allows it, the bar is not hidden and
        // the editor is not restricted. Otherwise it is hidden, so no earlier state is left over.
        if (extraPanel != null && canShowHandle() && !barHidden && !Editor.getInstance()
                .isRestricted()) {
            extraPanel.setVisibility(VISIBLE);
            onLayoutChanged();
        } else if (extraPanel != null) {
            extraPanel.setVisibility(GONE);
            onLayoutChanged();
        }

        if (toolPanel != null) {
            toolPanel.setVisibility(View.VISIBLE);
        }

        if (subToolPanel != null) {
            subToolPanel.setVisibility(shouldHideTools() ? View.GONE : View.VISIBLE);
            onLayoutChanged();
        }

        if (sizePanel != null) {
            sizePanel.setVisibility(toolsExpanded ? View.VISIBLE : View.GONE);
        }

        if (moreArea != null) {
            moreArea.setVisibility(View.VISIBLE);
        }

        if (bottomBar != null && barHidden) {
            bottomBar.setVisibility(VISIBLE);
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(false);
        }

        if (actionListener != null) {
            actionListener.setToolbarVisible(true);
        }
    }

    public void showExtraButton() {
        if (extraButton != null) {
            extraButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pulls the current tools from the presenter and sends them through the same filtering path as
     * setActiveTools.
     */
    public void refreshActiveTools() {
        List<ToolItem> toolItems = toolProvider.getAnnotationTools();
        setActiveTools(toolItems);
    }

    /**
     * Editor mode 2 skips the refresh completely. If the tool list is showing but no tool in it is
     * visible, clicking the more button hands control to the listener's onMoreClicked instead of
     * expanding.
     */
    public void refreshToolbar() {
        if (Editor.getInstance().getMode() == 2) {
            return;
        }

        updateToolbarVisibility(false);
        if (toolScroll != null && toolScroll.getVisibility() == View.VISIBLE) {
            if (!hasVisibleTools()) {
                if (moreButton != null) {
                    moreButton.performClick();
                }
                return;
            }

            showToolsIfAllowed(true);
        }
    }

    /**
     * Returns at once when getSelectedToolResId gives 0, meaning no checked tool or no visible
     * tools. The confirm button, toolbar and laser pointer change only on the switch from
     * collapsed to expanded.
     */
    public void expandTools() {
        final int toolResId = getSelectedToolResId();
        if (toolResId == 0) {
            return;
        }

        if (!toolsExpanded) {
            toolsExpanded = true;
            confirmButton.setVisibility(View.VISIBLE);
            if (toolbar != null && !moreHidden) {
                toolbar.setVisibility(View.GONE);
            }

            if (laserPointerCheck != null) {
                laserPointerCheck.setChecked(false);
            }
        }

        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
            onLayoutChanged();
        }

        if (toolScroll != null && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.setScrollVisible(false);
            }
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.VISIBLE);
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(true);
        }

        if (toolPanel != null) {
            toolPanel.setVisibility(View.VISIBLE);
        }

        if (subToolPanel != null) {
            subToolPanel.setVisibility(View.VISIBLE);
            onLayoutChanged();
        }

        if (sizePanel != null) {
            sizePanel.setVisibility(View.VISIBLE);
        }

        if (moreArea != null) {
            moreArea.setVisibility(View.VISIBLE);
        }

        if (activeToolButton != null) {
            activeToolButton.setVisibility(View.VISIBLE);
            activeToolButton.setIconResource(toolResId);
            activeToolButton.setChecked(true);
        }

        // Each category shows its stored color and size, or its defaults while these are still
        // zero. Tools outside the three categories keep whatever the preview showed before. The
        // listener then gets the preview's values, so defaults are reported when nothing has been
        // chosen yet.
        if (currentColorButton != null) {
            if (isPenTool(toolResId)) {
                if (penColor == 0) {
                    currentColorButton.setFilledColor(defaultPenColor);
                } else {
                    currentColorButton.setFilledColor(penColor);
                }
                if (penSize == 0) {
                    currentColorButton.setStrokeSize(defaultPenSize);
                } else {
                    currentColorButton.setStrokeSize(penSize);
                }
            } else if (isHighlightTool(toolResId)) {
                if (highlightColor == 0) {
                    currentColorButton.setFilledColor(defaultHighlightColor);
                } else {
                    currentColorButton.setFilledColor(highlightColor);
                }
                if (highlightSize == 0) {
                    currentColorButton.setStrokeSize(defaultHighlightSize);
                } else {
                    currentColorButton.setStrokeSize(highlightSize);
                }
            } else if (isArrowTool(toolResId)) {
                if (arrowColor == 0) {
                    currentColorButton.setFilledColor(defaultArrowColor);
                } else {
                    currentColorButton.setFilledColor(arrowColor);
                }
                if (arrowSize == 0) {
                    currentColorButton.setStrokeSize(defaultArrowSize);
                } else {
                    currentColorButton.setStrokeSize(arrowSize);
                }
            }

            // INVISIBLE rather than GONE keeps the preview's space in the layout for tools that
            // are not shape tools.
            currentColorButton.setVisibility(isShapeTool() ? View.VISIBLE : View.INVISIBLE);

            if (actionListener != null) {
                actionListener.onColorChanged(currentColorButton.getFilledColor());
                actionListener.onToolSizeChanged(toolResId, currentColorButton.getStrokeSize());
            }
        }

        if (callback != null && annotationMode) {
            callback.onVisibilityChanged(true);
        }
    }

    public boolean isToolVisibleNow() {
        if (toolScroll == null) {
            return false;
        }
        return toolScroll.getVisibility() == View.VISIBLE;
    }

    /**
     * Subclasses return false to stop onFinishInflate from scheduling the first auto-hide.
     */
    protected boolean autoHideEnabled() {
        return true;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * Clears barHidden and slides the bottom bar away.
     */
    protected void resetBarState() {
        barHidden = false;
        setBottomBarVisible(false);
    }

    /**
     * The height is read before the animation starts and used as the slide distance for hiding.
     * Showing slides the bar to offset 0.
     */
    public void setBottomBarVisible(boolean visible) {
        if (bottomBar != null) {
            int height = bottomBar.getHeight();
            if (visible) {
                AnimationUtils.hideWithSlide(bottomBar, 0, View.VISIBLE);
            } else {
                AnimationUtils.hideWithSlide(bottomBar, height, View.GONE);
            }
        }
    }

    public boolean isAnnotating() {
        return annotating;
    }

    public boolean isAnnotationMode() {
        return annotationMode;
    }

    public void startAnnotating() {
        annotating = true;
    }

    public void stopAnnotating() {
        annotating = false;
    }

    public void setUndoEnabled(final boolean isEnabled) {
        if (undoButton != null) {
            undoButton.setEnabled(isEnabled);
        }
    }

    public void setRedoEnabled(final boolean isEnabled) {
        if (redoButton != null) {
            redoButton.setEnabled(isEnabled);
        }
    }

    public void hideSizePanel() {
        if (sizePanel != null) {
            sizePanel.setVisibility(GONE);
        }
    }

    public void showSizePanel() {
        if (sizePanel != null) {
            sizePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing once the hint has been dismissed or when the layout has no hint view. Otherwise
     * it shows the hint and replaces its text.
     */
    public void showHint(CharSequence text) {
        if (!hintEnabled) { // already dismissed
            return;
        }

        if (hintView == null) {
            return;
        }

        if (hintView.getVisibility() == View.GONE) {
            hintView.setVisibility(View.VISIBLE);
        }

        if (hintText != null) {
            hintText.setText(text);
        }
    }

    /**
     * Selecting key 0 checks no button. It still resets the panels, refreshes tool visibility and
     * shows the tool list, unless the listener is locked.
     */
    protected void clearSelection() {
        selectToolId(0);
    }

    public void selectToolId(int toolId) {
        selectTool(toolId, true);
    }

    /**
     * This is the presenter-facing entry point. The list is filtered, given view ids, stored, and
     * then drives the button visibility.
     */
    @Override
    public void setActiveTools(List<ToolItem> tools) {
        List<ToolItem> items = filterTools(tools);
        applyTools(items);
    }

    public void setCallback(ToolbarVisibilityListener l) {
        callback = l;
    }

    public void setOnActionPanelEventListener(MeetToolbarView listener) {
        actionListener = listener;
    }

    public void onToolbarStateChanged(boolean expand) {
    }

    public void setAnnotationMoreButtonVisibility(boolean visible) {
    }

    /**
     * Maps the checked button to its icon drawable id. That id serves both as the icon for
     * activeToolButton and as the category key for color and size. 0 means no tool is selected or
     * no tool is visible.
     */
    private int getSelectedToolResId() {
        if (toolsContainer != null && hasVisibleTools()) {
            MaterialButton checkedView = checkedToolButton;
            if (checkedView != null) {
                int id = checkedView.getId();
                if (id == R.id.action_points) {
                    return R.drawable.mxc_pen_panel_icon_selector;

                } else if (id == R.id.action_highlight) {
                    return R.drawable.mxc_highlight_panel_icon_selector;

                } else if (id == R.id.action_arrow_line) {
                    return R.drawable.mxc_arrow_panel_icon_selector;

                } else if (id == R.id.action_text) {
                    return R.drawable.mxc_text_panel_icon_selector;

                } else if (id == R.id.action_eraser) {
                    return R.drawable.mxc_eraser_panel_icon_selector;

                } else if (id == R.id.action_select) {
                    return R.drawable.mxc_selection_panel_icon_selector;

                } else if (id == R.id.action_audio) {
                    return R.drawable.mxc_audio_toolbar_selector;

                } else if (id == R.id.action_line) {
                    return R.drawable.mxc_line_panel_icon_selector;

                } else if (id == R.id.action_rect) {
                    return R.drawable.mxc_rectangle_panel_icon_selector;

                } else if (id == R.id.action_ellipse) {
                    return R.drawable.mxc_circle_panel_icon_selector;

                } else if (id == R.id.action_add_image) {
                    return R.drawable.mxc_image_panel_icon_selector;

                } else if (id == R.id.action_pointer) {
                    return R.drawable.mxc_finger_panel_icon_selector;
                }
            }
        }

        return 0;
    }

    /**
     * Decides whether the color and size preview is shown. Pointer counts as a shape tool here,
     * while text, eraser, select, audio and image do not.
     */
    private boolean isShapeTool() {
        if (toolsContainer != null && checkedToolButton != null) {
            int id = checkedToolButton.getId();
            return id == R.id.action_points || id == R.id.action_highlight || id
                    == R.id.action_arrow_line || id == R.id.action_pointer || id == R.id.action_line
                    || id
                    == R.id.action_ellipse || id == R.id.action_rect;
        }
        return false;
    }

    /**
     * Finds the first view id mapped to this ShapeTool and selects it without notifying
     * onToolSelected. A ShapeTool with no mapping is ignored.
     */
    public void setShapeDrawTool(ShapeTool aShapeTool) {
        ShapeTool shapeTool = aShapeTool;
        int index = shapeTools.indexOfValue(shapeTool);
        if (index != -1) {
            int key = shapeTools.keyAt(index);
            selectTool(key, false);
        }
    }

    /**
     * A nonzero key unchecks the current button and checks the button with that id, which runs
     * onToolChecked. If the listener is locked, only toggleLock is called. Otherwise the panels
     * are reset and the tool list is shown, and onToolSelected is sent only when notify is true.
     */
    public void selectTool(int key, boolean notify) {
        if (key != 0) {
            MaterialButton checkButton = checkedToolButton;
            if (checkButton != null) {
                checkButton.setChecked(false);
            }
            View view = findViewById(key);
            if (view instanceof MaterialButton) {
                ((MaterialButton) view).setChecked(true);
            }
        }

        MeetToolbarView listener = actionListener;
        if (listener != null && listener.isLocked()) {
            listener.toggleLock();

        } else {
            if (subToolPanel != null) {
                subToolPanel.setVisibility(View.GONE);
                onLayoutChanged();
            }

            if (actionListener != null) {
                actionListener.onToolsReset();
            }

            // Tool visibility is only recomputed when clearing the selection while collapsed,
            // because updateToolVisibility checks and expands a tool of its own.
            if (!toolsExpanded && key == 0) {
                updateToolVisibility();
            }

            showToolPanel();

            if (notify && actionListener != null && toolsContainer != null) {
                MaterialButton checkButton = checkedToolButton;
                if (checkButton != null) {
                    actionListener.onToolSelected(checkButton.getId());
                }
            }
        }
    }

    /**
     * The toolbar is shown when hideOptions is true and hidden when it is false. chooseColor is
     * stored as moreHidden for expandTools and collapseTools.
     */
    protected void setToolbarState(boolean chooseColor, boolean hideOptions) {
        if (toolbar != null) {
            toolbar.setVisibility(hideOptions ? View.VISIBLE : View.GONE);
        }

        moreHidden = chooseColor;
    }

    void hideLockButton() {
        if (lockButton != null) {
            lockButton.setVisibility(View.GONE);
        }
    }

    /**
     * The lock icon follows the listener's locked state, and showLock only enables or disables the
     * button, which is always made visible. The laser pointer check box is shown only when allowed
     * and not annotating, and it is unchecked whenever it is not allowed.
     */
    public void updateLockButton(final boolean showLock, final boolean showLaserPointerCheck) {
        if (lockButton != null) {
            MeetToolbarView listener = actionListener;
            if (listener != null) {
                boolean locked = listener.isLocked();
                if (locked) {
                    lockButton.setImageResource(R.drawable.mxc_lock_panel_icon_srs);
                } else {
                    lockButton.setImageResource(R.drawable.mxc_unlock_panel_icon_srs);
                }
            }

            lockButton.setVisibility(View.VISIBLE);
            lockButton.setEnabled(showLock);
        }

        if (laserPointerCheck != null) {
            laserPointerCheck.setVisibility(showLaserPointerCheck && !isAnnotating()
                    ? View.VISIBLE
                    : View.GONE);
            if (!showLaserPointerCheck) {
                laserPointerCheck.setChecked(false);
            }
        }
    }

    public boolean isToolChanged() {
        return toolChanged;
    }

    /**
     * Moves the tool to the end of the container, tells the listener its id, and expands the
     * options for it. toolsContainer must exist here.
     */
    private void selectToolView(View tool) {
        moveViewToEnd(toolsContainer, tool);

        MeetToolbarView listener = actionListener;
        if (listener != null) {
            listener.onToolIdSelected(tool.getId());
        }
        expandTools();
    }

    /**
     * setChanged is needed before each notifyObservers call, because Observable does not notify
     * observers unless its changed flag is set.
     */
    private static class ToolSizeNotifier extends Observable {

        public void notifySize(int size) {
            super.setChanged();
            super.notifyObservers(size);
        }
    }

    /**
     * Turns annotation on in the shared AppContext and resets the annotating flag, so the laser
     * pointer check box may show again on the next updateLockButton.
     */
    public void enableAnnotationMode() {
        AppContext.getInstance().setAnnotationEnabled(true);
        this.annotationMode = true;
        this.annotating = false;
    }

    /**
     * Besides switching annotation off, this hides the hint and turns hints back on, so the next
     * annotation session can show a hint again.
     */
    public void disableAnnotationMode() {
        AppContext.getInstance().setAnnotationEnabled(false);
        this.annotationMode = false;
        this.annotating = false;
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        this.hintEnabled = true;
    }

}
