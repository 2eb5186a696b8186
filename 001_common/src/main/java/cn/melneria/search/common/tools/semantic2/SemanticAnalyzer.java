package cn.melneria.search.common.tools.semantic2;

/**
 * <p>
 * 语义关键词扫描分析器<br>
 * 根据输入的DictWordIterator加载扫描词，之后输入待扫描的字符串返回关键词匹配结果 <br>
 * 基于关键词匹配 或 基于语义分析 的实现，可根据不同需要分别实现<br>
 * 本类不是线程安全的
 * </p>
 */
public interface SemanticAnalyzer<T extends SemanticWord>
{
    /**
     * 加载词典
     */
    public void loadDict( DictWordIterator dict );

    /**
     * 将输入的字符串按照词典规则分析，返回关键词匹配结果<br>
     * 输入的内容将会被转化为小写，并去掉前后空格
     */
    public SemanticResult<T> analyze( String input );
}
