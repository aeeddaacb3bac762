// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.operate.OperationResult;

/** A form as the plug-ins see it. The implementation is FormView. */
public interface IFormView {
    IDataModel getModel();

    /** The control of that key (field edit, entry grid or a control of the metadata), null when none. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getEntityId();

    String getPageId();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    OperationResult invokeOperation(String operateKey);
}
