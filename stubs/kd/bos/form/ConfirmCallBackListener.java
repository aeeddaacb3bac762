// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Call-back id of a confirm box; without a plug-in every plug-in of the form gets confirmCallBack. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
