package edu.aldavex.web_data_process;

import edu.cmu.cs.readweb.text.DocumentItem;
import edu.cmu.cs.readweb.util.CacheDir;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;

public class WebDataExtractManager {

	public static void main(String[] args) {
		String[] options = {"-url", "-saveAs", "-dir"};
		
		int i = 0;
		String optionName = "";
		
	String url = "http://en.wikipedia.org/wiki/Bar";
		String outFileName = "./temp.txt";
		String dirName = "./";

		// Each option is followed by its value.
		for (; i < args.length; i += 2) {
			optionName = args[i];
			if (i + 1 == args.length) {
				printUsageAndExit();
			} else if (optionName.equals(options[0])) {
				url = args[i + 1];
			} else if (optionName.equals(options[1])) {
				outFileName = args[i + 1];
			} else if (optionName.equals(options[2])) {
				dirName = args[i + 1];
			} else {
				printUsageAndExit();
			}
		}

		CacheDir cacheDir = new CacheDir();
		// The cache name is built from the web address, so it must be looked up before url is
		// replaced below.
		String cacheFileName = cacheDir.getCacheFileName(url, dirName);
		File cacheFile = new File(cacheFileName);

		try {
			// Prefer the locally cached copy of the page when one exists
			if (cacheFile.exists()) {
				// File.toURL yields a file: URL, so DocumentItem then gets the local path instead
				// of the web address.
				url = cacheFile.toURL().toString();
			}
				
			DocumentItem doc = new DocumentItem(url);
			// FileWriter truncates any existing output file, so each run replaces it. The writer is
			// closed on every path.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outFileName))) {
				doc.writeLinksToFile(writer);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void printUsageAndExit() {
		System.err.println("Usage: java " + WebDataExtractManager.class.getName() + " -url <url_string> -saveAs <save_file_name> -dir <cache_dir>");
		System.err.println("Please give a legal file name!");
		System.exit(1);
	}

}
