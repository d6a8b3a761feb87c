package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.video.Frame;

/**
 * Implements a network of ImageOps.
 * 
 * Source nodes are kept at the beginning of the nodes list, op nodes
 * follow them. Each op node refers to its source nodes by index
 * (negative indices are relative to the op node).
 * 
 * execute() repeatedly runs the first op node that has not been executed
 * yet, once all its source data is available, and finally takes the
 * outData of the last executed node as the outData of this op. It stops
 * at the first node whose source data is missing, and then returns null.
 */
public class ComplexImageOp extends ImageOp {
	/**
	 * Indices [0, nSources) are source nodes and the op nodes follow them.
	 */
	protected ArrayList<OpNode> nodes = new ArrayList<OpNode>();
	protected int nSources = 0;

	/**
	 * OpNode class defines a node of the network: either a source node
	 * holding data or an op node wrapping an ImageOp.
	 *
	 */
	private static class OpNode {
		public int iOp;//position of the op node in the nodes list

		public ImageOp op = null;
		public int[] iSources = null; //1+ sources of the op
		public float[][][] outData = null;
		public boolean executed = false;
	
		public OpNode(int theOp, ImageOp theImageOp, int[] theSources) {
			this.iOp = theOp;
			this.op = theImageOp;
			this.iSources = theSources;
		}
		
		/* Constructs an empty source node
		 * 
		 * Source nodes are always marked as executed (= true)
		 * 
		 */
		public OpNode() {
			this.outData = null;
			executed = true;
		}

		/* Constructs an initialized source node
		 * 
		 * Source nodes are always marked as executed (= true)
		 * 
		 * @param theFrame
		 */
		public OpNode(Frame theFrame) {
			this.outData = readFrame(theFrame);
			executed = true;
		}

		/* Constructs an initialized source node
		 * 
		 * Source nodes are always marked as executed (= true)
		 * 
		 * @param theImage
		 */
		public OpNode(BufferedImage theImage) {
			this.outData = readImage(theImage);
			executed = true;
		}

		/* Constructs a source node initialized with the given data
		 * 
		 * Source nodes are always marked as executed (= true)
		 * 
		 */
		public OpNode(float[][][] theData) {
			super();
			this.outData = theData;
			executed = true;
		}
		
		public String getName() {
			if (op == null) return "Source "+iOp;
			return op.getName();
		}

		@Override
		public String toString() {
			 StringBuilder result 
				= new StringBuilder(iOp+": "+op+" with ");
			if (iSources != null) {
				result.append("sources set to {");
				for (int i = 0; i < iSources.length; i++) {
					result.append(' ').append(iSources[i]);
				}
				result.append(" }");
			} else {
				result.append("no sources set");
			}
			result.append(", executed: ").append(executed);
			return result.toString();
		}
	}

	public ComplexImageOp()	{}
	
	/**
	 * Add an op that is not a source node
	 * 
	 * Builds a network of ImageOps
	 * 
	 * @param iOp
	 * @param iSources
	 */
	public void addOpNode(ImageOp iOp, int[] iSources) {
		// The stored position is what relative source indices resolve against. A source added
		// later inserts ahead of this node without updating it, so add sources first.
		OpNode on = new OpNode(nodes.size(), iOp, iSources);
		nodes.add(on);
	}
	
	/* Add a source node
	 * 
	 * All source nodes are inserted at the beginning
	 * of the nodes list.
	 * 
	 */
	public void addSourceNode() {
		// Inserting at nSources appends to the end of the source block and keeps all op nodes
		// after it.
		nodes.add(nSources++, new OpNode());
	}
	
	public void addSourceNode(Frame theFrame) {
		OpNode on = new OpNode(theFrame);
		nodes.add(nSources++, on);
	}
	
	public void addSourceNode(BufferedImage theImage) {
		OpNode on = new OpNode(theImage);
		nodes.add(nSources++, on);
	}
	
	public void addSourceNode(float[][][] theData) {
		OpNode on = new OpNode(theData);
		nodes.add(nSources++, on);
	}

	/**
	 * Get a single ImageOp 
	 * 
	 * @param iOp
	 * @return the specified ImageOp
	 */
	public ImageOp getOp(int iOp) {
		// Indices are absolute here, and source positions return null.
		if (iOp >= nSources)
			return nodes.get(iOp).op;
		return null;
	}
	
	/**
	 * Get a single ImageOp with known name
	 * @param name
	 * @return
	 */
	public ImageOp getOpByName(String name) {
		for (int i = nSources; i < nodes.size(); i++) {
			ImageOp op = nodes.get(i).op;
			if (op.name.equals(name))
				return op;
		}
		return null;
	}

	public float[][][] getSourceData(int iSource) {
		return nodes.get(iSource).outData;
	}

