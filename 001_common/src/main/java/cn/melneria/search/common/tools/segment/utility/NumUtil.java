/*
 * Two static token checks: whether a one-character word passes Utility.isInAggregate against a
 * fixed set of number-related marks, and whether the next word begins with a dash after one of two
 * tag values.
 */
package cn.melneria.search.common.tools.segment.utility;

public class NumUtil
{
    /**
     * 判断是否为数词
     * 
     * @return true 表示为数词，false表示非数词
     */
    public static boolean isNumStrNotNum(String word)
    {
        // Length must be exactly 1, so a longer word never matches even if it starts with one of
        // these marks.
        if (word != null && word.length() == 1
                && Utility.isInAggregate("几数第上成±—＋∶·．／+-./", word))
            return true;
        return false;
    }

    /**
     * 判断是否为数词的分隔符
     * 
     * @param pos
     *            当前词的词性
     * @param str
     *            下一个词
     * @return true 表示为数词的分隔符，false表示非数词的分隔符
     */
    public static boolean isNumDelimiter(int pos, String str)
    {
        if (str != null && str.length() > 1)
        {
            String first = str.substring(0, 1);
            // Math.abs lets the negated tag values match too.
            if ((Math.abs(pos) == 27904 || Math.abs(pos) == 29696)
                    && ("—".equals(first) || "-".equals(first)))
            {
                return true;
            }
        }
        return false;
    }
}
