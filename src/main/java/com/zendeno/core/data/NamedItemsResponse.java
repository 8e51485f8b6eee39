/*
 * Reads a list of code-and-name items, followed by an optional text, from the agent stream.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NamedItemsResponse extends ProfilingData {
    private List<NamedItem> items = new ArrayList();
    private String text;

    public static class NamedItem {
        private int code;
        private String name;

        /**
         * Reads an int code, then a UTF string, in that order.
         */
        public NamedItem(DataReader dataReader) throws IOException {
            this.code = dataReader.readInt();
            this.name = dataReader.readUTF();
        }

        public int getCode() {
            return this.code;
        }

        public String getName() {
            return this.name;
        }
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        // Items form a boolean-prefixed sequence: true means one item follows and false ends the
        // list. For example, the sequence true, item, true, item, false yields two items.
        while (dataReader.readBoolean()) {
            this.items.add(new NamedItem(dataReader));
        }
        // A false flag leaves text null.
        if (dataReader.readBoolean()) {
            this.text = dataReader.readUTF();
        }
    }

    public String getText() {
        return this.text;
    }

    public List<NamedItem> getItems() {
        return this.items;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
