// Stand-in for the host platform: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) { this.text = text; }

    @Override
    public String toString() { return text; }
}
