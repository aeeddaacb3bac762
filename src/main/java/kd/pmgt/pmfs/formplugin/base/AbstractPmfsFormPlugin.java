package kd.pmgt.pmfs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the pmfs form plug-ins: the platform form plug-in, nothing added. */
public abstract class AbstractPmfsFormPlugin extends AbstractFormPlugin {
}
