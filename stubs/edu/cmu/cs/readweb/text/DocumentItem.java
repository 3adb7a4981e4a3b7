// Stand-in for the outside readweb library's DocumentItem, which no registry serves: only the
// members that WebDataExtractManager calls, with the page parsed by jsoup.
package edu.cmu.cs.readweb.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * One web page, read from its address (http, https or file:).
 */
public class DocumentItem {

	private Document document;

	public DocumentItem(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			document = Jsoup.parse(in, null, url);
		}
	}

	/**
	 * Writes the address of each link, made absolute against the page address, one per line.
	 */
	public void writeLinksToFile(BufferedWriter writer) throws IOException {
		for (Element link : document.select("a[href]")) {
			writer.write(link.absUrl("href"));
			writer.newLine();
		}
	}
}
