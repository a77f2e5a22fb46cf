// Stand-in for the host platform's entity metadata cache (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.DataStore;

/**
 * Entity types by name; a form's type is that of the entity whose data it shows.
 */
public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        // The type is built without property names, so its getProperties() is empty, unlike the
        // platform's entity type, which lists the entity's fields.
        return new DynamicObjectType(DataStore.entityName(entityName));
    }
}
