/*
 * Filters a stream of samples one at a time and tracks sign changes in the response, its first
 * difference and its second difference. Each exec call runs a recursive filter over inBuffer into
 * haarBuffer. For MALLAT it then runs a second such pass over haarBuffer into mallatBuffer,
 * followed by optional passes chained through upBuffers, and scales the result by powers of the
 * scale. The raw result and its two differences are kept between calls, so wasZeroCrossing,
 * wasExtremum and wasInflexionPoint describe the latest exec. A non-integer scale is handled by
 * splitting the outer tap weights between two buffer positions.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

/**
Streaming Haar/Mallat wavelet filter with optional spline upgrades.<br/>
Reports zero crossings, extrema and inflexion points of its response.
*/
public class Wavelet {
    
    /** 
    p(u) = 0.5*(  0*(1-u)*1      +  1*(1+u)*1) 
    */
    static final int HAAR = 0; 
    
    /**
    p(u) = 0.25*( -1*(1-u)*(1-u) + 0*(3-2u)*u + 1*(1+u)*u )
    */
    static final int MALLAT = 1;
    
    static final int MAX_UPGRADES = 5;
    
    int type;                     // 0 HAAR, 1 MALLAT
    
    int nSplineUpgrades;
    
    double scale;                 // the scale
    
    /**
     * Set in init: ceil(scale) samples for HAAR, buffersLength - 1 for MALLAT, plus halfUpSpan for
     * each spline pass.
     */
    int delay;                    // delay of the response, in samples
    
    /**
     * Twice ceil(scale); inBuffer, haarBuffer and mallatBuffer all have this length.
     */
    int buffersLength;
    
    RingBuffer inBuffer;
    RingBuffer haarBuffer;
    RingBuffer mallatBuffer;      // only used by MALLAT
    
    /**
     * Tap positions read from each buffer: iMid is ceil(scale) - 1, and iPenult and iUlt are the
     * last two slots.
     */
    int iMid, iPenult, iUlt;    
    /**
     * Tap weights for a non-integer scale: lastMissing is ceil(scale) - scale and lastHaving is 1
     * minus that, so scale 2.5 gives 0.5 and 0.5, and an integer scale gives 1 and 0.
     */
    double lastHaving, lastMissing;
    
    int upBuffersLength;
    RingBuffer[] upBuffers;  // nSplineUpgrades + 1 buffers
    /**
     * Same roles as iPenult, iUlt, lastHaving and lastMissing, applied to the spline passes.
     */
    int iUpPenult, iUpUlt;
    double upLastHaving, upLastMissing;
    
    /**
     * Unscaled output of the latest and previous exec; the sign tests use these values, not
     * scaledCoeff.
     */
    double coeff;
    double lastCoeff;
    
    /**
     * Backward difference of coeff and its previous value.
     */
    double diff;
    double lastDiff;

    /**
     * Difference of diff, which is the second difference of coeff, and its previous value.
     */
    double diff2;    
    double lastDiff2;
    
    double scaledCoeff;
    
    /**
     * Count of exec calls since construction or the last reset.
     */
    long time;
    
    /**
    @param _type   Wavelet.HAAR or Wavelet.MALLAT
    @param _nSplineUpgrades   number of spline upgrade passes applied to the response
    @param _scale   the scale
    */
    public Wavelet(int _type, int _nSplineUpgrades, double _scale) {
        // Any type value other than HAAR is stored as MALLAT.
        if (_type == HAAR)
            this.type = HAAR;
        else
            this.type = MALLAT;
        this.nSplineUpgrades = _nSplineUpgrades;
        this.scale = _scale;
        init();
    }
    
    private void init() {
        int scalePossible = (int)Math.ceil(this.scale);
        // For scale 2.5 this gives buffersLength 6, iMid 2, iPenult 4 and iUlt 5.
        this.buffersLength = 2 * scalePossible;
        this.inBuffer = new RingBuffer(this.buffersLength);
        this.haarBuffer = new RingBuffer(this.buffersLength);
        if (this.type == MALLAT)
            this.mallatBuffer = new RingBuffer(this.buffersLength);
        this.iMid = scalePossible - 1;
        this.iPenult = this.buffersLength - 2;
        this.iUlt = this.buffersLength - 1;
        this.lastMissing = scalePossible - this.scale;
        this.lastHaving = 1 - this.lastMissing;
        if (this.type == HAAR) {
            this.delay = scalePossible;
        }
        else {
            this.delay = this.buffersLength - 1;
        }
        if (this.nSplineUpgrades > 0) {
            // For scale 2.5: ceil(0.75) = 1, so upBuffersLength is 4, iUpPenult 2, iUpUlt 3,
            // upLastMissing (4 - 1 - 2.5) / 2 = 0.25 and upLastHaving 0.75.
            int halfUpSpan = (int)Math.ceil((scale - 1) / 2);
            this.upBuffersLength = 2 * halfUpSpan + 2;
            // One input buffer plus one output buffer per pass; pass i reads upBuffers[i] and
            // writes upBuffers[i+1].
            this.upBuffers = new RingBuffer[this.nSplineUpgrades + 1];
            for (int i = 0; i <= this.nSplineUpgrades; i++)
                this.upBuffers[i] = new RingBuffer(this.upBuffersLength);
            this.iUpPenult = this.upBuffersLength - 2;
            this.iUpUlt = this.upBuffersLength - 1;
            this.upLastMissing = (this.upBuffersLength - 1 - this.scale) / 2;
            this.upLastHaving = 1 - this.upLastMissing;
            this.delay += this.nSplineUpgrades * halfUpSpan;
        }                
        this.coeff = this.lastCoeff = 0;
        this.diff = this.lastDiff = 0;
        this.diff2 = this.lastDiff2 = 0;
        this.time = 0;
    }
    
