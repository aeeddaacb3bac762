package kd.pmgt.pmfs.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of the pmfs bill plug-ins: the platform bill plug-in, nothing added. */
public abstract class AbstractPmfsBillPlugin extends AbstractBillPlugIn {
}
