/*
 * Stand-in for the JDK's com.sun.image.codec.jpeg.JPEGDecodeParam, removed in JDK 7. The
 * metadata-extractor library names it in one overload of JpegMetadataReader.readMetadata;
 * this empty type lets the compiler tell that overload from the File one.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}
