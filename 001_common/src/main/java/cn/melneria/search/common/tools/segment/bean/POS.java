/*
 * Plain mutable record of one tag candidate: an index into a tag table, its frequency, an int link
 * to a previous entry and a flag marking the best entry, with only getters and setters.
 */
package cn.melneria.search.common.tools.segment.bean;

public class POS
{
    /**
     * 词性在词性表中的下标
     */
    private int tag;

    /**
     * 频率
     */
    private double freq;

    /**
     * 前一个音节
     */
    private int prev;

    /**
     * 是否是该行的最佳词性
     */
    private boolean isBest;

    public POS()
    {
    }

    /**
     * Sets only tag and freq; prev stays 0 and isBest stays false until their setters are called.
     */
    public POS(int pos, double value)
    {
        this.tag = pos;
        this.freq = value;
    }

    public int getTag()
    {
        return tag;
    }

    public void setTag(int pos)
    {
        tag = pos;
    }

    public double getFreq()
    {
        return freq;
    }

    public void setFreq(double value)
    {
        freq = value;
    }

    public int getPrev()
    {
        return prev;
    }

    public void setPrev(int prevPos)
    {
        prev = prevPos;
    }

    public boolean isBest()
    {
        return isBest;
    }

    public void setBest(boolean isBest)
    {
        this.isBest = isBest;
    }
}
