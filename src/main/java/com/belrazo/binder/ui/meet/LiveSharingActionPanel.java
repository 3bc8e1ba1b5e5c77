/*
 * Annotation toolbar for live sharing that never auto-hides and adds two action icons. The base
 * toolbar's events go to panelListener, registered in onFinishInflate. panelListener forwards most
 * of them to the ActionPanelListener set through setOnActionEventListener and drops the rest. Taps
 * on the two icons go instead to the inherited actionListener. updateLockButton keeps the lock
 * button and the laser-pointer check in line with the annotation state.
 */
package com.belrazo.binder.ui.meet;

import theme.ColorUtils;

import app.pager.MeetToolbarView;
import app.res.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.pageview.AnnotationToolbar;
import com.belrazo.meetsdk.AnnotationSession;

public class LiveSharingActionPanel extends AnnotationToolbar {
    private ImageView firstActionIcon;
    private ImageView secondActionIcon;
    /**
     * Target of panelListener's forwarding. It is null until setOnActionEventListener is called,
     * and every forwarding method checks for null first.
     */
    private ActionPanelListener actionListener2;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing while the inherited actionListener is unset.
     */
    private void onFirstIconClicked(View v) {
        if (actionListener != null) {
            actionListener.onFirstActionClick(v);
        }
    }

    private void onSecondIconClicked(View v) {
        actionListener.onSecondActionClick(v);
    }

    @Override
    protected boolean autoHideEnabled() {
        // Returning false turns off the base toolbar's auto-hide for this panel.
        return false;
    }

    @Override
    protected void showToolbar() {
        super.showToolbar();
    }

    boolean isSecondIconChecked() {
        // True only while the laser-pointer check is both visible and checked. A check hidden
        // during annotation reads as unchecked even though its checked state is kept.
        return laserPointerCheck.getVisibility() == VISIBLE && laserPointerCheck.isChecked();
    }

