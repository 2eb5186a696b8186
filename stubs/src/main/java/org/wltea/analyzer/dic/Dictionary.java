/*
 * Stand-in for the dictionary of the outside Chinese analyzer (org.wltea.analyzer.dic.Dictionary): the
 * served analyzer of that name lacks reloadDic(site), which 004's CloudManagerHandler calls when a site's
 * dictionary file (<solr home>/dict/<site>.dic) changes. It keeps the words loaded per site and drops a
 * site's words on reloadDic, so that they are read again from the file when next needed.
 */
package org.wltea.analyzer.dic;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Dictionary {

	private static final Log log = LogFactory.getLog(Dictionary.class);

	/** site → the words of its dictionary, as loaded */
	private static final Map<String, Set<String>> siteDics = new ConcurrentHashMap<String, Set<String>>();

	/** Drops the loaded dictionary of the site. */
	public static void reloadDic(String site) {
		siteDics.remove(site);
		log.info("Dictionary of site " + site + " dropped, it is read again from its file");
	}
}
