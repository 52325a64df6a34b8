package ab3d.systemmanager;

import ab3d.util.Log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Walks a GDL script and builds an output element tree. Elements carrying a "template" attribute
 * are commands: for, var, seeds, distribution, endowment, VAR_ADD and VAR_DEL. All other elements
 * are copied with their attributes and text.
 */
public class GDLParser {

    /**
     * Holds loop counters and VAR_ADD results as Strings. PAIRED_UNIFORM results are stored as
     * Long under the pair's name and are read back only by the order-2 draw.
     */
    private HashMap m_local_var;
    /**
     * The caller's map is kept, not copied. Shuffle sequences written here are visible to the
     * caller.
     */
    private HashMap m_param;
    private Random m_random;
    private Log m_log;

    /**
     * A null Random gets a fresh unseeded one, and a null map gets an empty one. A null Log simply
     * disables logging.
     */
    public GDLParser(Random r, HashMap p, Log l) {
        if (r == null) {
            m_random = new Random();
        } else {
            m_random = r;
        }
        if (p == null) {
            m_param = new HashMap();
        } else {
            m_param = p;
        }
        m_log = l;
        m_local_var = new HashMap();
    }

    private void log(int level, String src, String msg) {
        if (m_log != null) {
            m_log.log(level, src, msg);
        }
    }

    /**
     * Returns the new element to attach, or null when nothing should be attached (failure,
     * VAR_ADD, VAR_DEL, seeds). A CMD for loop returns parent_node itself, so callers compare the
     * result with the parent before adding it.
     */
    public Element walkElement(Element element, Element parent_node) throws IOException {

        String temp = element.getAttributeValue("template");

        /* Handle all other tags */

        if (temp == null) {

            Element node = new Element(element.getName());
            // handle all additional attributes
            List listAttr = element.getAttributes();
            Iterator it = listAttr.iterator();
            while (it.hasNext()) {
                Attribute attr = (Attribute) it.next();
                node.setAttribute(attr.getName(), attr.getValue());
            }

            // handle text in for this element
            String str = element.getText();
            if (str != null) {
                // Text is replaced only when the whole text equals a parameter key exactly.
                if (m_param.containsKey(str)) {
                    node.setText((String) m_param.get(str));
                } else {
                    node.setText(str);
                }
            }

            // recursively call itself for each subelement
            List list = element.getChildren();
            it = list.iterator();
            while (it.hasNext()) {
                Element sub_element = (Element) it.next();
                // check to see if this node is parsable
                if (sub_element.getName().equals("pattern")) {
                    // parseElement finds the first pattern child of element itself. Its result
                    // replaces any text set above.
                    node.setText(parseElement(element));
                } else {
                    Element sub_node = walkElement(sub_element, node);
                    if (sub_node != null) {
                        // Equal only when a CMD for loop already wrote its output straight into
                        // node.
                        if (sub_node != node) {
                            node.addContent(sub_node);
                        }
                    }
                }
            }

            // return xml node
            return node;
        }

        /*Keywords*/

        /** VAR TAG ADD - use this tag to add local variables to GDLParser
         * Tags:
         * <CMD template='VAR_ADD'>
         *   <NAME>Variable name</NAME>
         *   <VALUE>Value as TEXT or DISTRIBUTION</VALUE>
         * </CMD>
         *
         * Explanation:
         *  - Text must be a stringified integer -> converted to integer value
         *  - Distribution must have the form of <DISTRIBUTION /> tag
         *    - for more information look up in dtd.
         */
        if (temp.equals("VAR_ADD")) {
            // get variable name
            String var_name = element.getChildTextTrim("NAME");
            if (var_name == null) {
                log(1, "gc", "GDLParser::walkElement: variable name missing in <VAR_ADD>");
                return null;
            }
            // calculate value
            Element ndValue = element.getChild("VALUE");
            // A distribution, a pattern or the text of VALUE.
            String var_value = "";
            // check to see if distribution was specified
            if ("distribution".equals(ndValue.getAttributeValue("template"))) {
                var_value = handleDistribution(ndValue);
                if (var_value == null) {
                    log(1, "gc", "GDLParser::walkElement: incorrect distribution tag in <VAR_ADD>");
                    return null;
                }
            } else {
                if (ndValue.getChild("pattern") != null) {
                    var_value = parseElement(ndValue);
                } else {
                    var_value = ndValue.getTextTrim();
                }
            }
            // add to internal list
            m_local_var.put(var_name, var_value);
        }


        /* VAR TAG DEL - use this tag to delete local variables from  GDLParser
         * Tags:
         * <CMD template='VAR_DEL'>
         *   <NAME>Variable name</NAME>
         * </CMD>
         *<CMD template='VAR_DEL'><NAME>P</NAME></CMD>
             */
        if (temp.equals("VAR_DEL")) {
            // get variable name
            String var_name = element.getChildTextTrim("NAME");
            if (var_name == null) {
                log(1, "gc", "GDLParser::walkElement: variable name missing in <VAR_DEL>");
                return null;
            }
            // Removing a name that is not present changes nothing.
            m_local_var.remove(var_name);
        }


        /* template == for */

        if (temp.equals("for")) {
            Element node;

            // A CMD for loop emits its children directly into the caller's node. Any other element
            // name gets its own wrapper element.
            if (element.getName().equals("CMD")) {
                node = parent_node;
            } else {
                node = new Element(element.getName());
            }

            if (!handleFor(element, node)) {
                log(1, "gc", "GDLParser::walkElement: Bad for tag");
                return null;
            }

            return (node);
        }


        /* Template == var */

        if (temp.equals("var")) {
            Element node = new Element(element.getName());
            if (!handleVar(element, node)) {
                log(1, "gc", "GDLParser::walkElement: Bad var tag");
                return null;
            }
            return node;
        }


        /* Template == seeds */

        if (temp.equals("seeds")) {
            if (!handleSeed(element)) {
                log(1, "gc", "GDLParser::walkElement: Bad seed tag");
                return null;
            }
        } else {

            /* Template == distribution */

            if (temp.equals("distribution")) {
                Element node = new Element(element.getName());
                String strVal = handleDistribution(element);
                if (strVal == null) {
                    log(1, "gc", "GDLParser::walkElement: incorrect distribution tag");
                    return null;
                }
                node.setText(strVal);
                return node;
            } else {

                /* Template == endowment */
                if (temp.equals("endowment")) {
                    Element node = new Element(element.getName());
                    if (!handleEndowment(element, node)) {
                        log(1, "gc", "GDLParser::walkElement: Bad endowment tag");
                        return null;
                    }
                    return node;
                }
            }
        }
        return null;
    }

