package com.util.bean;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jdom2.Element;

/**
 * Bean classes derived from this class can easily save there state to
 * (and load from) XML. This class is meant to be a helper, not a format. It
 * does not implement any sort of persistence scheme. A proper top level XML
 * document format will need to be established by the application.
 */
public abstract class XmlPropertyBean implements Serializable {

	/**
	 * Static helpers that write typed values as strings; the matching protected getters parse them
	 * back.
	 */
	public static void setAttribute(
			Element elem, String name, String value) {
		elem.setAttribute(name, value);
	}

	public static void setAttribute(
			Element elem, String name, int value) {
		setAttribute(elem, name, String.valueOf(value));
	}

	public static void setAttribute(
			Element elem, String name, float value) {
		setAttribute(elem, name, String.valueOf(value));
	}

	public static void setAttribute(
			Element elem, String name, boolean value) {
		setAttribute(elem, name, String.valueOf(value));
	}

	public static void setAttribute(
			Element elem, String name, long value) {
		setAttribute(elem, name, String.valueOf(value));
	}

	public static void setAttribute(
			Element elem, String name, double value) {
		setAttribute(elem, name, String.valueOf(value));
	}

	public static void setAttribute(
			Element elem, String name, byte[] value) {
		// Each byte becomes two lowercase hex digits. For example {10, 255} is stored as "0aff".
		StringBuilder buffer = new StringBuilder(2 * value.length);
		for (int i = 0; i < value.length; ++i) {
			buffer.append(Strings.padLeft(
					Integer.toHexString(value[i] & 0xFF), '0', 2));
		}
		setAttribute(elem, name, buffer.toString());
	}

	public static void setAttribute(Element elem, String name, LabeledEnum<?> e) {
		setAttribute(elem, name, e.getLabel());
	}

	public static void setAttribute(Element elem, String name, Color value) {
		// A null color is stored as an empty string, which getColorAttribute reads back as the
		// default. Otherwise the packed ARGB int is stored in decimal.
		setAttribute(elem, name,
				(value == null) ? "" : String.valueOf(value.getRGB()));
	}

	/**
	 * PropertyChangeSupport is transient, so readObject makes a new one. Listeners are therefore
	 * not kept across serialization.
	 */
	private transient PropertyChangeSupport changeSupport;

	public XmlPropertyBean() {
		super();
		changeSupport = new PropertyChangeSupport(this);
	}

	public void addListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void addListener(String prop, PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(prop, l);
	}

	public void removeListener(String prop, PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(prop, l);
	}

	public void removeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	public void removeAllListeners() {
		PropertyChangeListener[] listeners =
			changeSupport.getPropertyChangeListeners();
		// The listener array is a snapshot, so removing entries while looping over it is allowed.
		for (PropertyChangeListener listener : listeners) {
			removeListener(listener);
		}
	}

	/**
	 * Returns a descriptor of what should be saved out under this
	 * XmlPropertyBean.
	 */
	public Tag getDescriptor() {
		return Tag.EMPTY;
	}

	/**
	 * Loads the state of the bean from an XML element. Values not contained
	 * in the XML keep their defaults. The default implementation does
	 * nothing.
	 *
	 * @param xml the xml element of the object descriptor to read
	 */
	public void loadXml(Element xml) { }

	/**
	 * Stores the state of the bean to an XML element. The default
	 * implementation does nothing.
	 *
	 * @param xml the xml element of the object descriptor to write
	 */
	public void saveXml(Element xml) { }

	/**
	 * Sets the named attribute to the passed path. Unless isPortablePath
	 * returns true for it, backslashes in the path are stored as forward
	 * slashes.
	 * @param xml The xml element to set the attribute on.
	 * @param attrName The name of the attribute to set.
	 * @param value The path to store.
	 */
	protected void setPathAttribute(
			Element xml, String attrName, String value) {
		setAttribute(xml, attrName, normalizePath(value));
	}

