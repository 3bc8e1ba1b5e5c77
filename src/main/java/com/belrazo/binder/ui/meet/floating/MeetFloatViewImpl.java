/*
 * A draggable floating meeting window that adds itself to the WindowManager as an overlay when
 * made visible and removes itself when hidden. onFinishInflate binds the child views, builds
 * square window params sized from the screen's shorter side, and attaches the presenter. Drags on
 * the touch area move the window, and on release it snaps to one of eight zones. The zone is kept
 * in a static field, so later instances open in the same place. The content area shows a shared
 * page, a peer avatar or a title, and each show method first clears the other content. Most
 * annotation callbacks are empty.
 */
package com.belrazo.binder.ui.meet.floating;

import actions.BroadcastActions;

import app.res.R;

import app.config.BooleanResourceCache;
import app.core.ValueCache;
import app.meet3.MeetListeners;
import app.media2.BinderUtil;
import app.media2.ImageLoader;
import util.ParticipantNames;
import com.belrazo.binder.ui.common.ScreenSize;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.FileItem;
import app.model2.SessionParticipant;
import app.model2.SignatureElement;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactory;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.Indicator;
import app.meet3.MeetSession.RecordingState;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.util.Log;

import annotate.AnnotationView;
import annotate.ShareTarget;
import annotate.StringCallback;
import app.resource2.SvgElement;

import annotate.ErrorListener;

import java.util.Date;
import java.util.List;

import drawing.AnnotationTool;
import app.core.ShapeTool;
import app.model2.Stamp;

import broadcast.BroadcastSender;

import floatview.FloatManager;
import floatview.FloatPresenter;
import floatview.FloatPresenterImpl;
import floatview.MeetFloatView;

/**
 * 会议的浮动窗。
 */
