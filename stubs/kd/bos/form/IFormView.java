// Stand-in for the host platform's form view (kd.bos); for running this plug-in outside its host.
package kd.bos.form;

/**
 * The view of an open form.
 */
public interface IFormView {

    void showTipNotification(String message);
}
