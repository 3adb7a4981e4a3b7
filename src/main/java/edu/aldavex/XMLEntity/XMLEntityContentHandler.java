package edu.aldavex.XMLEntity;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the functional guts of the SAX2 accesses
 * to the XML parser.  Basically it merges the SAX2 data 
 * with the XML data structures.
 *
 */
public class XMLEntityContentHandler extends DefaultHandler
{
    /**
     * Stack of all the node, XMLEntity's, we are currently parsing.
     */
    private ArrayList m_nodeStack;
    /**
     * These are the open tag names, used by endElement to match each end tag against the most
     * recent start tag.
     */
    private ArrayList m_nameStack;
    /**
     * This stays true until the first start tag, which fills the supplied root instead of creating
     * a child.
     */
    private boolean   m_firstNode;
  
    /**
     * Creates an XMLEntityContentHandler.
     * Builds a XMLEntity from the XML file provided.
     * @param xml Starting XMLEntity reference.  This gives the top most entity for the tree.
     */
    public XMLEntityContentHandler( XMLEntity xml )
    {
      m_nodeStack = new ArrayList();
      // The root is pushed here rather than in startElement. Its end tag pops it, which leaves the
      // stack empty for endDocument.
      m_nodeStack.add(xml);
      m_nameStack =  new ArrayList();
      m_firstNode = true;
    }
    
    /**
     * Retrieves the value at the top of the given array.
     * @return Last value in the given array.
     */
    private Object top(ArrayList list)
    {
        return list.get( list.size()-1 );
    }
    
    /**
     * Removes the entity at the top of the stack.
     */
    private void pop(ArrayList list)
    {
        list.remove(list.size()-1);
    }
    
    /**
     * Handles the end of document event.
     */
    public void endDocument() throws SAXException
    {
        // Every non-root start pushes one node and every end pops one, so balanced input always
        // ends with an empty stack.
        if (m_nodeStack.size() != 0)
            throw new SAXException("XML not well formed.");
    }


    /**
     * Handles the start element event.
     */
    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts ) throws SAXException
    {
        try
        {
            m_nameStack.add( rawName );
            
            // Handle special case with the very first tag in the xml file
            // We do not want to create a new tag yet, just fillin the root node
            if ( !m_firstNode )
            {
                XMLEntity newEntity = new XMLEntity( rawName, "" );                
                ((XMLEntity)top(m_nodeStack)).addChild( newEntity );
                
                // Add any attributes we might have.
                for(int attLoop = 0;attLoop < atts.getLength();attLoop++)
                    newEntity.setAttribute( atts.getLocalName(attLoop), atts.getValue(attLoop));            

                m_nodeStack.add( newEntity );
            }
            else
            {
                XMLEntity curEntity = (XMLEntity)top(m_nodeStack);
                
                for(int attLoop = 0;attLoop < atts.getLength();attLoop++)
                    curEntity.setAttribute( atts.getLocalName(attLoop), atts.getValue(attLoop));            
              
                curEntity.setName( rawName );
                m_firstNode = false;
            }
        }
        catch (Exception e)
        {
            // Errors are only printed to stderr, and parsing continues with the next event.
            System.err.println(e);
        }
    }

    
    /**
     * Handles characters 'inside' of the tag.
     * ex &lt;tag&gt;Hello There&lt;/tag&gt; 
     */
    public void characters(char ch[], int start, int length) throws SAXException
    {
        XMLEntity currentEntity = (XMLEntity)top(m_nodeStack);
        // The parser may split one text run across several calls, so text is appended. Text after
        // a child tag also goes to the enclosing node.
        currentEntity.appendValue( new String( ch, start, length) );
    }
    
    /**
     * Handles the endElement event from the SAX2 parser.
     */
    public void endElement(String namespaceURI, String localName, String rawName) throws SAXException
    {
        // Make sure the element being ended is the one we are currently on.
        if ( !((String)top(m_nameStack)).equals(rawName) )
            throw new SAXException("XML not well formed.");
        
        // Delete the last entity for the list.
        pop(m_nodeStack);
        // Delete the name off the stack.
        pop(m_nameStack);
    }
}