public class MeetFloatViewImpl extends FrameLayout implements MeetFloatView, View.OnClickListener,
		AnnotationView {
	private static final String TAG = MeetFloatViewImpl.class.getSimpleName();
	/**
	 * Presenter created in the constructor, attached in onFinishInflate or registerListener, and
	 * paused then destroyed when the view leaves its window.
	 */
	private FloatPresenter controller;
	/**
	 * Current content view in the container, or null; removeSharingPage removes exactly this view.
	 */
	private ViewGroup pageView;
	private WindowManager windowManager;
	/**
	 * Window params: while dragging, gravity is TOP|LEFT and x/y are absolute screen pixels; after
	 * a snap, x/y are zero and the gravity of the zone places the window.
	 */
	private WindowManager.LayoutParams windowParams;
	/**
	 * Square page params, calcViewWidth pixels per side with 2px margins, used for every shared
	 * page added to the container.
	 */
	private FrameLayout.LayoutParams pageLayoutParams;
	private TextView titleView;
	private ImageView peerAvatarView;
	private FrameLayout container;
	private ImageView roleIcon;
	private Indicator chatIndicator;
	/**
	 * True while the view is added to the window manager; set by setVisibility and
	 * onAttachedToWindow, cleared on removal and detach, and checked before every
	 * updateViewLayout.
	 */
	private boolean attached = false;
	private boolean expanded = false;
	/**
	 * Set when a recording starts, then reported and cleared by notifyRecordingStopped.
	 */
	private boolean recording = false;
	/**
	 * Snap zone 0–7 used by computeSnapPosition and getGravityForZone; static, so it is shared by
	 * all instances and survives recreation of the view.
	 */
	private static int orientation = 0;
	/**
	 * Raw screen position of the current press, used to tell a tap from a drag.
	 */
	private int downX = 0;
	private int downY = 0;
	private View recordingView;
	private String orgId;
	private WindowManager.LayoutParams overlayLayoutParams;

	/**
	 * Distance from the press point to the window's snapped top-left corner, subtracted on each
	 * move so the window does not jump under the finger.
	 */
	int touchOffsetX = 0;
	int touchOffsetY = 0;

	/**
	 * Only the presenter is created here; views, window manager and window params exist only after
	 * onFinishInflate.
	 */
	public MeetFloatViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initController();
	}

	/**
	 * 初始化Controller
	 */
	private void initController() {
		controller = new FloatPresenterImpl();
		controller.initialize(null);
	}

	/**
	 * Must run after inflation, because it looks up child views by id.
	 */
	private void bindViews() {
		titleView = findViewById(R.id.meetTitle);
		container = findViewById(R.id.pageContainer);
		findViewById(R.id.actionButton).setOnClickListener(this);
		chatIndicator = findViewById(R.id.chatIndicator);
		chatIndicator.setIndicatorIcon(R.drawable.chatBadgeIcon);
		roleIcon = findViewById(R.id.roleIcon);
		// The chat badge stays hidden when the meeting settings disable it.
		if(!isIndicatorAllowed()) {
			chatIndicator.setVisibility(GONE);
		}
		recordingView = super.findViewById(R.id.recordingIndicator);
		View toucher = findViewById(R.id.touchArea);
		// The listener returns false on press and on a tap release, so the view's own click
		// handling still sees the gesture and fires onClick. It returns true on moves and on drag
		// releases, so a drag never counts as a click.
		toucher.setOnTouchListener((v, event) -> {
			return onViewTouch(v, event);
		});
		toucher.setOnClickListener(this);
	}

	/**
	 * 根据窗口位置计算停靠区域编号（0~7），编号与getGravityForZone对应。
	 */
	private int getSnapZone(int left, int top) {
		ScreenSize screenSize = getScreenSize();
		boolean horizontal = screenSize.width > screenSize.height;
		long width = getWidth();
		long height = getHeight();
		if (!horizontal) {
			if (left >= screenSize.width / 2) {
				if (top < screenSize.height / 2 - height / 2 - height / 4) {
					return 0;
				} else if (top > screenSize.height / 2 + height / 2 + height / 4) {
					return 4;
				} else {
					return 5;
				}
			} else {
				if (top < screenSize.height / 2 - height / 2 - height / 4) {
					return 1;
				} else if (top > screenSize.height / 2 + height / 2 + height / 4) {
					return 3;
				} else {
					return 2;
				}
			}
		} else {
			if (top >= screenSize.height / 2) {
				if (left < screenSize.width / 2 - width / 2 - width / 4) {
					return 3;
				} else if (left > screenSize.width / 2 + width / 2 + width / 4) {
					return 4;
				} else {
					return 6;
				}
			} else {
				if (left < screenSize.width / 2 - width / 2 - width / 4) {
					return 1;
				} else if (left > screenSize.width / 2 + width / 2 + width / 4) {
					return 0;
				} else {
					return 7;
				}
			}
		}
	}

	/**
	 * Touch事件处理
	 */
	private boolean onViewTouch(View v, MotionEvent event) {
		// Raw screen coordinates are used because view-local coordinates shift as the window moves
		// under the finger.
		return handleTouchAction(event.getAction(), event.getRawX(),
				event.getRawY());
	}

	/**
	 * 根据当前的orientation计算合适View的窗口位置.
	 */
	private Point computeSnapPosition() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		ScreenSize dimension = getScreenSize();
		Point position = new Point(0, 0);
		switch (orientation) {
		case 0:
			position.x = (int) dimension.width - viewWidth;
			break;
		case 1:
			break;
		case 2:// 窗口在屏幕左侧中央。
			position.y = (int) dimension.height / 2 - viewHeight / 2;
			break;
		case 3:
			position.x = 0;
			position.y = (int) dimension.height - viewHeight;
			break;
		case 4:// 窗口在屏幕右侧下角。
			position.x = (int) dimension.width - viewWidth;
			position.y = (int) dimension.height - viewHeight;
			break;
		case 5:
			position.x = (int) dimension.width - viewWidth;
			position.y = (int) dimension.height / 2 - viewHeight / 2;
			break;
		case 6:
			position.x = (int) dimension.width / 2 - viewWidth / 2;
			position.y = (int) dimension.height - viewHeight;
			break;
		case 7:
			position.x = (int) dimension.width / 2 - viewWidth / 2;
			position.y = 0;
			break;
		}
		return position;
	}

	private int getGravityForZone(int zone) {
		// Values outside 0–7 fall back to this top-left gravity.
		int gravity = Gravity.LEFT | Gravity.TOP;
		switch (zone) {
		case 0:
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case 1:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 2:
			gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case 3:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case 5:
			gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		case 6:
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		case 7:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		}
		return gravity;
	}

	/**
	 * 根据屏幕尺寸和平板电脑与手机，计算虚拟屏幕窗口的尺寸。对手机则虚拟窗口的尺寸为屏幕较短边的1/3，平板电脑上为1/4
	 */
	private int calcViewWidth() {
		// Example: a phone at 1080x1920 gives 1080/3 = 360px, and a tablet at 1600x2560 gives
		// 1600/4 = 400px; the shorter side is used in either orientation.
		ScreenSize screenSize = getScreenSize();
		Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
		int divider = DialogUtils.isTablet(getContext()) ? 4 : 3;
		int width = screenSize.width > screenSize.height ? (int) screenSize.height
				/ divider
				: (int) screenSize.width / divider;
		return width;
	}

	/**
	 * 获取真实之屏幕的宽高
	 */
	private ScreenSize getScreenSize() {
		ScreenSize size = new ScreenSize();
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the system bar areas, matching the coordinate space of overlay
		// windows; this needs windowManager, which is set only in onFinishInflate.
		windowManager.getDefaultDisplay().getRealMetrics(metrics);
		size.height = metrics.heightPixels;
		size.width = metrics.widthPixels;
		return size;
	}

	/**
	 * 保存Touch的偏移量
	 */
	private void saveTouchOffset(int x, int y) {
		// The window is assumed to sit at its snapped position when the press starts. Example: a
		// press at (900, 100) with the zone 0 snap (720, 0) stores the offset (180, 100).
		Point snap = computeSnapPosition();
		touchOffsetX = x - snap.x;
		touchOffsetY = y - snap.y;
	}

	/**
	 * 创建Page View。
	 */
	private ViewGroup createPageView(Context context, BinderPage binderPage) {
		// Type 80 returns the screen-share provider's view only while a meeting is running and
		// sharing, and returns null if there is no provider. Otherwise, and for other types, the
		// factory builds the page and tags it with the page.
		int pageType = binderPage.getPageType();
		// 屏幕共享页面
		if (pageType == 80) {
			if (LiveMeetManager.getInstance().isMeetInProgress()
					&& LiveMeetManager.getInstance().isScreenSharing()) {
				ScreenShareProvider ss = LiveMeetManager.getInstance()
						.getScreenShareProvider();
				if (ss != null) {
					return ss.createView(getContext());
				}
				return null;
			}
		}
		PageView page = PageViewFactory.getInstance().createPage(getContext(),
				pageType);
		pageView = page;
		if (page != null) {
			page.setPageControl(this);
			pageView.setTag(binderPage);
		}
		return pageView;
	}

	private boolean handleTouchAction(int action, float rawX, float rawY) {
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) rawX;
			int y = (int) rawY;
			saveTouchOffset(x, y);
			Log.d(TAG, "myLps=" + getLayoutParams());
			// Switching to TOP|LEFT makes the x/y written on later moves absolute screen
			// positions, which matches the offsets saved above.
			windowParams.gravity = Gravity.TOP | Gravity.LEFT;
			// Zero means no press is recorded. Both values are cleared when the press ends.
			if (downX == 0) {
				downX = x;
			}
			if (downY == 0) {
				downY = y;
			}
			// Not consuming the press lets the click listener still detect a tap.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			// Example: a finger at (950, 400) with the offset (180, 100) puts the window's corner
			// at (770, 300).
			windowParams.x = (int) (rawX) - touchOffsetX;
			windowParams.y = (int) (rawY) - touchOffsetY;
			// updateViewLayout is skipped for a window that is not added or not visible, because
			// the window manager does not know the view then.
			if (attached) {
				if (getVisibility() == View.VISIBLE) {
					windowManager.updateViewLayout(this, windowParams);
				}
			}
			return true;
		}

		case MotionEvent.ACTION_UP:
			int touchSlop = ViewConfiguration.get(getContext())
					.getScaledTouchSlop();
			int dx = Math.abs((int) (rawX) - downX);
			int dy = Math.abs((int) (rawY) - downY);
			// A release within the touch slop on both axes is a tap: the zone gravity is restored
			// with zero offsets without a layout update, and false lets onClick open the meeting.
			if (dx < touchSlop && dy < touchSlop) {
				windowParams.gravity = getGravityForZone(orientation);
				windowParams.x = 0;
				windowParams.y = 0;
				downX = 0;
				downY = 0;
				return false;
			}
			// During a drag the gravity is TOP|LEFT, so x/y are the window's top-left corner and
			// can be passed straight to getSnapZone.
			int zone = getSnapZone(windowParams.x, windowParams.y);
			// Storing the zone makes the next press compute its offset from the new snapped
			// corner.
			orientation = zone;
			windowParams.gravity = getGravityForZone(zone);
			windowParams.y = 0;
			windowParams.x = 0;
			if (attached) {
				if (getVisibility() == View.VISIBLE) {
					windowManager.updateViewLayout(this, windowParams);
				}
			}
			downX = 0;
			downY = 0;
			return true;

		}

		return false;
	}

	private boolean isIndicatorAllowed() {
		// The session controller is looked up in the value cache under the current session key;
		// with no controller or no settings, the badge is allowed.
		MeetListeners controller = (MeetListeners) ValueCache.getInstance()
				.get(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
		if(controller != null && controller.getSettings() != null) {
			return controller.getSettings().isEnabled();
		}
		return true;
	}

	/**
	 * This and the following annotation callbacks up to showTitle do nothing or return a fixed
	 * value, as do the callbacks between showTitle and showPeerAvatar other than showSharingPage
	 * and setChatBadge.
	 */
	@Override
	public void addAnnotation(SignatureElement page) {

	}

	@Override
	public void addSignature(CommentPositionBinder binder) {

	}

	@Override
	public void applyTool(AnnotationTool tool) {

	}

	@Override
	public void removeTool(AnnotationTool tool) {

	}

	@Override
	public void deleteItem(FileItem item) {

	}

	@Override
	public void refreshToolbar() {

	}

	@Override
	public void placeStamp(Stamp stamp, float x, float y) {

	}

	@Override
	public void reset() {

	}

	@Override
	public void drawText(String viewId, float datum, float tx, Integer text,
			float width, Integer textW, float post, Typeface id) {

	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void setHidden(boolean hidden) {

	}

	@Override
	public void drawShape(RectF shape, ShapeTool shapeBean, boolean viewId,
			int index, boolean style, boolean pageView) {

	}

	@Override
	public void updateBounds(boolean contentBounds, RectF content) {

	}

	@Override
	public String getFullName() {
		return null;
	}

	@Override
	public void setShapeDrawTool(ShapeTool shapeTool) {

	}

	@Override
	public void finishEditing() {

	}

	@Override
	public void hideToolbar() {

	}

	@Override
	public int getBrandingColor() {
		return 0;
	}

	@Override
	public void setLocked(boolean locked) {

	}

	@Override
	public void showDialog(StringCallback callback, String title,
			String message, String hint) {

	}

	@Override
	public void clearSelection() {

	}

	@Override
	public boolean isNameTaken(String name) {
		return false;
	}

	@Override
	public void showTitle(String title) {
		removeSharingPage();
		removePeerAvatar();
		if (titleView != null && !TextUtils.isEmpty(title)) {
			title = BinderUtil.formatPhoneNumber(title);
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showTitleResource(int resId) {
		removeSharingPage();
		removePeerAvatar();
		if (titleView != null) {
			titleView.setText(resId);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void clearAll() {

	}

	@Override
	public float getSignBarHeight() {
		return 0;
	}

	@Override
	public String getSignaturePath() {
		return null;
	}

	@Override
	public void setFontSize(Integer integer, float size) {

	}

	@Override
	public void deactivateFontItem() {

	}

	@Override
	public void onProgress(String identifier, long loaded, long total) {

	}

	@Override
	public float getToolBarHeight() {
		return 0;
	}

	@Override
	public String formatDate(Date date) {
		return null;
	}

	@Override
	public void onError4(ErrorListener listener) {

	}

	@Override
	public void onFileReady(String identifier, String uri, String name,
			long type, String source, String mimeType) {

	}

	@Override
	public void showMessage(String message) {

	}

	@Override
	public void scrollTo(float x, float y) {

	}

	@Override
	public void dismiss() {

	}

	@Override
	public void showPage(SvgElement page) {

	}

	@Override
	public void showSharingPage(BinderPage binderPage) {
		Log.d(TAG, "showSharingPage()");
		if (binderPage == null || container == null) {
			return;
		}
		titleView.setVisibility(View.GONE);
		removePeerAvatar();
		pageView = null;
		pageView = createPageView(getContext(), binderPage);
		container.removeAllViews();
		if (pageView != null) {
			container.addView(pageView, pageLayoutParams);
		}
	}

	@Override
	public void setChatBadge(int count) {
		if (chatIndicator != null) {
			chatIndicator.setNumber(count);
		}
	}

	@Override
	public void hideView() {

	}

	@Override
	public void showPeerAvatar(SessionParticipant peer) {
		if (peer == null) {
			Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
			return;
		}
		removeSharingPage();
		removePeerAvatar();
		titleView.setVisibility(View.GONE);
		peerAvatarView = new ImageView(getContext());
		peerAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String name = ParticipantNames.getDisplayName(peer);
		ImageLoader.loadImageDefaultNoCrop(peerAvatarView, name);
		if (container == null) {
			return;
		}
		FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Same 2px margin as the shared-page params, so both kinds of content line up inside the
		// frame.
		int margin = 2;
		parent.setMargins(margin, margin, margin, margin);
		container.addView(peerAvatarView, parent);
	}

	@Override
	public void showSubtitle(String address) {

	}

	@Override
	public void redo() {

	}

	@Override
	public void save() {

	}

	@Override
	public void undo() {

	}

	@Override
	public void setAnnotations(List<SignatureElement> page) {

	}

	@Override
	public void setRedoEnabled(boolean enabled) {

	}

	@Override
	public void setUndoEnabled(boolean enabled) {

	}

	@Override
	public boolean hasChanges() {
		return true;
	}

	@Override
	public void clearState() {

	}

	@Override
	public String getInitialsPath() {
		return null;
	}

	@Override
	public void openShare(ShareTarget contact, String message) {

	}

	/**
	 * Can be called repeatedly; after the first call the field is null.
	 */
	public void removePeerAvatar() {
		if (container != null) {
			container.removeView(peerAvatarView);
		}
		peerAvatarView = null;
	}

	public void removeSharingPage() {
		if (container != null) {
			container.removeView(pageView);
		}
		pageView = null;
	}

	/**
	 * The flag is always stored, but the width changes only while the window is added;
	 * onAttachedToWindow reapplies it. The guards stop the 37dp from being added or removed twice.
	 * Example: base 360px at density 3 becomes 471px when expanded and 360px again when collapsed.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (!attached) {
			return;
		}
		int width = calcViewWidth();
		if (!this.expanded) {
			if (windowParams.width > width) {
				windowParams.width -= UiUtils
						.dpToPx(getContext(), 37.0F);
			}
		} else {
			if (windowParams.width <= width) {
				windowParams.width += UiUtils.dpToPx(
						getContext(), 37.0F);
			}
		}
		windowManager.updateViewLayout(this, windowParams);
	}

	@Override
	public void updateRoleIcon(SessionParticipant p) {
		if(p == null) {
			roleIcon.setImageResource(R.drawable.roleNoAudio);
			return;
		}
		if (p.isInVoipChannel()) {
			if (p.isMuted()) {
				roleIcon.setImageResource(R.drawable.roleMuted);
			} else {
				roleIcon.setImageResource(R.drawable.roleVoip);
			}
		} else if (p.isInTelephonySession()) {
			if (p.isTelephoneMuted()) {
				roleIcon.setImageResource(R.drawable.roleMuted);
			} else {
				roleIcon.setImageResource(R.drawable.rolePhone);
			}
		} else {
			roleIcon.setImageResource(R.drawable.roleNoAudio);
		}
	}

	@Override
	public void onAttachedToWindow() {
		attached = true;
		if (getVisibility() == VISIBLE) {
			setExpanded(this.expanded);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.touchArea) {
			FloatManager.getInstance()
					.openMeet();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The presenter is paused and then destroyed, but the field keeps the reference.
		Log.d(TAG, "onDetachedFromWindow()");
		attached = false;
		if (controller != null) {
			controller.pause();
			controller.destroy();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		// The superclass is called directly, so the window-manager handling in this class's
		// setVisibility is skipped before the window exists.
		super.setVisibility(View.GONE);
		// The type and flags set by this constructor are replaced by the assignments below.
		windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 4);
		// Android 8.0 and later require the application-overlay type for windows over other apps;
		// earlier versions use the system-alert type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		windowParams.format = 1;
		// Not focusable keeps keys and input with the app below, and not touch modal passes
		// touches outside the window to the windows behind it.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// When screen capture is disabled, the secure flag keeps the window's content out of
		// screenshots and screen recordings.
		if (!BooleanResourceCache.getInstance().isEnabled(R.bool.allowScreenCapture)) {
			windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
		}
		// The window is square on the shorter-side width, plus 37dp of width when expanded.
		int width = calcViewWidth();
		windowParams.width = width;
		if (this.expanded) {
			windowParams.width = width
					+ UiUtils.dpToPx(getContext(), 37.0F);
		}
		windowParams.height = width;
		windowParams.x = 0;
		windowParams.y = 0;
		// The static zone places a new window where the last one snapped.
		windowParams.gravity = getGravityForZone(orientation);
		pageLayoutParams = new LayoutParams(width, width);
		int margin = 2;
		pageLayoutParams.setMargins(margin, margin, margin, margin);
		// Full-screen params whose not-touchable flag lets every touch pass through to the windows
		// below.
		overlayLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 4);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			overlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			overlayLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		overlayLayoutParams.format = PixelFormat.RGBA_8888;
		overlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		overlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		overlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// The window is not added yet, so this only resets the flag to collapsed.
		setExpanded(false);
		if (controller != null) {
			controller.attach(this);
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {

		super.onSizeChanged(width, height, oldw, oldh);
		Log.d(TAG, "onSizeChanged height={}", getHeight());
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	/**
	 * Returns the static snap zone 0–7, not the screen orientation.
	 */
	public int getOrientation() {
		return orientation;
	}

	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			if (!attached) {
				windowManager.addView(this, this.windowParams);
				attached = true;
			}
		} else {
			if (getVisibility() == View.VISIBLE) {
				if (attached) {
					windowManager.removeView(this);
					attached = false;
				}
				setHidden(false);
			}
		}
		super.setVisibility(visibility);
	}

	public void registerListener() {
		if (controller != null) {
			controller.attach(this);
		}
	}

	@Override
	public void setRecordingState(final RecordingState state) {
		Log.i(TAG, "setRecordingState(), state={}", state);
		if (recordingView != null) {
			recordingView.setVisibility(View.GONE);
			if (state == RecordingState.Started) {
				recording = true;
				recordingView.setVisibility(View.VISIBLE);
			} else if (state == RecordingState.Paused) {
				recordingView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setOrgId(final String oid) {
		this.orgId = oid;
	}

    @Override
    public void notifyRecordingStopped() {
        if (FloatManager.getInstance().isShowing()) {
            FloatManager.getInstance().hide();
        }
        Intent intent = new Intent(BroadcastActions.MEET_ENDED);
        intent.putExtra("key_is_recording", recording);
        this.recording = false;
        intent.putExtra("key_org_id", this.orgId);
        BroadcastSender.getInstance(getContext()).send(intent);
    }
}
