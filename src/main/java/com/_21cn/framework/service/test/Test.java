/*
 * Contract for an integer holder whose value can be added to, overwritten and read back.
 */
package com._21cn.framework.service.test;

/**
 * 测试接口，带方法。
 * 
 */
public interface Test {
    public void addValue(int i);
    public void updateValue(int i);
    public int getValue();
}
