/*
 * Supplies entries; loadDict reads until next returns null, then calls close.
 */
package cn.melneria.search.common.tools.semantic2;

public interface DictWordIterator
{
    public DictWord next();

    public void close();
}
