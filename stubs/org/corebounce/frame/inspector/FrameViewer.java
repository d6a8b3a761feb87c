/*
 * Stand-in for the host's renderer: org.corebounce.frame.inspector.FrameViewer, a view that shows
 * a Frame and its scene's overlay. Not rebuilt: a plain SWT Canvas with one fixed 2D orthographic
 * view (world x right, world y up, origin at the canvas centre, z not shown). The frame is the
 * unit square scaled by the texture's C3DScale (sx, sy): with sy > 0 its row 0 is at the top, with
 * sy < 0 at the bottom. It fills the canvas with a 10 % margin; the overlay's quads and lines are
 * painted over it. The C3DContext maps with the same numbers, so its mappings are exact inverses
 * of what is painted.
 */
package org.corebounce.frame.inspector;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.preferences.C3DDefaultPreferences;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.trans.C3DScale;
import org.corebounce.math.Vector3Df;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.video.Frame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class FrameViewer extends Canvas implements IC3DRenderHost {
	/** Child 0 is the C3DScale of the painted frame. */
	protected final C3DNode texture;

	private final C3DScale scale;
	private final C3DScene scene = new C3DScene();
	private final C3DContext context = new C3DContext(scene);
	private final Color backdrop;
	private Frame frame;

	/** The picture of imageFrame, its row 0 at the top when imageRow0Top, and a copy at the painted size. */
	private Image image, sizedImage;
	private Frame imageFrame;
	private boolean imageRow0Top;

	public FrameViewer(Composite parent, Frame frame, Color backdrop, IC3DPreferencesCallback preferences) {
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		this.frame = frame;
		this.backdrop = backdrop;
		scale = calcScale(frame);
		C3DINode t = new C3DINode();
		t.add(scale);
		texture = t;
		context.setMapping(new C3DContext.Mapping() {
			@Override
			public UIVector toScreen(float x, float y) {
				return FrameViewer.this.toScreen(x, y);
			}

			@Override
			public float[] toWorld(UIVector v) {
				return FrameViewer.this.toWorld(v);
			}
		});
		scene.attach(this);
		addPaintListener(e -> paint(e.gc));
		addDisposeListener(e -> {
			disposeImage();
			scene.detach(this);
		});
	}

	/** The texture scale of a frame: 10 units wide, 10 * dimJ / dimI high. */
	protected static C3DScale calcScale(Frame frame) {
		return new C3DScale(10f, 10f * frame.dimJ / frame.dimI, 10f);
	}

	/** Shows the frame, its texture scale reset to calcScale. */
	public void setFrame(Frame frame) {
		this.frame = frame;
		C3DScale s = calcScale(frame);
		scale.x(s.x());
		scale.y(s.y());
		scale.z(s.z());
		doRedraw(Exec.ASYNC);
	}

	public C3DScale getScale() {
		return scale;
	}

	/** Resets the view; there is one fixed view, so this only redraws. */
	public void setCamera(C3DDefaultPreferences preferences) {
		doRedraw(Exec.ASYNC);
	}

	/** Paints again later on the UI thread, unless disposed by then. */
	public void doRedraw(Exec exec) {
		if (isDisposed())
			return;
		getDisplay().asyncExec(() -> {
			if (!isDisposed())
				super.redraw();
		});
	}

	@Override
	public C3DContext getC3DContext() {
		return context;
	}

	// -------------------------------------------------------------------------------- mapping

	/** Pixels per world unit: the scaled frame with a 10 % margin fits the canvas; 0 when nothing fits. */
	private double pixelsPerUnit() {
		Point size = getSize();
		double ppu = Math.min(size.x / (Math.abs(scale.x()) * 1.1), size.y / (Math.abs(scale.y()) * 1.1));
		return ppu > 0 && !Double.isInfinite(ppu) ? ppu : 0;
	}

	private UIVector toScreen(float x, float y) {
		Point size = getSize();
		double ppu = pixelsPerUnit();
		return UIVector.fromSWT((int) Math.round(size.x / 2.0 + x * ppu), (int) Math.round(size.y / 2.0 - y * ppu));
	}

	private float[] toWorld(UIVector v) {
		double ppu = pixelsPerUnit();
		if (ppu == 0)
			return null;
		Point size = getSize();
		Point p = v.getSWT();
		return new float[] { (float) ((p.x - size.x / 2.0) / ppu), (float) ((size.y / 2.0 - p.y) / ppu) };
	}

	// -------------------------------------------------------------------------------- painting

	private void paint(GC gc) {
		Point size = getSize();
		gc.setBackground(backdrop != null ? backdrop : getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.fillRectangle(0, 0, size.x, size.y);
		if (frame == null || pixelsPerUnit() == 0)
			return;

		float hx = Math.abs(scale.x()) / 2, hy = Math.abs(scale.y()) / 2;
		Point topLeft = toScreen(-hx, hy).getSWT();
		Point bottomRight = toScreen(hx, -hy).getSWT();
		int w = bottomRight.x - topLeft.x, h = bottomRight.y - topLeft.y;
		if (w > 0 && h > 0)
			gc.drawImage(sizedImage(w, h, scale.y() > 0), topLeft.x, topLeft.y);

		gc.setAntialias(SWT.ON);
		gc.setLineJoin(SWT.JOIN_ROUND);
		paintOverlay(gc, scene.getOverlay(), 1);
		gc.setAlpha(255);
	}

	private void paintOverlay(GC gc, C3DNode node, float lineWidth) {
		if (node instanceof C3DLineStyle)
			lineWidth = ((C3DLineStyle) node).getWidth();
		if (node instanceof C3DQuad) {
			C3DQuad quad = (C3DQuad) node;
			paintLine(gc, quad.getPoints(), quad.isClosed(), quad.getColor(), lineWidth);
		} else if (node instanceof C3DLine) {
			C3DLine line = (C3DLine) node;
			paintLine(gc, line.getPoints(), false, line.getColor(), lineWidth);
		}
		for (int i = 0; i < node.getChildrenCount(); i++)
			paintOverlay(gc, node.getChild(i), lineWidth);
	}

	private void paintLine(GC gc, Vector3Df[] points, boolean closed, C3DColor color, float lineWidth) {
		int[] xy = new int[2 * points.length];
		for (int i = 0; i < points.length; i++) {
			Point p = toScreen(points[i].c[0], points[i].c[1]).getSWT();
			xy[2 * i] = p.x;
			xy[2 * i + 1] = p.y;
		}
		gc.setForeground(new Color(new RGB(channel(color.r()), channel(color.g()), channel(color.b()))));
		gc.setAlpha(channel(color.a()));
		gc.setLineWidth(Math.round(lineWidth));
		if (closed)
			gc.drawPolygon(xy);
		else
			gc.drawPolyline(xy);
	}

	private static int channel(float f) {
		return Math.max(0, Math.min(255, Math.round(f * 255)));
	}

	/** The frame's picture at w x h pixels, kept until the frame, its orientation or the size change. */
	private Image sizedImage(int w, int h, boolean row0Top) {
		if (image == null || imageFrame != frame || imageRow0Top != row0Top) {
			disposeImage();
			image = new Image(getDisplay(), row0Top ? frame.flipJ().toImageData() : frame.toImageData());
			imageFrame = frame;
			imageRow0Top = row0Top;
		}
		if (sizedImage == null || sizedImage.getBounds().width != w || sizedImage.getBounds().height != h) {
			if (sizedImage != null)
				sizedImage.dispose();
			sizedImage = new Image(getDisplay(), w, h);
			GC gc = new GC(sizedImage);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, frame.dimI, frame.dimJ, 0, 0, w, h);
			gc.dispose();
		}
		return sizedImage;
	}

	private void disposeImage() {
		if (image != null)
			image.dispose();
		if (sizedImage != null)
			sizedImage.dispose();
		image = sizedImage = null;
		imageFrame = null;
	}
}
