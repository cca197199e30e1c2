/*
 * Round-trips a small bean through fastjson. main stores a GBK-to-ISO re-encoded Chinese string in
 * p2, serialises the object with JSON.toJSONString, parses it back into a new instance and prints
 * both the JSON and the result. The getters and setters are how fastjson reads and rebuilds the
 * fields. init() fills map, list and date with sample data, but main does not call it, so map and
 * list go out empty.
 */
package com._21cn.framework.util.test;

import com._21cn.framework.util.DateUtil;
import com._21cn.framework.util.PageList;
import com._21cn.framework.util.PageTurn;
import com._21cn.framework.util.StringUtil;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.TreeMap;

/**
 * fast json test
 */
public class TestJsonEnDecoder {

    int               p1     = 1;

    String            p2     = "string";

    Date              d      = new Date();

    public void setP1(int p1) {
        this.p1 = p1;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public void setMap(TreeMap map) {
        this.map = map;
    }

    public void setList(PageList list) {
        this.list = list;
    }

    TreeMap map = new TreeMap();

    PageList list = new PageList();

    /**
     * Returns this so it can be chained after the constructor.
     */
    public TestJsonEnDecoder init() {
        map.put(1, "1111");
        map.put(3, "2222");
        PageTurn pageTurn = new PageTurn();
        pageTurn.initWithStart(1, 10, 104);
        list.setPageTurn(pageTurn);
        list.add(1);
        list.add(2);
        d = DateUtil.getFirstDayOfMonth();
        return this;
    }

    public int getP1() {
        return p1;
    }

    public String getP2() {
        return p2;
    }

    public TreeMap getMap() {
        return map;
    }

    public PageList getList() {
        return list;
    }

    public Date getD() {
        return d;
    }

    public void setD(Date d) {
        this.d = d;
    }

    @Override
    public String toString() {
        // d is left out, so a date round trip is visible only in the printed JSON.
        return "p1:" + p1 + ",p2:" + p2 + ",map:" + map + ",list:" + list;
    }

    public static void main(String[] args) throws Exception {
        TestJsonEnDecoder t = new TestJsonEnDecoder();
        String json = "山水之间√清风明月";
        // The re-encoded string printed here is what goes into p2 and through serialisation.
        json = StringUtil.gbk2iso(json);
        System.out.println(json);
        t.p2 = json;
        json = JSON.toJSONString(t);
        // Parsing needs the no-argument constructor and the setters to fill the new instance.
        t = JSON.parseObject(json, TestJsonEnDecoder.class);
        System.out.println(json);
        System.out.println(t);
    }
}