    /** Creates for loop for a gdl script file
     * @param Element e - descript of for loop (from document)
     * @param Element nd - parent element into which add new elements
     */
    private boolean handleFor(Element e, Element nd) throws IOException {

        /** parameters to define for loop **/
        String strFrom, strTo, strVar;

        // get arguments for for loop
        strFrom = e.getAttributeValue("from");
        if (strFrom == null) {
            log(1, "gc", "GDLParser::handleFor: missing 'from'");
            return false;
        }
        strTo = e.getAttributeValue("to");
        if (strTo == null) {
            log(1, "gc", "GDLParser::handleFor: missing 'to'");
            return false;
        }
        strVar = e.getAttributeValue("var");
        if (strVar == null) {
            log(1, "gc", "GDLParser::handleFor: missing 'var'");
            return false;
        }

        // calc from and to values
        long from = Long.parseLong(this.getValue(strFrom));
        // Bounds may be literals, parameter names, local variables or arithmetic expressions. The
        // loop is inclusive: from 1 to 3 gives three passes, and from greater than to gives none.
        long to = Long.parseLong(this.getValue(strTo));

        // construct nested tags now
        for (long i = from; i <= to; i++) {
            // Stored as a String so getValue's cast works for nested loops and patterns that read
            // the counter.
            m_local_var.put(strVar, String.valueOf(i));
            // define internal values for GDLParser
            List list = e.getChildren();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Element sub_element = (Element) it.next();
                Element sub_node;

                // Nested CMD children receive nd, so their output lands in the same parent as this
                // loop's.
                if (sub_element.getName().equals("CMD")) {
                    sub_node = walkElement(sub_element, nd);
                } else {
                    sub_node = walkElement(sub_element, null);
                }
                // skip failed sub-nodes and the parent node itself
                if (sub_node != null) {
                    if (nd != sub_node) {
                        nd.addContent(sub_node);
                    }
                }
            }
        }
        // free up variable
        m_local_var.remove(strVar);
        return true;
    }

    /** Sets text of current node to be the value of the parameter
     *  @param Element e - defines the value for the node
     *  @param Element nd - current node to which value is added
     */
    private boolean handleVar(Element e, Element nd) throws IOException {
        /** parameter to define var action **/
        String strVar;

        // find specified variable
        strVar = e.getAttributeValue("var");
        if (strVar == null) {
            log(1, "gc", "GDLParser::handleVar: missing 'var'");
            return false;
        }

        // calculated value
        long val = Long.parseLong(this.getValue(strVar));
        // -9999 is the marker eval returns for text it cannot parse.
        if (val == -9999) {
            log(1, "gc", "GDLParser::handleVar: variable (" + strVar + ") not found.");
            return false;
        }

        // set text for current node
        nd.setText(String.valueOf(val));

        // process further commands
        List list = e.getChildren();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Element sub_element = (Element) it.next();
            Element sub_node;
            // a CMD for loop writes into nd itself
            sub_node = walkElement(sub_element, nd);
            if (sub_node != null && sub_node != nd) {
                nd.addContent(sub_node);
            }
        }

        return true;
    }

    /** A seed tag is interpreted, and appropriate seed is set
     *  @param Element e - value of this node defines the action to be perform
     */
    private boolean handleSeed(Element e) {
        /* Constants */
        final int INDIVIDUAL_SAME = 1;  // all the same seed
        // The type goes through getValue, so it may be a literal or a parameter name.
        final int INDIVIDUAL_DIFFERENT = 2;  // all different seeds

        /** parameter to define seed action **/
        String strType;

        // define type of seed action
        strType = e.getAttributeValue("type");
        if (strType == null) {
            log(1, "gc", "GDLParser::handleSeed: missing 'type'");
            return false;
        }

        // evaluate strType
        int type = Integer.parseInt(this.getValue(strType));

        // get SEED values
        String strSeed;
        // A SEED that is neither a parameter nor a local variable goes on to eval and comes back
        // as "-9999".
        strSeed = this.getValue("SEED");
        if (strSeed == null) {
            log(1, "gc", "GDLParser::handleSeed: missing 'SEED' in hash");
            return false;
        }
        long seed = Long.parseLong(strSeed);

        // get INDEX value
        String strIdx;
        strIdx = this.getValue("INDEX");
        if (strIdx == null) {
            log(1, "gc", "GDLParser::handleSeed: missing 'INDEX' in hash");
            return false;
        }
        int idx = Integer.parseInt(strIdx);

        switch (type) {

            /* All advisors have same seed */
            case INDIVIDUAL_SAME:
                m_random.setSeed(seed);
                break;

            /* Each advisor gets different seed */
            case INDIVIDUAL_DIFFERENT:
                // Example: seed 42 and INDEX 3 give 3042, so each index gets its own stream from
                // one base seed.
                m_random.setSeed(idx * 1000 + seed);
                break;
            default:
                log(1, "gc", "GDLParser::handleSeed: unsupported SEED type");
                return false;
        }

        return true;
    }

    /** Calculates random number corresponding to the specified distribution
     *  @param Element e - Element specifying the distribution
     */
    private String handleDistribution(Element e) {

        if (e == null) {
            return null;
        }

        // -9999 means no value was produced. An unrecognised distribution name leaves it
        // unchanged, so null is returned below.
        long ret = -9999;
        // get distribution name
        String strDist = e.getAttributeValue("distribution");

        // Process Distribution Parameters: Retrieve values from params specified in
        // gdl script and order them according to index, then pass the ordered list
        // to the specific distribution function.
        ArrayList params = new ArrayList();
        List list = e.getChild("params").getChildren();
        for (int i = 0; i < list.size(); i++) {
            Element nd = (Element) list.get(i);
            String strIdx = nd.getAttributeValue("index");
            if (strIdx == null) {
                log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
                return null;
            }
            // The "index" attribute is 1-based. add(idx, ...) inserts, so idx may not exceed the
            // current list size: listing 1, 2, 3 works, but starting with 2 throws
            // IndexOutOfBoundsException.
            int idx = Integer.parseInt(strIdx) - 1;
            String strVal;

            // check to see if node has <pattern>
            if (nd.getChild("pattern") != null) {
                try {
                    strVal = parseElement(nd);
                } catch (IOException ex) {
                    log(1, "gc", "GDLParser::handleDistribution: cannot parse pattern");
                    ex.printStackTrace();
                    return null;
                }
            } else {
                strVal = nd.getText();
            }

            long val = Long.parseLong(this.getValue(strVal));
            if (val == -9999) {
                log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
                return null;
            }
            params.add(idx, new Long(val));
        }


        /* Process Distribution: UNIFORM - [low..high] */
        if (strDist.equalsIgnoreCase("UNIFORM")) {
            long min, max;
            // One parameter gives the range [0, p1], two give [p1, p2], both inclusive.
            if (params.size() == 1) {
                min = 0;
                max = ((Long) params.get(0)).longValue();
            } else {
                if (params.size() == 2) {
                    min = ((Long) params.get(0)).longValue();
                    max = ((Long) params.get(1)).longValue();
                } else {
                    log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
                    return null;
                }
            }
            ret = discreteUniform(min, max);
        } else {

            /* Process Distribution: PAIRED_UNIFORM - p = [<min,max>,order]  */
            if (strDist.equalsIgnoreCase("PAIRED_UNIFORM")) {
                long min, max, order;
                String strName = e.getAttributeValue("name");
                if (params.size() != 3) {
                    log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
                    return null;
                }
                min = ((Long) params.get(0)).longValue();
                max = ((Long) params.get(1)).longValue();
                order = ((Long) params.get(2)).longValue();


                if (order == 1) {
                    // Order 1 draws an ordered pair (a, b) with min <= a < b <= max, all n(n+1)/2
                    // pairs equally likely, where n = max - min. x numbers the pairs row by row,
                    // and the loop subtracts row lengths n, n-1, ... to find row a. Example: min
                    // 0, max 3 gives x in 1..6, and x = 4 gives (1, 2).
                    long x = discreteUniform(1, sum(1, (max - min)));
                    long a = 0, b = 0, k = 0;
                    for (int i = 1; i <= (int) (max - min); i++) {
                        k += (max - min) + 1 - i;
                        if (k >= x) {
                            k -= (max - min) + 1 - i;
                            a = (min + (i - 1));
                            break;
                        }
                    }
                    b = (a + (x - k));
                    ret = a;
                    // b is kept under the "name" attribute, so an order-1 draw must precede any
                    // order-2 draw with the same name.
                    m_local_var.put(strName, new Long(b));
                } else {
                    if (order == 2) {

                        if (m_local_var.containsKey(strName)) {
                            // The entry is not removed, so repeated order-2 reads return the same
                            // b until the next order-1 draw.
                            ret = ((Long) m_local_var.get(strName)).intValue();
                        } else {
                            log(1, "gc", "GDLParser::handleDistribution: paired uniform RV is consumed before first begin generated");
                            return null;
                        }
                    } else {
                        log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
                        return null;
                    }
                }
            }
        }

        if (ret == -9999) {
            log(1, "gc", "GDLParser::handleDistribution: incorrect distribution definition");
            return null;
        }

        return String.valueOf(ret);
    }

    /** Generate Custom Endowment
     *  @param Element e - definition for endowment (from gdl script)
     *  @param Element nd - parent node where endowment tag will be attached
     */
    private boolean handleEndowment(Element e, Element nd) {

        // find what class to use for endowment computation
        // the class should have an empty constructor
        String strType;
        strType = e.getAttributeValue("type");
        if (strType == null) {
            log(1, "gc", "GDLParser::handleEndowment: missing 'type'");
            return false;
        }
        Class factory = null;
        Endowment endow;
        try {
            factory = Class.forName(strType);
            // The type must name an Endowment implementation with a public no-argument
            // constructor. Any failure while loading or running it is logged and gives false.
            endow = (Endowment) factory.newInstance();
            String strIdx = this.getValue("INDEX");
            if (strIdx == null) {
                log(1, "gc", "GDLParser::handleSeed: missing 'INDEX' in hash");
                return false;
            }
            int idx = Integer.parseInt(strIdx);
            // The endowment writes into nd. Its boolean result is not consulted: success here
            // means only that no exception was thrown.
            endow.generateEndowment(idx, nd, m_random, m_param);
        } catch (ClassNotFoundException err) {
            log(1, "gc", "GDLParser::handleEndowment: specified class not found");
            err.printStackTrace();
            return false;
        } catch (Exception err) {
            log(1, "gc", "GDLParser::handleEndowment: cannot generate specified class for type == " + strType);
            err.printStackTrace();
            return false;
        }
        return true;

    }

    /** Generate a discrete uniform rv
     * NOTE: uses java's random source of randomness which is a uniform distribution
     *       the resulting RV is converted to a rv with the range of min-max
     * @param int min - low value for the uniform distribution
     * @param int max - high value for the uniform distribution
     */
    private int discreteUniform(int min, int max) {
        if (max < min) {
            return -1;
        }
        // Inclusive range [min, max]. max < min gives -1.
        return (min + m_random.nextInt(max - min + 1));
    }

    /** Generate a discrete uniform rv (long)
     * NOTE: uses java's random source of randomness which is a uniform distribution
     *       the resulting RV is converted to a rv with the range of min-max
     * @param long min - low value for the uniform distribution
     * @param long max - high value for the uniform distribution
     */
    private long discreteUniform(long min, long max) {
        if (max < min) {
            return -1;
        }
        // Result in [min, max]. max < min gives -1.
        return (min + Math.abs(m_random.nextLong()) % (max - min + 1));
    }

    /** Find sum of all values in the specified range
     * @param int min - lower range value
     * @param int max  - upper range value
     */
    private int sum(int min, int max) {
        return (((max - min) + 1) * (max + min)) / 2;
    }

    /** Find sum of all values in the specified range (long)
     * @param long min - lower range value
     * @param long max  - upper range value
     */
    private long sum(long min, long max) {
        // Sum of the integers min..max. sum(1, n) = n(n+1)/2, e.g. sum(1, 3) = 6.
        return (((max - min) + 1) * (max + min)) / 2;
    }


    /** Evaluate the given string
     *  NOTE: Calculates arithmetic operation on the given values
     * @param in - string to process
     */
    private long eval(String in) {
        // Splits at the first '+' if present, otherwise the last '-', then '*', then the last '/',
        // so '+' and '-' bind loosest: "2*3+4" gives 6 + 4 = 10, and "10-2-3" gives 5. Operands must be plain long literals with no
        // spaces or parentheses. Anything else yields -9999.
        long ret = 0;
        // +
        int i;
        if ((i = in.indexOf("+")) > -1) {
            long a = eval(in.substring(0, i));
            long b = eval(in.substring(i + 1));
            ret = a + b;
        } // -
        else if ((i = in.lastIndexOf("-")) > -1) {
            long a = eval(in.substring(0, i));
            long b = eval(in.substring(i + 1));
            ret = a - b;
        } // *
        else if ((i = in.indexOf("*")) > -1) {
            long a = eval(in.substring(0, i));
            long b = eval(in.substring(i + 1));
            ret = a * b;
        } // /
        else if ((i = in.lastIndexOf("/")) > -1) {
            long a = eval(in.substring(0, i));
            long b = eval(in.substring(i + 1));
            // Integer division truncates: "7/2" gives 3. A zero divisor throws
            // ArithmeticException.
            ret = a / b;
        } // return last value (parsed)
        else {
            try {
                ret = Long.parseLong(in);
            } catch (NumberFormatException e) {
                log(1, "gc", "GDLParser::eval: invalid input string: " + in);
                e.printStackTrace();
                ret = -9999;
            }
        }
        return ret;
    }

    /** get value from hash if it is not recognized as an integer
     *  NOTE: Value returned is a String, since that is how it was defined in GDL scrip
     */
    private String getValue(String in) {
        // first try to see if value is an integer
        try {
            Long.parseLong(in);
            return in;
        } catch (NumberFormatException e) {
            // value is not an integer: look in local params
            if (m_param.containsKey(in)) {
                return (String) m_param.get(in);
            } else {
                // value should be in local variables
                if (m_local_var.containsKey(in)) {
                    return (String) m_local_var.get(in);
                } else {
                    // value is not in local variable: process string
                    return String.valueOf(eval(in));
                }
            }
        }
    }

    /** Parse a portion of xml script to format
     *  @param Element - specifies the pattern to parse
     */
    public String parseElement(Element element) throws IOException {

        // Pattern arguments are MessageFormat positions {0}..{31}.
        String args[] = new String[32];

        // check to see that node is for pattern
        Element node = element.getChild("pattern");
        if (node == null) {
            log(1, "gc", "GDLParser::parseElement: corrupted parameter script: no pattern node");
            return null;
        }

        // get node attributes
        Attribute attFormat = node.getAttribute("format");
        Attribute attType = node.getAttribute("type");

        // verify that data was retrieved properly
        if ((attFormat == null) || (attType == null)) {
            log(1, "gc", "GDLParser::parseElement: corrupted parameter script (format, type)- " + node.toString());
            return null;
        }

        // get string
        String format = attFormat.getValue();
        // get type
        String type = attType.getValue();

        // get all children for pattern node
        List node_list = node.getChildren();
        for (int i = 0; i < node_list.size(); i++) {
            Element arg_node = (Element) node_list.get(i);

            // retrieve this node's INDEX
            int idx = Integer.parseInt(arg_node.getAttribute("index").getValue());
            // retrieve this node's value
            String val = arg_node.getText();

            // check to see if node has <pattern>
            Element nested_node = arg_node.getChild("pattern");
            if (nested_node != null) {
                val = parseElement(arg_node);
            }
            val = getValue(val);

            // verify that all the data is valid
            if (val == null) {
                log(1, "gc", "GDLParser::parseElement: corrupted parameter script (" + idx + ") - " + arg_node.toString());
                return null;
            }
            // Negative indexes are rejected. Slots not filled stay null and format as "null".
            if ((idx < 0) || (val == null)) {
                log(1, "gc", "GDLParser::parseElement: corrupted parameter script - " + arg_node.toString());
                return null;
            }
            args[idx] = val;
        }

        // build format for message
        MessageFormat mf = new MessageFormat(format);
        // All arguments are Strings, so MessageFormat inserts them unchanged without number
        // grouping.
        String strTemp = mf.format(args);

        // interpret according to defined type
        // Type: value
        if (type.equals("value")) {
            // The formatted text is resolved again. Example: format "P{0}" with {0} = "3" looks up
            // P3, and "{0}+{1}" is evaluated.
            strTemp = getValue(strTemp);
        }

        // Type: shuffle
        if (type.equals("shuffle")) {
            // retrieve attributes
            String strKey = node.getAttributeValue("key");
            String strFrom = node.getAttributeValue("from");
            String strTo = node.getAttributeValue("to");

            // check to see if values were retrieved properly
            if ((strKey == null) || (strFrom == null) || (strTo == null)) {
                log(1, "gc", "GDLParser::parseElement: corrupted shuffle-pattern, missing 'key', 'from' or 'to'.");
                return null;
            }

            // generate sequence
            if (strFrom.equals(args[0])) {
                // Built only when the first argument equals "from", i.e. on the first pass of a
                // loop. Later passes reuse the keys stored in m_param. Example: key "S", from 1,
                // to 3 fills S1..S3 with a permutation of 1..3.
                generateShuffleSequence(strFrom, strTo, strKey);
            }
            strTemp = getValue(strTemp);
        }

        return strTemp;
    }

    /** Builds shuffle sequence so param can be retrieved by GDL
     * NOTE: Proliferates m_param hash. Hence this needs to be called only once
     * @param String strFrom - range from which to start the shuffle sequence
     * @param String strTo - range to end at for the sequence
     * @param String strKey - used for hash key: key+num = value, where num is
     *                        is a sequential number in range from..to
     */
    private void generateShuffleSequence(String strFrom, String strTo, String strKey) {
        int from = Integer.parseInt(strFrom);
        int to = Integer.parseInt(strTo);
        int len = to - from + 1;
        int seq[] = new int[len];
        int i;

        // initialize sequence array
        for (i = 0; i < len; i++) {
            seq[i] = i + from;
        }

        // swap sequence (this is our permutation sequence)
        for (i = 0; i < len; i++) {
            // Each position swaps with a random position at or after it, so every permutation is
            // equally likely.
            int swapIdx = discreteUniform(i, len - 1);
            int tmp = seq[i];
            seq[i] = seq[swapIdx];
            seq[swapIdx] = tmp;
        }

        // add this sequence to m_param
        for (i = 0; i < len; i++) {
            // Keys are strKey plus the number and overwrite any earlier entries of the same name.
            m_param.put(strKey + String.valueOf(i + from), String.valueOf(seq[i]));
        }
    }
}
