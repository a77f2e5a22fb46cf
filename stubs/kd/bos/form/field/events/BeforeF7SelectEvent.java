// Stand-in for the host platform's before-F7-select event (kd.bos); for running this plug-in outside its host.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

/**
 * Raised before a selection form opens; its show parameter may still be changed.
 */
public class BeforeF7SelectEvent {

    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
