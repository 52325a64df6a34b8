package ab3d.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Static helpers that read typed values from named children of a JDOM element, returning sentinels
 * rather than throwing, and serialize an element to compact text.
 */
public class XMLUtils {

   // Missing or unparsable values yield a sentinel instead of throwing
   public static int getIntValue(Element rootElement, String key) {
      int value = 0;

      String s = rootElement.getChildTextTrim(key);
      
      // An empty child gives "", which the parser rejects, so it also returns the same value; a
      // stored ERROR_BAD_XML_INT_PARAMETER looks the same as a missing child.
      if (s == null) return AB3DConsts.ERROR_BAD_XML_INT_PARAMETER;

      try {
         value = Integer.parseInt(s.trim());

      } catch (NumberFormatException ex) {
         return AB3DConsts.ERROR_BAD_XML_INT_PARAMETER;
      }

      return value;
   }

   /**
    * Uses the int sentinel ERROR_BAD_XML_INT_PARAMETER, widened to long, for missing or unparsable
    * text, so callers must check against that constant.
    */
   public static long getLongValue(Element rootElement, String key) {
      long value = 0;

      String s = rootElement.getChildTextTrim(key);

      if (s == null) return AB3DConsts.ERROR_BAD_XML_INT_PARAMETER;

      try {
         value = Long.parseLong(s.trim());
      } catch (NumberFormatException ex) {
         return AB3DConsts.ERROR_BAD_XML_INT_PARAMETER;
      }

      return value;
   }

   public static String getStringValue(Element rootElement, String key) {

      String s = rootElement.getChildTextTrim(key);

      // A missing child gives "", the same as an empty or whitespace-only child, so callers can't
      // tell absence apart.
      if (s == null) return "";

      return s;
   }

   public static double getDoubleValue(Element rootElement, String key) {
      double value = 0;

      String s = rootElement.getChildTextTrim(key);

      // Doubles use ERROR_BAD_XML_FLOAT_PARAMETER, so callers must check against that value.
      if (s == null) return AB3DConsts.ERROR_BAD_XML_FLOAT_PARAMETER;

      try {
         value = Double.parseDouble(s.trim());
      } catch (NumberFormatException ex) {
         return AB3DConsts.ERROR_BAD_XML_FLOAT_PARAMETER;
      }

      return value;
   }

   /**
    * Writes only the element and its content on one line, with no XML declaration or encoding and
    * with whitespace trimmed; returns null after printing the stack trace if output fails.
    */
   public static String elementToString(Element nd) {

      StringWriter buffer = new StringWriter();
      PrintWriter out = new PrintWriter(buffer);

      try {
         XMLOutputter serializer = new XMLOutputter();

         serializer.setNewlines(false);
         serializer.setOmitDeclaration(true);
         serializer.setOmitEncoding(true);
         serializer.setTrimAllWhite(true);
         // Output goes through the PrintWriter into the StringWriter buffer that is read below.
         serializer.output(nd, out);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }

      return buffer.toString();
   }

}
