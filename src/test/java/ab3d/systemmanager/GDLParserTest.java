/*
 * Feeds small GDL snippets to one GDLParser whose variable map persists across walks, so a
 * variable set by VAR_ADD in one walk is read in the next. walk parses a string with SAXBuilder
 * and returns what walkElement makes of its root.
 */
package ab3d.systemmanager;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** GDL templates walked as the game generators walk them: arithmetic, local variables and loops. */
public class GDLParserTest
{
    private static Element walk(GDLParser parser, String gdl) throws Exception
    {
        return parser.walkElement(new SAXBuilder().build(new StringReader(gdl)).getRootElement(), null);
    }

    @Test
    public void varsTakeArithmeticVariablesAndLoops() throws Exception
    {
        GDLParser parser = new GDLParser(null, new HashMap(), null);
        // Subtraction and division group from the left: 10-2-3 is 5, not 11, and 100/10/2 is 5,
        // not 20.
        assertEquals("5", walk(parser, "<v template='var' var='10-2-3'/>").getText());
        assertEquals("5", walk(parser, "<v template='var' var='100/10/2'/>").getText());

        walk(parser, "<CMD template='VAR_ADD'><NAME>N</NAME><VALUE>4</VALUE></CMD>");
        assertEquals("4", walk(parser, "<v template='var' var='N'/>").getText());

        // The loop from 1 to 2 yields two a children, the second holding 2, so both bounds are
        // inclusive.
        Element v = walk(parser, "<v template='var' var='1'><CMD template='for' from='1' to='2' var='i'>"
                         + "<a template='var' var='i'/></CMD></v>");
        assertEquals(2, v.getChildren("a").size());
        assertEquals("2", ((Element)v.getChildren("a").get(1)).getText());
    }
}
