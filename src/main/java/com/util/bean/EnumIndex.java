/*
 * Looks up enum constants by position or by toString text; getNames builds its name array on first
 * use.
 */
package com.util.bean;

public class EnumIndex<E extends Enum<E>> {
	private E[] values;
	private String[] names;

	public EnumIndex(E[] values) {
		this.values = values;
	}

	public String[] getNames() {
		if (names == null) {
			names = new String[values.length];
			for (int i = 0; i < values.length; ++i)
				names[i] = values[i].toString();
		}
		return names;
	}

	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public E get(int index) {
		if ((index >= 0) && (index < values.length))
			return values[index];
		return null;
	}

	public E find(String value) {
		for (E e : values) {
			if (e.toString().equals(value))
				return e;
		}
		return null;
	}
}
