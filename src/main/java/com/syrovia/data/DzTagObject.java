/*
 * Holds an XML element tree in memory, where each node has a name, an optional text value and a
 * child list in which XML attributes are stored as Attribute-typed children. The load overloads
 * read pull-parser events recursively into nodes, and the save overloads and toString write them
 * back through an XmlSerializer, either indented or compact. A node starts as Property and becomes
 * Container once load adds a child element. The lookup methods match names case-insensitively and
 * search only direct children.
 */
package com.syrovia.data;

import android.text.TextUtils;
import android.util.Xml;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 标签对象封装
 */
public class DzTagObject {
    public static final String XmlSerializerIndent = "    ";
    public static final String XmlSerializerNewLine = "\r\n";

    /**
     * Attribute marks a child built from an XML attribute, Property a node whose text is its
     * value, and Container a node whose element children are written instead of its text.
     */
    public static enum Type {
        Attribute,          /** 属性 */
        Property,           /** 标签 */
        Container,          /** 容器 */
    };

    public final String TagName;
    public Type TagType;
    public String TagValue = null;
    /**
     * Stays null until load finds an attribute or child element. Attributes must come before
     * element children, because the save loop that writes attributes stops at the first
     * non-attribute.
     */
    public DzArrayList<DzTagObject> Children = null;

    /**
     * Shared by every node through safeChildren, so callers should only read it.
     */
    protected static final DzArrayList<DzTagObject> sEmptyChildren = new DzArrayList<DzTagObject>();

    public DzTagObject(String tagName) {
        this.TagType = Type.Property;

        TagName = tagName;
    }

    public DzTagObject(String tagName, String tagValue, Type type) {
        this.TagType = Type.Property;

        TagName = tagName;
        TagValue = tagValue;
        TagType = type;
    }

    /**
     * The hash depends only on TagName, so nodes with the same name share a hash code whatever
     * their values or children.
     */
    @Override
    public int hashCode() {
        return TagName.hashCode();
    }

    /**
     * Moves to the next start tag, or returns null if the document ends first, and copies that
     * element's attributes in order as Attribute children.
     */
    public static DzTagObject load(XmlPullParser xml) throws XmlPullParserException, IOException {
        if (!nextUntil(xml, XmlPullParser.START_TAG))
            return null;

        DzTagObject tag = new DzTagObject(xml.getName());
        int count = xml.getAttributeCount();
        if (count > 0) {
            tag.Children = new DzArrayList<DzTagObject>();
            for (int i = 0; i < count; ++i) {
                tag.Children.add(new DzTagObject(xml.getAttributeName(i), xml.getAttributeValue(i), Type.Attribute));
            }
        }

        int eventType = xml.next();
        while (eventType == XmlPullParser.COMMENT)
            eventType = xml.next();
        // Both <a/> and <a></a> end here with TagValue "" and the parser left on this element's
        // end tag.
        if (eventType == XmlPullParser.END_TAG) {
            // 空标签
            tag.TagValue = "";
            return tag;
        }

        // 紧跟起始标签的文本，只有在其后直接是结束标签时才作为标签值
        if (eventType == XmlPullParser.TEXT) {
            tag.TagValue = xml.getText();
            eventType = xml.next();
            if (eventType == XmlPullParser.END_TAG)
                return tag;
            // Text followed by a child element is dropped, so in "<a>\n <b>1</b>\n</a>" the
            // whitespace is discarded, b becomes a child and a ends with a null TagValue.
            tag.TagValue = null;
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                // The recursive call consumes the child up to and including its own end tag, so
                // the next() at the bottom of the loop moves past it.
                DzTagObject child = load(xml);
                // A failed child fails the whole parse, not just that branch.
                if (child == null)
                    return null;

                if (tag.Children == null)
                    tag.Children = new DzArrayList<DzTagObject>();
                tag.Children.add(child);
                tag.TagType = Type.Container;
                break;

            case XmlPullParser.END_TAG:
                return tag;

            case XmlPullParser.TEXT:
            case XmlPullParser.COMMENT:
                break;

            // Any event type other than those above makes load return null.
            default:
                return null;
            }

            eventType = xml.next();
        }

