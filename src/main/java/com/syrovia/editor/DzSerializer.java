/*
 * Converts object trees to XML and back. Reading parses a file or string into a DzTagObject tree,
 * asks DzFactory for an instance matching the root tag name, and lets that instance fill itself
 * from the tag. Writing opens a UTF-8 XmlSerializer, writes the declaration and a newline, then
 * hands the serializer to the object. The object lays out its indented elements with
 * serializeText, startContainer and endContainer, and each element is followed by DzTagObject's
 * newline.
 */
package com.syrovia.editor;

import android.util.Xml;

import com.syrovia.data.DzTagObject;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 以 XML 读写对象树。每个对象为一个元素，元素名为其类创建器的标签名；属性为只含文本的子元素。
 * 文件为 UTF-8、standalone，每级缩进四个空格，行尾 CRLF（与 {@link DzTagObject} 的格式相同）。
 */
public class DzSerializer {
    /**
     * 创建对象时的运行环境。
     */
    public interface DzEnvironment {
    }

    /**
     * 可序列化的类：标签名（多个别名以 ; 分隔，第一个用于保存）及实例的创建。
     */
    public interface DzSerializeClass {
        String getTagName();

        Object createInstance(DzEnvironment environment);
    }

    /**
     * 可序列化的对象。
     */
    public interface DzSerializeObject {
        void serialize(XmlSerializer serializer, String namespace) throws IOException;

        void deserialize(DzTagObject tag) throws XmlPullParserException;
    }

    //region 读取

    public static DzSerializeObject serialize(String fileName, DzEnvironment environment) throws XmlPullParserException, IOException {
        // Despite its name, this overload reads: it loads the named file and builds an object from
        // its root tag.
        return valueOf(DzTagObject.load(fileName), environment);
    }

    public static DzSerializeObject valueOf(String xml, DzEnvironment environment) throws XmlPullParserException, IOException {
        return valueOf(DzTagObject.valueOf(xml), environment);
    }

    /**
     * 按标签名创建对象并读入其内容；标签名未登记时返回 null。
     */
    public static DzSerializeObject valueOf(DzTagObject tag, DzEnvironment environment) throws XmlPullParserException {
        if (tag == null) return null;
        Object obj = DzFactory.createInstance(environment, tag.TagName);
        // The instanceof check fails both for a null result from the factory and for a created
        // object that does not implement DzSerializeObject, and both cases return null.
        if (!(obj instanceof DzSerializeObject)) return null;
        ((DzSerializeObject) obj).deserialize(tag);
        return (DzSerializeObject) obj;
    }

    //endregion

    //region 写入

    public static boolean serialize(DzSerializeObject obj, String fileName) throws IOException {
        if (obj == null || fileName == null || fileName.isEmpty()) return false;
        File file = new File(fileName);
        // Missing parent directories are created first, and an existing file is overwritten. The
        // result of mkdirs is ignored, so a failure surfaces as an IOException when the stream is
        // opened.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            write(obj, output);
        }
        return true;
    }

    public static String toString(DzSerializeObject obj) throws IOException {
        if (obj == null) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        write(obj, output);
        // The bytes are decoded with the same charset the serializer wrote, so non-ASCII text
        // round-trips.
        return output.toString("UTF-8");
    }

    protected static void write(DzSerializeObject obj, OutputStream output) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(output, "UTF-8");
        serializer.startDocument("UTF-8", true);
        // Puts the root element on its own line after the XML declaration.
        serializer.text(DzTagObject.XmlSerializerNewLine);
        obj.serialize(serializer, null);
        serializer.endDocument();
        serializer.flush();
    }

    /**
     * Writes the indent string once per level: depth 0 writes nothing, and depth 2 writes it
     * twice.
     */
    protected static void indent(XmlSerializer serializer, int depth) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append(DzTagObject.XmlSerializerIndent);
        if (sb.length() > 0) serializer.text(sb.toString());
    }

    /**
     * 写入一个只含文本的元素，text 为 null 时写入空元素。
     */
    public static void serializeText(XmlSerializer serializer, String tagName, String text, String namespace) throws IOException {
        // getDepth is read before startTag, so it is the parent's nesting level and the element
        // lines up with its siblings.
        indent(serializer, serializer.getDepth());
        serializer.startTag(namespace, tagName);
        serializer.text(text == null ? "" : text);
        serializer.endTag(namespace, tagName);
        serializer.text(DzTagObject.XmlSerializerNewLine);
    }

    public static void startContainer(XmlSerializer serializer, String tagName, String namespace) throws IOException {
        indent(serializer, serializer.getDepth());
        serializer.startTag(namespace, tagName);
        serializer.text(DzTagObject.XmlSerializerNewLine);
    }

    public static void endContainer(XmlSerializer serializer, String tagName, String namespace) throws IOException {
        // Inside an open container, getDepth counts the container itself, so subtracting one gives
        // the indentation of its start tag. For example, a start tag written at depth 2 is closed
        // at depth 3 - 1.
        indent(serializer, serializer.getDepth() - 1);
        serializer.endTag(namespace, tagName);
        serializer.text(DzTagObject.XmlSerializerNewLine);
    }

    //endregion
}
