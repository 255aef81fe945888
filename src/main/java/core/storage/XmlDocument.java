package core.storage;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import core.TaskFailure;

/**
 * An XML text read by paths below its root element, such as "year" or "item[2]/date".
 */
public class XmlDocument
{
    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlDocument(String xml)
    {
        try
        {
            // Any parse failure, including malformed XML, becomes a TaskFailure carrying the
            // parser's message and stack, so callers handle one failure type.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            throw new TaskFailure(e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * The trimmed text at the path; "" when nothing is there.
     */
    public String get(String path) { return ((String)evaluate("string(/*/" + path + ")", XPathConstants.STRING)).trim(); }

    /**
     * The number of elements with that name right below the root.
     */
    public int getInt(String name) { return ((Double)evaluate("count(/*/" + name + ")", XPathConstants.NUMBER)).intValue(); }

    private Object evaluate(String expression, QName type)
    {
        try
        {
            return xpath.evaluate(expression, document, type);
        }
        catch (Exception e)
        {
            throw new TaskFailure(e.getMessage(), e.getStackTrace());
        }
    }
}
