/*
 * Adds a custom word to an mmseg4j Dictionary at runtime by storing it in the character trie under
 * its first character, creating that node when absent. Null words, words under two characters and
 * words the dictionary already matches are skipped.
 */
package com._21cn.framework.search.lucene;

import com.chenlb.mmseg4j.CharNode;
import com.chenlb.mmseg4j.Dictionary;

public class MmsegAnalyzerUtil {
      
    /** 
     * 加载词库(添加自定义单词) 
     *  
     * @param dict 
     *            目标字典 
     * @param word 
     *            加入字典的词条 
     */  
    public static void addDictionary(Dictionary dict, String word) {  
        if (word == null || word.length() < 2)  
            return;  
        // 检查词条(word)是否存在  
        boolean exist = dict.match(word);  
        // 如果词条(word)存在则返回  
        if (exist) {  
            return;  
        }  
        CharNode cn = dict.head(word.charAt(0));  
        if (cn == null) {  
            cn = new CharNode();  
            dict.getDict().put(word.charAt(0), cn);  
        }  
        // Only the tail goes into the node: "abc" stores "bc" under 'a'.
        char[] cs = new char[word.length() - 1];  
        word.getChars(1, word.length(), cs, 0);  
        // 添加单词  
        cn.addWordTail(cs);  
    }  
}
