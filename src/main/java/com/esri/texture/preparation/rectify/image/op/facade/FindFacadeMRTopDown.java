/*
 * Builds a quadtree of colour sets down to depth 5 from the inherited histogram and lays each
 * level out as a square raster. It then scores every 2x2 block of nodes by how far each node's
 * colours lie from the merged colour set of the three nodes sharing each corner with it. proc runs
 * the steps in a fixed order: rasters, neighbour comparisons and distances, corner distances,
 * block averaging, then a search for low-scoring local minima. The minimum nearest a point between
 * warpedCenter and the image centre becomes theHole. theHole is grown into a rectangle that is
 * refined level by level down to the finest raster. Fields carry results between steps, and the
 * image methods render them as step pictures.
 */
package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet.Comparison;
import com.esri.texture.preparation.rectify.image.op.stats.MRColorSetNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.collections.IntList;
import org.corebounce.math.MathUtilities;
import org.corebounce.video.Frame;

/**
 * Reads inWidth, inHeight, warpedCenter and histo without declaring them, so they come from
 * FindFacadeOp or its supertypes. Node positions (xp, yp) index columns first, so every raster and
 * map here is addressed [x][y].
 */
public class FindFacadeMRTopDown extends FindFacadeOp {

	private static final boolean  DBG = false;

	/**
	 * Stays -1 until proc sets it. Every per-depth array below is sized from it: either
	 * totalDepth+1 slots, one per depth, or totalDepth slots. In the latter case depths
	 * 1..totalDepth are stored at depth-1, or depths 0..totalDepth-1 at depth.
	 */
	protected int	totalDepth = -1;
	protected MRColorSetNode	csTree;
	/**
	 * Indexed [depth][xp][yp]. rasters[d] is 2^d by 2^d, e.g. 8x8 at depth 3, and rasterSizes[d]
	 * holds that side length.
	 */
	protected MRColorSetNode[][][]	rasters;
	protected int[] rasterSizes;
	/**
	 * Index [depth-1][x][y][k] with k as listed in compareToNeighs; the root level has no slot
	 * because a single node has no neighbours.
	 */
	protected Comparison	toNeighsComparisons[][][][] = null;
	/**
	 * Index [depth][x][y][k], comparing a node with its subnode k, for depths 0..totalDepth-1.
	 */
	protected Comparison	toSubsComparisons[][][][] = null;
	/**
	 * Index [depth][x][y] at the child raster's resolution, so slot d holds the 2^(d+1)-square
	 * grid of the depth d+1 nodes.
	 */
	protected Comparison	toSuperComparisons[][][] = null;
	/**
	 * Index [depth-1][x][y][k] with k 0-left, 1-right, 2-top, 3-bottom; -1.0 marks a side outside
	 * the raster.
	 */
	protected double	neighSimilarities[][][][] = null;
	/**
	 * The first index is filled with depth-1 for depths 1..totalDepth. Horizontal entries cover
	 * rasterSize-1 columns of pairs, vertical ones rasterSize-1 rows.
	 */
	protected double	horNeighVars[][][] = null;	// [depth][colX][rowY]
	protected double	verNeighVars[][][] = null;	// [depth][colX][rowY]
	/**
	 * Index [depth-1][x][y][k], forward directions only; -1.0 where that neighbour lies outside
	 * the raster.
	 */
	protected double	neighDists[][][][] = null;
	/**
	 * Index [depth-1][x][y][corner] for depths 1..totalDepth, copied into node.dists.super* by
	 * fillSuperDists.
	 */
	protected double	superDists[][][][] = null;
	/**
	 * Index [depth][x][y][k] for depths 0..totalDepth-1, filled only by computeSubDistances.
	 */
	protected double	subDists[][][][] = null;

	/**
	 * Indexed by depth after searchSuperAvsHoles. Slots 0, 1 and any depth past 4 hold null; the
	 * others hold the block-score local minima found at that depth.
	 */
	protected ArrayList<ArrayList<MRColorSetNode>>	superAvsHoles = null;
	/**
	 * Starter node chosen by chooseSuperAvsHoleStarter. It remains null when no depth up to
	 * totalDepth has a candidate, which makes proc stop early.
	 */
	protected MRColorSetNode	theHole = null;
	protected ArrayList<MRColorSetNode>	theHoles = null;
	/**
	 * Nodes reached by the flood fill from theHole, in breadth-first order with theHole first.
	 */
	protected ArrayList<MRColorSetNode>	aroundTheHole = null;
	/**
	 * Raster rectangles here store inclusive cell bounds: width and height are the max minus the
	 * min index, so a single cell has width 0.
	 */
	protected Rectangle	aroundTheHoleRasterRect = null;
	/**
	 * Pixel rectangle built by computeRects from the matching raster rectangle.
	 */
	protected Rectangle	aroundTheHoleRect = null;
	protected Rectangle	theStarterRasterRect = null;
	protected Rectangle	theStarterRect = null;
	/**
	 * One slot per depth: theRasterRects holds raster-cell bounds and theRects the pixel bounds
	 * that computeRects derives from them.
	 */
	protected Rectangle[]	theRasterRects = null;
	protected Rectangle[]	theRects = null;

	/**
	 * The maps below are built lazily and only once. Slot d holds depth d+1 at twice its raster
	 * resolution, except subsDistsMaps, which holds depth d at raster resolution.
	 */
	protected float[][][]	neighCompsMaps = null;	//	[depth][colX][rowY]
	protected float[][][]	neighDistsMaps = null;	//	[depth][colX][rowY]
	protected float[][][]	horNeighDistsMaps = null;
	protected float[][][]	verNeighDistsMaps = null;
	protected float[][][]	subsDistsMaps = null;	//	[depth][colX][rowY]
	protected float[][][]	superDistsMaps = null;	//	[depth][colX][rowY]
	protected float[][][]	superAndNeighMaps = null;

	/**
	 * Background for depth images, taken from histo.comixOut() on first use and reused after that.
	 */
	protected BufferedImage  comixImg = null;

	/**
	 * Cursor state of the breadth-first tree walk in nextNode: the last node returned, its
	 * child-index path from the root, and its depth.
	 */
	protected MRColorSetNode	curNode;
	protected IntList	curPath;
	protected int	curDepth;

	/**
	 * Smallest side, in pixels, of a colour-set swatch in getDepthImage.
	 */
	private final int	minCSImgSize = 40;


	/**
	 * Chains to the no-argument constructor, then passes the input to the inherited setter; the
	 * other input constructors follow the same pattern.
	 */
	public FindFacadeMRTopDown(Frame frame) {

		this();
		setInFrame(frame);
		}

	public FindFacadeMRTopDown(BufferedImage bfImage) {

		this();
		setInImage(bfImage);
		}

	public FindFacadeMRTopDown(float[][][] inData) {

		this();
		setInData(inData);
		}

	public FindFacadeMRTopDown() {

		super();
		}


	/**
	 * Each step reads what the previous ones wrote. The rasters feed the comparisons and
	 * distances, and the fill methods copy the distances into node.dists. Averaging must precede
	 * the hole search, because that search reads the averaged superBottomRight. developBorder
	 * needs the starter rectangle that joinStarterWithSimilarHoles stores.
	 */
	@Override
	protected void proc() {

		// Changing this value resizes every per-depth array, because all of them are allocated
		// from totalDepth.
		totalDepth = 5;	// at total depth, the tree rasters consist of 32x32 ROIs
		// Root of the quadtree built from the inherited histo; buildDepthRasters walks it next to
		// fill rasters.
		csTree = MRColorSetNode.buildTree(histo, totalDepth);

		buildDepthRasters();

		compareToNeighs();

		computeNeighbourDistances();
		computeSuperDistances();

		averageNodeSuperDists();

		searchSuperAvsHoles();
		chooseSuperAvsHoleStarter();
		// Without a starter there is nothing to grow, so the method returns before any rectangle
		// or step image is produced.
		if (theHole == null) { return; }

		joinStarterWithSimilarLocals();
		joinStarterWithSimilarHoles();

		developBorder();

		computeRects();

		computeNeighComparisonMaps();

		// Depth 0 is skipped because both renderers read arrays indexed depth-1, which have no
		// entry for the single root node. Depths 1..5 each add two step images.
		for (int depth=0; depth <= totalDepth; depth++) {
			if (depth > 0) {
				addStepImage(getNeighDistsNCompsDepthImage(depth),
										"NeighDistsNComps " +depth);
				}
			if (depth > 0) {
				addStepImage(getSuperDistsMapImage(depth),
										"SuperDistsMap " +depth);
				}
			}
		}

	/**
	 * Allocates one 2^d square per depth, then walks the tree depth by depth with nextNode.
	 * nextNode keeps curDepth at the returned node's depth, so each node is stored at its own
	 * depth and xp, yp. Every cell is filled only if the tree is complete and node positions match
	 * raster cells; e.g. depth 2 puts 16 nodes into a 4x4 raster.
	 */
	protected void buildDepthRasters() {

		rasters = new MRColorSetNode[totalDepth +1][][];
		rasterSizes = new int[totalDepth +1];
		for (int d=0; d <= totalDepth; d++) {
			int	rasterSize = 1 << d;
			rasters[d] = new MRColorSetNode[rasterSize][rasterSize];
			rasterSizes[d] = rasterSize;
			}
		// Clears the cursor so the first nextNode returns the root.
		resetIteration();
		while (hasNextNode()) {
			MRColorSetNode node = nextNode();
			rasters[curDepth][node.xp][node.yp] = node;
			}
		}


