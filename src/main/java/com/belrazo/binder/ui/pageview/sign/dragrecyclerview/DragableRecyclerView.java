/*
 * A single ItemTouchHelper callback, attached in the constructor, drives both gestures.
 * getMovementFlags allows up/down drags only while long-press drag is on and the drag listener
 * does not block it. It allows left swipes only while swiping is on and a menu creator is set. The
 * menu is built anew by createMenu for the swipe threshold, for every drawn frame and on swipe, so
 * the creator is called many times per gesture. Drag events go to OnItemDragListener, and the
 * dragging flag pairs each onDragStarted with exactly one onDragFinished.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.swipemenu.SwipeMenu;
import app.swipemenu.SwipeMenuItem;

/**
 * A RecyclerView whose rows can be reordered by a long-press drag and swiped to the left. While a
 * row is swiped, the menu that the menu creator builds for it is drawn in the space the row
 * uncovers; a row swiped past the menu's first item clicks that item.
 */
public class DragableRecyclerView extends RecyclerView {

    /**
     * isDragBlocked is asked each time ItemTouchHelper reads the movement flags, so it can veto a
     * drag per gesture. onItemMoved fires after each accepted move, and reordering the data is
     * left to it.
     */
    public interface OnItemDragListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder, int pos);

        boolean isDragBlocked();

        void onItemMoved(RecyclerView parent, RecyclerView.ViewHolder source, int fromPosition,
                         RecyclerView.ViewHolder target, int toPosition, int x, int y);

        void onDragFinished(RecyclerView parent, RecyclerView.ViewHolder viewHolder);
    }

    public interface SwipeMenuCreator {
        void onCreateMenu(SwipeMenu menu);
    }

    public interface OnSwipedMenuItemClickListener {
        /** position is the swiped row's adapter position, index the clicked item's in the menu. */
        void onItemClick(int position, RecyclerView.ViewHolder viewHolder, SwipeMenu menu, int index);
    }

    /**
     * One paint serves backgrounds and text. Its color, size and alignment are set again for each
     * item before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SwipeMenuCreator menuCreator;
    private OnItemDragListener dragListener;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    /**
     * Both switches start false, so until they are set, rows can neither be swiped nor dragged.
     */
    private boolean swipeEnabled;
    private boolean longPressDragEnabled;

    public DragableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(new TouchCallback()).attachToRecyclerView(this);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setSwipeEnable(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * Without a creator the menu is empty. The threshold then falls back to the default, and a
     * swipe only rebinds the row.
     */
    private SwipeMenu createMenu() {
        SwipeMenu menu = new SwipeMenu();
        if (menuCreator != null) {
            menuCreator.onCreateMenu(menu);
        }
        return menu;
    }

    private class TouchCallback extends ItemTouchHelper.Callback {
        private boolean dragging;

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            // Up and down only. Drag is refused whenever long-press is off or the listener reports
            // a block.
            int drag = longPressDragEnabled && (dragListener == null || !dragListener.isDragBlocked())
                    ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipe = swipeEnabled && menuCreator != null ? ItemTouchHelper.LEFT : 0;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDragEnabled;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, @NonNull ViewHolder target) {
            // Accepting every target lets ItemTouchHelper go on to onMoved. Nothing here moves
            // adapter items; only the listener can reorder the data.
            return true;
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, int fromPos,
                            @NonNull ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
            if (dragListener != null) {
                dragListener.onItemMoved(recyclerView, source, fromPos, target, toPos, x, y);
            }
        }

        @Override
        public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // dragging is set only for drags. A swipe leaves it false, so the clearView that
            // follows a swipe reports no drag end.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                dragging = true;
                if (dragListener != null) {
                    dragListener.onDragStarted(viewHolder, viewHolder.getBindingAdapterPosition());
                }
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The flag is cleared before the callback, so a second clearView for the same gesture
            // does not report the end twice.
            if (dragging && dragListener != null) {
                dragging = false;
                dragListener.onDragFinished(recyclerView, viewHolder);
            }
        }

        @Override
        public float getSwipeThreshold(@NonNull ViewHolder viewHolder) {
            // The threshold is the first item's width as a fraction of the row, capped at 1. For
            // example, a 200 px item on a 1000 px row gives 0.2, so releasing after 200 px counts
            // as a swipe. An unmeasured row or an empty menu falls back to ItemTouchHelper's
            // default.
            int width = viewHolder.itemView.getWidth();
            SwipeMenu menu = createMenu();
            if (width <= 0 || menu.getMenuItems().isEmpty()) {
                return super.getSwipeThreshold(viewHolder);
            }
            return Math.min(1f, (float) menu.getMenuItems().iterator().next().getWidth() / width);
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            // With a listener and a non-empty menu, a full swipe clicks item 0, and putting the
            // row back is left to the listener. Otherwise notifyItemChanged rebinds the row so it
            // returns from its swiped-off position.
            int position = viewHolder.getBindingAdapterPosition();
            SwipeMenu menu = createMenu();
            if (menuItemClickListener != null && !menu.getMenuItems().isEmpty()) {
                menuItemClickListener.onItemClick(position, viewHolder, menu, 0);
            } else if (getAdapter() != null) {
                getAdapter().notifyItemChanged(position);
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only leftward swipes draw a menu. It is drawn before super translates the row, on
            // the helper's decoration canvas beneath the rows.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                drawMenu(c, viewHolder.itemView, dX);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * Items are laid out from the row's right edge leftwards, each cut to the uncovered strip.
         * For example, with right 1000, dX −150 and 100 px items: left is 850, and the first item
         * fills 900–1000. The second item gets max(850, 800) = 850 and fills 850–900, then right
         * reaches left and the loop stops.
         */
        private void drawMenu(Canvas c, View row, float dX) {
            float right = row.getRight();
            float left = row.getRight() + dX;
            for (SwipeMenuItem item : createMenu().getMenuItems()) {
                float itemLeft = Math.max(left, right - item.getWidth());
                paint.setColor(item.getBackgroundColor());
                c.drawRect(itemLeft, row.getTop(), right, row.getBottom(), paint);
                if (item.getText() != null) {
                    paint.setColor(item.getTextColor());
                    // The item's text size is in sp and is converted to pixels with the display
                    // metrics.
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, item.getTextSize(),
                            getResources().getDisplayMetrics()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // ascent is negative, so subtracting half of descent+ascent lowers the
                    // baseline until the glyphs are centered on the row's vertical middle.
                    float baseline = (row.getTop() + row.getBottom()) / 2f - (paint.descent() + paint.ascent()) / 2f;
                    c.drawText(item.getText(), (itemLeft + right) / 2f, baseline, paint);
                }
                right = itemLeft;
                if (right <= left) {
                    break;
                }
            }
        }
    }
}
