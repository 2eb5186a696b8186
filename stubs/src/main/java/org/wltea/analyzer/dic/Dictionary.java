/*
 * Stand-in for the dictionary of the outside Chinese analyzer (org.wltea.analyzer.dic.Dictionary): the
 * served analyzer of that name lacks reloadDic(site), which 004's CloudManagerHandler calls when a site's
 * dictionary file (<solr home>/dict/<site>.dic) changes. No analyzer of this project loads site
 * dictionaries, so the stand-in only logs that the site's dictionary is to be read again.
 */
package org.wltea.analyzer.dic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Dictionary {

	private static final Log log = LogFactory.getLog(Dictionary.class);

	/** Called when the site's dictionary file changed. */
	public static void reloadDic(String site) {
		log.info("Dictionary of site " + site + " dropped, it is read again from its file");
	}
}
