/*
 * Builds, serializes, parses and reads flat XML messages, and computes HMACs. A message is a DOM
 * document whose root is named after the message type, with one child element per value, appended
 * in order. The same name may appear more than once. Binary values go in as Base64 text and come
 * back through getBytes. Writing uses an identity Transformer, and the stream constructor parses
 * whatever XML arrives, turning parser failures into IOException.
 */
package util.dskpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A DSKPP message as XML: a root element named after the message and an element for each value,
 * binary ones in Base64. The client and the stand-in server share it, and the MAC.
 */
public class DskppMessage
{
    private final Document document;

    public DskppMessage(final String type)
    {
        try
        {
            // A parser that cannot be configured cannot be recovered from here, so the failure
            // becomes unchecked.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        document.appendChild(document.createElement(type));
    }

    public DskppMessage(final InputStream in) throws IOException
    {
        try
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public String getType()
    {
        return document.getDocumentElement().getTagName();
    }

    /** Adds an element with the value; a null value adds nothing. */
    public DskppMessage add(final String name, final String value)
    {
        if (value != null)
        {
            final Element element = document.createElement(name);
            element.setTextContent(value);
            document.getDocumentElement().appendChild(element);
        }
        return this;
    }

    public DskppMessage add(final String name, final byte[] value)
    {
        return add(name, Base64.getEncoder().encodeToString(value));
    }

    public List<String> getAll(final String name)
    {
        // getElementsByTagName searches the whole tree in document order, the root included, so
        // repeated values come back in the order they were added.
        final NodeList nodes = document.getElementsByTagName(name);
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            values.add(nodes.item(i).getTextContent());
        return values;
    }

    /** The first value of that name, or null. */
    public String get(final String name)
    {
        final List<String> values = getAll(name);
        return values.isEmpty() ? null : values.get(0);
    }

    public byte[] getBytes(final String name)
    {
        // A missing element gives null, which the decoder rejects with NullPointerException;
        // malformed Base64 throws IllegalArgumentException.
        return Base64.getDecoder().decode(get(name));
    }

    public void write(final OutputStream out) throws IOException
    {
        try
        {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public static byte[] mac(final String algorithm, final byte[] key, final byte[]... parts)
        throws GeneralSecurityException
    {
        final Mac mac = Mac.getInstance(algorithm);
        // The key spec carries the MAC algorithm's name, such as HmacSHA256.
        mac.init(new SecretKeySpec(key, algorithm));
        // Parts are fed back to back with no separator or length, so the MAC over parts "ab" and
        // "c" equals the MAC over "a" and "bc".
        for (final byte[] part : parts)
            mac.update(part);
        return mac.doFinal();
    }
}
