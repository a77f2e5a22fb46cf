// Stand-in for the host platform's property list (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a data entity type, in their order.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;
}
