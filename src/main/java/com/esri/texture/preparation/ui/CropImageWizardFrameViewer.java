package com.esri.texture.preparation.ui;

import com.esri.texture.preparation.Activator;
import com.esri.texture.preparation.rectify.geom2D.AngleVector2D;
import com.esri.texture.preparation.rectify.geom2D.Segment2D;
import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.geom2D.op.PerspectiveFrame;
import com.esri.texture.preparation.rectify.image.op.facade.FindFacadeEstimateSetMorph;
import com.esri.texture.preparation.rectify.image.op.transform.AutoRectify;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.corebounce.frame.inspector.FrameViewer;
import org.corebounce.img.ImageScaler;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.trans.C3DScale;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3Df;
import org.corebounce.threads.Exec;
import org.corebounce.ui.SWTAsyncExecution;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.util.Version;
import org.corebounce.video.Frame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class CropImageWizardFrameViewer extends FrameViewer implements MouseListener, MouseMoveListener, MouseWheelListener {

	protected static final float scaleAugment = 1.8f;

	protected static final float Z = -500;
	
	protected static final float R = 5;
	
	protected static final Vector3Df unitVectZ = new Vector3Df(0f, 0f, 1f);
	
	protected Frame inFrame;
	
	protected Frame inFrameScaled;
	
	protected BufferedImage inImageScaled;
	
	protected float[][][] inDataScaled;
	
	protected int inWidth;

	protected int inHeight;
	
	protected float panelWidth, panelHeight;

	protected C3DQuad rectiQuad;

	protected C3DLine[] rectiHandles;

	// saves initial outer frame location (used to rectify) as well as initial croplines
	AutoRectify autoRect; 
	Frame autoRectFindFrame = null;
	
	// relative vanishing points computed on the nudged frame
	protected AngleVector2D[] autoRectRelVPs;

	// quad topologically referenced location
	protected int rectiQuadIthCorner = texture.getChildrenCount(); 

	protected int rectiQuadIthHandle = -1;
	
	protected int rectiQuadIthHandleSide = -1;
	
	protected int rectiQuadIthSide = -1;
	
	protected Cursor cursorArrow;

	protected Cursor cursorCross;

	protected Cursor cursorMoveX;

	protected Cursor cursorMoveY;
	
	protected Cursor cursorMoveAll; 

	protected Cursor cursorDrag = null;

	protected boolean use18x18MACCursors = false;

	protected boolean useInvisibleDragCursor = true;

	protected boolean isDragging = false;

	boolean hasPresetRectiFrame = false;
	
	boolean useGuess = true;

	RectifyJob rectiJob = null;
	
	private Timer rectiJobTimer = new Timer();

	private TimerTask rectiJobTimerTask = null;

	private int fastAreaMax = 250000; // area above which rectification is down scaled
	
	/**
	 * Constructor 
	 * 
	 * @param parent Composite
	 * @param inFrame Frame
	 * @param backgroundColor org.eclipse.swt.graphics.Color
	 * @param preferences IC3DPreferencesCallback
	 */
	public CropImageWizardFrameViewer(Composite parent, Frame inFrame, Color backgroundColor,
			IC3DPreferencesCallback preferences) {
		super(parent, inFrame, backgroundColor, preferences);

		cursorArrow = SWTUtilities.getCursor(SWT.CURSOR_ARROW);
		cursorCross = SWTUtilities.getCursor(SWT.CURSOR_CROSS);
		if (Version.getOS() == Version.OS.MACOSX) { 
			if (use18x18MACCursors) { // Mac OS: 18x18 cursor for rectification
				cursorMoveX = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveLeftRight_18x18.png", 8, 8); 
				cursorMoveY = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveUpDown_18x18.png", 8, 8);
				cursorMoveAll = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveAll_18x18.png", 8, 8);
			} else {
				cursorMoveX = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveLeftRight.png", 8, 8); 
				cursorMoveY = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveUpDown.png", 8, 8);
				cursorMoveAll = SWTUtilities.getCursor(Activator.ID, "icons/MACCursorMoveAll.png", 8, 8);
			}
			if (useInvisibleDragCursor)
				cursorDrag = SWTUtilities.getCursor(Activator.ID, "icons/CursorInvisible.png", 8, 8);
		} else { // other platforms
			cursorMoveX = SWTUtilities.getCursor(SWT.CURSOR_SIZEWE); 
			cursorMoveY = SWTUtilities.getCursor(SWT.CURSOR_SIZENS);		
			cursorMoveAll = SWTUtilities.getCursor(SWT.CURSOR_SIZEALL);
		}
	
		setCursor(cursorArrow);

		addMouseListener(this);
		addMouseMoveListener(this);
		addMouseWheelListener(this);
	}
	
	private void initQuadAndHandles() {
		// first time init of outer quad and handles

		// quad
		C3DLineStyle lineStyleOuterQuad = new C3DLineStyle(3f, C3DLineStyle.WidthMode.ABSOLUTE);
		rectiQuad = new C3DQuad(new float[][] {
				{ -R, -R, Z },
				{ R, -R, Z },
				{ R, R, Z },
				{ -R, R, Z }
		}, true, new C3DColor(C3DColor.RED, 0.5f));
		lineStyleOuterQuad.add(rectiQuad);

		// handles (sharing same line width as quad)
		C3DLineStyle styleHandles = new C3DLineStyle(3f, C3DLineStyle.WidthMode.ABSOLUTE);
		rectiHandles = new C3DLine[4];
		for (int i = 0; i < 4; i++) {
			C3DLine handle = new C3DLine(new C3DColor(C3DColor.YELLOW, 0.5f));
			handle.set(new Vector3Df(), new Vector3Df(), new Vector3Df());
			rectiHandles[i] = handle;
			styleHandles.add(handle);
		}

		// add quad (and handles) in overlay node
		C3DINode overlay = ((C3DScene) getC3DContext().getRenderCore()).getOverlay();
		overlay.add(lineStyleOuterQuad);
		overlay.add(styleHandles);
	}

	protected static C3DScale calcScale(Frame frame) {
		// The x scale is 18 and the y scale is 18 * height / width, matching panelWidth and
		// panelHeight. Example: 1000 x 500 gives y = 9.
		return new C3DScale(18f, (float) frame.dimJ/frame.dimI * scaleAugment * 10f,
				scaleAugment * 10f, new C3DNode[] {});
	}
	
	@Override
	public void setFrame(Frame inFrame) {
		super.setFrame(inFrame);

		// in frame normal and scaled ("high" and "low" resolution)
		this.inFrame = inFrame;
		inWidth = inFrame.dimI;
		inHeight = inFrame.dimJ;

		int area = inWidth * inHeight;
		int maxArea = 800 * 800;
		
		this.inFrameScaled = this.inFrame;
		// Images above 800 x 800 = 640,000 pixels get a reduced copy for display. Rectification
		// still uses inFrame at full resolution.
		if (area > maxArea) {
			this.inFrameScaled = Frame.newFrame(ImageScaler.getScaledInstance(this.inFrame.toBufferedImage(), maxArea));
		}
		
		panelWidth = 18f;
		panelHeight = 18f * (float) inHeight / inWidth;
		
		// The quad and handles are created once and added to the overlay once, then reused on
		// every later setFrame.
		if (rectiQuad == null) {
			initQuadAndHandles();
		}
		
		C3DScale scale = calcScale(this.inFrame);
		C3DScale n = (C3DScale) texture.getChild(0);
		n.x(scale.x()); 
		n.y(-scale.y()); // negative: flips the texture vertically
		n.z(scale.z());
		
		this.inImageScaled = this.inFrameScaled.toBufferedImage();

		// INIT images

		autoRect = new AutoRectify(inFrame.toBufferedImage()); // uses "high" resolution of original image
	
		// CALCULATION of outer frame

		PerspectiveFrame pFrame = useGuess ? autoCropGuess() : autoRect.computeOuterFrame();
		// With no frame, the quad and vanishing points keep their previous values.
		if (pFrame == null) { // no frame found: stop
			return;
		}
		
		// FRAME
		
		// rectified image: init outer quad
		Vector2D relVertices[] = pFrame.getRelativeFrameVerts();
		for (int i = 0; i < 4; i++) {
			rectiQuad.setPoint(i, relVertToPanelCoords(relVertices[i]));
		}		
		updateHandles();

		// CROP LINES
		
		AngleVector2D relVPs[] = pFrame.getRelativeVPs();	
		
		// relVertToPanelCoords flips the y axis, so direction angles are negated to stay valid in
		// panel coordinates.
		relVPs[0].angle = -relVPs[0].angle;  // mirror angle (about y-axis)
		relVPs[1].angle = -relVPs[1].angle;	 // mirror angle
		
		/* panel coord vanishing points: points coord are shifted relative to origin) */
		autoRectRelVPs = relVPsToPanelCoordVPs(relVPs);
	}

	PerspectiveFrame autoCropGuess() {
		
		// use AutoRectify engine to initialize subsequent steps of the guess 
		// start with outer Frame calculation 
		PerspectiveFrame pFrame = autoRect.computeOuterFrame();

		if (!autoRect.getOuterFrame().isConvex()) {
			// crop line edges cross: use "standard" frame instead
			float dim = 9;
			float aspect = (float) inFrame.dimJ/inFrame.dimI;
			float halfWidth = dim;
			float halfHeight = aspect * dim;
			rectiQuad.setPoint(0, -halfWidth, +halfHeight, Z);
			rectiQuad.setPoint(1, +halfWidth, +halfHeight, Z);
			rectiQuad.setPoint(2, +halfWidth, -halfHeight, Z);
			rectiQuad.setPoint(3, -halfWidth, -halfHeight, Z);
			updateFrame(true);
			updateHandles();
			return pFrame;
		}
		
		// estimate crop lines
	
		// use scaled image for facade estimation
		autoRect.execute(); 
		
		BufferedImage img = autoRect.getOutImage();
		int w = img.getWidth();
		int h = img.getHeight();

		// Scales the rectified image to about 1,000,000 pixels for facade detection, shrinking or
		// enlarging as needed. Example: 2000 x 2000 gives alpha 0.5 and a 1000 x 1000 image.
		double alpha = Math.sqrt(1000.*1000. / (w * h));
		BufferedImage imgSmall = ImageScaler.getScaledInstance(img, (int) (w * alpha), (int) (h * alpha),
				RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
	
		FindFacadeEstimateSetMorph faceFinder = new FindFacadeEstimateSetMorph(imgSmall);
		faceFinder.execute();
		Rectangle rect  = faceFinder.getFacadeBounds();
		if (rect == null)
			return pFrame;
				
		// crop line (in scaled image)
		int leftX = rect.x;
		int rightX = leftX + rect.width;
		int topY = rect.y;
		int bottomY = topY + rect.height;
	
		// convert to original scale
		leftX = (int) (leftX/alpha);
		rightX = (int) (rightX/alpha);
		topY = (int) (topY/alpha);
		bottomY = (int) (bottomY/alpha);
		
		// crop lines (in original pane image "warped" coords)
		float[] vUL = autoRect.warp.unwarp(leftX, topY);
		float[] vUR = autoRect.warp.unwarp(rightX, topY);
		float[] vBL = autoRect.warp.unwarp(leftX, bottomY);
		float[] vBR = autoRect.warp.unwarp(rightX, bottomY);	
			
		// The corner order is upper-left, upper-right, lower-right, lower-left, the same order as
		// the quad points 0..3.
		Vector2D z[] = new Vector2D[4];
		z[0] = new Vector2D(vUL[0], vUL[1]);
		z[1] = new Vector2D(vUR[0], vUR[1]);
		z[2] = new Vector2D(vBR[0], vBR[1]);
		z[3] = new Vector2D(vBL[0], vBL[1]);		
			
		// update frame and crop lines with estimated crop lines
		pFrame.updateFrame(z);		
			
		return pFrame;
	}
	
	private Vector3Df relVertToPanelCoords(Vector2D v) {
		// Maps relative image coordinates (0..1, y down) to panel coordinates (centered, y up).
		// Example: relative (0, 0) gives (-panelWidth/2, +panelHeight/2), the top-left corner.
		// panelCoordsToRelVert is the exact inverse.
		return new Vector3Df((float) (v.c[0] - 0.5) * panelWidth,
				panelHeight - (float) (v.c[1] + 0.5) * panelHeight, Z);
	}
	
	protected Vector2D panelCoordsToRelVert(Vector3Df v) {
		return new Vector2D(v.c[0]/panelWidth +0.5, 0.5 - v.c[1]/panelHeight);
	}

	protected AngleVector2D[] relVPsToPanelCoordVPs(AngleVector2D[] relVPs) {
		// determines same vectors AngleVector2D in panel coords (shifted origin!)
		AngleVector2D[] panelVPs = new AngleVector2D[2];
		for (int i=0; i<2; i++) {
			panelVPs[i] = new AngleVector2D(null, relVPs[i].angle);
			if (relVPs[i].v != null) {
				Vector3Df v = relVertToPanelCoords(relVPs[i].v);
				panelVPs[i].v = new Vector2D(v.c[0], v.c[1]);
			}
		}
		return panelVPs;
	}
	
	public Vector3Df mapToFacade(UIVector uiVector) {
		return getC3DContext().mapToRenderCoordinatesPlanar(uiVector, unitVectZ, -Z);
	}

	// adjust frame and quad from mouse position

	public void mouseMove(MouseEvent e) {
		if (isDragging) {
			setCursor(cursorDrag);
			// A corner hit does not reset the side and handle indices. Testing the corner first
			// keeps those stale values from being used.
			if (rectiQuadIthCorner >= 0) { // drag vertex
				Vector3Df worldPos = mapToFacade(UIVector.fromSWT(e.x, e.y));
				// The mapped z is overwritten so the dragged corner stays in the quad's plane at
				// Z.
				worldPos.c[2] = Z;
				rectiQuad.setPoint(rectiQuadIthCorner, worldPos);

				updateFrame(true);
				
			} else if (rectiQuadIthSide >= 0) { // drag side
				Vector3Df worldPos = mapToFacade(UIVector.fromSWT(e.x, e.y));
				Vector2D P = new Vector2D(worldPos.c[0], worldPos.c[1]);

				Vector2D v0 = null;
				Vector2D v2 = null;

				Vector3Df points[] = rectiQuad.getPoints();
				Vector2D z[] = new Vector2D[4];
				for (int i = 0; i < 4; i++) {
					z[i] = new Vector2D(points[i].c[0], points[i].c[1]);
				}


				// Sides 0 (corners 0-1) and 2 (corners 3-2) are the top and bottom edges. The new
				// edge runs through the mouse point and the vanishing point, or along the
				// vanishing angle when no point is given. It is then cut with the left and right
				// edges to get its two corners.
				boolean isVertAngle = rectiQuadIthSide == 0 || rectiQuadIthSide == 2;
				if (isVertAngle) { // adapt horiz crop line

					Straight2D g = null;
					if (autoRectRelVPs[0].v != null) { // line given through 2-Point
						g = new Straight2D(autoRectRelVPs[0].v , P, false);
					} else { // line given through angle
						g = new Straight2D(P, Vector2D.X.vec().rotate(autoRectRelVPs[0].angle), true);
					}

					Straight2D hL = new Straight2D(z[0], z[3], false);
					Straight2D hR = new Straight2D(z[1], z[2], false);

					int i0 = (rectiQuadIthSide == 0) ? 0 : 3;
					int i2 = (rectiQuadIthSide == 0) ? 1 : 2;
					v0 = g.cut(hL);
					rectiQuad.setPoint(i0, new Vector3Df(v0.c[0], v0.c[1], Z));

					v2 = g.cut(hR);
					rectiQuad.setPoint(i2, new Vector3Df(v2.c[0], v2.c[1], Z));

				} else {	// adapt vert crop line

					// Sides 1 (corners 1-2) and 3 (corners 0-3) are cut with the top edge (0-1)
					// and the bottom edge (2-3) in the same way.
					Straight2D g = null;
					if (autoRectRelVPs[1].v != null) { // line given through 2-Point
						g = new Straight2D(autoRectRelVPs[1].v, P, false);
					} else { // line given through angle
						g = new Straight2D(P, Vector2D.X.vec().rotate(autoRectRelVPs[1].angle), true);
					}

					Straight2D vT = new Straight2D(z[0], z[1], false);
					Straight2D vB = new Straight2D(z[2], z[3], false);

					int i0 = (rectiQuadIthSide == 1) ? 1 : 0;
					int i2 = (rectiQuadIthSide == 1) ? 2 : 3;
					v0 = g.cut(vT);
					rectiQuad.setPoint(i0, new Vector3Df(v0.c[0], v0.c[1], Z));

					v2 = g.cut(vB);
					rectiQuad.setPoint(i2, new Vector3Df(v2.c[0], v2.c[1], Z));
				}
				
				// update frame but not crop lines
				updateFrame(false);

			} else if (rectiQuadIthHandle >= 0) { // drag handle

				Vector3Df dragHandle = mapToFacade(UIVector.fromSWT(e.x, e.y));
				Vector2D handleReferenced = new Vector2D(dragHandle.c[0], dragHandle.c[1]);

				Vector3Df points[] = rectiQuad.getPoints();
				Vector2D z[] = new Vector2D[4];
				for (int i = 0; i < 4; i++) {
					z[i] = new Vector2D(points[i].c[0], points[i].c[1]);
				}
				// The grabbed side pivots about its far corner to pass through the mouse point.
				// The dragged corner slides along the other adjacent side to the intersection.
				// Handle side 0 means the grabbed side runs toward vertexBefore, and 1 means it
				// runs toward vertexAfter, as set in updateRectiQuadSnap.
				Vector2D vertex = z[rectiQuadIthHandle];
				Vector2D vertexBefore = z[(rectiQuadIthHandle+3)%4];
				Vector2D vertexAfter = z[(rectiQuadIthHandle+1)%4];
				Straight2D vector;
				if (rectiQuadIthHandleSide == 0) {
					vector = new Straight2D(vertex, vertexAfter, false);
				}
				else {
					vector = new Straight2D(vertex, vertexBefore, false);
				}
				int i0 = rectiQuadIthHandle;
				Straight2D corner;
				if (rectiQuadIthHandleSide == 0) {
					corner = new Straight2D(handleReferenced, vertexBefore, false);
				}
				else {
					corner = new Straight2D(handleReferenced, vertexAfter, false);
				}

				Vector2D v0 = vector.cut(corner);
				rectiQuad.setPoint(i0, new Vector3Df(v0.c[0], v0.c[1], Z));

				// update frame and crop lines
				updateFrame(true);
			}

			redraw();
			rectify();
			updateHandles();

		} else {
			updateRectiQuadSnap(UIVector.fromSWT(e.x, e.y));
		
			updateAutoRectifyCursor();
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		isDragging = true;
	}

	public void mouseUp(MouseEvent e) {
		// The cursor is chosen from the last snap state before dragging ends.
		updateAutoRectifyCursor();
		isDragging = false;
	}

	public void mouseScrolled(MouseEvent e) {
		// Zooming changes world units per pixel, so the handle lengths are recomputed.
		updateHandles();
	}

	private static Vector2D pt2D(UIVector v) {
		Point p = v.getSWT();
		return new Vector2D(p.x, p.y);
	}

	/**
	 * Determines which corner, side or handle of the outer quad is hit.
	 * @param v UIVector
	 * @return boolean
	 */
	protected boolean updateRectiQuadSnap(UIVector v) {
		final double DEFAULT_SNAP_RADIUS_SWT = 8;
		final double DEFAULT_SEL_RADIUS_SWT = 40;
		
		// check for outer quad corner hit
		final double RADIUS = DEFAULT_SNAP_RADIUS_SWT;
		final double R2_SWT = DEFAULT_SEL_RADIUS_SWT;
		
		int k;
		Vector3Df[] scenePoints = rectiQuad.getPoints();
		UIVector[] swtPoints = new UIVector[4];
		C3DContext c3dContext = getC3DContext();
		
		for (k = 0; k<4; k++) {
			swtPoints[k] = c3dContext.mapToViewport(scenePoints[k]).getScreenPos();
		}

		// The priority order is corner (within 8 px), then side (within 8 px of the segment). Near
		// either end of a hit side, the side counts as a handle grab within min(40 px, 1/5 of the
		// side). Example: a 100 px side gives a 20 px handle zone.
		rectiQuadIthCorner = -1;
		for (k = 0; k < 4; k++) {
			if (swtPoints[k].distanceSWT(v) <= RADIUS) {
				rectiQuadIthCorner = k;
				break;
			}
		}
		
		if (rectiQuadIthCorner < 0) {
			double r2;
			
			Vector2D vx = pt2D(v);

			// check for outer quad side, crop line, and handle hit
			rectiQuadIthSide = -1;
			rectiQuadIthHandle = -1;
			rectiQuadIthHandleSide = -1;

			// limit handle length to fraction of side (max. 20%)
			float[] sideLength = new float[4];
			for (int i = 0; i < 4; i++) {
				int iNext = (i+1)%4;
				sideLength[i] = swtPoints[i].distanceSWT(swtPoints[iNext]) / 5f;
			}

			r2 = R2_SWT;
			
			// check for shared side hit
			for (int i = 0; i < 4; i++) {
				int iNext = (i < 3) ? i + 1 : 0;
				Segment2D side = new Segment2D(pt2D(swtPoints[i]), pt2D(swtPoints[iNext]));

				if (side.distance(vx) <= RADIUS)  {
					// side hit: check for handle hit
					if (swtPoints[i].distanceSWT(v) <= Math.min(r2, sideLength[i])) {
						rectiQuadIthHandle = i;
						rectiQuadIthHandleSide = 1;
						break;
					} else if (swtPoints[iNext].distanceSWT(v) <= Math.min(r2, sideLength[i])) {
						rectiQuadIthHandle = iNext;
						rectiQuadIthHandleSide = 0;
						break;
					} else {
						// no handle hit: hit referrs to side
						rectiQuadIthSide = i;
						break;
					}
				}
			}			
		}
		
		if (rectiQuadIthCorner < 0 && rectiQuadIthSide < 0 && rectiQuadIthHandle < 0)
			return false; // nothing hit
		else
			return true;
	}
	
	protected boolean updateAutoRectifyCursor() {
		if (rectiQuadIthCorner >= 0) { // use xy arrows
			if (rectiQuadIthCorner == 0 || rectiQuadIthCorner == 2)
				setCursor(cursorMoveAll); 
			else
				setCursor(cursorMoveAll);
			return true;
		} else if (this.rectiQuadIthSide >= 0 || rectiQuadIthHandle >= 0) {
			int side;
			if (this.rectiQuadIthSide >= 0) {
				side = this.rectiQuadIthSide;
			} else if (rectiQuadIthHandleSide == 0) {
				// The handle on side 0 belongs to the side ending at this corner, so the cursor
				// follows that side's orientation.
				side = (rectiQuadIthHandle+3) % 4;				
			} else {
				side = rectiQuadIthHandle;				
			}
			if (side == 0 || side == 2)
				setCursor(cursorMoveY); // y arrow
			else
				setCursor(cursorMoveX); // x arrow
			return true;
		} else {
			setCursor(cursorArrow);
			return false;
		}
	}
	
	private void updateFrame(boolean updateCropLines) {
		Vector3Df points[] = rectiQuad.getPoints();

		// transform to perspective frame
		Vector2D z[] = new Vector2D[4];
		for (int i = 0; i < 4; i++) {
			z[i] = panelCoordsToRelVert(points[i]);
		}
	
		PerspectiveFrame pFrame = autoRect.getOuterFrame();
		pFrame.updateFrame(z);		
		
		// results in adapted crop line (vanishing points)
		if (updateCropLines) {
			autoRectRelVPs = relVPsToPanelCoordVPs(pFrame.getRelativeVPs());
		}
	}

	@Override
	public void redraw() {
		doRedraw(Exec.ASYNC);
	}
	
	public void updateHandles() {
		Vector3Df points[] = rectiQuad.getPoints();
	
		Vector3Df handleStart = mapToFacade(UIVector.fromSWT(0, 0));
		Vector3Df handleEndBound = mapToFacade(UIVector.fromSWT(0, 40));
		// The handle length is the world length of 40 screen pixels, so handles keep their
		// on-screen size under zoom. 1.1 is used when the viewport mapping returns null.
		float handleLength = (handleStart != null) ? handleStart.distance(handleEndBound) : 1.1f;

		float[] sideLength = new float[4];
		for (int i = 0; i < 4; i++) {
			int iNext = (i+1) % 4;
			sideLength[i] = points[i].distance(points[iNext]) / 5f;
		}

		for (int i = 0; i < 4; i++) {
			C3DLine handle = rectiHandles[i];
			Vector3Df p = points[i];

			// modify line length to fraction of adjacent sides (20% max.)
			int iBefore = (i+3) % 4;
			// Each arm is capped at 1/5 of its adjacent side, matching the handle hit zone in
			// updateRectiQuadSnap.
			Vector3Df handleBefore = p.add(points[(i + 3) % 4].sub(p).normalize().mul(Math.min(handleLength, sideLength[iBefore])));
			// modify line to be z-ahead before crop lines
			handleBefore.c[2] += 1f;
			Vector3Df handleAfter = p.add(points[(i + 1) % 4].sub(p).normalize().mul(Math.min(handleLength, sideLength[i])));
			// modify line to be z-ahead before crop lines
			handleAfter.c[2] += 1f;

			handle.set(handleBefore, p, handleAfter);
		}
	}

	public void rectify() {
		// Each drag event calls rectify(). Stopping the running job and cancelling the pending
		// full-size task keeps only the latest geometry, so the full-size pass starts only after
		// 200 ms without another call.
		if (rectiJob != null) {
			rectiJob.stop();
		}
		if (rectiJobTimerTask != null) {
			rectiJobTimerTask.cancel();
		}
		
		// copy previous rectification "steps" info (uses current outer rect. frame) 
		autoRect = autoRect.copyWithOuterFrame();
		Point2D.Double frameDims = autoRect.getOuterFrame().getFrameDimensions(); 
		
		// use down scaling determined by ratio of max. size and output size
		int downScale = 5;
		{
			// set downscale 
		
			// Example: a 2000 x 2000 output frame gives 4,000,000 / 250,000 = 16, sqrt 4, log2 2,
			// plus 0.5 is 2.5, ceil 3. RectifyJob treats this as a step count, so its first pass
			// runs at scale 1 << 2 = 4. An area of 62,500 gives ceil(-0.5) = 0, which the clip
			// below raises to 1 (full size).
			downScale = (int) Math.ceil(Math.log(Math.sqrt(frameDims.x * frameDims.y / fastAreaMax)) / Math.log(2) + 0.5);
			
			// clip to maximal usable scale
			if (downScale < 1) {
				downScale = 1;
			}
		}

		// delayed full size job (downScale == 1), started after timerDelay has expired
		final long timerDelay = 200; 
		
		final Display display = getDisplay();
		rectiJobTimerTask = new TimerTask() {
			@Override
			public void run() {
				// full size job, started on the UI thread, which owns rectiJob, with its own copy of
				// autoRect, on which the down scaled job may still be running
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						rectiJob = new RectifyJob(autoRect.copyWithOuterFrame(), 1);
						rectiJob.start();
					}
				});
			}
		};
		try {
			rectiJobTimer.schedule(rectiJobTimerTask, timerDelay);
		} catch (IllegalStateException e) { // timers cannot be restarted
			rectiJobTimer = new Timer();	
			rectiJobTimer.schedule(rectiJobTimerTask, timerDelay);
		}

		// start down scaled job
		rectiJob = new RectifyJob(autoRect, downScale);
		rectiJob.start();
	}
	
	// ************* rectify listeners ************
	
	private ArrayList<RectifyListener> rectifyListners = new ArrayList<RectifyListener>();
	
	public static class RectifyEvent {
		public Frame rectifiedFrame;
		
		public RectifyEvent(Frame rectifiedFrame){
			this.rectifiedFrame = rectifiedFrame;
		}
	}

	public interface RectifyListener {
		public void rectified(RectifyEvent re);
	}

	public void addRectifyListener (RectifyListener rectifyListener) {
		rectifyListners.add(rectifyListener);
	}

	public void removeRectifyListener (RectifyListener rectifyListener) {
		rectifyListners.remove(rectifyListener);
	}

	/**
	 * Listeners must not add or remove listeners inside rectified(), because the ArrayList
	 * iterator would throw ConcurrentModificationException.
	 */
	void notifyRectifyListeners (Frame rectifiedFrame)  {
		RectifyEvent e = new RectifyEvent(rectifiedFrame);
		for (RectifyListener rl : rectifyListners) {
			rl.rectified(e);
		}
	}

	class RectifyJob extends SWTAsyncExecution<Frame> {
		private boolean doDrawSizerLine = false;
		
		private AutoRectify autoRect; // starting rectification step
		private int nSteps = 5; // total rectification steps to run
		private int iStep = 0; // current iteration

		public RectifyJob(AutoRectify autoRect, int nSteps) {
			this.autoRect = autoRect;
			this.nSteps = nSteps;
			this.iStep = 0;			
		}

		public void start() {
			SWTAsyncExecution.execute(this, true);
		}
	
		public void stop() {
			if (autoRect != null) {
				autoRect.stop();
			}
		}
		
		@Override
		public Frame asyncExecution() { // invoked by SWT job 
			// The scale factor is 2^(nSteps - 1 - iStep). nSteps = 1 always yields 1, which is
			// full size.
			int downScale = 1<<(nSteps -1 -iStep);
			
			autoRect.setDownScale(downScale);
			autoRect.execute(); // takes time

			return autoRect.getOutFrame();
		}

		@Override
		public void swtCompletion(Frame frame) { 
			// The completion arrives after the background work, when the viewer may already be
			// disposed.
			if (frame == null || CropImageWizardFrameViewer.this.isDisposed())
				return;
			
			if (doDrawSizerLine)
				frame = drawSizerLine(frame);
			
			CropImageWizardFrameViewer.this.notifyRectifyListeners(frame);
			
			iStep ++;
			// Any completing job clears the shared rectiJob field.
			if (iStep >= 1)
				rectiJob = null;
			else {
				autoRect = autoRect.copyWithOuterFrame(); 
				SWTAsyncExecution.execute(this, true);		
			}
		}
		
		private Frame drawSizerLine(Frame frame) {
			// draw sizer line as an overlay to the resulting frame (for debugging only)
			BufferedImage image = frame.toBufferedImage();
			Graphics2D g = image.createGraphics();
			g.setStroke(new BasicStroke(3f));
			
			PerspectiveFrame pFrame = autoRect.pOuterFrame;
		
			int w = image.getWidth();
			int x0 = w/2;
			int y0 = image.getHeight()/2;
			
			// f converts output-frame units to image pixels. The cut points are offsets from the
			// image center.
			double f = w / pFrame.outWidth;
			int x1 = x0 + (int) (pFrame.outCut1.c[0] * f);
			int y1 = y0 + (int) (pFrame.outCut1.c[1] * f);
			int x2 = x0 + (int) (pFrame.outCut2.c[0] * f);
			int y2 = y0 + (int) (pFrame.outCut2.c[1] * f);
			g.setColor(java.awt.Color.GREEN);
			g.drawLine(x1, y1, x2, y2);
			g.dispose();			
			
			return Frame.newFrame(image);
		}
	}
}
