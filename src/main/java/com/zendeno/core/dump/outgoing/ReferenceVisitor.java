/*
 * Callback for OutgoingStore.visit: accept can reject an entry before its references are read,
 * visit gets each reference index with its field position and a special flag, and
 * OutgoingStore.visit calls finish only after a complete walk. The primitive callbacks do nothing
 * by default.
 */
package com.zendeno.core.dump.outgoing;

import java.io.IOException;

public abstract class ReferenceVisitor
{
	/**
	 * Return false to end the walk early, which also skips finish.
	 */
	public abstract boolean visit(int index, int field, boolean special) throws IOException;

	public void visitByte(int index, byte b) throws IOException {}

	public void visitBoolean(int index, boolean b) throws IOException {}

	public void visitChar(int index, char c) throws IOException {}

	public void visitDouble(int index, double d) throws IOException {}

	public void visitFloat(int index, float f) throws IOException {}

	public void visitInt(int index, int i) throws IOException {}

	public void visitLong(int index, long l) throws IOException {}

	public void visitShort(int index, short s) throws IOException {}

	public void finish() throws IOException {}
	
	public boolean accept(HeapEntry entry) throws IOException
	{
		return true;
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing ReferenceVisitor; it boxes
	 * each primitive and hands it to visitValue, leaving visit abstract.
	 */
	public abstract class BoxingVisitor extends ReferenceVisitor
	{
		protected abstract void visitValue(int address, Object value);

		@Override
		public void visitByte(int id, byte b) throws IOException
		{
			visitValue(id, Byte.valueOf(b));
		}

		@Override
		public void visitBoolean(int id, boolean b) throws IOException
		{
			visitValue(id, Boolean.valueOf(b));
		}

		@Override
		public void visitChar(int id, char c) throws IOException
		{
			visitValue(id, Character.valueOf(c));
		}

		@Override
		public void visitDouble(int id, double d) throws IOException
		{
			visitValue(id, Double.valueOf(d));
		}

		@Override
		public void visitFloat(int id, float f) throws IOException
		{
			visitValue(id, Float.valueOf(f));
		}

		@Override
		public void visitInt(int id, int i) throws IOException
		{
			visitValue(id, Integer.valueOf(i));
		}

		@Override
		public void visitLong(int id, long value) throws IOException
		{
			visitValue(id, Long.valueOf(value));
		}

		@Override
		public void visitShort(int id, short s) throws IOException
		{
			visitValue(id, Short.valueOf(s));
		}
	}
}
