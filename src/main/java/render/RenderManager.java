/*
 * Keeps one process-wide list of render targets, at most one per id ignoring case, plus the
 * renderer chosen as active. Callers add, list, look up and remove targets by id. activeTarget is
 * held separately and is never checked against the list.
 */
package render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RenderManager {
    private  static volatile  RenderManager instance;

    private static Logger logger = Logger.getLogger("RenderManager");

    private ArrayList<RenderTarget> targets = new ArrayList<RenderTarget>();
    private ControllableRenderer activeTarget = null;

    /**
     * Double-checked locking on the volatile field, so the instance is created once even when
     * first calls race.
     */
    public static RenderManager getInstance(){
        if(instance == null){
            synchronized (RenderManager.class){
                if(instance == null){
                    instance = new RenderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Rejects a null target and any id already present, ignoring case, while skipping null
     * entries. Returns true only when the target was appended.
     */
    public boolean addTarget(RenderTarget target){
        if(target == null  || targets == null){
            return false;
        }
        boolean existed = false;
        for(int i=0;i<targets.size();i++){
            RenderTarget item = targets.get(i);
            if(item == null){
                continue;
            }
            if(item.getId().equalsIgnoreCase(target.getId())){
                existed = true;
                break;
            }
        }
        if(existed){
            return false;
        }else{
            targets.add(target);
            return true;
        }
    }

    /**
     * Returns a new list holding the non-null entries, so changes to it leave the managed list
     * untouched.
     */
    public List<RenderTarget> getTargets(){
        List<RenderTarget>  list = new ArrayList<RenderTarget>(5);
        for(RenderTarget target:targets){
            if(target instanceof RenderTarget){
                if(target != null){
                    list.add(target);
                }
            }
        }
        return list;
    }

    /**
     * null, empty and "-1" ids return null without a search. Matching here is case-sensitive,
     * unlike addTarget and removeTarget, and the first matching target that is a
     * ControllableRenderer is returned.
     */
    public ControllableRenderer findControllable(String id){
        if(id == null || id.isEmpty() || id.equals("-1") ){
            return null;
        }
        for(RenderTarget target: targets){
            if(target.getId().equals(id) && target instanceof  ControllableRenderer){
                return (ControllableRenderer)target;
            }
        }
        return null;
    }

    public RenderTarget removeTarget(String id){
        RenderTarget r = null;
        Iterator<RenderTarget> iter = this.targets.iterator();
        while( iter.hasNext()){
            // r is reset to null after each mismatch, so it stays non-null only if a target
            // matched, ignoring case.
            r = iter.next();
            if(r.getId().equalsIgnoreCase(id)){
                break;
            }
            r = null;
        }
        if(r != null){
            targets.remove(r);
        }
        return r;
    }

    /**
     * Empties the list only. activeTarget keeps whatever it held.
     */
    public void clear(){
        targets.clear();
    }

    public ControllableRenderer getActiveTarget() {
        return activeTarget;
    }

    public void setActiveTarget(ControllableRenderer activeTarget) {
        this.activeTarget = activeTarget;
    }
}
