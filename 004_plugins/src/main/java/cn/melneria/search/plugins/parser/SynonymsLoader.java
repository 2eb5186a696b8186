/*
 * Loads per-site synonym dictionaries from <solrHome>/synonyms/<site>.dic and caches them in a
 * static synchronized map keyed by absolute path. getCache reads without locking, then checks
 * again under the map lock so a file is loaded once. A null result from a missing or empty file is
 * cached too, because containsKey finds the key; it stays until removeCachedSynonyms drops it.
 * Files are decoded as strict UTF-8, tried through the resource loader and then the file system. A
 * path that cannot be read whole is split on unescaped commas into several files, all fed into one
 * parser.
 */
package cn.melneria.search.plugins.parser;

import cn.melneria.search.plugins.parser.synonym.Synonyms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.util.ResourceLoader;
import org.apache.solr.schema.FieldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynonymsLoader {

	private static Logger logger = LoggerFactory.getLogger(SynonymsLoader.class);
	private static Map<String, Synonyms> synonymMap = Collections.synchronizedMap(new HashMap<String, Synonyms>());
	
	/**
	 * 获取同义词实例
	 * @param site 网站名
	 * @param solrHome solr主目录
	 * @param loader 文件加载器
	 * @param type 字段类型
	 * @return 如果网站名未设置或文件不存在或文件内容为空返回null
	 * @throws IOException
	 * @throws ParseException
	 */
	public static Synonyms getSynonymMaps(String site, String solrHome, ResourceLoader loader, FieldType type) throws IOException, ParseException {
		// A null or empty site returns null without touching the cache.
		if(StringUtils.isEmpty(site))
			return null;
		File filePath = new File(solrHome, "synonyms");
		// Site "shop" with solrHome "/solr" resolves to /solr/synonyms/shop.dic.
		filePath = new File(filePath, site + ".dic");
		return getCache(filePath.getAbsolutePath(), loader, type);
	}
	
	/** 移除已缓存的同义词实例
	 * @param site 网站名
	 * @param solrHome solr主目录
	 * */
	public static void removeCachedSynonyms(String site, String solrHome){
		File filePath = new File(solrHome, "synonyms");
		filePath = new File(filePath, site + ".dic");
		// Locking the map makes removal wait for any load running inside getCache.
		synchronized (synonymMap) {
			synonymMap.remove(filePath.getAbsolutePath());
		}
	}
	
	private static Synonyms getCache(String file, ResourceLoader loader, FieldType fieldType) throws IOException, ParseException{
		Synonyms cached = synonymMap.get(file);
		if(cached != null)
			return cached;
		synchronized(synonymMap){
			// containsKey, not get, so a cached null also ends the search.
			if(synonymMap.containsKey(file))
				return synonymMap.get(file);
			Synonyms map = loadSolrSynonyms(loader, fieldType, file);
			synonymMap.put(file, map);
			return map;
		}
	}
	
	/**
	 * 读取同义词文件（可为逗号分隔的多个文件）并构建同义词实例
	 * @param loader
	 * @param fieldType
	 * @param file
	 * @return 文件不存在或内容为空时返回null
	 * @throws IOException
	 * @throws ParseException
	 */
	private static Synonyms loadSolrSynonyms(ResourceLoader loader, FieldType fieldType, String file) throws IOException, ParseException {
		logger.info("Start load synonyms :{}", file);
        // REPORT makes invalid UTF-8 fail with an exception instead of being replaced silently.
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        Synonyms.SynonymParser parser = new Synonyms.SynonymParser(fieldType);
        Reader reader = getReader(file, loader, decoder);
        //能直接读取该文件时只解析这一个文件，否则按逗号拆分成多个文件解析
        if(reader!=null){
	        parser.parse(reader);
        }else{
	        List<String> files = splitFileNames(file);
	        if (files.isEmpty()) 
	        	return null;
	        boolean hasContent = false;
	        for (String f : files) {
				reader = getReader(f, loader, decoder);
				if(reader == null)
					continue;
				hasContent = true;
				parser.parse(reader);
			}
	        // Returns null when no listed file was readable and non-blank.
	        if(!hasContent)
	        	return null;
        }
        return parser.build();
	}
	
	/**
	 * Returns null for a null name, a file that cannot be opened, or blank content. Otherwise the
	 * whole content is read, trimmed and handed back as a StringReader, so the stream can be
	 * closed here.
	 */
	private static final Reader getReader(String file, ResourceLoader loader, CharsetDecoder decoder) throws IOException{
		if(file == null)
			return null;
		InputStream in = null;
        try {
        	try{
        		in = loader.openResource(file);
        	}catch(IOException e){
        		//nothing to do 
        	}
        	if(in==null){
        		File synonymFile = new File(file);
        		if (synonymFile.exists() && synonymFile.isFile()) {
        			try{
        				in = new FileInputStream(synonymFile);
        			}catch(IOException e){
        				return null;
                	}
        		}else
        			return null;
        	}
        	// The decoder is shared across files, so its state must be cleared before each read.
        	decoder.reset();
        	String content = IOUtils.toString(new InputStreamReader(in, decoder));
        	if(StringUtils.isBlank(content))
        		return null;
        	content = content.trim();
        	return new StringReader(content);
        } finally {
        	IOUtils.closeQuietly(in);
        }
	}
	
	/**
     * Splits file names separated by comma character. File names can contain
     * comma characters escaped by backslash '\'
     *
     * @param fileNames the string containing file names
     * @return a list of file names with the escaping backslashed removed
     */
	protected static final List<String> splitFileNames(String fileNames) {
		if (fileNames == null)
			return Collections.emptyList();
	
		List<String> result = new ArrayList<String>();
		// Splits on commas not preceded by a backslash, then drops the backslash before each
		// comma: "a.dic,b\,c.dic" gives "a.dic" and "b,c.dic".
		for (String file : fileNames.split("(?<!\\\\),")) {
			result.add(file.replaceAll("\\\\(?=,)", ""));
		}
	
		return result;
	}
}
