// Stand-in for the host platform: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }
    public IFormView getView(String pageId) { return views.get(pageId); }

    // Host entry: makes an open view findable by its page id.
    public void register(IFormView view) { views.put(view.getPageId(), view); }
}
