package edu.aldavex.XMLEntity;

import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/** 
 * Uses SAX2 to build an XMLEntity structure from an InputStream or a Reader.
 *
 */
class XMLEntityParser
{
    /**
     * Class name of the Xerces SAX parser.  Used to parse the XML files.
     */
  private static final String ourParser = "org.apache.xerces.parsers.SAXParser";
  
  /**
   * Parses the input stream given into the XMLEntity.
   * @param root the XMLEntity to parse into.
   * @param istream Input stream to retrieve the XML data from.
   * @exception Exception Error trying to parse the given input stream.
   */
  public XMLEntityParser(XMLEntity root,InputStream istream) throws Exception
  {
     try
     {
     	     InputSource s = new InputSource(istream);
     	     // A SAXException is thrown if the named parser class cannot be loaded. The catch
     	     // below rethrows it as a plain Exception.
     	     XMLReader parser = XMLReaderFactory.createXMLReader(ourParser);
     	     // This must come before parse. It keeps entity and DTD references in the document
     	     // from reading local files or network resources.
     	     disableExternalEntities(parser);
     	     parser.setContentHandler( new XMLEntityContentHandler(root) );
     	     parser.parse(s);
     }
     catch (SAXException e)
     {
        // Only the message is kept. The SAXException's cause and stack trace are dropped.
        throw new Exception(e.getMessage());
     }
  }

  /**
   * Parses the reader given into the XMLEntity.
   * @param root the XMLEntity to parse into.
   * @param reader Stream to retrieve the XML data from.
   * @exception Exception Error trying to parse the given reader.
   */
  public XMLEntityParser( XMLEntity root, Reader reader ) throws Exception
  {
     try
     {
     	     InputSource s = new InputSource(reader);
     	     XMLReader parser = XMLReaderFactory.createXMLReader(ourParser);
     	     disableExternalEntities(parser);
     	     parser.setContentHandler( new XMLEntityContentHandler(root) );
     	     parser.parse(s);
     }
     catch (SAXException e)
     {
        throw new Exception(e.getMessage());
     }
  }

  /**
   * Keeps the parser from resolving external entities and loading external DTDs.
   * @param parser Reader to configure.
   * @exception SAXException If the parser does not support one of the features.
   */
  private static void disableExternalEntities(XMLReader parser) throws SAXException
  {
     parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
     parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     // This is a Xerces-specific feature. A parser that does not recognize it throws here, which
     // fails the whole parse.
     parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }
}
