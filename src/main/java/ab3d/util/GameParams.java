/*
 * Defines the common shape of game parameter objects that render themselves as XML through JDOM.
 * Subclasses build their own element tree in toXMLTree, fill their fields from a parsed element in
 * readXMLFields, and clear them in setMembersNull. toXMLString wraps whatever tree the subclass
 * returns in a new Document and serializes it. The class also carries a public Document field and
 * a fixed sample message laid out the way TACGameParams reads it.
 */
package ab3d.util;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Base class for game parameter objects that can be written as XML.
 */

public abstract class GameParams {
  // ------------------------------------------------------------------------
  // members and constructors
  // ------------------------------------------------------------------------
  
  public Document doc = null;

  /**
   * Sample parameter message held as one string. It has eight clientPrefTuple entries, each with a
   * client number, arrival and departure days, a hotel value and three typePriceTuple prices.
   * These are followed by twelve ticketEndowmentTuple entries covering types 1 to 3 and days 1 to
   * 4, and then a commandStatus. Read by TACGameParams.readXMLFields, the type 2, day 2 entry with
   * quantity 2 lands in ticketEndowment[1][1], since both numbers are reduced by one;
   * commandStatus is not read there. The root here is getGameParams while TACGameParams.toXMLTree
   * writes GameParams, and readXMLFields accepts either because it never checks the root name.
   */
  public static final String testxml = "<getGameParams>"+
    "<clientPreferences>"+
    "<list>"+
    "<clientPrefTuple>"+
    "<client>1</client>"+
    "<arrival>3</arrival>"+
    "<departure>5</departure>"+
    "<hotel>116.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>194.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>148.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>94.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>2</client>"+
    "<arrival>2</arrival>"+
    "<departure>5</departure>"+
    "<hotel>113.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>14.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>24.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>25.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>3</client>"+
    "<arrival>4</arrival>"+
    "<departure>5</departure>"+
    "<hotel>69.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>64.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>5.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>93.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>4</client>"+
    "<arrival>3</arrival>"+
    "<departure>5</departure>"+
    "<hotel>77.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>131.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>89.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>162.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>5</client>"+
    "<arrival>3</arrival>"+
    "<departure>4</departure>"+
    "<hotel>63.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>179.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>105.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>65.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>6</client>"+
    "<arrival>2</arrival>"+
    "<departure>3</departure>"+
    "<hotel>55.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>186.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>72.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>62.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>7</client>"+
    "<arrival>4</arrival>"+
    "<departure>5</departure>"+
    "<hotel>109.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>48.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>0.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>61.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "<clientPrefTuple>"+
    "<client>8</client>"+
    "<arrival>2</arrival>"+
    "<departure>4</departure>"+
    "<hotel>138.0000</hotel>"+
    "<ticketPreferences>"+
    "<list>"+
    "<typePriceTuple>"+
    "<type>1</type>"+
    "<price>164.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>2</type>"+
    "<price>44.0000</price>"+
    "</typePriceTuple>"+
    "<typePriceTuple>"+
    "<type>3</type>"+
    "<price>176.0000</price>"+
    "</typePriceTuple>"+
    "</list>"+
    "</ticketPreferences>"+
    "</clientPrefTuple>"+
    "</list>"+
    "</clientPreferences>"+
    "<ticketEndowments>"+
    "<list>"+
    "<ticketEndowmentTuple>"+
    "<type>1</type>"+
    "<day>1</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>1</type>"+
    "<day>2</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>1</type>"+
    "<day>3</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>1</type>"+
    "<day>4</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>2</type>"+
    "<day>1</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>2</type>"+
    "<day>2</day>"+
    "<quantity>2</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>2</type>"+
    "<day>3</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>2</type>"+
    "<day>4</day>"+
    "<quantity>2</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>3</type>"+
    "<day>1</day>"+
    "<quantity>4</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>3</type>"+
    "<day>2</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>3</type>"+
    "<day>3</day>"+
    "<quantity>4</quantity>"+
    "</ticketEndowmentTuple>"+
    "<ticketEndowmentTuple>"+
    "<type>3</type>"+
    "<day>4</day>"+
    "<quantity>0</quantity>"+
    "</ticketEndowmentTuple>"+
    "</list>"+
    "</ticketEndowments>"+
    "<commandStatus>0</commandStatus>"+
    "</getGameParams>";
  
  // ------------------------------------------------------------------------
  // toString and toXMLTree methods
  // ------------------------------------------------------------------------

  public String toXMLString() {
    XMLOutputter outp = new XMLOutputter();
    // toXMLTree is called anew each time, and the element it returns must have no parent, because
    // a JDOM Document refuses a root that is already attached elsewhere. TACGameParams meets this
    // by building a new root on every call.
    return outp.outputString(new Document(toXMLTree()));
  }
  
  /**
   * Must return the root of a tree describing the current fields. toXMLString puts it straight
   * into a new Document, so it has to be newly built rather than a cached element that already
   * belongs to a document.
   */
  public abstract Element toXMLTree();

  /**
   * Fills the subclass fields from a parsed element. TACGameParams calls it from its Element
   * constructor after setMembersNull and reports bad numbers as InvalidXMLException.
   */
  protected abstract void readXMLFields(Element root)
    throws InvalidXMLException;

  /**
   * Resets every subclass field to null. TACGameParams calls it at the start of both constructors,
   * before allocating or reading anything.
   */
  protected abstract void setMembersNull();
  
}
