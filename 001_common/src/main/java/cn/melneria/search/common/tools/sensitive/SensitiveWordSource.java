/*
 * Yields words one at a time; reload reads until null.
 */
package cn.melneria.search.common.tools.sensitive;

public interface SensitiveWordSource
{
    public SensitiveWord nextWord();
}
