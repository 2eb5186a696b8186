/*
 * Token kind codes. tokenImage[n] names kind n, so tokenImage[SHENG] is "<SHENG>". DEFAULT is a
 * separate code that shares the value 0 with EOF.
 */
package cn.melneria.search.common.tools.pinyin;

public interface PinyinParserConstants {

  int EOF = 0;
  int SHENG = 1;
  int INTEGERTION = 2;
  int YUN_COMPLETE = 3;
  int YUN_OTHER = 4;
  int BLANK = 5;
  int OTHER = 6;

  int DEFAULT = 0;

  String[] tokenImage = {
    "<EOF>",
    "<SHENG>",
    "<INTEGERTION>",
    "<YUN_COMPLETE>",
    "<YUN_OTHER>",
    "<BLANK>",
    "<OTHER>",
  };

}
