package com._21cn.framework.util.emulehash;

public class MD4Factory {

    private static IMD4 md4 = null;

    /**
     * Get the shared instance of MD4, created on first use
     */
    public synchronized static IMD4 getInstance() throws Exception {
        if (md4 == null) {
            md4 = new MD4SimpleImpl();
        }
        return md4;
    }
}
