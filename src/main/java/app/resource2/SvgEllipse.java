/*
 * Ellipse shape defined by a center and two radii, from which an oval Path is rebuilt after each
 * move or resize. Its four handles are the corners of the bounding box. resizeBy keeps the corner
 * opposite the selected handle fixed and moves the selected PointF along with the drag. Drawing
 * strokes the path outline, and toSvg writes an ellipse element with rounded coordinates and an
 * inline style.
 */
package app.resource2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.core.ShapeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgEllipse extends SvgElement {
	private float cx;
	private float cy;
	private float rx;
	private float ry;
	
	@Override
	public String getStyleAttribute() {
		StringBuffer sb = new StringBuffer();
		
		String strokeStyle = "none";
		
		if (null != getStrokeColor()) {
			int r = Color.red(getStrokeColor()), g = Color.green(getStrokeColor()), b = Color.blue(getStrokeColor());
			strokeStyle = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
		}
		
		String fillStyle = "none";
		if (null != getFillColor()) {
			int r = Color.red(getFillColor()), g = Color.green(getFillColor()), b = Color.blue(getFillColor());
			fillStyle = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
		}
		
		// Example: alpha 255 and width 2.7 give stroke-opacity:1.000000, stroke-width:2 and
		// stroke-miterlimit:2. Any cap other than ROUND is written as butt, and the join is always
		// round.
		sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;" +
				"stroke-opacity:%f;stroke-width:%d;" +
				"stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", 
				fillStyle, 
				strokeStyle,
				getAlpha()*1.0/255,
				(int)getStrokeWidth(),
				(getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt", "round", (int)getStrokeWidth()));
				
		return sb.toString();
	}
	
    @Override
	public List<PointF> getHandlePoints() {
        List<PointF> points = new ArrayList<PointF>(4);
        
        // Top-left
        points.add(new PointF(cx - rx, cy - ry));
        
        // Bottom-left
        points.add(new PointF(cx - rx, cy + ry));
        
        // Bottom-right
        points.add(new PointF(cx + rx, cy + ry));
        
        // Top-right
        points.add(new PointF(cx + rx, cy - ry));
        
		return points;
	}

	@Override
	public String toSvg() {
		StringBuffer sb = new StringBuffer();
		sb.append("<ellipse ");
		// %.0f rounds to whole numbers, so a center at 12.6 is written as 13.
		sb.append(String.format(Locale.US,"cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
		sb.append(String.format(Locale.US,"rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
		sb.append(getStyleAttribute());
		sb.append(" />");
		
		return sb.toString();
	}
	
	@Override
	public void moveBy(float toX, float toY) {
		// Only the center moves; the radii stay, and the path is rebuilt right away.
		cx += toX;
		cy += toY;
		rebuildPath();
	}
	
	@Override
	public ShapeTool getShape() {
		return ShapeTool.Ellipse;
	}
	
	public float getCx() {
		return cx;
	}
	public float getCy() {
		return cy;
	}
	public float getRx() {
		return rx;
	}
	public float getRy() {
		return ry;
	}
	
	public void setCx(float cx) {
		this.cx = cx;
	}
	public void setCy(float cy) {
		this.cy = cy;
	}
	public void setRx(float rx) {
		this.rx = rx;
	}
	public void setRy(float ry) {
		this.ry = ry;
	}
	
	@Override
	public ElementType getElementType() {
		return ElementType.svgEllipse;
	}	
	
	
	@Override
	public void resizeBy(float toX, float toY) {
		// Top-left corner
		float left = cx - rx;
		float top = cy - ry;
		
		// Bottom-right corner
		float right = cx + rx;
		float bottom = cy + ry;
		
		// Fix original point by the clicked handle
		if (selectedPoint.x == left && selectedPoint.y == top) {
			// Example: cx 50, cy 50, rx 20, ry 10, with the top-left handle at (30,40) dragged to
			// (10,30). The fixed corner is (70,60), so the result is cx 40, cy 45, rx 30, ry 15,
			// and the handle becomes (10,30). Dragging past the fixed corner flips it: toX 90
			// gives cx 80, rx 10 and handle x 90, which matches the right-side branches on the
			// next call.
			cx = (toX + right) / 2.0f;
			cy = (toY + bottom) / 2.0f;
			rx = Math.abs(toX - right) / 2.0f;
			ry = Math.abs(toY - bottom) / 2.0f;

			selectedPoint.x = (toX <= right) ? cx - rx : cx + rx;
			selectedPoint.y = (toY <= bottom) ? cy - ry : cy + ry;
		} else if (selectedPoint.x == left && selectedPoint.y == bottom) {
			cx = (toX + right) / 2.0f;
			cy = (toY + top) / 2.0f;
			rx = Math.abs((toX - right)) / 2.0f;
			ry = Math.abs((toY - top)) / 2.0f;
	
			selectedPoint.x = (toX <= right) ? cx - rx : cx + rx;
			selectedPoint.y = (toY >= top) ? cy + ry : cy - ry;
		} else if (selectedPoint.x == right && selectedPoint.y == bottom) {
			cx = (toX + left) / 2.0f;
			cy = (toY + top) / 2.0f;
			rx = Math.abs((toX - left)) / 2.0f;
			ry = Math.abs((toY - top)) / 2.0f;
	
			selectedPoint.x = (toX >= left) ? cx + rx : cx - rx;
			selectedPoint.y = (toY >= top) ? cy + ry : cy - ry;
		} else if (selectedPoint.x == right && selectedPoint.y == top) {
			cx = (toX + left) / 2.0f;
			cy = (toY + bottom) / 2.0f;
			rx = Math.abs((toX - left)) / 2.0f;
			ry = Math.abs((toY - bottom)) / 2.0f;
	
			selectedPoint.x = (toX >= left) ? cx + rx : cx - rx;
			selectedPoint.y = (toY <= bottom) ? cy - ry : cy + ry;
		}
		rebuildPath();	
	}
	
	@Override
	public void scaleBy(float factor) {
		// The path is not rebuilt here; refresh rebuilds it from the scaled values.
		super.scaleBy(factor);
		cx *= factor;
		cy *= factor;
		rx *= factor;
		ry *= factor;
	}

	@Override
	public void copyFrom(SvgElement source) {
		super.copyFrom(source);
		// Throws ClassCastException when source is not an SvgEllipse.
		SvgEllipse ellipse = (SvgEllipse)source;
		
		this.cx = ellipse.cx;
		this.cy = ellipse.cy;
		this.rx = ellipse.rx;
		this.ry = ellipse.ry;
	}

	@Override
	public void drawContent(Canvas canvas) {
		// Ignore deleted element
		if (!isDrawable()) {
			return;
		}

		// Nothing is drawn when there is no stroke color.
		if (null == path) {
			rebuildPath();
		}
	
		// Stroke paint
		Paint strokePaint = createStrokePaint();
		if (strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}
	}
	
	@Override
    public void rebuildPath() {
        if (path == null) {
            path = new Path();
        } else {
            // Rewinding reuses the Path object, which copyFrom shares between copies, so the
            // rebuilt outline shows in every element holding it.
            path.rewind();
        }
        RectF rect = new RectF();
        rect.top = getCy() - getRy();
        rect.bottom = getCy() + getRy();
        rect.left = getCx() - getRx();
        rect.right = getCx() + getRx();
        path.addOval(rect, Path.Direction.CCW);
        
        // Runs setPath to refresh the cached stroke-inflated bounds.
        this.setPath(path);
	
    }
}
