/*
 * Wraps one JDK default factory and forwards feature settings to it, while forcing namespace
 * awareness on every parser it creates.
 */
package com.britevo.stayinline;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JDK's default SAX parser made namespace-aware, as Android's is. Without it androidsvg parses
 * every segment as an empty document under Robolectric.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance returns the built-in JDK implementation whatever factory is configured,
     * so this wrapper never wraps itself.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Set again on each call; setNamespaceAware(false) on the wrapper only changes the
        // wrapper's own flag, not this factory's.
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
