package edu.aldavex.XMLEntity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class manages XML files.  Basically you need only one object 
 * if you can do things like.
 * <pre>
 *   XMLEntity a = new XMLEntity("&lt;test&gt;&lt;hello/&gt;&lt;goodbye/&gt;&lt;/test&gt;");
 *   String ret = a.toString();
 * </pre>
 * The object above would return the string:
 * <pre>
 *   &lt;test&gt;
 *     &lt;hello/&gt;
 *     &lt;goodbye/&gt;
 *   &lt;/test&gt;
 * </pre>
 * 
 * Each node(or line) in the XML file is represented by a XMLEntity 
 * class.  So children can be retrieved using the methods {@link #getChild} 
 * and associated methods.
 * <p>
 * Attributes can be access either by name or by index using the 
 * methods {@link #getAttrName}, {@link #getAttrValue}, and 
 * {@link #getAttrIntValue}.
 */
public class XMLEntity implements Serializable
{
    /**
     * Name for the XML Entity. May not be null.
     */
    private String m_name;
    /**
     * The value located between the entity's tags.  May not be null.
     */
    private String m_value;

    /**
     * List of all the sub-XMLEntities the current entity owns.
     * Each XMLEntity is a child of this one.
     * m_children.get(0) will return the first child of this XMLEntity.
     */
    private ArrayList m_children;
    /**
     * The attributes for this XML node.
     * May not be null.
     */
    private ArrayList m_attributes;
    
    /**
     * Create and parse the string given to create an XMLEntity.
     * @param xmlFile String containing the XML data for the object.
     * @exception  Exception Error parser the XML information.
     */
    public XMLEntity(String xmlFile) throws Exception 
    {
        // initializeEntity must run before parsing, because the parser appends children,
        // attributes and text to these lists and strings.
        initializeEntity();
        parse(xmlFile);
    }
    
    /**
     * Create and parse the data provided in the FileInputStream to create 
     * an XMLEntity.
     * @param stream Stream containing the XML data for the object.
     * @exception  Exception Error parser the XML information.
     */
    public XMLEntity(FileInputStream stream) throws Exception
    {
        initializeEntity();
        parse(new BufferedInputStream(stream));
    }

    /**
     * Create and parse the data provided in the BufferedInputStream to 
     * create an XMLEntity.
     * @param stream Stream containing the XML data for the object.
     * @exception  Exception Error parser the XML information.
     */
    public XMLEntity(BufferedInputStream stream) throws Exception
    {
        initializeEntity();
        parse(stream);
    }

    /**
     * Create a basic XMLEntity.
     * Does not parse anything of give it children yet.
     * @param name Tag name of the XML entity.
     * @param value Value between the XML tags.
     */
    public XMLEntity(String name,String value)
    {
        initializeEntity();

        m_name = name;
        m_value = value;
    }
   
    /**
     * Create an empty XMLEntity.
     * Use setName and setValue to initialize the XMLEntity.
     */
    public XMLEntity()
    {
        initializeEntity();
    }

    /** 
     * Used to retrieve a node from the given XML object.
     * Returns the XMLEntity for the path given.  
     * Note: The paths are case sensitive.
     * @param srcXML XMLEntity to search in.
     * @param path Path to the node you wish to  retrieve.
     * Each part names a child of the previous node, starting with 
     * the children of srcXML.  
     * An example would be /scanDefinition/app.
     * @return The XMLEntity for the path given.
     * @exception Exception If the node cannot be found or the path is empty.
     */
    public static XMLEntity retrieveNode(XMLEntity srcXML, String path) throws Exception
    {
        // findNodeForPath returns null for a missing node. This method turns that into an
        // exception after printing the searched tree to stderr. An empty path throws before
        // reaching the null check.
        XMLEntity ret = srcXML.findNodeForPath(path);
        if (ret == null)
        {
            String errStr = "Cannot locate " + path + " in " + srcXML.getName();
            System.err.println(errStr);
            System.err.println("Data searched = " + srcXML.toString());
            throw new Exception(errStr);
        }
    
        return ret;
    }


    /**
     *  Gets the data ready for new information.
     */
    private void initializeEntity()
    {
        // Setup the child/attribute lists.
        m_children = new ArrayList();
        m_attributes = new ArrayList();

        // Clear the name of this entity.
        m_name = "";

        // Value between the tags for the entity.
        m_value = "";
    }


    /** 
     * Performs the actual work to parse the XML string.
     * @param xmlFile String containing the XML data for the object.
     */
    private void parse(String xmlFile) throws Exception
    {
        StringReader sr = new StringReader(xmlFile);
        // The parser fills this object as the root of the tree. The root takes its name and
        // attributes from the document's first element.
        new XMLEntityParser(this, sr);
    }
    
    /**
     * Performs the actual work to parse the BufferedInputStream.
     * @param stream BufferedInputStream containing the XML data for the object.
     * @exception  Exception Error parser the XML information.
     */
    private void parse(BufferedInputStream stream) throws Exception
    {
        new XMLEntityParser( this, stream );
    }


  /**
   * Returns the name of the current entity.
   * Returns the name/tag name of this entity.
   * @return Name value of the entity ex for <text> will be "text".
   */
  public String getName()
  {
    return m_name;
  }


  /**
   * Returns the value stored between the current tags.
   * @return The value between the tag.  Empty if none.
   */
  public String getValue()
  {
    return m_value;
  }

  /**
   * Returns an integer value from the current tags.
   * @return The integer value stored between the tags.
   * returns 0 if the value cannot be changed to an integer.
   */
  public int getIntValue()
  {
      return getIntValue(0);
  }
  
  /**
   * Returns an integer value from the current tags.
   * @return The integer value stored between the tags.
   * @param defaultValue Value to use if the value cannot 
   * be parsed correctly.
   */
  public int getIntValue(int defaultValue)
  {
        // An empty value returns defaultValue without attempting a parse. Parsed text is not
        // trimmed, so a value such as "\n 5\n" also gives defaultValue.
        if (m_value.length() == 0)
            return defaultValue;

        try
        {
            return Integer.parseInt(m_value);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
  }

  /**
   * Returns the number of attributes the current entity owns.
   * These attributes appear inside the actual tag.
   * @return Number of attributes.
   */
  public int getAttrCount()
  {
    return m_attributes.size();
  }


  /**
   * Returns the attribute name for the given index.
   * @param index Attribute to retrieve the name for.
   * @return The name of the attribute.
   */
  public String getAttrName( int index ) throws Exception
  {
     // Cannot return an attribute of this entity
     // past the last index.
     if ( (index < 0) || (index >= m_attributes.size()) )
        throw new Exception("Index out of range");

     // Attributes keep the order they were added in. For parsed tags, that is the order the parser
     // reported them.
     return ((XMLAttribute)(m_attributes.get(index))).getName();
  }


  /**
   * Returns the attribute value for the given index.
   * @param index Attribute to retrieve the value for.
   * @return The value for the given attribute.
   */
  public String getAttrValue( int index ) throws Exception
  {
     // Cannot return an attribute of this entity
     // past the last index.
     if ( (index < 0) || (index >= m_attributes.size()) )
        throw new Exception("Index out of range");

     return ((XMLAttribute)(m_attributes.get(index))).getValue();
  }

  /**
   * Returns the integer value for the given index.
   * @param index Attribute to retrieve the value for.
   * @return The integer value for the given attribute.
   */
  public int getAttrIntValue( int index ) throws Exception
  {
      return getAttrIntValue(index, 0);
  }
  
  /**
   * Returns the value for the given index.
   * @param index Attribute to retrieve the value for.
   * @param defaultValue Value to use if the value cannot be parsed.
   * @return The value for the given attribute.
   */
  public int getAttrIntValue( int index,int defaultValue ) throws Exception
  {
     // Cannot return an attribute of this entity
     // past the last index.
     if ( (index < 0) || (index >= m_attributes.size()) )
        throw new Exception("Index out of range");

     // Only a bad index throws. A value that does not parse gives defaultValue.
     return ((XMLAttribute)(m_attributes.get(index))).getIntValue(defaultValue);
  }
  
  /**
   * Returns the string value for the given attribute.
   * @param name Name for the attribute.
   * @param defaultValue Value to use if the attribute is not found.
   * @return The string value for the attribute.
   */
  public String getAttrValue(String name, String defaultValue)
  {
      // setAttribute keeps names unique, so at most one attribute matches this case sensitive
      // comparison.
      for (int index = 0; index < m_attributes.size(); index++)
      {
          XMLAttribute attr = ((XMLAttribute)m_attributes.get(index));
          if ( attr.getName().equals(name) )
              return attr.getValue();
      }

      return defaultValue;
  }


  /**
   * Returns the integer value for the given attribute.
   * Returns defaultValue if the attribute cannot be found.
   * @param name Name for the attribute.
   * @param defaultValue Value to use if the attribute is not found.
   * @return The value for the attribute. 0 if its value cannot be parsed.
   */
  public int getAttrIntValue(String name, int defaultValue)
  {
      for (int index = 0; index < m_attributes.size(); index++)
      {
          XMLAttribute attr = ((XMLAttribute)m_attributes.get(index));
          // A found attribute is parsed with a default of 0, so defaultValue applies only when the
          // name is absent.
          if ( attr.getName().equals(name) )
              return attr.getIntValue();
      }

      return defaultValue;
  }
  
  /**
   * Returns the integer value for the given attribute.
   * Note: Attribute names are case sensitive. Returns the 
   * 0 if the attribute cannot be found.
   * @param name Name for the attribute.
   * @return The value for the attribute.
   */
  public int getAttrIntValue(String name) 
  {
      return getAttrIntValue(name, 0);
  }
  
  /**
   * Returns the string value for the given attribute.
   * Returns "" if the attribute cannot be found.
   * Note: Attribute names are case sensitive.
   * @param name Name for the attribute.
   * @return The value for the attribute.
   */
  public String getAttrValue(String name) 
  {
      return getAttrValue(name, "");
  }
  
  /**
   * Try to locate the attribute given a case sensitive name.
   * Returns -1 if the attribute is not found.
   * @param name Name for the attribute.
   * @return -1 if the attribute cannot be found or it's index if found.
   */
  public int findAttrByName( String name )
  {
    // This is a linear, case sensitive scan that returns the first match.
    for (int index = 0;index < m_attributes.size();index++)
    {
      if ( ((XMLAttribute)(m_attributes.get(index))).getName().equals(name) )
         return index;
    }
    return -1;
  }

  /**
   * Removes a sub-entity from the XMLEntity.
   * @param index Index to the child entity to remove.
   * @exception Exception If the index is not valid.
   */
  public void removeChild( int index ) throws Exception
  {
    if ( (index < 0) || (index >= m_children.size()) )
      throw new Exception("XMLEntity : Index out of range");

    // Children after the removed one shift down by one index.
    m_children.remove(index);
  }


  /**
   * Tries to locate a sub-entity for the current entity.
   * Used to find a child or sub-entity of this XML object.
   * @param name Name of sub-entity you are looking for.
   * @param startingIndex Index of the child to start looking at.
   * @return -1 if not found or index of the given name for the entity.
   * @exception Exception If the index is not valid.
   */
  public int findChildByName(String name,int startingIndex) throws Exception
  {
    if ( (startingIndex < 0) || (startingIndex > m_children.size()) )
      throw new Exception("XMLEntity : Index out of range");

    // Starting past the last match walks repeated tags. For children a,b,a, ("a",0) gives 0 and
    // ("a",1) gives 2. A startingIndex equal to the child count gives -1.
    for (int index = startingIndex;index < m_children.size();index++)
    {
      if ( ((XMLEntity)(m_children.get(index))).getName().equals(name) )
         return index;
    }
    return -1;
  }

  /**
   * Tries to locate a sub-entity for the current entity.
   * Used to find a child or sub-entity of this XML object.
   * @param name Name of sub-entity you are looking for.
   * @return -1 if not found or index of the given name for the entity.
   * @exception Exception If the index is not valid.
   */
  public int findChildByName(String name) throws Exception
  {
    return findChildByName(name,0);
  }


  /** 
   * Used to retrieve a node from the current XML object.
   * Returns the XMLEntity for the path given.  
   * Note: The paths are case sensitive.
   * @param path Path to the node you wish to  retrieve.
   * Each part names a child of the previous node, starting with 
   * the children of the current object.  
   * @return The XMLEntity for the path give, or null if not found.
   * @exception Exception If the path is empty.
   */
  public XMLEntity findNodeForPath(String path) throws Exception
  {
      // The default delimiter is "/".
      return findNodeForPathImpl(path, "/");
  }
  
  
  /** 
   * Used to retrieve a node from the current XML object.
   * Returns the XMLEntity for the path give, or null if not found.
   * @param path Path to the node you wish to  retrieve.
   * Each part names a child of the previous node, starting with 
   * the children of the current object.  An example would be /scanDefinition/app.
   * @param delim Delimitor used to separate each part of the path.
   * @return XMLEntity for the path or null if not found.
   * @exception Exception If the path is empty.
   */
  public XMLEntity findNodeForPath( String path, String delim ) throws Exception
  {
      return findNodeForPathImpl(path, delim);
  }
  
  /** 
   * Used to retrieve a node from the current XML object.
   * Returns the XMLEntity for the path give, or null if not found.
   * @param path Path to the node you wish to  retrieve.
   * Each part names a child of the previous node, starting with 
   * the children of the current object.  An example would be /scanDefinition/app.
   * @param delim Delimitor used to separate each part of the path.
   * @return XMLEntity for the path or null if not found.
   * @exception Exception If the path is empty.
   */
  private XMLEntity findNodeForPathImpl( String path, String delim ) throws Exception
  {
    // Only a zero-length path throws. A path made only of delimiters, such as "/", has no tokens
    // and returns this entity itself.
    if (path.length() == 0)
      throw new Exception("XMLEntity : findNodeForPath with empty path.");

      // Start at the current tag.
      XMLEntity currentSearch = this;
      // StringTokenizer treats each character of delim as a separator and skips empty tokens, so
      // "/a//b/" walks a and then b.
      for (StringTokenizer st = new StringTokenizer(path, delim);
           st.hasMoreTokens();)
      {
          // Only the first child with each name is followed, so later siblings with the same name
          // are never reached by a path.
          int index = currentSearch.findChildByName(st.nextToken());
          // If the index is negative we could not find that tag.
          if (index < 0)
              return null;
              
          currentSearch = currentSearch.getChild(index);
      }

    // Return the found tag.
    return currentSearch;
  }



  /**
   * Returns the total number of children for this XML object.
   * Used with {@link #getChild} to poll the children for 
   * information/tags. 
   * @return Number of children owned by this XMLEntity.
   */
  public int getChildCount()
  {
    // Return the total number of total children this tag
    // has.
    return m_children.size();
  }


  /**
   * Returns a child of the current XML tag.
   * Allows the user to walk through the tag hierarchy.
   * @param index Index to use to find the child.
   * @return The XMLEntity for the given index.
   * @exception Exception If the index is not valid.
   */
  public XMLEntity getChild(int index) throws Exception
  {
    // Cannot return a child of the this entity
    // past the amount last one index.
    if (  (index < 0) || (index >= m_children.size()))
      throw new Exception("XMLEntity : Index out of range");

    return ((XMLEntity)(m_children.get(index)));
  }


    /**
     * Sets the name/tag for the XML entity. 
     * Throws out all previous name data.
     * @param name Name for the entity. ex for <text> will be "text".
     */
  public void setName(String name)
  {
    m_name = name;
  }


  /**
   * Sets the value between the current tag.
   * @param value Value for between the tags.
   */
  public void setValue(String value)
  {
    m_value = value;
  }

  /**
   * Append the text given to the existing value for the tag.
   * @param otherValue Value to attach to the existing value.
   */
  public void appendValue(String otherValue)
  {
      // New text is concatenated onto the current value, so whitespace between child tags
      // accumulates here as well.
      m_value = new String(m_value+otherValue);
  }

  /**
   * Add an attribute the current entity owns.
   * These attributes appear inside the actual tag.
   * Error may occur if the attribute given is null.
   * @param name Name for the attribute.
   * @param value Value for the attribute
   */
  private void addAttribute(String name, String value)
  {
    // Create a new XMLAttribute and add it
    // to our list of attributes.
    XMLAttribute temp = new XMLAttribute(name, value);
    // There is no duplicate check here. Both callers, setAttribute and copy, already supply unique
    // names.
    m_attributes.add(temp);
  }


  /**
   * Set the attribute value.
   * Creates the attribute if it was not previously 
   * set.
   * @param name Name for the attribute.
   * @param value Value for the attribute.
   */
  public void setAttribute(String name, String value)
  {
      // Updating in place keeps the attribute's position. Both toString output order and isEqual
      // depend on that position.
      int itemLocation = findAttrByName(name);
      if (itemLocation < 0)
          addAttribute(name, value);
      else
          ((XMLAttribute)m_attributes.get(itemLocation)).setValue(value);
  }


  /**
   * Sets another XMLEntity as a child of the current entity.
   * This allows the user to further refine and build 
   * on the XML document by nesting them.
   * @param child XMLEntity to add.
   */
  public void addChild(XMLEntity child) throws Exception
  {
    this.addChild(child, -1);
  }


  /**
   * Sets another XMLEntity as a child of the entity.
   * This allows the user to further refine and build 
   * on the XML document by nesting them.
   * @param child XMLEntity to add.
   * @param index Index of child to add.
   */
  public void addChild(XMLEntity child,int index) throws Exception
  {
        if (child == null)
            throw new Exception("XMLEntity addChild with null child");
        
        // An index of -1, or any index at or beyond the child count, appends to the end. An index
        // inside the list inserts before the child currently there.
        if ( (index >= 0) && (index < m_children.size() ) )
            m_children.add(index,child);
        else
            m_children.add(child); 
  }

  /**
   * Returns a string with number of <i>c</i> characters in it.
   * @param size Number of character to put in the string.
   * @param c Character to put in the string.
   * @return String containing <i>size</i> number of <i>c</i> characters.
   */
  private String makeString( int size, char c )
  {
    StringBuffer retString = new StringBuffer(c);
    // Pads with c until the length reaches size, so a size of 0 gives an empty string.
    while( retString.length() < size)
    {
    	  retString.append( c );
    }    
    return new String( retString );
  }


  /**
   * Changes ampersands, greater than, less than, single and 
   * double quotes to &amp;amp; &amp;gt; &amp;lt; &amp;apos; and &amp;quot;.
   * @return A string with the characters replaced as appropriate.
   */
  private String escapedString(String data)
  {
      StringBuffer retString = new StringBuffer(data);
      
      //          Convert &
      //          |
      //          V
      for (int i = 0; i < retString.length(); i++)
      {
          if (retString.charAt(i) == '&')
          {
              retString.delete(i, i+1);
              retString.insert( i, "&amp;");
              // i is moved to the ';' of the inserted "&amp;" so its own & is not escaped again.
              // For "a&b", i ends at 5 and the loop then moves to 'b'.
              i=i+4;
          }
          // Convert >
          //         |
          //         V
          if (retString.charAt(i) == '>')
          {
              retString.delete(i, i+1);
              retString.insert( i, "&gt;");            
              // As with "&amp;", i+3 lands on the ';' of "&gt;". The same offset works for "&lt;",
              // and i+5 does the same for "&apos;" and "&quot;".
              i=i+3;
          }
          // Convert <
          //         |
          //         V
          if (retString.charAt(i) == '<')
          {
              retString.delete(i, i+1);
              retString.insert( i, "&lt;");
              i=i+3;
          }
          // Convert '
          //         |
          //         V
          if (retString.charAt(i) == '\'')
          {
              retString.delete(i, i+1);
              retString.insert( i, "&apos;");
              i=i+5;
          }
          // Convert "
          //         |
          //         V
          if (retString.charAt(i) == '\"')
          {
              retString.delete(i, i+1);               
              retString.insert( i, "&quot;");
              i=i+5;
          }
      }
      
    return new String(retString);
  }
  
  

  /**
   * Returns the XML object as a string.
   * Outputs the string in a neat hierarchical format.
   * @return The string for the XML object.
   */
  public String toString()
  {
    try
    {
        StringBuffer ret = new StringBuffer();
        // toString cannot throw, so any exception is printed to stderr and an empty string is
        // returned.
        toString( ret, 0 );    
        return new String(ret);
    }
    catch (Exception e)
    {
        System.err.println(e);
        return "";
    }
  }

  /**
   * Copies the entire XMLEntity.
   * @return XMLEntity copy of the current XMLEntity.
   */
  public XMLEntity copy() throws Exception
  {
      // This is a deep copy: attributes and children are rebuilt recursively, so changes to the
      // copy do not touch this tree. Strings are shared, since they are immutable.
      XMLEntity retEntity = new XMLEntity(m_name, m_value);
      
      for (int index = 0; index < m_attributes.size(); index++)
          retEntity.addAttribute( getAttrName(index), getAttrValue(index));
      
      for (int index = 0; index < m_children.size(); index++)
          retEntity.addChild( getChild(index).copy() );
      
      return retEntity;
  }

  /**
   * Strips out tabs, spaces and newlines from the beginning and the end of the string.
   * @param toTrim String to fix up.
   * @return String with tabs, spaces and newlines removed from the beginning and end.
   */
  private String trim(String toTrim)
  {
      // Only tab, space and newline are stripped. Carriage returns stay, unlike with String.trim.
      // For example, "\n  42\t" becomes "42".
      StringBuffer sb = new StringBuffer(toTrim);
      boolean leftSideOK = sb.length() == 0;
      while (!leftSideOK)
      {
          char firstChar = sb.charAt(0);
          if ( (firstChar == '\t') || (firstChar == ' ') || (firstChar == '\n') )
          {
              sb.deleteCharAt(0);
              leftSideOK = sb.length() == 0;
          }
          else
              leftSideOK = true;
      }
      
      boolean rightSideOK = sb.length() == 0;
      while (!rightSideOK)
      {
          char lastChar = sb.charAt(sb.length()-1);
          if ( (lastChar == '\t') || (lastChar == ' ') || (lastChar == '\n') )
          {
              sb.deleteCharAt(sb.length()-1);
              rightSideOK = sb.length() == 0;
          }
          else
              rightSideOK = true;
      }
      
      return new String(sb);
  }
  
  /**
   * Gives the XMLEntity given the correct tags for a formatted string.
   * @param inString StringBuffer to append the XMLEntity string to.
   * @param indent Level indent so that the string appears in hierarchical format.
   */
  private void toString(StringBuffer inString,int indent) throws Exception
  {   
      // Each nesting level adds two spaces of indent.
      inString.append( makeString(indent,' ') + "<" + m_name);

      // Put out any attributes for the line.
      if ( getAttrCount() > 0)
          for(int index = 0;index < getAttrCount();index++)
          {
              inString.append( " " + getAttrName(index) + "=\"" );
              // Only attribute values and text are escaped. Tag and attribute names are written as
              // stored.
              inString.append( escapedString(getAttrValue(index)) );
              inString.append( "\"" );
          }

      // If the value is empty and there are no children. We do not 
      // have to put the whole <tag></tag> type output.
      if ( (m_value.length() == 0) && (getChildCount() == 0) )
          inString.append( "/>\n" );
      else
          // No children we do the <tag></tag> type output.
          if ( getChildCount() == 0 )
          {
              inString.append(">");
              // The value is trimmed only for output. m_value keeps its whitespace, so isEqual
              // still compares the untrimmed text.
              inString.append(escapedString(trim(m_value)));
              inString.append("</" + m_name + ">\n");
          }
          else  // Has sub children.
          {
              inString.append(">");
              // All text of a node with children is written as one block before the children. For
              // example, <a>x<b/>y</a> is written as <a>xy followed by the indented <b/>.
              inString.append(escapedString(trim(m_value)) + "\n");
              for(int index = 0;index < getChildCount(); index++)
                  getChild(index).toString( inString, indent+2 );

              inString.append( makeString(indent,' ') + "</" + m_name + ">\n" );
          }// end if
  }

  /**
   * Checks to see if the XMLEntity here is 
   * identical to the one given. 
   * @param other XMLEntity to check against.
   * @return false if any of the strings/children are different.
   */
  public boolean isEqual(XMLEntity other) throws Exception
  {
    // Equality is structural and order sensitive for both attributes and children.
    if ( !isTagEqual(other) )
      return false;

    // See if the number of child tags/nodes are equal.
    if ( m_children.size() != other.m_children.size() )
      return false;

    // See if any of the child tags/nodes are different.
    for(int index = 0;index < m_children.size();index++)
    {
      if ( !((XMLEntity)(m_children.get(index))).isEqual( other.getChild(index) ) )
        return false;
    }
    return true;
  }


  /**
   * Retrieves the attribute class for the given attribute index.
   * @param index Index of the attribute to retrieve.
   * @return XMLAttribute for the given index.
   */
  private XMLAttribute getAttribute(int index)
  {
    return ((XMLAttribute)(m_attributes.get(index)));
  }


  /**
   * Used to just see if the tags are the same and not the 
   * child tags/nodes.
   * @param other XMLEntity to check against.
   * @return true if all the attributes for the entity where the same.
   */
  private boolean isTagEqual(XMLEntity other)
  {
    // See if the names for the tags are equal.
    if ( !m_name.equals(other.getName()) )
      return false;

    // See if the values for the tags are equal.
    if ( !m_value.equals(other.getValue()) )
      return false;

    // See if the number of attributes are equal.
    if ( m_attributes.size() != other.m_attributes.size() )
      return false;

    // See if the attributes have the same name/value pairs
    // in the same order.
    for (int indexer = 0;indexer < m_attributes.size();indexer++)
    {
      // Attributes are compared position by position, so the same pairs in a different order make
      // the entities unequal.
      if ( !((XMLAttribute)(m_attributes.get(indexer))).isEqual(
        other.getAttribute(indexer)) )
        return false;
    }

    return true;
  }
 
} // XMLEntity
