// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a main entity (bill, basedata or form) with the form parts of its metadata. */
public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Plug-in class names, in order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Operation key -> type ("save", "newentry:entrykey", "donothing", ...). */
    public Map<String, String> getOperations() {
        return operations;
    }

    /** Extra control key -> kind ("button", "label", "treeentrygrid", ...). */
    public Map<String, String> getControls() {
        return controls;
    }
}
