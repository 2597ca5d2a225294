package com.galtelio.jonasapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an XML document holding a single string element.
 */
public class StringXMLParser {

    /**
     * A null namespace in require() matches any namespace. Namespace processing is off anyway.
     */
    private static final String ns = null;

    /**
     * Kick off parsing.
     *
     * @param in InputStream object containing the XML document
     * @return Text of the string element
     * @throws XmlPullParserException
     * @throws IOException
     */
    public String parse(InputStream in) throws XmlPullParserException, IOException {

        String item = "";

        try {

            //Create parser
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // Skips the prolog and whitespace, so the root element must be <string>. Otherwise the
            // require() that follows throws.
            parser.nextTag();

            //Read Item
            item = readString(parser);

        } finally {
            // The stream is always closed, even when parsing fails, so callers must not reuse it.
            in.close();
        }

        //Return item
        return item;
    }

    // Reads the text of a "string" element, requiring its start and end tags.
    private String readString(XmlPullParser parser) throws XmlPullParserException, IOException {

        //Need a new string
        String item = "";

        //Require start tag
        parser.require(XmlPullParser.START_TAG, ns, "string");

        //Item = next
        item = readText(parser);

        //Require end tag
        parser.require(XmlPullParser.END_TAG, ns, "string");

        //Return the item
        return item;
    }

    // Extracts the text value of the current element, or "" if it has none.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

        //Need a new string
        String result = "";

        //Check for text
        if (parser.next() == XmlPullParser.TEXT) {

            //Result = text
            result = parser.getText();

            //Check tag end
            parser.nextTag();
        }

        //Return the item
        return result;
    }
}
