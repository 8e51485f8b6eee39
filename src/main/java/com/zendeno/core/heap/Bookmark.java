package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bookmark with a type, a time, an optional text and an optional color and stroke style.
 */
public class Bookmark implements SnapshotSerializable, Comparable {

    static final Color cpuColor = new Color(128, 0, 128);
    static final Color memoryColor = new Color(0, 128, 128);
    static final Color interactiveColor = new Color(255, 0, 0);
    static final Color apiColor = new Color(255, 0, 0);
    static final Color callTracingColor = new Color(64, 64, 255);
    static final Color snapshotColor = new Color(0x3366ff);
    static final Color heapDumpColor = new Color(255, 102, 0);
    static final Color triggersColor = new Color(0x800000);
    static final Color methodStatsColor = new Color(64, 0, 128);
    static final Color settingsColor = new Color(90, 90, 90);
    static final Color monitorColor = new Color(0x99cc00);
    static final Color threadDumpColor = new Color(0, 128, 0);
    static final Color probeColor = new Color(160, 70, 100);

    public static final BasicStroke dashedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2, 2 }, 0);
    public static final BasicStroke solidStroke = new BasicStroke(2);

    // "{#<hex color or none>,<dashed or other>,}<text>"
    private static final Pattern markupPattern = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

    /**
     * Null after the no-arg constructor until readFrom or read runs; getText, getColor,
     * getStroke and hashCode need it.
     */
    private BookmarkType type;
    private int time;
    private String text;

    /**
     * customColor and dashed are null by default, which means the type's color and stroke are
     * used.
     */
    private Color customColor;
    private Boolean dashed;

    public Bookmark(BookmarkType type, int time, String text) {
        this.type = type;
        this.time = time;
        this.text = text;
    }

    public Bookmark(BookmarkType type, int time) {
        this(type, time, null);
    }

    public Bookmark() {}

    public BookmarkType getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        if (text != null) return text;
        return type.getLabel();
    }

    public Color getColor() {
        return customColor != null? customColor: type.getColor();
    }

    /**
     * Sets the user-defined color for this bookmark.
     */
    public void setColor(Color color) {
        customColor = color;
    }

    public boolean hasCustomColor() {
        return customColor != null;
    }

    public BasicStroke getStroke() {
        if (dashed != null && dashed) return dashedStroke;
        return type.getStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    /**
     * Determines whether this bookmark is drawn with the dashed stroke.
     *
     * @return  <code>true</code> if the mark is drawn dashed
     */
    public boolean isDashed() {
        // Compares by identity, so this is also true when the type's own stroke is dashedStroke;
        // setting dashed to false does not make such a bookmark solid.
        return getStroke() == dashedStroke;
    }

    public String toString() {
        return getText();
    }

    public int compareTime(Bookmark bookmark) {
        return time - bookmark.time;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Bookmark)) return false;
        Bookmark that = (Bookmark)obj;
        return this.type == that.type && this.time == that.time &&
               (this.text == null? that.text == null: this.text.equals(that.text));
    }

    public int hashCode() {
        return type.hashCode() ^ time;
    }

    @Override
    public void read(DataReader dataReader, int type) throws IOException {
        // Bookmarks read this way are always of type API.
        this.type = BookmarkType.API;
        // The long is divided by 10000 and truncated, e.g. 123456 becomes 12.
        time = (int)(dataReader.readLong() / 10000);
        text = dataReader.readUTF();

        parseStyleMarkup();
    }

    /**
     * Strips a leading style markup, e.g. "{#ff8800,dashed,}Done" gives color 0xff8800, dashed
     * true and text "Done". A second field other than "dashed" sets dashed to false. A color that
     * is not hex keeps the type color but still strips the markup. text must not be null.
     */
    private void parseStyleMarkup() {
        Matcher matcher = markupPattern.matcher(text);
        if (matcher.matches()) {
            String colorString = matcher.group(1);
            dashed = matcher.group(2).equals("dashed");
            text = matcher.group(3);

            if (!colorString.equals("none")) {
                try {
                    customColor = new Color(Integer.parseInt(colorString, 16));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void write(ProfilingDataOutput profilingDataOutput, int type) throws IOException {
        throw new UnsupportedOperationException();
    }
    /**
     * Reads the content of this bookmark from a data input stream.
     *
     * @param in  the input stream
     * @throws IOException if an I/O error occurs
     */
    public void readFrom(DataInput in, int majorVersion) throws IOException {
        type = BookmarkType.fromId(in.readInt());
        time = in.readInt();
        text = in.readUTF();
        // An empty string means no text, so getText falls back to the type label; writeTo writes
        // null as empty, so both read back as null.
        if (text.length() == 0) text = null;

        if (in.readBoolean()) customColor = new Color(in.readInt() & 0xffffff);
        // Presence flag first, then the value, so a null dashed survives the round trip.
        if (in.readBoolean()) dashed = in.readBoolean();
    }

    /**
     * Writes the content of this bookmark to a data output stream.
     *
     * @param out  the output stream
     * @throws IOException if an I/O error occurs
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(type.getId());
        out.writeInt(time);
        out.writeUTF(text == null? "": text);

        out.writeBoolean(customColor != null);
        // Only the low 24 bits are kept, so any alpha is lost; readFrom masks the same way.
        if (customColor != null) out.writeInt(customColor.getRGB() & 0xffffff);
        out.writeBoolean(dashed != null);
        if (dashed != null) out.writeBoolean(dashed);
    }

    public int compareTo(Object o) {
        // Orders by time only: bookmarks at the same time compare as 0 even when equals is false.
        return compareTime((Bookmark)o);
    }
}
