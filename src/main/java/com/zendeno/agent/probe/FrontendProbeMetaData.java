/*
 * Holds the metadata of one probe as read from a data stream. readFrom fills the name, payload
 * type and extended-data flag, and passes on to the inherited read only when that flag is set.
 * getTelemetry indexes the inherited telemetries lazily. getTypeName maps a numeric event type to
 * a display name, using the open, close and custom type names that the inherited read supplies.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;

import java.io.DataInput;
import java.io.IOException;

public class FrontendProbeMetaData extends MetaDataImpl {

    // names starting with a digit belong to custom probes
    public static String qualifyName(String probeName) {
        String qualifiedName;
        // An empty name makes charAt(0) throw. Otherwise "7abc" becomes "custom.7abc" and "jdbc"
        // becomes "builtin.jdbc".
        if (Character.isDigit(probeName.charAt(0))) {
            qualifiedName = "custom." + probeName;
        } else {
            qualifiedName = "builtin." + probeName;
        }
        return qualifiedName;
    }

    /**
     * Built on the first getTelemetry call and never rebuilt here. It maps a dense index over the
     * telemetries that have at least one line.
     */
    private IdKeyedMap<ProbeTelemetry> indexedTelemetries;

    private String probeName;
    private int payloadType;
    private boolean extendedMetaDataAvailable;

    /**
     * Fields are read in the fixed order name, payload type, flag, so the stream must have been
     * written in that order. The extended part is consumed only when the flag is true.
     */
    public void readFrom(DataInput dataInputStream, int maximumStringLength) throws IOException {
        probeName = dataInputStream.readUTF();
        payloadType = dataInputStream.readInt();
        extendedMetaDataAvailable = dataInputStream.readBoolean();
        if (extendedMetaDataAvailable) {
            read(dataInputStream, probeName, maximumStringLength);
        }
    }

    public ProbeTelemetry getTelemetry(int telemetryIndex) {
        if (indexedTelemetries == null) {
            indexedTelemetries = new IdKeyedHashMap<ProbeTelemetry>();
            int id = 0;
            for (ProbeTelemetry telemetry : getTelemetries()) {
                // Empty telemetries get no index. With line counts 2, 0, 3, index 0 is the first
                // telemetry and index 1 the third.
                if (telemetry.getLineCount() == 0) {
                    continue;
                }
                indexedTelemetries.put(id++, telemetry);
            }
        }
        return indexedTelemetries.get(telemetryIndex);
    }

    public String getProbeName() {
        return probeName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public boolean isExtendedMetaDataAvailable() {
        return extendedMetaDataAvailable;
    }

    public String toString() {
        return "FrontendProbeMetaData{" +
                "probeName='" + probeName + '\'' +
                ", payloadType=" + payloadType +
                ", extendedMetaDataAvailable=" + extendedMetaDataAvailable +
                "} " + super.toString();
    }

    public String getTypeName(int type) {
        String typeName;
        switch (type) {
            case 0:
                typeName = "Default";
                break;
            case 1:
                typeName = getOpenTypeName();
                break;
            case 2:
                typeName = getCloseTypeName();
                break;
            default:
                // Custom types start at 10, so type 12 selects customTypes[2]. Types 3 to 9,
                // negative types and types past the end of the array yield the invalid
                // placeholder.
                int customTypeIndex = type - 10;
                String[] customTypes = getCustomTypeNames();
                if (customTypeIndex >= 0 && customTypeIndex < customTypes.length) {
                    typeName = customTypes[customTypeIndex];
                } else {
                    typeName = "<invalid type " + type + ">";
                }
        }
        return typeName;
    }
}
