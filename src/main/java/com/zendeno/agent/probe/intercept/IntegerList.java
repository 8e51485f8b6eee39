/*
 * Keeps a list of integers as probe configuration and moves it to and from XML as one child
 * element named id, with a value attribute, per integer. processEnter writes the list, while
 * processExit and readScriptConfig each replace it with the values parsed from such children,
 * silently dropping any that fail to parse.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * a list of integer values
 */
public class IntegerList extends XmlProbeBase {

  private static final String ID_ATTRIBUTE = "id";

  private static final String VALUE_ATTRIBUTE = "value";

  private List<Integer> values = new ArrayList<Integer>();

  public List<Integer> getValues() {
    return values;
  }

  public void setValues(List<Integer> values) {
    this.values = values;
  }

  @Override
  public void processEnter(Object parent) {
    // A list set to null writes no children.
    if (values != null) {
      for (Integer i : values) {
        Object element = createElement(ID_ATTRIBUTE);
        setAttribute(element, VALUE_ATTRIBUTE, String.valueOf(i));
        addContent(parent, element);
      }
    }
  }

  @Override
  public void processExit(Object parent) {
    List children = getChildrenByName(parent, ID_ATTRIBUTE);
    values = new ArrayList<Integer>();
    for (Object o : children) {
      try {
        // A missing attribute defaults to the empty string, which fails to parse and is skipped.
        values.add(Integer.parseInt(getAttribute(o, VALUE_ATTRIBUTE, "")));
      } catch (NumberFormatException e) {
        // ignore and do not add
      }
    }
  }

  @Override
  public void readScriptConfig(XMLElement rootElement) throws IOException {
    super.readScriptConfig(rootElement);
    Vector children = rootElement.getChildren();
    values = new ArrayList<Integer>();
    for (int i = 0; i < children.size(); i++) {
      XMLElement element = (XMLElement) children.get(i);
      // Element names match ignoring case; children with other names are skipped.
      if (element.getName().equalsIgnoreCase(ID_ATTRIBUTE)) {
        try {
          values.add(Integer.parseInt(element.getStringAttribute(VALUE_ATTRIBUTE)));
        } catch (NumberFormatException e) {
          // ignore and do not add
        }
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    IntegerList other = (IntegerList) obj;
    // Equality depends only on the values, in order.
    if (!values.equals(other.values)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return values != null ? values.hashCode() : 0;
  }

}
