/*
 * Keeps one process-wide list of known render targets, with duplicates kept out by a
 * case-insensitive id, plus a separately set current renderer. Lookups by id return the stored
 * object, and getRenderers returns a fresh list, so changing it leaves the store as it is.
 */
package app.cast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RenderManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile RenderManager instance;
    private static Logger logger = Logger.getLogger("RenderManager");

    private ArrayList devices = new ArrayList();
    private Renderer current = null;


    public static RenderManager getInstance() {
        if (instance == null) {
            synchronized (RenderManager.class) {
                if (instance == null) {
                    instance = new RenderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false for null or for an id already present in any case, for example "ABC" when
     * "abc" is stored. Null is never added.
     */
    public boolean addRenderer(RenderTarget device) {
        boolean added = false;
        if (device != null && devices != null) {
            int i;
            for (i = 0; i < devices.size(); i++) {
                RenderTarget target = (RenderTarget) devices.get(i);
                if (target != null) {
                    if (target.getId().equalsIgnoreCase(device.getId())) {
                        return false;
                    }
                }
            }
            devices.add(device);
            added = true;
        }
        return added;
    }

    public void clear() {
        devices.clear();
    }

    public Renderer getCurrent() {
        return current;
    }

    public List getRenderers() {
        // Builds a new list each call and skips null entries.
        ArrayList list = new ArrayList(5);
        for (int i = 0; i < devices.size(); i++) {
            RenderTarget device = (RenderTarget) devices.get(i);
            if ((device instanceof RenderTarget)) {
                if (device != null) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    public Renderer getRendererById(String id) {
        Renderer renderer = null;
        // Null, empty and "-1" ids give null without a search. Unlike add and remove, the match
        // here is case-sensitive, and only targets that are also Renderers are returned.
        if (id != null && !id.isEmpty() && !id.equals("-1")) {
            for (int i = 0; i < devices.size(); i++) {
                RenderTarget device = (RenderTarget) devices.get(i);
                if (device.getId().equals(id)) {
                    if ((device instanceof Renderer)) {
                        renderer = (Renderer) device;
                        return renderer;
                    }
                }
            }
        }
        return renderer;
    }

    /**
     * Removes and returns the first case-insensitive match, or null. A null id matches nothing,
     * because equalsIgnoreCase(null) is false.
     */
    public RenderTarget removeRenderer(String id) {
        RenderTarget target = null;
        for (Iterator iterator = devices.iterator(); iterator.hasNext(); ) {
            RenderTarget item = (RenderTarget) iterator.next();
            if (item.getId().equalsIgnoreCase(id)) {
                target = item;
                break;
            }
        }
        if (target != null) {
            devices.remove(target);
        }
        return target;
    }


    /**
     * Not checked against the stored list, so the current renderer need not be registered.
     */
    public void setCurrent(Renderer current) {
        this.current = current;
    }
}
