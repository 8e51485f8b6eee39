/*
 * Recursive-descent parser that fills this element from a whole document held as one string.
 * parseString stores the text in input and moves pos forward through it. parseElement reads a
 * tag's name and attributes, then its contents, recursing into a new XMLElement for each child
 * until it reaches the matching closing tag. The parser fields matter only during a parse call,
 * and input is dropped after a successful one.
 */
package com.zendeno.agent.triggers.nanoxml;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A small XML element tree with its own parser, in the shape of NanoXML's XMLElement: an element
 * has a name, attributes, child elements and, when it has no children, text content. Comments,
 * processing instructions and a DOCTYPE are skipped; CDATA sections and the five predefined and
 * numeric character entities are resolved. Parse errors are reported as IOException.
 */
public class XMLElement {

    private String name;
    /**
     * Attribute values are stored decoded, and a repeated attribute name keeps its last value.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Vector<XMLElement> children = new Vector<XMLElement>();
    /**
     * Set only for an element that has no children and has non-blank text.
     */
    private String content;

    // parser state, only used while parsing
    private String input;
    /**
     * Index of the next unread character of input. Each parse helper starts at it and moves it
     * past what it consumed.
     */
    private int pos;

    public XMLElement() {
    }

    /**
     * Reads the reader to its end in chunks of 4096 chars before parsing, so the whole document is
     * held in memory. The reader is not closed here.
     */
    public void parseFromReader(Reader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        char[] chars = new char[4096];
        int count;
        while ((count = reader.read(chars)) != -1) {
            buffer.append(chars, 0, count);
        }
        parseString(buffer.toString());
    }

    public void parseString(String string) throws IOException {
        input = string;
        pos = 0;
        // Skips a prolog such as <?xml ...?>, comments and a DOCTYPE before the root tag.
        skipMisc();
        if (!input.startsWith("<", pos)) {
            throw error("Expected root element");
        }
        // The root is parsed into this object itself, not into a new child.
        parseElement(this);
        input = null;
    }

    public String getName() {
        return name;
    }

    public Vector<XMLElement> getChildren() {
        return children;
    }

    /**
     * Returns the text content, or null if the element has none.
     */
    public String getContent() {
        return content;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getStringAttribute(String name) {
        return attributes.get(name);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * "true" in any case gives true, any other value false; an absent attribute gives the default.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value.trim().equalsIgnoreCase("true");
    }

    /**
     * The value is trimmed first, so " 42 " gives 42. A non-integer is reported as an
     * IllegalArgumentException that names the attribute and the element.
     */
    public int getIntAttribute(String name, int defaultValue) {
        String value = attributes.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Attribute " + name + " of element " + this.name + " is not an integer: " + value);
        }
    }

    public String toString() {
        return "<" + name + " " + attributes + ">";
    }

