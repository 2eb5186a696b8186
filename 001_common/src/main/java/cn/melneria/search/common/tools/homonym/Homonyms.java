/*
 * Loads word lists, one word per line, from semicolon-separated file names and indexes each word
 * under every pinyin spelling CNToSpell returns for it. getHomonymsArr spells the query the same
 * way and gathers the words indexed under those spellings, leaving out the query itself. The field
 * set removes duplicate lines across files during construction only.
 */
package cn.melneria.search.common.tools.homonym;

import cn.melneria.search.common.util.CNToSpell;
import cn.melneria.search.common.util.ResourceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 同音词转换
 */
public class Homonyms {
  private static Logger logger = Logger.getLogger(Homonyms.class);
  /**
   * Maps each spelling to the set of loaded words that have that spelling.
   */
  private Map<String, Set<String>> dataMap = null;
  private Set<String> set = null;

  public Homonyms(String fileNamesStr) {
    init(fileNamesStr);
  }

  /**
   * Returns null, never an empty array, for a blank query, no spellings or no other words. Results
   * form a list, so a word stored under two of the query's spellings (s1 and s2) is returned
   * twice.
   */
  public String[] getHomonymsArr(String q) {
    if (StringUtils.isBlank(q)) {
      return null;
    }
    String[] spells = CNToSpell.getSpells(q);
    if (ArrayUtils.isEmpty(spells)) {
      return null;
    }
    List<String> results = new ArrayList<String>();
    for (int i = 0; i < spells.length; i++) {
      // This local variable shadows the field set, which is already null by this point.
      Set<String> set = dataMap.get(spells[i]);
      if (set != null) {
        for (String word : set) {
          if (word.equalsIgnoreCase(q)) {
            continue;
          }
          results.add(word);
        }
      }
    }
    if (results.isEmpty()) {
      return null;
    }
    return results.toArray(new String[results.size()]);
  }

  /**
   * The whole string must match, with at least one dot: "a.b" and "a.b/c" match, "ab" does not. A
   * null src throws NullPointerException.
   */
  public static boolean isDomain(String src) {
    String regx = "([\\w-]+\\.)+[\\w-]+(/[\\w-\\.?%=]*)*";
    if (src.matches(regx)) {
      return true;
    } else {
      return false;
    }
  }

  private void init(String fileNamesStr) {
    dataMap = new HashMap<String, Set<String>>();
    set = new HashSet<String>();
    if (fileNamesStr != null) {
      String[] fileNames = fileNamesStr.split(";");
      for (int i = 0; i < fileNames.length; i++) {
        loadFromFile(fileNames[i]);
      }
    }
    // loadFromFile needs this set to be non-null, so it may only run from within init.
    set = null;// 使得jvm方便回收该集合
  }

  private void loadFromFile(String fileName) {
    BufferedReader reader = null;
    try {
      File f = ResourceUtil.findFile(fileName);
      logger.debug("load homonyms file [" + f.getAbsolutePath() + "] from current classpath");
      InputStream in = new FileInputStream(f);
      // Files are decoded as GBK, so files in other encodings load as garbled words.
      reader = new BufferedReader(new InputStreamReader(in, "gbk"));
      String line = null;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (StringUtils.isEmpty(line)) {
          continue;
        }
        // A line already seen in this or an earlier file is skipped.
        if (set.contains(line)) {
          continue;
        }
        set.add(line);
        String[] spells = CNToSpell.getSpells(line);
        for (String spell : spells) {
          Set<String> set = dataMap.get(spell);
          if (set == null) {
            set = new HashSet<String>();
            dataMap.put(spell, set);
          }
          set.add(line);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("读取文件" + fileName + "发生异常！", e);
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }
}
