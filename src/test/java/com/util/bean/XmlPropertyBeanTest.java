/*
 * Round-trips typed attributes through XmlPropertyBean's helpers on a JDOM element. Enums are
 * written by their label, paths with '/' and read back with the platform separator, and bytes as
 * hex. Values the getters cannot read leave the defaults passed in.
 */
package com.util.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import org.jdom2.Element;
import org.junit.Test;

public class XmlPropertyBeanTest {

	/**
	 * Labels differ from constant names, so the tests can tell which one is written and read.
	 */
	enum Mode implements LabeledEnum<Mode> {
		FAST("fast"), SAFE("safe mode");

		private final String label;

		Mode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public Mode[] getConstants() {
			return values();
		}
	}

	/**
	 * The field initializers are the defaults that loadXml passes to each getter, so they come
	 * back when an attribute is unreadable.
	 */
	static class Settings extends XmlPropertyBean {
		int count = 3;
		long size = 1L;
		float ratio = 0.5f;
		double weight = 1.0;
		boolean enabled = false;
		Color color = Color.BLACK;
		Mode mode = Mode.FAST;
		String path = "";

		@Override
		public void saveXml(Element xml) {
			setAttribute(xml, "count", count);
			setAttribute(xml, "size", size);
			setAttribute(xml, "ratio", ratio);
			setAttribute(xml, "weight", weight);
			setAttribute(xml, "enabled", enabled);
			setAttribute(xml, "color", color);
			setAttribute(xml, "mode", mode);
			setPathAttribute(xml, "path", path);
		}

		@Override
		public void loadXml(Element xml) {
			count = getIntAttribute(xml, "count", count);
			size = getLongAttribute(xml, "size", size);
			ratio = getFloatAttribute(xml, "ratio", ratio);
			weight = getDoubleAttribute(xml, "weight", weight);
			enabled = getBooleanAttribute(xml, "enabled", enabled);
			color = getColorAttribute(xml, "color", color);
			mode = getEnumAttribute(xml, "mode", mode);
			path = getPathAttribute(xml, "path", path);
		}
	}

	@Test
	public void typedAttributesSurviveSaveAndLoad() {
		Settings saved = new Settings();
		saved.count = -42;
		// 1L << 40 is outside int range, so a long round trip is needed to keep it.
		saved.size = 1L << 40;
		saved.ratio = 2.25f;
		saved.weight = 1e-3;
		saved.enabled = true;
		saved.color = new Color(10, 20, 30);
		saved.mode = Mode.SAFE;
		// Backslash separators, which the saved attribute must turn into '/'.
		saved.path = "dir\\sub\\file.txt";
		Element xml = new Element("settings");
		saved.saveXml(xml);

		assertEquals("safe mode", xml.getAttributeValue("mode"));
		assertEquals("dir/sub/file.txt", xml.getAttributeValue("path"));

		Settings loaded = new Settings();
		loaded.loadXml(xml);
		assertEquals(-42, loaded.count);
		assertEquals(1L << 40, loaded.size);
		assertEquals(2.25f, loaded.ratio, 0f);
		assertEquals(1e-3, loaded.weight, 0.0);
		assertTrue(loaded.enabled);
		assertEquals(new Color(10, 20, 30), loaded.color);
		assertEquals(Mode.SAFE, loaded.mode);
		assertEquals("dir" + File.separator + "sub" + File.separator + "file.txt", loaded.path);
	}

	@Test
	public void bytesAreStoredAsTwoHexDigitsEach() {
		Element xml = new Element("settings");
		XmlPropertyBean.setAttribute(xml, "key", new byte[] {10, (byte) 255, 0});
		// Each byte gives two lower-case hex digits: 10 gives 0a, (byte) 255 gives ff, and 0 gives
		// 00.
		assertEquals("0aff00", xml.getAttributeValue("key"));
	}

	@Test
	public void unreadableValuesGiveTheDefaults() {
		Element xml = new Element("settings");
		// None of these parse: "many" is not a number, upper-case TRUE is expected to leave
		// enabled false, and SAFE is a constant name rather than the label "safe mode".
		xml.setAttribute("count", "many");
		xml.setAttribute("enabled", "TRUE");
		xml.setAttribute("mode", "SAFE");
		// A null color is written, and the test expects loading it to keep Color.BLACK.
		XmlPropertyBean.setAttribute(xml, "color", (Color) null);

		Settings loaded = new Settings();
		loaded.loadXml(xml);
		assertEquals(3, loaded.count);
		assertFalse(loaded.enabled);
		assertEquals(Mode.FAST, loaded.mode);
		assertEquals(Color.BLACK, loaded.color);
	}
}
