package edu.aldavex.XMLEntity;

import java.io.Serializable;

/**
 * This class manages the
 *  name/value pairs for XML tags.<br>
 *  Note: XML is case sensitive.
 *
 */
public class XMLAttribute implements Serializable
{

  /**
   * The name of the attribute.  May not be null.  
   */
  private String       m_name;
  /** 
 * Value for the attribute.  May not be null.  
 */
private String       m_value;
  
  /**
   * Creates a new attribute.  Only used by XMLEntity.
   * @param name Name for the attriute.
   * @param value Value for the attribute.
   */
  public XMLAttribute(String name,String value)
  {
    m_name = name;
    m_value = value;
  }


  /**
   * Get the name for this attribute.
   * @return Name for the attribute.
   */
  public String getName()
  {
    return m_name;
  }


  /**
   * Set the value for the attribute.
   * All values are stored as strings.
   * @param value Value for the attribute.
   */
  public void setValue(String value)
  {
    m_value = value;
  }


  /**
   * Returns the value for the attribute.
   * @return The value for the attribute.
   */
  public String getValue()
  {
    return m_value;
  }

  /**
   * Returns the integer value for the attribute.
   * Returns 0 if the value cannot be parsed properly.
   * @return The value for the attribute.
   */
  public int getIntValue()
  {
      return getIntValue(0);
  }
  
  /**
   * Returns the integer value for this attribute.
   * @param defaultValue Value to use if the attribute cannot 
   * be parsed correctly.
   * @return The value for the attribute.
   */
  public int getIntValue(int defaultValue)
  {
      try
      {
          // Integer.parseInt rejects null, surrounding whitespace, decimals and values outside the
          // int range. Each of these returns defaultValue instead of throwing.
          return Integer.parseInt( m_value );
      }
      catch (Exception e)
      {
          return defaultValue;
      }
  }
  
  /**
   * Used to determine if this attribute is the same as the one given. 
   * Checks to see if both name and value are the same.
   * @param other Other XMLAttribute to check against.
   * @return True if the arttribute has the same name and the value.
   */
  public boolean isEqual(XMLAttribute other)
  {
    // Both name and value are compared case sensitively. other must not be null.
    if ( !m_name.equals(other.getName()) )  return false;
    if ( !m_value.equals(other.getValue()) ) return false;

    return true;
  }
 
  
} // XMLAttribute
