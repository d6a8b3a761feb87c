/*
 * Splits an image into a grid of patch histograms and grows connected groups of similar patches,
 * then renders those groups and related debug views. The pipeline runs through computeGroups: the
 * histograms are smoothed, peaks are computed, one HistoPatch is wrapped around each patch
 * histogram in the patches grid, and groups are then flooded outward from seed patches. The
 * patches grid and the patchGroups list are shared by every later step: blockness (computeBlocks),
 * the central-group morphology chain (morph), and all image renderers. The renderers therefore
 * need computeGroups, or at least buildPatches and groupSimilar, to have run first.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Open;
import com.esri.texture.preparation.rectify.image.op.stats.Histogram;
import com.esri.texture.preparation.rectify.image.op.stats.PatchHistogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

import org.corebounce.collections.IntList;
import org.corebounce.video.Frame;

public class PatchHistoGroupLayer extends PatchHistogram{

	private final static boolean DBG = false;
	
	public final static int SRT_NEIGHBOR = 0;
	public final static int SRT_GROUP_MEDIAN = 1;
	public final static int SRT_GROUP_MEAN = 2;
	
	/**
	 * Row of the multi-resolution stack this layer came from; only createMRLayerStack sets it.
	 */
	int iLayer; 
	protected HistoPatch patches[][];
	protected int similarityType = 0;
	protected int similarityRefType = SRT_NEIGHBOR;
	protected float neighborRadius = 1.3f;//can be: 1 or sqrt(2) or 2 or 2sqrt(2) etc. we set it a bit bigger...
	protected ArrayList<HistoPatchGroup> patchGroups; 
	protected ArrayList<HistoPatchGroup> morphedPatchGroups;
	protected ArrayList<HistoPatchGroup> joinedPatchGroups;
	/**
	 * Stays -1 until getCentralGroup stores the group number it picked; getMorphTestImage prints
	 * it.
	 */
	int iCentralGroup = -1;
	/**
	 * Holds the morph steps in order: index 0 is the central group mask, and each close or open
	 * call appends its result.
	 */
	ArrayList<float[][][]> morphData = null;

	
	/* This block is for refColor info stuff */
	protected int groupNumIndent = 24;
	protected int refColorInfoSize = 50;
	/**
	 * Derived once from the defaults at construction: 24 + 50 = 74 pixels per info slot. Changing
	 * groupNumIndent or refColorInfoSize later does not update it.
	 */
	protected int refColorInfoWidth = groupNumIndent + refColorInfoSize;
	/**
	 * Filled by getGroupsImage(true) in drawing order; getHistoAt maps a click below the image
	 * back to an entry here.
	 */
	protected ArrayList<HistoPatchGroup> refColorInfoPatchGroups;
	int iDebugGroup = 31;

	public PatchHistoGroupLayer(int histoType) {
		super(histoType);
		init();
	}
	
	public PatchHistoGroupLayer(Frame inFrame, int histoType){
		this(histoType);
		setInFrame(inFrame);
	}
	
	public PatchHistoGroupLayer(BufferedImage inImage, int histoType){
		this(histoType);
		setInImage(inImage);
	}
	
	public PatchHistoGroupLayer(float inData[][][], int histoType){
		this(histoType);
		setInData(inData);
	}
	public void setInDataImage(BufferedImage inImage){
		this.inImage = inImage;
	}
	
	/**
	 * Derives similarityType from histoType. Any other histoType, such as the -1 used by
	 * createMRLayerStack, leaves the current value, and copyFrom calls this again after taking
	 * over the source's histoType.
	 */
	private void init(){
		// pick the similarity measure that fits the histogram type
		switch(histoType){
			case 0: similarityType = 0; break;
			case 1: similarityType = 4; break;
		}
	}
	
	/**
	 * Packs the two patch offsets into one index, e.g. xPatchOffset 1 and yPatchOffset 1 give 3.
	 */
	public int getISubLayer(){
		return 2 * yPatchOffset + xPatchOffset;
	}
	
	public void setSimilarityType(int st){
		similarityType = st;
	}
	public void setSimilarityRefType(int st){
		similarityRefType = st;
	}
	/**
	 * The extra 0.3 makes the strict distance test in groupSimilarFrom include patches at exactly
	 * the integer distance. With 1 this gives 1.3, so the four direct neighbours (distance 1) are
	 * reached but not the diagonals (1.41). With 2 it gives 2.3, which takes in the diagonals and
	 * the (2,1) offsets (2.24) but not (2,2) (2.83).
	 */
	public void setNeighborRadius(int nrInPatches){
		neighborRadius = nrInPatches + 0.3f;
	}
	/**
	 * Converts a fraction of the shorter image side into whole patches, e.g. 0.05 of min(1000,
	 * 800) with patchSize 16 is 2.5, truncated to 2, which gives a radius of 2.3.
	 */
	public void setNeighborRadius(float fractionOfBestRes){
		setNeighborRadius((int)(fractionOfBestRes * Math.min(inWidth, inHeight) / patchSize));
	}

	/**
	 * What is an algo for groups creation?
	 * 1) Smooth patchHistos
	 * 2) Create patchHistos groups (neighborhood radius...) 
	 */
	public void computeGroups(){
		//first smooth histos to avoid "pure" stats:
		setNSmoothes(3);
		// Smoothing must come before computePeeks so that peaks are found on the smoothed
		// histograms. buildPatches must come before groupSimilar, which reads the patches grid.
		smooth();
		//second compute the peeks analysis:
		computePeeks();
		//- before grouping create all patches as separate obj instance:
		buildPatches();
		//- as a last step perform grouping:
		groupSimilar();
	}
	
	public void buildPatches(){
		patches = new HistoPatch[nX][nY]; 
		for(int x = 0; x < nX; x++){
			for(int y = 0; y < nY; y++){
				// Each entry in patchOps is expected to be a Histogram; the cast fails otherwise.
				HistoPatch patch = new HistoPatch((Histogram) patchOps[x][y]);
				patches[x][y] = patch;
			}
		}
	}
	
	public HistoPatch[][] getPatches(){
		return patches;
	}
	
	/**
	 * Group numbers are handed out 0, 1, 2, … in seed order, scanning x-major from (0,0). The loop
	 * ends once seekFreePatch finds no patch with a negative iGroup, i.e. once every patch belongs
	 * to a group.
	 */
	public void groupSimilar(){
		patchGroups = new ArrayList<HistoPatchGroup>(); 
		int iGroup = -1;

		// Iterate for group seeds:
		HistoPatch patch;
		while((patch = seekFreePatch()) != null){
			iGroup++;
			groupSimilarFrom(patch, iGroup);
		}
	}
	
	/**
	 * Grows one group breadth-first. Each pass takes the patches added in the previous pass
	 * (starting with the seed), tests every free patch within neighborRadius of them, and the
	 * newly accepted patches form the next frontier. Growth stops when a pass accepts nothing.
	 */
	public void groupSimilarFrom(HistoPatch patch, int iGroup){ 

		/* - known group seed: */
		HistoPatchGroup patchGroup = new HistoPatchGroup(this, iGroup);
		patchGroups.add(patchGroup);
		patchGroup.add(patch);
		patchGroup.setRefPatch(patch);
		// expand the group from seed until nothing is added:
		ArrayList<HistoPatch> refPatchNeighbors = new ArrayList<HistoPatch>();
		refPatchNeighbors.add(patch);
		HistoPatch rfPatch;
		while(refPatchNeighbors.size() > 0){
			ArrayList<HistoPatch> nextRefPatchNeighbors = new ArrayList<HistoPatch>();			
			for(int i = 0; i < refPatchNeighbors.size(); i++){
				rfPatch = refPatchNeighbors.get(i);

				// The square search window is clamped to the grid; the circular distance test
				// below then trims its corners.
				int xFrom = (rfPatch.xp - (int)neighborRadius);
				if(xFrom < 0) xFrom = 0;
				int yFrom = (rfPatch.yp - (int)neighborRadius);
				if(yFrom <0) yFrom = 0;
				int xTo = (rfPatch.xp + (int)neighborRadius);
				if(xTo >= nX) xTo = nX -1;
				int yTo = (rfPatch.yp + (int)neighborRadius);
				if(yTo >= nY) yTo = nY -1;
				
				// Now check the neighbor pixels: 
				for(int xx = xFrom; xx <= xTo; xx++){
					for(int yy = yFrom; yy <= yTo; yy++){
						float dx = xx - rfPatch.xp;
						float dy = yy - rfPatch.yp;
						// Strict comparison: a distance equal to neighborRadius is excluded. The
						// reference patch itself (distance 0) passes this test, but checkAndAdd
						// skips it because it already has a group.
						if(Math.sqrt(dx * dx + dy * dy) < neighborRadius){
							HistoPatch checkedNeighbor = patches[xx][yy];
							HistoPatch refPatch = null;
							// SRT_NEIGHBOR compares each candidate with the frontier patch that
							// reached it, so a group can drift gradually. The group modes compare
							// against the group's single reference patch instead.
							switch(similarityRefType){
								case SRT_NEIGHBOR:
									refPatch = rfPatch;
									break;
								case SRT_GROUP_MEDIAN:					
								case SRT_GROUP_MEAN:
									refPatch = patchGroup.refPatch;
									break;
							}
							checkAndAdd(patchGroup, nextRefPatchNeighbors, refPatch, checkedNeighbor);
						}
					}						
				}					
			}
			refPatchNeighbors = nextRefPatchNeighbors;

			//recompute the ref patch on base of the current group
			switch(similarityRefType){
				case SRT_GROUP_MEDIAN:
					patchGroup.computeMedianRefPatch();
					break;
				case SRT_GROUP_MEAN:
					patchGroup.computeMeanRefPatch();
					break;
			}
		}
		// Sorting happens after every group, so list positions do not match group numbers;
		// getPatchGroup has to search by iGroup.
		Collections.sort(patchGroups);
	}

	/**
	 * Seek for the next unassigned patch or return NULL
	 * @return unassigned patch
	 */
	protected HistoPatch seekFreePatch(){
		for(int x = 0; x < nX; x++){
			for(int y = 0; y < nY; y++){
				if(patches[x][y].iGroup < 0){
					return patches[x][y];
				}
			}
		}		
		return null;
	}
	
	/**
	 * Only patches with a negative iGroup are considered. A patch that is already claimed, by this
	 * group or another, is never moved.
	 */
	protected void checkAndAdd(HistoPatchGroup patchGroup, ArrayList<HistoPatch> nextRefPatchNeighbors, HistoPatch refPatch, HistoPatch checkedNeighbor){
		// add current patch if it is free (iGroup < 0):
		if(checkedNeighbor.iGroup < 0){
			// check for similar and add:
			if(areSimilar(refPatch, checkedNeighbor)){
				patchGroup.add(checkedNeighbor);
				nextRefPatchNeighbors.add(checkedNeighbor);
			}
		}
	}
	
	/**
	 * Compare the current patch to the reference patch to define if they are similar
	 * @param refPatch - reference patch for the comparison
	 * @param checkedNeighbor - patch to be checked against the reference patch
	 * @return true if the similarity is above 0.8
	 */
	protected boolean areSimilar(HistoPatch refPatch, HistoPatch checkedNeighbor){
		
		//compute similarity on the base of refpatch and neighbor histos and define if they are similar
		double  sim = refPatch.retrieveColorInfo().getSimilarity(checkedNeighbor.retrieveColorInfo(), similarityType);
		// Strictly above 0.8; a similarity of exactly 0.8 is rejected.
		if(sim > 0.8){			
			return true;
		}
		return false;
	}
	
	/**
	 * Linear search by group number, because patchGroups is kept sorted rather than indexed by
	 * iGroup; returns null when no group has that number.
	 */
	public HistoPatchGroup getPatchGroup(int iGroup){
		for (int iPg = 0; iPg < patchGroups.size(); iPg++) {
			if(patchGroups.get(iPg).iGroup == iGroup)return patchGroups.get(iPg);
		}
		return null;
	}

	
	/**
	 * Takes over the source's state field by field through its getters. nPatchPixels and
	 * templateHisto are derived here instead of being read, and init then re-derives
	 * similarityType from the copied histoType.
	 */
	public void copyFrom(PatchHistogram src) {
		name 			= src.getName();
		inFrame			= src.getInFrame();
		inImage			= src.getInImage();
		inBands			= src.getInBands();
		inWidth 		= src.getInWidth();
		inHeight 		= src.getInHeight();
		inData 			= src.getInData();
		inDataNormalized = src.getInDataNormalized();
		inDataReady 	= src.getInDataReady();
		outBands 		= src.getOutBands();
		outWidth 		= src.getOutWidth();
		outHeight 		= src.getOutHeight();
		outData 		= src.getOutData();
		outDataNormalized = src.getOutDataNormalized();
		patchSize 		= src.getPatchSize();
		nX 				= src.getNX();
		nY 				= src.getNY();
		centered 		= src.getCentered();
		xIndent 		= src.getXIndent();
		yIndent 		= src.getYIndent();
		nPatchPixels 	= patchSize * patchSize;
		xPatchOffset 	= src.getXPatchOffset();
		yPatchOffset 	= src.getYPatchOffset();
		templateOp 		= src.getTemplateOp();
		templateHisto 	= (Histogram) templateOp;
		patchOps 		= src.getOps();
		patchesInited 	= src.getPatchesInited();
		executed 		= src.isExecuted();
		histoType 		= src.getHistoType();
		smoothed 		= src.isSmoothed();
		computedPeeks 	= src.arePeeksComputed();
		
		init();
	}
	
	/**
	 * Wraps each cell of the PatchHistogram stack in a group layer, keeping four columns per row.
	 * A null source cell stays null.
	 */
	public static PatchHistoGroupLayer[][] createMRLayerStack(float inData[][][], int nLayers, int patchSize){
		PatchHistogram[][] histoLayers = PatchHistogram.createMRLayerStack(inData, nLayers, patchSize);
		int nRows = histoLayers.length, nCols = 4;
		PatchHistoGroupLayer[][] segLayers = new PatchHistoGroupLayer[nRows][nCols];
		for (int iR = 0; iR < nRows; iR++) {
			for (int iC = 0; iC < nCols; iC++) {
				// Constructed with histoType -1 so that init matches no case; copyFrom then sets
				// the real type and calls init again.
				PatchHistoGroupLayer segLayer = new PatchHistoGroupLayer(-1);
				PatchHistogram histoLayer = histoLayers[iR][iC];
				if(histoLayer != null){
					segLayer.copyFrom(histoLayer);
					segLayer.iLayer = iR;
				}
				else {
					segLayer = null;
				}
				segLayers[iR][iC] = segLayer;
			}
		}
		return segLayers;
	}
	
	/**
	 * Each group computes its blockness and yields a morphed block group. morphedPatchGroups keeps
	 * the loop order, while patchGroups is re-sorted afterwards, presumably because sorting can
	 * depend on the new blockness values.
	 */
	protected void computeBlocks(){
		morphedPatchGroups = new ArrayList<HistoPatchGroup>();
		for (int iGr = 0; iGr < patchGroups.size(); iGr++) {
			HistoPatchGroup group = patchGroups.get(iGr);
			group.computeBlockness();
			group.setComparisonType(2);
			HistoPatchGroup  morphedGroup = group.getMorphedBlockGroup();
			morphedPatchGroups.add(morphedGroup);
		}
		Collections.sort(patchGroups);
	}
	
	/**
	 * A group with a negative iGroup is treated as an already joined group, and its numbers come
	 * from iGroups. The two number lists are merged like sorted lists into one, e.g. [2, 5] and
	 * [3, 5] give [2, 3, 5]. The result is ascending and free of duplicates when both inputs are
	 * ascending.
	 */
	public HistoPatchGroup joinGroups(HistoPatchGroup group1, HistoPatchGroup group2){
		IntList iGroups1 = new IntList();
		if(group1.iGroup < 0)iGroups1.addAll(group1.iGroups);
		else iGroups1.add(group1.iGroup);
		// Integer.MAX_VALUE acts as a sentinel. Once one list is used up, its index rests on this
		// entry, which is larger than every real number, so the other list keeps draining without
		// reading past the end.
		iGroups1.add(Integer.MAX_VALUE);//ATTENTION!!! That prevents from Exceptions
		IntList iGroups2 = new IntList();
		if(group2.iGroup < 0)iGroups2.addAll(group2.iGroups);
		else iGroups2.add(group2.iGroup);
		iGroups2.add(Integer.MAX_VALUE);//ATTENTION!!! That prevents from Exceptions
		
		int i1 = 0;
		int i2 = 0;
		IntList iGroups = new IntList();
		// The loop runs until both indices reach their sentinel, i.e. size - 1.
		while(i1 < iGroups1.size() - 1 || i2 < iGroups2.size() - 1){
			int iG1 = iGroups1.get(i1);
			int iG2 = iGroups2.get(i2);
			if(iG1 < iG2){
				iGroups.add(iG1); i1++;
			}
			else if(iG1 > iG2){
				iGroups.add(iG2); i2++;
			}
			else{
				iGroups.add(iG1); i1++; i2++;
			}
		}

		HistoPatchGroup group = new HistoPatchGroup(this, iGroups);
		//add patches to the group
		group.addAll(group1);
		for (int iPa = 0; iPa < group2.size(); iPa++) {
			HistoPatch patch = group2.get(iPa);
			if(!group1.contains(patch)) group.add(patch);
		}
		return group;
	}
	
	/**
	 * Counts group membership in a 9×9 window centred on (nX/2, nY/2) and picks the group with the
	 * most patches. Because the comparison is strict, a tie goes to the group met first in the
	 * x-major scan.
	 */
	public HistoPatchGroup getCentralGroup(){
		HistoPatchGroup group = null;
		int rad = 4;
		int xCentr = nX / 2;
		int yCentr = nY / 2;
		IntList groups = new IntList();
		IntList nPatches = new IntList();
		for (int xPa = xCentr - rad; xPa <= xCentr + rad; xPa++) {
			for (int yPa = yCentr - rad; yPa <= yCentr + rad; yPa++) {
				HistoPatch patch = patches[xPa][yPa];
				int iGr = patch.iGroup, iPos = 0;
				if((iPos = groups.indexOf(iGr)) < 0){
					groups.add(iGr);
					nPatches.add(0);
					iPos = groups.size() - 1;
				}
				nPatches.set(iPos, nPatches.get(iPos) + 1);
			}
		}
		int max = -1, iMaxPos = -1;
		for (int iGr = 0; iGr < nPatches.size(); iGr++) {
			if(nPatches.get(iGr) > max){
				max = nPatches.get(iGr);
				iMaxPos = iGr;
			}
		}
		int iCentrGr = groups.get(iMaxPos);
		group = getPatchGroup(iCentrGr);
		iCentralGroup = iCentrGr;
		return group;
	}
	
	/**
	 * Builds a one-band nX×nY mask, one cell per patch: 1 where the patch belongs to the group and
	 * 0 elsewhere. This is the input layout the morphology operators expect.
	 */
	public float[][][] getImageData(HistoPatchGroup group){
		float [][][] data = new float[1][nX][nY];
		float [][] cData = data[0];
		//fill it with null
		for (int x = 0; x < nX; x++) {
			float[] cDataRow = cData[x];
			for (int y = 0; y < nY; y++) {
				cDataRow[y] = 0;
			}
		}
		//draw our group to the image data
		for (int iPa = 0; iPa < group.size(); iPa++) {
			HistoPatch patch = group.get(iPa);
			cData[patch.xp][patch.yp] = 1;
		}
		return data;
	}
	
	/**
	 * Runs alternating closing and opening with growing sizes 3, 5, 7 and 9. Each step reads the
	 * latest result (-1), except the last, which closes the original mask (index 0) with size 9,
	 * so the two size-9 results can be compared. Afterwards morphData holds 9 masks.
	 */
	public void morph(){
		HistoPatchGroup group = getCentralGroup();
		float[][][] grData = getImageData(group);
		morphData = new ArrayList<float[][][]>();
		morphData.add(grData);
		
		char focus = 's';
		
		close(0, 3, focus);
		open(-1, 3, focus);
		close(-1, 5, focus);
		open(-1, 5, focus);
		close(-1, 7, focus);
		open(-1, 7, focus);
		close(-1, 9, focus);
		close(0, 9, focus);
	}
	/**
	 * Negative indices count from the end, e.g. with 3 entries, -1 maps to 2. Non-negative indices
	 * pass through unchanged.
	 */
	protected int iInData(int iInData){
		if(iInData < 0) iInData = morphData.size() + iInData;		
		return iInData;
	}
	
	public void close(int iInData, int close, char focus){
		float [][][] dataIn = morphData.get(iInData(iInData));
		Close op = new Close(dataIn, close, 0);
		op.setFocus(focus);
		float [][][] dataOut = op.execute();
		morphData.add(dataOut);
	}
	public void open(int iInData, int open, char focus){
		float [][][] dataIn = morphData.get(iInData(iInData));
		Open op = new Open(dataIn, open, 0);
		op.setFocus(focus);
		float [][][] dataOut = op.execute();
		morphData.add(dataOut);
	}
	
	/**
	 * Returns one image per morph step, in the same order as morphData, so morph must have run
	 * first.
	 */
	public BufferedImage[] getMorphImages(){
		BufferedImage[] images = new BufferedImage[morphData.size()];
		for (int iIm = 0; iIm < images.length; iIm++) {
			images[iIm] = getMorphImage(iIm);
		}
		return images;
	}
	
	public BufferedImage getMorphImage(int iIm){
		return ImageOp.getImage(morphData.get(iIm), true);
	}
	/**
	 * Places the group overlay on the left. To its right is a column, 5 + 2·nX + 5 pixels wide,
	 * that shows every morph step at double scale, stacked top to bottom with 5-pixel gaps under
	 * the central group's number.
	 */
	public BufferedImage getMorphTestImage(){
		BufferedImage groupsImage = getGroupsImage(true);
		BufferedImage[] morphImages = getMorphImages(); 
		int  indent = 12, indMorph = 5;
		int morphImWidth = indMorph + nX * 2 + indMorph;
		int width = groupsImage.getWidth() + morphImWidth, height = groupsImage.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(groupsImage, 0, 0, null);
		int xMorph = groupsImage.getWidth() + indMorph, yMorph = indent + indMorph;
		g.setColor(Color.YELLOW.darker());
		g.drawString(iCentralGroup + "", xMorph, indent);
		g.setColor(Color.GRAY);
		for (int iIm = 0; iIm < morphImages.length; iIm++) {
			g.drawRect(xMorph - 1, yMorph -1, nX * 2 + 2, nY * 2 + 2);
			g.drawImage(morphImages[iIm], xMorph, yMorph, nX * 2, nY * 2, null);
			yMorph += nY * 2 + indMorph;
		}
		return image;
	}
	
	/**
	 * The first group of maximal size wins a tie; its combined histogram is rendered at size 200.
	 */
	public BufferedImage getMaxGroupHistoImage(){
		HistoPatchGroup maxGroup = null;
		int max = -1;
		for (int iGr = 0; iGr < patchGroups.size(); iGr++) {
			HistoPatchGroup group = patchGroups.get(iGr);
			if(group.size() > max){
				max = group.size();
				maxGroup = group;
			}
		}
		assert(maxGroup != null);
		return maxGroup.computeGroupHisto().getHistoImage(200);
	}
	
	/**
	 * Draws the input image with each group's outline in its own hue, stepping 0.153 around the
	 * colour wheel per list position. If the first group has no reference patch, the colour-info
	 * strip is switched off. Otherwise a strip refColorInfoSize + 2 pixels high is added below,
	 * and refColorInfoPatchGroups is rebuilt.
	 */
	public BufferedImage getGroupsImage(boolean withRefColorInfo){
		int nGroups = patchGroups.size();
		if(patchGroups.get(0).refPatch == null){
			withRefColorInfo = false;
		}
		int addHeight = 0;
		if(withRefColorInfo){
			addHeight = refColorInfoSize + 2;
			refColorInfoPatchGroups = new ArrayList<HistoPatchGroup>();
		}
		BufferedImage groups = new BufferedImage(inWidth, inHeight + addHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = groups.createGraphics();
		g.drawImage(inImage, 0, 0, null);
		
		for (int iGroup = 0; iGroup < nGroups; iGroup++) {
			float color = 0.153f * iGroup;
			Color rgb = new Color(Color.HSBtoRGB(color, 1, 1));
			Color rgbTr = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 80);
			g.setBackground(Color.BLACK);
			HistoPatchGroup patchGroup = patchGroups.get(iGroup);
			int group = patchGroup.iGroup;
			// Integer division: a 40×30 grid gives 1200 / 100 = 12, so a group needs at least 13
			// patches to be filled and listed in the strip.
			boolean isBigGroup = patchGroup.size() > nX * nY / 100;
			for (int iPatch = 0; iPatch < patchGroup.size(); iPatch++) {
				HistoPatch patch = patchGroup.get(iPatch);
				int startX = xIndent + patch.xp * patchSize;
				int startY = yIndent + patch.yp * patchSize;
				int endX = startX + patchSize - 1;
				int endY = startY + patchSize - 1;
				
				int xP = patch.xp;
				int yP = patch.yp;
				g.setColor(rgb);

				// patch border lines
				if (xP <= 0
						|| patches[xP - 1][yP].iGroup != patch.iGroup)
					g.drawLine(startX, startY, startX, endY);
				if (xP >= nX - 1
						|| patches[xP + 1][yP].iGroup != patch.iGroup)
					g.drawLine(endX, startY, endX, endY);
				if (yP <= 0
						|| patches[xP][yP - 1].iGroup != patch.iGroup)
					g.drawLine(startX, startY, endX, startY);
				if (yP >= nY - 1
						|| patches[xP][yP + 1].iGroup != patch.iGroup)
					g.drawLine(startX, endY, endX, endY);
				//fill it
				g.setColor(rgbTr);

				if(isBigGroup){
					g.fillRect(startX, startY, patchSize, patchSize);
				}
				// The group number is shown from 15-pixel patches upward, and the patch
				// coordinates from 32 pixels upward.
				if(patchSize < 15) continue;
				// show group # & patch coords
				g.setColor(rgb);
				g.drawString(group + "", startX + 2, startY + 12);
				if(patchSize < 32) continue;
				g.setColor(Color.GRAY);
				g.drawString("" + xP + ", " + yP, startX + 2, startY + patchSize - 2);
			}			
			
			if(withRefColorInfo && isBigGroup){
				g.setColor(Color.YELLOW);
				int posX = refColorInfoPatchGroups.size() * refColorInfoWidth;
				int posY = inHeight + 1;
				refColorInfoPatchGroups.add(patchGroup);
				// Right-aligns the group number in its 24-pixel slot by shifting it about 7 pixels
				// per missing digit: group 5 shifts 14 pixels, group 57 shifts 7, and group 123
				// shifts 0. Larger numbers would give a negative shift, which the next line clamps
				// to 0.
				int del = group == 0 ? 2 : 2 - (int)Math.log10(group);//24 number indent before drawing of size color info!
				del = del < 0 ? 0 : del;
				g.drawString(String.valueOf(group), posX + 2 + del * 7, posY + 11);
				BufferedImage refColorInfo = patchGroup.refPatch.retrieveColorInfo().getImage(refColorInfoSize);
				g.drawImage(refColorInfo, posX + groupNumIndent, posY, null);
			}
		}
		
		g.dispose();
		return groups;
	}
	
	/**
	 * Build the comparison info image for the histograms at two screen positions
	 * @param x - current x screen coord
	 * @param y - current y screen coord
	 * @param lastX - last x screen coord
	 * @param lastY - last y screen coord
	 * @return comparison info image
	 */
	@Override
	public BufferedImage getComparisonInfoImage(int x, int y, int lastX, int lastY){
		Histogram cHisto = getHistoAt(x, y);
		Histogram lHisto = getHistoAt(lastX, lastY);	
		return getComparisonInfoImage(cHisto, lHisto);
	}
	
	/**
	 * Get opt at position or the ref patch of the ref color info below the image:
	 * @param x - x screen coord 
	 * @param y - y screen coord
	 * @return histogram at the position or null
	 */
	protected Histogram getHistoAt(int x, int y){
		// Positions over the grid resolve through getOpAt. Below the image, x picks a colour-info
		// slot from the last getGroupsImage(true) call, e.g. x = 160 with 74-pixel slots picks
		// slot 2, and that group's reference patch is returned.
		Histogram histo = (Histogram) getOpAt(x, y);
		if(histo == null){
			int posEnd = refColorInfoPatchGroups.size() * refColorInfoWidth;
			if(y > inHeight && x < posEnd){
				int iGr = (int) (x / refColorInfoWidth);
				histo = refColorInfoPatchGroups.get(iGr).refPatch;
			}
		}
		return histo;
	}
	
	/**
	 * Same drawing as getGroupsImage but for the morphed block groups. The border tests still read
	 * iGroup from the original patches grid, not membership in the morphed group.
	 */
	public BufferedImage getMorphedGroupsImage(){
		int nGroups = morphedPatchGroups.size();
		BufferedImage groups = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = groups.createGraphics();
		g.drawImage(inImage, 0, 0, null);
		
		for (int iG = 0; iG < nGroups; iG++) {
			float color = 0.153f * iG;
			Color rgb = new Color(Color.HSBtoRGB(color, 1, 1));
			Color rgbTr = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 80);
			g.setBackground(Color.BLACK);
			HistoPatchGroup patchGroup = morphedPatchGroups.get(iG);
			int group = patchGroup.iGroup;
			boolean isBigGroup = patchGroup.size() > nX * nY / 100;

			for (int iPa = 0; iPa < patchGroup.size(); iPa++) {
				HistoPatch patch = patchGroup.get(iPa);
				int startX = xIndent + patch.xp * patchSize;
				int startY = yIndent + patch.yp * patchSize;
				int endX = startX + patchSize - 1;
				int endY = startY + patchSize - 1;
				
				int xP = patch.xp;
				int yP = patch.yp;
				g.setColor(rgb);

				// patch border lines
				if (xP <= 0
						|| patches[xP - 1][yP].iGroup != patch.iGroup)
					g.drawLine(startX, startY, startX, endY);
				if (xP >= nX - 1
						|| patches[xP + 1][yP].iGroup != patch.iGroup)
					g.drawLine(endX, startY, endX, endY);
				if (yP <= 0
						|| patches[xP][yP - 1].iGroup != patch.iGroup)
					g.drawLine(startX, startY, endX, startY);
				if (yP >= nY - 1
						|| patches[xP][yP + 1].iGroup != patch.iGroup)
					g.drawLine(startX, endY, endX, endY);
				//fill it
				g.setColor(rgbTr);

				if(isBigGroup){
					g.fillRect(startX, startY, patchSize, patchSize);
				}
				if(patchSize < 15) continue;
				// show group # & patch coords
				g.setColor(rgb);
				g.drawString(group + "", startX + 2, startY + 12);
				if(patchSize < 32) continue;
				g.setColor(Color.GRAY);
				g.drawString("" + xP + ", " + yP, startX + 2, startY + patchSize - 2);
			}
		}
		
		g.dispose();
		return groups;
	}
	
	/**
	 * Debug method: Draw out geometrical properties for top biggest groups' blocks
	 * @return BufferedImage with info
	 */
	public BufferedImage getGroupBlocksImage(){
		
		// Returns null when there are no groups or the first group's blockness is negative.
		if(patchGroups == null || patchGroups.size() == 0 || patchGroups.get(0).blockness < 0) return null;
		BufferedImage groups = getGroupsImage(false);
		BufferedImage padded = new BufferedImage(groups.getWidth() + 2 * patchSize, groups.getHeight() + 2 * patchSize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = padded.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, padded.getWidth(), padded.getHeight());
		g.drawImage(groups, patchSize, patchSize, null);
		Color blDark = new Color(0, 0, 0, 100);
		Color wtLight = new Color(255, 255, 255, 200);
		Color yellRgb = new Color(255, 255, 0, 150);
		BasicStroke stroke = new BasicStroke(patchSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
		
		// Walks from last to first so that earlier entries in the sorted list are drawn on top.
		// Only the first six entries and the group numbered 13 are annotated.
		for (int iG = patchGroups.size() - 1; iG >= 0; iG--) {
			HistoPatchGroup pGroup = patchGroups.get(iG); 
			if(iG < 6 || pGroup.iGroup == 13){
				Rectangle block = pGroup.getBlockBounds();
				g.setStroke(stroke);
				g.setColor(blDark);
				// The canvas is padded by one patch on each side, hence the added patchSize. The
				// dark frame starts half a patch outside the block and is one patch wider and
				// taller, e.g. block.x 3 with patchSize 16 and xIndent 0 gives (2.5·16) + 16 = 56.
				int blXCoord = xIndent + (int)((block.x - 0.5) * patchSize) + patchSize;
				int blYCoord = yIndent + (int)((block.y - 0.5) * patchSize) + patchSize;
				int blWidth = (block.width + 1) * patchSize;
				int blHeight = (block.height + 1) * patchSize;
				g.setColor(blDark);
				//on the base of block
				g.drawRect(blXCoord, blYCoord, blWidth, blHeight);
				g.setColor(yellRgb);
				String horVerMedText = iG + ": " + pGroup.iGroup + " - m: " + pGroup.horMedian + ", " + pGroup.verMedian;
				horVerMedText += " - w x h: " + block.width + " x " + block.height;
				horVerMedText += " - IN: " + pGroup.nInside + " <> " + pGroup.insideBlockRatio;
				horVerMedText += " - B: " + pGroup.blockness;
				g.drawString(horVerMedText, blXCoord + patchSize / 2, blYCoord + 5);
				// The thin white frame traces the block's own patch bounds, one pixel outside
				// them.
				int whiteXCoord = xIndent - 1 + block.x * patchSize + patchSize;
				int whiteYCoord = yIndent - 1 + block.y * patchSize + patchSize;
				int whiteWidth = block.width * patchSize + 1;
				int whiteHeight = block.height * patchSize + 1;
				g.setStroke(new BasicStroke());
				g.setColor(wtLight);
				g.drawRect(whiteXCoord, whiteYCoord, whiteWidth, whiteHeight);
			}
		}		
		return padded;
	}
	

}
