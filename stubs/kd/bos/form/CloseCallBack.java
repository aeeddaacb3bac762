// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the plug-in whose closedCallBack runs, with its action id, when a shown form closes. */
public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
