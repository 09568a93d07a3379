/*
 * Builds a page-by tree from a JSON response and resolves a path of child positions to the
 * elements offered at the next level. populate reads the flat element array "es" and builds an
 * IndexTree from nested "ph"/"h" objects, recording the highest "ix" seen at each depth. It then
 * uses those maxima to split the flat array into per-group-by element lists, and rewrites every
 * node's flat index as an index within its own group-by. setGroupBys must be called before
 * populate, because populate sizes its range array from the group-bys.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWGroupBy;
import com.ralrerix.android.model.rw.RWGroupByUnit;
import com.ralrerix.android.model.rw.RWGroupBys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @exclude from jamdoc
 */
public class PageByTree  {
    private JSONArray elementListJSON;
    private RWGroupBysImpl groupBys;
    private IndexTree myTree;
    /**
     * Holds one slot per tree depth, where depth 0 is the root. Each slot is the highest flat "es"
     * index seen at that depth. Group-by i owns flat indexes eachLevelRange[i]+1 through
     * eachLevelRange[i+1].
     */
    private int[] eachLevelRange;

    // update tree-based data
    public void populate(JSONObject json) {
        if (json == null)
            return;

        // update element list
        elementListJSON = json.optJSONArray("es");

        // build indexTree
        eachLevelRange = new int[groupBys.getGroupByList().size()+1];
        // Every slot starts at -1, so the first group-by begins at flat index 0, and a depth with
        // no "ix" gives an empty range.
        for (int i = 0; i < groupBys.getGroupByList().size()+1; i ++) {
            eachLevelRange[i] = -1;
        }
        myTree = new IndexTree();
        // The order matters. Tree population fills eachLevelRange, updateGroupBys needs those
        // ranges to split the array, and updateIndexTree needs the rebuilt list sizes to convert
        // indexes.
        myTree.populate(json, 0);
        updateGroupBys(elementListJSON);
        updateIndexTree(myTree);
    }

    
    private void updateGroupBys(JSONArray json) {
        if (json == null || json.length() <= 0)
            return;
        // update current group bys
        int groupByNumber = this.groupBys.getSize();
        for (int i =0 ;i < groupByNumber; i++) {
            RWGroupBy gb = this.groupBys.getGroupBy(i);
            List<Element> elementList = gb.getGroupByUnit().getGroupByElements();
            Element selectedElement = gb.getGroupByUnit().getSelectedElement();

            // The list returned by the group-by unit is cleared and refilled in place, so it must
            // be mutable.
            elementList.clear();

            int index = 0;
            // For example, with eachLevelRange {-1, 2, 5}, group-by 0 takes flat elements 0 to 2
            // and group-by 1 takes 3 to 5.
            int begin = eachLevelRange[i] + 1;
            int end = eachLevelRange[i+1];
            for (int j = begin; j <= end; j++ ) {
                ElementImpl element = new ElementImpl();
                element.populate(json.optJSONObject(j));
                elementList.add(element);
                // The selected index is relative to this group-by's list. If several elements
                // match, the last one wins. If none match, the unit keeps its previous selected
                // index.
                if (element.getElementID().equals(selectedElement.getElementID())) {
                    gb.getGroupByUnit().setSelectedIndex(index);
                }
                index++;
            }
        }
    }

    private void updateIndexTree(IndexTree tree) {
        if (tree != null) {
            int index = tree.getIndex();
            // -1 marks a node that had no "ix" and is left unchanged.
            if (index != -1) {
                // transfer to new index
                tree.setIndex(transferInnerIndexToGroupByIndex(index));
            }
            
            if(tree.getChildren() != null){
                int length = tree.getChildren().size();
                for (int i=0; i<length; i++) {
                    updateIndexTree(tree.getChildren().get(i));
                }
            }
        }
    }
    
    // converts an index over all group-by elements into an index within its own group-by
    private int transferInnerIndexToGroupByIndex(int innerIndex) {
        // Subtracts the sizes of the earlier group-bys. For example, with list sizes 3 and 4, flat
        // index 5 skips the first group-by and becomes 2. If no range contains the index, the
        // total element count is subtracted.
        int sumIndex = 0;
        int length = groupBys.getSize();
        for (int i = 0; i < length; i++) {
            RWGroupBy groupBy = groupBys.getGroupBy(i);
            int optionNumber = groupBy.getGroupByUnit().getGroupByElements().size();
            if(innerIndex >= sumIndex && innerIndex < sumIndex + optionNumber){
                break;
            }
            sumIndex += optionNumber;
        }
        
        return innerIndex - sumIndex;
    }
    
