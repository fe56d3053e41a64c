// Stand-in for the host platform: asks report plug-ins whether the list is shown as a tree.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {

    private boolean treeReportList;

    public TreeReportListEvent(Object source) { super(source); }
    public void setTreeReportList(boolean treeReportList) { this.treeReportList = treeReportList; }
    public boolean isTreeReportList() { return treeReportList; }
}
