/*
 * Loads a Spring XML application context from a fixed file path and fetches the bean named test as
 * a Test. It then prints the bean's value after one add, and again after an overwrite followed by
 * two adds.
 */
package com._21cn.framework.service.test;

import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Tester {
	
    public static void main(String[] args) {
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("D:/devuser/workspace/AD_System/framework/applicationContext-service-aop.xml"); 
        Test t = (Test)ctx.getBean("test");
        t.addValue(20);
        System.out.println(t.getValue());  //输出120        
        t.updateValue(20);
        t.addValue(20);
        t.addValue(20);
        System.out.println(t.getValue());  //输出60
        
    }
}
