// Stand-in for the host platform's list show parameter (kd.bos); for running this plug-in outside its host.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * How a list form is to be shown: its filters and selection mode.
 */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean multiSelect;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
