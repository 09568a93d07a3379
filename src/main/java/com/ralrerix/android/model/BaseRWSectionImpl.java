/*
 * Section node that holds an ordered list of child nodes and answers lookups over it: by position,
 * by key with an optional slice filter, and by identity anywhere in the subtree, recursing into
 * children that are themselves sections.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWNode;

import java.util.List;

class BaseRWSectionImpl extends RWNodeImpl implements BaseRWSection
{
    private static final long serialVersionUID = -217183611685117598L;
    /**
     * A null list and an empty list both mean no children; every lookup then returns null or
     * false.
     */
    protected List<RWNode> children;
    
	@Override
	public List<RWNode> getChildren() { return children; }
	
	@Override
	public RWNode getChild(int index) 
	{
		if (children == null || children.size() == 0 || index < 0 || index >= children.size())        
			return null;
		
		return children.get(index);
	}

	@Override
	public RWNode getChild(String key) 
	{
	    return getChild(key, -1);
	}
	
	@Override
	public RWNode getChild(String key, int sliceId) 
	{
		if (children == null || children.size() == 0 || key == null)        
			return null;
		
		// Returns the first child in list order whose key matches; sliceId -1 accepts any slice,
		// so getChild(key) returns the first key match whatever its slice.
		for (RWNode iNode : children) 
		{
			if (key.equals(iNode.getKey()))
			{
				if (sliceId == -1 || iNode.getSliceId() == sliceId)
				{
					return iNode;
				}
			}
		}
		
		return null;
	}

	
	@Override
	public boolean hasDescendant(RWNode iNode)
	{
		boolean lHasDescendant  = false;
		
		if (iNode != null)
		{
			List<RWNode> lChildren = getChildren();
			
			// Depth-first search that compares nodes by reference, not equals, descends into
			// section children and stops at the first hit.
			for (int i = 0; (lChildren != null) && (i < lChildren.size()); i++)
			{
				RWNode iChild = lChildren.get(i);
				
				if (iChild != null)
				{
					if (iChild == iNode)
					{
						lHasDescendant = true;
					}
					else if (iChild instanceof BaseRWSection)
					{
						lHasDescendant = ((BaseRWSection)iChild).hasDescendant(iNode);
					}
				}					
				
				if (lHasDescendant)
				{
					break;
				}
			}
		}
		
		return lHasDescendant;
	}

}
