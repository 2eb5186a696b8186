/*
 * Contract for matching input, reloading from a source and releasing resources.
 */
package cn.melneria.search.common.tools.sensitive;

public interface SensitiveFilter
{
    public SensitiveMatcher matchSensitive( String input );

    public void reload( SensitiveWordSource source );
    
    /**
     * 关闭，释放资源
     */
    public void close();
}