	@Override
	public void setSources(Frame[] theFrame) {
		// Entries fill nodes from index 0, so the array must not be longer than nSources.
		for (int i = 0; i < theFrame.length; i++) {
			nodes.get(i).outData = readFrame(theFrame[i]);
			nodes.get(i).executed = true;
		}
		// Every op node is reset so the next execute recomputes the whole network from the new
		// sources.
		for (int i = nSources; i < nodes.size(); i++)
			nodes.get(i).executed = false;
	}

	@Override
	public void setSources(BufferedImage[] theImage) {
		for (int i = 0; i < theImage.length; i++) {
			nodes.get(i).outData = readImage(theImage[i]);
			nodes.get(i).executed = true;
		}
		for (int i = nSources; i < nodes.size(); i++)
			nodes.get(i).executed = false;
	}

	@Override
	public void setSources(float[][][][] theData) {
		for (int i = 0; i < theData.length; i++) {
			nodes.get(i).outData = theData[i];
			nodes.get(i).executed = true;
		}
		for (int i = nSources; i < nodes.size(); i++)
			nodes.get(i).executed = false;
	}

	@Override
	public void setInFrame(Frame theFrame) {
		// Replaces only source 0; any other sources keep their data.
		setSources(new Frame[] {theFrame});
	}

	@Override
	public void setInImage(BufferedImage theImage) {
		setSources(new BufferedImage[] {theImage});
	}

	@Override
	public void setInData(float[][][] theData) {
		setSources(new float[][][][] {theData});
	}

	@Override
	public float[][][] execute() {
		OpNode n = null;
		boolean finished = false;
		while (!finished) {
			int i = 0;
			while ((i < nodes.size()) && nodes.get(i).executed) i++;
			if (i < nodes.size()) {
				n = nodes.get(i);
				float[][][][] srcDatas = null;
				boolean ready = true;
				// An op node without iSources gets null sources.
				if (n.iSources != null) {
					srcDatas = new float[n.iSources.length][][][];
					for (int s = 0; s < n.iSources.length; s++) {
						int sN = n.iSources[s];
						// Negative indices count back from this node; e.g. -1 on the node at
						// position 5 refers to node 4.
						if (sN < 0)
							sN += n.iOp; 
						srcDatas[s] = nodes.get(sN).outData;
						//check whether the source node is really executed
						ready &= srcDatas[s]==null ? false :true;
					}
				}
				
				if (ready) {
						n.op.setSources(srcDatas);
						n.outData = n.op.execute();
						n.executed = true;
				} else {
						n.outData = null;
						finished = true;
				}
			} else {
				finished = true;
			}
		}
		// n stays null when nothing ran in this call; then the last node's data is used. An empty
		// nodes list throws here.
		if (n == null) n = nodes.get(nodes.size()-1);
		
		// The result is the last node run in this call, not necessarily the last node in the list.
		setOutData(n.outData);
		return outData;
	}

	public String getOpName(int iOp) {
		// Takes an absolute node index, unlike getOutFrame and getOutImage, which count op nodes
		// only.
		if (iOp < nSources)
			return "Source";
		return nodes.get(iOp).op.getName();
	}

	public String[] getOpNames() {
		int size = nodes.size() - nSources;
		String[] names = new String[size];
		for (int i = 0; i < size; i++)
			names[i] = nodes.get(i+nSources).getName();
		return names;
	}

	public Frame getSourceFrame(int iSource) {
		return getFrame(nodes.get(iSource).outData);
	}

	public Frame getOutFrame(int iOp) {
		// 0 addresses the first op node.
		iOp += nSources;
		if (iOp >= nodes.size())
			return null;
		return nodes.get(iOp).op.getOutFrame();
	}
	
	public Frame[] getOutFrames() {
		int size = nodes.size() - nSources;
		Frame[] frames = new Frame[size];
		for (int i = 0; i < size; i++)
			frames[i] = nodes.get(i+nSources).op.getOutFrame();
		return frames;
	}

	public BufferedImage getSourceImage(int iSource) {
		return getImage(nodes.get(iSource).outData, true);
	}

	public BufferedImage getOutImage(int iOp) {
		iOp += nSources;
		if (iOp >= nodes.size())
			return null;
		return nodes.get(iOp).op.getOutImage();
	}

	@Override
	public BufferedImage[] getOpImages() {
		int size = nodes.size() - nSources;
		BufferedImage[] images = new BufferedImage[size];
		for (int i = 0; i < size; i++)
			images[i] = nodes.get(i+nSources).op.getOutImage();
		return images;
	}

	@Override
	public String[] getOpImageNames() {
		int size = nodes.size() - nSources;
		String[] names = new String[size];
		for (int i = 0; i < size; i++)
			names[i] = this.name+"."+nodes.get(i+nSources).op.getName();
		return names;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("ComplexImageOp:\n");
		result.append("===============\n");
		result.append("source nodes:\n");
		for (int i = 0; i < nSources; i++)
			result.append(nodes.get(i)).append('\n');

		result.append("op nodes:\n");
		for (int i = nSources; i < nodes.size(); i++)
			result.append(nodes.get(i)).append('\n');

		return result.toString();
	}

}
