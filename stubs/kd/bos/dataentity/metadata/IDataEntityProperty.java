// Stand-in for the host platform's entity property (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type, known by its name.
 */
public interface IDataEntityProperty {

    String getName();
}
