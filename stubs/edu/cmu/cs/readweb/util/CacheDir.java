// Stand-in for the outside readweb library's CacheDir, which no registry serves: only the members
// that WebDataExtractManager calls.
package edu.cmu.cs.readweb.util;

import java.io.File;

/**
 * Names the cache file of a web address inside a cache directory.
 */
public class CacheDir {

	/**
	 * The file name is the address with each character outside [A-Za-z0-9.-] replaced by '_'.
	 */
	public String getCacheFileName(String url, String dirName) {
		return new File(dirName, url.replaceAll("[^A-Za-z0-9.-]", "_")).getPath();
	}
}
