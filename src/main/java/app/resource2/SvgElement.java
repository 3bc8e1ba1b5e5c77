/*
 * Base for drawable SVG shapes on an Android canvas. It keeps geometry in a Path, along with
 * stroke, fill, alpha and a parsed inline style, and derives bounds, touch areas and edit handles
 * from them. Subclasses supply the shape by overriding rebuildPath, moveBy, resizeBy and
 * getHandlePoints. The base draws content and then handles, and answers hit tests from getBounds.
 * Elements form a tree through a parent and a children list, so hidden state, render context and
 * readiness checks walk down it, while unique ids and hidden flags are looked up through parents.
 * Edit permission and clip limits come from the shared SignatureContext instance.
 */
package app.resource2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.util.Log;

import app.sign.SignatureContext;
import app.core.ShapeTool;
import app.interactor.ResultCallback;
import app.resource.listener.MeetCallbacks;
import app.model2.Entity;
import app.model2.Submission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SvgElement extends SvgBase implements Serializable {
	/**
	 * Deep-copied by copyFrom through clone; a failed clone is logged and leaves this field as it
	 * was.
	 */
	private ResId effect;
	
	public abstract ShapeTool getShape();
	private boolean selected;
	private boolean disabled = false;
	
	
	/**
	 * Handle chosen by selectHandle; it is the same PointF object as in the list getHandlePoints
	 * returned, so subclasses can compare against it and move it in resizeBy.
	 */
	protected PointF selectedPoint;
	
	/**
	 * Straight-line distance used by selectHandle.
	 */
	private float distance(PointF p1, PointF p2) {
        return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

	// Public functions 
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
	/**
	 * Handle sizes in unscaled units; drawing multiplies them by scale.
	 */
	private static int handleStrokeWidth = 2;
	protected static int handleRadius = 24;
	private static int handleDotRadius = 10;

	
	/**
	 * Returns true when no clip rectangle is set; otherwise the box must lie fully inside the
	 * clip.
	 */
	protected boolean isInsideClip(RectF boundingBox) {
		boolean res = true;
		RectF clipRect = SignatureContext.getInstance().getClipRect();
		
		if (null != clipRect){
			res = clipRect.contains(boundingBox);
		}
		
		return res;
	}
	public void onPrepare(){
	}
	
	public boolean isWithinBounds() {
		return this.isInsideClip(getBounds());
	}
	
	/**
	 * Modes 1 and 2 compare the owning submission with the current or navigator entity. An unknown
	 * submission is allowed in mode 1 but refused in mode 2. Mode 3 refuses everything, and any
	 * other mode allows everything.
	 */
	protected boolean isAllowed(String uniqueId) {
		/**
		 * 1: MEM
		 * 2: NAV
		 * 3: SAV
		 */
		if (SignatureContext.getInstance().getEventMode() == 1) {
			/**
			 * MEM only allowed own copy
			 */
			Entity me = SignatureContext.getInstance().getCurrentEntity();
			Submission target = SignatureContext.getInstance().findSubmission(uniqueId);
			if (target == null) {
				return true;
			}
			if (me != null) {
				return me.equals(target);
			}
			return false;
		} else if (SignatureContext.getInstance().getEventMode() == 3) {
			/**
			 * Save doesn't allow to edit shape
			 */
			return false;
		} else if (SignatureContext.getInstance().getEventMode() == 2) {
			/**
			 * Nav only allowed own copy
			 */
			Entity me = SignatureContext.getInstance().getNavigatorEntity();
			Submission target = SignatureContext.getInstance().findSubmission(uniqueId);
			return (me != null && target != null && me.equals(target));
		}
		return true;
	}
	
	/**
	 * -1 means no submission has this id.
	 */
	protected int getSubmissionIndex(String uniqueId) {
		Submission submission = SignatureContext.getInstance().findSubmission(uniqueId);
		if (submission != null) {
			return submission.getIndex();
		}
		return -1;
	}
	
	public int getDepth() {
		return 0;
	}

	/**
	 * Worked example: with handleRadius 24 and scale 1, the integer bounds grow by 25 on every
	 * side; at scale 1.5 the offset is round(36)+1 = 37. This keeps handles drawn on the edges
	 * touchable.
	 */
	public Rect getTouchBounds() {
		Rect touchBounds = new Rect();
		getBounds().roundOut(touchBounds);
		
		int offset = Math.round(handleRadius * scale) + 1;
		touchBounds.left -= offset;
		touchBounds.top -= offset;
		touchBounds.right += offset;
		touchBounds.bottom += offset;
		
		return touchBounds;
	}
	
	
	@Override
	public RectF getBounds() {
		// A missing path is built first so the bounds reflect the current geometry; if the
		// subclass still leaves it null, the bounds stay empty at 0,0,0,0.
		if (null == path) {
			rebuildPath();
		}
		
		RectF b = new RectF();
		if (null != path){
			path.computeBounds(b, true);
		}
		
		// The full stroke width is added on each side whenever a stroke color exists, so a 10x10
		// path with width 2 gives 14x14.
		if (null != getStrokeColor()) {
			b.inset(-strokeWidth, -strokeWidth);
		}	
		
		return b;
	}
	
	/**
	 * Move element
	 * 
	 */
	public void moveElement(float deltaX, float deltaY, boolean animate) {
		moveBy(deltaX, deltaY);
	}
	
	/**
	 * Move element, reverting the move if it leaves the clip bounds
	 * 
	 */
	public void moveWithinBounds(float deltaX, float deltaY) {
		// Example: with a clip of 0..100 and bounds 90..95, a move of +10 gives 100..105, which
		// fails the check and is undone by the opposite move.
		moveBy(deltaX, deltaY);
		if(!isWithinBounds()) {
			moveBy(-deltaX,-deltaY);
		}
	}
	
	/**
	 * For recalculate path
	 * 
	 */
	public void refresh() {
		rebuildPath();
	}
	
	/**
	 * Draw content and handles
	 * 
	 */

	public void draw(Canvas canvas) {
		// Handles are drawn after content so they sit on top.
		drawContent(canvas);
		drawHandles(canvas);
	}
	
	public Integer getAlpha() {
		return alpha;
	}
	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}
	
	public Paint.Cap getStrokeCap() {
		return strokeCap;
	}
	public void setStrokeCap(Paint.Cap strokeCap) {
		this.strokeCap = strokeCap;
	}
	
	public float getStrokeWidth() {
		return strokeWidth;
	}
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	public boolean isContainer() {
		return false;
	}
	
	/**
	 * Hidden if this element or any ancestor is hidden.
	 */
	public Boolean isHidden() {
		if (getParent() != null) {
			return (hidden || getParent().isHidden());
		}
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		// Propagates down the tree, overwriting every descendant's own flag with this value.
		this.hidden = hidden;
		if (getChildren() != null) {
			for (SvgElement child : getChildren()) {
				child.setHidden(hidden);
			}
		}
	}
	
	public List<SvgElement> getChildren() {
		return children;
	}
	
	public void setChildren(ArrayList<SvgElement> children) {
		this.children = children;
	}
	
	// Rendering content
	public void drawContent(Canvas canvas) {
		
	}
	
	/**
	 * Created once on first use and reused afterwards; half-transparent gray.
	 */
	protected Paint getDimPaint() {
		if (dimPaint == null) {
			dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dimPaint.setStyle(Paint.Style.FILL);
			dimPaint.setColor(Color.GRAY);
			dimPaint.setAlpha(127);
		} 
		return dimPaint;
	}
	
	protected Paint getAnchorPaint() {
		if (anchorPaint == null) {
			anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			anchorPaint.setStyle(Paint.Style.FILL);
			anchorPaint.setColor(Color.CYAN);
		} 
		return anchorPaint;
	}

	/**
	 * Selects the first handle point near the given point
	 */
	public boolean selectHandle(PointF p) {
		
		// The threshold is twice handleRadius, 48 units, and is not multiplied by scale. In list
		// order, the first handle within range wins and is kept in selectedPoint.
		List<PointF> handlePoints = getHandlePoints();
		
		if (null != handlePoints) {
			for (PointF hp : handlePoints) {
				if (distance(p, hp) <= handleRadius*2) {
					selectedPoint = hp;
					return true;	
				}
			}
		}
		
		return false;
	}
	
	protected void drawHandles(Canvas canvas) {
		// One shared paint is reconfigured for each circle: a blue ring of radius 24*scale, a
		// white disc of 22*scale inside it, then a blue dot of 10*scale. Nothing is drawn when
		// getHandlePoints returns null.
		List<PointF> handlePoints = getHandlePoints();
		
		if (null != handlePoints) {
			for (PointF hp : handlePoints) {
				handlePaint.setAntiAlias(true);
				
				// Outer circle
				handlePaint.setStyle(Paint.Style.STROKE);
				handlePaint.setColor(Color.BLUE);
				handlePaint.setAlpha(200);
				handlePaint.setStrokeWidth(handleStrokeWidth*scale);
				
				canvas.drawCircle(hp.x, hp.y, handleRadius*scale, handlePaint);
				
				// White fill
				handlePaint.setStyle(Paint.Style.FILL);
				handlePaint.setColor(Color.WHITE);
				
				canvas.drawCircle(hp.x, hp.y, (handleRadius - handleStrokeWidth)*scale, handlePaint);
				
				// Blue center
				handlePaint.setStyle(Paint.Style.FILL);
				handlePaint.setColor(Color.BLUE);
				
				canvas.drawCircle(hp.x, hp.y, handleDotRadius*scale, handlePaint);
			}
		}

	}

    /** Get the points for element's handles
	 * 
	 * @return the handle points, or null if the element has none
	 */
	public List<PointF> getHandlePoints() {
		return null;
	}

	@Override
	public boolean equals(Object object) {
        // Equality rests on getUniqueId, so a child without its own id equals its parent, and an
        // element whose id resolves to null equals nothing, not even itself.
        return (object instanceof SvgElement) && (getUniqueId() != null) && ((object != null) && getUniqueId().equals(((SvgElement) object).getUniqueId()));
	}
	
	public boolean containsPoint(float x, float y){
		return getBounds().contains(x, y);
	}
	
	private String uniqueId;
	private String elementId;

	public String getElementId() {
		return elementId;
	}

	public void setElementId(String value) {
		elementId = value;
	}

	protected String extraAttrs;
	protected String extraStyle;
	public void setStyle(String styleAttr) {
		this.style = new Style(styleAttr);
	}
	
	/**
	 * The path and style objects are shared with the source, not duplicated. The bounds, children
	 * and the attributes map are new objects. When the source has children, this element must be
	 * an ActionMenuButton, or the cast throws.
	 */
	public void copyFrom(SvgElement source) {
		super.copyBaseFrom(source);
		
		this.elementId = source.elementId;
		this.uniqueId = source.uniqueId;
		this.style = source.style;
		this.bounds = (null != source.bounds) ? new RectF(source.bounds) : null;
		this.strokeColor = source.strokeColor;
		this.alpha = source.alpha;
		this.strokeCap = source.strokeCap;
		this.strokeWidth = source.strokeWidth;
		this.fillColor = source.fillColor;
		this.path = source.path;
		this.disabled = source.disabled;
		// Each child is deep-copied through copy and reparented to this element.
		if (null != source.children) {
			this.children = new ArrayList<SvgElement>();
			for (SvgElement element : source.children) {
				SvgElement cloneElement = element.copy();
				cloneElement.setParent((ActionMenuButton) this);
				this.children.add(cloneElement);
			}
		}
		// A null map stays null rather than becoming empty.
		if (null != source.attributes) {
			this.attributes = new HashMap<String, String>(source.attributes);
		} else {
			this.attributes = null;
		}
		this.hidden = source.hidden;
		if (null != source.effect) {
			try {
				this.effect = (ResId)source.effect.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, "Error when clone element", e);
			}
		}
	}
	
	public boolean isDrawable() {
		// Deleted or disabled elements are skipped by subclass drawContent.
		return !isDeleted() && !disabled;
	}
	
	/**
	 * Returns null, after logging, if cloning is refused.
	 */
	public SvgElement copy() {
		try {
			return (SvgElement)this.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "cloneElement: ", e);
			return null;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow clone is then overwritten by copyFrom, so bounds, children and attributes
		// become separate objects.
		SvgElement result = (SvgElement)super.clone();
		
		result.copyFrom(this);
		
		return result;
	}
	
	public enum ElementType {
		svgGroup, svgPath, svgRect, svgCircle, svgEllipse, svgLine, svgPolyline, svgPolygon, svgText, svgImage, svgAudio;
	}
	
	public ElementType getElementType() {
		return ElementType.svgPath;
	}
	
	public void setUniqueId(String value) {
		this.uniqueId = value;
	}

	public String getUniqueId() {
		// Walks up parents until one with its own id is found; null if none has one.
		return uniqueId == null && getParent() != null? getParent().getUniqueId() : uniqueId;
	}
	
	public boolean isLocked() {
		// The locked bit is 0x0002; a value with only the read-only bit 0x0001 is not locked.
		return (getFlags() & SVG_FLAG_LOCKED) == SVG_FLAG_LOCKED;
	}
	
	public boolean isEditable() {
		return true;
	}
	
	/**
	 * @param value the path to set
	 */
	public void setPath(Path value) {
		// The stroke-inflated bounds are cached in the existing bounds object. A null path
		// empties the bounds instead of dropping them.
		this.path = value;
		
		if (null != path) {
			if (null == bounds) {
				bounds = new RectF();
			}
			bounds.set(getBounds());
		} else if (null != bounds) {
			bounds.setEmpty();
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public String getDescription() {		
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public static class Style implements Serializable {
		HashMap<String, String> properties;
		private Integer withOpaqueAlpha(int color) {
			// Colors with a zero top byte are made fully opaque, so 0x00FF0000 becomes 0xFFFF0000;
			// any other alpha is kept.
			return ((color & 0xFF000000) == 0) ? (color | 0xFF000000) : color;
		}
		
		public Integer getColor(String name) {
			// Returns null for an absent property, an unparsable value, or any form other than
			// #hex, rgb() or rgba(), such as a color name.
			String value = properties.get(name);
			if (null == value) {
				return null;
			}
			if (value.startsWith("#")) {
				try {
					// Three-digit codes are expanded, so "#f00" is 0xFF0000. Eight digits starting
					// at 80 or above overflow parseInt and give null.
					String code = value.substring(1);
					if (code.length() == 3) {
						code = new StringBuilder().append(code.charAt(0)).append(code.charAt(0)).append(code.charAt(1)).append(code.charAt(1)).append(code.charAt(2)).append(code.charAt(2)).toString();
					}
					return withOpaqueAlpha(Integer.parseInt(code, 16));
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (value.startsWith("rgb(")) {
				value = value.substring("rgb(".length());
				value = value.replace(")", "");
				value = value.replace(" ", "");
				value = value.replace("\t", "");
				value = value.replace("\n", "");
				try {
					// Example: "rgb(255, 0, 0)" is stripped to "255,0,0", packed as 0xFF0000 and
					// returned opaque as 0xFFFF0000.
					String[] colorParts = value.split(",");
					if (colorParts.length != 3) {
						return null;
					}
					return withOpaqueAlpha(Integer.parseInt(colorParts[0], 10) << 16 | Integer.parseInt(colorParts[1], 10) << 8 | Integer.parseInt(colorParts[2], 10));					
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (value.startsWith("rgba(")) {
				value = value.substring("rgba(".length());
				value = value.replace(")", "");
				value = value.replace(" ", "");
				value = value.replace("\t", "");
				value = value.replace("\n", "");
				try {
					String[] colorParts = value.split(",");
					if (colorParts.length != 4) {
						return null;
					}
					// Alpha is an integer from 0 to 255, or a fraction from 0 to 1 when it has a
					// decimal point, placed in the top byte and not forced opaque.
					String alphaPart = colorParts[3];
					// Example: "rgba(0,0,255,0.5)" gives alpha round(127.5) = 128, so the result
					// is 0x800000FF; "rgba(0,0,255,128)" gives the same.
					int alphaValue = alphaPart.contains(".") ? Math.round(Float.parseFloat(alphaPart) * 255) : Integer.parseInt(alphaPart, 10);
					return (Integer.parseInt(colorParts[0], 10) << 16 | Integer.parseInt(colorParts[1], 10) << 8 | Integer.parseInt(colorParts[2], 10)) | (alphaValue << 24);
				} catch (NumberFormatException e) {
					return null;
				}				
			}
			return null;
		}		
		
		private Style(String definition) {
			properties = new HashMap<String,String>();
			if (null == definition) {
				return;
			}
			// Each semicolon-separated entry is split on a colon first, then on an equals sign
			// when that does not give exactly two parts. Entries with neither, or with extra
			// separators such as "a:b:c", are dropped, and a repeated key keeps its last value.
			// Example: "fill:#f00; stroke=blue" yields fill=#f00 and stroke=blue.
			String[] propertyList = definition.split(";");
			for (String propertyDefinition : propertyList) {
				String[] keyValue = propertyDefinition.split(":");
				if (keyValue.length == 2) {
					properties.put(keyValue[0].trim(), keyValue[1].trim());
				} else {
					// Fall back to key=value pairs
					keyValue = propertyDefinition.split("=");
					if (keyValue.length == 2) {
					    properties.put(keyValue[0].trim(), keyValue[1].trim());
					}
				}
			}
		}	
		
		public String getValue(String name) {
			return properties.get(name);
		}
		
		public static String toRgbString(Integer color) {
			// A null color is written as black; the alpha channel is never written.
			if(color == null){
				return "rgb(0,0,0)";
			}
			
			int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
			return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
		}
	}
	
	protected Path path;
	protected String label;
	
	protected String description;
	
	RectF bounds;//Don't init in directly.
	
	protected float strokeWidth = 2;
	private Integer strokeColor;
	private Integer alpha = 255; // 0 ~ 255
	private Paint.Cap strokeCap = Paint.Cap.ROUND;

	private Integer fillColor; // 0xAARRGGBB
    /**
     * Set, not multiplied, by scaleBy; sizes the drawn handles and the touch margin.
     */
    public float scale = 1f;
	// Element attribute
	protected int zIndex = -1;
	protected int displayState;
	protected int flags;
	protected Map<String, String> attributes = null;
	private Boolean hidden = false;
	
	// Tree structure
	private ActionMenuButton parent = null;
	private List<SvgElement> children = null;
	
	// Paint for drawing handles
	private Paint handlePaint = new Paint();
	/**
	 * Success count for waitForChildren, reset on each call.
	 */
	private int loadedChildCount = 0;
	private Style style;
	protected Paint basePaint = new Paint();
	protected Paint dimPaint;
	protected Paint anchorPaint;
	protected MeetCallbacks renderContext;
	private static final String TAG = "SvgElement";
	
	private static final int SVG_FLAG_READONLY = 0x0001;
	/**
	 * Locked is the next bit above read-only, 0x0002.
	 */
	private static final int SVG_FLAG_LOCKED = SVG_FLAG_READONLY << 1;

	/**
	 * isDisplayed needs displayState to equal this value exactly, so other bits set alongside it
	 * make it false.
	 */
	private static final int DS_DISPLAY = 0x0001;

	/**
	 * @param value the strokeColor to set
	 */
	public void setStrokeColor(Integer value) {
		this.strokeColor = value;
	}

	/**
	 * @return the strokeColor
	 */
	public Integer getStrokeColor() {
		// An explicit stroke color overrides the style's stroke property; the fill getter follows
		// the same order with the fill property.
		if (null != strokeColor) {
			return strokeColor;
		} else if (null != style) {
			return style.getColor("stroke");
		} else {
			return null;
		}
	}
	
	public Integer getFillColor() {
		if (null != fillColor) {
			return fillColor;
		} else if (null != style) {
			return style.getColor("fill");
		} else {
			return null;
		}
	}	
	
	public void setFillColor(Integer value) {
		this.fillColor = value;
	}
	
	public Style getStyle() {
		return style;
	}
	
	public ResId getEffect() {
		return effect;
	}
	
	Paint createStrokePaint() {
		Paint strokePaint;
		// No stroke color means no paint. The alpha field is applied after the color, so it
		// replaces the color's own alpha.
		Integer strokeColor = getStrokeColor();
		if (null != strokeColor) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setAlpha(alpha);
			strokePaint.setStrokeCap(strokeCap);
		} else {
			strokePaint = null;
		}
		
		return strokePaint;
	}

	// Returns null when there is no fill color
	Paint createFillPaint() {
		Paint fillPaint;
		Integer fillColor = getFillColor();
		if (null != fillColor) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
		} else {
			fillPaint = null;
		}
		return fillPaint;
	}	

	public boolean isDisplayed() {
		return displayState == DS_DISPLAY;
	}

	public void setDisplayState(int displayState) {
		this.displayState = displayState;
	}

	/*
	 * Move and resize an element
	 */
	public void moveBy(float x, float y) {

	}	
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void resizeBy(float toX, float toY) {

	}
	
	public void rebuildPath() {

	}
	
	public void scaleBy(float factor) {
        // Scale is replaced but stroke width is multiplied, so two calls with 2 leave scale at 2
        // and a width of 8 from the default 2.
        this.scale = factor;
		this.strokeWidth *= factor;
	}
	
	public String toSvg() {
		return "";
	}
	
	public String getStyleAttribute() {
		return "";
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
	
	public void setRenderContext(MeetCallbacks context) {
		// The same context is passed to every descendant.
		this.renderContext = context;
		if (null != children) {
			for (SvgElement child : children) {
				child.setRenderContext(context);
			}
		}
	}
	
	public ActionMenuButton getParent() {
		return parent;
	}
	
	public void setParent(ActionMenuButton parent) {
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		return "uniqueId = " + getUniqueId() + ", " + getElementType();
	}
	
	/**
	 * for check ink is ready for render
	 * @param callback
	 */
	public void waitForChildren(final ResultCallback<Void> callback) {
		// The counter is reset on each call. The callback fires once every child reports success.
		// A child error is logged and passed on to the callback.
		if (null == children) {
			// Leaf elements, with a null or empty child list, report success at once. A parent
			// reports success when its count reaches the child count.
			callback.onSuccess(null);
		} else if (children.size() > 0) {
			loadedChildCount = 0;
			for (SvgElement child : children) {
				child.waitForChildren(new ResultCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						loadedChildCount++;
						if (loadedChildCount == children.size()) {
							callback.onSuccess(null);
						}
					}

					@Override
					public void onError2(int errorCode, String message) {
						Log.d(TAG, "onError() called with: errorCode = [" + errorCode + "], message = [" + message + "]");
						callback.onError2(errorCode, message);
					}
				});
			}
		} else {
			callback.onSuccess(null);
		}
	}
}
