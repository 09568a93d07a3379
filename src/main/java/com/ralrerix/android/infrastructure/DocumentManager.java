package com.ralrerix.android.infrastructure;

import com.ralrerix.android.ui.fragment.DocumentFragment;

import java.util.ArrayList;

/**
 * a static helper class to keep track of active documents
 */
public class DocumentManager {
    /**
     * Back-stack order: the last element is the topmost document.
     */
    private static ArrayList<DocumentFragment> fragments = new ArrayList<DocumentFragment>();

    /**
     * refresh the fragment array instance
     *
     * @param _fragments the fragment array to update to
     */
    public static synchronized void setFragmentArray(ArrayList<DocumentFragment> _fragments) {
        // Keeps the caller's list itself, so later changes the caller makes show up here.
        fragments = _fragments;
    }

    /**
     * Returns the top fragment's id when that fragment is still pending, i.e. has no doc model and
     * is not updating cache. Otherwise returns 0.
     */
    public static synchronized int getPendingDocument() {
        int result = 0 ;
        if (fragments != null && fragments.size() > 0 && isNormalCase()) {
            DocumentFragment lastFragment = fragments.get(fragments.size() - 1);
            result = lastFragment.getDocumentInfoID();
        }
        return result;
    }

    /**
     * get search id of the current document
     *
     * @return search id of the current document
     */
    public static synchronized int getCurrentDocument() {
        // Returns the top document's id when it is loaded, or the one below it when the top is
        // still pending. Example: three fragments with the top pending gives the second fragment's
        // id. A single pending fragment gives 0.
        int result = 0;
        if(fragments != null)
            switch (fragments.size()) {
                case 0:
                    break;
                case 1: { //first level doc, also need to check if there's pending
                    if (!isNormalCase()) {
                        result = fragments.get(0).getDocumentInfoID();
                    } else { //the only document is still pending
                        result = 0;
                    }
                    break;
                }
                default: {
                    //check if the last document is newly created
                    int size = fragments.size();
                    int id = isNormalCase() ? fragments.get(size - 2).getDocumentInfoID() : fragments.get(size - 1).getDocumentInfoID();
                    if (id != 0) {
                        result = id;
                    } else {
                        result = 0;
                    }
                    break;
                }
            }
        return result;
    }

    /**
     * Empty the manager.
     */
    public static synchronized void clear() {
        fragments = new ArrayList<DocumentFragment>();
    }

    /**
     * Add the document fragment to back stack
     *
     * @param fragment the doc fragment to be added
     */
    public static synchronized void add(DocumentFragment fragment) {
        fragments.add(fragment);
    }

    /**
     * remove a fragment from the list
     *
     * @param fragment get fragment to be removed
     */
    public static synchronized void remove(DocumentFragment fragment) {
        // An unknown fragment gives index -1, which remove(int) ignores.
        remove(fragments.indexOf(fragment));
    }

    /**
     * a list of active document search ids
     *
     * @return a list of active doument search ids
     */
    public static synchronized ArrayList<Integer> getDocumentList() {
        ArrayList<Integer> list = new ArrayList<>();
        if(fragments != null)
            for (DocumentFragment fragment : fragments) {
                list.add(fragment.getDocumentInfoID());
            }
        return list;
    }

    /**
     * remove
     *
     * @param index index of certain fragment to be removed
     */
    public static synchronized void remove(int index) {
        if (index >= 0) {
            fragments.remove(index);
        }
    }

    /**
     * True when the top fragment is pending, or when the list is empty.
     */
    private static boolean isNormalCase() {
        boolean result = true;
        int sizeOfFragment = fragments.size();
        if (sizeOfFragment > 0) {
            DocumentFragment lastFragment = fragments.get(sizeOfFragment - 1);
            if (lastFragment.hasDocModel() || lastFragment.isUpdatingCache()) {
                result = false;
            }
        }
        return result;
    }
}
