/*
 * A fixed-size circular buffer of doubles. add overwrites the oldest slot and advances the write
 * position, and get counts backwards from the most recent value.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

public class RingBuffer
{
    protected double[] buf_ = null;
    protected int size_;
    protected int index_ = 0;

    public RingBuffer(int size)
    {
        size_ = size;
        buf_ = new double[size];

    }

    public void add(double x)
    {
        buf_[index_] = x;
        index_++;
        if (index_ >= size_)
        {
            index_ = 0;
        }
    }

    public int size()
    {
        return size_;
    }

    /**
     * Zeroes the values but leaves the write position unchanged.
     */
    public void reset()
    {
        for (int i = 0; i < size_; i++)
        {
            buf_[i] = 0;
        }
    }

    /**
     * get(0) is the newest value, e.g. with size 4 and index_ 1, get(2) gives j = -2 + 4 = 2. Only
     * indices 0..size-1 are wrapped correctly.
     */
    public double get(int index)
    {
        int j = index_ - index - 1;
        if (j < 0)
        {
            j += size_;
        }
        return buf_[j];
    }

    @Override
    public String toString()
    {
        String str = "{ ";
        for (int i = 0; i < size() - 1; i++)
        {
            str += get(i) + ", ";
        }
        if (size() > 0)
        {
            str += get(size() - 1);
        }
        str += " }";
        return str;
    }

}
