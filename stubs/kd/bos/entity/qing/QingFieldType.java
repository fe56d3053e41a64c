// Stand-in for the host platform: column types of the analysis frame.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2);
    private final int code;

    QingFieldType(int code) { this.code = code; }
    public int toNumber() { return code; }
}