    private Element findChild(int level, int index) {
        Element element = null;
        
        // Level 0 is the root and has no group-by; level n maps to group-by n-1. A level or index
        // out of range returns null.
        RWGroupBy groupBy = (level <= 0 || level > groupBys.getSize()) ? null : groupBys.getGroupBy(level-1);
        RWGroupByUnit groupByUnit = (groupBy == null) ? null : groupBy.getGroupByUnit();
        List<Element> list = (groupByUnit == null) ? null : groupByUnit.getGroupByElements();
        if (list != null && index >= 0 && index < list.size()) {
            element = groupBys.getGroupBy(level-1).getGroupByUnit().getGroupByElements().get(index);
        }
        
        return element;
    }
    
    
    public void setGroupBys(RWGroupBysImpl g){
        this.groupBys = g;
    }
    
    public RWGroupBys getGroupBys(){
        return this.groupBys;
    }

    /**
     * Returns null, not an empty list, when the path finds no elements.
     */
    public List<String> getPageByChildrenStrings(ArrayList<Integer> list) {
    	List<Element> elementList = getPageByChildren(list);
        List<String> result = null;
        if (elementList != null && elementList.size() != 0) {
        	result = new ArrayList<String>();
        	for (int i = 0; i < elementList.size(); i++) {
        		result.add(elementList.get(i).getName()); 
        	}
        }
    	return result;
    }
    
    /**
     * The list gives one child position per depth. For example, [1, 0] goes to the root's second
     * child, then to that node's first child, and returns the elements for that node's children. A
     * null or empty list uses the root. A step past a leaf, or a position beyond the child count,
     * yields null.
     */
    public List<Element> getPageByChildren(ArrayList<Integer> list) {
        if(this.myTree != null){
            List<Element> result = null;
            
            boolean find = true;
            IndexTree node = this.myTree;
            int length = (list == null) ? 0 : list.size();
            for(int i=0; i<length; i++){
                if (node.getChildren() == null) {
                    find = false;
                    break;
                }
                
                int index = list.get(i);
                int childLength = node.getChildren().size();
                if(index>=childLength){
                    find = false;
                    break;
                }
                
                node = node.getChildren().get(index);
            }

            if (find) {
                // Children whose level and index map to no element are skipped.
                ArrayList<IndexTree> children = node.getChildren();
                if (children != null) {
                    result = new ArrayList<Element>();
                    int len = children.size();
                    for (int i = 0; i < len; i++) {
                    	int index = children.get(i).getIndex();
                    	int level = children.get(i).getLevel();
                    	Element child = findChild(level, index);
                    	if (child != null){
                    		result.add(child);
                    	}
                    }
                    return result;
                }
            }
            
            return result;
        }else{
            // myTree is null
            return null;
        }
    }

    //IndexTree class
    class IndexTree {
        /**
         * Starts as a flat position in "es" and is later rewritten as a position within the node's
         * group-by. It is -1 when the JSON node had no "ix".
         */
        private int index;
        private int level;
        ArrayList<IndexTree> children;
        
        public ArrayList<IndexTree> getChildren(){
            return this.children;
        }
        
        public int getIndex(){
            return this.index;
        }
        
        public int getLevel(){
            return this.level;
        }

        public void setIndex(int i){
            this.index = i;
        }
        
        /**
         * Recurses into each "ph"."h" entry at depth myLevel+1 and raises eachLevelRange for its
         * depth. The tree must therefore be no deeper than the number of group-bys.
         */
        public void populate(JSONObject  json, int myLevel) {
            if (json == null)
                return;
            
            level = myLevel;
            // update index
            if (!json.has("ix")) {
                index = -1; // this is special case, tree response: {"ph":{"h":[{},{}]}}
            }else{
            	index = json.optInt("ix");
            	if(index > eachLevelRange[level]) {
            		eachLevelRange[level] = index;
             	}
            }

            // put all children together
            JSONObject pageByHeader = json.optJSONObject("ph");
            if (pageByHeader != null) {
                JSONArray items = pageByHeader.optJSONArray("h");
                if (items != null) {
                    children = new ArrayList<IndexTree>();
                    int length = items.length();
                    for  (int i = 0; i < length; i++) {
                        JSONObject object = items.optJSONObject(i);
                        IndexTree child = new IndexTree();
                        // The child is added before it is populated, so a null JSON entry leaves a
                        // child with index 0 and level 0.
                        children.add(child);
                        child.populate(object, myLevel+1);
                    }
                }
            }
        }
    }
}
