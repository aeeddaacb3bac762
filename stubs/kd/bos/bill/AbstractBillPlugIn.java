// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