	/**
	 * Returns the named attribute from the xml or the default
	 * value if the attribute is not present.
	 * @param xml The xml element to load the attribute from.
	 * @param name The name of the attribute to load.
	 * @param defaultValue The default value for the attribute. Used if the
	 *                     attribute can not be found.
	 * @return the value of the attribute.
	 */
	protected String getAttribute(Element xml, String name, String defaultValue)
	{
		String value = xml.getAttributeValue(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * The default is returned for a missing attribute, an empty one, or one that cannot be parsed.
	 */
	protected int getIntAttribute(Element xml, String name, int defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if (attrValue != null) {
			if (attrValue.length() == 0)
				return defaultValue;
			try {
				int val = Integer.parseInt(attrValue);
				return val;
			}
			catch (NumberFormatException nfe) {
				// Do nothing so the value remains a default value.
			}
		}
		return defaultValue;
	}

	protected float getFloatAttribute(
			Element xml, String name, float defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if (attrValue != null) {
			if (attrValue.length() == 0)
				return defaultValue;
			try {
				float val = Float.parseFloat(attrValue);
				return val;
			}
			catch (NumberFormatException nfe) {
				// Do nothing so the value remains a default value.
			}
		}
		return defaultValue;
	}

	protected long getLongAttribute(
			Element xml, String name, long defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if (attrValue != null) {
			if (attrValue.length() == 0)
				return defaultValue;
			try {
				return Long.parseLong(attrValue);
			}
			catch (NumberFormatException nfe) {
				// Do nothing so the value remains a default value.
			}
		}
		return defaultValue;
	}

	protected double getDoubleAttribute(
			Element xml, String name, double defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if (attrValue != null) {
			if (attrValue.length() == 0)
				return defaultValue;
			try {
				return Double.parseDouble(attrValue);
			}
			catch (NumberFormatException nfe) {
				// Do nothing so the value remains a default value.
			}
		}
		return defaultValue;
	}

	protected boolean getBooleanAttribute(
			Element xml, String name, boolean defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		// Only the exact lowercase strings "true" and "false" are accepted. Any other value, such
		// as "TRUE", gives the default.
		if ((attrValue == null)
				|| (!attrValue.equals("true")
				&& !attrValue.equals("false"))) {
			return defaultValue;
		}

		return attrValue.equals("true");
	}

	/*
	 * Pathnames are normally stored with forward slashes and converted to
	 * the current OS separator on read. Implementations can return true to
	 * keep the given path unchanged in both directions.
	 *
	 * @return true if the path should be stored and loaded as is.
	 */
	protected boolean isPortablePath(String path) {
		return false;
	}

	private String normalizePath(String path) {
		if (isPortablePath(path))
			return path;
		return path.replace('\\', '/');
	}

	protected String getPathAttribute(
			Element xml, String name, String defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		// A blank or missing path gives the default.
		if ((attrValue == null) || (attrValue.trim().length() == 0))
			return defaultValue;

		if (isPortablePath(attrValue))
			return attrValue;

		/* Ensure proper format in our current OS. */
		return attrValue.replace('\\', File.separatorChar)
						.replace('/', File.separatorChar);
	}

	protected <E extends Enum<E> & LabeledEnum<E>> E getEnumAttribute(
			Element xml, String name, E defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if ((attrValue == null) || (attrValue.trim().length() == 0))
			return defaultValue;
		// Matching is done on labels, not on enum names, and an unknown label gives the default.
		for (E e : defaultValue.getConstants()) {
			if (e.getLabel().equals(attrValue))
				return e;
		}
		return defaultValue;
	}

	protected Color getColorAttribute(
			Element xml, String name, Color defaultValue) {

		String attrValue = xml.getAttributeValue(name);
		if ((attrValue == null) || (attrValue.trim().length() == 0))
			return defaultValue;
		try {
			// Parses the decimal ARGB written by setAttribute(Color). Color(int) ignores the alpha
			// byte, so loaded colors are opaque.
			return new Color(Integer.parseInt(attrValue));
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	protected void firePropertyChange(String property, Object oldValue,
				Object newValue) {
		// The reference check skips the event when the same object, or null, is passed twice.
		// Equal but distinct objects are filtered later by PropertyChangeSupport.
		if (oldValue == newValue)
			return;
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void firePropertyChange(String property, String oldValue,
				String newValue) {
		// Equality is checked only when both values are null or both are non-null. If exactly one
		// is null the values differ and the event is fired.
		if (!((oldValue != null) ^ (newValue != null))) {
			if ((oldValue == newValue) || (oldValue.equals(newValue)))
				return;
		}
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void firePropertyChange(String property, boolean oldValue,
				boolean newValue) {
		if (oldValue == newValue)
			return;
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void firePropertyChange(String property, int oldValue,
				int newValue) {
		if (oldValue == newValue)
			return;
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		changeSupport = new PropertyChangeSupport(this);
	}
}
