/*
 * Name and value pair with a root flag. EMPTY is a root tag with null name and value; the public
 * constructor only makes non-root tags.
 */
package com.util.bean;

/**
 * See XmlPropertyBean and getDescriptor method.
 */
public class Tag {
	public static Tag EMPTY = new Tag(true, null, null);

	private boolean root;
	private String name;
	private String value;

	public Tag(String name, String value) {
		this(false, name, value);
	}

	protected Tag(boolean root, String name, String value) {
		this.root = root;
		this.name = name;
		this.value = value;
	}

	public boolean isRoot()      { return root; }
	public String getName()      { return name; }
	public String getValue()     { return value; }
}
