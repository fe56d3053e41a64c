// Stand-in for the host platform: base class of new print engine plug-ins.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) { }
}