    public int getType() {
        return this.type;
    }
    
    public int getNSplineUpgrades() {
        return this.nSplineUpgrades;
    }
    
    public double getScale() {
        return this.scale;
    }
    
    public int getDelay() {
        return this.delay;
    }
    
    /**
    Feeds one sample into the filter.
    
    @return the scaled coefficient (response) for the new sample.
    */
    public double exec(double val) {
        double element = 0;
        // The tap weights lastHaving, lastMissing, -2, lastMissing and lastHaving sum to zero, so
        // a constant input adds nothing to the running output. The taps are read before val is
        // added, so they see only earlier samples.
        double temp = this.lastHaving * val + this.lastMissing * this.inBuffer.get(0) 
                                              - 2 * this.inBuffer.get(this.iMid)
                                           + this.lastMissing * this.inBuffer.get(this.iPenult) + this.lastHaving * this.inBuffer.get(this.iUlt);
        this.inBuffer.add(val);
        // Recursive form: the output is this increment plus the value haarBuffer holds at index 0,
        // so haarBuffer accumulates the response.
        element = temp + this.haarBuffer.get(0);
        this.scaledCoeff = element / (2 * Math.sqrt(this.scale));
        if (this.type == MALLAT) { // MALLAT: second pass over the Haar response
            // Same tap pattern applied to the Haar outputs; haarBuffer is read before the new Haar
            // value is added, just as inBuffer was above.
            temp = this.lastHaving * element + this.lastMissing * this.haarBuffer.get(0) 
                                              - 2 * this.haarBuffer.get(this.iMid)
                                           + this.lastMissing * this.haarBuffer.get(this.iPenult) + this.lastHaving * this.haarBuffer.get(this.iUlt);
            this.haarBuffer.add(element);
            element = temp + this.mallatBuffer.get(0);
            this.mallatBuffer.add(element);
            // The negative divisor makes the reported sign opposite to element's, so the was...
            // methods negate their result for MALLAT to match scaledCoeff.
            this.scaledCoeff = element / (-4 * this.scale * Math.sqrt(this.scale));
        } 
        else 
            this.haarBuffer.add(element);
        if (this.nSplineUpgrades > 0) {
            // Added before the first pass, so that pass reads the newest value.
            this.upBuffers[0].add(element);
            for (int i = 0; i < this.nSplineUpgrades; i++) {
                // Weights +upLastHaving and +upLastMissing at the front and their negatives at the
                // back sum to zero. Added to the previous output held in upBuffers[i+1], this
                // forms a running window sum.
                temp = this.upLastHaving * this.upBuffers[i].get(0) + this.upLastMissing * this.upBuffers[i].get(1) 
                       - this.upLastMissing * this.upBuffers[i].get(this.iUpPenult) - this.upLastHaving * this.upBuffers[i].get(this.iUpUlt);
                element = temp + this.upBuffers[i + 1].get(0);
                this.upBuffers[i+1].add(element);
            }
            // Each spline pass divides by scale once more on top of the base normalisation.
            if (this.type == MALLAT)
                this.scaledCoeff = element / (-4 * this.scale * Math.sqrt(this.scale) * Math.pow(this.scale, this.nSplineUpgrades));                
            else    
                this.scaledCoeff = element / (2 * Math.sqrt(this.scale) * Math.pow(this.scale, this.nSplineUpgrades));
        }                
        // Shifts the old values first, then stores the unscaled element. This order matters
        // because diff needs the previous coeff and diff2 needs the previous diff.
        this.lastCoeff = this.coeff;
        this.lastDiff = this.diff;
        this.lastDiff2 = this.diff2;
        this.coeff = element;
        this.diff = this.coeff - this.lastCoeff;
        this.diff2 = this.diff - this.lastDiff;
        this.time++;
        return this.scaledCoeff;
    }
    
    /** 
    @return:<br/>
    0 not,<br/>
    1 going from negative to positive,<br/>
    -1 going from positive to negative<br/>
    (inverted for MALLAT)
    */
    public int wasZeroCrossing() {
        // Zero counts as non-negative. For HAAR, lastCoeff -1 and coeff 2 give 1. Before any exec
        // both values are 0, so the result is 0.
        boolean lastNeg = this.lastCoeff < 0;
        boolean isNeg = this.coeff < 0;
        int ret;
        if (lastNeg == isNeg) ret = 0;
        else if (lastNeg) ret = 1;
        else ret = -1;
        if (this.type == MALLAT) ret = -ret;
        return ret;
    }
    
