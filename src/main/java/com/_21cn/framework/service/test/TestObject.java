/*
 * Holds an integer that starts at 100: addValue adds to it, updateValue replaces it and getValue
 * returns it.
 */
package com._21cn.framework.service.test;

/**
 * 测试对象。
 * 
 */
public class TestObject implements Test {
    private int value = 100;
    
    public void addValue(int i) {
        value += i;
    }
    
    public void updateValue(int i) {
        value = i;
    }
    
    public int getValue() {
        return value;
    }
}
