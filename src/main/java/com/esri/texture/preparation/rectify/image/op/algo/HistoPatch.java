/*
 * Extends Histogram with patch membership fields (isIn, iGroup, group) and can take over the
 * settings and results of another histogram, so an existing histogram becomes a patch that can be
 * compared with others by color similarity.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.stats.Histogram;

public class HistoPatch extends Histogram {
	
	public boolean isIn = true;
	/**
	 * Starts at -1 with group null until a caller assigns them.
	 */
	public int iGroup = -1;
	public HistoPatchGroup group = null;
	
	public HistoPatch() {}
	
	public HistoPatch(Histogram histo) {
		this();
		copyFrom(histo);
	}
	
	public void copyFrom(Histogram histo) {
		xp = histo.xp;
		yp = histo.yp;
		histoType = histo.getHistoType();
		totalPixels = histo.getTotalPixels();
		nCharts = histo.getNCharts();
		// Derived from nCharts rather than copied: 256 charts give 255.9744.
		subNCharts = nCharts*0.9999F;
		
		valCharts = histo.getValCharts();
		
		ignoreBlack = histo.getIgnoreBlack();
		
		smoothSize = histo.getSmoothSize();
		nSmoothes = histo.getNSmoothes();
		smoothIndent = histo.getSmoothIndent();
		smoothHistoSize = histo.getSmoothHistoSize();

		peekSum = histo.getPeekSums();
		peekPos = histo.getPeekPositions();
		sepPos = histo.getSeparatorPositions();
		
		// colorInfo is cleared rather than taken from histo, while hasExternalColorInfo is copied.
		colorInfo = null;
		hasExternalColorInfo = histo.getHasExternalColorInfo();
		
		diagramInset = histo.getDiagramInset();
		diagramHeight = histo.getDiagramHeight();
	}
	
	public float getSimilarity(HistoPatch patch2, int similarityType) {
		// Compares the retrieveColorInfo results of both patches using the given similarity type.
		return retrieveColorInfo().getSimilarity(patch2.retrieveColorInfo(), similarityType);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("HistoPatch[ ").append(xp).append(", ").append(yp).append(" ]:").toString();
	}

}
