/*
 * Picks one child drawable per view state by matching the state against a state set stored for
 * each child. StateListState holds the sets in an array parallel to the container's children, kept
 * in step by addStateSet and growArray. Drawables made from one state share it until mutate
 * deep-copies the sets. Each state change reruns the lookup and selects the first matching child,
 * falling back to a lookup against the wildcard set.
 */
package ui.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * Drawable that shows the child whose state set matches the current state.
 */
@SuppressLint("RestrictedAPI")
class StateListDrawable extends DrawableContainer {
    private StateListState constantState;
    private boolean mutated;

    /**
     * Copies the given state with this as owner, then selects a child for the current state
     * straight away.
     */
    StateListDrawable(StateListState stateListState, Resources res) {
        setConstantState(new StateListState(stateListState, this, res));
        onStateChange(getState());
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);

        // Reselects for the current state after the base class has applied the theme.
        onStateChange(getState());
    }

    @Override
    void setConstantState(DrawableContainer.DrawableContainerState constantState) {
        super.setConstantState(constantState);
        // The typed field is updated only for StateListState instances; other states leave it as
        // it was.
        if (constantState instanceof StateListState) {
            this.constantState = (StateListState) constantState;
        }
    }

    @Override
    StateListState cloneConstantState() {
        // The copy shares stateSets with this state and has no Resources.
        return new StateListState(constantState, this, null);
    }

    /**
     * Builds the state set of an item from its attributes.
     *
     * @param attrs The attributes of the state set entry.
     * @return The state set, with false states stored negated.
     */
    int[] getStateFromAttrs(AttributeSet attrs) {
        final int N = attrs.getAttributeCount();
        int[] states = new int[N];
        int ix = 0;
        // Example: state_pressed true, state_enabled false and a drawable attribute give [pressed,
        // -enabled], trimmed to two entries.
        for (int i = 0; i < N; i++) {
            int attr = attrs.getAttributeNameResource(i);
            if (attr == 0 || attr == android.R.attr.id || attr == android.R.attr.drawable) {
                // Ignore attribute if it's 0, "id", or "drawable".
                continue;
            }
            if (!attrs.getAttributeBooleanValue(i, false)) {
                // A false state is stored negated.
                attr = -attr;
            }

            states[ix++] = attr;
        }
        return StateSet.trimStateSet(states, ix);
    }

    @Override
    public Drawable mutate() {
        // Runs once; constantState is copied only when the base class returned this drawable, so a
        // shared state is not edited in place.
        if (!mutated && super.mutate() == this) {
            constantState.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);

        // The first matching set in child order wins, so more specific entries must be added
        // before general ones to be reachable.
        int idx = constantState.indexOfStateSet(stateSet);
        if (idx < 0) {
            idx = constantState.indexOfStateSet(StateSet.WILD_CARD);
        }

        // selectDrawable sits left of || so it runs even when the base class already reported a
        // change.
        return selectDrawable(idx) || changed;
    }

    /**
     * Uses state directly, sharing it, and leaves selection to a later state change; a null state
     * sets nothing.
     */
    StateListDrawable(StateListState state) {
        if (state != null) {
            setConstantState(state);
        }
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the host keeps sending state changes.
        return true;
    }

    static class StateListState extends DrawableContainer.DrawableContainerState {
        int[][] stateSets;

        StateListState(StateListState orig, StateListDrawable owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // Perform a shallow copy and rely on mutate() to deep-copy.
                stateSets = orig.stateSets;
            } else {
                // Sized to the container's capacity so index i lines up with child i.
                stateSets = new int[getCapacity()][];
            }
        }

        int indexOfStateSet(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            // Only slots below the child count are read; higher slots are unused capacity.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new StateListDrawable(this, null);
        }

        @Override
        public void growArray(int oldLength, int newLength) {
            super.growArray(oldLength, newLength);

            final int[][] nsets = new int[newLength][];
            System.arraycopy(stateSets, 0, nsets, 0, oldLength);
            stateSets = nsets;
        }

        @Override
        void mutate() {
            final int N = stateSets.length;
            final int[][] nsets = new int[N][];
            for (int i = N - 1; i >= 0; i--) {
                // Each non-null set is cloned so later writes do not reach drawables still sharing
                // the old arrays.
                nsets[i] = stateSets[i] != null ? stateSets[i].clone() : null;
            }
            stateSets = nsets;
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            final int pos = addChild(drawable);
            // The set is stored at the child's position, so sets and children stay paired by
            // index.
            stateSets[pos] = stateSet;
            return pos;
        }

        @Override
        public Drawable newDrawable(Resources res) {
            // Each new drawable copies this state with the given Resources, which may be null.
            return new StateListDrawable(this, res);
        }
    }
}
