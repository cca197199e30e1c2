/*
 * Turns a string into pinyin spellings. Each character in the Han range U+4E00 to U+9FA5 becomes
 * its distinct toneless, lowercase readings, with ü written as v, and any other character stands
 * for itself. The choices for each character are combined by descartes into every possible
 * spelling of the whole string. When includeHeadChar is set, a second product built from first
 * letters is appended after the full spellings. One static output format, set up once in the
 * static block, is shared by all calls.
 */
package com._21cn.framework.search.suggest.pinyin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.log4j.Logger;

/**
 * 汉语拼音格式化工具类<br>
 * 此类提供将汉语词语转换为拼音或将汉字转换为拼音的方法
 */
public class Pinyin4jUtil {
    private static Logger log = Logger.getLogger(Pinyin4jUtil.class);

    /**
     * Set up only in the static block below and then read by every call, so all output is
     * lowercase, toneless and uses v for ü.
     */
    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    static {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static List<String> getPinYin(String src, boolean includeHeadChar) {
    	List<String> result = new ArrayList<String>();
    	List<String> firstResult = new ArrayList<String>();
    	    	
        char[] chars = src.toCharArray();
        String[] pinyin;
        
        String[] firstPinyin;
        try {
            for (char c: chars) {
            	String value = Character.toString(c);
            	pinyin = new String[] {value};
            	firstPinyin = pinyin;
                // matches() must cover the whole one-character string, so only a single Han
                // ideograph passes. Digits, Latin letters and punctuation keep their one-element
                // default in both lists.
                if (value.matches("[\\u4E00-\\u9FA5]+")) // 如果字符是中文,则将中文转为汉语拼音，并取第一个字母
                {
                	// The library returns null or an empty array for a character it has no reading
                	// for. That case is logged and the character is kept as itself.
                	pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                	if (pinyin == null || pinyin.length == 0) {
                		log.error("no pinyin for:" + c);
                		pinyin = new String[] {value};
                		firstPinyin = pinyin;
                	} else {
                		// With tones dropped, readings that differ only by tone become equal, so a
                		// result like ["zhong","zhong"] is collapsed to ["zhong"]. LinkedHashSet
                		// keeps the order in which readings first appear.
                		if (pinyin != null && pinyin.length > 1) {
                			Set<String> set = new LinkedHashSet<String>(pinyin.length);
                			for (String p: pinyin) {
                				set.add(p);
                			}
                			
                			pinyin = new String[set.size()];
                			pinyin = set.toArray(pinyin);
                		}

                		if (includeHeadChar) {
	                		// First letters of several readings are deduplicated too: ["du","dou"]
	                		// gives ["d"], while ["xing","hang"] gives ["x","h"].
	                		if (pinyin != null && pinyin.length > 1) {
	                			Set<String> set = new LinkedHashSet<String>(pinyin.length);
	                			for (String p: pinyin) {
	                				set.add(p.substring(0, 1));
	                			}
	                			
	                			firstPinyin = new String[set.size()];
	                			firstPinyin = set.toArray(firstPinyin);
	                		} else {
	                			firstPinyin = new String[] {pinyin[0].substring(0, 1)};
	                		}
                		}
                	}
                }
                
                // The list grows by a product at each character, so n characters with two readings
                // each give 2^n spellings. For example, [] then ["zhong"] gives ["zhong"], and
                // adding ["guo"] gives ["zhongguo"].
                result = descartes (result, pinyin);
                if (includeHeadChar) {
                	firstResult = descartes(firstResult, firstPinyin);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
        	log.error("pinyin error:" + e);
            e.printStackTrace();
        }
        
        // Full spellings come first and initials last, so "中国" yields ["zhongguo","zg"]. An empty
        // src yields an empty list.
        if (includeHeadChar) {
        	result.addAll(firstResult);
        }

        return result;
    }
    
    // Cartesian product: appends every element of b to every prefix in a
    private static List<String> descartes(List<String> a, String[] b) {
    	List<String> result = new ArrayList<String>();
    	if (a.size() == 0) {
    		for (String part: b) {
    			result.add(part);
    		}
    		
    		return result;
    	}

		for (String prefix: a) {
			for (String part: b) {
				result.add(prefix + part);
			}
		}
		
		return result;
		
    }
    
    /**
     * Prints sample conversions, with initials, to standard output.
     */
    public static void main(String[] args) {

    	System.out.println(getPinYin("单于", true));
    	System.out.println(getPinYin("\u6df1\u5733\u5db6\u8630", true));
    	System.out.println(getPinYin("深圳人民",true));
    	System.out.println(getPinYin("中国人民",true));
    	
	}
}