    private void parseElement(XMLElement element) throws IOException {
        // Callers call this only with pos on '<', which is consumed without a check.
        pos++; // '<'
        element.name = readName();
        while (true) {
            skipWhitespace();
            // A self-closing tag ends the element here, with no content and no children.
            if (input.startsWith("/>", pos)) {
                pos += 2;
                return;
            }
            if (input.startsWith(">", pos)) {
                pos++;
                break;
            }
            String attributeName = readName();
            skipWhitespace();
            expect('=');
            skipWhitespace();
            // Either kind of quote may open the value, which runs to the next occurrence of that
            // same quote. So a value in double quotes may contain single quotes, and the other way
            // round.
            char quote = peek();
            if (quote != '"' && quote != '\'') {
                throw error("Expected quoted value for attribute " + attributeName);
            }
            pos++;
            int end = input.indexOf(quote, pos);
            if (end < 0) {
                throw error("Unterminated attribute value");
            }
            element.attributes.put(attributeName, decode(input.substring(pos, end)));
            pos = end + 1;
        }
        // Text pieces between children are collected here as well, but they are kept only if the
        // element has no child element.
        StringBuilder text = new StringBuilder();
        while (true) {
            if (pos >= input.length()) {
                throw error("Unexpected end of input in element " + element.name);
            }
            if (input.startsWith("</", pos)) {
                pos += 2;
                String closing = readName();
                // Names must match exactly, so <a></b> fails and reports the line of the closing
                // tag.
                if (!closing.equals(element.name)) {
                    throw error("Closing tag " + closing + " does not match " + element.name);
                }
                skipWhitespace();
                expect('>');
                break;
            } else if (input.startsWith("<![CDATA[", pos)) {
                int end = input.indexOf("]]>", pos);
                if (end < 0) {
                    throw error("Unterminated CDATA section");
                }
                // 9 is the length of "<![CDATA[" and 3 is the length of "]]>". CDATA text is taken
                // as it is, without entity decoding.
                text.append(input, pos + 9, end);
                pos = end + 3;
            } else if (input.startsWith("<!--", pos) || input.startsWith("<?", pos)) {
                skipMisc();
            } else if (input.startsWith("<", pos)) {
                XMLElement child = new XMLElement();
                parseElement(child);
                element.children.add(child);
            } else {
                // Plain text runs to the next '<' or to the end of the input. Reaching the end
                // makes the next pass of the loop throw.
                int end = input.indexOf('<', pos);
                if (end < 0) {
                    end = input.length();
                }
                text.append(decode(input.substring(pos, end)));
                pos = end;
            }
        }
        // An element with children keeps no content, even if text surrounds the children.
        String trimmed = text.toString().trim();
        if (element.children.isEmpty() && trimmed.length() > 0) {
            element.content = trimmed;
        }
    }

    private String readName() throws IOException {
        int start = pos;
        while (pos < input.length()) {
            char c = input.charAt(pos);
            // A name ends at whitespace or at =, >, / or <, so <a/> gives the name a.
            if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/' || c == '<') {
                break;
            }
            pos++;
        }
        if (start == pos) {
            throw error("Expected a name");
        }
        return input.substring(start, pos);
    }

    /**
     * Skips whitespace, comments, processing instructions and a DOCTYPE.
     */
    private void skipMisc() throws IOException {
        // Loops so that several comments or instructions in a row are all skipped. A DOCTYPE ends
        // at its first '>'.
        while (true) {
            skipWhitespace();
            if (input.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (input.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (input.startsWith("<!DOCTYPE", pos)) {
                pos = skipPast(">");
            } else {
                return;
            }
        }
    }

    /**
     * Returns the index just past end, and fails if end does not occur at or after pos.
     */
    private int skipPast(String end) throws IOException {
        int index = input.indexOf(end, pos);
        if (index < 0) {
            throw error("Expected " + end);
        }
        return index + end.length();
    }

    private void skipWhitespace() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
    }

    private char peek() throws IOException {
        if (pos >= input.length()) {
            throw error("Unexpected end of input");
        }
        return input.charAt(pos);
    }

    private void expect(char c) throws IOException {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private IOException error(String message) {
        int line = 1;
        for (int i = 0; i < pos && i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                line++;
            }
        }
        return new IOException("XML parse error at line " + line + ": " + message);
    }

    private String decode(String text) throws IOException {
        // Text without '&' is returned unchanged, with no builder.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '&') {
                result.append(c);
                i++;
                continue;
            }
            // An entity runs from '&' to the next ';'.
            int end = text.indexOf(';', i);
            if (end < 0) {
                throw error("Unterminated entity");
            }
            String entity = text.substring(i + 1, end);
            if (entity.equals("lt")) {
                result.append('<');
            } else if (entity.equals("gt")) {
                result.append('>');
            } else if (entity.equals("amp")) {
                result.append('&');
            } else if (entity.equals("quot")) {
                result.append('"');
            } else if (entity.equals("apos")) {
                result.append('\'');
            } else if (entity.startsWith("#x")) {
                result.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                result.appendCodePoint(Integer.parseInt(entity.substring(1)));
            } else {
                throw error("Unknown entity &" + entity + ";");
            }
            i = end + 1;
        }
        return result.toString();
    }
}
