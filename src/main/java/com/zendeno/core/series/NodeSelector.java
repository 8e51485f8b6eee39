/*
 * Extends DataSeries with a single selected ProbeSeries, which is remembered by its
 * SeriesDescriptor key and resolved through getEntry each time it is asked for. select records
 * that key and adds the series to the entries, and iterateExcluding walks a copy of all entries
 * that leaves out the selected one.
 */
package com.zendeno.core.series;

import com.zendeno.core.telemetry.SeriesDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class NodeSelector extends DataSeries {
    private SeriesDescriptor selected;

    public NodeSelector(ConfigSource context) {
        super(context);
    }

    public ProbeSeries getSelected() {
        if (selected != null)
            return getEntry(selected);
        else
            return null;
    }

    /**
     * Works on a copy of the entry values, so removing the selection never alters the backing map;
     * includeAll only reverses the order of that copy. Only the first entry identical to the
     * selection is dropped, and with no selection nodeData is null, so only a null entry would be
     * dropped.
     */
    public Iterator<ProbeSeries> iterateExcluding(boolean includeAll) {
        ProbeSeries nodeData = getSelected();

        List<ProbeSeries> temp = new ArrayList<ProbeSeries>(getEntries().values());
        if (includeAll)
            Collections.reverse(temp);

        for (Iterator<ProbeSeries> it = temp.iterator(); it.hasNext(); ) {
            ProbeSeries entry = it.next();
            if (entry == nodeData) {
                it.remove();
                break;
            }
        }
        return temp.iterator();
    }

    protected void select(ProbeSeries nodeData) {
        selected = nodeData.getKey();
        addEntry(nodeData);
    }

    public boolean isMultiSelect() {
        return false;
    }
}
