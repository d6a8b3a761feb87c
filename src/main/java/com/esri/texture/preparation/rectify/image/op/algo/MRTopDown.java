/*
 * Segments an input image by grouping patch colour histograms across a multi-resolution stack of
 * patch layers. execute reads the input through the ImageOp base, turns ratio, explicit or
 * automatic settings into minimum and maximum patch sizes, builds the layer stack with
 * PatchHistoGroupLayer.createMRLayerStack, and then runs test6. The testN methods are alternative
 * experiments on that same stack. Each stores its results in fields (groups, chosen top-row
 * groups, or parallel lists of images, layers and titles), which the public getters read
 * afterwards. A getter therefore has data only once execute, or the test that fills its fields,
 * has run.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.PatchImageOp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;

import org.corebounce.video.Frame;

public class MRTopDown extends ImageOp {

	private static final boolean DBG = false;
	/**
	 * A value of -1 means "not set". execute derives the sizes from the ratios when those are
	 * valid, and falls back to computeAutoResolutionLimits while minPatchSize is still negative.
	 */
	protected int minPatchSize = -1;
	protected int maxPatchSize = -1;
	/**
	 * These are divisors of the shorter image side, not fractions of it. A larger ratio gives a
	 * smaller patch.
	 */
	protected float minPatchSizeRatio = -1;
	protected float maxPatchSizeRatio = -1;

	protected int autoMinPatchSize = -1;
	/**
	 * Indexed [layer][sub-layer], with sub-layer indexes 0 to 3 in use. MRHistoPatchGroup numbers
	 * its stack nodes in reverse, so node 0 is mrLayerStack[stackDepth - 1] (see test1 and
	 * growDown2).
	 */
	protected PatchHistoGroupLayer[][] mrLayerStack = null;
	protected int stackDepth = -1;
	/**
	 * Filled by test1 with one multi-resolution group per patch of the top layer's sub-layer 3.
	 */
	protected ArrayList<MRHistoPatchGroup> segMRGroups;
	

	public MRTopDown() {
		init();
	}
	
	/**
	 * Each of these constructors runs this() first, so init happens before the input is handed to
	 * the ImageOp base.
	 */
	public MRTopDown(Frame f) {
		this();
		setInFrame(f);
	}
	
	public MRTopDown(BufferedImage img) {
		this();
		setInImage(img);
	}
	
	public MRTopDown(float[][][] d) {
		this();
		setInData(d);
	}
    
	private void init() {
	}
	
	public void setResolutionLimits(int minPS, int maxPS) {
		minPatchSize = minPS;
		maxPatchSize = maxPS;
	}
	
	/**
	 * Overloaded on float so these values are stored as ratios. execute gives them priority over
	 * the int limits when 0 < minPS < maxPS.
	 */
	public void setResolutionLimits(float minPS, float maxPS) {
		minPatchSizeRatio = minPS;
		maxPatchSizeRatio = maxPS;
	}
	
	// resets the explicit limits; minPatchSize & maxPatchSize are then derived in computeAutoResolutionLimits()
	public void setAutoResolutionLimits(int autoMinPS) {
		autoMinPatchSize = autoMinPS;
		minPatchSize = -1;
		maxPatchSize = -1;
		minPatchSizeRatio = -1;
		maxPatchSizeRatio = -1;
	}
	
	protected void computeAutoResolutionLimits() {
		// Worked example: a 800x600 input with autoMinPatchSize 16 gives sd 600, and 600 / 16 = 37
		// in integer division. The largest power of two not above 37 is 32, which is the value
		// held in log2 despite its name.
		int sd = Math.min(inWidth, inHeight);
		// largest power of two not above sd / autoMinPatchSize:
		int log2 = (int) Math.pow(2, (int) (Math.log(sd / autoMinPatchSize) / Math.log(2)));
		// grow the smallest patch size as long as the largest one still fits
		int myN = autoMinPatchSize;
		int myMax = -1;
		int x = autoMinPatchSize;
		// With sd 600 and log2 32, x = 17 gives 544 <= 600 and x = 18 gives 576. Then x = 19 gives
		// 608, which is too big, so the sizes become 18 and 576. If every step fits, the loop ends
		// at x = 2 * autoMinPatchSize without reaching the else branch.
		for (int i = 0; i < autoMinPatchSize; i++) {
			x++;
			int y = x * log2;
			if (y <= sd) {
				myN = x;
				myMax = y;
			}
			else {
				myN = x - 1;
				myMax = myN * log2;
				break;
			}
		}
		minPatchSize = myN;
		maxPatchSize = myMax;
	}
	
	public float[][][] execute() {
		outData = null;
		if (!readInData()) return null;
		
		// Ratio example: sd 600 with ratios 4 and 32 gives minPatchSize 600 / 32 = 18 and
		// maxPatchSize 600 / 4 = 150. This step overrides any int limits that were set before.
		if (minPatchSizeRatio > 0 && maxPatchSizeRatio > minPatchSizeRatio) {
			int sd = Math.min(inWidth, inHeight);
			minPatchSize = (int) (sd / maxPatchSizeRatio);
			maxPatchSize = (int) (sd / minPatchSizeRatio);
		}
		if (minPatchSize < 0) computeAutoResolutionLimits();
		
		// The stack must exist before any testN method or getter runs, because all of them index
		// mrLayerStack or build MRHistoPatchGroups on it.
		mrLayerStack = PatchHistoGroupLayer.createMRLayerStack(inData, minPatchSize, maxPatchSize);
		stackDepth = mrLayerStack.length;
		
		
		// test6 puts its output into testImgs, testLayers and testTitles. Callers read those lists
		// instead of the returned array.
		test6();
		return outData;
	}
	
	// top down approach, 3 center patches layer ...
	protected void test1() {
		// Uses the coarsest stack layer, sub-layer 3. MRHistoPatchGroup addresses that same layer
		// as node 0, sub-layer 3.
		PatchHistoGroupLayer pHGLayer = mrLayerStack[stackDepth - 1][3];
		int nX = pHGLayer.getNX();
		int nY = pHGLayer.getNY();
		int cX = nX / 2;
		int cY = nY / 2;
		
		segMRGroups = new ArrayList<MRHistoPatchGroup>();
		for (int x = 0; x < nX; x++) {
			for (int y = 0; y < nY; y++) {
				HistoPatchGroup hPG0 = new HistoPatchGroup(pHGLayer, -1);
				hPG0.add(new HistoPatch(pHGLayer.getHistogram(x, y)));
				MRHistoPatchGroup mHPG = new MRHistoPatchGroup(mrLayerStack);
				// Each group is seeded with one patch, and that patch becomes the reference that
				// growDown2 compares finer patches against. The group at the grid centre (nX / 2,
				// nY / 2) is the only one grown.
				mHPG.addPatch(0, 3, x, y);
				// make a ref patch:
				HistoPatch tPatch = mHPG.getPatch(0, 3, x, y);
				mHPG.setRefPatch(tPatch);
				
				segMRGroups.add(mHPG);
				if (x == cX && y == cY) {
					centralTopPatchMRGroup = mHPG;
				}
			}
		}
		growTopPatchMRGroup2(centralTopPatchMRGroup);
	}

	// part of a depth first approach ...
	protected void growTopPatchMRGroup1(MRHistoPatchGroup mrHPG) {
		mrHPG.addAllBisectPatches(mrHPG.getSubLayerGroup(0, 3).get(0));
	}
	
	MRHistoPatchGroup centralTopPatchMRGroup = null;
	ArrayList<MRHistoPatchGroup> debugMRGroups = null;

	// part of a depth first approach ...
	protected void growTopPatchMRGroup2(MRHistoPatchGroup mrHPG) {
		// The first patch of node 0, sub-layer 3, is the seed that test1 added. debugMRGroups is
		// reset here so that index 0 is always this root group.
		HistoPatch topPatch = mrHPG.getSubLayerGroup(0, 3).get(0);
		debugMRGroups = new ArrayList<MRHistoPatchGroup>();
		debugMRGroups.add(mrHPG);
		growDown2(mrHPG, topPatch);
	}

	/**
	 * Depth-first recursion. Each patch is bisected into up to four finer patches at the next
	 * stack node. Every finer patch either stays in the current group under the same reference
	 * patch, or starts a child group whose reference is that finer patch. Child groups are
	 * appended to debugMRGroups in the order they are created.
	 */
	protected void growDown2(MRHistoPatchGroup mrHPG, HistoPatch patchToSegment) {
		mrHPG.addBisectPatches(patchToSegment);
		
		HistoPatch[] bisectPatches = mrHPG.getBisectPatches(patchToSegment);
		// addBisectPatches must run before getBisectPatches, which returns null once no finer
		// layer is left.
		if (bisectPatches == null) return;// ends recursion
		
		HistoPatch rPatch = mrHPG.getRefPatch();
		for (int i = 0; i < 4; i++) {
			HistoPatch tPatch = bisectPatches[i];
			if (tPatch == null) continue;
			
			// dissimilar patches start a new child group, similar ones continue the current one
			if (rPatch.getSimilarity(tPatch, 4) < 0.8) {
				MRHistoPatchGroup childMRHPG = new MRHistoPatchGroup(mrLayerStack);
				// Converts the patch's layer index back into MRHistoPatchGroup's reversed node
				// numbering. For example, with stackDepth 6 a patch on layer 4 becomes node 1.
				int subSNode = stackDepth - 1 - tPatch.group.groupsLayer.iLayer;
				int subI = tPatch.group.groupsLayer.getISubLayer();
				childMRHPG.addPatch(subSNode, subI, tPatch.xp, tPatch.yp);
				HistoPatch tRefPatch = childMRHPG.getPatch(subSNode, subI, tPatch.xp, tPatch.yp);
				childMRHPG.setRefPatch(tRefPatch);
				debugMRGroups.add(childMRHPG);
				// Marks the patch as no longer belonging to the parent group before it is given to
				// the child and grown there.
				tPatch.isIn = false;
				growDown2(childMRHPG, tRefPatch);
			} else {
				growDown2(mrHPG, tPatch);
			}
		}
	}
	
	protected void test2() { // single layer version of test3()
		
		debugMRGroups = new ArrayList<MRHistoPatchGroup>();
		int layerN = 5;
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		// Adds every patch of stack node 5, sub-layer 0, and paints their overlay over the input
		// image for test2Imgs.
		mrHPG.addAllPatches(layerN, 0);
		
		BufferedImage bmp = mrHPG.getOverlayImage(layerN, 0, true);
		BufferedImage oImg = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = oImg.createGraphics();
		g.drawImage(inImage, 0, 0, null);
		g.drawImage(bmp, 0, 0, null);
		test2Imgs.add(oImg);
		PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, 0);
		test2InfoOps.add(cLayer);
		test2StartLayer = cLayer;
		
		int gRSize = Math.max(cLayer.getNX(), cLayer.getNY());
		HistoPatchGroup group = mrHPG.getSubLayerGroup(layerN, 0);
		// The grow radius is set to the larger grid dimension of the layer. For example, a 12x9
		// layer gives radius 12.
		group.setGrowRadius(gRSize);
		for (int i = 0; i < group.size(); i++) {
			HistoPatch startPatch = group.get(i);
			// Each patch seeds its own colour-similarity group, so groups can overlap. Each
			// group's id is its seed's index in the layer group.
			HistoPatchGroup sGroup = new HistoPatchGroup(cLayer, i);
			sGroup.growColorInfoSimilarity(startPatch);
			test2StartGroups.add(sGroup);
		}

		for (int i = 0; i < test2StartGroups.size(); i++) {
			HistoPatchGroup m32 = test2StartGroups.get(i);
			m32.computeTopRow();
			m32.setComparisonType(1);
		}
		// The selection below reads the last element as the maximum topRowScore. It therefore
		// depends on comparison type 1 ordering groups by ascending score.
		Collections.sort(test2StartGroups);
		int n = test2StartGroups.size();
		// drop the groups whose top row is at y = 0
		for (int i = n - 1; i >= 0; i--) {
			if (test2StartGroups.get(i).topYP == 0) {
				test2StartGroups.remove(i);
				n--;
			}
		}
		
		for (int i = 0; i < n; i++) {
			HistoPatchGroup gg = test2StartGroups.get(i);
		}
		int maxScore = test2StartGroups.get(n - 1).topRowScore;
		int minYP = Integer.MAX_VALUE;
		int iIndx = -1;
		// min top yp.. group biggest = pick up
		for (int i = n - 1; i >= 0; i--) {
			HistoPatchGroup gg = test2StartGroups.get(i);
			if (gg.topRowScore < maxScore) break;
			if (gg.topYP < minYP) {
				minYP = gg.topYP;
				iIndx = i;
			}
		}
		test2MaxTopRowGroup = test2StartGroups.get(iIndx);

	}
	
	public PatchHistoGroupLayer getTest2StartLayer() { 
		return test2StartLayer;  
	}
	
		
	
	/**
	 * Reads test2MaxTopRowGroup and test2StartLayer, so test2 must have run first.
	 */
	public BufferedImage getTest2MaxTopRowImage() {

		BasicStroke stroke = new BasicStroke(3f);
		Color gC =Color.GREEN.darker();
		Color yC = Color.YELLOW.darker();
		Color dgC = Color.GREEN.darker().darker().darker();
		
		HistoPatchGroup g = test2MaxTopRowGroup;
			BufferedImage bI = g.getOverlayImage(true);
			BufferedImage iImg = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2D = iImg.createGraphics();
			g2D.drawImage(inImage, 0, 0, null);
			g2D.drawImage(bI, 0, 0, null);			
			
			HistoPatch hP = g.get(0);
			int pSize = test2StartLayer.getPatchSize();
			int xSize = pSize;
			// The patch's pixel position is the layer indent plus the grid index times the patch
			// size. For example, indent 4, size 32 and xp 2 give 68. The patch size is also used
			// for y, so patches are square.
			int tX = test2StartLayer.getXIndent() + hP.xp * xSize;
			int tY = test2StartLayer.getYIndent() + hP.yp * xSize;
			// paint score
			g2D.setColor(dgC);
			// The 26-pixel bar holds two text lines, with baselines at 12 and 24 pixels below tY.
			g2D.fillRect(tX, tY, pSize, 26);
			g2D.setStroke(stroke);
			g2D.setColor(gC);
			g2D.drawOval(tX, tY, pSize, pSize);
			g2D.setColor(yC);
			g2D.drawString("score: " + g.topRowScore, tX + 2, tY + 12);
			g2D.drawString("topYP: " + g.topYP, tX + 2, tY + 24);
			g2D.dispose();
			return iImg;
	}
	
	/**
	 * One image per surviving start group from test2. Each image circles that group's first patch.
	 */
	public BufferedImage[] getTest2StartGroupsImages() {

		BasicStroke stroke = new BasicStroke(3f);
		Color gC =Color.GREEN.darker();
		BufferedImage[] iImgs = new BufferedImage[test2StartGroups.size()];
		for (int i = 0; i < iImgs.length; i++) {
			HistoPatchGroup g = test2StartGroups.get(i);
			BufferedImage bI = g.getOverlayImage(true);
			BufferedImage iImg = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2D = iImg.createGraphics();
			g2D.drawImage(inImage, 0, 0, null);
			g2D.drawImage(bI, 0, 0, null);
			
			// picked up group ...
			HistoPatch hP = g.get(0);
			g2D.setStroke(stroke);
			g2D.setColor(gC);
			int xSize = test2StartLayer.getPatchSize();
			g2D.drawOval(test2StartLayer.getXIndent() + hP.xp * xSize, 
								test2StartLayer.getYIndent() + hP.yp * xSize, xSize, xSize);
			iImgs[i] = iImg;
			
		}
		return iImgs;
	}
	
	/**
	 * Results of test2. test2Imgs and test2InfoOps each receive one entry per run.
	 */
	ArrayList<PatchHistoGroupLayer> test2InfoOps = new ArrayList<PatchHistoGroupLayer>();
	ArrayList<HistoPatchGroup> test2StartGroups = new ArrayList<HistoPatchGroup>();
	HistoPatchGroup test2MaxTopRowGroup = null;
	PatchHistoGroupLayer test2StartLayer = null;
	
	ArrayList<BufferedImage> test2Imgs = new ArrayList<BufferedImage>();
	/**
	 * Number of layers that test3 covers. It sets the first dimension of the test3 arrays.
	 */
	int nDepths;
	
	public ArrayList<PatchHistoGroupLayer> getTest2InfoOps() { 
		return test2InfoOps;
		
	}
	public ArrayList<BufferedImage> getTest2Images() { return test2Imgs; }

	
	PatchHistoGroupLayer[][] test3Layers = null;
	ArrayList<HistoPatchGroup>[][] test3StartGroups = null; // all at [0-n][0-3]
	
	HistoPatchGroup[][] test3MaxTopRowGroups = null;
	
	protected void test3() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		int startDepth = 3;
		// Covers stack nodes 3 to depth - 2. For example, a stack depth of 8 gives nodes 3 to 6,
		// so nDepths is 4 and row 0 holds node 3.
		int endDepth = mrHPG.getStackDepth() - 2;
		nDepths = endDepth - startDepth + 1;
		mrHPG.getMinPatchSize();
		test3Layers = new PatchHistoGroupLayer[nDepths][4];
		// A generic array cannot be created directly, so a raw ArrayList array is used, with one
		// list per node and sub-layer.
		test3StartGroups = new ArrayList[nDepths][4]; // all at [0-n][0-3]
		test3MaxTopRowGroups = new HistoPatchGroup[nDepths][4];

		for (int layerN = startDepth; layerN <= endDepth; layerN++) {

			for (int sI = 0; sI < 4; sI++) {
			
				PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, sI);
				test3Layers[layerN - startDepth][sI] = cLayer;
			
				int gRSize = Math.max(cLayer.getNX(), cLayer.getNY());
				mrHPG.addAllPatches(layerN, sI);
				HistoPatchGroup group = mrHPG.getSubLayerGroup(layerN, sI);
				test3StartGroups[layerN - startDepth][sI] = new ArrayList<HistoPatchGroup>();

				for (int i = 0; i < group.size(); i++) {
					HistoPatch startPatch = group.get(i);
					HistoPatchGroup sGroup = new HistoPatchGroup(cLayer, i);
					// Unlike test2, this uses a fixed grow radius of 2.5 patches, so each group
					// stays near its seed.
					sGroup.setGrowRadius(2.5f);
					sGroup.growColorInfoSimilarity(startPatch);
					test3StartGroups[layerN - startDepth][sI].add(sGroup);
				}
				for (int i = 0; i < test3StartGroups[layerN - startDepth][sI].size(); i++) {
					HistoPatchGroup m32 = test3StartGroups[layerN - startDepth][sI].get(i);
					// Turns on verbose output from computeTopRow only for the group whose id is 7.
					m32.verboseComputeTopRow = m32.iGroup == 7;
					m32.computeTopRow();
					m32.setComparisonType(1);
				}
				Collections.sort(test3StartGroups[layerN - startDepth][sI]);
				// we sort away top.y == 0
				int n = test3StartGroups[layerN - startDepth][sI].size();
				for (int i = n - 1; i >= 0; i--) {
					if (test3StartGroups[layerN - startDepth][sI].get(i).topYP == 0) {
						test3StartGroups[layerN - startDepth][sI].remove(i);
						n--;
					}
				}
				// The same filter and top-score and minimum-topYP selection as in test2, repeated
				// for each node and sub-layer. Each cell has the same requirement that at least
				// one group is left.
				int maxScore = test3StartGroups[layerN - startDepth][sI].get(n - 1).topRowScore;
				int minYP = Integer.MAX_VALUE;
				int iIndx = -1;
				// min top yp.. group biggest = pick up
				for (int i = n - 1; i >= 0; i--) {
					HistoPatchGroup gg = test3StartGroups[layerN - startDepth][sI].get(i);
					if (gg.topRowScore < maxScore) break;
					if (gg.topYP < minYP) {
						minYP = gg.topYP;
						iIndx = i;
					}
				}
				test3MaxTopRowGroups[layerN - startDepth][sI] = test3StartGroups[layerN - startDepth][sI].get(iIndx);
			}
		}
	}
	
	public PatchHistoGroupLayer[][] getTest3Layers() { return test3Layers; }
	
	/**
	 * Needs test3 to have run, because nDepths and both test3 arrays come from it.
	 */
	public BufferedImage[][] getTest3MaxTopRowImages() {
		BasicStroke stroke = new BasicStroke(3f);
		Color gC =Color.GREEN.darker();
		Color yC = Color.YELLOW.darker();
		Color dgC = Color.GREEN.darker().darker().darker();

		BufferedImage[][] iImgs = new BufferedImage[nDepths][4];
		for (int lS = 0; lS < nDepths; lS++) {
			for (int sI = 0; sI < 4; sI++) {
				HistoPatchGroup g = test3MaxTopRowGroups[lS][sI];
				BufferedImage bI = g.getOverlayImage(true);
				BufferedImage iImg = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2D = iImg.createGraphics();
				g2D.drawImage(inImage, 0, 0, null);
				g2D.drawImage(bI, 0, 0, null);
				// picked up group ...
				HistoPatch hP = g.get(0);
				int pSize = test3Layers[lS][sI].getPatchSize();
				int xSize = pSize;
				int tX = test3Layers[lS][sI].getXIndent() + hP.xp * xSize;
				int tY = test3Layers[lS][sI].getYIndent() + hP.yp * xSize;
				// paint score
				g2D.setColor(dgC);
				int wS = pSize;
				// The label bar is at least 55 pixels wide, so the text stays readable on small
				// patches.
				if (wS < 55) wS = 55;
				g2D.fillRect(tX, tY, wS, 26);
				g2D.setStroke(stroke);
				g2D.setColor(gC);
				g2D.drawOval(tX, tY, pSize, pSize);
				g2D.setColor(yC);
				g2D.drawString("score: " + g.topRowScore, tX + 2, tY + 12);
				g2D.drawString("topYP: " + g.topYP, tX + 2, tY + 24);
				g2D.dispose();
				iImgs[lS][sI] = iImg;
			}
		}
		return iImgs;
	}
	
	/**
	 * Shows a single step of the multi-resolution split. A seed group is grown from patch (5, 5)
	 * on node 3, sub-layer 2. Its first patch is bisected onto node 4, sub-layer 0, a similarity
	 * group is grown from each of the four bisect patches, and those groups are merged. Each stage
	 * adds one entry to imgs4, layers4 and titles4.
	 */
	protected void test4() { // layers view test ...
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		mrHPG.iGroup = 33;

		int layerN = 3;
		int group4find = 2;	// layerN, group4find
		int xTop = 5;
		int yTop = 5;
		PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, group4find);
		cLayer.buildPatches();
		
		// get the top patch ...
		HistoPatchGroup topPatchGroup = mrHPG.newSubLayerGroup(layerN, group4find);
		topPatchGroup.setGrowRadius(5f);
		topPatchGroup.growColorInfoSimilarity(xTop, yTop);
		
		BufferedImage bmp = topPatchGroup.getOverlayedImage(inImage, true);
		imgs4.add(bmp);
		layers4.add(cLayer);
		titles4.add("top patch layer");
		HistoPatch topPatch = topPatchGroup.get(0);
	
		// add the bisect patches ...
		mrHPG.addBisectPatches(topPatch);
		HistoPatch[] bisectPatches = mrHPG.getBisectPatches(topPatch);
		for (int i = 0; i < 4; i++) {
		}
		BufferedImage bImg = mrHPG.getSubLayerGroup(layerN + 1, 0).getOverlayedImage(inImage, true);
		imgs4.add(bImg);
		PatchHistoGroupLayer cLayer1 = mrHPG.getStackSubLayer(layerN + 1, 0);
		layers4.add(cLayer1);
		titles4.add("Bisect Patches");

		HistoPatchGroup[] simiHPG = new HistoPatchGroup[4];
		for (int i = 0; i < 4; i++) {
			HistoPatch bPatch = bisectPatches[i];
			double cmp = topPatch.getSimilarity(bPatch, 4);
			simiHPG[i] = new HistoPatchGroup(cLayer1, i);
			simiHPG[i].setGrowRadius(5f);
			simiHPG[i].growColorInfoSimilarity(bPatch);

			BufferedImage sImg = simiHPG[i].getOverlayedImage (inImage, true);
			imgs4.add(sImg);
			layers4.add(cLayer1);
			titles4.add("simi group " + i);
		}
		// The merged group gets id 66, apart from the per-bisect ids 0 to 3.
		HistoPatchGroup newHPG = HistoPatchGroup.merge(simiHPG, 66);
		BufferedImage sImg1 = newHPG.getOverlayedImage (inImage, true);
		imgs4.add(sImg1);
		layers4.add(cLayer1);
		titles4.add("Merged .." );
		
	}
	
	protected void test5() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		mrHPG.iGroup = 33;

		// Runs only for node 2. For each patch it grows a group that accepts neighbours with
		// similarity of at least 0.75.
		for (int layerN = 2; layerN < 3; layerN++) {
			PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, 0);
			imgs5.add(cLayer.getMainColorsImage());
			layers5.add(cLayer);
			titles5.add("Layer " + layerN );
			int nX = cLayer.getNX();
			int nY = cLayer.getNY();
			for (int x = 0; x < nX; x++) {
				for (int y = 0; y < nY; y++) {
					// The id packs the seed position as y * 1000 + x. For example, (12, 3) gives
					// 3012, which is unique while x stays below 1000.
					HistoPatchGroup g = new HistoPatchGroup(cLayer, y * 1000 + x);
					g.setGrowMinSimilarity(.75f);
					g.growColorInfoSimilarity(x, y);
					BufferedImage gImg = g.getOverlayedImage(inImage, true);
					imgs5.add(gImg);
					layers5.add(cLayer);
					titles5.add(" Group from [ " + x + ", " + y + " ]" );
				}
			}
		}
	}

	protected void test6() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		mrHPG.iGroup = 33;

		// Node 5 only. The first entry is the layer's main-colours image, followed by one
		// hue-component group image per seed.
		for (int layerN = 5; layerN <= 5; layerN++) { 
			PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, 0);
			testImgs.add(cLayer.getMainColorsImage());
			testLayers.add(cLayer);
			testTitles.add("Layer " + layerN );
			int nX = cLayer.getNX();
			int nY = cLayer.getNY();
			// The step equals layerN, so seeds are placed on every fifth patch in each direction.
			// With a 20x15 grid that is x in {0, 5, 10, 15} and y in {0, 5, 10}, which makes 12
			// groups.
			for (int x = 0; x < nX; x+=layerN) {
				for (int y = 0; y < nY; y+=layerN) {
					HistoPatchGroup g = new HistoPatchGroup(cLayer, y * 1000 + x);
					g.setGrowRadius(2.5f);
					g.growHueComps(x, y);
					BufferedImage gImg = g.getOverlayedImage(inImage, true);
					testImgs.add(gImg);
					testLayers.add(cLayer);
					testTitles.add(" Group from [ " + x + ", " + y + " ]" );
				}
			}
		}
	}
	
	protected void test7() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		// Same procedure as test6 but on node 3 with a step of 3. buildPatches runs first, before
		// the layer is read.
		for (int layerN = 3; layerN <= 3; layerN++) { 
			PatchHistoGroupLayer cLayer = mrHPG.getStackSubLayer(layerN, 0);
			cLayer.buildPatches();
			testImgs.add(cLayer.getMainColorsImage());
			testLayers.add(cLayer);
			testTitles.add("Layer " + layerN );
			int nX = cLayer.getNX();
			int nY = cLayer.getNY();
			for (int x = 0; x < nX; x+=layerN) {
				for (int y = 0; y < nY; y+=layerN) {
					HistoPatchGroup g = new HistoPatchGroup(cLayer, y * 1000 + x);
					g.setGrowRadius(2.5f);
					g.growHueComps(x, y);
					BufferedImage gImg = g.getOverlayedImage(inImage, true);
					testImgs.add(gImg);
					testLayers.add(cLayer);
					testTitles.add(" Group from [ " + x + ", " + y + " ]" );
				}
			}
		}
	}
	
	/**
	 * Parallel lists: the same index in each list gives an image, the layer it came from and its
	 * title.
	 */
	public ArrayList<BufferedImage> imgs4 = new ArrayList<BufferedImage>();
	public ArrayList<PatchHistoGroupLayer> layers4 = new ArrayList<PatchHistoGroupLayer>();
	public ArrayList<String> titles4 = new ArrayList<String>();
	
	public ArrayList<BufferedImage> imgs5 = new ArrayList<BufferedImage>();
	public ArrayList<PatchHistoGroupLayer> layers5 = new ArrayList<PatchHistoGroupLayer>();
	public ArrayList<String> titles5 = new ArrayList<String>();
	
	public ArrayList<BufferedImage> testImgs = new ArrayList<BufferedImage>();
	public ArrayList<PatchHistoGroupLayer> testLayers = new ArrayList<PatchHistoGroupLayer>();
	public ArrayList<String> testTitles = new ArrayList<String>();
	
	
	/**
	 * Returns one layer per step, starting at mrLayerStack[stackDepth - 2] and going down to
	 * mrLayerStack[0], on sub-layer 0. Index iLayer here pairs with index iLayer of the bi-layer
	 * similarity image lists.
	 */
	public ArrayList<PatchImageOp> getTestBiLayerSimilaritiesInfoOps() {
		
		ArrayList<PatchImageOp> testInfoOps = new ArrayList<PatchImageOp>();
		for (int iLayer = 0; iLayer < stackDepth - 1; iLayer++)
			for (int iSub = 0; iSub < 1; iSub++) {
				testInfoOps.add(mrLayerStack[stackDepth - 2 - iLayer][iSub]);
			}
		return testInfoOps;
	}
	
	public ArrayList<BufferedImage> getTestBiLayerSimilaritiesImages() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		
		ArrayList<BufferedImage> testImgs = new ArrayList<BufferedImage>();
		for (int iLayer = 0; iLayer < stackDepth - 1; iLayer++)
			for (int iSub = 0; iSub < 1; iSub++) {
				BufferedImage testImg = mrHPG.getBiLayerSimilaritiesImage(iLayer, iSub);
				testImgs.add(testImg);
			}
		return testImgs;
	}
	
	public ArrayList<BufferedImage> getTestBiLayerSimilaritiesMiniImages() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		
		ArrayList<BufferedImage> testImgs = new ArrayList<BufferedImage>();
		for (int iLayer = 0; iLayer < stackDepth - 1; iLayer++)
			for (int iSub = 0; iSub < 1; iSub++) {
				BufferedImage testImg = mrHPG.getBiLayerSimilaritiesMiniImage(iLayer, iSub);
				testImgs.add(testImg);
			}
		return testImgs;
	}

	// average
	public ArrayList<BufferedImage> getTestBiLayerSimilaritiesMiniImagesOverlayed() {
		MRHistoPatchGroup mrHPG = new MRHistoPatchGroup(mrLayerStack);
		
		ArrayList<BufferedImage> testImgs = new ArrayList<BufferedImage>();
		ArrayList<BufferedImage> ovImgs = new ArrayList<BufferedImage>();
		// Index iLayer of the result is a running mean over the mini images for layers 0 to
		// iLayer. Each step re-sums all images gathered so far.
		for (int iLayer = 0; iLayer < stackDepth - 1; iLayer++)
			for (int iSub = 0; iSub < 1; iSub++) {
				BufferedImage testImg = mrHPG.getBiLayerSimilaritiesMiniImage(iLayer, iSub);
				testImgs.add(testImg);
				int w = testImg.getWidth();
				int h = testImg.getHeight();
				int[][] accum = new int[w][h];
				for (int k = 0; k < testImgs.size(); k++) {
					// The current image's width and height bound the scan, so every earlier mini
					// image must be at least that large. Only band 0 is read.
					Raster r = testImgs.get(k).getData();
					for (int x = 0; x < w; x++) {
						for (int y = 0; y < h; y++) {
							int sample = r.getSample(x, y, 0);
							accum[x][y] += sample;
						}
					}
				}
				// Integer division. For example, the samples 100, 151 and 200 after three layers
				// give 451 / 3 = 150.
				int divider = testImgs.size();
				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						accum[x][y] = accum[x][y] /= divider;
					}
				}
				BufferedImage ovImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				WritableRaster oWR = ovImg.getRaster();
				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						int c = accum[x][y];
						// Writes the mean into all three RGB bands, which gives a grey image.
						oWR.setPixel(x, y, new int[] {c, c, c});
					}
				} 
				ovImgs.add(ovImg);
			}
		return ovImgs;
	}

	/**
	 * Index 0 is the root group from growTopPatchMRGroup2, and later indexes are the child groups
	 * in creation order. An index past the end returns null instead of throwing.
	 */
	public PatchImageOp[] getGrowDown2InfoPatchOps(int i) {
		if (i >= debugMRGroups.size()) return null;
		ArrayList<PatchHistoGroupLayer> alLayers = debugMRGroups.get(i).getPatchHistoGroupLayers();
		PatchImageOp[] iOps = new PatchImageOp[alLayers.size()];
		for (int k = 0; k < alLayers.size(); k++) {
			iOps[k] = alLayers.get(k);
		}
		return iOps;
	}
	
	public BufferedImage[] getGrowDown2Images(int i) {
		if (i >= debugMRGroups.size()) return null;
		// Each overlay is drawn over a fresh RGB copy of the input, so the images returned stay
		// separate from inImage.
		ArrayList<BufferedImage> alImgs = debugMRGroups.get(i).getOverlayImages(true);
		BufferedImage[] imgs = new BufferedImage[alImgs.size()];
		for (int k = 0; k < alImgs.size(); k++) {
			BufferedImage img = new BufferedImage(inWidth,inHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(inImage, 0, 0, null);
			g.drawImage(alImgs.get(k), 0, 0, null);
			imgs[k] = img;
		}
		return imgs;
	}
	
	/**
	 * A jagged array with one row per debug group. Each row holds that group's layers in the order
	 * getPatchHistoGroupLayers returns them.
	 */
	public PatchImageOp[][] getGrowDown2InfoPatchOps() {
		int n = debugMRGroups.size();
		PatchImageOp[][] ops = new PatchImageOp[n][];
		for (int i = 0; i < n; i++) {
			ArrayList<PatchHistoGroupLayer> alLayers = debugMRGroups.get(i).getPatchHistoGroupLayers();
			ops[i] = new PatchImageOp[alLayers.size()];
			for (int k = 0; k < alLayers.size(); k++) {
				ops[i][k] = alLayers.get(k);
			}
		}
		return ops;
	}

	public BufferedImage[][] getGrowDown2Images() {
		int n = debugMRGroups.size();
		BufferedImage[][] bmps = new BufferedImage[n][];
		for (int i = 0; i < n; i++) {
			ArrayList<BufferedImage> alImgs = debugMRGroups.get(i).getOverlayImages(true);
			bmps[i] = new BufferedImage[alImgs.size()];
			for (int k = 0; k < alImgs.size(); k++) {
				BufferedImage img = new BufferedImage(inWidth,inHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.drawImage(inImage, 0, 0, null);
				g.drawImage(alImgs.get(k), 0, 0, null);
				bmps[i][k] = img;
			}
		}
		return bmps;
	}
	
	public PatchImageOp[] getDebugInfoPatchOps() {
		// Reads centralTopPatchMRGroup, which test1 sets, so test1 must have run before this is
		// called.
		ArrayList<PatchHistoGroupLayer> alLayers = centralTopPatchMRGroup.getPatchHistoGroupLayers();
		PatchImageOp[] iOps = new PatchImageOp[alLayers.size()];
		for (int i = 0; i < alLayers.size(); i++) {
			iOps[i] = alLayers.get(i);
		}
		return iOps;
	}
	
	public BufferedImage[] getDebugImages() {
		ArrayList<BufferedImage> alImgs = centralTopPatchMRGroup.getOverlayImages(true);
		BufferedImage[] imgs = new BufferedImage[alImgs.size()];
		for (int i = 0; i < alImgs.size(); i++) {
			BufferedImage img = new BufferedImage(inWidth,inHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(inImage, 0, 0, null);
			g.drawImage(alImgs.get(i), 0, 0, null);
			imgs[i] = img;
		}
		return imgs;
	}

	/**
	 * Composites two fixed views of the central group, node 0 sub-layer 3 and node 1 sub-layer 0,
	 * over the input. The false flag is passed to both overlay calls.
	 */
	public BufferedImage[] getDebugImages_old() {
		BufferedImage[] bmps = new BufferedImage[2];
		BufferedImage img = new BufferedImage(inWidth,inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(inImage, 0, 0, null);
		g.drawImage(centralTopPatchMRGroup.getOverlayImage(0, 3, false), 0, 0, null);
		bmps[0] = img;
		//
		BufferedImage img2 = new BufferedImage(inWidth,inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img2.createGraphics();
		g2.drawImage(inImage, 0, 0, null);
		g2.drawImage(centralTopPatchMRGroup.getOverlayImage(1, 0, false), 0, 0, null);
		bmps[1] = img2;
		//
		return bmps;
	}
}