    @Override
    public void updateLockButton(boolean lockVisible, boolean laserPointerVisible) {
        // Any expanded tools are collapsed each time the lock button is updated, before its
        // visibility is set.
        if (lockButton != null) {
            if (actionListener != null) {
                lockButton.setImageResource(R.drawable.ic_lock);
            }
            if (isToolsExpanded()) {
                collapseTools();
            }
            lockButton.setVisibility(lockVisible ? VISIBLE : GONE);
        }

        if (laserPointerCheck != null) {
            // The check is shown only when allowed and no annotation is in progress. If
            // laserPointerVisible is true while annotating, the check is hidden but its checked
            // state is kept. If laserPointerVisible is false, it is hidden and also unchecked, so
            // it comes back unchecked.
            laserPointerCheck.setVisibility((laserPointerVisible && !isAnnotating())
                    ? VISIBLE : GONE);

            if (!laserPointerVisible) {
                laserPointerCheck.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // Registered before super.onFinishInflate runs. panelListener is a field initializer, so
        // it is already set when this runs.
        this.setOnActionPanelEventListener(panelListener);
        super.onFinishInflate();
        // Both icons must exist in the inflated layout; otherwise findViewById returns null and
        // setting the click listener throws.
        firstActionIcon = super.findViewById(R.id.first_action_icon);
        firstActionIcon.setOnClickListener((v) -> onFirstIconClicked(v));

        secondActionIcon = super.findViewById(R.id.second_action_icon);
        secondActionIcon.setOnClickListener((v) -> onSecondIconClicked(v));
    }

    /**
     * Set the listener to observe action events of this panel.
     *
     * @param listener ActionPanelListener
     */
    public void setOnActionEventListener(ActionPanelListener listener) {
        actionListener2 = listener;
    }

    /**
     * A checked icon uses the theme's icon_checked_color attribute, an unchecked one the fixed
     * icon_unchecked_color resource. Before inflation the null check makes this a no-op.
     */
    public void setSecondIconState(boolean visible, boolean checked) {
        if (secondActionIcon != null) {
            secondActionIcon.setVisibility(visible ? VISIBLE : GONE);
            secondActionIcon.setColorFilter(checked ? ColorUtils.getThemeColor(secondActionIcon, R.attr.icon_checked_color) : getResources()
                .getColor(R.color.icon_unchecked_color));
        }
    }

    public void setFirstIconVisible(boolean isVisible) {
        if (firstActionIcon != null) {
            firstActionIcon.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Adapter between the base toolbar and actionListener2. Events with a matching
     * ActionPanelListener method are forwarded when a listener is set. The others, such as undo,
     * redo, tool selection and color picks, have empty bodies and are dropped.
     */
    private MeetToolbarView panelListener = new MeetToolbarView() {
        @Override
        public void onProgressChanged(int progress) {
            if (actionListener2 != null) {
                actionListener2.onProgressChanged(progress);
            }
        }

        @Override
        public void onToolSelected(AnnotationSession.Tool p0) {
        }

        @Override
        public void onToolbarShown() {
        }

        @Override
        public void onToolbarHidden() {
        }

        @Override
        public void onUndo() {
        }

        @Override
        public void onStop() {
            if (actionListener2 != null) {
                actionListener2.onStop();
            }
        }

        @Override
        public boolean isReadOnly() {
            // The panel never reports itself as read-only.
            return false;
        }

        // The toolbar's second-action event goes to actionListener2, while taps on
        // secondActionIcon go to the inherited actionListener.
        @Override
        public void onSecondActionClick(View p0) {
            if (actionListener2 != null) {
                actionListener2.onSecondActionClick(p0);
            }
        }

        @Override
        public void onSignatureClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onSignatureClick(v);
            }
        }

        @Override
        public void onRedo() {
        }

        @Override
        public void onHighlighterClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onHighlighterClick(v);
            }
        }

        @Override
        public void onSizeChanged(int width, int height) {
            if (actionListener2 != null) {
                actionListener2.onSizeChanged(width, height);
            }
        }

        @Override
        public void onMuteChanged(boolean isMuted) {
            if (actionListener2 != null) {
                actionListener2.onMuteChanged(isMuted);
            }
        }

        // This and isToolChecked both answer from ActionPanelListener.isChecked, so pointer and
        // tool queries always agree. With no listener, both return false.
        @Override
        public boolean isPointerChecked() {
            if (actionListener2 != null) {
                return actionListener2.isChecked();
            }
            return false;
        }

        @Override
        public void onLineWidthClick(View p0) {
        }

        @Override
        public void onColorClick(View p0) {
        }

        @Override
        public void onPanelClosed() {
            if (actionListener2 != null) {
                actionListener2.onPanelClosed();
            }
        }

        @Override
        public void onToolsExpanded() {
        }

        @Override
        public void onArrowClick(View p0) {
        }

        @Override
        public void onToolsCollapsed() {
        }

        @Override
        public void onEraserClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onEraserClick(v);
            }
        }

        @Override
        public void onSave() {
        }

        @Override
        public void onToolDeselected(AnnotationSession.Tool p0) {
        }

        @Override
        public void onShapeClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onShapeClick(v);
            }
        }

        @Override
        public void onClear() {
        }

        @Override
        public void onLineClick(View p0) {
        }

        @Override
        public void onPenClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onPenClick(v);
            }
        }

        @Override
        public boolean isToolChecked() {
            if (actionListener2 != null) {
                return actionListener2.isChecked();
            }
            return false;
        }

        @Override
        public void onLockChanged(boolean p0) {
        }

        @Override
        public void onClearAll() {
            if (actionListener2 != null) {
                actionListener2.onClearAll();
            }
        }

        @Override
        public void onAnnotationStarted() {
        }

        @Override
        public void onIndexChanged(int nextIndex) {
            if (actionListener2 != null) {
                actionListener2.onIndexChanged(nextIndex);
            }
        }

        @Override
        public boolean isLocked() {
            // Always reports unlocked, whatever the lock button shows.
            return false;
        }

        @Override
        public void onRectangleClick(View p0) {
        }

        @Override
        public void onLevelChanged(int level) {
            if (actionListener2 != null) {
                actionListener2.onLevelChanged(level);
            }
        }

        @Override
        public void onFirstActionClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onFirstActionClick(v);
            }
        }

        @Override
        public void onToolChanged(AnnotationSession.Tool p0) {
        }

        @Override
        public void onOvalClick(View p0) {
        }

        @Override
        public void onReset() {
            if (actionListener2 != null) {
                actionListener2.onReset();
            }
        }

        @Override
        public void onAnnotationEnded() {
        }

        @Override
        public void onTextClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onTextClick(v);
            }
        }

        @Override
        public void onToolToggled(View p0, boolean p1) {
            if (actionListener2 != null) {
                actionListener2.onToolToggled(p0, p1);
            }
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onColorPicked(View p0, int p1) {
        }
    };

    /**
     * Callbacks for the actions of this panel.
     */
    public interface ActionPanelListener {
        void onProgressChanged(int progress);
        void onStop();
        void onSizeChanged(int width, int height);
        void onMuteChanged(boolean isMuted);
        /**
         * Answers both the pointer-checked and tool-checked queries from the base toolbar.
         */
        boolean isChecked();
        void onToolToggled(View v, boolean b);
        void onPanelClosed();
        void onLevelChanged(int level);
        void onIndexChanged(int index);
        void onPenClick(View v);
        void onHighlighterClick(View v);
        void onTextClick(View v);
        void onSecondActionClick(View v);
        void onEraserClick(View v);
        void onFirstActionClick(View v);
        void onClearAll();
        void onShapeClick(View v);
        void onSignatureClick(View v);
        void onReset();
    }
}
