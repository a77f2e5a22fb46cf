// Stand-in for the host platform's data object type (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data object: the entity name (an entry row's type is "entity.entry") and the
 * names of its properties.
 */
public class DynamicObjectType {

    private final String name;

    private final Collection<String> properties;

    public DynamicObjectType(String name) {
        this(name, Collections.<String>emptyList());
    }

    public DynamicObjectType(String name, Collection<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        for (String property : properties) {
            result.add(() -> property);
        }
        return result;
    }
}
