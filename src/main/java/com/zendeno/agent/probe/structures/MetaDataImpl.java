/*
 * Collects a probe's settings through chained setters and its telemetries and sum groups through
 * add methods, then stores all of it with write and restores it with read in the same field order.
 * Telemetries are kept in the order they are added, with group headers inline. Each added
 * telemetry gets the running telemetryCount as its index and, while a group is open, adds a line
 * to that group. Custom types are positions in customTypeNames, and getType maps a payload
 * description back to one by its name prefix. IdKeyedMaps from custom type to telemetries and to a
 * sum group are filled as telemetries and groups are added.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The agent's probe meta data: event type names, telemetries and their custom event types, sum
 * groups and flags. Event types are 1 (open), 2 (close) and 10 plus the index of a custom type.
 * Telemetry types: 0 a group header, 1 a value the probe supplies, 2 open control objects,
 * 3 event count, 4 summed value, 5 average duration.
 */
public class MetaDataImpl implements ProbeMetaData {

    /**
     * Empty rather than null, since write passes both to writeUTF.
     */
    private String name = "";
    private String description = "";

    private boolean payload;
    private boolean events;
    private boolean telemetry;
    private boolean controlObjectView;

    /**
     * Names of event types 1 and 2; write stores them and read replaces them.
     */
    private String openTypeName = "Open";
    private String closeTypeName = "Close";
    /**
     * Position i names custom type i, the number used by getOperationName, getType and as key in
     * the telemetry and sum group maps.
     */
    private String[] customTypeNames = new String[0];
    /**
     * Written and read in the same way as customTypeNames.
     */
    private String[] customOpenTypeNames = new String[0];

    /**
     * All telemetries in add order, group headers included, so a header is followed by the lines
     * that belong to it.
     */
    private List<ProbeTelemetry> telemetries = new ArrayList<ProbeTelemetry>();
    /**
     * The group that later telemetries count as lines of; it stays set until the next group
     * starts, and read clears it before replaying the stream.
     */
    private ProbeTelemetry currentGroup;
    /**
     * Counts only non-header telemetries and is passed as the index of the next one, so the first
     * gets 0; customTelemetryCount counts only the kind added by addCustomTelemetry.
     */
    private int telemetryCount;
    private int customTelemetryCount;
    /**
     * From custom type to the telemetries listing it; one telemetry can be filed under several
     * types and one type can have several telemetries.
     */
    private IdKeyedMap<List<ProbeTelemetry>> customTypeToTelemetryDescriptors = new IdKeyedHashMap<List<ProbeTelemetry>>();

    /**
     * Parallel lists: sumNames.get(i) names the group whose custom types are sumGroups.get(i).
     */
    private List<String> sumNames = new ArrayList<String>();
    private List<int[]> sumGroups = new ArrayList<int[]>();
    private IdKeyedMap<Integer> customTypeToSumGroupIndex = new IdKeyedHashMap<Integer>();

    private boolean uncappedEvents;
    private boolean untimed;
    private boolean heapWalkerControlObject;
    private boolean formatPayloadOperation;
    private boolean deferredOperations;
    private boolean secondaryPayloads;
    /**
     * Only read can change this, so new instances record on startup.
     */
    private boolean recordOnStartup = true;
    private EventKind eventType = EventKind.CALL;

    /**
     * One slot per extra value; write stores just each slot's type code.
     */
    private List<DataSlot> additionalData = new ArrayList<DataSlot>();
    private List<DataSlot> additionalControlObjectData = new ArrayList<DataSlot>();

    public MetaDataImpl() {
    }

    public MetaDataImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public MetaDataImpl description(String description) {
        this.description = description;
        return this;
    }

    public MetaDataImpl payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    public MetaDataImpl events(boolean events) {
        this.events = events;
        return this;
    }

