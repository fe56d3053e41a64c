// Stand-in for the host platform: a message posted to an embedded frame.
package kd.bos.entity;

public class IFrameMessage {

    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