    /** 
    @return:<br/>
    0 not,<br/>
    1 slope going from positive to negative,<br/>
    -1 slope going from negative to positive<br/>
    (inverted for MALLAT)
    */
    public int wasExtremum() {
        // For HAAR, a rise then a fall (lastDiff 1, diff -2) gives 1, a maximum; a fall then a
        // rise gives -1. Zero counts as non-negative.
        boolean lastNeg = this.lastDiff < 0;
        boolean isNeg = this.diff < 0;
        int ret;
        if (lastNeg == isNeg) ret = 0;
        else if (lastNeg) ret = -1;
        else ret = 1;
        if (this.type == MALLAT) ret = -ret;
        return ret;
    }
    
    /** 
    @return:<br/>
    0 not,<br/>
    1 curvature going from negative to positive,<br/>
    -1 curvature going from positive to negative<br/>
    (inverted for MALLAT)
    */
    public int wasInflexionPoint() {
        // Same sign test applied to the second differences; a zero difference counts as
        // non-negative.
        boolean lastNeg = this.lastDiff2 < 0;
        boolean isNeg = this.diff2 < 0;
        int ret;
        if (lastNeg == isNeg) ret = 0;
        else if (lastNeg) ret = 1;
        else ret = -1;
        if (this.type == MALLAT) ret = -ret;
        return ret;
    }
    
    /**
     * Resets every buffer and zeroes the history and time but keeps type, scale and derived
     * lengths, so the same filter can start on a new stream.
     */
    public void reset() {
        this.inBuffer.reset();
        this.haarBuffer.reset();
        if (this.mallatBuffer != null)
            this.mallatBuffer.reset();
        if (this.upBuffers != null)
            for (int i = 0; i < this.upBuffers.length; i++)
                this.upBuffers[i].reset();
        this.lastCoeff = 0;
        this.coeff = 0;
        this.lastDiff = 0;
        this.diff = 0;
        this.lastDiff2 = 0;
        this.diff2 = 0;
        this.time = 0;
    }
    
    public double getCoeff () {
        return this.scaledCoeff;
    }
    
    public long getTime() {
        return this.time;
    }
    
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * whatToPrint is a bit mask of the O_ flags; 0 gives only the one-line header with no newline,
     * and O_ALL prints every section.
     */
    public String toString(int whatToPrint) {
        String ret = "Wavelet{ ";
        if (this.type == 0)
            ret += "Haar,";
        else
            ret += "Mallat,";
        ret += " ups: " + this.nSplineUpgrades + ", scale: " + this.scale + " }";
        if (whatToPrint != 0)
            ret += "\n";
        if ((whatToPrint & O_DETAILS) != 0) {
            ret +=
                " bLen:" + this.buffersLength + ", iMid:" + this.iMid + ", iPenult:" + this.iPenult  + ", iUlt:" + this.iUlt 
                + "  ;  " + "lH:" + this.lastHaving + ", lM:" + this.lastMissing 
                + "  ;  " + "delay:" + this.delay + "\n"; 
        }
        if ((whatToPrint & O_IN_BUFFER) != 0)
            ret += " inBuffer: " + this.inBuffer + "\n"; 
        if ((whatToPrint & O_HAAR_BUFFER) != 0)
            ret += " haarBuffer: " + this.haarBuffer + "\n"; 
        if ((whatToPrint & O_MALLAT_BUFFER) != 0)
            ret += " mallatBuffer: " + this.mallatBuffer + "\n"; 
        // Spline fields are printed only when passes exist, because upBuffers is left null
        // otherwise.
        if (this.nSplineUpgrades > 0) {
            if ((whatToPrint & O_DETAILS) != 0) {
                ret +=
                    " ubLen:" + this.upBuffersLength + ", iUpPenult:" + this.iUpPenult  + ", iUpUlt:" + this.iUpUlt 
                    + "  ;  " + "ulH:" + this.upLastHaving + "  ;  ulM:" + this.upLastMissing + "\n"; 
            }   
            if ((whatToPrint & O_UP_BUFFERS) != 0) {
                ret += " upBuffers:\n";
                for (int i = 0; i <= this.nSplineUpgrades; i++)
                    ret += " ["+ i + "]: " + this.upBuffers[i] + "\n";
            }
        }
        return ret;
    }
    
    /**
     * Bit flags for toString(int); O_ALL has all five set.
     */
    final static int O_NONE = 0;
    final static int O_DETAILS = 1;
    final static int O_IN_BUFFER = 2;
    final static int O_HAAR_BUFFER = 4;
    final static int O_MALLAT_BUFFER = 8;
    final static int O_UP_BUFFERS = 16;
    final static int O_ALL = 31;
}
