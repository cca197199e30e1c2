/*
 * Contract for turning a WebPage into a DocFeature; may throw IOException.
 */
package com._21cn.framework.search;

import java.io.IOException;

public interface DocFeatureExtractor {
	DocFeature extract(WebPage text) throws IOException;
}