        return tag;
    }

    /**
     * The stream is read as UTF-8 and is not closed here, so the caller still owns it.
     */
    public static DzTagObject load(InputStream input) throws XmlPullParserException, IOException {
        if (input == null)
            return null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            return load(parser);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static DzTagObject load(String path) throws XmlPullParserException, IOException {
        if (TextUtils.isEmpty(path))
            return null;

        FileInputStream input = null;
        try {
            input = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            return load(parser);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null)
                input.close();
        }

        return null;
    }

    public static DzTagObject valueOf(String xmlText) throws XmlPullParserException, IOException {
        if (TextUtils.isEmpty(xmlText))
            return null;

        // Encoding to UTF-8 bytes matches the encoding given to the parser, so non-ASCII text
        // survives.
        InputStream input = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");

        return load(parser);
    }

    /**
     * A null ident gives compact output. Otherwise ident is written before the start tag, element
     * children get ident plus four spaces, and CRLF follows container start tags and every end
     * tag. For example, a root saved with "" has its children at four spaces and its grandchildren
     * at eight.
     */
    public boolean save(XmlSerializer xmlSerializer, String ident) throws IOException {
        if (ident != null)
            xmlSerializer.text(ident);

        xmlSerializer.startTag(null, TagName);

        if (Children != null) {
            for (DzTagObject child : Children) {
                if (!child.isAttribute())
                    break;

                xmlSerializer.attribute(null, child.TagName, DzString.noNull(child.TagValue));
            }
        }

        // Container nodes write their non-attribute children and ignore TagValue, while other
        // nodes write only TagValue, so element children of a Property node are not written.
        if (TagType == Type.Container) {
            if (ident != null)
                xmlSerializer.text(XmlSerializerNewLine);

            String childIndent = (ident == null ? null : ident + XmlSerializerIndent);
            for (DzTagObject child : Children) {
                if (!child.isAttribute()) {
                    if (!child.save(xmlSerializer, childIndent))
                        return false;
                }
            }

            if (ident != null)
                xmlSerializer.text(ident);

        } else {
            xmlSerializer.text(DzString.noNull(TagValue));
        }

        xmlSerializer.endTag(null, TagName);

        if (ident != null)
            xmlSerializer.text(XmlSerializerNewLine);

        return true;
    }

    /**
     * The stream is not closed here. The caller owns it and must close it after this returns.
     */
    public boolean save(OutputStream output, String ident) throws IOException {
        if (output == null)
            return false;

        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(output, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            if (ident != null)
                xmlSerializer.text(XmlSerializerNewLine);

            if (!save(xmlSerializer, ident))
                return false;

            xmlSerializer.endDocument();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean save(String path) throws IOException {
        if (TextUtils.isEmpty(path))
            return false;

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(path);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(output, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            // Writing to a file always uses indented form, starting from an empty root indent.
            xmlSerializer.text(XmlSerializerNewLine);

            if (!save(xmlSerializer, ""))
                return false;

            xmlSerializer.endDocument();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null)
                output.close();
        }

        return true;
    }

    /**
     * Produces compact XML with no indentation or line breaks, or null if serializing throws an
     * IOException.
     */
    @Override
    public String toString() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(output, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);

            if (!save(xmlSerializer, null))
                return null;

            xmlSerializer.endDocument();
            return output.toString("UTF-8");

        } catch (IOException e) {
        }

        return null;
    }

    public boolean isAttribute() { return TagType == Type.Attribute; }

    public String getProperty(String type) {
        return getProperty(type, true);
    }

    /**
     * Returns the value of the first direct child whose name matches. Container children never
     * match, and when recursive is false, attributes are skipped too.
     */
    public String getProperty(String type, boolean recursive) {
        if (Children == null)
            return null;

        if (TextUtils.isEmpty(type))
            return null;
        for (DzTagObject child : Children) {
            switch (child.TagType) {
            case Attribute:
                if (recursive && type.equalsIgnoreCase(child.TagName))
                    return child.TagValue;
                break;

            case Property:
                if (type.equalsIgnoreCase(child.TagName))
                    return child.TagValue;
                break;

            default:
                break;
            }
        }

        return null;
    }

    /**
     * A non-empty "Content" attribute or property wins over the node's own text, so <a
     * Content="x">y</a> gives "x".
     */
    public String getContent() {
        return TextUtils.isEmpty(getProperty("Content")) ? TagValue : getProperty("Content");
    }

    public DzArrayList<DzTagObject> safeChildren() {
        return Children == null ? sEmptyChildren : Children;
    }

    /**
     * Unlike getProperty, this matches children of any type, attributes included.
     */
    public DzTagObject getChild(String type) {
        if (Children == null) return null;

        if (TextUtils.isEmpty(type)) return null;
        for (DzTagObject child : Children) {
            if (type.equalsIgnoreCase(child.TagName))
                return child;
        }

        return null;
    }

    public DzArrayList<DzTagObject> getChildren(String type) {
        DzArrayList<DzTagObject> ret = new DzArrayList<DzTagObject>();
        if (Children == null) return ret;

        if (TextUtils.isEmpty(type)) return ret;
        for (DzTagObject child : Children) {
            if (type.equalsIgnoreCase(child.TagName))
                ret.add(child);
        }

        return ret;
    }

    /**
     * Stays put if the parser is already on eventType. Otherwise it advances and returns false on
     * reaching END_DOCUMENT.
     */
    public static boolean nextUntil(XmlPullParser parser, int eventType) throws XmlPullParserException, IOException {
        int et = parser.getEventType();
        while (et != eventType) {
            if (et == XmlPullParser.END_DOCUMENT)
                return false;

            et = parser.next();
        }

        return true;
    }
}
