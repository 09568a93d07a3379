package com.ralrerix.android.ui.model;

/**
 * Interface to implemented by List of Prompts.
 */
public interface DynamicListDataIterator {
	
	/**
	 * Returns the count of data source for the List.
	 * @return Returns the count of data source for the List.
	 */
    public int getItemCount();
    
    
    /**
     * Returns the DynamicListDataItem for list at position index.
     * @param index
     * @return the DynamicListDataItem for list at position index.
     */
    public DynamicListDataItem getDataItem(int index);

    
    /**
     * Set the showAllPrompts field to showAll.
     * @param showAll
     */
    public void setShowAllPrompts(boolean showAll);
}