	/**
	 * Compares each node with its right and bottom neighbour for depths 1..totalDepth and stores
	 * every result in both nodes' slots. The outward slots of border cells stay null.
	 */
	protected void compareToNeighs() {

		toNeighsComparisons = new Comparison[totalDepth][][][];
		for (int d=1; d <= totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			Comparison	comparisons[][][] =
			toNeighsComparisons[d-1] = new Comparison[rasterSize][rasterSize][4];
			// ngb: 0-Right;1-Bottom;2-Left;3-Top
			for (int x=0; x < rasterSize -1; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				// The outer loop stops one column short, so x+1 stays inside and each horizontal
				// pair is compared once.
				MRColorSetNode[]	rasterLine1 = raster[x+1];
				Comparison[][]	compsLine = comparisons[x];
				Comparison[][]	compsLine1 = comparisons[x+1];
				for (int y=0; y < rasterSize; y++) {
					// The same Comparison object goes into the left node's slot 0 and the right
					// node's slot 2 without revert(). In both slots, the left node's colour set
					// was the receiver of compare.
					compsLine[y][0] = compsLine1[y][2] =
											rasterLine[y].colorSet.compare(rasterLine1[y].colorSet);
					}
				}
			// Vertical pass: slot 1 of the upper node and slot 3 of the lower node share one
			// comparison, made from the upper node's side.
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				Comparison[][]	compsLine = comparisons[x];
				for (int y=0; y < rasterSize -1; y++) {
					compsLine[y][1] = compsLine[y+1][3] =
											rasterLine[y].colorSet.compare(rasterLine[y+1].colorSet);
					}
				}
			}
		}

	/**
	 * Compares each node of depths 0..totalDepth-1 with its four subnodes, since leaves have none,
	 * then derives the child-side view. deriveToSuperComparisons must run after this because it
	 * reads toSubsComparisons.
	 */
	protected void compareRasterPairs() {

		toSubsComparisons = new Comparison[totalDepth][][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			Comparison	comparisons[][][] =
			toSubsComparisons[d] = new Comparison[rasterSize][rasterSize][4];
			// sub: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				Comparison[][]	compsLine = comparisons[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode node = rasterLine[y];
					Comparison[]	compsNode = compsLine[y];
					for (int k=0; k < 4; k++) {
						compsNode[k] =
								node.colorSet.compare(node.getSubNode(k).colorSet);
						}
					}
				}
			}
		deriveToSuperComparisons();
		}

	/**
	 * Lays each parent's four sub comparisons onto the child-resolution grid, reverted so that
	 * each entry is seen from the child. Sub k of parent (x, y) lands at (2x + k%2, 2y + k/2): k=0
	 * at (2x, 2y), k=1 at (2x+1, 2y), k=2 at (2x, 2y+1), k=3 at (2x+1, 2y+1).
	 */
	protected void deriveToSuperComparisons() {

		toSuperComparisons = new Comparison[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			int	rasterSize = rasterSizes[d];
			Comparison[][][]	subsComps = toSubsComparisons[d];
			Comparison[][]	superComps = toSuperComparisons[d] =
						new Comparison[2 * rasterSize][2 * rasterSize];
			for (int x=0; x < rasterSize; x++) {
				Comparison[][]	subLine = subsComps[x];
				Comparison[]	supLine0 = superComps[2*x];
				Comparison[]	supLine1 = superComps[2*x +1];
				for (int y=0; y < rasterSize; y++) {
					Comparison[]	compsNode = subLine[y];
					supLine0[2*y] = compsNode[0].revert();
					supLine1[2*y] = compsNode[1].revert();
					supLine0[2*y +1] = compsNode[2].revert();
					supLine1[2*y +1] = compsNode[3].revert();
					}
				}
			}
		}

	/**
	 * Prints both comparison arrays to standard output and needs compareRasterPairs to have run
	 * first. The second loop sizes by rasterSizes[d+1] because each super-comparison grid has the
	 * child depth's resolution.
	 */
	protected void comparisonsSystemOut() {

		for (int d=0; d < totalDepth; d++) {
			int	rasterSize = rasterSizes[d];
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize; y++) {
					for (int k=0; k < 4; k++) {
						System.out.print(" " +toSubsComparisons[d][x][y][k]);
						}
					System.out.print(" ");
					}
				}
			}
		for (int d=0; d < totalDepth; d++) {
			int	rasterSize = rasterSizes[d +1];
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize; y++) {
					System.out.print(" " +toSuperComparisons[d][x][y]);
					}
				System.out.print(" ");
				}
			}
		}


	/**
	 * Computes each pair's similarity twice, once from each side, for depths 1..totalDepth. Its
	 * slot order (left, right, top, bottom) differs from the one in compareToNeighs.
	 */
	protected void computeNeighbourSimilarities() {

		neighSimilarities = new double[totalDepth][][][];
		for (int d=1; d <= totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			double	neighSimis[][][] =
			neighSimilarities[d-1] = new double[rasterSize][rasterSize][4];
			// ngb: 0-Left;1-Right;2-Top;3-Bottom
			for (int x=0; x < rasterSize; x++) {
				double[][]	simis = neighSimis[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode	node = raster[x][y];
					double[]	neihsSimis = simis[y];
					// A missing neighbour on the raster border gets -1.0, which the similarity
					// image prints as it is.
					if (x > 0) {
						neihsSimis[0] =
									node.colorSet.similarity(
												raster[x-1][y].colorSet);
						}
					else neihsSimis[0] = -1.0;
					if (x < rasterSize -1) {
						neihsSimis[1] =
									node.colorSet.similarity(
												raster[x+1][y].colorSet);
						}
					else neihsSimis[1] = -1.0;
					if (y > 0) {
						neihsSimis[2] =
									node.colorSet.similarity(
												raster[x][y-1].colorSet);
						}
					else neihsSimis[2] = -1.0;
					if (y < rasterSize -1) {
						neihsSimis[3] =
									node.colorSet.similarity(
												raster[x][y+1].colorSet);
						}
					else neihsSimis[3] = -1.0;
					}
				}
			}
		}

	/**
	 * Stores one variance per adjacent pair for depths 1..totalDepth. Horizontal pairs go in a
	 * (rasterSize-1) x rasterSize array and vertical pairs in rasterSize x (rasterSize-1), so no
	 * border sentinel is needed.
	 */
	protected void computeNeighbourVariances() {

		horNeighVars = new double[totalDepth][][];
		verNeighVars = new double[totalDepth][][];
		for (int d=1; d <= totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			double[][]	neighVars =
			horNeighVars[d-1] = new double[rasterSize -1][rasterSize];
			for (int x=0; x < rasterSize -1; x++) {
				double[]	vars = neighVars[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode	node = raster[x][y];
					vars[y] =
								node.colorSet.variance(raster[x+1][y].colorSet);
					}
				}
			// Reuses the local for the vertical array; horNeighVars already holds the horizontal
			// one.
			neighVars =
			verNeighVars[d-1] = new double[rasterSize][rasterSize -1];
			for (int x=0; x < rasterSize; x++) {
				double[]	vars = neighVars[x];
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode	node = raster[x][y];
					vars[y] =
								node.colorSet.variance(raster[x][y+1].colorSet);
					}
				}
			}
		}

	/**
	 * Fills only the forward half of each node's 8-neighbourhood (right, bottom-right, bottom,
	 * bottom-left), so each pair is measured once. fillNeighDists then mirrors the values into the
	 * backward fields of the neighbours.
	 */
	protected void computeNeighbourDistances() {	// normal neighbours

		neighDists = new double[totalDepth][][][];
		for (int d=1; d <= totalDepth; d++) {
			// Writes a backspace and the depth digit to standard output as a progress marker.
			System.out.print("\b" +d);
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			double	neighDists_m[][][] =
			neighDists[d-1] = new double[rasterSize][rasterSize][4];
			// neighDist: 0-Right;1-BottomRight;2-Bottom;3-BottomLeft;
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize; y++) {
					double[] dists_mn = neighDists_m[x][y];
					// -1.0 marks a direction whose neighbour lies outside the raster. E.g. in a
					// 4x4 raster, cell (3, 0) gets -1.0 for right and bottom-right but real bottom
					// and bottom-left values.
					if (x < rasterSize -1) {
						dists_mn[0] = raster[x][y].colorSet.distance(
																			raster[x+1][y].colorSet);
						}
					else dists_mn[0] = -1.0;
					if (y < rasterSize -1) {
						if (x < rasterSize -1) {
							dists_mn[1] = raster[x][y].colorSet.distance(
																			raster[x+1][y+1].colorSet);
							}
						else dists_mn[1] = -1.0;
						dists_mn[2] = raster[x][y].colorSet.distance(
																			raster[x][y+1].colorSet);
						if (x > 0) {
							dists_mn[3] = raster[x][y].colorSet.distance(
																			raster[x-1][y+1].colorSet);
							}
						else dists_mn[3] = -1.0;
						}
					else { dists_mn[3] = dists_mn[2] = dists_mn[1] = -1.0; }
					}
				}
			}
		// Must follow the loop: it copies neighDists into node.dists, which the averaging and
		// rendering code read.
		fillNeighDists();
		}

	/**
	 * Measures distances from each node of depths 0..totalDepth-1 to its four subnodes.
	 * fillSubsDists then copies them into node.dists.sub*.
	 */
	protected void computeSubDistances() {

		subDists = new double[totalDepth][][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			double	subDists_rc[][][] =
			subDists[d] = new double[rasterSize][rasterSize][4];
			// DistSub: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				double[][]	subDistsLine = subDists_rc[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode node = rasterLine[y];
					double[]	dists_mn = subDistsLine[y];
					for (int k=0; k < 4; k++) {
						dists_mn[k] =
								node.colorSet.distance(node.getSubNode(k).colorSet);
						}
					}
				}
			}
		fillSubsDists();
		}

	/**
	 * For each node of depths 1..totalDepth and each of its four corners, measures the distance
	 * from the node's colour set to the set that mergeColorSets builds from the three other nodes
	 * around that corner. A corner on the raster border leaves the merge null, and null is passed
	 * to distance as it is. E.g. node (0, 0) gets a merged set only for its bottom-right corner,
	 * built from (1, 0), (0, 1) and (1, 1).
	 */
	protected void computeSuperDistances() {

		superDists = new double[totalDepth][][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d+1];
			int	rasterSize = rasterSizes[d+1];
			double	superDists_rc[][][] =
			superDists[d] = new double[rasterSize][rasterSize][4];
			// DistSuper: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				double[][]	superDistsLine = superDists_rc[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode node = rasterLine[y];
					double[]	dists_mn = superDistsLine[y];
					ColorSet	neighsMergeCS = null;
					if (x > 0 && y > 0) {
						neighsMergeCS = node.mergeColorSets(
												raster[x-1][y-1],
												raster[x  ][y-1],
												raster[x-1][y  ]);
						}
					dists_mn[0] = node.colorSet.distance(neighsMergeCS);
					// Cleared before each corner so that a border corner passes null instead of
					// the previous corner's merge.
					neighsMergeCS = null;
					if (x < rasterSize -1 && y > 0) {
						neighsMergeCS = node.mergeColorSets(
												raster[x  ][y-1],
												raster[x+1][y-1],
												raster[x+1][y  ]);
						}
					dists_mn[1] = node.colorSet.distance(neighsMergeCS);
					neighsMergeCS = null;
					if (x > 0 && y < rasterSize -1) {
						neighsMergeCS = node.mergeColorSets(
												raster[x-1][y  ],
												raster[x-1][y+1],
												raster[x  ][y+1]);
						}
					dists_mn[2] = node.colorSet.distance(neighsMergeCS);
					neighsMergeCS = null;
					if (x < rasterSize -1 && y < rasterSize -1) {
						neighsMergeCS = node.mergeColorSets(
												raster[x+1][y  ],
												raster[x  ][y+1],
												raster[x+1][y+1]);
						}
					dists_mn[3] = node.colorSet.distance(neighsMergeCS);
					}
				}
			}
		// Copies the results into node.dists.super*, where averageNodeSuperDists and the hole
		// search read them.
		fillSuperDists();
		}

	/**
	 * Runs the three distance passes in order; each one also fills node.dists.
	 */
	protected void computeNodeDistances() {

		computeNeighbourDistances();
		computeSubDistances();
		computeSuperDistances();
		}


	/**
	 * Copies the forward distances into each node and mirrors them into the opposite fields of the
	 * neighbour. Right becomes the right neighbour's left, bottom-right the lower-right
	 * neighbour's topLeft, bottom the lower neighbour's top, and bottom-left the lower-left
	 * neighbour's topRight. Backward fields of border nodes, such as left on column 0 and top on
	 * row 0, are never written here.
	 */
	protected void fillNeighDists() {

		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d+1];
			double	neighDists_rc[][][] = neighDists[d];
			int	rasterSize = rasterSizes[d+1];
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				// Neighbouring columns are null at the raster edges; the bounds checks below keep
				// them from being dereferenced there.
				MRColorSetNode[]	rasterLinePrev = x > 0 ? raster[x-1] : null;
				MRColorSetNode[]	rasterLineNext =
													x < rasterSize -1 ? raster[x+1] : null;
				double[][]	neighDistsLine = neighDists_rc[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	nodeDists =
															rasterLine[y].dists;
					double[]	dists_mn = neighDistsLine[y];
					// neighbours: 0-Right;1-BottomRight;2-Bottom;3-BottomLeft;
					nodeDists.right = dists_mn[0];
					nodeDists.bottomRight = dists_mn[1];
					nodeDists.bottom = dists_mn[2];
					nodeDists.bottomLeft = dists_mn[3];
					if (x < rasterSize -1) {
						assert rasterLineNext != null;
						rasterLineNext[y].dists.left = dists_mn[0];
						}
					if (y < rasterSize -1) {
						if (x < rasterSize -1) {
							assert rasterLineNext != null;
							rasterLineNext[y+1].dists.topLeft = dists_mn[1];
							}
						rasterLine[y+1].dists.top = dists_mn[2];
						if (x > 0) {
							assert rasterLinePrev != null;
							rasterLinePrev[y+1].dists.topRight = dists_mn[3];
							}
						}
					}
				}
			}
		}

	/**
	 * Copies subDists into node.dists.sub*, so subDists must be filled first.
	 */
	protected void fillSubsDists() {

		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			double	subDists_rc[][][] = subDists[d];
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				double[][]	subDistsLine = subDists_rc[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	nodeDists =
															rasterLine[y].dists;
					double[]	dists_mn = subDistsLine[y];
					// subs: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
					nodeDists.subTopLeft = dists_mn[0];
					nodeDists.subTopRight = dists_mn[1];
					nodeDists.subBottomLeft = dists_mn[2];
					nodeDists.subBottomRight = dists_mn[3];
					}
				}
			}
		}

	/**
	 * Copies superDists[d] into the super* fields of the depth d+1 nodes.
	 */
	protected void fillSuperDists() {

		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d+1];
			int	rasterSize = rasterSizes[d+1];
			double	superDists_rc[][][] = superDists[d];
			for (int x=0; x < rasterSize; x++) {
				MRColorSetNode[]	rasterLine = raster[x];
				double[][]	superDistsLine = superDists_rc[x];
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	nodeDists =
															rasterLine[y].dists;
					double[]	dists_mn = superDistsLine[y];
					// supers: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
					nodeDists.superTopLeft = dists_mn[0];
					nodeDists.superTopRight = dists_mn[1];
					nodeDists.superBottomLeft = dists_mn[2];
					nodeDists.superBottomRight = dists_mn[3];
					}
				}
			}
		}

	/**
	 * Turns the four per-node corner distances around each interior lattice point into one block
	 * score. The 2x2 nodes (x..x+1, y..y+1) share the corner at the bottom-right of (x, y), and
	 * the mean of their four distances toward it is written back to all four. Afterwards (x,
	 * y).dists.superBottomRight holds the score of the block whose top-left node is (x, y); e.g.
	 * 0.1, 0.2, 0.3 and 0.2 become 0.2 in all four. Each field belongs to exactly one lattice
	 * point, so no value is averaged twice. Corners on the raster border keep their raw values.
	 */
	protected void averageNodeSuperDists() {

		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d+1];
			int	rasterSize = rasterSizes[d+1];
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					double	val =
						(  raster[x  ][y  ].dists.superBottomRight
						+ raster[x+1][y  ].dists.superBottomLeft
						+ raster[x  ][y+1].dists.superTopRight
						+ raster[x+1][y+1].dists.superTopLeft)
							/ 4.0;
					raster[x  ][y  ].dists.superBottomRight = val;
					raster[x+1][y  ].dists.superBottomLeft = val;
					raster[x  ][y+1].dists.superTopRight = val;
					raster[x+1][y+1].dists.superTopLeft = val;
					}
				}
			}
		}

	/**
	 * Copies all three distance arrays into node.dists; each must have been computed first.
	 */
	protected void fillNodeDistances() {

		fillNeighDists();
		fillSubsDists();
		fillSuperDists();
		}


	/**
	 * Collects candidate starters at depths 2..min(4, totalDepth). A candidate is a block top (x,
	 * y) whose averaged block score is at most 0.1 and not above any adjacent block score.
	 * Requires averageNodeSuperDists to have run. With totalDepth 5 the list ends with six slots,
	 * so get(depth) works for every depth 0..5.
	 */
	protected void searchSuperAvsHoles() {

		double	superAvHoleThreshHold = 0.1;
		superAvsHoles = new ArrayList<ArrayList<MRColorSetNode>>();
		superAvsHoles.add(null);	// blindly to keep the 0th always null
		superAvsHoles.add(null);	// blindly to keep the 1st always null
		int	toDepth = 4;
		if (toDepth > totalDepth) { toDepth = totalDepth; }
		for (int d=2; d <= toDepth; d++) {
			ArrayList<MRColorSetNode>	depthSuperAvsHoles =
																new ArrayList<MRColorSetNode>();
			superAvsHoles.add(depthSuperAvsHoles);
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			// Only x and y up to rasterSize-2 have a block score, since a block needs a right and
			// a lower neighbour.
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode	node = raster[x][y];
					if ((node.dists.superBottomRight <= superAvHoleThreshHold) &&
											isSuperAvsLocalMin(node)) {
						depthSuperAvsHoles.add(node);
						}
					}
				}
			}
		for (int d=toDepth +1; d <= totalDepth; d++) {
			superAvsHoles.add(null);	// blindly to fill all depth slots
			}
		}

	/**
	 * Returns false if any in-range 4-neighbour block has a strictly lower score. Equal scores do
	 * not disqualify, so a flat valley yields several minima. The -2 bounds keep the neighbours
	 * inside the block grid; e.g. in an 8x8 raster, blocks exist for x and y in 0..6.
	 */
	protected boolean isSuperAvsLocalMin(MRColorSetNode node) {

		MRColorSetNode[][]	raster = rasters[node.depth];
		int	rasterSize = rasterSizes[node.depth];
		double	dist = node.dists.superBottomRight;
		int	x = node.xp;
		int	y = node.yp;
		if (x > 0 && raster[x-1][y].dists.superBottomRight < dist) { return false; }
		if (x < rasterSize -2 && raster[x+1][y].dists.superBottomRight < dist) { return false; }
		if (y > 0 && raster[x][y-1].dists.superBottomRight < dist) { return false; }
		if (y < rasterSize -2 && raster[x][y+1].dists.superBottomRight < dist) { return false; }
		return true;
		}


	/**
	 * Starts at depth 3 and moves to finer depths until it finds one with candidates. If none
	 * exists up to totalDepth it returns and leaves theHole untouched.
	 */
	protected void chooseSuperAvsHoleStarter() {

		int	depth = 3;
		ArrayList<MRColorSetNode>	depthSuperAvsHoles =
																				superAvsHoles.get(depth);
		while (depthSuperAvsHoles == null ||
				  depthSuperAvsHoles.size() == 0) {
			depth++;
			if (depth > totalDepth) { return; }
			depthSuperAvsHoles = superAvsHoles.get(depth);
			}
		// Target point halfway between warpedCenter and the image centre; e.g. warpedCenter.x 100
		// with inWidth 800 gives (100 + 400) / 2 = 250.
		int		vpQuarterX = (warpedCenter.x +inWidth /2) /2;
		int		vpQuarterY = (warpedCenter.y +inHeight /2) /2;
		double	holeDist = Double.MAX_VALUE;
		for (int i=0; i < depthSuperAvsHoles.size(); i++) {
			MRColorSetNode	shole = depthSuperAvsHoles.get(i);
			Rectangle	rct = shole.region;
			// Each candidate is measured from the bottom-right corner of its region, which is the
			// centre of its 2x2 block.
			int	rctCornerX = rct.x +rct.width;
			int	rctCornerY = rct.y +rct.height;
			int	toVpQX = rctCornerX -vpQuarterX;
			int	toVpQY = rctCornerY -vpQuarterY;
			double	toVpQ = Math.sqrt(toVpQX * toVpQX +toVpQY * toVpQY);
			// Strict < keeps the earliest candidate in list order when two are equally close.
			if (toVpQ < holeDist) { holeDist = toVpQ; theHole = shole; }
			}
		}


	/**
	 * Grows a rectangle of block positions around theHole at its own depth, starting one block out
	 * on each side. It repeatedly tests the next row or column beyond each edge. It takes that
	 * line in when lineSlope, the mean block score of the line, is below 0.3, or when the line's
	 * sum exceeds the sum along the current edge. A side that fails once is frozen by its tmb
	 * flag, and the loop ends after a pass that moves no edge. The result goes to
	 * theRasterRects[depth]; this also replaces theRasterRects, theRects and theStarterRasterRect.
	 */
	protected void computeHoleBorders() {

		int	x = theHole.xp;
		int	y = theHole.yp;
		int	depth = theHole.depth;
		int	rasterSize = rasterSizes[depth];
		MRColorSetNode[][]	raster = rasters[depth];
		// The first rectangle reaches one block beyond theHole, clamped to 0 and to rasterSize-2,
		// the last valid block index.
		int	left = x > 0 ? x -1: x;
		int	right = x < rasterSize -2 ? x +1: x;
		int	top = y > 0 ? y -1: y;
		int	bottom = y < rasterSize -2 ? y +1: y;
		double	slopeCutoff = 0.3;
		theRasterRects = new Rectangle[totalDepth +1];
		theRects = new Rectangle[totalDepth +1];
		theStarterRasterRect = new Rectangle(left, top,
														right -left, bottom -top);
		boolean	lefttmb = false;
		boolean	righttmb = false;
		boolean	toptmb = false;
		boolean	bottomtmb = false;
		boolean  areaSearchCompleted = false;
		while (!areaSearchCompleted) {
			areaSearchCompleted = true;
			if (!toptmb && top > 0) {
				int	y1 = top -1;
				double	rolineDistsSum = 0.0;
				double	roline1DistsSum = 0.0;
				for (int x1=left; x1 <= right; x1++) {
					rolineDistsSum += raster[x1][top].dists.superBottomRight;
					roline1DistsSum += raster[x1][y1].dists.superBottomRight;
					}
				// Example: left 2 to right 4 covers three blocks. An outer row summing 0.6 has a
				// lineSlope of 0.2, below 0.3, so top moves up.
				double	lineSlope = roline1DistsSum
										/ (double)(right -left +1);
				if (lineSlope < slopeCutoff ||
						roline1DistsSum > rolineDistsSum) {
					top = y1;
					areaSearchCompleted = false;
					}
				else { toptmb = true; }
				}
			if (!lefttmb && left > 0) {
				int	x1 = left -1;
				double	rolineDistsSum = 0.0;
				double	roline1DistsSum = 0.0;
				for (int y1=top; y1 <= bottom; y1++) {
					rolineDistsSum += raster[left][y1].dists.superBottomRight;
					roline1DistsSum += raster[x1][y1].dists.superBottomRight;
					}
				double	lineSlope = roline1DistsSum
										/ (double)(bottom -top +1);
				if (lineSlope < slopeCutoff ||
						roline1DistsSum > rolineDistsSum) {
					left = x1;
					areaSearchCompleted = false;
					}
				else { lefttmb = true; }
				}
			// Right and bottom stop at rasterSize-2 because block scores exist only up to that
			// index.
			if (!righttmb && right < rasterSize -2) {
				int	x1 = right +1;
				double	rolineDistsSum = 0.0;
				double	roline1DistsSum = 0.0;
				for (int y1=top; y1 <= bottom; y1++) {
					rolineDistsSum +=
									raster[right][y1].dists.superBottomRight;
					roline1DistsSum +=
									raster[x1][y1].dists.superBottomRight;
					}
				double	lineSlope = roline1DistsSum
										/ (double)(bottom -top +1);
				if (lineSlope < slopeCutoff ||
						roline1DistsSum > rolineDistsSum) {
					right = x1;
					areaSearchCompleted = false;
					}
				else { righttmb = true; }
				}
			if (!bottomtmb && bottom < rasterSize -2) {
				int	y1 = bottom +1;
				double	rolineDistsSum = 0.0;
				double	roline1DistsSum = 0.0;
				for (int x1=left; x1 <= right; x1++) {
					rolineDistsSum +=
									raster[x1][bottom].dists.superBottomRight;
					roline1DistsSum +=
									raster[x1][y1].dists.superBottomRight;
					}
				double	lineSlope = roline1DistsSum
										/ (double)(right -left +1);
				if (lineSlope < slopeCutoff ||
						roline1DistsSum > rolineDistsSum) {
					bottom = y1;
					areaSearchCompleted = false;
					}
				else { bottomtmb = true; }
				}
			}
		theRasterRects[depth] = new Rectangle(left, top,
														right -left, bottom -top);
		}

	/**
	 * Breadth-first flood fill over 4-neighbours at theHole's depth. A node joins when its colour
	 * set is within 0.15 of theHole's own set; it is always compared with the starter, never with
	 * the node that reached it. Visited nodes are flagged through node.marked, which stays set
	 * after the method returns. Each joined node records its distance in distToPivotCS. The joined
	 * nodes become aroundTheHole, and their inclusive bounding box becomes
	 * aroundTheHoleRasterRect.
	 */
	protected void joinStarterWithSimilarLocals() {

		ColorSet	spCS = theHole.colorSet;
		int	rasterSize = rasterSizes[theHole.depth];
		MRColorSetNode[][]	closeRaster = rasters[theHole.depth];
		ArrayList<MRColorSetNode>	nodesToReturn =
																			new ArrayList<MRColorSetNode>();
		ArrayList<MRColorSetNode>	frontier =
																			new ArrayList<MRColorSetNode>();
		nodesToReturn.add(theHole);
		frontier.add(theHole);
		theHole.marked = true;
		double	simThreshold = 0.15;
		while (frontier.size() > 0) {
			ArrayList<MRColorSetNode>	nextFrontier =
																			new ArrayList<MRColorSetNode>();
			for (int i=0; i < frontier.size(); i++) {
				MRColorSetNode	pi = frontier.get(i);
				// check neighbours
				if (pi.xp < rasterSize -2) {
					// Right and bottom moves stop at rasterSize-2, so the fill stays within
					// positions that have a block score.
					MRColorSetNode	pr = closeRaster[pi.xp +1][pi.yp];
					double	dist = spCS.distance(pr.colorSet);
					// A node is flagged when it joins, so it enters a frontier at most once even
					// if several frontier nodes reach it.
					if (!pr.marked && dist <= simThreshold) {
						nextFrontier.add(pr);
						pr.marked = true;
						pr.distToPivotCS = dist;
						}
					}
				if (pi.yp < rasterSize -2) {
					MRColorSetNode	pb = closeRaster[pi.xp][pi.yp +1];
					double	dist = spCS.distance(pb.colorSet);
					if (!pb.marked && dist <= simThreshold) {
						nextFrontier.add(pb);
						pb.marked = true;
						pb.distToPivotCS = dist;
						}
					}
				if (pi.xp > 0) {
					MRColorSetNode	pl = closeRaster[pi.xp -1][pi.yp];
					double	dist = spCS.distance(pl.colorSet);
					if (!pl.marked && dist <= simThreshold) {
						nextFrontier.add(pl);
						pl.marked = true;
						pl.distToPivotCS = dist;
						}
					}
				if (pi.yp > 0) {
					MRColorSetNode	pb = closeRaster[pi.xp][pi.yp -1];
					double	dist = spCS.distance(pb.colorSet);
					if (!pb.marked && dist <= simThreshold) {
						nextFrontier.add(pb);
						pb.marked = true;
						pb.distToPivotCS = dist;
						}
					}
				}
			// Appending level by level keeps the result in breadth-first order.
			for (MRColorSetNode pi : nextFrontier) { nodesToReturn.add(pi); }
			frontier = nextFrontier;	// jump to the next level patches
			}
		aroundTheHole = nodesToReturn;
		// The list holds at least theHole, so these start values are always replaced.
		int	nodesToReturnLeft = Integer.MAX_VALUE;
		int	nodesToReturnTop = Integer.MAX_VALUE;
		int	nodesToReturnRight = Integer.MIN_VALUE;
		int	nodesToReturnBottom = Integer.MIN_VALUE;
		for (MRColorSetNode pi : nodesToReturn) {
			if (pi.xp < nodesToReturnLeft) { nodesToReturnLeft = pi.xp; }
			if (pi.yp < nodesToReturnTop) { nodesToReturnTop = pi.yp; }
			if (pi.xp > nodesToReturnRight) { nodesToReturnRight = pi.xp; }
			if (pi.yp > nodesToReturnBottom) { nodesToReturnBottom = pi.yp; }
			}
		aroundTheHoleRasterRect =
					new Rectangle(nodesToReturnLeft, nodesToReturnTop,
									nodesToReturnRight -nodesToReturnLeft,
									nodesToReturnBottom -nodesToReturnTop);
		}

	/**
	 * Gathers the holes at theHole's depth whose colour set is within 0.2 of theHole's. Their
	 * bounding box is padded by one cell on each side, clamped to 0..rasterSize-2, and stored as
	 * the starter raster rectangle at theHole's depth, which seeds developBorder. If no hole
	 * passes, the bounds keep their MAX and MIN start values.
	 */
	protected void joinStarterWithSimilarHoles() {

		ColorSet	spCS = theHole.colorSet;

		double	simThreshold = 0.2;
		ArrayList<MRColorSetNode>	depthSuperAvsHoles =
																				superAvsHoles.get(theHole.depth);
		int	rasterSize = rasterSizes[theHole.depth];

		ArrayList<MRColorSetNode>	nodesToReturn =
																	new ArrayList<MRColorSetNode>();
		// theHoles refers to the same list that the loop below fills.
		theHoles = nodesToReturn;
		for (int i=0; i < depthSuperAvsHoles.size(); i++) {
			MRColorSetNode	mp = depthSuperAvsHoles.get(i);
			if (spCS.distance(mp.colorSet) <= simThreshold) {
				nodesToReturn.add(mp);
				}
			}
		int	nodesToReturnLeft = Integer.MAX_VALUE;
		int	nodesToReturnTop = Integer.MAX_VALUE;
		int	nodesToReturnRight = Integer.MIN_VALUE;
		int	nodesToReturnBottom = Integer.MIN_VALUE;
		for (int i=0; i < nodesToReturn.size(); i++) {
			MRColorSetNode	pi = nodesToReturn.get(i);
			if (pi.xp < nodesToReturnLeft) { nodesToReturnLeft = pi.xp; }
			if (pi.yp < nodesToReturnTop) { nodesToReturnTop = pi.yp; }
			if (pi.xp > nodesToReturnRight) { nodesToReturnRight = pi.xp; }
			if (pi.yp > nodesToReturnBottom) { nodesToReturnBottom = pi.yp; }
			}
		// Example: holes spanning x 3..5 in a 16-wide raster give 2..6.
		if (nodesToReturnLeft > 0) { nodesToReturnLeft--; }
		if (nodesToReturnTop > 0) { nodesToReturnTop--; }
		if (nodesToReturnRight < rasterSize -2) { nodesToReturnRight++; }
		if (nodesToReturnBottom < rasterSize -2) { nodesToReturnBottom++; }
		// Fresh arrays drop any rectangles left from an earlier call.
		theRasterRects = new Rectangle[totalDepth +1];
		theRects = new Rectangle[totalDepth +1];
		Rectangle	theStarterRasterRect =
		this.theStarterRasterRect = new Rectangle(nodesToReturnLeft, nodesToReturnTop,
									nodesToReturnRight -nodesToReturnLeft,
									nodesToReturnBottom -nodesToReturnTop);
		theRasterRects[theHole.depth] = theStarterRasterRect;
		}


	/**
	 * Carries the rectangle from theHole's depth down to each finer depth up to totalDepth. At
	 * each step the coarse block bounds are mapped onto the next raster. Then the four edges are
	 * adjusted in turn (top, left, right, bottom), each pass using the edges already set by
	 * earlier passes. An edge whose line sum of block scores is at least that of both adjacent
	 * lines stays. Otherwise the code searches outward and inward one line at a time and settles
	 * on a line where a rising run of sums stops rising.
	 */
	protected void developBorder() {

		Rectangle	rect = null;
		int	rdi = theHole.depth;
		while (rdi < totalDepth) {
			// Reads the previous depth's result, so theRasterRects[theHole.depth] must already be
			// set by joinStarterWithSimilarHoles.
			rect = theRasterRects[rdi];
			int	rleft = rect.x;
			int	rright = rect.x +rect.width;
			int	rtop = rect.y;
			int	rbottom = rect.y +rect.height;
			MRColorSetNode[][]	closeRaster = rasters[rdi +1];	// next raster
			int	rasterSize = rasterSizes[rdi +1];
			// Block index b at one depth sits on the corner between cells b and b+1. At the next
			// depth that corner lies between children 2b+1 and 2b+2, which is block 2b+1. Example:
			// rleft 2 becomes left 5.
			int	left = 2 * rleft +1;
			int	right = 2 * rright +1;
			int	top = 2 * rtop +1;
			int	bottom = 2 * rbottom +1;
			// Top pass: rowX holds a row (y) index, rcontrolX is the row above the edge and
			// rcontrolX1 the row below, both clamped to 0..rasterSize-2.
			int	rowX = top;
			int rcontrolX =  rowX > 0 ? rowX -1: rowX;
			int rcontrolX1 =  rowX < rasterSize -2 ? rowX +1: rowX;
			double	rolineDistsSum = 0.0;
			double	roline1DistsSum = 0.0;
			double	roline2DistsSum = 0.0;
			for (int x=left; x <= right; x++) {
				rolineDistsSum +=
							closeRaster[x][rowX].dists.superBottomRight;
				roline1DistsSum +=
							closeRaster[x][rcontrolX].dists.superBottomRight;
				roline2DistsSum +=
							closeRaster[x][rcontrolX1].dists.superBottomRight;
				}
			// An edge row already at least as high as both adjacent rows lies on a ridge of block
			// scores and is kept.
			if (!(rolineDistsSum >= roline1DistsSum &&
					rolineDistsSum >= roline2DistsSum)) {
				boolean	areaVertGrowCompleted = false;
				// grshigh and grslow record whether the sums were still rising in the upward and
				// downward search. The AxisAchieved flags mark a search that may not move any
				// further.
				boolean	grshigh = roline1DistsSum > rolineDistsSum;
				boolean	topAxisAchieved = rcontrolX == 0;
				boolean	grslow = roline2DistsSum > rolineDistsSum;
				boolean	bottomAxisAchieved = rcontrolX1 == rasterSize -2;
				while (!areaVertGrowCompleted) {
					// A search that is already at row 0 while rising counts as finished at that
					// row.
					boolean	areaStepUpDone = grshigh && rcontrolX == 0;
					if (!topAxisAchieved) {
						if (rcontrolX != 0) {
							rolineDistsSum = 0.0;
							int	rcontrolX2 = rcontrolX -1;
							for (int x=left; x <= right; x++) {
								rolineDistsSum +=
										closeRaster[x][rcontrolX2].dists.superBottomRight;
								}
							// Once the sums have risen, a line whose sum is not higher than the
							// previous one ends the search at the previous line, a local maximum.
							if (grshigh && rolineDistsSum <= roline1DistsSum) {
								topAxisAchieved = true;
								areaStepUpDone = true;
								}
							else {
								// Otherwise the search moves one row further and remembers whether
								// this step rose.
								rcontrolX = rcontrolX2;
								grshigh = rolineDistsSum > roline1DistsSum;
								roline1DistsSum = rolineDistsSum;
								}
							}
						else { topAxisAchieved = true; areaStepUpDone = grshigh; }
						}
					// Same rule downward, with rasterSize-2 as the limit.
					boolean	areaStepDownDone = grslow && rcontrolX1 == rasterSize -2;
					if (!bottomAxisAchieved) {
						if (rcontrolX1 != rasterSize -2) {
							rolineDistsSum = 0.0;
							int	rcontrolX2 = rcontrolX1 +1;
							for (int x=left; x <= right; x++) {
								rolineDistsSum +=
											closeRaster[x][rcontrolX2].dists.superBottomRight;
								}
							if (grslow && rolineDistsSum <= roline2DistsSum) {
								bottomAxisAchieved = true;
								areaStepDownDone = true;
								}
							else {
								rcontrolX1 = rcontrolX2;
								grslow = rolineDistsSum > roline2DistsSum;
								roline2DistsSum = rolineDistsSum;
								}
							}
						else { bottomAxisAchieved = true; areaStepDownDone = grslow; }
						}
					// growing stops as soon as one side has found its border
					areaVertGrowCompleted = areaStepUpDone ||
									areaStepDownDone;
					// When both searches finish in the same round, the one whose line sum is
					// larger wins; e.g. sums of 1.2 above and 0.9 below pick rcontrolX.
					if (areaVertGrowCompleted) {
						if (areaStepUpDone && areaStepDownDone) {
							rowX = roline1DistsSum > roline2DistsSum ? rcontrolX : rcontrolX1;
							}
						else if (areaStepUpDone) { rowX = rcontrolX; }
						else { rowX = rcontrolX1; }
						}
					}
				}
			// The left pass sums columns from the new top down to the still-unadjusted bottom.
			// ccontrolX is the column to the left and ccontrolX1 the column to the right.
			int	top1 = rowX;
			int	colX = left;
			int	ccontrolX =  colX > 0 ? colX -1: colX;
			int	ccontrolX1 =  colX < rasterSize -2 ? colX +1: colX;
			double	ccolineDistsSum = 0.0;
			double	ccoline1DistsSum = 0.0;
			double	ccoline2DistsSum = 0.0;
			for (int y=top1; y <= bottom; y++) {
				ccolineDistsSum +=
								closeRaster[colX][y].dists.superBottomRight;
				ccoline1DistsSum +=
								closeRaster[ccontrolX][y].dists.superBottomRight;
				ccoline2DistsSum +=
								closeRaster[ccontrolX1][y].dists.superBottomRight;
				}
			if (!(ccolineDistsSum >= ccoline1DistsSum &&
					ccolineDistsSum >= ccoline2DistsSum)) {
				boolean	areaHorizGrowCompleted = false;
				boolean	grslft = ccoline1DistsSum > ccolineDistsSum;
				boolean	leftAxisAchieved = ccontrolX == 0;
				boolean	grsrgh = ccoline2DistsSum > ccolineDistsSum;
				boolean	rightAxisAchieved = ccontrolX1 == rasterSize -2;
				while (!areaHorizGrowCompleted) {
					// Same stop rule as in the vertical passes, applied to column sums.
					boolean	areaStepLeftDone = grslft && ccontrolX == 0;
					if (!leftAxisAchieved) {
						if (ccontrolX != 0) {
							ccolineDistsSum = 0.0;
							int	ccontrolX2 = ccontrolX -1;
							for (int y=top1; y <= bottom; y++) {
								ccolineDistsSum +=
										closeRaster[ccontrolX2][y].dists.superBottomRight;
									}
							if (grslft && ccolineDistsSum <= ccoline1DistsSum) {
								leftAxisAchieved = true;
								areaStepLeftDone = true;
								}
							else {
								ccontrolX = ccontrolX2;
								grslft = ccolineDistsSum > ccoline1DistsSum;
								ccoline1DistsSum = ccolineDistsSum;
								}
							}
						else { leftAxisAchieved = true; areaStepLeftDone = grslft; }
						}
					boolean	areaStepRightDone = grsrgh && ccontrolX1 == rasterSize -2;
					if (!rightAxisAchieved) {
						if (ccontrolX1 != rasterSize -2) {
							ccolineDistsSum = 0.0;
							int	ccontrolX2 = ccontrolX1 +1;
							for (int y=top1; y <= bottom; y++) {
								ccolineDistsSum +=
											closeRaster[ccontrolX2][y].dists.superBottomRight;
								}
							if (grsrgh && ccolineDistsSum <= ccoline2DistsSum) {
								rightAxisAchieved = true;
								areaStepRightDone = true;
								}
							else {
								ccontrolX1 = ccontrolX2;
								grsrgh = ccolineDistsSum > ccoline2DistsSum;
								ccoline2DistsSum = ccolineDistsSum;
								}
							}
						else { rightAxisAchieved = true; areaStepRightDone = grsrgh; }
						}
					areaHorizGrowCompleted = areaStepLeftDone ||
										areaStepRightDone;
					if (areaHorizGrowCompleted) {
						if (areaStepLeftDone && areaStepRightDone) {
							colX = ccoline1DistsSum > ccoline2DistsSum ? ccontrolX : ccontrolX1;
							}
						else if (areaStepLeftDone) { colX = ccontrolX; }
						else { colX = ccontrolX1; }
						}
					}
				}
			// The right pass mirrors the left one: ccontrolX11 searches outward to the right and
			// ccontrolX12 inward to the left.
			int	left1 = colX;
			int	colX1 = right;
			int	ccontrolX11 =  colX1 < rasterSize -2 ? colX1 +1: colX1;
			int	ccontrolX12 =  colX1 > 0 ? colX1 -1: colX1;
			double	ccolineDistsSum1 = 0.0;
			double	ccoline1DistsSum1 = 0.0;
			double	ccoline2DistsSum1 = 0.0;
			for (int y=top1; y <= bottom; y++) {
				ccolineDistsSum1 +=
							closeRaster[colX1][y].dists.superBottomRight;
				ccoline1DistsSum1 +=
							closeRaster[ccontrolX11][y].dists.superBottomRight;
				ccoline2DistsSum1 +=
							closeRaster[ccontrolX12][y].dists.superBottomRight;
				}
			if (!(ccolineDistsSum1 >= ccoline1DistsSum1 &&
					ccolineDistsSum1 >= ccoline2DistsSum1)) {
				boolean	areaHorizGrowCompleted1 = false;
				boolean	grsrgh1 = ccoline1DistsSum1 > ccolineDistsSum1;
				boolean	rightAxisAchieved1 = ccontrolX11 == rasterSize -2;
				boolean	grslft1 = ccoline2DistsSum1 > ccolineDistsSum1;
				boolean	leftAxisAchieved1 = ccontrolX12 == 0;
				while (!areaHorizGrowCompleted1) {
					boolean	areaStepRightDone1 = grsrgh1 && ccontrolX11 == rasterSize -2;
					if (!rightAxisAchieved1) {
						if (ccontrolX11 != rasterSize -2) {
							ccolineDistsSum1 = 0.0;
							int	ccontrolX2 = ccontrolX11 +1;
							for (int y=top1; y <= bottom; y++) {
								ccolineDistsSum1 +=
											closeRaster[ccontrolX2][y].dists.superBottomRight;
								}
							if (grsrgh1 && ccolineDistsSum1 <= ccoline1DistsSum1) {
								rightAxisAchieved1 = true;
								areaStepRightDone1 = true;
								}
							else {
								ccontrolX11 = ccontrolX2;
								grsrgh1 = ccolineDistsSum1 > ccoline1DistsSum1;
								ccoline1DistsSum1 = ccolineDistsSum1;
								}
							}
						else { rightAxisAchieved1 = true; areaStepRightDone1 = grsrgh1; }
						}
					boolean	areaStepLeftDone1 = grslft1 && ccontrolX12 == 0;
					if (!leftAxisAchieved1) {
						if (ccontrolX12 != 0) {
							ccolineDistsSum1 = 0.0;
							int	ccontrolX2 = ccontrolX12 -1;
							for (int y=top1; y <= bottom; y++) {
								ccolineDistsSum1 +=
										closeRaster[ccontrolX2][y].dists.superBottomRight;
								}
							if (grslft1 && ccolineDistsSum1 <= ccoline2DistsSum1) {
								leftAxisAchieved1 = true;
								areaStepLeftDone1 = true;
								}
							else {
								ccontrolX12 = ccontrolX2;
								grslft1 = ccolineDistsSum1 > ccoline2DistsSum1;
								ccoline2DistsSum1 = ccolineDistsSum1;
								}
							}
						else { leftAxisAchieved1 = true; areaStepLeftDone1 = grslft1; }
						}
					areaHorizGrowCompleted1 = areaStepRightDone1 ||
										areaStepLeftDone1;
					if (areaHorizGrowCompleted1) {
						if (areaStepRightDone1 && areaStepLeftDone1) {
							colX1 = ccoline1DistsSum1 > ccoline2DistsSum1 ? ccontrolX11 : ccontrolX12;
							}
						else if (areaStepRightDone1) { colX1 = ccontrolX11; }
						else { colX1 = ccontrolX12; }
						}
					}
				}
			// The bottom pass spans the columns left1..right1 just chosen; rcontrolX11 searches
			// downward and rcontrolX12 upward.
			int	right1 = colX1;
			int	rowX1 = bottom;
			int	rcontrolX11 =  rowX1  < rasterSize -2 ? rowX1 +1: rowX1;
			int	rcontrolX12 =  rowX1  > 0 ? rowX1 -1: rowX1;
			double	rolineDistsSum1 = 0.0;
			double	roline1DistsSum1 = 0.0;
			double	roline2DistsSum1 = 0.0;
			for (int x=left1; x <= right1; x++) {
				rolineDistsSum1 +=
							closeRaster[x][rowX1].dists.superBottomRight;
				roline1DistsSum1 +=
							closeRaster[x][rcontrolX11].dists.superBottomRight;
				roline2DistsSum1 +=
							closeRaster[x][rcontrolX12].dists.superBottomRight;
				}
			if (!(rolineDistsSum1 >= roline1DistsSum1 &&
					rolineDistsSum1 >= roline2DistsSum1)) {
				boolean	areaVertGrowCompleted1 = false;
				boolean	grslow1 = roline1DistsSum1 > rolineDistsSum1;
				boolean	bottomAxisAchieved1 = rcontrolX11 == rasterSize -2;
				boolean	grshigh1 = roline2DistsSum1 > rolineDistsSum1;
				boolean	topAxisAchieved1 = rcontrolX12 == 0;
				while (!areaVertGrowCompleted1) {
					boolean	areaStepDownDone1 = grslow1 && rcontrolX11 == rasterSize -2;
					if (!bottomAxisAchieved1) {
						if (rcontrolX11 != rasterSize -2) {
							rolineDistsSum1 = 0.0;
							int	rcontrolX2 = rcontrolX11 +1;
							for (int x=left1; x <= right1; x++) {
								rolineDistsSum1 +=
										closeRaster[x][rcontrolX2].dists.superBottomRight;
								}
							if (grslow1 && rolineDistsSum1 <= roline1DistsSum1) {
								bottomAxisAchieved1 = true;
								areaStepDownDone1 = true;
								}
							else {
								rcontrolX11 = rcontrolX2;
								grslow1 = rolineDistsSum1 > roline1DistsSum1;
								roline1DistsSum1 = rolineDistsSum1;
								}
							}
						else { bottomAxisAchieved1 = true; areaStepDownDone1 = grslow1; }
						}
					boolean	areaStepUpDone1 = grshigh1 && rcontrolX12 == 0;
					if (!topAxisAchieved1) {
						if (rcontrolX12 != 0) {
							rolineDistsSum1 = 0.0;
							int	rcontrolX2 = rcontrolX12 -1;
							for (int x=left1; x <= right1; x++) {
								rolineDistsSum1 +=
										closeRaster[x][rcontrolX2].dists.superBottomRight;
								}
							if (grshigh1 && rolineDistsSum1 <= roline2DistsSum1) {
								topAxisAchieved1 = true;
								areaStepUpDone1 = true;
								}
							else {
								rcontrolX12 = rcontrolX2;
								grshigh1 = rolineDistsSum1 > roline2DistsSum1;
								roline2DistsSum1 = rolineDistsSum1;
								}
							}
						else { topAxisAchieved1 = true; areaStepUpDone1 = grshigh1; }
						}
					areaVertGrowCompleted1 = areaStepDownDone1 ||
									areaStepUpDone1;
					if (areaVertGrowCompleted1) {
						if (areaStepDownDone1 && areaStepUpDone1) {
							rowX1 = roline1DistsSum1 > roline2DistsSum1 ? rcontrolX11 : rcontrolX12;
							}
						else if (areaStepDownDone1) { rowX1 = rcontrolX11; }
						else { rowX1 = rcontrolX12; }
						}
					}
				}
			int	bottom1 = rowX1;
			// Width and height are differences of inclusive indices, matching the other raster
			// rectangles.
			Rectangle	rect1 = new Rectangle(left1, top1, right1 -left1,
														bottom1 -top1);
			theRasterRects[rdi +1] = rect1;
			// Advances one depth; the loop stops after writing theRasterRects[totalDepth].
			rdi++;
			}
		}

	/**
	 * Turns raster rectangles into pixel rectangles. Left and top come from the bottom-right
	 * corner of the first cell's region, right and bottom from the bottom-right corner of the last
	 * cell's region. The pixel rectangle therefore runs between block centres; e.g. 50-pixel cells
	 * starting at 0 with raster x 2..4 give left 150 and width 100.
	 */
	protected void computeRects() {

		// Set only once joinStarterWithSimilarLocals has run.
		if (aroundTheHoleRasterRect != null) {
			Rectangle	aroundTheHoleRasterRect = this.aroundTheHoleRasterRect;
			Rectangle	croprect =
										rasters[theHole.depth][aroundTheHoleRasterRect.x][aroundTheHoleRasterRect.y].region;
			int	cropleft = croprect.x +croprect.width;
			int	croptop = croprect.y +croprect.height;
			croprect =
					rasters[theHole.depth][aroundTheHoleRasterRect.x +aroundTheHoleRasterRect.width]
									[aroundTheHoleRasterRect.y +aroundTheHoleRasterRect.height].region;
			aroundTheHoleRect =
					new Rectangle(cropleft, croptop,
									croprect.x +croprect.width -cropleft,
									croprect.y +croprect.height -croptop);
			}
		if (theStarterRasterRect != null) {
			Rectangle	theStarterRasterRect = this.theStarterRasterRect;
			Rectangle	croprect =
										rasters[theHole.depth][theStarterRasterRect.x][theStarterRasterRect.y].region;
			int	cropleft = croprect.x +croprect.width;
			int	croptop = croprect.y +croprect.height;
			croprect =
					rasters[theHole.depth][theStarterRasterRect.x +theStarterRasterRect.width]
									[theStarterRasterRect.y +theStarterRasterRect.height].region;
			theStarterRect =
					new Rectangle(cropleft, croptop,
									croprect.x +croprect.width -cropleft,
									croprect.y +croprect.height -croptop);
			}
		// Allocated here when no earlier step created it.
		if (theRects == null) { theRects = new Rectangle[totalDepth +1]; }
		for (int d=0; d <= totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			// Depths without a raster rectangle are left null in theRects.
			if (theRasterRects != null && theRasterRects[d] != null) {
				Rectangle rect = theRasterRects[d];
				Rectangle	croprect = raster[rect.x][rect.y].region;
				int	cropleft = croprect.x +croprect.width;
				int	croptop = croprect.y +croprect.height;
				croprect =
						raster[rect.x +rect.width][rect.y +rect.height].region;
				theRects[d] = new Rectangle(cropleft, croptop,
											croprect.x +croprect.width -cropleft,
											croprect.y +croprect.height -croptop);
				}
			}
		}

	/**
	 * Scans the top row's regions from left to right for the first column whose right edge lies
	 * beyond atPix; e.g. with 100-pixel columns, atPix 250 gives 2. Returns -1 for a depth past
	 * totalDepth or an atPix at or beyond inWidth, and rasterSize if no region reaches atPix.
	 */
	protected int getXPAt(int depth, int atPix) {

		if (depth > totalDepth || atPix >= inWidth) return -1;
		MRColorSetNode[][]	raster = rasters[depth];
		int	rasterSize = rasterSizes[depth];
		int	xp = 0;
		while (xp < rasterSize) {
			Rectangle	rect = raster[xp][0].region;
			if (rect.x +rect.width > atPix) { break; }
			xp++;
			}
		return xp;
		}

	/**
	 * Same scan down the first column for y; returns -1 for a depth past totalDepth or an atPix at
	 * or beyond inHeight.
	 */
	protected int getYPAt(int depth, int atPix) {

		if (depth > totalDepth || atPix >= inHeight) return -1;
		MRColorSetNode[][]	raster = rasters[depth];
		int	rasterSize = rasterSizes[depth];
		int	yp = 0;
		while (yp < rasterSize) {
			Rectangle	rect = raster[0][yp].region;
			if (rect.y +rect.height > atPix) { break; }
			yp++;
			}
		return yp;
		}

	/**
	 * Combines both scans and returns null for a depth past totalDepth or a pixel outside the
	 * input size. The regions along row 0 and column 0 have to reach every pixel below inWidth and
	 * inHeight, since the result indexes raster directly.
	 */
	protected MRColorSetNode getNodeAt(int depth,
												int atPixX, int atPixY) {

		if (depth > totalDepth || atPixX >= inWidth || atPixY >= inHeight) return null;
		MRColorSetNode[][]	raster = rasters[depth];
		int	rasterSize = rasterSizes[depth];
		int	xp = 0;
		while (xp < rasterSize) {
			Rectangle	rect = raster[xp][0].region;
			if (rect.x +rect.width > atPixX) { break; }
			xp++;
			}
		MRColorSetNode[]	rasterLine = raster[0];
		int	yp = 0;
		while (yp < rasterSize) {
			Rectangle	rect = rasterLine[yp].region;
			if (rect.y +rect.height > atPixY) { break; }
			yp++;
			}
		return raster[xp][yp];
		}

	/**
	 * Reads row 0 only, so it relies on column xp having the same x extent on every row; integer
	 * halving rounds down.
	 */
	protected int getNodeXCenter(int depth, int xp) {

		Rectangle	rect = rasters[depth][xp][0].region;
		return rect.x +rect.width /2;
		}

	/**
	 * Reads column 0 only, relying on row yp having the same y extent in every column.
	 */
	protected int getNodeYCenter(int depth, int yp) {

		Rectangle	rect = rasters[depth][0][yp].region;
		return rect.y +rect.height /2;
		}

	protected Point getNodeCenter(int depth, int xp, int yp) {

		Rectangle	rect = rasters[depth][xp][yp].region;
		return new Point(rect.x +rect.width /2,
								rect.y +rect.height /2);
		}


	/**
	 * Builds a map at twice the raster resolution for depths 1..totalDepth from the shared-edge
	 * comparisons. Each horizontal pair adds its commonPor to the 2x2 map cells straddling the
	 * edge between the two nodes, and each vertical pair does likewise. The maps are built only
	 * once; set the field back to null to rebuild them.
	 */
	protected void computeNeighComparisonMaps() {

		if (neighCompsMaps != null) { return; }
		neighCompsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			Comparison[][][]	comparisons = toNeighsComparisons[d];
			// Comparisons in slot d belong to depth d+1, so the raster size comes from
			// rasterSizes[d+1].
			int	rasterSize = rasterSizes[d +1];
			int	mapSize = 2 * rasterSize;
			float[][]		compsMap =
			neighCompsMaps[d] = new float[mapSize][mapSize];
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize; y++) {
					Comparison	comps = comparisons[x][y][0];
					// ngb: 0-Right;1-Bottom;2-Left;3-Top
					compsMap[2*x +1][2*y] += comps.commonPor;
					compsMap[2*x +2][2*y] += comps.commonPor;
					compsMap[2*x +1][2*y +1] += comps.commonPor;
					compsMap[2*x +2][2*y +1] += comps.commonPor;
					}
				}
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					Comparison	comps = comparisons[x][y][1];
					// ngb: 0-Right;1-Bottom;2-Left;3-Top
					compsMap[2*x][2*y +1] += comps.commonPor;
					compsMap[2*x +1][2*y +1] += comps.commonPor;
					compsMap[2*x][2*y +2] += comps.commonPor;
					compsMap[2*x +1][2*y +2] += comps.commonPor;
					}
				}
			// halve compsMap
			for (int x=1; x < mapSize; x++) {
				// Interior map cells receive one horizontal and one vertical value, so halving
				// turns them into the mean. E.g. at rasterSize 4, cell (3, 2) gets the right
				// comparison of node (1, 1) and the bottom comparison of node (1, 0). Row 0 and
				// column 0 are not halved.
				for (int y=1; y < mapSize; y++) {
					compsMap[x][y] /= 2f;
					}
				}
			// fill corners
			compsMap[0][0] =
							(compsMap[      1][0] +
							compsMap[      0][1]) / 2;
			// The top-left corner, set just above, gets no pair value from the loops. It and the
			// three other corners each take the mean of their two adjacent edge cells.
			compsMap[mapSize -1][0] =
							(compsMap[mapSize -2][0] +
							compsMap[mapSize -1][1]) / 2;
			compsMap[0][mapSize -1] =
							(compsMap[0][mapSize -2] +
							compsMap[      1][mapSize -1]) / 2;
			compsMap[mapSize -1][mapSize -1] =
							(compsMap[mapSize -1][mapSize -2] +
							compsMap[mapSize -2][mapSize -1]) / 2;
			}
		}

	/**
	 * Same layout and averaging as computeNeighComparisonMaps, but with the right and bottom
	 * distances stored in node.dists, so fillNeighDists must have run.
	 */
	protected void computeNeighDistanceMaps() {

		if (neighDistsMaps != null) { return; }
		neighDistsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d +1];
			int	rasterSize = rasterSizes[d +1];
			int	mapSize = 2 * rasterSize;
			float[][]		DistsMap =
			neighDistsMaps[d] = new float[mapSize][mapSize];
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					DistsMap[2*x +1][2*y] += dists.right;
					DistsMap[2*x +2][2*y] += dists.right;
					DistsMap[2*x +1][2*y +1] += dists.right;
					DistsMap[2*x +2][2*y +1] += dists.right;
					}
				}
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					DistsMap[2*x][2*y +1] += dists.bottom;
					DistsMap[2*x +1][2*y +1] += dists.bottom;
					DistsMap[2*x][2*y +2] += dists.bottom;
					DistsMap[2*x +1][2*y +2] += dists.bottom;
					}
				}
			// halve neighDistsMap
			for (int x=1; x < mapSize; x++) {
				for (int y=1; y < mapSize; y++) {
					DistsMap[x][y] /= 2f;
					}
				}
			// fill corners
			DistsMap[0][0] =
							(DistsMap[      1][0] +
							DistsMap[0][      1]) / 2;
			DistsMap[mapSize -1][0] =
							(DistsMap[mapSize -2][0] +
							DistsMap[mapSize -1][1]) / 2;
			DistsMap[0][mapSize -1] =
							(DistsMap[0][mapSize -2] +
							DistsMap[1][mapSize -1]) / 2;
			DistsMap[mapSize -1][mapSize -1] =
							(DistsMap[mapSize -1][mapSize -2] +
							DistsMap[mapSize -2][mapSize -1]) / 2;
			}
		}

	/**
	 * Writes each right distance into the 2x2 map cells straddling that vertical edge, by
	 * assignment and without averaging. The first and last map columns are not written.
	 */
	protected void computeHorNeighDistanceMaps() {	// normal neighbours

		if (horNeighDistsMaps != null) { return; }
		horNeighDistsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d +1];
			int	rasterSize = rasterSizes[d +1];
			int	mapSize = 2 * rasterSize;
			float[][]		DistsMap =
			horNeighDistsMaps[d] = new float[mapSize][mapSize];
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					DistsMap[2*x +1][2*y] = (float) dists.right;
					DistsMap[2*x +2][2*y] = (float) dists.right;
					DistsMap[2*x +1][2*y +1] = (float) dists.right;
					DistsMap[2*x +2][2*y +1] = (float) dists.right;
					}
				}
			}
		}

	/**
	 * Vertical counterpart: each bottom distance covers the 2x2 cells straddling the horizontal
	 * edge, and the first and last map rows are not written.
	 */
	protected void computeVerNeighDistanceMaps() {	// normal neighbours

		if (verNeighDistsMaps != null) { return; }
		verNeighDistsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d +1];
			int	rasterSize = rasterSizes[d +1];
			int	mapSize = 2 * rasterSize;
			float[][]		DistsMap =
			verNeighDistsMaps[d] = new float[mapSize][mapSize];
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					DistsMap[2*x][2*y +1] = (float) dists.bottom;
					DistsMap[2*x +1][2*y +1] = (float) dists.bottom;
					DistsMap[2*x][2*y +2] = (float) dists.bottom;
					DistsMap[2*x +1][2*y +2] = (float) dists.bottom;
					}
				}
			}
		}

	/**
	 * One value per node at depths 0..totalDepth-1: the mean of its four sub distances. It reads
	 * dists.sub*, which only fillSubsDists writes.
	 */
	protected void computeSubsDistanceMaps() {

		if (subsDistsMaps != null) { return; }
		subsDistsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d];
			int	rasterSize = rasterSizes[d];
			float[][]		distsMap =
			subsDistsMaps[d] = new float[rasterSize][rasterSize];
			for (int x=0; x < rasterSize; x++) {
				for (int y=0; y < rasterSize; y++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					// subs: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
					distsMap[x][y] = (float)
														(dists.subTopLeft +
														dists.subTopRight +
														dists.subBottomLeft +
														dists.subBottomRight) /4;
					}
				}
			}
		}


	/**
	 * Each node of depth d+1 covers a 2x2 block of map cells, one per quadrant, each holding its
	 * super distance toward that corner. After averageNodeSuperDists, the four cells around an
	 * interior lattice point hold the same block score. Cells on the map border copy the node's
	 * inward-facing corner value instead, so corners on the raster border, whose distances came
	 * from a null merge, never appear. E.g. the top-left 2x2 cells all take raster[0][0]'s
	 * superBottomRight.
	 */
	protected void computeSuperDistanceMaps() {

		if (superDistsMaps != null) { return; }
		superDistsMaps = new float[totalDepth][][];
		for (int d=0; d < totalDepth; d++) {
			MRColorSetNode[][]	raster = rasters[d +1];
			int	rasterSize = rasterSizes[d +1];
			int	mapSize = 2 * rasterSize;
			float[][]		DistsMap =
			superDistsMaps[d] = new float[mapSize][mapSize];
			// fill up and left corner
			DistsMap[0][0] = DistsMap[1][0] =
							DistsMap[0][1] = DistsMap[1][1] =
			(float) raster[0][0].dists.superBottomRight;
			// fill up and right corner
			DistsMap[2*rasterSize -2][0] = DistsMap[2*rasterSize -1][0] =
							DistsMap[2*rasterSize -2][1] = DistsMap[2*rasterSize -1][1] =
			(float) raster[rasterSize -1][0].dists.superBottomLeft;
			// fill up edge
			for (int x=1; x < rasterSize -1; x++) {
				// Top-row nodes fill both of their map rows with their lower corner values.
				DistsMap[2*x][0] = DistsMap[2*x][1] =
								(float) raster[x][0].dists.superBottomLeft;
				DistsMap[2*x +1][0] = DistsMap[2*x +1][1] =
								(float) raster[x][0].dists.superBottomRight;
				}
			for (int y=1; y < rasterSize -1; y++) {
				// fill left edge
				DistsMap[0][2*y] = DistsMap[1][2*y] =
								(float) raster[0][y].dists.superTopRight;
				DistsMap[0][2*y +1] = DistsMap[1][2*y +1] =
								(float) raster[0][y].dists.superBottomRight;
				// fill remaining area
				for (int x=1; x < rasterSize -1; x++) {
					MRColorSetNode.Distances	dists = raster[x][y].dists;
					// supers: 0-TopLeft;1-TopRight;2-BottomLeft;3-BottomRight;
					DistsMap[2*x][2*y] = (float) dists.superTopLeft;
					DistsMap[2*x +1][2*y] = (float) dists.superTopRight;
					DistsMap[2*x][2*y +1] = (float) dists.superBottomLeft;
					DistsMap[2*x +1][2*y +1] = (float) dists.superBottomRight;
					}
				// fill right edge
				DistsMap[2*rasterSize -2][2*y] =
							DistsMap[2*rasterSize -1][2*y] =
							(float) raster[rasterSize -1][y].dists.superTopLeft;
				DistsMap[2*rasterSize -2][2*y +1] =
							DistsMap[2*rasterSize -1][2*y +1] =
							(float) raster[rasterSize -1][y].dists.superBottomLeft;
				}
			// fill down and left corner
			DistsMap[0][2*rasterSize -2] = DistsMap[1][2*rasterSize -2] =
							DistsMap[0][2*rasterSize -1] = DistsMap[1][2*rasterSize -1] =
			(float) raster[0][rasterSize -1].dists.superTopRight;
			// fill down and right corner
			DistsMap[2*rasterSize -2][2*rasterSize -1] =
							DistsMap[2*rasterSize -2][2*rasterSize -2] =
							DistsMap[2*rasterSize -1][2*rasterSize -1] =
							DistsMap[2*rasterSize -1][2*rasterSize -2] =
			(float) raster[rasterSize -1][rasterSize -1].dists.superTopLeft;
			// fill down edge
			for (int x=1; x < rasterSize -1; x++) {
				DistsMap[2*x +1][2*rasterSize -2] =
							DistsMap[2*x +1][2*rasterSize -1] =
								(float) raster[x][rasterSize -1].dists.superTopRight;
				DistsMap[2*x][2*rasterSize -2] =
							DistsMap[2*x][2*rasterSize -1] =
								(float) raster[x][rasterSize -1].dists.superTopLeft;
				}
			}
		}


	/**
	 * Must be called before the first nextNode so the walk starts at the root.
	 */
	protected void resetIteration() {

		curNode = null;
		curDepth = 0;
		}

	/**
	 * Above the deepest level there is always another node. At totalDepth the walk has ended once
	 * every entry in curPath is 3. nextNode keeps entry 0 at 3, so in effect the deeper entries
	 * decide.
	 */
	protected boolean hasNextNode() {

		if (curDepth < totalDepth) { return true; }
		// depth is totalDepth
		for (int i=0; i <= curDepth; i++) {
			if (curPath.get(i) < 3) { return true; }	// 3 last subsnode index
			}
		return false;
		}

	/**
	 * Walks the tree breadth-first, returning every node of one depth before the next, in
	 * ascending order of child-index path. The first call returns the root with curPath [3]. When
	 * the last index is below 3 it steps to the next sibling. Otherwise it resets trailing 3s to 0
	 * and increments the first entry that is not 3; when all entries are 3, it appends a level.
	 * Example: after [3, 3] comes [3, 0, 0], the first node of depth 2; after [3, 0, 3] comes [3,
	 * 1, 0].
	 */
	protected MRColorSetNode	nextNode() {

		if (curNode == null) {
			curPath = new IntList();
			curPath.add(3);
			curDepth = 0;
			return curNode = csTree;
			}
		else {
			int	pathNode = curPath.getLast();
			if (pathNode < 3) {
				curPath.set(curDepth, ++pathNode);
				return curNode = curNode.superNode.getSubNode(pathNode);
				}
			else {
				int	i = 0;
				curPath.set(curDepth -i, 0);
				i++;
				while (i <= curDepth && curPath.get(curDepth -i) == 3) {
					curPath.set(curDepth -i, 0);
					i++;
					}
				// Every entry was 3, so this depth is exhausted: entry 0 goes back to 3 and a 0 is
				// appended for the first node one level deeper.
				if (i > curDepth) {	// realocation
					curPath.set(0, 3);
					curPath.add(0);
					curDepth++;
					return getPathNode();
					}
				else {
					// Increments the deepest entry that was not 3. The entries after it were reset
					// to 0, so the walk moves to the first child of the next subtree at the same
					// depth.
					curPath.set(curDepth -i, curPath.get(curDepth -i) +1);
					return getPathNode();
					}
				}
			}
		}

	/**
	 * Descends from the root by the child indices in curPath[1..curDepth]; entry 0 belongs to the
	 * root and is skipped.
	 */
	protected MRColorSetNode	getPathNode() {

		MRColorSetNode	pathNode = csTree;
		for (int i=1; i <= curDepth; i++) {
			pathNode= pathNode.getSubNode(curPath.get(i));
			}
		curNode = pathNode;
		return pathNode;
		}

	/**
	 * Draws the cached comix image, then each node's outline and a colour-set swatch centred in
	 * it. The swatch side is the larger of minCSImgSize and a third of the node size, measured on
	 * the shorter image side. A 900x600 input gives 600/2/3 = 100 at depth 1, but 40 at depth 4,
	 * where 600/16/3 = 12.
	 */
	public BufferedImage  getDepthImage(int depth) {

		boolean  useCenter = true;
		if (comixImg == null) { comixImg = histo.comixOut(); }

		BufferedImage  bfImage = new BufferedImage(inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D  g2 = bfImage.createGraphics();
		g2.drawImage(comixImg, 0, 0, null);

		int	colsetImgSize = minCSImgSize;
		int	depthNodeMinSize = (inWidth < inHeight) ? inWidth: inHeight;
		int	depthNodeSize = depthNodeMinSize / (1 << depth);
		if (colsetImgSize < depthNodeSize /3) {
			colsetImgSize = depthNodeSize /3;
			}

		MRColorSetNode[][]	raster = rasters[depth];
		for (int x=0; x < raster.length; x++) {
			for (int y=0; y < raster[x].length; y++) {
				MRColorSetNode	node = raster[x][y];
				g2.setColor(Color.GRAY);
				Rectangle	rect = node.region;
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
				if (useCenter) {
					g2.drawImage(node.colorSet.getImage(colsetImgSize, colsetImgSize, true),
										rect.x +(rect.width -colsetImgSize) /2,
										rect.y +(rect.height -colsetImgSize) /2,
										null);
					}
				else {
					BufferedImage	csImage = node.colorSet.getImage(colsetImgSize, colsetImgSize,
					true);
					g2.drawImage(csImage, rect.x +1, rect.y +1, null);
					}
				}
			}
		return bfImage;
		}

	/**
	 * Labels each node with the commonPor of its right and bottom comparisons, in a 30x12 box
	 * centred on the shared edge. Both loops stop one short, so the last row and column carry no
	 * labels. Depth 0 is returned unlabelled because it has no comparisons.
	 */
	public BufferedImage  getNeighComparisonsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && toNeighsComparisons != null) {
			MRColorSetNode[][]	raster = rasters[depth];
			int	rasterSize = rasterSizes[depth];

			Comparison	comparisons[][][] =
			toNeighsComparisons[depth -1];

			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode	node = raster[x][y];
					Comparison[]	comparison = comparisons[x][y];

					g2.setColor(Color.BLACK);
					Rectangle	rect = node.region;
					// to right
					g2.fillRect(rect.x +rect.width -15,
						rect.y +rect.height /2 -6, 30, 12);
					// to bottom
					g2.fillRect(rect.x +rect.width /2 -15,
						rect.y +rect.height -6, 30, 12);
					g2.setColor(Color.ORANGE);
					// to right
					String	s = String.valueOf(MathUtilities.roundToNthFractionDigit(
									comparison[0].commonPor, 2));
					g2.drawString(s, rect.x +rect.width -15 +2, rect.y
													+rect.height /2 -6 +11);
					// to bottom
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison[1].commonPor, 2));
					g2.drawString(s, rect.x +rect.width /2 -15 +2, rect.y
													+rect.height -6 +11);
					}
				}
			g2.dispose();
			}

		return bfImage;
		}

	/**
	 * Same placement as getNeighComparisonsDepthImage with a taller box. The first line shows
	 * commonPor in orange, the second the matching neighbour distance in green.
	 */
	public BufferedImage  getNeighDistsNCompsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && toNeighsComparisons != null) {
			MRColorSetNode[][]	raster = rasters[depth];
			int	rasterSize = rasterSizes[depth];

			Comparison	comparisons[][][] =
			toNeighsComparisons[depth -1];

			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode	node = raster[x][y];
					MRColorSetNode.Distances	dists = node.dists;
					Comparison[]	comparison = comparisons[x][y];

					g2.setColor(Color.BLACK);
					Rectangle	rect = node.region;
					// to right
					g2.fillRect(rect.x +rect.width -15,
						rect.y +rect.height /2 -12, 30, 24);
					// to bottom
					g2.fillRect(rect.x +rect.width /2 -15,
						rect.y +rect.height -12, 30, 24);
					g2.setColor(Color.ORANGE);
					// to right
					String	s = String.valueOf(MathUtilities.roundToNthFractionDigit(
									comparison[0].commonPor, 2));
					g2.drawString(s, rect.x +rect.width -15 +2, rect.y
													+rect.height /2 -12 +11);
					// to bottom
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison[1].commonPor, 2));
					g2.drawString(s, rect.x +rect.width /2 -15 +2, rect.y
													+rect.height -12 +11);
					// Distances
					g2.setColor(Color.GREEN);
					// to right
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
									dists.right, 2));
					g2.drawString(s, rect.x +rect.width -15 +2, rect.y
													+rect.height /2 -12 +23);
					// to bottom
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									dists.bottom, 2));
					g2.drawString(s, rect.x +rect.width /2 -15 +2, rect.y
													+rect.height -12 +23);
					}
				}
			g2.dispose();
			}

		return bfImage;
		}

	/**
	 * Needs toSuperComparisons, so compareRasterPairs must have run; slot depth-1 holds the grid
	 * at this depth's resolution. Each node shows four comparison values and gets its parent's
	 * region outlined in white.
	 */
	public BufferedImage  getSuperComparisonsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && toSuperComparisons != null) {
			MRColorSetNode[][]	raster = rasters[depth];

			Comparison	comparisons[][] =
			toSuperComparisons[depth -1];

			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < raster.length; x++) {
				for (int y=0; y < raster[x].length; y++) {
					MRColorSetNode	node = raster[x][y];
					Comparison	comparison = comparisons[x][y];

					g2.setColor(Color.BLACK);
					Rectangle	rect = node.region;
					// top line background
					g2.fillRect(rect.x +1,
						rect.y +1, 60, 12);
					// bottom line background
					g2.fillRect(rect.x +1,
						rect.y +rect.height -12, 60, 12);
					// commonPor
					g2.setColor(Color.YELLOW);
					String	s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison.commonPor, 2));
					g2.drawString(s, rect.x +2, rect.y +1 +11);
					// commonNColors
					g2.setColor(Color.ORANGE);
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison.commonNColors, 2));
					g2.drawString(s, rect.x +2 +30, rect.y +1 +11);

					// commonProd
					g2.setColor(Color.GREEN);
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison.commonProd, 2));
					g2.drawString(s, rect.x +2, rect.y +rect.height -1);
					// commonSum
					g2.setColor(Color.RED);
					s = String.valueOf(
									MathUtilities.roundToNthFractionDigit(
									comparison.commonSum, 2));
					g2.drawString(s, rect.x +2 +30, rect.y
												+rect.height -1);

					MRColorSetNode	superNode = node.superNode;
					g2.setColor(Color.WHITE);
					Rectangle	superRect = superNode.region;
					Rectangle	outerRect = superRect;
					g2.drawRect(outerRect.x,outerRect.y,
											outerRect.width,outerRect.height);
					}
				}
			}
		return bfImage;
		}


	/**
	 * Draws each of the four similarities at the side it refers to; border sides show the -1.0
	 * marker.
	 */
	public BufferedImage  getNeighSimilaritiesDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && neighSimilarities != null) {
			MRColorSetNode[][]	raster = rasters[depth];

			double	simis[][][] = neighSimilarities[depth -1];

			int  itemWidth = 29;
			int  itemHeight = 12;
			int  xItem;
			int  yItem;
			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < raster.length; x++) {
				for (int y=0; y < raster[x].length; y++) {
					MRColorSetNode	node = raster[x][y];
					double[]	simisNode = simis[x][y];

					Rectangle	rect = node.region;
					int	xCenter = rect.x +((rect.width -itemWidth) /2);
					int	xRight = rect.x +rect.width -itemWidth;
					int	yCenter = rect.y +((rect.height -itemHeight) /2);
					int	yBottom = rect.y +rect.height -itemHeight;

					g2.setColor(Color.BLACK);
					// left
					xItem = rect.x +1;
					yItem = yCenter;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);
					// right
					xItem = xRight;
					yItem = yCenter;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);
					// top
					xItem = xCenter;
					yItem = rect.y +1;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);
					// bottom
					xItem = xCenter;
					yItem = yBottom;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);

					// similarities:
					// 0-Left;1-Right;2-Top;3-Bottom
					String	s;
					g2.setColor(Color.GREEN);
					// left
					xItem = rect.x +2;
					yItem = yCenter +itemHeight -1;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															simisNode[0], 2));
					g2.drawString(s, xItem, yItem);
					// right
					xItem = xRight +1;
					yItem = yCenter +itemHeight -1;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															simisNode[1], 2));
					g2.drawString(s, xItem, yItem);
					// top
					xItem = xCenter +1;
					yItem = rect.y +itemHeight -1;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															simisNode[2], 2));
					g2.drawString(s, xItem, yItem);
					// bottom
					xItem = xCenter +1;
					yItem = yBottom +itemHeight -1;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															simisNode[3], 2));
					g2.drawString(s, xItem, yItem);
					}
				}
			}
		return bfImage;
		}

	/**
	 * Boxes sit across the shared edge: a horizontal variance is centred on the node's right edge,
	 * a vertical one on its bottom edge.
	 */
	public BufferedImage  getNeighVarsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && horNeighVars != null &&
							verNeighVars != null) {
			MRColorSetNode[][]	raster = rasters[depth];

			double[][]	colHorNeighs = horNeighVars[depth -1];
			double[][]	colVerNeighs = verNeighVars[depth -1];

			int  itemWidth = 29;
			int  itemHeight = 12;
			int  xItem;
			int  yItem;
			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < raster.length -1; x++) {
				for (int y=0; y < raster[x].length; y++) {
					MRColorSetNode	node = raster[x][y];
					double	var = colHorNeighs[x][y];

					Rectangle	rect = node.region;
					int	yCenter = rect.y +((rect.height -itemHeight) /2);

					g2.setColor(Color.BLACK);
					xItem = rect.x +rect.width -itemWidth /2;
					yItem = yCenter;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);

					g2.setColor(Color.GREEN);
					xItem = rect.x +rect.width -itemWidth /2 +1;
					yItem = yCenter +itemHeight -1;
					String	s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															var, 2));
					g2.drawString(s, xItem, yItem);
					}
				}
			for (int x=0; x < raster.length; x++) {
				for (int y=0; y < raster[x].length -1; y++) {
					MRColorSetNode	node = raster[x][y];
					double	var = colVerNeighs[x][y];

					Rectangle	rect = node.region;
					int	xCenter = rect.x +((rect.width -itemWidth) /2);

					g2.setColor(Color.BLACK);
					xItem = xCenter;
					yItem = rect.y +rect.height -itemHeight /2;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);

					g2.setColor(Color.GREEN);
					xItem = xCenter +1;
					yItem = rect.y +rect.height -itemHeight /2 +itemHeight -1;
					String	s = String.valueOf(MathUtilities.roundToNthFractionDigit(
															var, 2));
					g2.drawString(s, xItem, yItem);
					}
				}
			}
		return bfImage;
		}

	/**
	 * Right and bottom-right labels need a column to the right; bottom and bottom-left labels need
	 * a row below. The -1.0 entries for missing neighbours are therefore never drawn.
	 */
	public BufferedImage  getNeighDistsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		if (depth != 0 && neighDists != null) {
			MRColorSetNode[][]	raster = rasters[depth];
			int	rasterSize = rasterSizes[depth];

			double	neighDistsNode[][][] = neighDists[depth -1];

			int  itemWidth = 29;
			int  itemHeight = 12;
			int  xItem;
			int  yItem;
			Graphics2D	g2 = bfImage.createGraphics();

			for (int x=0; x < raster.length; x++) {
				for (int y=0; y < raster[x].length; y++) {
					MRColorSetNode	node = raster[x][y];
					double[]	neighDist = neighDistsNode[x][y];

					Rectangle	rect = node.region;

					// Distances: normal neighbours
					// 0-Right;1-BottomRight;
					// 2-Bottom;3-BottomLeft

					// right
					if (x < rasterSize -1) {
						xItem = rect.x +rect.width -itemWidth /2;
						yItem = rect.y +((rect.height -itemHeight) /2);
						g2.setColor(Color.BLACK);
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						g2.setColor(Color.ORANGE);
						String	s = String.valueOf(
										MathUtilities.roundToNthFractionDigit(
										neighDist[0], 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);

						if (y < rasterSize -1) {
							xItem = rect.x +rect.width -itemWidth -1;
							yItem = rect.y +rect.height -itemHeight -1;
							g2.setColor(Color.BLACK);
							g2.fillRect(xItem, yItem, itemWidth, itemHeight);
							g2.setColor(Color.ORANGE);
							s = String.valueOf(
											MathUtilities.roundToNthFractionDigit(
											neighDist[1], 2));
							g2.drawString(s, xItem +1, yItem +itemHeight -1);
							}
						}

					// bottom
					if (y < rasterSize -1) {
						xItem = rect.x +((rect.width -itemWidth) /2);
						yItem = rect.y +rect.height -itemHeight /2;
						g2.setColor(Color.BLACK);
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						g2.setColor(Color.ORANGE);
						String	s = String.valueOf(
										MathUtilities.roundToNthFractionDigit(
										neighDist[2], 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);

						if (x > 0) {
							xItem = rect.x +2;
							yItem = rect.y +rect.height -itemHeight -1;
							g2.setColor(Color.BLACK);
							g2.fillRect(xItem, yItem, itemWidth, itemHeight);
							g2.setColor(Color.ORANGE);
							s = String.valueOf(
											MathUtilities.roundToNthFractionDigit(
											neighDist[3], 2));
							g2.drawString(s, xItem +1, yItem +itemHeight -1);
							}
						}
					}
				}
			}
		return bfImage;
		}

	/**
	 * Overlays every distance stored in node.dists. Right and bottom neighbour distances go on
	 * boxes straddling those edges. Super distances go in the corners, from depth 1 on and only
	 * where that corner has neighbours on both sides. Sub distances go at the quadrant centres for
	 * depths below totalDepth. Backgrounds are drawn first so that later text is never covered.
	 */
	public BufferedImage  getNodeDistsDepthImage(int depth) {

		BufferedImage  bfImage = getDepthImage(depth);

		MRColorSetNode[][]	raster = rasters[depth];
		int	rasterSize = rasterSizes[depth];

		int  itemWidth = 29;
		int  itemHeight = 12;
		int  xItem;
		int  yItem;
		int  xLeft;
		int  xOLeft;
		int  xCenter;
		int  xIRight;
		int  xRight;
		int  xORight;
		int  yTop;
		int  yITop;
		int  yCenter;
		int  yIBottom;
		int  yBottom;
		int  yOBottom;
		Graphics2D	g2 = bfImage.createGraphics();

		for (int x=0; x < rasterSize; x++) {
			for (int y=0; y < rasterSize; y++) {
				MRColorSetNode	node = raster[x][y];
				MRColorSetNode.Distances	dists = node.dists;

				Rectangle	rect = node.region;
				xOLeft = rect.x +1;
				xCenter = rect.x +((rect.width -itemWidth) /2);
				// Centred in the left half and assigned to xLeft, then shifted by half a width to
				// centre in the right half; e.g. x 0 and width 200 give xLeft 35 and xIRight 135.
				xIRight = rect.x +((rect.width /2 -itemWidth) /2);
				xLeft = xIRight;
				xRight = rect.x +rect.width -itemWidth;
				xIRight += rect.width /2;
				// xORight and yOBottom put the neighbour boxes halfway over the shared edge.
				xORight = xRight +itemWidth /2;
				yTop = rect.y +1;
				yCenter = rect.y +((rect.height -itemHeight) /2);
				yITop = rect.y +((rect.height /2 -itemHeight) /2);
				yIBottom = yITop +rect.height /2;
				yBottom = rect.y +rect.height -itemHeight;
				yOBottom = yBottom +itemHeight /2;

				g2.setColor(Color.BLACK);
				// Distances
				if (x < rasterSize -1) {	// right
					xItem = xORight;
					yItem = yCenter;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);
					}
				if (y < rasterSize -1) {	// bottom
					xItem = xCenter;
					yItem = yOBottom;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);
					}
				if (depth > 0) {
					if (x > 0 && y > 0) {	// topLeft
						xItem = xOLeft;
						yItem = yTop;
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						}
					if (x < rasterSize -1 && y > 0) {	// topRight
						xItem = xRight;
						yItem = yTop;
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						}
					if (x > 0 && y < rasterSize -1) {	// bottomLeft
						xItem = xOLeft;
						yItem = yBottom;
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						}
					if (x < rasterSize -1 && y < rasterSize -1) {
						xItem = xRight;						// bottomRight
						yItem = yBottom;
						g2.fillRect(xItem, yItem, itemWidth, itemHeight);
						}
					}
				// subscript distances
				if (depth < totalDepth) {
					xItem = xLeft;
					yItem = yITop;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);	// topLeft
					xItem = xIRight;
					yItem = yITop;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);	// topRight
					xItem = xLeft;
					yItem = yIBottom;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);	// bottomLeft
					xItem = xIRight;
					yItem = yIBottom;
					g2.fillRect(xItem, yItem, itemWidth, itemHeight);	// bottomRight
					}

				g2.setColor(Color.ORANGE);
				// subscript distances
				if (depth < totalDepth) {
					xItem = xLeft;
					yItem = yITop;
					String	s = String.valueOf(
												MathUtilities.roundToNthFractionDigit(
												dists.subTopLeft, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);	// topLeft
					xItem = xIRight;
					yItem = yITop;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
												dists.subTopRight, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);	// topRight
					xItem = xLeft;
					yItem = yIBottom;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
												dists.subBottomLeft, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);	// bottomLeft
					xItem = xIRight;
					yItem = yIBottom;
					s = String.valueOf(MathUtilities.roundToNthFractionDigit(
												dists.subBottomRight, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);	// bottomRight
					}

				g2.setColor(new Color(150, 160,255));
				// super distances
				if (depth > 0) {
					if (x > 0 && y > 0) {	// topLeft
						xItem = xOLeft;
						yItem = yTop;
						String	s = String.valueOf(
													MathUtilities.roundToNthFractionDigit(
													dists.superTopLeft, 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);
						}
					if (x < rasterSize -1 && y > 0) {	// topRight
						xItem = xRight;
						yItem = yTop;
						String	s = String.valueOf(
													MathUtilities.roundToNthFractionDigit(
													dists.superTopRight, 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);
						}
					if (x > 0 && y < rasterSize -1) {	// bottomLeft
						xItem = xOLeft;
						yItem = yBottom;
						String	s = String.valueOf(
													MathUtilities.roundToNthFractionDigit(
													dists.superBottomLeft, 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);
						}
					if (x < rasterSize -1 && y < rasterSize -1) {
						xItem = xRight;						// bottomRight
						yItem = yBottom;
						String	s = String.valueOf(
													MathUtilities.roundToNthFractionDigit(
													dists.superBottomRight, 2));
						g2.drawString(s, xItem +1, yItem +itemHeight -1);
						}
					}
				g2.setColor(Color.GREEN);
				// neighbour distances
				if (x < rasterSize -1) {
					xItem = xORight;	// right
					yItem = yCenter;
					String	s = String.valueOf(
												MathUtilities.roundToNthFractionDigit(
												dists.right, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);
					}
				if (y < rasterSize -1) {
					xItem = xCenter;	// bottom
					yItem = yOBottom;
					String	s = String.valueOf(
												MathUtilities.roundToNthFractionDigit(
												dists.bottom, 2));
					g2.drawString(s, xItem +1, yItem +itemHeight -1);
					}
				}
			}
		return bfImage;
		}


	/**
	 * Renders neighCompsMaps for this depth through ImageOp.getImage and stretches it to the input
	 * size; it reads slot depth-1, so depth must be 1 or more.
	 */
	public BufferedImage  getNeighComparisonsMapImage(int depth) {

		if (neighCompsMaps == null) { computeNeighDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(new float[][][] { neighCompsMaps[depth -1] }, false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);
		g2.dispose();
		return bfImage1;
		}

	/**
	 * Same rendering for the averaged neighbour-distance map.
	 */
	public BufferedImage  getNeighDistsMapImage(int depth) {

		if (neighDistsMaps == null) { computeNeighDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(new float[][][] { neighDistsMaps[depth -1] }, false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);
		g2.dispose();
		return bfImage1;
		}

	/**
	 * Same rendering for the map holding only right distances.
	 */
	public BufferedImage  getHorNeighDistsMapImage(int depth) {

		if (horNeighDistsMaps == null) { computeHorNeighDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(new float[][][] { horNeighDistsMaps[depth -1] }, false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);
		g2.dispose();
		return bfImage1;
		}

	public BufferedImage  getVerNeighDistsMapImage(int depth) {

		if (verNeighDistsMaps == null) { computeVerNeighDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(new float[][][] { verNeighDistsMaps[depth -1] }, false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);
		g2.dispose();
		return bfImage1;
		}

	/**
	 * Stretches the super-distance map to the input size. For every block it draws the
	 * mergeColorSets swatch centred on the block's shared corner, with its score. The frame is red
	 * for theHole, blue for other candidates at this depth and white otherwise. Outlines follow
	 * for aroundTheHoleRect, theStarterRect and theRects at this and the previous depth, plus
	 * translucent marks for aroundTheHole. It needs theHole to be set, which proc ensures before
	 * calling it.
	 */
	public BufferedImage  getSuperDistsMapImage(int depth) {

		if (superDistsMaps == null) { computeSuperDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(new float[][][] { superDistsMaps[depth -1] }, false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);


		MRColorSetNode[][]	raster = rasters[depth];

		if (superAvsHoles != null) {
			g2.setColor(Color.YELLOW);
			// Null at depths that were not searched; then no node gets the blue frame.
			ArrayList<MRColorSetNode>	superAvHoles =
							superAvsHoles.get(depth);
			int	rasterSize = rasterSizes[depth];
			for (int x=0; x < rasterSize -1; x++) {
				for (int y=0; y < rasterSize -1; y++) {
					MRColorSetNode	node = raster[x][y];
					Rectangle rect = node.region;
					ColorSet	mergeColorSet = node.mergeColorSets(
																raster[x+1][y],
																raster[x][y+1],
																raster[x+1][y+1]);
					int	subRegionSize = rect.width < rect.height ? rect.width : rect.height;
					// The swatch is 70% of the shorter region side; e.g. 150x100 gives 70.
					int	imageSize = (int)((double) subRegionSize * 0.7);
					BufferedImage	leftDTopUpImage =
											mergeColorSet.getImage(imageSize,imageSize, true,
														node == theHole ? Color.RED:
														(superAvHoles != null && superAvHoles.contains(node)) ?
															Color.BLUE: Color.WHITE);
					// Offset by half a cell plus half the free space, so the swatch centre lands
					// on the bottom-right corner of the region.
					g2.drawImage(leftDTopUpImage,
											rect.x +rect.width /2 +(rect.width -imageSize) /2,
											rect.y +rect.height /2 +(rect.height -imageSize) /2, null);
					g2.drawString(String.valueOf(
										MathUtilities.roundToNthFractionDigit(node.dists.superBottomRight, 2)),
										rect.x +rect.width -12,
										rect.y +rect.height /2 +(rect.height -imageSize) /2	-1);
					}
				}
			}
		if (depth == theHole.depth && aroundTheHoleRect != null) {
			Rectangle croprect = aroundTheHoleRect;
			g2.setColor(Color.MAGENTA);
			g2.setStroke(new BasicStroke(3f));
			g2.drawRect(croprect.x,croprect.y, croprect.width,croprect.height);
			// Restores the thin stroke so that the outlines below are drawn one pixel wide.
			g2.setStroke(new BasicStroke(1f));
			}
		if (depth == theHole.depth && theStarterRect != null) {
			Rectangle croprect = theStarterRect;
			g2.setColor(new Color(255, 255, 128));
			g2.drawRect(croprect.x,croprect.y, croprect.width,croprect.height);
			}
		// theRects[depth-1] is the coarser level's pixel rectangle, drawn for comparison with this
		// level's.
		if (theRects != null && theRects[depth -1] != null) {
			Rectangle croprect = theRects[depth -1];
			g2.setColor(new Color(200, 220, 255));
			g2.drawRect(croprect.x,croprect.y, croprect.width,croprect.height);
			}
		if (theRects != null && theRects[depth] != null) {
			Rectangle croprect = theRects[depth];
			g2.setColor(new Color(200, 255, 200));
			g2.drawRect(croprect.x,croprect.y, croprect.width,croprect.height);
			}
		if (depth == theHole.depth) {
			g2.setColor(new Color(255, 100, 100, 50));
			for (MRColorSetNode pi : aroundTheHole) {
				Rectangle rect = pi.region;
				g2.setColor(new Color(255, 100, 100, 50));
				// The fill is shifted by half a cell so it covers the node's block, centred on its
				// shared corner.
				g2.fillRect(rect.x +rect.width /2, rect.y +rect.height /2, rect.width, rect.height);
				g2.setColor(Color.YELLOW);
				g2.drawString("" +pi.distToPivotCS, rect.x +rect.width /2 -25,rect.y +rect.height /2 -6);
				}
			}

		g2.dispose();

		return bfImage1;
		}

	/**
	 * Mixes the super-distance and neighbour-distance maps of one depth with weight 0.5 through
	 * ImageOp.alphaBlendData, then stretches the result to the input size.
	 */
	public BufferedImage  getSuperAndNeighsBlendImage(int depth) {

		if (superDistsMaps == null) { computeSuperDistanceMaps(); }
		if (neighDistsMaps == null) { computeNeighDistanceMaps(); }
		BufferedImage  bfImage =
					ImageOp.getImage(ImageOp.alphaBlendData(
					new float[][][] { superDistsMaps[depth -1] },
					new float[][][] { neighDistsMaps[depth -1] }, 0.5f), false);

		BufferedImage   bfImage1 = new BufferedImage( inWidth, inHeight,
			BufferedImage.TYPE_INT_RGB);

		Graphics2D   g2 = bfImage1.createGraphics();
		g2.drawImage(bfImage, 0,0, inWidth,inHeight, null);
		g2.dispose();
		return bfImage1;
		}
}
