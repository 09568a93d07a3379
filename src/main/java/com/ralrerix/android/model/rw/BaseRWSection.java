/*
 * Declares a node that holds child nodes, reachable by key, by key plus slice ID, by position or
 * as a whole list.
 */
package com.ralrerix.android.model.rw;

import java.util.List;

public interface BaseRWSection extends RWNode {

    public RWNode getChild(String key);

    public RWNode getChild(String key, int sliceID);

    public List<RWNode> getChildren();

    public RWNode getChild(int index);

    public boolean hasDescendant(RWNode target);
}
