// Stands in for the XML node of the UPnP library that the sender SDK (com.hpplay) bundles: a small
// replacement with the members the SDK calls, read with the platform's XmlPullParser.
package com.hpplay.cybergarage.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An element: its name, its text and its child elements.
 */
public class Node {

    private final String mName;
    private final StringBuilder mValue = new StringBuilder();
    private final List<Node> mNodes = new ArrayList<>();

    private Node(String name) {
        mName = name;
    }

    /**
     * The root element of a document.
     */
    public static Node parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<Node> open = new ArrayList<>();
            Node root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getName());
                    if (open.isEmpty()) {
                        root = node;
                    } else {
                        open.get(open.size() - 1).mNodes.add(node);
                    }
                    open.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    open.get(open.size() - 1).mValue.append(parser.getText());
                }
            }
            return root;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue.toString().trim();
    }

    /**
     * The first child element of that name, or null.
     */
    public Node getNode(String name) {
        for (Node node : mNodes) {
            if (node.mName.equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The text of the first child element of that name; empty without one.
     */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        return node == null ? "" : node.getValue();
    }

    public List<Node> getNodes() {
        return mNodes;
    }
}