    public MetaDataImpl telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public MetaDataImpl controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        return this;
    }

    public boolean isPayload() {
        return payload;
    }

    public boolean isEvents() {
        return events;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    public boolean isControlObjectView() {
        return controlObjectView;
    }

    public MetaDataImpl openTypeName(String openTypeName) {
        this.openTypeName = openTypeName;
        return this;
    }

    public MetaDataImpl closeTypeName(String closeTypeName) {
        this.closeTypeName = closeTypeName;
        return this;
    }

    public MetaDataImpl customTypeNames(String... customTypeNames) {
        this.customTypeNames = customTypeNames;
        return this;
    }

    public MetaDataImpl customOpenTypeNames(String[] customOpenTypeNames) {
        this.customOpenTypeNames = customOpenTypeNames;
        return this;
    }

    public String getOpenTypeName() {
        return openTypeName;
    }

    public String getCloseTypeName() {
        return closeTypeName;
    }

    public String[] getCustomTypeNames() {
        return customTypeNames;
    }

    /**
     * The prefix that a payload description of the given custom type starts with.
     */
    public String getOperationName(int type) {
        // Example: with names {"Query", "Update"}, type 1 gives "Update ". The trailing space
        // means "Updates x" does not match type 1.
        return customTypeNames[type] + " ";
    }

    /**
     * The custom type whose operation name starts the description, or -1.
     */
    public int getType(String description) {
        // Null gives -1. Names are tried in array order and the first prefix match wins: "Update
        // users" against {"Query", "Update"} fails "Query " and returns 1.
        if (description != null) {
            for (int i = 0; i < customTypeNames.length; i++) {
                if (description.startsWith(getOperationName(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void startTelemetryGroup(String name) {
        startTelemetryGroup(name, false);
    }

    public void startTelemetryGroup(String name, boolean stacked) {
        startTelemetryGroup(name, stacked, "", true);
    }

    /**
     * The header goes into the list but is not counted in telemetryCount; every telemetry added
     * after this becomes a line of this group.
     */
    public void startTelemetryGroup(String name, boolean stacked, String id, boolean visible) {
        currentGroup = new ProbeTelemetry(name, stacked, id, visible);
        telemetries.add(currentGroup);
    }

    public void addCustomTelemetry(String name, Unit unit, float factor, String id, boolean visible) {
        // telemetryCount is read before addTelemetry increments it, so it is the new telemetry's
        // index.
        addTelemetry(new ProbeTelemetry(ProbeTelemetry.TYPE_FIRST, telemetryCount, name, unit, factor, id, visible), null);
        customTelemetryCount++;
    }

    public void addOpenControlObjectTelemetry(String name, String id) {
        // Not tied to any custom type, hence null, and not counted as custom.
        addTelemetry(new ProbeTelemetry(ProbeTelemetry.TYPE_SECOND, telemetryCount, name, Unit.PLAIN, 1, id, true), null);
    }

    public void addCountTelemetry(String name, int[] customTypes, String id, boolean visible) {
        // Each of the given custom types gets this telemetry filed under it in
        // customTypeToTelemetryDescriptors.
        addTelemetry(new ProbeTelemetry(ProbeTelemetry.TYPE_THIRD, telemetryCount, name, Unit.PER_SECOND, 1, id, visible), customTypes);
    }

    public void addThroughputTelemetry(String name, int[] customTypes, String id, boolean visible) {
        addTelemetry(new ProbeTelemetry(ProbeTelemetry.TYPE_FOURTH, telemetryCount, name, Unit.BYTES, 1, id, visible), customTypes);
    }

    public void addAverageDurationTelemetry(String name, int[] customTypes, String id, boolean visible) {
        addTelemetry(new ProbeTelemetry(ProbeTelemetry.TYPE_FIFTH, telemetryCount, name, Unit.MICROSECONDS, 1, id, visible), customTypes);
    }

    private void addTelemetry(ProbeTelemetry probeTelemetry, int[] customTypes) {
        // Example: with telemetryCount 2 and customTypes {0, 3}, the telemetry was built with
        // index 2, telemetryCount becomes 3 and both the type 0 and type 3 lists gain it. Null
        // customTypes skips the mapping.
        telemetries.add(probeTelemetry);
        countLine(probeTelemetry);
        telemetryCount++;
        if (customTypes != null) {
            for (int customType : customTypes) {
                List<ProbeTelemetry> list = customTypeToTelemetryDescriptors.get(customType);
                // The first telemetry for a custom type creates that type's list.
                if (list == null) {
                    list = new ArrayList<ProbeTelemetry>();
                    customTypeToTelemetryDescriptors.put(customType, list);
                }
                list.add(probeTelemetry);
            }
        }
    }

    /**
     * A telemetry in a group is a line of the group; one outside any group is a line of its own.
     */
    private void countLine(ProbeTelemetry probeTelemetry) {
        // Example: after startTelemetryGroup("IO"), two added telemetries raise the group's line
        // count to 2 and leave their own untouched; with no group started, each telemetry gets a
        // count of 1.
        if (currentGroup != null) {
            currentGroup.setLineCount(currentGroup.getLineCount() + 1);
        } else {
            probeTelemetry.setLineCount(1);
        }
    }

    public List<ProbeTelemetry> getTelemetries() {
        return telemetries;
    }

    public int getTelemetryCount() {
        return telemetryCount;
    }

    public int getCustomTelemetryCount() {
        return customTelemetryCount;
    }

    public IdKeyedMap<List<ProbeTelemetry>> getCustomTypeToTelemetryDescriptors() {
        return customTypeToTelemetryDescriptors;
    }

    /**
     * Events of the given custom types are summed into a group of their own in the control objects.
     */
    public void addSumGroup(String name, int[] customTypes) {
        // The group's index is its position in sumNames, so the types of the second group added
        // map to 1.
        sumNames.add(name);
        sumGroups.add(customTypes);
        for (int customType : customTypes) {
            customTypeToSumGroupIndex.put(customType, sumNames.size() - 1);
        }
    }

    public String[] getSumNames() {
        // toArray builds a new array on each call, so changes to it by a caller do not reach
        // sumNames.
        return sumNames.toArray(new String[sumNames.size()]);
    }

    public IdKeyedMap<Integer> getCustomTypeToSumGroupIndex() {
        return customTypeToSumGroupIndex;
    }

    public MetaDataImpl uncappedEvents(boolean uncappedEvents) {
        this.uncappedEvents = uncappedEvents;
        return this;
    }

    public MetaDataImpl untimed(boolean untimed) {
        this.untimed = untimed;
        return this;
    }

    public MetaDataImpl heapWalkerControlObject(boolean heapWalkerControlObject) {
        this.heapWalkerControlObject = heapWalkerControlObject;
        return this;
    }

    public MetaDataImpl formatPayloadOperation(boolean formatPayloadOperation) {
        this.formatPayloadOperation = formatPayloadOperation;
        return this;
    }

    public MetaDataImpl deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public MetaDataImpl secondaryPayloads(boolean secondaryPayloads) {
        this.secondaryPayloads = secondaryPayloads;
        return this;
    }

    public MetaDataImpl eventType(EventKind eventType) {
        this.eventType = eventType;
        return this;
    }

    public boolean isUncappedEvents() {
        return uncappedEvents;
    }

    public boolean isUntimed() {
        return untimed;
    }

    public boolean isHeapWalkerControlObject() {
        return heapWalkerControlObject;
    }

    public boolean isFormatPayloadOperation() {
        return formatPayloadOperation;
    }

    public boolean isDeferredOperations() {
        return deferredOperations;
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public boolean isRecordOnStartup() {
        return recordOnStartup;
    }

    /**
     * Payloads go into the call tree when the probe has payloads.
     */
    public boolean isAnnotatePayloads() {
        return payload;
    }

    public EventKind getEventType() {
        return eventType;
    }

    /**
     * Payloads can be tracked as hotspots, control objects when the probe has a control object view.
     */
    public Collection<ProbeObjectType> getTrackableObjects() {
        // Example: payload true and controlObjectView false gives [HOTSPOT]; both false gives an
        // empty list rather than null.
        List<ProbeObjectType> result = new ArrayList<ProbeObjectType>();
        if (payload) {
            result.add(ProbeObjectType.HOTSPOT);
        }
        if (controlObjectView) {
            result.add(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
            result.add(ProbeObjectType.CONTROL_OBJECT_FROM_ID);
        }
        return result;
    }

    public List<DataSlot> getAdditionalData() {
        return additionalData;
    }

    public List<DataSlot> getAdditionalControlObjectData() {
        return additionalControlObjectData;
    }

    /**
     * The field order must match read.
     */
    public void write(DataOutput out) throws IOException {
        // Layout: name, description, four view flags, the two type names, the two string arrays,
        // the count-prefixed telemetries, the sum groups, seven flags, the event kind name, then
        // the two slot lists.
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeBoolean(payload);
        out.writeBoolean(events);
        out.writeBoolean(telemetry);
        out.writeBoolean(controlObjectView);
        out.writeUTF(openTypeName);
        out.writeUTF(closeTypeName);
        writeStrings(out, customTypeNames);
        writeStrings(out, customOpenTypeNames);
        // Group headers are written in place among the telemetries, so read can restore the
        // grouping from their order alone.
        out.writeInt(telemetries.size());
        for (ProbeTelemetry probeTelemetry : telemetries) {
            probeTelemetry.write(out);
        }
        out.writeInt(sumNames.size());
        for (int i = 0; i < sumNames.size(); i++) {
            out.writeUTF(sumNames.get(i));
            // Each sum group is written as its name, the number of its custom types, then the
            // types.
            int[] customTypes = sumGroups.get(i);
            out.writeInt(customTypes.length);
            for (int customType : customTypes) {
                out.writeInt(customType);
            }
        }
        out.writeBoolean(uncappedEvents);
        out.writeBoolean(untimed);
        out.writeBoolean(heapWalkerControlObject);
        out.writeBoolean(formatPayloadOperation);
        out.writeBoolean(deferredOperations);
        out.writeBoolean(secondaryPayloads);
        out.writeBoolean(recordOnStartup);
        // Stored by enum name, so a stream can only be read back while EventKind still has a
        // constant with that name.
        out.writeUTF(eventType.name());
        writeSlots(out, additionalData);
        writeSlots(out, additionalControlObjectData);
    }

    /**
     * Telemetries read back carry no index (see ProbeTelemetry) and no custom types.
     */
    public void read(DataInput in, String probeName, int version) throws IOException {
        // Every field is overwritten, and lists and maps are replaced by new objects, so nothing
        // from before the call mixes with the data read.
        name = in.readUTF();
        description = in.readUTF();
        payload = in.readBoolean();
        events = in.readBoolean();
        telemetry = in.readBoolean();
        controlObjectView = in.readBoolean();
        openTypeName = in.readUTF();
        closeTypeName = in.readUTF();
        customTypeNames = readStrings(in);
        customOpenTypeNames = readStrings(in);
        // The counters and the open group are reset because the loop below recomputes them the
        // same way the add methods do.
        telemetries = new ArrayList<ProbeTelemetry>();
        currentGroup = null;
        telemetryCount = 0;
        customTelemetryCount = 0;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            ProbeTelemetry probeTelemetry = ProbeTelemetry.read(in, version);
            telemetries.add(probeTelemetry);
            // A header only opens a group; it is not counted and gets no line of its own.
            if (probeTelemetry.getType() == ProbeTelemetry.TYPE_NONE) {
                currentGroup = probeTelemetry;
            } else {
                // Uses the same countLine as addTelemetry, so group line counts come out as they
                // did when the telemetries were added.
                countLine(probeTelemetry);
                telemetryCount++;
                // Only TYPE_FIRST counts as custom, matching addCustomTelemetry.
                if (probeTelemetry.getType() == ProbeTelemetry.TYPE_FIRST) {
                    customTelemetryCount++;
                }
            }
        }
        sumNames = new ArrayList<String>();
        sumGroups = new ArrayList<int[]>();
        customTypeToSumGroupIndex = new IdKeyedHashMap<Integer>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String sumName = in.readUTF();
            int[] customTypes = new int[in.readInt()];
            for (int j = 0; j < customTypes.length; j++) {
                customTypes[j] = in.readInt();
            }
            // Going through addSumGroup rebuilds customTypeToSumGroupIndex, which write does not
            // store.
            addSumGroup(sumName, customTypes);
        }
        uncappedEvents = in.readBoolean();
        untimed = in.readBoolean();
        heapWalkerControlObject = in.readBoolean();
        formatPayloadOperation = in.readBoolean();
        deferredOperations = in.readBoolean();
        secondaryPayloads = in.readBoolean();
        recordOnStartup = in.readBoolean();
        // valueOf throws IllegalArgumentException for a name that EventKind does not have.
        eventType = EventKind.valueOf(in.readUTF());
        additionalData = readSlots(in);
        additionalControlObjectData = readSlots(in);
    }

    /**
     * Length-prefixed; an empty array writes only 0, and readStrings turns that back into a
     * zero-length array.
     */
    private static void writeStrings(DataOutput out, String[] strings) throws IOException {
        out.writeInt(strings.length);
        for (String string : strings) {
            out.writeUTF(string);
        }
    }

    private static String[] readStrings(DataInput in) throws IOException {
        String[] strings = new String[in.readInt()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    private static void writeSlots(DataOutput out, List<DataSlot> slots) throws IOException {
        out.writeInt(slots.size());
        for (DataSlot slot : slots) {
            // One byte per slot, taken from DataSlot.typeCode; readSlots reverses it with
            // fromTypeCode.
            out.writeByte(DataSlot.typeCode(slot.getType()));
        }
    }

    private static List<DataSlot> readSlots(DataInput in) throws IOException {
        List<DataSlot> slots = new ArrayList<DataSlot>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            slots.add(new DataSlot(DataSlot.fromTypeCode(in.readByte())));
        }
        return slots;
    }

    /**
     * Shows only how many telemetries there are, not what they contain.
     */
    public String toString() {
        return "MetaDataImpl{" +
                "name='" + name + '\'' +
                ", payload=" + payload +
                ", events=" + events +
                ", telemetry=" + telemetry +
                ", controlObjectView=" + controlObjectView +
                ", eventType=" + eventType +
                ", telemetries=" + telemetries.size() +
                '}';
    }
}
