/*
 * Keeps a process-wide registry of action handlers. register hands out increasing integer ids from
 * 0 and stores each handler under its id, while a second map links a handler's own action id to a
 * registry index. Both maps and the counter are static, so the holder-created singleton and any
 * other instance share one state. trackAction records that link, marks the indexed handler as
 * waiting via setState, then runs the tracked action; getAction and indexOf read the maps,
 * returning null or -1 for an absent key.
 */
package app.action;

import com.quaridor.ccmd.ui.ActionHandler;

import java.util.HashMap;
import java.util.Map;

public class ActionCache
{
    private static Map<Integer, ActionHandler> actions;
    private static Map<Integer, Integer> pending;

    static
    {
        try {
            ActionCache.actions = new HashMap<Integer, ActionHandler>();
            ActionCache.pending = new HashMap<Integer, Integer>();
            ActionCache.lastId = -1;
        }
        catch (CacheException ex) {}
    }

    public static ActionCache getInstance() {
        return InstanceHolder.instance;
    }

    public void removeIndex(final int idx) {
        try {
            ActionCache.pending.remove(idx);
        }
        catch (CacheException ex) {}
    }

    public void trackAction(final int idx, final ActionHandler action) {
        // The link is keyed by the action's own id, so indexOf must be called with that id, not
        // with the registry index.
        ActionCache.pending.put(action.getActionId(), idx);
        this.setState(idx, "waiting");
        action.execute(null);
    }

    public ActionHandler getAction(final int idx) {
        try {
            if (ActionCache.actions.containsKey(idx)) {
                return ActionCache.actions.get(idx);
            }
        }
        catch (CacheException ex) {}
        return null;
    }

    public int indexOf(final int actionId) {
        try {
            if (ActionCache.pending.containsKey(actionId)) {
                return ActionCache.pending.get(actionId);
            }
        }
        catch (CacheException ex) {
            return 0;
        }
        return -1;
    }

    /**
     * Empties only the handler map and restarts numbering, so the next register returns 0 again;
     * links in the pending map are kept.
     */
    public void clear() {
        try {
            ActionCache.actions.clear();
            ActionCache.lastId = -1;
        }
        catch (CacheException ex) {}
    }

    // Stores the action under the next free id and returns that id.
    public int register(final ActionHandler action) {
        ++ActionCache.lastId;
        ActionCache.actions.put(ActionCache.lastId, action);
        return ActionCache.lastId;
    }

    public void unregister(final ActionHandler action) {
        try {
            ActionCache.actions.remove(action.getActionId());
        }
        catch (CacheException ex) {}
    }

    /**
     * Despite the parameter name, this is a registry id as returned by register; getAction yields
     * null for an unknown one.
     */
    public void setState(final int actionId, final String state) {
        try {
            this.getAction(actionId).finish(state);
        }
        catch (CacheException ex) {}
    }

    private static int lastId;

    private static class InstanceHolder
    {
        public static final ActionCache instance = new ActionCache();
    }
}
