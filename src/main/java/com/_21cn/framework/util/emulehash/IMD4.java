/*
 * Declares four methods that take text, a URL, a file name or a File and return a String.
 */
package com._21cn.framework.util.emulehash;

import java.io.File;

public interface IMD4 {

    String add(String buffer) throws Exception;

    String addURL(String fileUrl) throws Exception;

    String addFile(String fileName) throws Exception;

    String addFile(File f) throws Exception;
}
